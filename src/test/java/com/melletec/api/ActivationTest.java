/*
 * Checks how Setup.blActivateLibrary treats licences that don't activate it. A stream or raw
 * resource holding no licence and an unreadable stream all leave demo mode with a dialog shown. A
 * call from an Activity that was never created is refused outright.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/**
	 * Demo mode as these tests mean it: not activated but still legal, in DEMO_MODE, with the
	 * licence dialog on screen.
	 */
	private static void assertDemoMode(Setup setup) {
		assertFalse(setup.isLibActivated());
		assertTrue(setup.isLibraryLegal());
		assertEquals(Setup.LicenseMode.DEMO_MODE, setup.getLicenseMode());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aStreamThatIsNoLicenceLeavesTheLibraryInDemoMode() {
		assertDemoMode(Activation.activate(new ByteArrayInputStream("no licence".getBytes()), 0));
	}

	@Test
	public void aRawResourceThatIsNoLicenceLeavesTheLibraryInDemoMode() {
		// A null stream sends ActivatingActivity down the raw-resource path, and this framework
		// resource holds no licence.
		assertDemoMode(Activation.activate(null, android.R.raw.loaderror));
	}

	@Test
	public void anUnreadableLicenceLeavesTheLibraryInDemoModeWithItsPeripherals() {
		Setup setup = Activation.demo();
		assertDemoMode(setup);
		assertTrue(setup.isPrinterEnabled());
		assertTrue(setup.isFpsEnabled());
	}

	@Test
	public void activationOutsideOnCreateIsRefusedWithoutADialog() throws Exception {
		Setup setup = new Setup();
		// The Activity is built but never created, so the call does not come from its onCreate.
		assertFalse(setup.blActivateLibrary(Robolectric.buildActivity(Activity.class).get(),
				new ByteArrayInputStream(new byte[0])));
		assertFalse(setup.isLibraryLegal());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
