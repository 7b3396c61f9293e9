/*
 * Checks Setup's device calls against a Terminal. Reset and reinitialising leave the device in
 * printer mode, and a device that answers counts as connected while a silent one does not. A null
 * stream or a demo licence is refused, each with its own code.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final Terminal terminal = new Terminal("PRW:T100", "V1.2", 0x23, 75);

	@Test
	public void resetDeviceSwitchesTheDeviceToPrinterMode() {
		Setup setup = Activation.fullVersion();
		assertEquals(Setup.SUCCESS, setup.iResetDevice(terminal.getOutputStream(), terminal.getInputStream()));
		assertEquals(Setup.MODE_PRINTER_MAG, setup.getCurrentModeCode());
		// The terminal starts in 0x92, so this shows the device ends in printer mode, not that a
		// mode change was sent.
		assertEquals(0x92, terminal.getMode());
	}

	@Test
	public void reInitializeStreamsHandsTheStreamsOn() {
		Setup setup = Activation.fullVersion();
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(terminal.getOutputStream(), terminal.getInputStream()));
		// InputStream keeps Object's equals, so this asserts the very stream object passed in.
		assertEquals(terminal.getInputStream(), setup.getInputStream());
		assertEquals(Setup.MODE_PRINTER_MAG, setup.getCurrentModeCode());
	}

	@Test
	public void aDeviceThatAnswersIsConnected() {
		Setup setup = Activation.fullVersion();
		assertEquals(Setup.SUCCESS, setup.iIsDeviceConnected(terminal.getOutputStream(), terminal.getInputStream()));
		assertEquals(0x92, terminal.getMode());
	}

	@Test
	public void aSilentDeviceIsNotConnected() {
		Setup setup = Activation.fullVersion();
		// An empty input reads -1 at once, so no reply can arrive.
		assertEquals(Setup.FAILURE, setup.iIsDeviceConnected(new ByteArrayOutputStream(),
				new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void theDeviceCallsRefuseANullStreamAndADemoLicence() {
		Setup setup = Activation.fullVersion();
		// Either stream being null gives PARAM_ERROR even with a full licence.
		assertEquals(Setup.PARAM_ERROR, setup.iResetDevice(null, terminal.getInputStream()));
		assertEquals(Setup.PARAM_ERROR, setup.iReInitializeStreams(terminal.getOutputStream(), null));
		assertEquals(Setup.PARAM_ERROR, setup.iIsDeviceConnected(null, null));
		Setup demo = Activation.demo();
		// A demo licence refuses all three calls with DEMO_VERSION even when both streams are
		// given.
		assertEquals(Setup.DEMO_VERSION, demo.iResetDevice(terminal.getOutputStream(), terminal.getInputStream()));
		assertEquals(Setup.DEMO_VERSION, demo.iReInitializeStreams(terminal.getOutputStream(), terminal.getInputStream()));
		assertEquals(Setup.DEMO_VERSION, demo.iIsDeviceConnected(terminal.getOutputStream(), terminal.getInputStream()));
	}
}
