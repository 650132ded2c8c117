/*
 * Runs the bridge end to end as a separate process, with one test per job. The jobs are forwarding
 * NOTIFICATION rows to AP through the APJC program set by Hosts.reset, noting failed sends on
 * incidents through the Integration Engine, applying reply files from spool/in, resynching USER,
 * GROUP and DETAILS change rows, the first full synch under -runSynch, and start-up failures. Each
 * test begins from Hosts.reset, which empties AP, the Integration Engine record, the spool folders
 * and the four tables, and restarts their identity columns at 1. The sequence numbers written into
 * the metadata rely on that restart.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.invoqsystems.integration.util.APWSGroupUtil;
import com.invoqsystems.integration.util.APWSUserUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standins.APServer;

/**
 * One test for each job of the bridge, started as its users start it, with the stand-ins as its
 * hosts.
 */
public class JobsTest {

	private final APServer ap = Hosts.STAND_INS.apServer;

	@Before
	public void setUp() throws Exception {
		Hosts.reset();
	}

	/**
	 * Seeds staff so that Sequence 1 to 3 are jdoe, asmith and bwong, and groups so that they are
	 * Support, Network and Empty. Network's parent is Support (Seq.Parent 1), and Empty has no
	 * members. jdoe is in Support and the other two are in Network. asmith has no phone, and bwong
	 * has a phone but no email.
	 */
	private static void addStaffAndGroups() throws Exception {
		Hosts.sql("INSERT INTO _SMDBA_.[Support Staff] ([Login ID], [First Name], [Last Name], Phone, Ext, [EMail Address]) VALUES "
				+ "('jdoe', 'John', 'Doe', '(604) 555-1234', '12', 'John Doe {jdoe@example.com}'), "
				+ "('asmith', 'Ann', 'Smith', NULL, NULL, '{asmith@example.com}'), "
				+ "('bwong', 'Bo', 'Wong', '250-555-0101', '', NULL)",
				"INSERT INTO _SMDBA_.Groups (Code, Comments, [Seq.Parent], [Parent Group Name]) VALUES "
				+ "('Support', 'First line', NULL, NULL), ('Network', 'Network team', 1, 'Support'), ('Empty', 'No one', NULL, NULL)",
				"INSERT INTO _SMDBA_.[Groups Details] VALUES ('jdoe', 'Support'), ('asmith', 'Network'), ('bwong', 'Network')");
	}

	@Test
	public void forwardNotifications() throws Exception {
		// Only jdoe and the Support group exist in AP, the two recipients the rows name.
		new APWSUserUtil(Hosts.AP, "u", "p").addUser("Default Site", "sdeadmin", "John", "Doe", "jdoe", "jdoe");
		new APWSGroupUtil(Hosts.AP, "u", "p").addGroup(true, "Support", "", "US/Pacific", false, true, false, true, "sdeadmin");
		// Row 1001 names a person and has a newline in its subject. Row 1002 has a blank person,
		// so it falls to the group, and its last pair has no trailing delimiter.
		Hosts.sql("INSERT INTO _SMDBA_.TelviRo (AP_Type, AP_MetaData) VALUES "
				+ "('NOTIFICATION', 'incident_id=1001[~AP~]assignee_person=jdoe[~AP~]subject=Printer\ndown[~AP~]'), "
				+ "('NOTIFICATION', 'incident_id=1002[~AP~]assignee_person= [~AP~]assignee_group=Support'), "
				// an unknown label ends the parse, keeping the pairs before it
				+ "('NOTIFICATION', 'incident_id=1003[~AP~]assignee_person=jdoe[~AP~]priority=high[~AP~]subject=x[~AP~]')");

		Hosts.Run run = Hosts.run();

		// The output is the assertion message, so a failing run shows the bridge's log.
		assertEquals(run.output, 0, run.exitCode);
		List<String> sent = ap.notifications();
		assertEquals(3, sent.size());
		assertTrue(sent.get(0).contains("<transaction id=\"1001\">"));
		assertTrue(sent.get(0).contains("<person_or_group_id>jdoe</person_or_group_id>"));
		// The newline in the subject is expected as the &#xA; character reference in the XML that
		// AP receives.
		assertTrue(sent.get(0).contains("<subject>Printer&#xA;down</subject>"));
		assertTrue(sent.get(1).contains("<person_or_group_id>Support</person_or_group_id>"));
		assertTrue(sent.get(2).contains("<transaction id=\"1003\">"));
		// The subject that follows the unknown priority label must be absent.
		assertTrue(!sent.get(2).contains("<subject>"));
		// After successful sends, all three rows are expected to be deleted, spool/out to be left
		// empty and nothing to be posted to the Integration Engine.
		assertEquals("[]", Hosts.rows("SELECT Sequence FROM _SMDBA_.TelviRo WHERE AP_Type = 'NOTIFICATION'").toString());
		assertEquals(0, new File(Hosts.WORK, "spool/out").list().length);
		assertEquals("[]", Hosts.STAND_INS.integrationEngine.posts().toString());
	}

