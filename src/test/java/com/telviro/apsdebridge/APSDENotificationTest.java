/*
 * Checks how APSDENotification parses its [~AP~]-separated label=value metadata and how it picks a
 * recipient.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class APSDENotificationTest {

	@Test
	public void metadataPairsAreParsed() {
		// The test expects leading whitespace before the first label to be tolerated, a value to
		// keep its own "=", and a repeated label to keep the later value.
		APSDENotification notif = new APSDENotification(7, "\n incident_id=42[~AP~]subject=a=b[~AP~]status=Open[~AP~]status=Closed");

		assertEquals(7, notif.getSequenceNum());
		assertEquals(42, notif.getIncidentId());
		assertEquals("a=b", notif.getData(APSDENotification.SDEParam.subject));
		assertEquals("Closed", notif.getData(APSDENotification.SDEParam.status));
	}

	@Test
	public void recipientFallsBackFromPersonToGroup() {
		// The person is used unless it is blank, in which case the group is used; with neither
		// label the id is the empty string.
		assertEquals("jdoe", new APSDENotification(1, "assignee_person=jdoe[~AP~]assignee_group=Support[~AP~]").getPersonOrGroupId());
		assertEquals("Support", new APSDENotification(1, "assignee_person= [~AP~]assignee_group=Support[~AP~]").getPersonOrGroupId());
		assertEquals("", new APSDENotification(1, "incident_id=1[~AP~]").getPersonOrGroupId());
	}
}
