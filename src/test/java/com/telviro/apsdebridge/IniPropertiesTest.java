/*
 * Runs the bridge as a separate process in the working folder, after Hosts.reset has copied in the
 * shipped settings, then edits those settings on disk to see which faults stop start-up with exit
 * code 1 and which values are read leniently. Each change is written before Hosts.run, because the
 * bridge reads the files when it starts.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.invoqsystems.integration.util.APWSUserUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings checks, through bridge runs in a working folder whose settings the test changes.
 */
public class IniPropertiesTest {

	@Before
	public void setUp() throws Exception {
		Hosts.reset();
	}

	@Test
	public void missingOrUnreadableFileIsFatal() throws Exception {
		// A plain-text line under the encrypted file's name is expected to be reported as
		// unreadable and to end the run with exit code 1.
		File encrypted = new File(Hosts.WORK, "config/" + IniProperties.ENCRYPTED_FILE);
		FileUtils.writeStringToFile(encrypted, "DATABASE_HOST=db\n", "ISO-8859-1");
		Hosts.Run run = Hosts.run();
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Cannot read from ini file:config/apsde.encrypted.properties"));

		// With the open file gone, the output is expected to hold both the missing-file message
		// and the fatal shutdown line.
		new File(Hosts.WORK, "config/" + IniProperties.OPEN_FILE).delete();
		run = Hosts.run();
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("Cannot find ini file:config/apsde.open.properties"));
		assertTrue(run.output.contains("Fatal Error - Shutting Down..."));
	}

	@Test
	public void optionalSettingMayBeMissingAndValuesAreTrimmed() throws Exception {
		// Removing the pause line entirely must not fail start-up, and the padded client id is
		// expected to arrive trimmed to Bridge7 in the agent_client_id element sent to AP.
		Hosts.setOpenSetting("SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS", null);
		Hosts.setOpenSetting("APJC_CLIENTID", "  Bridge7  ");
		new APWSUserUtil(Hosts.AP, "u", "p").addUser("Default Site", "sdeadmin", "John", "Doe", "jdoe", "jdoe");
		// A notification for a user that AP holds gives the run something to send, so the trimmed
		// client id can be seen in the document AP receives.
		Hosts.sql("INSERT INTO _SMDBA_.TelviRo (AP_Type, AP_MetaData) VALUES ('NOTIFICATION', 'incident_id=1[~AP~]assignee_person=jdoe[~AP~]')");

		Hosts.Run run = Hosts.run();

		assertEquals(run.output, 0, run.exitCode);
		assertTrue(Hosts.STAND_INS.apServer.notifications().get(0).contains("<agent_client_id>Bridge7</agent_client_id>"));
	}
}