	@Test
	public void noteFailedSends() throws Exception {
		// None of the named recipients exists in AP, so the test expects each send to fail with
		// APCLIENT_REQUEST_ERROR.
		Hosts.sql("INSERT INTO _SMDBA_.TelviRo (AP_Type, AP_MetaData) VALUES "
				+ "('NOTIFICATION', 'incident_id=2001[~AP~]assignee_person=nobody[~AP~]'), "
				+ "('NOTIFICATION', 'incident_id=2002[~AP~]assignee_group=NoGroup[~AP~]'), "
				// a bad incident id is logged, and the note goes to incident 0
				+ "('NOTIFICATION', 'incident_id=abc[~AP~]assignee_person=nobody[~AP~]')");

		Hosts.Run run = Hosts.run();

		assertEquals(run.output, 0, run.exitCode);
		// The bad id abc is logged, yet its row still gets a note.
		assertTrue(run.output.contains("Invalid Incident Id :abc."));
		List<String> posts = Hosts.STAND_INS.integrationEngine.posts();
		assertEquals(3, posts.size());
		// Each failure is posted as a NOTE on its incident, with incident 0 for the row whose id
		// did not parse.
		for (String incident : new String[] { "2001", "2002", "0" }) {
			assertTrue(posts.toString(), posts.contains(Hosts.post("incident-details",
					"<incident>" + incident + "</incident><description>NOTE</description><note>APCLIENT_REQUEST_ERROR</note>")));
		}
		// Failed rows stay in TelviRo, unlike the sent rows in forwardNotifications, and AP
		// records no notification.
		assertEquals(3, Hosts.rows("SELECT Sequence FROM _SMDBA_.TelviRo").size());
		assertEquals(0, ap.notifications().size());
	}

