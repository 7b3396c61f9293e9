package com.melletec.api;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.Robolectric;

/**
 * Activates a Setup during an Activity's onCreate, as the licence check asks. No licence is made
 * here: every stream handed in is no licence, so the tests start behind the check.
 */
final class Activation {

	public static class ActivatingActivity extends Activity {
		static InputStream licence;
		static int rawId;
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
			activated = licence == null ? setup.blActivateLibrary(this, rawId) : activate();
		}

		// the check finds onCreate one frame further up on the JVM than on a device
		private boolean activate() {
			return setup.blActivateLibrary(this, licence);
		}
	}

	private Activation() {
	}

	static Setup activate(InputStream licence, int rawId) {
		ActivatingActivity.licence = licence;
		ActivatingActivity.rawId = rawId;
		ActivatingActivity activity = Robolectric.buildActivity(ActivatingActivity.class).create().get();
		assertFalse(activity.activated);
		return activity.setup;
	}

	/** Demo mode after a licence that can't be read. */
	static Setup demo() {
		return activate(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		}, 0);
	}

	/** Demo mode, then the state that a valid full licence gives. */
	static Setup fullVersion() {
		Setup setup = demo();
		setup.setFullVersion(true);
		setup.setLicenseMode(Setup.LicenseMode.FULL_VERSION);
		return setup;
	}
}
