package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.melletec.api.FPS;
import com.melletec.api.FpsConfig;
import com.melletec.api.General;
import com.melletec.api.Setup;

import java.io.ByteArrayInputStream;

import standin.Terminal;

/**
 * The library in use, as an app writes it: activated during onCreate with the app's licence, then
 * General and FPS on the device's streams. Every result is logged and shown.
 */
public class ExampleActivity extends Activity {
	private static final String TAG = "Example";
	/** The licence issued for the app goes here; none ships with this example. */
	private static final byte[] LICENCE = {};

	private final StringBuilder results = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		setContentView(view);
		try {
			Setup setup = new Setup();
			show("activated", activate(setup));

			// the device's streams: a Bluetooth serial link on a real terminal, the stand-in here
			Terminal terminal = new Terminal("PRW:T100", "V1.2", 0x23, 75);
			terminal.placeFinger(1, Terminal.FINGER_OK);
			General general = new General(setup, terminal.getOutputStream(), terminal.getInputStream());
			FPS fps = new FPS(setup, terminal.getOutputStream(), terminal.getInputStream());

			show("serial number", general.sGetSerialNumber() + " (return code " + general.iGetReturnCode() + ")");
			show("firmware version", general.sGetFirmwareVersion() + " (return code " + general.iGetReturnCode() + ")");
			byte[] template = fps.bFpsCaptureTemplate(new FpsConfig(0, 10));
			show("template", (template == null ? "none" : template.length + " bytes")
					+ " (return code " + fps.iGetReturnCode() + ")");
		} catch (Exception e) {
			show("failed", e);
		}
		view.setText(results);
	}

	/** The library checks that onCreate called it, one frame further up on the JVM than on a device. */
	private boolean activate(Setup setup) {
		return setup.blActivateLibrary(this, new ByteArrayInputStream(LICENCE));
	}

	private void show(String what, Object result) {
		Log.i(TAG, what + ": " + result);
		results.append(what).append(": ").append(result).append('\n');
	}
}
