/*
 * Calls SDEUpdater in-process on the settings of the project root and reads its posts from the
 * Integration Engine record, which Hosts.reset empties before each test. Settings are changed in
 * memory through setOpenProperty, each change is followed by initialize, and the tests assert its
 * boolean result.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The Integration Engine settings and posts, on the shipped settings of the project root.
 */
public class SDEUpdaterTest {

	private final IniProperties properties = new IniProperties();

	private final SDEUpdater updater = new SDEUpdater();

	@Before
	public void setUp() throws Exception {
		Hosts.reset();
		assertTrue(properties.initialize());
	}

	@Test
	public void badUrlOrPauseFailsInitialization() {
		// A non-numeric pause fails initialization, an empty one is accepted, and a post URL
		// without scheme and host fails it again.
		properties.setOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS, "abc");
		assertFalse(updater.initialize(properties));

		properties.setOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS, "");
		assertTrue(updater.initialize(properties));

		properties.setOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST, "sde/assign");
		assertFalse(updater.initialize(properties));
	}

	@Test
	public void pauseOutOfRangeKeepsTheDefault() {
		// 60001 is out of range, so a default pause applies. The single ASSIGN request is expected
		// to take at least 3000 ms but well under the 60001 ms given, which shows the given value
		// was not used.
		properties.setOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS, "60001");
		assertTrue(updater.initialize(properties));
		UpdateRequest request = new UpdateRequest();
		request.setType(UpdateRequest.UpdateType.ASSIGN);
		request.setIncidentId("5");
		request.setUserName("jdoe");

		long start = System.currentTimeMillis();
		updater.processRequests(Arrays.asList(request));

		long took = System.currentTimeMillis() - start;
		assertTrue(String.valueOf(took), took >= 3000 && took < 60000);
		assertEquals(1, Hosts.STAND_INS.integrationEngine.posts().size());
	}

	@Test
	public void onlyPositiveResultCodesAreNoted() {
		assertTrue(updater.initialize(properties));

		// Codes 0 and -1 get no note; only code 101 is posted, as a NOTE whose text is the
		// result's constant name.
		updater.addNegativeResultsToIncidentNotes(Arrays.asList(new APSDENotificationResult(1, 11, 0, "APCLIENT_SUCCESS"),
				new APSDENotificationResult(2, 12, -1, "APCLIENT_UNKNOWN_ERROR"),
				new APSDENotificationResult(3, 13, 101, "APCLIENT_TIMEOUT_ERROR")));

		List<String> posts = Hosts.STAND_INS.integrationEngine.posts();
		assertEquals(1, posts.size());
		assertEquals(Hosts.post("incident-details", "<incident>13</incident><description>NOTE</description><note>APCLIENT_TIMEOUT_ERROR</note>"), posts.get(0));
	}
}
