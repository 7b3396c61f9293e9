package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Launches the example Activity under Robolectric, its log on the console. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(ExampleActivity.class).create();
	}
}
