/*
 * Exercises JavaClientCaller in-process with the settings of the project root, putting a temporary
 * shell script in place of APJC_PATH so that the test controls exit codes and run time. After each
 * settings change the test calls initialize again, so that the caller sees the new path and
 * timeout. setUp creates spool/out because the caller writes its request files there, relative to
 * the working directory.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * APJC's exit codes and timeout, with scripts in its place, and the APXML document. The caller
 * writes to spool/out of the working directory, the project root.
 */
public class JavaClientCallerTest {

	private final IniProperties properties = new IniProperties();

	private final JavaClientCaller caller = new JavaClientCaller();

	@Before
	public void setUp() {
		// The shipped settings must load, or nothing the caller does here means anything.
		assertTrue(properties.initialize());
		caller.initialize(properties);
		new File("spool/out").mkdirs();
	}

	private void useApjc(String script, String timeout) throws Exception {
		// Each call writes a fresh temporary script with a #!/bin/sh line and marks it executable,
		// so the caller can start it directly in place of APJC.
		File apjc = File.createTempFile("apjc", ".sh");
		apjc.deleteOnExit();
		FileUtils.writeStringToFile(apjc, "#!/bin/sh\n" + script + "\n", StandardCharsets.UTF_8);
		apjc.setExecutable(true);
		properties.setOpenProperty(IniProperties.PropertyType.APJC_PATH, apjc.getAbsolutePath());
		properties.setOpenProperty(IniProperties.PropertyType.APJC_TIMEOUT, timeout);
		caller.initialize(properties);
	}

	@Test
	public void exitCodesBecomeResults() throws Exception {
		// the script exits with the transaction id, which is the incident id
		useApjc("exit $(sed -n 's/.*<transaction id=\"\\([0-9]*\\)\".*/\\1/p' \"$2\")", "10");

		// Each send exits with its own incident id. Code 0 is expected to map to APCLIENT_SUCCESS,
		// 30 to APCLIENT_FILE_ERROR and 77 to APCLIENT_UNKNOWN_ERROR, with the sequence and
		// incident carried through unchanged.
		List<APSDENotificationResult> results = caller.sendNotifications(Arrays.asList(new APSDENotification(1, "incident_id=0[~AP~]"),
				new APSDENotification(2, "incident_id=30[~AP~]"), new APSDENotification(3, "incident_id=77[~AP~]")));

		assertEquals(3, results.size());
		assertEquals("1 0 0 APCLIENT_SUCCESS", describe(results.get(0)));
		assertEquals("2 30 30 APCLIENT_FILE_ERROR", describe(results.get(1)));
		assertEquals("3 77 77 APCLIENT_UNKNOWN_ERROR", describe(results.get(2)));
		// The APSDE-NOTIF- request files are expected to be gone from spool/out once the sends
		// finish, whatever their result.
		assertEquals(0, new File("spool/out").list((dir, name) -> name.startsWith("APSDE-NOTIF-")).length);

		// A path that cannot be started yields 100, one of the codes of 100 and up that the caller
		// assigns itself, named APCLIENT_CONNECTION_ERROR, while the incident stays 5.
		properties.setOpenProperty(IniProperties.PropertyType.APJC_PATH, "/no/such/apjc");
		caller.initialize(properties);
		results = caller.sendNotifications(Arrays.asList(new APSDENotification(4, "incident_id=5[~AP~]")));
		assertEquals("4 5 100 APCLIENT_CONNECTION_ERROR", describe(results.get(0)));
	}

	/**
	 * Joins sequence, incident, code and note with spaces, for example "2 30 30
	 * APCLIENT_FILE_ERROR".
	 */
	private static String describe(APSDENotificationResult result) {
		return result.getSequence() + " " + result.getIncidentId() + " " + result.getResultCode() + " " + result.getNotes();
	}

	@Test
	public void slowApjcIsKilledAtTheTimeout() throws Exception {
		// exec makes sleep the very process the caller started. With a 1-second timeout, the send
		// must return well within the 20 seconds of sleep, with a positive code.
		useApjc("exec sleep 20", "1");

		long start = System.currentTimeMillis();
		List<APSDENotificationResult> results = caller.sendNotifications(Arrays.asList(new APSDENotification(1, "incident_id=9[~AP~]")));

		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(results.get(0).getResultCode() > 0);
	}

	@Test
	public void badTimeoutFallsBackToThirtySeconds() throws Exception {
		// Both a zero and a non-numeric timeout are expected to leave the caller at 30 seconds.
		for (String timeout : new String[] { "0", "soon" }) {
			useApjc("exit 0", timeout);
			assertEquals(30, caller.getApjcTimeout());
		}
	}

	@Test
	public void documentIsAnApxmlTransaction() {
		// createDocument is called directly, with "f" as its first argument, so the APXML tree can
		// be inspected without running APJC.
		Document document = caller.createDocument("f", new APSDENotification(1,
				"incident_id=12[~AP~]assignee_group=Support[~AP~]description=line 1\nline 2[~AP~]"));

		// The transaction id is expected to be the incident id, and the header to ask to add an
		// action. Support becomes person_or_group_id because no assignee_person is given, and the
		// newline in the description must survive as is.
		Element root = document.getRootElement();
		assertEquals("transaction", root.getName());
		assertEquals("12", root.attributeValue("id"));
		assertEquals("add", root.element("header").elementText("method"));
		assertEquals("action", root.element("header").elementText("subclass"));
		Element data = root.element("data");
		assertEquals(properties.getOpenProperty(IniProperties.PropertyType.APJC_CLIENTID), data.elementText("agent_client_id"));
		assertEquals("Support", data.elementText("person_or_group_id"));
		assertEquals("Support", data.elementText("assignee_group"));
		assertEquals("line 1\nline 2", data.elementText("description"));
	}
}