	@Test
	public void applyReplies() throws Exception {
		// Reply files hold type, incident, user and a note separated by [~AP~], and the note may
		// be empty; the file names play no part in the assertions.
		Hosts.reply("close", "CLOSE[~AP~]3001[~AP~]jdoe[~AP~]Fixed it");
		Hosts.reply("assign", "ASSIGN[~AP~]3002[~AP~]asmith[~AP~]");
		Hosts.reply("ignore", "IGNORE[~AP~]3003[~AP~]jdoe[~AP~]Not mine");
		// A reply without delimiters is expected to be logged as an invalid spool file and to
		// produce no post.
		Hosts.reply("malformed", "CLOSE 3004");

		Hosts.Run run = Hosts.run();

		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output.contains("Invalid Spool File:CLOSE 3004"));
		List<String> posts = Hosts.STAND_INS.integrationEngine.posts();
		// For CLOSE, the note must be posted before the close, which the test checks by comparing
		// positions in the post record. ASSIGN posts only the assignment, and IGNORE posts only
		// its note.
		int note = posts.indexOf(Hosts.post("incident-details", "<incident>3001</incident><description>CLOSE</description><note>Fixed it</note>"));
		int close = posts.indexOf(Hosts.post("close-incident", "<incident>3001</incident><closed_by>jdoe</closed_by>"));
		assertTrue(posts.toString(), note >= 0 && close > note);
		assertTrue(posts.contains(Hosts.post("assign-incident", "<incident>3002</incident><assignee>asmith</assignee>")));
		assertTrue(posts.contains(Hosts.post("incident-details", "<incident>3003</incident><description>IGNORE</description><note>Not mine</note>")));
		// Four posts in all confirm that the malformed file added none, and spool/in is expected
		// to be empty, the bad file included.
		assertEquals(4, posts.size());
		assertEquals(0, new File(Hosts.WORK, "spool/in").list().length);
	}

	@Test
	public void resynchChanges() throws Exception {
		// A first -runSynch puts the seeded staff and groups into AP, so the change rows that
		// follow act on entries that already exist.
		addStaffAndGroups();
		assertEquals(0, Hosts.run("-runSynch").exitCode);
		// jdoe gets new names and a new phone, asmith joins Support, jdoe joins Network, and kim
		// becomes staff Sequence 4. The change rows carry new sequence, new name, old sequence and
		// old name. The bwong USER row and the Empty GROUP row have a blank new name, so they
		// delete, GROUP 2 renames Network to NetOps, and DETAILS 1 resynchs Support's members.
		Hosts.sql("UPDATE _SMDBA_.[Support Staff] SET [First Name] = 'Johnny', [Last Name] = 'Doe-Ray', Phone = '(250) 555-0000' WHERE Sequence = 1",
				"INSERT INTO _SMDBA_.[Groups Details] VALUES ('asmith', 'Support'), ('jdoe', 'Network')",
				// kim is held by AP as kimk
				"INSERT INTO _SMDBA_.[Support Staff] ([Login ID], [First Name]) VALUES ('kim', 'Kim')",
				"INSERT INTO _SMDBA_.TelviRo (AP_Type, AP_MetaData) VALUES "
				+ "('USER', '1[~AP~]jdoe[~AP~]1[~AP~]jdoe[~AP~]'), "
				+ "('USER', '4[~AP~]kimk[~AP~]4[~AP~]kimk[~AP~]'), "
				+ "('USER', '3[~AP~][~AP~]3[~AP~]bwong'), "
				// metadata without its delimiters is logged and its row dropped
				+ "('USER', 'garbage'), "
				+ "('GROUP', '2[~AP~]NetOps[~AP~]2[~AP~]Network[~AP~]'), "
				+ "('GROUP', '3[~AP~][~AP~]3[~AP~]Empty[~AP~]'), "
				+ "('DETAILS', '1[~AP~]Support[~AP~]')");
		// kimk, the name the USER row for Sequence 4 carries, is added to AP directly, so the
		// resynch updates an existing AP user from staff row 4.
		new APWSUserUtil(Hosts.AP, "u", "p").addUser("Default Site", "sdeadmin", "K", "Kay", "kimk", "kimk");

		Hosts.Run run = Hosts.run();

		assertEquals(run.output, 0, run.exitCode);
		// jdoe's names and phone are expected to change to 250 555-0000, while the email device
		// stays.
		Map<String, String> jdoe = ap.find("user", "jdoe");
		assertEquals("Johnny", jdoe.get("firstName"));
		assertEquals("Doe-Ray", jdoe.get("lastName"));
		Map<String, String> phone = ap.find("device", "jdoe/Work Phone");
		assertEquals("250", phone.get("areaCode"));
		assertEquals("555-0000", phone.get("number"));
		assertEquals("jdoe@example.com", ap.find("device", "jdoe/Work Email").get("address"));
		// The USER delete for bwong is expected to remove the user and its phone device.
		assertNull(ap.find("user", "bwong"));
		assertNull(ap.find("device", "bwong/Work Phone"));
		// The rename leaves no Network group but a NetOps group with Network's comments, while the
		// Network team keeps its old name and now holds jdoe as well.
		assertNull(ap.find("group", "Network"));
		assertEquals("Network team", ap.find("group", "NetOps").get("description"));
		assertEquals("asmith,bwong,jdoe", ap.find("team", "Network").get("members"));
		assertEquals("Kim", ap.find("user", "kimk").get("firstName"));
		// Deleting Empty is expected to remove both its group and its team, and Support's team to
		// list its child group and then jdoe and asmith.
		assertNull(ap.find("group", "Empty"));
		assertNull(ap.find("team", "Empty"));
		assertEquals("Network,jdoe,asmith", ap.find("team", "Support").get("members"));
		// Every processed row, the garbage one included, is expected to be gone from TelviRo.
		assertEquals("[]", Hosts.rows("SELECT Sequence FROM _SMDBA_.TelviRo").toString());

		// changes that AP could not take stay for the next pass
		Hosts.sql("INSERT INTO _SMDBA_.TelviRo (AP_Type, AP_MetaData) VALUES ('USER', '1[~AP~]jdoe[~AP~]1[~AP~]jdoe[~AP~]'), "
				+ "('USER', '2[~AP~][~AP~]2[~AP~]asmith'), ('GROUP', '1[~AP~]Support[~AP~]1[~AP~]Support[~AP~]')");
		// Only the AP server is stopped. The finally block restarts it on 18080, the port Hosts.AP
		// uses, so later tests find it even if the run fails.
		ap.stop();
		try {
			assertEquals(0, Hosts.run().exitCode);
		} finally {
			ap.start(18080);
		}
		assertEquals(3, Hosts.rows("SELECT Sequence FROM _SMDBA_.TelviRo").size());
	}

	@Test
	public void firstSynch() throws Exception {
		addStaffAndGroups();
		// a user AP already holds is left as it is
		new APWSUserUtil(Hosts.AP, "u", "p").addUser("Default Site", "sdeadmin", "Bob", "Wong", "bwong", "bwong");

		Hosts.Run run = Hosts.run("-runSynch");

		assertEquals(run.output, 0, run.exitCode);
		// The first synch is expected to create an sdefailsafe user with first name SDE, an
		// SDE_Failsafe team holding it, and a matching coverage.
		assertEquals("SDE", ap.find("user", "sdefailsafe").get("firstName"));
		assertEquals("sdefailsafe", ap.find("team", "SDE_Failsafe").get("members"));
		assertNotNull(ap.find("coverage", "SDE_Failsafe"));
		assertEquals("John", ap.find("user", "jdoe").get("firstName"));
		assertEquals("jdoe@example.com", ap.find("device", "jdoe/Work Email").get("address"));
		Map<String, String> phone = ap.find("device", "jdoe/Work Phone");
		// jdoe's Ext 12 is expected to become the phone extension.
		assertEquals("604|555-1234|12", phone.get("areaCode") + "|" + phone.get("number") + "|" + phone.get("extension"));
		assertNotNull(ap.find("device", "asmith/Work Email"));
		assertNull(ap.find("device", "asmith/Work Phone"));
		// bwong was already in AP as Bob; the synch keeps that name and adds no phone device even
		// though the staff row has a phone.
		assertEquals("Bob", ap.find("user", "bwong").get("firstName"));
		assertNull(ap.find("device", "bwong/Work Phone"));
		assertEquals("Network team", ap.find("group", "Network").get("description"));
		Map<String, String> support = ap.find("team", "Support");
		// Support's team lists its child group Network as a GROUP member before jdoe as a PERSON,
		// and the memberless Empty team falls back to sdefailsafe.
		assertEquals("Network,jdoe|GROUP,PERSON", support.get("members") + "|" + support.get("types"));
		assertEquals("asmith,bwong", ap.find("team", "Network").get("members"));
		assertEquals("sdefailsafe", ap.find("team", "Empty").get("members"));
		// Each group is expected to get a coverage named after it, whose groupName is the group.
		for (String team : new String[] { "Support", "Network", "Empty" }) {
			assertEquals(team, ap.find("coverage", team).get("groupName"));
		}
	}

	@Test
	public void startUp() throws Exception {
		// An unknown option and an extra argument after -runSynch both end with exit code 1, and
		// the first shows the usage line.
		Hosts.Run run = Hosts.run("-synch");
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Usage: java APSDEBridge [-runSynch]"));
		assertEquals(1, Hosts.run("-runSynch", "now").exitCode);

		// Holding port 42743 makes the bridge report that it is already running;
		// try-with-resources closes the socket before the next run.
		try (ServerSocket lock = new ServerSocket(42743)) {
			run = Hosts.run();
			assertEquals(1, run.exitCode);
			assertTrue(run.output.contains("already running"));
		}

		// With the database and the other hosts down, the database connection failure is reported
		// and is fatal.
		run = Hosts.runWithHostsDown();
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Could not connect to DB URL: jdbc:jtds:sqlserver://localhost:1433/SDE"));
		assertTrue(run.output.contains("Fatal Error - Shutting Down..."));

		// A post URL without a scheme is expected to be rejected at start-up.
		Hosts.setOpenSetting("SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST", "localhost:18081/close");
		run = Hosts.run();
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Error with SDE Integration Engine URL: localhost:18081/close"));

		// Removing the required APJC_TIMEOUT line is fatal, unlike removing the optional pause in
		// IniPropertiesTest.
		Hosts.setOpenSetting("APJC_TIMEOUT", null);
		run = Hosts.run();
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Ini file config/apsde.open.properties is missing value for APJC_TIMEOUT"));
		assertTrue(run.output.contains("Fatal Error - Shutting Down..."));
	}
}
