/*
 * Checks General's printer-side queries against a Terminal built with a known identity, battery
 * level, serial number and firmware version, and how Setup's licence state gates them. Demo mode
 * still reads the serial number and firmware version. A licence that enabled no printer refuses
 * every query, and a device-list licence serves only the devices on its list.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

	private static General general(Setup setup, Terminal terminal) throws Exception {
		return new General(setup, terminal.getOutputStream(), terminal.getInputStream());
	}

	@Test
	public void identifyPeripheralsGivesTheIdentityByte() throws Exception {
		General general = general(Activation.fullVersion(), new Terminal("PRW:T100", "V1.2", 0xA3, 75));
		// The identity byte comes back as an unsigned value, 0xA3 as 163.
		assertEquals(0xA3, general.iIdentifyPeripherals());
	}

	@Test
	public void batteryStatusGivesTheLevelOfTwoOrThreeDigits() throws Exception {
		assertEquals(75, general(Activation.fullVersion(), new Terminal("PRW:T100", "V1.2", 1, 75)).iGetBatteryStatus());
		assertEquals(100, general(Activation.fullVersion(), new Terminal("PRW:T100", "V1.2", 1, 100)).iGetBatteryStatus());
	}

	@Test
	public void batteryStatusDropsAStrayByteBeforeTheReply() throws Exception {
		Terminal terminal = new Terminal("PRW:T100", "V1.2", 1, 75);
		// A 0x80 goes out before the reply's 8A, and the call must skip it and still read 75.
		terminal.sendStrayByteBeforeBatteryLevel();
		assertEquals(75, general(Activation.fullVersion(), terminal).iGetBatteryStatus());
	}

	@Test
	public void serialNumberAndFirmwareVersionAreRead() throws Exception {
		// A demo licence is enough for these two reads.
		General general = general(Activation.demo(), new Terminal("PRW:T100", "V1.2", 1, 75));
		assertEquals("PRW:T100", general.sGetSerialNumber());
		assertEquals(General.SUCCESS, general.iGetReturnCode());
		assertEquals("V1.2", general.sGetFirmwareVersion());
	}

	@Test
	public void aLicenceThatEnabledNoPrinterGivesNothing() throws Exception {
		// Unlike demo(), whose unreadable stream leaves the printer enabled, these plain bytes
		// leave it disabled: text reads give null with INACTIVE_PERIPHERAL, and the number calls
		// give DEMO_VERSION.
		Setup setup = Activation.activate(new ByteArrayInputStream("no licence".getBytes()), 0);
		General general = general(setup, new Terminal("PRW:T100", "V1.2", 1, 75));
		assertNull(general.sGetSerialNumber());
		assertEquals(General.INACTIVE_PERIPHERAL, general.iGetReturnCode());
		assertNull(general.sGetFirmwareVersion());
		assertEquals(General.INACTIVE_PERIPHERAL, general.iGetReturnCode());
		assertEquals(General.DEMO_VERSION, general.iIdentifyPeripherals());
		assertEquals(General.DEMO_VERSION, general.iGetBatteryStatus());
	}

	private static Setup deviceListLicence(String... devices) {
		// Full-version state, switched to a device-list licence whose device has not been checked
		// yet.
		Setup setup = Activation.fullVersion();
		setup.setLicenseMode(Setup.LicenseMode.DEVICE_LIST);
		setup.setDeviceVerified(false);
		setup.deviceList = devices;
		return setup;
	}

	@Test
	public void aDeviceListLicenceServesTheDevicesOnItsList() throws Exception {
		Terminal terminal = new Terminal("PRW:T100", "V1.2", 1, 75);
		Setup setup = deviceListLicence("T007", "T100");
		// The terminal with serial PRW:T100 counts as T100 on the list, and the first read marks
		// the device verified.
		assertEquals("V1.2", general(setup, terminal).sGetFirmwareVersion());
		assertEquals(true, setup.isDeviceVerified());
	}

	@Test
	public void aDeviceListLicenceRefusesOtherDevices() throws Exception {
		Terminal terminal = new Terminal("PRW:T555", "V1.2", 1, 75);
		Setup setup = deviceListLicence("T007", "T100");
		General general = general(setup, terminal);
		assertNull(general.sGetFirmwareVersion());
		assertEquals(General.INVALID_DEVICE_ID, general.iGetReturnCode());
		// The same Setup also refuses the FPS, with the FPS code for an unlisted device.
		FPS fps = new FPS(setup, terminal.getOutputStream(), terminal.getInputStream());
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, 10)));
		assertEquals(FPS.FPS_INVALID_DEVICE_ID, fps.iGetReturnCode());
	}
}
