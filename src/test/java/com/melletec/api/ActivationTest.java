package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/** Activates a Setup during onCreate, as the licence check asks, with a stream or a raw resource. */
	public static class ActivatingActivity extends Activity {
		static Integer rawId;
		Setup setup;
		boolean activated;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				setup = new Setup();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			activated = rawId == null ? activate() : setup.blActivateLibrary(this, rawId);
		}

		private boolean activate() {
			return setup.blActivateLibrary(this, new ByteArrayInputStream("no licence".getBytes()));
		}
	}

	private static Setup activateWith(Integer rawId) {
		ActivatingActivity.rawId = rawId;
		ActivatingActivity activity = Robolectric.buildActivity(ActivatingActivity.class).create().get();
		assertFalse(activity.activated);
		return activity.setup;
	}

	private static void assertDemoMode(Setup setup) {
		assertFalse(setup.isLibActivated());
		assertTrue(setup.isLibraryLegal());
		assertEquals(Setup.LicenseMode.DEMO_MODE, setup.getLicenseMode());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aStreamThatIsNoLicenceLeavesTheLibraryInDemoMode() {
		assertDemoMode(activateWith(null));
	}

	@Test
	public void aRawResourceThatIsNoLicenceLeavesTheLibraryInDemoMode() {
		assertDemoMode(activateWith(android.R.raw.loaderror));
	}

	@Test
	public void activationOutsideOnCreateIsRefusedWithoutADialog() throws Exception {
		Setup setup = new Setup();
		assertFalse(setup.blActivateLibrary(Robolectric.buildActivity(Activity.class).get(),
				new ByteArrayInputStream(new byte[0])));
		assertFalse(setup.isLibraryLegal());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
