/*
 * Drives APSDEDeviceSyncher against the AP server that Hosts starts, then reads back what AP holds
 * for user alee's Work Phone and Work Email devices. Each test starts from Hosts.reset, which
 * empties AP and the database, and then adds alee, so every device call has a user to attach to.
 * The syncher and the direct APWSDeviceUtil share one AP connection, so a test can seed a device
 * before calling updateDevices.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.invoqsystems.integration.util.APWSDeviceUtil;
import com.invoqsystems.integration.util.APWSUserUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standins.APServer;

/**
 * The device decisions, against the AP stand-in.
 */
public class APSDEDeviceSyncherTest {

	private final APServer ap = Hosts.STAND_INS.apServer;

	private APWSDeviceUtil devices;

	private APSDEDeviceSyncher syncher;

	@Before
	public void setUp() throws Exception {
		Hosts.reset();
		new APWSUserUtil(Hosts.AP, "u", "p").addUser("Default Site", "sdeadmin", "Ann", "Lee", "alee", "alee");
		devices = new APWSDeviceUtil(Hosts.AP, "u", "p");
		syncher = new APSDEDeviceSyncher(devices);
	}

	/**
	 * Flattens the Work Phone device to area code, number and extension joined by "|", or returns
	 * null when AP holds no such device, so one assertEquals checks all three parts; a missing
	 * part shows as "null".
	 */
	private String phone() {
		Map<String, String> phone = ap.find("device", "alee/Work Phone");
		return phone == null ? null : phone.get("areaCode") + "|" + phone.get("number") + "|" + phone.get("extension");
	}

	private String email() {
		Map<String, String> email = ap.find("device", "alee/Work Email");
		return email == null ? null : email.get("address");
	}

	@Test
	public void addParsesPhoneAndEmail() {
		// The phone "(604) 555-1234" is expected to split into area code 604 and number 555-1234,
		// and the address is taken from between the braces of the display-style email value.
		syncher.addDevices(new SDEUser("alee", "Ann", "Lee", "(604) 555-1234", "77", "Ann Lee {alee@example.com}"));

		assertEquals("604|555-1234|77", phone());
		assertEquals("alee@example.com", email());
	}

	@Test
	public void blankPhoneIsSkipped() {
		// An empty phone string must add no phone device, while the email is still added.
		syncher.addDevices(new SDEUser("alee", "Ann", "Lee", "", null, "{alee@example.com}"));

		assertNull(phone());
		assertEquals("alee@example.com", email());
	}

	@Test
	public void updateAddsChangesAndDeletes() throws Exception {
		devices.addVoiceDevice("alee", "Work Phone", "604", null, "1", "555-1234", null, null);
		// The seeded extension 1 is expected to become 2, and the dotted form 604.555.1234 to
		// parse to the same 604|555-1234.
		syncher.updateDevices(new SDEUser("alee", "Ann", "Lee", "604.555.1234", "2", "{alee@example.com}"));
		assertEquals("604|555-1234|2", phone());
		assertEquals("alee@example.com", email());

		// The extension comes from the Ext argument "2", not from the trailing x of the phone
		// text, and the changed address is expected to update the email device.
		syncher.updateDevices(new SDEUser("alee", "Ann", "Lee", "250 555 0000 x", "2", "{ann@example.com}"));
		assertEquals("250|555-0000|2", phone());
		assertEquals("ann@example.com", email());

		// A null phone is expected to delete the phone device, while the email stays because the
		// user still has an address.
		syncher.updateDevices(new SDEUser("alee", "Ann", "Lee", null, null, "{ann@example.com}"));
		assertNull(phone());
		assertNotNull(email());
	}

	@Test
	public void lastDeviceIsKept() throws Exception {
		devices.addEmailDevice("alee", "Work Email", "alee@example.com", null, null);

		// Only an email device exists, and the update carries neither phone nor email; the test
		// expects the user's last remaining device to be kept.
		syncher.updateDevices(new SDEUser("alee", "Ann", "Lee", null, null, null));

		assertEquals("alee@example.com", email());
	}
}
