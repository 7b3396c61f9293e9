/*
 * Drives a fingerprint sensor over the byte streams taken from Setup: it builds framed commands
 * and parses replies that can span several frames. Most public calls run the same preamble
 * (optional stream reinit, checkDeviceStatus, switch to Setup.MODE_FPS) and then hand off to a
 * private worker. That worker flushes pending input with a short-lived drain thread, writes a
 * frame, waits for an ACK that echoes the sequence number, and reads reply frames, ACKing good
 * CRCs and NAKing bad ones up to three times. Results land in shared fields that bGetMinutiaeData,
 * bGetImageData and iGetReturnCode read, so those calls must follow a capture.
 */
package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Internal library API class
 * for FPS Operations.
 */
public class FPS
{

	/**
	 * Reply of the most recent send helper. Each helper resets it to null first, so it stays null
	 * when no packet is acknowledged.
	 */
	private byte[] lastResponse;

	/**
	 * Status of the last operation, read through iGetReturnCode. Workers set it even where they
	 * return a different value: the match methods store INVALID_OPERATION while returning FAILURE.
	 */
	private int returnCode = 0;

	private static final String TAG = "Acme Reader SDK 0.04 FPS";
	/**
	 * Copied from Setup.help once, when the class loads. Every log call in this class is gated on
	 * it.
	 */
	private static volatile boolean help = Setup.help;

	private static final int NO_ERROR = 0;
	public static final int ENROLL_FAILED = -13;
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	public static final int INVALID_OPERATION = -8;
	public static final int FAILURE = -1;
	public static final int TIME_OUT = -2;
	public static final int PARAMETER_ERROR = -3;
	/**
	 * Success is itself a negative code (-5), so a caller cannot treat every negative result as an
	 * error. The match methods return a positive 1-based index on success, and the image captures
	 * return the positive minutiae length.
	 */
	public static final int SUCCESS = -5;

	//FPS Error Codes
	/**
	 * Error constant, returned when the library is not a legal one.
	 */
	public static final int FPS_ILLEGAL_LIBRARY     = -50;
	/**
	 * Error constant, returned when the operation is limited to the full version only.
	 */
	public static final int FPS_DEMO_VERSION        = -51;
	/**
	 * Error constant, returned when the FPS peripheral is inactive.
	 */
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	/**
	 * Error constant, returned when the device id could not be verified.
	 */
	public static final int FPS_INVALID_DEVICE_ID   = -53;

	/**
	 * Names for finger position values. iGetCurrentFingerPosition returns the raw byte taken from
	 * a reply frame and does not map it to these.
	 */
	public static final int NO_FINGER            = 0;
	public static final int MOVE_FINGER_UP       = 1;
	public static final int MOVE_FINGER_DOWN     = 2;
	public static final int MOVE_FINGER_LEFT     = 3;
	public static final int MOVE_FINGER_RIGHT    = 4;
	public static final int PRESS_FINGER_HARDER  = 5;
	public static final int LATENT               = 6;
	public static final int REMOVE_FINGER        = 7;
	public static final int FINGER_OK            = 8;

	/**
	 * Frame sequence number, static and shared by all instances. awaitAck advances it after each
	 * matching ACK, and runVerifyMatch advances it after each non-final packet. As a byte it wraps
	 * from 127 to -128.
	 */
	private static byte sequence = 0x01;

	/**
	 * Total payload size that processPacket reads from bytes 1 and 2 of a final packet.
	 * totalPackets and packetIndex are derived from it at 1024 bytes per packet; the starting
	 * value 2 gives one packet.
	 */
	private int totalSize = 2;

	/**
	 * Count of consecutive CRC failures in the current reply. After three NAKs the next bad frame
	 * is ACKed anyway and the count starts over.
	 */
	private static int retryCount = 0;

	/**
	 * Minutiae that processPacket cut from the last parsed reply. Because it is static, every
	 * instance sees the same array. sendCapturePackets empties it before each image capture, and
	 * reply errors set it to null.
	 */
	private static byte[] minutiaeData;
	private static int totalPackets = 0;
	private static int packetIndex = 0;

	/**
	 * Frame that recvCaptureData parses after its read loop, both for the timeout pattern and for
	 * the fallback template cut.
	 */
	private byte[] lastFrame = null;
	/**
	 * Payload of the latest reply frame in recvResponseData whose type is not LAST_PACKET_FLAG,
	 * with the sequence byte and CRC removed. It is that method's return value, and in template
	 * mode bGetMinutiaeData returns it without its first 12 bytes.
	 */
	private byte[] lastTemplate = null;
	private int count = 0;

	/**
	 * Image bytes of the last capture, rebuilt by recvCaptureData and replaced with an empty
	 * buffer on failure paths. It is null until the first capture, so an early bGetImageData ends
	 * in FAILURE.
	 */
	private ByteBuffer imageBuffer = null;

	private OutputStream out;
	private InputStream in;

	/**
	 * Byte 10 of the latest reply frame whose byte 7 is 0x01, kept raw.
	 */
	private byte fingerPosition;
	private byte rawQuality = 0x00;
	/**
	 * Holds the 0 to 100 value scaled from rawQuality when a frame's byte 7 is 0x80 or 0x40.
	 * processPacket may later overwrite it with the unscaled byte 26 of the minutiae, and reply
	 * errors reset it to 0.
	 */
	private int quality = 0;

	/**
	 * vSetAsyncInstance sets this flag, and recvResponseData and recvCaptureData clear it when a
	 * reply ends or fails. iGetCurrentFingerPosition answers only while it is set.
	 */
	boolean asyncMode = false;

	/**
	 * Framing bytes. A command goes out as STX, a type byte, the stuffed body and ESC ETX. Replies
	 * use the same layout, and their type byte is compared with ACK, NAK and the flags below.
	 */
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ESC = 0x1B;
	private static final byte ACK = (byte) 0xE2;
	private static final byte NAK = (byte) 0xE4;
	private static final byte CMD_BYTE = (byte) 0x61;
	/**
	 * A reply frame of this type is handed to processPacket and replaces what was gathered before
	 * it. Frames of other types are appended as plain payload.
	 */
	private static final byte LAST_PACKET_FLAG = (byte) 0xC1;
	/**
	 * A frame typed END_FLAG_A or END_FLAG_B ends a reply; isMoreData treats every other type as
	 * "more to come".
	 */
	private static final byte END_FLAG_A = (byte) 0xA1;
	private static final byte END_FLAG_B = (byte) 0xE1;
	/**
	 * A payload that starts with this byte keeps the reply loop reading, whatever the frame type.
	 * recvResponseData and recvResponseDataSimple also leave such payloads out of their buffers.
	 */
	private static final byte LAST_FRAME_CODE = 0x71;

	private static boolean compressedMode = false;

	/**
	 * Kind of the last capture. bGetMinutiaeData picks its data source from it, and the failure
	 * paths set INVALID_MODE so that no minutiae are reported for a failed capture.
	 */
	private enum CaptureMode {
		INVALID_MODE,
		Template_Mode,
		Compresed_Mode,
		Uncompressed_Mode,
		Wsq_Mode
	}
	private CaptureMode mode = CaptureMode.INVALID_MODE;

	/**
	 * Source of the streams, the license state and the peripheral mode, set by the constructor.
	 */
	Setup gSetup;

	/**
	 * Builds the task that ends a flush: it detaches and interrupts the drain thread and raises
	 * stopRequested, which both the thread's poll loop and flushJunkData wait on. A new task is
	 * built for each flush because a TimerTask can be scheduled only once.
	 */
	private TimerTask newStopTask() {
		return new TimerTask() {
			@Override
			public void run() {
				drainThread.setUncaughtExceptionHandler(null);
				drainThread.interrupt();
				drainThread = null;
				stopRequested =true;
			}
		};
	}


	private Timer timer;                      // timer to stop the drain thread
	private TimerTask timerTask;
	private long timeoutMillis = 200L;
	private volatile boolean stopRequested = false;          // param to exit loop by reading
	private InputDrainThread drainThread;

	/**
	 * Starts a new drain thread plus a timer that stops it after timeoutMillis. stopRequested must
	 * already be false, as flushJunkData makes it, or the thread leaves its loop at once.
	 */
	private void startDrain() {
		try {
			drainThread = new InputDrainThread();
			drainThread.start();
			timer = new Timer();
			timerTask = newStopTask();
			timer.schedule(timerTask, timeoutMillis);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}


	/**
	 * Cancels the timer and drops the thread reference. Raising stopRequested is what ends the
	 * drain loop, because SystemClock.sleep, which the thread uses between polls, does not respond
	 * to interrupts.
	 */
	private void stopDrain() {
		try {
			if (drainThread != null) {
				drainThread.interrupt();
			}
			drainThread = null;
			if (timer != null) {
				timer.cancel();  //Terminate the timer thread
			}
			timerTask = null;
			timer = null;
			stopRequested =true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}


	/**
	 * Discards bytes already waiting on the input stream before a command is written, so leftovers
	 * are not parsed as part of the next reply. Each call blocks for about timeoutMillis (200 ms)
	 * plus up to one 50 ms poll step, then 500 ms more, so at least 700 ms.
	 */
	private void flushJunkData() {

		try {

			if(help){Log.i(TAG,"FlushJunkData");}

			stopRequested =false;
			startDrain();        // drain function start.

			do {
				SystemClock.sleep(50L);
			}
			while(!stopRequested); // the stop task ends this after timeoutMillis
			stopDrain();
			stopDrain();
			// The 500 ms pause is longer than one pass of the drain loop's sleeps (50, 25 and 50
			// ms). This gives the thread time to see stopRequested and stop reading from the
			// shared stream.
			SystemClock.sleep(500L);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Keeps the given setup and streams; a null argument throws instead. The streams can later be
	 * swapped by reinitStreams.
	 */
	public FPS(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {

		if (setup != null && outSt != null && inSt != null)
		{
			this.in = inSt;
			this.out = outSt;
			this.gSetup = setup;
		}
		else
			throw new Exception("Null Parameters");
	}

	/**
	 * Reloads both streams from Setup and clears the printer-ready flag. The public preambles call
	 * this only while the printer is marked ready, so each printer hand-over causes a single
	 * reinit.
	 */
	private void reinitStreams() {
		in = gSetup.getInputStream();
		out = gSetup.getOutputStream();
		gSetup.setPrinterReady(false);
		if (help) { Log.d(TAG, "IO streams FPS re initialized"); }
	}

	/*
	 * All FPS APIs must verify its current state at right place in its beginning flow.
	 */

	private synchronized int checkDeviceStatus() {

		// Returns SUCCESS or an FPS error code, and the public preambles stop on anything else.
		// Once the FPS peripheral is known to be enabled, it calls Setup.sendResetSequence on the
		// current streams before any license check. In DEVICE_LIST mode an unverified device goes
		// through verifyDevice, where only a result of 10 passes. FULL_VERSION and DEMO_MODE pass,
		// and any other mode gives FPS_ILLEGAL_LIBRARY.
		if (!gSetup.isFpsEnabled())
			return FPS_INACTIVE_PERIPHERAL;

		//Verify Library beforehand as well.
		if (!gSetup.isLibraryLegal())
			returnCode = FPS_ILLEGAL_LIBRARY;

		gSetup.sendResetSequence(out, in);


		if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
			if (gSetup.isDeviceVerified())
				return SUCCESS;

			else {
				if (gSetup.verifyDevice(null, out, in) == 10)
					return SUCCESS;
				else
					return FPS_INVALID_DEVICE_ID;
			}

		}

		else if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION)
			return SUCCESS;


		else if(gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE)
			return SUCCESS;

		else

			return FPS_ILLEGAL_LIBRARY;

	}


	/**
	 * Captures a template through bFpsCaptureTemplate and returns it without its first 12 bytes,
	 * the header whose bytes 10 and 11 hold the length. Example: a 312-byte template gives 300
	 * bytes of minutiae. A null or empty capture gives null, with returnCode as the capture left
	 * it.
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig fpsConfig) {

		byte[] template = bFpsCaptureTemplate(fpsConfig);

		if (template != null && template.length > 0) {

			int iSizeDiff = 12;
			int iPackageLen = template.length - iSizeDiff;

			byte[] bMinutiaeData = new byte[iPackageLen];

			System.arraycopy(template, iSizeDiff, bMinutiaeData, 0, bMinutiaeData.length);
			return bMinutiaeData;
		}
		return null;

	}

	//get the template stream from sensor.
	public byte[] bFpsCaptureTemplate(FpsConfig fpsConfig) {

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		// Shared preamble: device status first, then the stream check, then the mode switch. Any
		// failure stores its code in returnCode and gives null.
		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return null;
		}

		if (in == null || out == null) {
			returnCode = FAILURE;
			return null;
		}

		// Every FPS call needs Setup.MODE_FPS. changeMode must return Setup.SUCCESS; any other
		// result gives FPS_INACTIVE_PERIPHERAL.
		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		// The mode is cleared before the worker runs, so a capture that fails early leaves
		// INVALID_MODE instead of the previous capture's mode.
		mode=CaptureMode.INVALID_MODE;
		return captureTemplate(out, in, fpsConfig);

	}


	/*
	 * Function to capture fps template
	 */
	private byte[] captureTemplate(OutputStream out, InputStream in, FpsConfig fpsConfig) {

		// Validates the request, puts the timeout into the shared templateCommand and runs an
		// enrollment through sendEnroll. The finger count must be 0 or 1 and the timeout 0 to 120;
		// otherwise the result is PARAMETER_ERROR. A reply with 0xFA at index 3 gives TIME_OUT.
		// Otherwise the raw reply, 12-byte header included, is returned, and the mode becomes
		// Template_Mode so bGetMinutiaeData can strip the header later.
		if (help) Log.d(TAG, "bFPsCaptureTemplate ");

		byte [] fpTemplateData = new byte[0];
		boolean validNoOfFingerTxt = false;
		boolean validTimeout = false;

		if (fpsConfig.getNoOfFinger() == 0 || fpsConfig.getNoOfFinger() == 1) {
			validNoOfFingerTxt = true;
		}

		// The timeout is tested only after the finger count has passed, so a bad count also
		// reports PARAMETER_ERROR.
		if (validNoOfFingerTxt && (fpsConfig.getTimeOut()) >= 0 && (fpsConfig.getTimeOut()) <= 120) {
			validTimeout = true;
		}

		if (validTimeout == true) {

			try {

				int noOfFinger;
				//no of finger set.
				if (fpsConfig.getNoOfFinger() == 0) {
					noOfFinger = 0x00;
					//Multiple Fingers Enrollment
				} else {
					noOfFinger = 0x03;
				}

				//time out set.
				if (fpsConfig.getTimeOut() > 0) {
					// templateCommand is static, so byte 4 must be set here, right before
					// sendEnroll frames it. captureEnroll does not set this byte and reuses
					// whatever value was left here.
					templateCommand[4] = fpsConfig.timeOutByte;
				} else {
					templateCommand[4] = 0;
				}

				mode = CaptureMode.Template_Mode;
				fpTemplateData = sendEnroll(out, in , noOfFinger);
				if (fpTemplateData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFPTemplate ");
					}
					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				}

				if(help){
					if ((fpTemplateData != null) && (fpTemplateData.length > 2)) {
						Log.d(TAG, "Resp l_getFPTemplate Data is :\n"+ HexString.bufferToHex(fpTemplateData, 0, 2));
					}
				}

				//Error code or timeout is reported at index 3
				if (HexString.bufferToHex(fpTemplateData, 3, 1).equalsIgnoreCase("FA")) {
					if (help) {
						Log.d(TAG, "Enroll FPS Time out occured");
					}

					mode=CaptureMode.INVALID_MODE;
					returnCode = TIME_OUT;
					return null;
				}

				if (help) {
					Log.d(TAG, "Enroll FPS Success");
				}
				mode=CaptureMode.Template_Mode;
				returnCode = SUCCESS;

			} catch (Exception ex) {
				if (help) {
					Log.d(TAG, "Exception in Capture " + ex);
				}
				mode=CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}

		} else {
			if (help) {
				Log.d(TAG, "Parameter Error ");
			}
			mode = CaptureMode.INVALID_MODE;
			returnCode = PARAMETER_ERROR;
			return null;
		}

		if (help) {
			Log.d(TAG, "Recv fpscapture" + HexString.bufferToHex(fpTemplateData));
		}

		returnCode = SUCCESS;
		return fpTemplateData;


	}

	/*
	 * Function to get Finger Image in WSQ domain
	 */
	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig fpsConfig, int iCompressionRatio) {


		// Full version only. Runs the common preamble and then captureWsq. On success it returns
		// the minutiae length, otherwise a negative code. The image reply is copied into bDatabuf,
		// which must hold the whole reply.
		if (!gSetup.isFullVersion())
			return FPS_DEMO_VERSION;


		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			return rcode;
		}

		if (in == null || out == null) {
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		mode=CaptureMode.INVALID_MODE;
		return captureWsq(out, in, bDatabuf, fpsConfig, iCompressionRatio);


	}

	/*
	 * Function to get Finger Image in WSQ domain
	 */
	private int captureWsq(OutputStream out, InputStream in, byte[] fpdatabuf, FpsConfig fpsConfig, int iCompressionRatio) {

		// Captures a WSQ image. It checks the ratio and timeout, sets byte 4 of the shared
		// imageCommand, sends the command through sendCapture and tests the reply for a timeout.
		// On success the reply is copied into fpdatabuf. The result is the length of the minutiae
		// that processPacket cut from the reply, or returnCode if there are none.
		if (help) Log.d(TAG, "FP1 ");

		byte [] fpImageData = new byte[0];

		// set default value if not set.
		if (iCompressionRatio == 0) {
			iCompressionRatio = 0x0F;
		} else if (iCompressionRatio < 2 || iCompressionRatio > 255) {
			if (help) {
				Log.e(TAG, "WSQ Invalid iCompressionRatio : " + iCompressionRatio);
			}

			imageBuffer = new ByteBuffer();
			mode=CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}


		boolean validTimeout = false;
		if ((fpsConfig.getTimeOut()) >= 0 && (fpsConfig.getTimeOut()) <= 120) {
			validTimeout = true;
		}

		// A timeout of 0 writes 0 into byte 4 of the command. A timeout from 1 to 120 writes
		// fpsConfig.timeOutByte there, not the int itself.
		if (validTimeout == true) {
			try {
				//time out set.
				if (fpsConfig.getTimeOut() > 0) {
					imageCommand[4] = fpsConfig.timeOutByte;
				} else {
					imageCommand[4] = 0;
				}

				// Masking keeps the low byte, so a ratio of 200 goes into byte 23 as 0xC8, which
				// is -56 as a Java byte.
				byte compressionRatio = (byte) (iCompressionRatio & 0xFF);
				//Image in wsq capture
				mode = CaptureMode.Wsq_Mode;
				fpImageData = sendCapture( out, in, CaptureMode.Wsq_Mode, compressionRatio );

				if (fpImageData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFpImage_new WSQ ");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return FAILURE;
				}

				if (help){
					if ((fpImageData != null) && (fpImageData.length > 7)) {
						Log.d(TAG, "Resp l_getFpImage_new WSQ Data is :\n"+ HexString.bufferToHex(fpImageData, 0, 7));
					}
				}


				String resp6 = HexString.bufferToHex(fpImageData, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : "+ resp6);
				}

				String resp6c = HexString.bufferToHex(fpImageData, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : "+ resp6c);
				}

				// Bytes 4 to 6 of the reply reading 05 00 FA are treated as a timeout.
				// recvCaptureData and processPacket test the same pattern.
				if (resp6c.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d(TAG, "Capture FPS with image compressed WSQ Timeout");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return TIME_OUT;
				}

				if (help) {
					Log.d(TAG, "Capture FPS with image compressed WSQ Success");
				}

				mode=CaptureMode.Wsq_Mode;

			} catch (Exception ex) {
				if (help) {
					Log.d(TAG, "Exception occoured in iGetCmpImg WSQ ");
				}

				ex.printStackTrace();
				mode=CaptureMode.INVALID_MODE;
				return FAILURE;
			}

			try {
				if(help){Log.d(TAG,"continuing frm here am in try 2 "+fpImageData.length);}
				// If the caller's buffer is shorter than the reply, arraycopy throws here. That
				// gives PARAMETER_ERROR, and mode stays Wsq_Mode.
				System.arraycopy(fpImageData, 0, fpdatabuf, 0, fpImageData.length);

			} catch (Exception ex) {
				ex.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}
		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}
			mode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		if ((fpImageData != null) && (fpImageData.length > 10)) {
			if (help) {
				Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(fpdatabuf, 0, 10));
			}
		}

		// bGetMinutiaeData repeats the whole preamble, including checkDeviceStatus, before it
		// returns the static minutiaeData for this mode.
		byte[] bData = bGetMinutiaeData( );
		if(bData != null && bData.length > 0) {
			return bData.length;
		} else {
			return returnCode;
		}
	}

	/*
	 * API method to capture FingerPrint as compressed image
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig fpsConfig) {

		// Works like the WSQ method without a ratio: full version only, common preamble, then
		// captureCompressed.
		if (!gSetup.isFullVersion())
			return FPS_DEMO_VERSION;


		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			return rcode;
		}

		if (in == null || out == null) {
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}

		}

		mode=CaptureMode.INVALID_MODE;
		return captureCompressed(out, in, bDatabuf, fpsConfig);
	}


	/*
	 * Function to capture fps image
	 */
	private int captureCompressed(OutputStream out, InputStream in, byte[] fpdatabuf, FpsConfig fpsConfig) {

		// Compressed capture. It sends imageCommand with the compressed format byte that
		// buildCaptureCommand sets, tests bytes 4 to 6 for the timeout pattern, copies the reply
		// into fpdatabuf and returns the minutiae length. The steps and return codes match
		// captureWsq except for the ratio check.
		if (help) Log.d(TAG, "FP1 ");

		byte [] fpImageData = null;
		compressedMode = true;
		boolean validTimeout = false;
		fpImageData = new byte[0];

		if ((fpsConfig.getTimeOut()) >= 0 && (fpsConfig.getTimeOut()) <= 120) {
			validTimeout = true;
		}

		if (validTimeout == true) {
			try {

				//time out set.

				if (fpsConfig.getTimeOut() > 0) {
					imageCommand[4] = fpsConfig.timeOutByte;
				} else {
					imageCommand[4] = 0;
				}


				mode=CaptureMode.Compresed_Mode;
				fpImageData = sendCapture( out, in, CaptureMode.Compresed_Mode, (byte) 0 );

				if (fpImageData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFpImage_new ");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return FAILURE;
				}

				if (help){
					if ((fpImageData != null) && (fpImageData.length > 7)) {
						Log.d(TAG, "Resp l_getFpImage_new Data is :\n"	+ HexString.bufferToHex(fpImageData, 0, 7));
					}
				}


				String resp6 = HexString.bufferToHex(fpImageData, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : "+ resp6);
				}

				String resp6c = HexString.bufferToHex(fpImageData, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : "+ resp6c);
				}

				if (resp6c.equalsIgnoreCase("0500FA")) {

					if (help) {
						Log.d(TAG, "Capture FPS with image compressed Timeout");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return TIME_OUT;
				}


				if (help) {
					Log.d(TAG, "Capture FPS with image compressed Success");
				}

				mode=CaptureMode.Compresed_Mode;

			} catch (Exception ex) {
				if (help) {
					Log.d(TAG, "Exception occoured in iGetCmpImg ");
				}

				ex.printStackTrace();
				mode=CaptureMode.INVALID_MODE;
				return FAILURE;
			}

			try {
				if(help){Log.d(TAG,"continuing frm here am in try 2 "+fpImageData.length);}
				System.arraycopy(fpImageData, 0, fpdatabuf, 0, fpImageData.length);

			} catch (Exception ex) {
				ex.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}

				return PARAMETER_ERROR;
			}
		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}

			mode=CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		if ((fpImageData != null) && (fpImageData.length > 10)) {
			if (help) {
				Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(fpdatabuf, 0, 10));
			}

		}


		byte[] bData = bGetMinutiaeData();
		if (bData != null && bData.length > 0) {
			return bData.length;
		} else {
			return returnCode;
		}

	}

	/*
	 * To Capture UnCompressed Image
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf, FpsConfig fpsConfig) {

		// Full version only: common preamble, then captureUncompressed.
		if (!gSetup.isFullVersion())
			return FPS_DEMO_VERSION;

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			return rcode;
		}

		if (in == null || out == null) {
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		mode=CaptureMode.INVALID_MODE;
		return captureUncompressed(out, in, bDatabuf, fpsConfig);

	}

	/**
	 * Function to capture image
	 * */
	private int captureUncompressed(OutputStream out, InputStream in, byte[] fpdatabuf, FpsConfig fpsConfig) {

		// Uncompressed capture, with the same steps as captureCompressed but the uncompressed
		// format byte. The reply is copied into fpdatabuf, and on success the minutiae length is
		// returned.
		byte[] fpImageData = new byte[0];
		compressedMode = false;
		boolean validTimeout = false;
		if ((fpsConfig.getTimeOut()) >= 0 && (fpsConfig.getTimeOut()) <= 120) {
			validTimeout = true;
		}

		if (validTimeout == true) {

			try {

				//time out set.
				if (fpsConfig.getTimeOut() > 0) {
					imageCommand[4] = fpsConfig.timeOutByte;
				} else {
					imageCommand[4] = 0;
				}

				mode=CaptureMode.Uncompressed_Mode;
				fpImageData = sendCapture(out, in, CaptureMode.Uncompressed_Mode, (byte) 0 );

				if (fpImageData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return FAILURE;
				}

				if (help){
					if ((fpImageData != null) && (fpImageData.length > 7)) {
						Log.d(TAG, "Resp l_getFpImage_new Data is :\n"+ HexString.bufferToHex(fpImageData, 0, 7));
					}
				}


				String resp6 = HexString.bufferToHex(fpImageData, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : "+ resp6);
				}

				String resp6c = HexString.bufferToHex(fpImageData, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : "+ resp6c);
				}

				if (resp6c.equalsIgnoreCase("0500FA")) {

					if (help) {
						Log.d(TAG, "Uncompressed Enroll FPS Timeout");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					return TIME_OUT;
				}


				if (help) {
					Log.d(TAG, "Uncompressed Enroll FPS Success");
				}

				mode=CaptureMode.Uncompressed_Mode;

			} catch (Exception ex) {
				if (help) {
					Log.d(TAG, "Exception occoured iGetUncmpImg  "+ ex);
					ex.printStackTrace();
				}

				mode=CaptureMode.INVALID_MODE;
				return FAILURE;
			}

			try {
				System.arraycopy(fpImageData, 0, fpdatabuf, 0, fpImageData.length);

			} catch (Exception ex) {
				ex.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}

				return PARAMETER_ERROR;
			}
		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}

			mode=CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}

		if (help) {
			Log.d(TAG, "recv fpscapture" + HexString.bufferToHex(fpdatabuf, 0, fpImageData.length));
		}


		byte[] bData = bGetMinutiaeData();
		if (bData != null && bData.length > 0){
			return bData.length;
		} else {
			return returnCode;
		}
	}

	/**  Based on Template - only search in Application side  to Device */
	public int iFpsVerifyMinutiae(byte[] bMinutiaedata, FpsConfig fpsConfig) {

		// Wraps bare minutiae in the 12-byte header that verifyTemplate expects and verifies them
		// against a live finger. Unlike the capture methods, it tests the streams and the argument
		// before the preamble, so before reinitStreams can replace the streams.
		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if(bMinutiaedata == null)
		{
			returnCode = FAILURE;
			return FAILURE;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS)
		{
			returnCode = rcode;
			return rcode;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		byte[] template = null;
		try {

			ByteBuffer fpdataBuffer = new ByteBuffer();

			// 12 byte header with the little endian length at index 10
			byte[] header = new byte[12];

			// Bytes 0 to 9 stay zero; only the length is filled in. Example: 300 bytes of minutiae
			// give header[10] = 0x2C and header[11] = 0x01, which readLength reads back as 300.
			int tmpLen = bMinutiaedata.length;

			header[10] = (byte) (tmpLen & 0xFF);
			header[11] = (byte) ((tmpLen >> 8) & 0xFF);

			fpdataBuffer.appendBytes(header);
			fpdataBuffer.appendBytes(bMinutiaedata);

			template = fpdataBuffer.getBuffer();

		} catch (Exception ex) {
			if (help) {
				Log.d(TAG, "The Minutae conversion error occoured");
			}

			ex.printStackTrace();
		}

		// If building the buffer failed, template is null here; verifyTemplate's exception handler
		// then turns that into FAILURE.
		return verifyTemplate(out, in, template, fpsConfig);
	}

	/**  Based on Template - only search in Application side  to Device */
	public int iFpsVerifyTemplate(byte[] bFpdata, FpsConfig fpsConfig) {

		// Verifies a template that already carries the 12-byte header. The checks and their order
		// match iFpsVerifyMinutiae.
		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if(bFpdata == null)
		{
			returnCode = FAILURE;
			return FAILURE;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS)
		{
			returnCode = rcode;
			return rcode;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyTemplate(out, in, bFpdata, fpsConfig);
	}

	/**
	 * Strips the 12-byte header using the length at bytes 10 and 11, sends the body in a verify
	 * command and reads the result. 0xFA at index 3 gives TIME_OUT, 0x01 at index 4 gives SUCCESS,
	 * and anything else gives FAILURE. A timeout outside 0 to 120 returns PARAMETER_ERROR without
	 * touching returnCode. Example: length bytes 0x2C, 0x01 send bytes 12 to 311.
	 */
	private int verifyTemplate(OutputStream out, InputStream in, byte[] fpdata, FpsConfig fpsConfig) {

		byte[] response = new byte[0];

		if ((fpsConfig.getTimeOut()) >= 0 && (fpsConfig.getTimeOut()) <= 120) {
			try {

				if (help) {
					Log.d(TAG, "fpdata is : " + HexString.bufferToHex(fpdata));
				}

				int len = readLength(fpdata, 10, false);

				if (help) {
					Log.d(TAG, "Length is " + len);
				}

				// A length field larger than the bytes present makes arraycopy throw, which ends
				// as FAILURE.
				byte[] tempSize = new byte[len];
				System.arraycopy(fpdata, 12, tempSize, 0, len);

				if (help) {
					Log.d(TAG, "Template: " + HexString.bufferToHex(tempSize));
				}

				// buildVerifyCommand takes a Vector of templates; verification passes just this
				// one.
				Vector fpv = new Vector();
				fpv.addElement(tempSize);

				response = sendVerify(fpv, out, in, fpsConfig);

				if (response == null) {

					if (help) {
						Log.e(TAG, "Exception occoured in l_getFPTemplate ");
					}

					imageBuffer = new ByteBuffer();
					mode=CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return FAILURE;
				}

				if(help){
					if ((response != null) && (response.length > 2)) {
						Log.d(TAG, "Resp l_getFPTemplate Data is :\n"+ HexString.bufferToHex(response, 0, 2));
					}

				}


				sleepMs(500);
				// The timeout test comes before the length test below, so a reply of 3 bytes or
				// fewer throws and ends as FAILURE.
				if ( response[3] == (byte) 0xFA) {
					returnCode = TIME_OUT;
					return TIME_OUT;
				}


				boolean result = false;
				// Only 0x01 at index 4 counts as a match. A reply too short to hold index 4 counts
				// as a failed match.
				if (response != null && response.length > 4) {
					result = ((response[4] == 0x01)) ? true : false;
				}

				if (result) {

					if (help) {
						Log.d(TAG, "Verify FPS Success ");
					}

					returnCode = SUCCESS;
					return SUCCESS;
				} else {

					if (help) {
						Log.d(TAG, "Verify FPS Failed ");
					}

					returnCode = FAILURE;
					return FAILURE;
				}

			} catch (Exception ex) {
				if (help) {
					Log.d(TAG, ""+ ex);
				}

				returnCode = FAILURE;
				return FAILURE;
			}
		}

		return PARAMETER_ERROR;

	}


	/**
	 * Finger match
	 */
	public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates) {

		// Full version only. After the preamble, it matches a probe against 1 to 19 candidates,
		// all given as bare minutiae, through matchMinutiae. A positive result is the 1-based
		// index of the matching candidate.
		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return matchMinutiae(bFindTemplateData, bTemplates, out, in);
	}


	/**
	 * Sends probe and candidates as given, without the 12 byte header strip that matchTemplate
	 * does. The codes from runVerifyMatch are its own, not the class constants: -2 here is not
	 * TIME_OUT, and a timeout arrives as -4.
	 */
	private int matchMinutiae(byte[] findData, byte[][] data, OutputStream out, InputStream in)
	{
		// Probe and candidates are copied unchanged before sending, so the buffers handed to
		// runVerifyMatch are new arrays.
		int len = data.length;
		byte[][] templates = new byte[len][];
		for (int i = 0; i < len; i++) {
			templates[i] = copyTemplate(data[i]);
		}

		int r = runVerifyMatch(copyTemplate(findData), templates, len, out, in);

		// Maps runVerifyMatch's own codes. A positive index passes through with returnCode
		// SUCCESS, 0 becomes VERIFYMATCH_INVALID_RESPONSE, -1 becomes FAILURE, -4 becomes
		// TIME_OUT, and anything else becomes FAILURE.
		if (r > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}

			return r; //match index
		}
		else if (r == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;

			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}

			return VERIFYMATCH_INVALID_RESPONSE;
		}
		else if (r == -1) {
			returnCode = FAILURE;

			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}

			return FAILURE;
		}
		else if (r == -2) {
			returnCode = INVALID_OPERATION;

			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}

			return FAILURE;
		}
		else if (r == -4) {
			returnCode = TIME_OUT;

			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}

			return TIME_OUT;
		}
		return FAILURE;
	}


	/*
	 * Find Finger Match in a set of Templates
	 */
	public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates) {

		// Like iFpsVerifyMatchMinutiae, except that the probe and candidates carry the 12-byte
		// header, which matchTemplate strips.
		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return matchTemplate(bFindTemplateData, bTemplates, out, in);
	}


	/**
	 * Templates carry a 12 byte header which is stripped here.
	 */
	private int matchTemplate(byte[] findData, byte[][] data, OutputStream out, InputStream in)
	{
		// Each header is stripped with extractTemplate before sending. The result codes map
		// exactly as in matchMinutiae.
		int len = data.length;

		byte[][] templates = new byte[len][];
		for (int i = 0; i < len; i++) {
			templates[i] = extractTemplate(data[i]);
		}

		int r = runVerifyMatch(extractTemplate(findData), templates, len, out, in);
		if (r > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}

			return r; //match index
		}
		else if (r == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;

			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}

			return VERIFYMATCH_INVALID_RESPONSE;
		}
		else if (r == -1) {
			returnCode = FAILURE;

			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}

			return FAILURE;
		}
		else if (r == -2) {
			returnCode = INVALID_OPERATION;

			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}

			return FAILURE;
		}
		else if (r == -4) {
			returnCode = TIME_OUT;

			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}

			return TIME_OUT;
		}
		return FAILURE;
	}

	/**
	 * Returns a copy of the same length and logs it in hex when help is on. A null template throws
	 * NullPointerException.
	 */
	private byte[] copyTemplate(byte[] template) {
		byte[] newTemp = new byte[template.length];

		System.arraycopy(template, 0, newTemp, 0, newTemp.length);
		if (help) {
			Log.d(TAG, "Template: " + HexString.bufferToHex(newTemp));
		}

		return newTemp;
	}

	/**
	 * Returns the body after the 12-byte header, using the little-endian length in bytes 10 and
	 * 11. Example: 0x58, 0x02 gives 600 and copies bytes 12 to 611. An array shorter than that
	 * throws.
	 */
	private byte[] extractTemplate(byte[] template) {
		int sizeOffset = readLength(template, 10, false);
		if (help) {
			Log.d(TAG, "Length is " + sizeOffset);
		}

		byte[] newTemp = new byte[sizeOffset];
		System.arraycopy(template, 12, newTemp, 0, newTemp.length);
		if (help) {
			Log.d(TAG, "Template: " + HexString.bufferToHex(newTemp));
		}

		return newTemp;
	}

	/*
	 * Finger Match in bulk of templates
	 */
	public int iFpsVerifyManyMinutiae(byte[][] bTemplates) {


		// Full version only. Captures a fresh probe from the finger and matches it against the
		// given bare-minutiae candidates through matchManyMinutiae.
		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return matchManyMinutiae(bTemplates, out, in);
	}

	/**
	 * Same as iFpsVerifyManyMinutiae, except that the candidates carry the 12-byte header and go
	 * through matchManyTemplates.
	 */
	public int iFpsVerifyMany(byte[][] bTemplates) {


		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (in == null || out == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return matchManyTemplates(bTemplates, out, in);
	}

	/**
	 * Runs the preamble and, if it passes, raises asyncMode, so that iGetCurrentFingerPosition
	 * reports positions until the next reply read ends. A failure only sets returnCode.
	 */
	public synchronized void vSetAsyncInstance() {


		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return;
			}
		}

		asyncMode = true;
	}

	/**
	 * Reports asyncMode after the same preamble. A failed preamble gives false, and its code is
	 * left in returnCode.
	 */
	public synchronized boolean blGetAsyncInstance() {

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return false;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return false;
			}
		}

		return asyncMode;
	}

	/**
	 * Returns the position byte last seen in a reply while asyncMode is set, and FAILURE
	 * otherwise. Here the stream check comes before the device status check.
	 */
	public synchronized int iGetCurrentFingerPosition() {

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		if (in == null || out == null) {
			return FAILURE;
		}

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		if (asyncMode) {
			if (help) {
				Log.d(TAG, "asyncdata libpos" + asyncMode);
			}

			return fingerPosition;
		} else {
			return FAILURE;
		}
	}

	/**
	 * Returns quality as it was last stored, without checking asyncMode. That is the 0 to 100
	 * value from a status frame, or the raw minutiae byte that processPacket wrote after it, or 0
	 * after a failed reply.
	 */
	public synchronized int iGetCurrentFingerQuality() {


		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		if (in == null || out == null) {
			return FAILURE;
		}

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return rcode;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		if(help){Log.d(TAG,"asyncdata liblog3qual" + asyncMode);}

		if(help){Log.d(TAG,"print value of iGlbFingerQuality" + quality);}
		return quality;
	}

	/*
	 * Minutiae of the last capture. For template captures the 12 byte header is stripped.
	 */
	public byte[] bGetMinutiaeData() {

		// Chooses the minutiae of the last capture by mode. The image modes return the static
		// minutiaeData that processPacket filled. Template mode returns lastTemplate minus its
		// 12-byte header. INVALID_MODE gives null with FAILURE. The capture workers call this too,
		// and each call runs the full preamble again.
		if (help) {
			Log.d(TAG, "bGetMinutiaeData");
		}


		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return null;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		byte[] fpdata = null;

		if (help) {
			Log.e(TAG, "> Lcl Mode of API : " + mode.toString());
		}

		if (mode == CaptureMode.Uncompressed_Mode) {
			if (help) {
				Log.d(TAG, "UN COMPRESSED");
			}

			// The three image modes share one rule: non-empty minutiaeData means SUCCESS, while
			// empty or null means FAILURE.
			if (minutiaeData != null && minutiaeData.length != 0) {
				returnCode = SUCCESS;
				return minutiaeData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		}

		if (mode == CaptureMode.Compresed_Mode) {
			if (help) {
				Log.d(TAG, "COMPRESSED");
			}

			if (minutiaeData != null && minutiaeData.length != 0) {
				returnCode = SUCCESS;
				return minutiaeData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		}

		if (mode == CaptureMode.Wsq_Mode) {
			if (help) {
				Log.d(TAG, "WSQ MODE");
			}

			if (minutiaeData != null && minutiaeData.length != 0) {
				returnCode = SUCCESS;
				return minutiaeData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		}

		if (mode == CaptureMode.Template_Mode) {
			if (help) {
				Log.d(TAG, "TEMPLATE");
			}

			// Template mode reads lastTemplate, not minutiaeData, and lastTemplate must hold at
			// least the 12-byte header.
			fpdata = new byte[lastTemplate.length - 12];
			System.arraycopy(lastTemplate, 12, fpdata, 0, lastTemplate.length - 12);
			returnCode = SUCCESS;

			if (help) {
				Log.d(TAG, "Inside Get minutiae data() value = " + HexString.bufferToHex(fpdata));
			}

			return fpdata;
		}

		if (help) {
			Log.d(TAG, "INVALID");
		}

		returnCode = FAILURE;
		return null;
	}

	/*
	 * Available fp image data in capture operation only
	 */
	public byte[] bGetImageData() {


		// Returns the image bytes that the last image capture gathered in imageBuffer. Before any
		// capture imageBuffer is null, and the resulting exception becomes null with FAILURE.
		// After a failed capture the buffer is a new, empty ByteBuffer.
		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		//Initialize Streams, enabling other peripherals, make FPS ready.
		if (gSetup.isAllFeaturesEnabled() && gSetup.isPrinterReady())
			reinitStreams();

		int rcode = checkDeviceStatus();
		if (rcode != SUCCESS) {
			returnCode = rcode;
			return null;
		}

		if (gSetup.getCurrentModeCode() != Setup.MODE_FPS) {

			if (gSetup.changeMode(Setup.MODE_FPS, out, in) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		byte [] fpdata = null;

		try {
			fpdata = imageBuffer.getBuffer();

			if ((help) && (fpdata != null) && (fpdata.length > 10)) {
				Log.d(TAG, "Image Data Length = " + fpdata.length);
				Log.d(TAG, "Obtained Image Data is <" + HexString.bufferToHex(fpdata, 0, 7) + ">");
			}

			returnCode = SUCCESS;

		} catch (Exception ex)
		{

			fpdata = null;
			returnCode = FAILURE;

			if (help) {
				Log.e(TAG, "Get Image Data Exception");
			}

		}

		return fpdata;
	}


	/**
	 * Status of the last operation. After a match, it is the only way to tell INVALID_OPERATION
	 * from FAILURE.
	 */
	public int iGetReturnCode() {
		return returnCode;
	}

	/**
	 * Candidates carry the 12 byte header, which is stripped. The probe is captured fresh by
	 * captureEnroll and stripped the same way. Results map as in matchMinutiae.
	 */
	private int matchManyTemplates(byte[][] data, OutputStream out, InputStream in)
	{
		int len = data.length;
		byte[][] templates = new byte[len][];

		for (int i = 0; i < len; i++) {
			templates[i] = extractTemplate(data[i]);
		}



		// The probe is captured as a single-finger enrollment. If that fails, captureEnroll has
		// already set returnCode, and that code is returned.
		int noOfFinger = 0;
		byte[] template = captureEnroll( out, in, noOfFinger);
		if (template == null) {
			if (help) {
				Log.e(TAG, "Comparision Template Capture Failed");
			}

			return returnCode;
		}

		int r = runVerifyMatch(extractTemplate(template), templates, len, out, in);
		if (r > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}

			return r; //match index
		}
		else if (r == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;

			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}

			return VERIFYMATCH_INVALID_RESPONSE;
		}
		else if (r == -1) {
			returnCode = FAILURE;

			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}

			return FAILURE;
		}
		else if (r == -2) {
			returnCode = INVALID_OPERATION;

			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}

			return FAILURE;
		}
		else if (r == -4) {
			returnCode = TIME_OUT;

			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}

			return TIME_OUT;
		}

		return FAILURE;
	}

	/**
	 * Candidates are sent as bare minutiae, copied unchanged, while the freshly captured probe
	 * still has its 12-byte header stripped. Results map as in matchMinutiae.
	 */
	private int matchManyMinutiae(byte[][] data, OutputStream out, InputStream in)
	{
		int len = data.length;
		byte[][] templates = new byte[len][];

		for (int i = 0; i < len; i++) {
			templates[i] = copyTemplate(data[i]);
		}

		int noOfFinger = 0;
		byte[] template = captureEnroll(out, in, noOfFinger);
		if (template == null) {

			if (help) {
				Log.e(TAG, "Comparision Template Capture Failed");
			}

			return returnCode;
		}


		int r = runVerifyMatch(extractTemplate(template), templates, len, out, in);
		if (r > 0) {
			returnCode = SUCCESS;

			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}

			return r; //match index
		}
		else if (r == 0) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;

			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}

			return VERIFYMATCH_INVALID_RESPONSE;
		}
		else if (r == -1) {
			returnCode = FAILURE;

			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}

			return FAILURE;
		}
		else if (r == -2) {
			returnCode = INVALID_OPERATION;

			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}

			return FAILURE;
		}
		else if (r == -4) {
			returnCode = TIME_OUT;

			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}

			return TIME_OUT;
		}

		return FAILURE;
	}


	/*
	 * Function to capture fps template
	 */
	private byte[] captureEnroll(OutputStream out, InputStream in, int noOfFinger) {

		// Enrollment for the match methods. It checks the library, the full version and the FPS
		// enable flag, then sends templateCommand through sendEnroll and returns the raw reply
		// with its 12-byte header. It leaves byte 4 of the static templateCommand as the last
		// captureTemplate set it (0 if none). Unlike captureTemplate, it reports 0xFA at index 3
		// as ENROLL_FAILED, not TIME_OUT.
		if (!gSetup.isLibraryLegal()) {
			returnCode = FPS_ILLEGAL_LIBRARY;

			return null;
		}

		if (!gSetup.isFullVersion()) {
			returnCode = FPS_DEMO_VERSION;

			return null;
		}

		if (!gSetup.isFpsEnabled()) {
			returnCode = FPS_INACTIVE_PERIPHERAL;

			return null;
		}

		byte [] fpTemplateData = new byte[0];


		if (noOfFinger != 0 && noOfFinger != 1) {

			if (help) {
				Log.d(TAG, "Enroll FPS Failed ");
			}

			returnCode = ENROLL_FAILED;
			return null;
		}

		try {

			//no of finger set.
			if (noOfFinger == 0) {
				noOfFinger = 0x00;
				//Multiple Fingers Enrollment
			} else {
				noOfFinger = 0x03;
			}

			fpTemplateData = sendEnroll(out, in, noOfFinger);
			if (fpTemplateData == null) {

				if (help) {
					Log.e(TAG, "Exception occoured in l_getFPTemplate ");
				}

				mode=CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}

			if (help)
			{
				if ((fpTemplateData != null) && (fpTemplateData.length > 2))
				{
					Log.d(TAG, "Resp l_getFPTemplate Data is :\n"+ HexString.bufferToHex(fpTemplateData, 0, 2));
				}
			}

			//Error code or timeout is reported at index 3
			if (!HexString.bufferToHex(fpTemplateData, 3, 1).equalsIgnoreCase("FA"))
			{
				if (help)
					Log.d(TAG, "Enroll FPS Success ");

			} else {

				if (help)
					Log.d(TAG, "Enroll FPS Failed ");

				returnCode = ENROLL_FAILED;
				return null;
			}
		} catch (Exception ex) {

			if (help) {
				Log.d(TAG, "Exception in Capture " + ex);
			}

			returnCode = FAILURE;
			return null;
		}

		return fpTemplateData;


	}

	/**
	 * Writes the finger count into byte 7 of the shared templateCommand (0x01 for 0, 0x03 for any
	 * other value) and frames the command with wrapCommand. The change stays in place for later
	 * calls.
	 */
	private byte[] buildTemplateCommand(byte sequence, int finger) {
		if (finger == 0) {
			templateCommand[7] = (byte) 0x01;
		}
		else {
			templateCommand[7] = (byte) 0x03;
		}

		return wrapCommand(templateCommand, sequence);
	}

	/**
	 * Sets the format byte (22) and ratio byte (23) of the shared imageCommand for the given mode,
	 * then frames the command. INVALID_MODE and Template_Mode give null, which sendCapture turns
	 * into a null reply.
	 */
	private byte[] buildCaptureCommand(byte sequence, CaptureMode inputMode, byte compressionRatio ) {

		if (inputMode == CaptureMode.Uncompressed_Mode) {
			imageCommand[22] = 0x2C;
			imageCommand[23] = 0x00;
			compressedMode = false;
		} else if (inputMode == CaptureMode.Compresed_Mode) {
			imageCommand[22] = 0x3C;
			imageCommand[23] = 0x00;

		} else {

			if (inputMode == CaptureMode.Wsq_Mode) {
				//0x9C for wsq.
				imageCommand[22] = (byte) 0x9C;
				imageCommand[23] = compressionRatio;

			} else {

				if (help) {
					Log.e(TAG, "Invalid Command request....! "+ inputMode.toString());
				}
				return null;
			}
		}

		return wrapCommand(imageCommand, sequence);
	}

	// sequence + command + crc, stuffed and framed as STX 0x61 ... ESC ETX
	private byte[] wrapCommand(byte[] command, byte sequence) {
		// The CRC covers only the command bytes, not the sequence byte; stuffing covers sequence,
		// command and CRC together. Example: the 22-byte templateCommand gives a 25-byte body. Its
		// byte 1 is 0x13, so stuffing adds at least one byte, and the finished frame is at least
		// 30 bytes.
		byte[] data = new byte[3 + command.length];

		data[0] = sequence;
		System.arraycopy(command, 0, data, 1, command.length);

		byte[] crc = crc16(command);

		data[data.length - 2] = crc[0];
		data[data.length - 1] = crc[1];

		byte[] stuffedData = stuffBytes(data);

		byte[] finalcommand = new byte[2 + stuffedData.length + 2];

		finalcommand[0] = STX;
		finalcommand[1] = CMD_BYTE;
		System.arraycopy(stuffedData, 0, finalcommand, 2, stuffedData.length);
		finalcommand[finalcommand.length - 2] = ESC;
		finalcommand[finalcommand.length - 1] = ETX;

		return finalcommand;
	}

	/**
	 * Acknowledges a received frame with STX, 0x62 and the stuffed sequence byte of that frame, so
	 * 3 or 4 bytes in all.
	 */
	private byte[] buildAck(byte sequence) throws Exception {

		byte[] command = stuffByte(sequence);

		byte[] returnvalue = new byte[2 + command.length];
		returnvalue[0] = STX;
		returnvalue[1] = (byte) 0x62;
		System.arraycopy(command, 0, returnvalue, 2, command.length);

		return returnvalue;
	}

	/**
	 * Same form as buildAck, with 0x64 as the second byte.
	 */
	private byte[] buildNak(byte sequence) throws Exception {

		// Sent for a frame whose CRC failed, at most three times in a row before an ACK is sent
		// instead.
		byte[] command = stuffByte(sequence);

		byte[] returnvalue = new byte[2 + command.length];
		returnvalue[0] = STX;
		returnvalue[1] = (byte) 0x64;
		System.arraycopy(command, 0, returnvalue, 2, command.length);

		return returnvalue;
	}

	/**
	 * Builds the verify command as one frame: STX, 0x61, sequence, 0x20, a two-byte length, an
	 * 8-byte block holding the timeout, then one entry per template. Each entry is six parameter
	 * bytes, a little-endian length and the data. The CRC covers the 0x20 byte through the last
	 * entry. Sequence, body and CRC are stuffed and framed with ESC ETX.
	 */
	private byte[] buildVerifyCommand(Vector v, byte sequence, FpsConfig fpsConfig) {

		if (help) {
			Log.d(TAG, "Inside verify FP ");
		}

		if (help) {
			Log.d(TAG, "v: "+ v);
		}

		byte[][] finalData = new byte[v.size()][];

		int totlen = 0;
		int templatePartSize = 0;

		byte[] ISOTemplParameters = null;
		byte[]  ISOTemp = null;
		byte[] templateLength = null;
		byte[] entrySize = null;


		// In the block, bytes 2 and 5 are fixed here. Byte 0 later gets the timeout, byte 1 stays
		// 0, and bytes 6 and 7 get an entry size.
		byte[] block = new byte[ 8 ];
		block[2] = (byte) 0x05;
		block[5] = (byte) 0x3F;

		ISOTemplParameters = new byte[ 6 ];
		//Header_ISO
		ISOTemplParameters[0] = (byte) 0x40;
		//ISO_FORMAT_IDENTIFIER
		ISOTemplParameters[1] = (byte) 0x02;
		//LENGTH_DATA
		ISOTemplParameters[4] = (byte) 0x01;
		//DATA_END
		ISOTemplParameters[5] = (byte) 0x6E;
		//finger_position
		ISOTemplParameters[3] = (byte) 0xFF;

		for (int counter = 0; counter < v.size(); counter++) {

			byte[] templateData = (byte[]) v.elementAt(counter);

			if (help) {
				Log.d(TAG, "template is : "+ HexString.bufferToHex(templateData));
			}

			int templateData_end = templateData.length;

			if (help) {
				Log.d(TAG, "Int to Hex "+ Integer.toHexString(templateData.length));
			}

			if (help) {
				Log.d(TAG, "template length is : "+ templateData_end);
			}

			templatePartSize = templateData_end;
			// With bigEndian false the low byte comes first, so a 200-byte template gives 0xC8,
			// 0x00.
			templateLength = toLengthBytes(templatePartSize, false);

			if (help) {
				Log.d(TAG, "template size is : "+ HexString.bufferToHex(templateLength));
			}

			// 6 parameter bytes and 2 length bytes per template
			totlen = totlen + templatePartSize + 8;

			ISOTemp = new byte[templateData_end + 8];

			//Header_ISO
			ISOTemp[0] = ISOTemplParameters[0];
			//ISO_FORMAT_IDENTIFIER
			ISOTemp[1] = ISOTemplParameters[1];
			ISOTemp[2] = ISOTemplParameters[2];
			//finger_position
			ISOTemp[3] = ISOTemplParameters[3];
			ISOTemp[4] = ISOTemplParameters[4];
			//DATA_END
			ISOTemp[5] = ISOTemplParameters[5];
			//LENGTH_DATA
			ISOTemp[6] = templateLength[0];
			//LENGTH_DATA
			ISOTemp[7] = templateLength[1];

			System.arraycopy(templateData, 0, ISOTemp, 8, templateData_end);

			finalData[counter] = ISOTemp;

			if (help) {
				Log.d(TAG, "data in loop  is : "+ HexString.bufferToHex(finalData[counter]));
			}

			// entrySize keeps only the last entry's size, and that is what goes into block bytes 6
			// and 7. The verify path passes a single template.
			entrySize = toLengthBytes(finalData[counter].length, false);

			if (help) {
				Log.d(TAG, "entrySize  is : "+ HexString.bufferToHex(entrySize));
			}
		}

		//time out
		block[0] = (byte)fpsConfig.getTimeOut();

		if (help) {
			Log.d(TAG, "Verify time out is : "+ fpsConfig.getTimeOut());
		}


		block[1] = 0x00;

		block[6] = entrySize[0];
		block[7] = entrySize[1];

		if (help) {
			Log.d(TAG, "ISOTemp loop  is : "+ HexString.bufferToHex(ISOTemplParameters));
		}

		// The length field counts the block plus all entries: totlen + 8. Example: one 200-byte
		// template gives totlen 208 and a field of 216, written low byte first as 0xD8, 0x00 at
		// bytes 4 and 5.
		byte[] tempLen = toLengthBytes(totlen + 8,true);

		if (help) {
			Log.d(TAG, "totlen  is : "+ HexString.bufferToHex(tempLen));
		}

		// Sized for 6 header bytes, the 8-byte block, the entries and 2 CRC bytes: totlen + 16,
		// which equals pos + 2 once the entries are placed.
		byte[] findata = new byte[totlen + 6 + 10];

		if (help) {
			Log.d(TAG, "findata  length is : "+ findata.length);
		}

		findata[0] = STX;
		findata[1] = CMD_BYTE;
		findata[2] = sequence;
		findata[3] = (byte) 0x20;
		//Little endian
		findata[4] = tempLen[1];
		findata[5] = tempLen[0];

		if (help) {
			Log.d(TAG, "HERD2  length is : "+ HexString.bufferToHex(block));
		}

		System.arraycopy(block, 0, findata, 6, block.length);

		if (help) {
			Log.d(TAG, "findata  is : "+ HexString.bufferToHex(findata));
		}

		int pos = 6 + block.length;

		for (int counter = 0; counter < v.size(); counter++) {

			System.arraycopy(finalData[counter], 0, findata, pos, finalData[counter].length);
			pos = pos + finalData[counter].length;
		}

		if (help) {
			Log.d(TAG, "findata  is :"+ HexString.bufferToHex(findata));
		}

		byte[] crc = null;
		try {
			// The CRC input runs from index 3 to pos - 1, that is, from the 0x20 byte through the
			// last entry, without the sequence byte.
			byte[] tmpData = new byte[pos - 3];
			System.arraycopy(findata, 3, tmpData, 0, tmpData.length);
			crc = crc16(tmpData);
		} catch (Exception c) {

			if (help) {
				Log.d(TAG, "Exc : "+ c);
			}

			System.out.println("Exc :"+c);
		}
		findata[pos] = crc[0];
		findata[pos + 1] = crc[1];

		// body spans from the sequence byte through both CRC bytes.
		byte[] body = new byte[pos];
		System.arraycopy(findata, 2, body, 0, body.length);

		byte[] stuffedData = stuffBytes(body);

		byte[] returnValue = new byte[stuffedData.length + 4];
		System.arraycopy(stuffedData, 0, returnValue, 2, stuffedData.length);
		returnValue[0] = STX;
		returnValue[1] = CMD_BYTE;
		//ESC
		returnValue[returnValue.length - 2] = 0x1B;
		//ETX
		returnValue[returnValue.length - 1] = 0x03;

		return returnValue;

	}


	/**
	 * Builds the verify frame with the current static sequence, flushes pending input and sends
	 * the frame. The reply is read by recvResponseData with isVerify set, so processPacket returns
	 * it without cutting out minutiae.
	 */
	private byte[] sendVerify(Vector matchData, OutputStream out, InputStream in, FpsConfig fpsConfig) throws Exception {


		byte[] command = buildVerifyCommand(matchData, sequence, fpsConfig);

		flushJunkData();

		if (help) {
			Log.d(TAG, "Verify FP Command: "+ HexString.bufferToHex(command));
		}

		command = sendPacketsAndReceive(new byte[][]{command}, sequence, out, in, true);

		return command;

	}

	/**
	 * Same build, flush and send steps for the enrollment command. Reply parsing runs
	 * processPacket with isVerify false, which fills minutiaeData and quality.
	 */
	private byte[] sendEnroll(OutputStream out, InputStream in, int noOfFinger) throws Exception {
		byte[] command = buildTemplateCommand(sequence, noOfFinger);
		flushJunkData();
		if (help) {
			Log.e(TAG, "Command is : "+ HexString.bufferToHex(command));
		}

		command = sendPacketsAndReceive(new byte[][]{command}, sequence, out, in, false);

		return command;
	}

	/**
	 * Builds the image command for inputMode, flushes input and sends the command. recvCaptureData
	 * reads the reply frames and fills imageBuffer.
	 */
	private byte[] sendCapture(OutputStream out, InputStream in, CaptureMode inputMode, byte compressionRatio) throws Exception {

		byte[] command = buildCaptureCommand(sequence, inputMode, compressionRatio);
		if (command == null) {
			return null;
		}

		flushJunkData();
		if (help) {
			Log.e(TAG, ">>> The Command is :\n"+ HexString.bufferToHex(command));
		}

		command = sendCapturePackets(new byte[][]{command}, sequence, out, in, inputMode);

		return command;
	}

	/**
	 * The reply is read only after an ACK that echoes sequence. Without one, null is returned.
	 */
	private byte[] sendPacketsAndReceive(byte[][] packets, byte sequence, OutputStream out, InputStream in, boolean isVerify) throws Exception {

		// Each packet is written after a flush and a 50 ms pause, and only an ACK echoing sequence
		// leads to reading the reply. With several packets, the result is the reply to the last
		// acknowledged one.
		lastResponse = null;
		for (int p = 0; p < packets.length; p++) {

			if (help) {
				Log.e(TAG, "Packet i: "+ p +"\n"+ HexString.bufferToHex(packets[p]));
			}

			byte[] command = packets[p];

			out.flush();
			SystemClock.sleep(50L);

			out.write(command);

			if (awaitAck(sequence, in)) {

				if (help) {
					Log.d(TAG, "ack rcvd");
				}
				lastResponse = recvResponseData(out, in, isVerify);
			}
		}
		return lastResponse;
	}

	/**
	 * Like sendPacketsAndReceive but without the pause. It empties the static minutiaeData before
	 * waiting for the ACK, so a capture whose reply never comes reports no minutiae from an
	 * earlier capture.
	 */
	private byte[] sendCapturePackets(byte[][] packets, byte sequence, OutputStream out, InputStream in, CaptureMode inputMode) throws Exception {

		lastResponse = null;
		for (int p = 0; p < packets.length; p++) {
			byte[] command = packets[p];
			out.flush();
			out.write(command);

			minutiaeData = new byte[0];

			if (awaitAck(sequence, in)) {
				lastResponse = recvCaptureData(out, in, inputMode);
			}
		}

		return lastResponse;
	}

	/**
	 * Sends the final match packet and reads the reply with recvResponseDataSimple. That returns
	 * the last raw frame still stuffed, and runVerifyMatch unstuffs it.
	 */
	private byte[] sendFpPackets(byte[][] packets, byte sequence, OutputStream out, InputStream in) throws Exception {
		lastResponse = null;
		for (int p = 0; p < packets.length; p++) {

			if (help) {
				Log.d(TAG, "resp12 and 13 ");
			}

			byte[] command = packets[p];

			out.flush();

			if (help) {
				Log.e(TAG, "SendFpPackets Command :\n"+  HexString.bufferToHex(command));
			}

			out.write(command);

			if (awaitAck(sequence, in)) {
				lastResponse = recvResponseDataSimple(out, in);
			}
		}
		return lastResponse;
	}

	/**
	 * Reads a 3- or 4-byte ACK/NAK frame and checks that byte 1 is ACK and that the unstuffed
	 * sequence equals the one sent.
	 */
	private boolean awaitAck(byte sequence, InputStream in) throws Exception {

		byte[] command = readAckNak(in);

		if (command.length < 3) {
			return false;
		}

		//skip the first two bytes, the rest holds the stuffed sequence number.
		byte[] newCommand = new byte[command.length - 2];
		System.arraycopy(command, 2, newCommand, 0, newCommand.length);

		if (command[1] == ACK && unstuffBytes(newCommand)[0] == sequence) {

			// This advances the static field, not the parameter that shadows it. On a NAK or a
			// wrong echo the number is left unchanged for the next command.
			FPS.sequence++;
			return true;
		}
		else {

			return false;

		}

	}

	/**
	 * The sequence byte comes from the frame being acknowledged, not from the static counter.
	 */
	private void sendAck(byte sequence, OutputStream out, InputStream in) throws Exception {

		byte[] command = buildAck(sequence);
		out.flush();
		out.write(command);
	}

	private void sendNak(byte sequence, OutputStream out, InputStream in) throws Exception {

		byte[] command = buildNak(sequence);
		out.flush();
		out.write(command);
	}

	/**
	 * Reads and throws away whatever input is available until stopRequested is raised by the stop
	 * task or by stopDrain. Both available() and read() lock the stream monitor that the frame
	 * readers also hold.
	 */
	private class InputDrainThread extends Thread {

		@Override
		public void run() {

			try {
				int len;
				// The loop is left only when stopRequested is seen or an exception is thrown, and
				// an exception also raises stopRequested.
				while (true)
				{
					// poll with a small delay until data arrives or a stop is requested
					do {
						synchronized (in) {
							len = in.available();
						}

						SystemClock.sleep(50L);
					}
					while (len == 0 && !stopRequested);

					SystemClock.sleep(25L);

					if (stopRequested)
						break;

					if (len > 0 && !stopRequested) {
						byte[] bs = new byte[len];
						synchronized (in) {
							// Reads only the count that available() reported, so the read does not
							// wait for further input.
							in.read(bs);
						}
					}

					SystemClock.sleep(50L);
				}

			} catch(Exception e) {
				stopRequested = true;
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Stuffs a single byte, so an ACK or NAK carries either the plain sequence byte or ESC plus
	 * its replacement.
	 */
	private static byte[] stuffByte(byte data) {
		byte[] tmp = new byte[]{data};
		return stuffBytes(tmp);
	}

	// escapes 0x11, 0x13 and ESC with a leading ESC
	private static byte[] stuffBytes(byte[] data) {
		// countEscapes sizes the output exactly. Example: {0x11, 0x20, 0x1B} becomes {ESC, 0x12,
		// 0x20, ESC, ESC}, five bytes.
		byte[] tmp = new byte[countEscapes(data)];
		byte temp;
		int index = 0;

		try{
			for (int i = 0; i < data.length; i++)
			{
				temp = data[i];
				switch (temp)
				{
					case 0x11:
						tmp[index++] = ESC;
						tmp[index++] = 0x12;
						break;
					case 0x13:
						tmp[index++] = ESC;
						tmp[index++] = 0x14;
						break;
					case ESC:
						tmp[index++] = ESC;
						tmp[index++] = ESC;
						break;
					default:
						tmp[index++] = temp;
				}
			}

		}catch(Exception x){}
		return tmp;

	}

	/**
	 * Reverses stuffBytes: ESC 0x12 gives 0x11, ESC 0x14 gives 0x13, and ESC ESC gives one ESC. An
	 * ESC followed by any other byte drops both bytes. An ESC as the last byte throws inside the
	 * loop, and the catch returns the bytes decoded so far.
	 */
	private static byte[] unstuffBytes(byte[] data) {
		ByteBuffer outputBuffer = new ByteBuffer();

		try{
			for (int i = 0; i < data.length; i++)
			{
				switch (data[i])
				{
					case ESC:
						switch (data[i + 1]) {
						case 0x12:
							outputBuffer.appendByte((byte) 0x11);
							break;
						case 0x14:
							outputBuffer.appendByte((byte) 0x13);
							break;
						case 0x1B:
							outputBuffer.appendByte((byte) 0x1B);
							break;
					}
					i++;
					break;
					default:
						outputBuffer.appendByte(data[i]);
				}
			}}

		catch(Exception x)
		{if(help) Log.d(TAG,"Exception while unstuffing: "+x);}

		return outputBuffer.getBuffer();
	}

	/**
	 * Reads two bytes as an unsigned value; with bigEndian false the byte at offset is the low
	 * one. Example: 0x2C, 0x01 gives 0x012C = 300.
	 */
	private static int readLength(byte[] buffer, int offset, boolean bigEndian) {

		// The two bytes are put high byte first, turned into hex and parsed, so an offset less
		// than two bytes from the end throws.
		byte[] temp = new byte[2];

		if (bigEndian) {
			temp[0] = buffer[offset];
			temp[1] = buffer[offset + 1];
		}
		else {
			temp[0] = buffer[offset + 1];
			temp[1] = buffer[offset];
		}

		return Integer.parseInt(HexString.bufferToHex(temp), 16);
	}

	//int to a 2 byte length.
	private static byte[] toLengthBytes(int len, boolean bigEndian) {

		// Converts len to bytes with HexString.hexToBuffer. A one-byte result goes to index 1 with
		// 0 before it, high byte first; otherwise the converted array is used as it is. With
		// bigEndian false the two bytes are swapped. Example: 0xC8 gives {0x00, 0xC8}, or {0xC8,
		// 0x00} with bigEndian false.
		byte[] retVal;
		retVal = new byte[2];

		byte[] temp;
		temp = HexString.hexToBuffer(Integer.toHexString(len));

		if (temp.length == 1)
		{
			retVal[1] = temp[0];
		}
		else
		{
			retVal = temp;
		}

		if (bigEndian)
				return retVal;
		else {
			byte tmp = retVal[0];
			retVal[0] = retVal[1];
			retVal[1] = tmp;
			return retVal;
		}
	}

	/**
	 * Table-driven 16-bit CRC. Both register bytes start at zero, and each input byte is folded in
	 * through the two lookup tables. Byte 0 of the result is written before byte 1 after the data,
	 * and replies are checked in that order. Empty input gives {0, 0}.
	 */
	private static byte[] crc16(byte[] inData) {
		byte crc[] = new byte[2];
		byte index;
		int counter;

		crc[1] = 0;

		for (counter = 0; counter < inData.length; counter++)
		{
			// index is the current byte 1 XOR the input byte. The new byte 1 is the old byte 0 XOR
			// the low-table entry, and the new byte 0 is the high-table entry.
			index = (byte) (crc[1] ^ inData[counter]);
			crc[1] = (byte) (crc[0] ^ crcTableLow[index & 0xFF]);
			crc[0] = crcTableHigh[index & 0xFF];
		}

		return crc;
	}

	/**
	 * Output length of stuffBytes: the input length plus one for each 0x11, 0x13 or ESC. An empty
	 * array gives 0.
	 */
	private static int countEscapes(byte[] data) {
		int returnvalue = data.length;
		byte temp;

		for (int i = 0; i < data.length; i++)
		{
			temp = data[i];

			switch (temp)
			{
				case 0x11:
				case 0x13:
				case ESC:
					returnvalue++;
			}
		}

		return returnvalue;
	}

	/**
	 * True for every frame type except the two end flags, so LAST_PACKET_FLAG frames and ordinary
	 * data frames both keep a reply loop reading.
	 */
	private static boolean isMoreData(byte next) {

		if (next == END_FLAG_A || next == END_FLAG_B) {

			return false;
		}
		else {

			return true;
		}
	}

	/**
	 * Blocks until a start byte and then a closing unescaped ESC and end byte arrive, and drops
	 * every byte before the start byte. It holds the stream monitor for the whole frame, so the
	 * drain thread cannot take bytes out of the middle of it. The end of the stream throws.
	 */
	private byte[] readFrame(byte start, byte end, InputStream inp) throws Exception {
		// The returned frame keeps STX, the type byte, the stuffed body and ESC ETX; unstuffing is
		// left to the caller.
		ByteBuffer byteBuffer = new ByteBuffer();

		byte next =0;
		int read;
		synchronized (inp) {
			do {
				if ((read = inp.read()) < 0) {
					throw new IOException("End of stream");
				}
				next = (byte) read;

			}
			while (next != start);

			byteBuffer.appendByte(next);
			byte beforePrevious = 0x00;
			byte previous = 0x00;

			while (true) {
				beforePrevious = previous;
				previous = next;
				if ((read = inp.read()) < 0) {
					throw new IOException("End of stream");
				}
				next = (byte) read;
				byteBuffer.appendByte(next);

				if (next == end && previous == ESC) {
					// ESC ETX closes the frame only when that ESC is not the second half of a
					// stuffed ESC ESC. The loop counts more ESCs from the fourth-last byte back:
					// an even count means ETX is data, so reading continues; an odd count means
					// the frame ends. Example: 20 1B 1B 03 counts 0 and continues; 20 1B 1B 1B 03
					// counts 1 and stops.
					if (beforePrevious == ESC) {
						// count the ESC run before the ESC ETX pair
						byte[] buffer = byteBuffer.getBuffer();
						int esccount = 0;
						for (int i = buffer.length - 4; buffer[i] == ESC; i--)
							esccount++;
						if (esccount % 2 == 0) {
							continue;
						}
					}
					break;
				}
			}
		}
		byte[] buffer = byteBuffer.getBuffer();
		if (buffer.length == 0) {
			return null;
		}
		return buffer;
	}

	/**
	 * Writes the command, then reads exactly bytesToRead bytes; 0 means write only and gives an
	 * empty array. Errors are logged and never thrown, and they give null.
	 */
	private byte[] sendAndRead(String message, byte[] command, byte bytesToRead, OutputStream out, InputStream in) {

		ByteBuffer byteBuffer = new ByteBuffer();
		byte[] returnvalue = null;
		try
		{
			out.write(command);
			out.flush();

			if (help) {
				Log.e(TAG, ">>>>>>> Sent Length: " + command.length);
			}

			if (help) {
				Log.e(TAG, "Sent data : " + HexString.bufferToHex(command));
			}

			if (bytesToRead > 0) {

				// The counter is a byte, so at most 127 bytes can be requested. runVerifyMatch
				// passes 0 and reads its ACK separately with readBytes.
				for (byte i = 0; i < bytesToRead; i++) {

					byteBuffer.appendByte((byte) in.read());
				}

				returnvalue = byteBuffer.getBuffer();

				if (help) {
					Log.d(TAG, "Response: " + HexString.bufferToHex(returnvalue));
				}

			}
			else
			{
				if (help) {
					Log.d(TAG, "Not reading any Response");
				}
				returnvalue = new byte[0];
			}
		}
		catch (IOException ex) {
			if (help) {
				Log.e(TAG, "...Exc in Sending: " + ex);
			}
		}

		catch (NumberFormatException ex) {
			if (help) {
				Log.e(TAG, "...no excep Exc in Sending: " + ex);
			}
		}
		catch (Exception e) {

			if (help) {
				Log.e(TAG, "...Exception Caught " + e);
			}
		}

		return returnvalue;
	}

	/**
	 * Blocks until bytesToRead bytes are read, holding the stream monitor the whole time. A read
	 * that throws is logged and gives null.
	 */
	private byte[] readBytes(int bytesToRead, InputStream in) {
		if (in == null)
			throw new RuntimeException("Device is not connected...");

		ByteBuffer byteBuffer = new ByteBuffer();

		int i = 0;
		byte[] returnvalue = null;

		synchronized (in) {
			while (i < bytesToRead) {

				try {
					byteBuffer.appendByte((byte) in.read());
					i++;
				} catch (Exception e) {
					if (help) {
						Log.d(TAG, "Exception is " +e);
					}
					return null;
				}

			}
		}
		returnvalue = byteBuffer.getBuffer();
		if (returnvalue.length == 0)
			return null;

		if(help) Log.d(TAG,"Response: " + HexString.bufferToHex(returnvalue));
		return returnvalue;
	}

	/**
	 * Reads STX, the type byte and the sequence byte: three bytes, or four when the third is ESC.
	 * An exception is logged and gives null.
	 */
	private byte[] readAckNak(InputStream in) throws Exception {
		byte[] returnvalue = null;

		try {

			ByteBuffer byteBuffer = new ByteBuffer();

			int i = 0;


			if (help) {
				Log.d(TAG, "inside in ACKrNAK: " );
			}


			while (true) {
				synchronized (in) {

					byte temp = (byte) in.read();
					byteBuffer.appendByte(temp);
					i++;

					if (i != 3)
						continue;

					// an ESC as 3rd byte means the sequence number is stuffed
					if (temp == ESC) {

						byteBuffer.appendByte((byte) in.read());

					}
				}
				break;
			}

			returnvalue = byteBuffer.getBuffer();
			if (help) {
				Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(returnvalue));
			}

			if (returnvalue.length == 0)
				return null;
		}

		catch(Exception e)
		{
			if (help) {
				Log.d(TAG, "Exc in ACKrNAK: "+e );
			}
		}

		return returnvalue;
	}

	/**
	 * Reads reply frames until an end flag arrives. Each frame is unstuffed, and its CRC is
	 * checked over the bytes between the sequence byte and the two CRC bytes. A good frame is
	 * ACKed with its own sequence byte; a bad one is NAKed up to three times in a row, then ACKed.
	 * Payloads go through processPacket, and non-final ones become lastTemplate, the return value.
	 * Any exception resets the shared fields and gives null.
	 */
	private byte[] recvResponseData(OutputStream out, InputStream in, boolean isVerify) throws Exception {


		boolean hasNextPacket = false;
		ByteBuffer byteBuffer = new ByteBuffer();
		int packetCount = 0;
		retryCount=0;

		try {

			do {

				byte[] frame = readFrame(STX, ETX, in);
				if (frame.length == 0 || frame == null ) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}

				if (help) {
					Log.d(TAG, "Got STX & ETX ");
				}

				if (help) {
					Log.d(TAG, "Respnse "+ HexString.bufferToHex(frame));
				}

				// status at index 7, finger position or quality at index 10
				if(frame[7] == 0x01)
					fingerPosition=frame[10];

				else if(frame[7] == (byte) 0x80 || frame[7] == 0x40)
				{
					// Bytes 7 and 10 are read from the frame before unstuffing, so they are raw
					// positions on the wire. Scaling example for the line below: raw 0x80 (128)
					// gives 128 / 255 * 100 = 50.2, stored as 50; 0xFF gives 100.
					rawQuality=frame[10];
					Byte byteQuality=new Byte(rawQuality);

					if(help) Log.d(TAG,"print value of bytequality"+rawQuality);

					//conversion of raw quality from 0-255 to 0-100
					quality = (int) (((float) (rawQuality & 0xFF) / 255) * 100);
				}

				// Byte 0 is STX and byte 1 the type, then come the stuffed body and ESC ETX. After
				// unstuffing, body byte 0 is the sequence and the last two bytes are the CRC.
				byte signalType = frame[1];
				byte[] array = new byte[frame.length - 4];
				System.arraycopy(frame, 2, array, 0, array.length);  // exclude 2 header bytes and ESC ETX
				array = unstuffBytes(array);

				byte[] newArray = new byte[array.length - 3];
				System.arraycopy(array, 1, newArray, 0, newArray.length);  // without sequence and crc

				byte[] crc = crc16(newArray);

				if (crc[0] == array[array.length - 2] && crc[1] == array[array.length - 1]) {

					// The ACK echoes array[0], the sequence byte the device put into this frame.
					sendAck(array[0], out, in);
					retryCount = 0;

					if (help) {
						Log.d(TAG, "CRC OK : " + packetCount);
					}

					byte templateHeader = array[1];

					// More frames follow unless the type is an end flag. A payload starting with
					// LAST_FRAME_CODE keeps the loop going even under an end flag.
					if ((isMoreData(signalType)) || templateHeader == LAST_FRAME_CODE)
						hasNextPacket = true;
					else
						hasNextPacket = false;

					// LAST_FRAME_CODE payloads are ACKed but not stored.
					if (templateHeader != LAST_FRAME_CODE) {
						byte[] prevArray = array;
						array = new byte[prevArray.length - 3];
						System.arraycopy(prevArray, 1, array, 0, array.length);

						if (signalType != LAST_PACKET_FLAG)
						{
							packetCount++;
							byteBuffer.appendBytes(array);
							// totalPackets uses the totalSize from the last processPacket call, at
							// 1024 bytes per packet: 2048 gives 3.
							totalPackets = totalSize / 1024 + 1;
							packetIndex = packetCount;
							lastTemplate = array;
							processPacket(array, true, isVerify);

						} else {

							packetCount = 1;
							byteBuffer.appendBytes(processPacket(array, true, isVerify));

						}
					}

				} else {

					// After three NAKs in a row, the fourth bad frame is ACKed anyway, and the
					// count starts over.
					if (retryCount >= 3) { //Last Try Already Done
						sendAck(array[0], out, in);
						retryCount =0;
					} else {
						sendNak(array[0], out, in);
						retryCount += 1;
					}


					if (help) {
						Log.d(TAG, "CRC Failed : " + packetCount);
					}
				}
			}
			while (hasNextPacket);
			asyncMode = false;
			if(help){Log.d(TAG,"recvResponse1 asyndata liblog1"+asyncMode);}

		}
		catch (Exception ex) {

			if (help) {
				Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 "+ ex);
				ex.printStackTrace();
			}

			lastFrame = null;
			minutiaeData = null;
			quality = 0;
			asyncMode =false;
			return null;
		}


		asyncMode =false;

		if(help){Log.d(TAG,"recvResponse1 asyndata liblog2"+asyncMode);}

		return lastTemplate;
	}

	/**
	 * Reads image reply frames like recvResponseData, but gathers payloads in imageBuffer and
	 * keeps one frame in lastFrame for later. After the loop it returns a timeout frame as it is,
	 * otherwise the minutiae from bGetMinutiaeData, otherwise bytes cut from lastFrame. Errors
	 * give null.
	 */
	private byte[] recvCaptureData(OutputStream out, InputStream in, CaptureMode inputMode) throws Exception {

		boolean hasNextPacket = false;
		imageBuffer = new ByteBuffer();

		int packetCount = 0;
		int longFramesKept = 0;
		retryCount=0;
		count++;

		try {

			do {

				byte [] frame = readFrame(STX, ETX, in);
				if (frame.length == 0 || frame == null)
				{
					throw new RuntimeException("Not able to receive Response");
				}
				if(help){Log.d(TAG,">>>>>>>>>>>>> Receiving Data");}

				// keep the first long frame, or the latest short one
				if (frame.length > 25) {
					if (longFramesKept < 1) {
						lastFrame = frame;
						longFramesKept = longFramesKept + 1;
					}
				} else {
					lastFrame = frame;
				}

				if(frame[7] == 0x01)
                    fingerPosition=frame[10];

                else if(frame[7] == (byte) 0x80 || frame[7] == 0x40)
                {
                    rawQuality=frame[10];

                    if(help) Log.d(TAG, "print value of bytequality" +rawQuality);

                    //conversion of raw quality from 0-255 to 0-100
                    quality = (int) (((float) (rawQuality & 0xFF) / 255) * 100);
                }

				byte signalType = frame[1];

				byte[] array = new byte[frame.length - 4];

				System.arraycopy(frame, 2, array, 0, array.length);  // exclude 2 header bytes and ESC ETX
				array = unstuffBytes(array);

				if(help) Log.d(TAG,"Unstuffed Response New : " + HexString.bufferToHex(array, 0, 5));

				byte[] newArray = new byte[array.length - 3];
				System.arraycopy(array, 1, newArray, 0, newArray.length);  // without sequence and crc

				byte[] crc = crc16(newArray);

				if ( crc[0] == array[array.length - 2] && crc[1] == array[array.length - 1] ) {

					sendAck(array[0], out, in);
					retryCount = 0;

					if (help) {
						Log.d(TAG, "CRC OK : <" + packetCount + "> Packet Over");
					}


					byte templateHeader = array[1];

					if ((isMoreData(signalType))|| (templateHeader == LAST_FRAME_CODE))
						hasNextPacket = true;
					else
						hasNextPacket = false;

					if (help) {
						Log.i(TAG, "hasNextPacket: "+ hasNextPacket);
					}


					byte[] prevArray = array;

					array = new byte[prevArray.length - 3];

					System.arraycopy(prevArray, 1, array, 0, array.length); // removing sequence and crc

					prevArray = null;

					// Frames of other types are appended. A LAST_PACKET_FLAG frame discards what
					// was appended and restarts imageBuffer with the image tail that processPacket
					// cuts after the minutiae.
					if (signalType != LAST_PACKET_FLAG)
					{
						packetCount++;

						if(help){Log.d(TAG,"Packet : "+packetCount);}

						imageBuffer.appendBytes(array);
						totalPackets = totalSize / 1024 + 1;
						packetIndex = packetCount;
					} else {

						packetCount = 1;
						imageBuffer = new ByteBuffer();

						// In WSQ mode 24 more bytes are dropped from the processed tail. A tail
						// shorter than 24 bytes throws, and the capture gives null.
						if (packetCount == 1 && inputMode == CaptureMode.Wsq_Mode) {

							if (help) {
								Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
							}

							// skip the first 24 bytes of the processed packet
							byte[] tempArray = processPacket(array, false, false);

							byte[] temp = new byte[tempArray.length - 24];
							System.arraycopy(tempArray, 24, temp, 0, temp.length);
							imageBuffer.appendBytes(temp);

						} else {
							if (help) {
								Log.e(TAG, ">>>>> Original Code");
							}

							imageBuffer.appendBytes(processPacket(array, false, false));
						}

					}
				} else {

					if (retryCount >= 3) { //Last Try Already Done
						sendAck(array[0], out, in);
						retryCount = 0;
					} else {
						sendNak(array[0], out, in);
						retryCount += 1;
					}


					if (help) {
						Log.d(TAG, "CRC Failed : " + packetCount);
					}
				}

			} while (hasNextPacket);

			asyncMode = false;

		} catch (IOException ex) {
			if (help) {
				Log.e(TAG, ">>> >> > IOException in recvResponseData_new "+ ex);
				ex.printStackTrace();
			}

			imageBuffer = new ByteBuffer();
			lastFrame = null;
			minutiaeData = null;
			quality = 0;
			asyncMode =false;
			return null;
		}catch (Exception e) {

			if (help) {
				Log.e(TAG, ">>> >> > Exception in recvResponseData_new "+ e);
				e.printStackTrace();
			}

			imageBuffer = new ByteBuffer();
			lastFrame = null;
			minutiaeData = null;
			quality = 0;
			asyncMode =false;
			return null;
		}

		asyncMode = false;


		/** Processing the last frame received */
		try {
			// lastFrame is unstuffed whole, STX and type byte included, so 05 00 FA is looked for
			// at indexes 4 to 6 of that layout.
			byte[] tmpData = new byte[lastFrame.length];
			System.arraycopy( lastFrame, 0, tmpData, 0, lastFrame.length);
			tmpData =  unstuffBytes( tmpData);

			String dataInFrame = HexString.bufferToHex(tmpData, 0, 5);

			if(help) Log.d(TAG,"<><><> <><> <> Data in resp: "+dataInFrame);

			if(tmpData != null && tmpData[4] == 0x05 && tmpData[5] == 0x00 && tmpData[6] == (byte) 0xFA) {
				if (help) Log.e(TAG,">>> >> > Timeout has Occourred");
				returnCode = TIME_OUT;
				return tmpData;
			}

			// The caller set the mode before sending, so this returns the minutiaeData cut from
			// the final packet when there is any. bGetMinutiaeData repeats the device preamble
			// first.
			byte[] returnData = bGetMinutiaeData();
			if(tmpData != null && returnData != null){
				if(help) Log.e(TAG,">>> >> > Just returning back");
				return returnData;
			}

			// Fallback when no minutiae were found: locate the FFFFFFFF6E marker within the first
			// 25 bytes, read the little-endian length right after it, and return everything up to
			// the end of that data. Example: marker at hex position 14 gives offset 12, and length
			// bytes 0x2C 0x01 give 300, so bytes 0 to 313 are returned. Without the marker,
			// indexOf gives -1 and the offset becomes 4.
			int offset = ( HexString.bufferToHex(tmpData, 0, 25).indexOf("FFFFFFFF6E") + 10 )/2;

			if(help) Log.e(TAG,"Current offset 1 : "+offset);

			if(help) Log.e(TAG,"Current resp Length: "+tmpData.length);


			int bytelen = readLength( tmpData, offset, false );

			if(help) Log.d(TAG, "Current data at offset: "+HexString.bufferToHex(tmpData, 0, offset));

			final  int twoBytes = 2;
			offset = offset + twoBytes;
			offset = ( offset + bytelen);

			if(help) Log.e(TAG,"Current offset 2 : "+offset);

			if(help) Log.d(TAG, "========\nFinal Packet Data upto offset : \n"+HexString.bufferToHex(tmpData, 0, 7) );

			// The hex round trip copies the first offset bytes.
			returnData = HexString.hexToBuffer( HexString.bufferToHex( tmpData, 0, offset ));

			if(help) Log.e(TAG,">>>>>>>>> Returning Template.......!");

			return returnData;

		}
		catch(Exception ex) {
			if(help) Log.e(TAG, "Exception in parsing data recvResponseData_new : " + ex);
			if(help) ex.printStackTrace();
			// A parse error returns null, because lastFrame is cleared before it is returned.
			imageBuffer = new ByteBuffer();
			lastFrame = null;
			return lastFrame;

		}


	}

	/**
	 * Runs the same frame, CRC and ACK/NAK loop as recvResponseData, but without the quality or
	 * position updates. It returns the last frame read, still stuffed, even if that frame failed
	 * its CRC, and rethrows exceptions. LAST_PACKET_FLAG frames still go through processPacket,
	 * which can overwrite minutiaeData and quality.
	 */
	private byte[] recvResponseDataSimple(OutputStream out, InputStream in) throws Exception {

		boolean hasNextPacket = false;
		ByteBuffer byteBuffer = new ByteBuffer();
		byte[] returnbuffer = null;

		int packetCount = 0;
		retryCount = 0;

		try {

			do {

				byte[] frame = readFrame(STX, ETX, in);

				if (frame.length == 0 || frame == null) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}

				if (help) {
					Log.d(TAG, "Got STX & ETX ");
				}

				if (help) {
					Log.d(TAG, "Respnse "+ HexString.bufferToHex(frame));
				}


				returnbuffer = frame;
				byte signalType = frame[1];
				byte[] array = new byte[frame.length - 4];
				System.arraycopy(frame, 2, array, 0, array.length);  // exclude 2 header bytes and ESC ETX
				array = unstuffBytes(array);
				byte[] newArray = new byte[array.length - 3];
				System.arraycopy(array, 1, newArray, 0, newArray.length);  // without sequence and crc
				byte[] crc = crc16(newArray);

				if (crc[0] == array[array.length - 2] && crc[1] == array[array.length - 1]) {

					sendAck(array[0], out, in);
					retryCount =0;

					byte templateHeader = array[1];

					if ((isMoreData(signalType)) || (templateHeader == LAST_FRAME_CODE))

						hasNextPacket = true;
					else
						hasNextPacket = false;

					if (templateHeader != LAST_FRAME_CODE) {

						byte[] prevArray = array;
						array = new byte[prevArray.length - 3];
						System.arraycopy(prevArray, 1, array, 0, array.length);

						if (signalType != LAST_PACKET_FLAG)
						{
							packetCount++;
							byteBuffer.appendBytes(array);
							totalPackets = totalSize / 1024 + 1;
							packetIndex = packetCount;
						} else {
							packetCount = 1;
							byteBuffer.appendBytes(processPacket(array, false, false));
						}
					}

				} else {
					if (retryCount >= 3) { //Last Try Already Done
						sendAck(array[0], out, in);
						retryCount = 0;

					} else {
						sendNak(array[0], out, in);
						retryCount += 1;
					}


				}

			}
			while (hasNextPacket);

		}
		catch (Exception e )
		{
			throw e;
		}

		return returnbuffer;
	}

	/*
	 * Sends the probe template and the candidate templates for matching, split in 1024 byte packets.
	 * Returns the 1-based index of the match, 0 on no match, -4 on timeout and -1 or -2 on errors.
	 */
	private int runVerifyMatch(byte[] findData, byte[][] templates, int templateCount, OutputStream out, InputStream in) {

		// The payload starts with 0x23, a two-byte length filled in at the end, and 05 00 3F. Then
		// comes the probe entry and one entry per candidate, each made of a size, six parameter
		// bytes, a length and the data.
		byte[] probeParameters = new byte[6];
		probeParameters[0] = (byte) 0x40;
		probeParameters[1] = (byte) 0x02;
		probeParameters[5] = (byte) 0x6E;

		byte[] ISOTemplParameters = new byte[6];
		ISOTemplParameters[0] = (byte) 0x40;
		ISOTemplParameters[1] = (byte) 0x02;
		ISOTemplParameters[3] = (byte) 0xFF;
		ISOTemplParameters[4] = (byte) 0x01;
		ISOTemplParameters[5] = (byte) 0x6E;

		int result = 0;
		byte[] responseBuffer = null;

		try {
			// Input is flushed here and again before each packet. A three-packet match therefore
			// spends four flushes and two 1.5 s waits, about 5.8 s before the reply.
			flushJunkData();

			int findLength = findData.length;
			if (findData == null) {
				return -2;
			}

			// templateCount is the number of candidates: 1 to 19 are accepted, while 0 or 20 and
			// above give -2.
			if (templateCount <= 0 || templateCount >= 20) {
				return -2;
			}

			byte[] singlePacket = new byte[13500];
			// Each template gets 650 bytes of room. A candidate takes at most 603: 0x3F, two size
			// bytes and an entry of up to 600 bytes.
			byte[] command = new byte[(templateCount + 1) * 650];
			if (command == null) {
				return -2;
			}

			int pos = 0;
			command[pos++] = 0x23;
			command[pos++] = 0x00;
			command[pos++] = 0x00;
			command[pos++] = 0x05;
			command[pos++] = 0x00;
			command[pos++] = 0x3F;

			// The probe size counts the six parameter bytes and the two length bytes. A 250-byte
			// probe gives 258, sent low byte first as 0x02, 0x01.
			byte[] size = toLengthBytes(findLength + 8, false);
			command[pos++] = size[0];
			command[pos++] = size[1];

			System.arraycopy(probeParameters, 0, command, pos, 6);
			pos += 6;

			size = toLengthBytes(findLength, false);
			command[pos++] = size[0];
			command[pos++] = size[1];

			System.arraycopy(findData, 0, command, pos, findLength);
			pos += findLength;

			for (int t = 0; t < templateCount; t++) {
				byte[] template = templates[t];

				command[pos++] = 0x3F;

				// Example: a 300-byte candidate gives an entry length of 308, while 593 bytes or
				// more gives 601 and -2.
				int entryLength = template.length + 8;
				if (entryLength > 600) {
					return -2;
				}

				size = toLengthBytes(entryLength, false);
				command[pos++] = size[0];
				command[pos++] = size[1];

				System.arraycopy(ISOTemplParameters, 0, command, pos, 6);
				pos += 6;

				size = toLengthBytes(template.length, false);
				command[pos++] = size[0];
				command[pos++] = size[1];

				System.arraycopy(template, 0, command, pos, template.length);
				pos += template.length;
			}

			// The length field leaves out the 0x23 byte and itself: pos - 3. Example: a 250-byte
			// probe and two 300-byte candidates give pos = 266 + 2 * 311 = 888 and a length of
			// 885, sent as one packet.
			size = toLengthBytes(pos - 3, false);
			command[1] = size[0];
			command[2] = size[1];

			if (help) {
				Log.e(TAG, "=============================");
			}

			if (help) {
				Log.e(TAG, "The real Verify Match Command length : " + pos);
			}

			// A payload over 1024 bytes is split into 1024-byte chunks, each framed with its own
			// sequence and CRC. Example: pos 2500 gives three packets of 1024, 1024 and 452 bytes,
			// typed 0x41, 0x01 and 0x21.
			if (pos > 1024) {

				if (help) {
					Log.d(TAG, "More than One Packet");
				}

				int noOfPackets = pos / 1024;
				int remainder = pos % 1024;
				if (remainder != 0) {
					noOfPackets++;
				}

				if (help) {
					Log.d(TAG, "Total Packets: " + noOfPackets + ", : ");
				}

				if (help) {
					Log.e(TAG, ">>>>>>>=============================");
				}

				for (int n = 0; n < noOfPackets; n++) {

					byte[] packetCopy = new byte[10500];

					if (n == 0) {

						if (help) {
							Log.d(TAG, "Expecting First Packet n=0 :" + n);
						}

						if (help) {
							Log.e(TAG, "=============================");
						}

						System.arraycopy(command, 0, packetCopy, 3, 1024);

						byte[] chunk = new byte[1024];
						System.arraycopy(command, 0, chunk, 0, 1024);

						byte[] crc = crc16(chunk);
						byte[] data = new byte[chunk.length + 3];
						data[0] = sequence;
						System.arraycopy(chunk, 0, data, 1, chunk.length);
						data[data.length - 2] = crc[0];
						data[data.length - 1] = crc[1];

						byte[] stuffedData = stuffBytes(data);
						byte[] packet = new byte[stuffedData.length + 4];
						System.arraycopy(stuffedData, 0, packet, 2, stuffedData.length);
						packet[0] = STX;
						packet[1] = (byte) 0x41;
						packet[packet.length - 2] = ESC;
						packet[packet.length - 1] = ETX;

						if (help) {
							Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
						}

						flushJunkData();
						// The first and middle packets are written without reading, and the
						// sequence is advanced here by hand. After 1.5 s the 3-byte reply must
						// have ACK at byte 1, or the match ends with -1.
						if (sendAndRead("FPS Mode", packet, (byte) 0, out, in) == null) {
							return -1;
						}

						if (help) {
							Log.i(TAG, "Data is Sent.....");
						}

						sequence++;
						SystemClock.sleep(1500L);

						if (readBytes(3, in)[1] != ACK) {
							return -1;
						}

					} else if (n == noOfPackets - 1) {

						if (help) {
							Log.d(TAG, "Expecting Last Packet n=noofPackets " + n);
						}

						if (help) {
							Log.e(TAG, ">>>>>>>=============================");
						}

						if (help) {
							Log.i(TAG, "Current offsets> j: " + pos);
						}

						// The last chunk is pos minus the full chunks before it, e.g. 2500 - 2 *
						// 1024 = 452.
						int packetLength = pos - (noOfPackets - 1) * 1024;

						if (help) {
							Log.i(TAG, "Current offsets>  packetLength: " + packetLength);
						}

						System.arraycopy(command, (noOfPackets - 1) * 1024, packetCopy, 3, packetLength);

						byte[] chunk = new byte[packetLength];
						System.arraycopy(command, (noOfPackets - 1) * 1024, chunk, 0, packetLength);

						byte[] crc = crc16(chunk);
						byte[] data = new byte[chunk.length + 3];
						data[0] = sequence;
						System.arraycopy(chunk, 0, data, 1, chunk.length);
						data[data.length - 2] = crc[0];
						data[data.length - 1] = crc[1];

						byte[] stuffedData = stuffBytes(data);
						byte[] packet = new byte[stuffedData.length + 4];
						System.arraycopy(stuffedData, 0, packet, 2, stuffedData.length);
						packet[0] = STX;
						packet[1] = (byte) 0x21;
						packet[packet.length - 2] = ESC;
						packet[packet.length - 1] = ETX;

						if (help) {
							Log.d(TAG, "Last data packet :\n" + HexString.bufferToHex(packet));
						}

						flushJunkData();
						// The last packet goes through sendFpPackets, which waits for an ACK
						// (advancing the sequence) and returns the reply's last frame. A missing
						// reply makes unstuffBytes throw, which ends as -2.
						responseBuffer = unstuffBytes(sendFpPackets(new byte[][]{packet}, sequence, out, in));

						if (help) {
							Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(responseBuffer));
						}

					} else {

						if (help) {
							Log.d(TAG, "Expecting Intermediate Packets n= " + n);
						}

						if (help) {
							Log.e(TAG, ">>>>>>>=============================");
						}

						byte[] chunk = new byte[1024];
						System.arraycopy(command, n * 1024, chunk, 0, 1024);

						byte[] crc = crc16(chunk);
						byte[] data = new byte[chunk.length + 3];
						data[0] = sequence;
						System.arraycopy(chunk, 0, data, 1, chunk.length);
						data[data.length - 2] = crc[0];
						data[data.length - 1] = crc[1];

						byte[] stuffedData = stuffBytes(data);
						byte[] packet = new byte[stuffedData.length + 4];
						System.arraycopy(stuffedData, 0, packet, 2, stuffedData.length);
						packet[0] = STX;
						packet[1] = (byte) 0x01;
						packet[packet.length - 2] = ESC;
						packet[packet.length - 1] = ETX;

						if (help) {
							Log.d(TAG, "Intermidiate data packet :\n" + HexString.bufferToHex(packet));
						}

						flushJunkData();
						if (sendAndRead("FPS Mode", packet, (byte) 0, out, in) == null) {
							return -1;
						}

						sequence++;
						SystemClock.sleep(1500L);

						if (readBytes(3, in)[1] != ACK) {
							return -1;
						}
					}
				}

			} else {

				if (help) {
					Log.d(TAG, "Only One Packet");
				}

				if (help) {
					Log.e(TAG, ">>>>>>>=============================");
				}

				System.arraycopy(command, 0, singlePacket, 3, pos);

				byte[] chunk = new byte[pos];
				System.arraycopy(command, 0, chunk, 0, pos);

				byte[] crc = crc16(chunk);
				byte[] data = new byte[chunk.length + 3];
				data[0] = sequence;
				System.arraycopy(chunk, 0, data, 1, chunk.length);
				data[data.length - 2] = crc[0];
				data[data.length - 1] = crc[1];

				byte[] stuffedData = stuffBytes(data);
				byte[] packet = new byte[stuffedData.length + 4];
				System.arraycopy(stuffedData, 0, packet, 2, stuffedData.length);
				packet[0] = STX;
				packet[1] = CMD_BYTE;
				packet[packet.length - 2] = ESC;
				packet[packet.length - 1] = ETX;

				if (help) {
					Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
				}

				flushJunkData();
				responseBuffer = unstuffBytes(sendFpPackets(new byte[][]{packet}, sequence, out, in));

				if (help) {
					Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(responseBuffer));
				}
			}

			// The checks use the unstuffed frame, with STX and type at indexes 0 and 1. When
			// status 0x05 is found (at 4, or at 5 when byte 2 is ESC), the result is -4 if byte 6
			// or 7 is 0xFA, and 0 otherwise.
			if (responseBuffer[2] == ESC && responseBuffer[5] == 0x05 || responseBuffer[2] != ESC && responseBuffer[4] == 0x05) {

				if (responseBuffer[6] != (byte) 0xFA && responseBuffer[7] != (byte) 0xFA) {
					return result;
				}

				result = -4;

				if (help) {
					Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + result);
				}

				return result;
			}

			// A reply with 0x23 at 3, 0x03 at 4 and 0x01 at 7 carries a match index at byte 8,
			// made 1-based: 0x02 gives 3, the third candidate. 0xFF at byte 8, or other values at
			// 4 or 7, give 0. Without 0x23 at byte 3 the result is -2.
			if (responseBuffer[3] == 0x23) {

				if (responseBuffer[4] == 0x03) {

					if (responseBuffer[7] == 0x01 && responseBuffer[8] != (byte) 0xFF) {

						result = responseBuffer[8] + 1;

						if (help) {
							Log.d(TAG, "Resbuff Verify Match : " + result + ", resbuf: " + responseBuffer[8]);
						}

					} else {

						result = 0;

						if (help) {
							Log.d(TAG, "In else Verify DID NOT Match : " + result);
						}
					}
				}

				if (help) {
					Log.e(TAG, "Result of Verify Match : " + result);
				}

				return result;
			}

			return -2;

		} catch (Exception e) {

			if (help) {
				Log.d(TAG, ">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}

			// Any exception, including a null from readBytes, gives -2.
			return -2;
		}
	}

	/**
	 * Enrollment command body, static and changed in place. Byte 4 gets the timeout and byte 7 the
	 * finger count before wrapCommand frames it with sequence and CRC.
	 */
	private static byte[] templateCommand = new byte[]{
			0x21,
			0x13,
			0x00,
			0x00,
			0x00, 				// time out
			0x00,
			0x00,
			0x01, 				// number of fingers
			0x01,
			0x00,
			(byte) 0xFF,
			0x34,
			0x04,
			0x00,
			(byte) 0xC1,
			0x00,
			0x00,
			0x00,
			0x38,
			0x01,
			0x00,
			0x6E
	};

	/**
	 * Image capture command body, static and changed in place. Byte 4 gets the timeout, and bytes
	 * 22 and 23 get the format and ratio from buildCaptureCommand.
	 */
	private static byte[] imageCommand = new byte[]{
			0x21,
			0x1C,
			0x00,
			0x00,
			0x00, 				// time out
			0x00,
			0x00,
			0x01,
			0x01,
			0x00,
			(byte) 0xFF,
			0x38,
			0x01,
			0x00,
			0x6E,
			0x3D,
			0x06,
			0x00,
			0x00,
			0x3E,
			0x02,
			0x00,
			0x3C,				// image format
			0x00,				// compression ratio
			0x34,
			0x04,
			0x00,
			(byte) 0xC1,
			0x00,
			0x00,
			0x00
	};

	/**
	 * 256-entry lookup tables for crc16, indexed by the unsigned byte computed there. This table
	 * supplies the new byte 0 of the register.
	 */
	private static final byte[] crcTableHigh = new byte[]{
			0x00, 0x21, 0x42, 0x63, (byte) 0x84, (byte) 0xa5, (byte) 0xc6, (byte) 0xe7,
			0x08, 0x29, 0x4a, 0x6b, (byte) 0x8c, (byte) 0xad, (byte) 0xce, (byte) 0xef,
			0x31, 0x10, 0x73, 0x52, (byte) 0xb5, (byte) 0x94, (byte) 0xf7, (byte) 0xd6,
			0x39, 0x18, 0x7b, 0x5a, (byte) 0xbd, (byte) 0x9c, (byte) 0xff, (byte) 0xde,
			0x62, 0x43, 0x20, 0x01, (byte) 0xe6, (byte) 0xc7, (byte) 0xa4, (byte) 0x85,
			0x6a, 0x4b, 0x28, 0x09, (byte) 0xee, (byte) 0xcf, (byte) 0xac, (byte) 0x8d,
			0x53, 0x72, 0x11, 0x30, (byte) 0xd7, (byte) 0xf6, (byte) 0x95, (byte) 0xb4,
			0x5b, 0x7a, 0x19, 0x38, (byte) 0xdf, (byte) 0xfe, (byte) 0x9d, (byte) 0xbc,
			(byte) 0xc4, (byte) 0xe5, (byte) 0x86, (byte) 0xa7, 0x40, 0x61, 0x02, 0x23,
			(byte) 0xcc, (byte) 0xed, (byte) 0x8e, (byte) 0xaf, 0x48, 0x69, 0x0a, 0x2b,
			(byte) 0xf5, (byte) 0xd4, (byte) 0xb7, (byte) 0x96, 0x71, 0x50, 0x33, 0x12,
			(byte) 0xfd, (byte) 0xdc, (byte) 0xbf, (byte) 0x9e, 0x79, 0x58, 0x3b, 0x1a,
			(byte) 0xa6, (byte) 0x87, (byte) 0xe4, (byte) 0xc5, 0x22, 0x03, 0x60, 0x41,
			(byte) 0xae, (byte) 0x8f, (byte) 0xec, (byte) 0xcd, 0x2a, 0x0b, 0x68, 0x49,
			(byte) 0x97, (byte) 0xb6, (byte) 0xd5, (byte) 0xf4, 0x13, 0x32, 0x51, 0x70,
			(byte) 0x9f, (byte) 0xbe, (byte) 0xdd, (byte) 0xfc, 0x1b, 0x3a, 0x59, 0x78,
			(byte) 0x88, (byte) 0xa9, (byte) 0xca, (byte) 0xeb, 0x0c, 0x2d, 0x4e, 0x6f,
			(byte) 0x80, (byte) 0xa1, (byte) 0xc2, (byte) 0xe3, 0x04, 0x25, 0x46, 0x67,
			(byte) 0xb9, (byte) 0x98, (byte) 0xfb, (byte) 0xda, 0x3d, 0x1c, 0x7f, 0x5e,
			(byte) 0xb1, (byte) 0x90, (byte) 0xf3, (byte) 0xd2, 0x35, 0x14, 0x77, 0x56,
			(byte) 0xea, (byte) 0xcb, (byte) 0xa8, (byte) 0x89, 0x6e, 0x4f, 0x2c, 0x0d,
			(byte) 0xe2, (byte) 0xc3, (byte) 0xa0, (byte) 0x81, 0x66, 0x47, 0x24, 0x05,
			(byte) 0xdb, (byte) 0xfa, (byte) 0x99, (byte) 0xb8, 0x5f, 0x7e, 0x1d, 0x3c,
			(byte) 0xd3, (byte) 0xf2, (byte) 0x91, (byte) 0xb0, 0x57, 0x76, 0x15, 0x34,
			0x4c, 0x6d, 0x0e, 0x2f, (byte) 0xc8, (byte) 0xe9, (byte) 0x8a, (byte) 0xab,
			0x44, 0x65, 0x06, 0x27, (byte) 0xc0, (byte) 0xe1, (byte) 0x82, (byte) 0xa3,
			0x7d, 0x5c, 0x3f, 0x1e, (byte) 0xf9, (byte) 0xd8, (byte) 0xbb, (byte) 0x9a,
			0x75, 0x54, 0x37, 0x16, (byte) 0xf1, (byte) 0xd0, (byte) 0xb3, (byte) 0x92,
			0x2e, 0x0f, 0x6c, 0x4d, (byte) 0xaa, (byte) 0x8b, (byte) 0xe8, (byte) 0xc9,
			0x26, 0x07, 0x64, 0x45, (byte) 0xa2, (byte) 0x83, (byte) 0xe0, (byte) 0xc1,
			0x1f, 0x3e, 0x5d, 0x7c, (byte) 0x9b, (byte) 0xba, (byte) 0xd9, (byte) 0xf8,
			0x17, 0x36, 0x55, 0x74, (byte) 0x93, (byte) 0xb2, (byte) 0xd1, (byte) 0xf0
	};

	/**
	 * Its entry is XORed with the previous byte 0 to form the new byte 1.
	 */
	private static final byte[] crcTableLow = new byte[]{
			0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70,
			(byte) 0x81, (byte) 0x91, (byte) 0xa1, (byte) 0xb1, (byte) 0xc1, (byte) 0xd1, (byte) 0xe1, (byte) 0xf1,
			0x12, 0x02, 0x32, 0x22, 0x52, 0x42, 0x72, 0x62,
			(byte) 0x93, (byte) 0x83, (byte) 0xb3, (byte) 0xa3, (byte) 0xd3, (byte) 0xc3, (byte) 0xf3, (byte) 0xe3,
			0x24, 0x34, 0x04, 0x14, 0x64, 0x74, 0x44, 0x54,
			(byte) 0xa5, (byte) 0xb5, (byte) 0x85, (byte) 0x95, (byte) 0xe5, (byte) 0xf5, (byte) 0xc5, (byte) 0xd5,
			0x36, 0x26, 0x16, 0x06, 0x76, 0x66, 0x56, 0x46,
			(byte) 0xb7, (byte) 0xa7, (byte) 0x97, (byte) 0x87, (byte) 0xf7, (byte) 0xe7, (byte) 0xd7, (byte) 0xc7,
			0x48, 0x58, 0x68, 0x78, 0x08, 0x18, 0x28, 0x38,
			(byte) 0xc9, (byte) 0xd9, (byte) 0xe9, (byte) 0xf9, (byte) 0x89, (byte) 0x99, (byte) 0xa9, (byte) 0xb9,
			0x5a, 0x4a, 0x7a, 0x6a, 0x1a, 0x0a, 0x3a, 0x2a,
			(byte) 0xdb, (byte) 0xcb, (byte) 0xfb, (byte) 0xeb, (byte) 0x9b, (byte) 0x8b, (byte) 0xbb, (byte) 0xab,
			0x6c, 0x7c, 0x4c, 0x5c, 0x2c, 0x3c, 0x0c, 0x1c,
			(byte) 0xed, (byte) 0xfd, (byte) 0xcd, (byte) 0xdd, (byte) 0xad, (byte) 0xbd, (byte) 0x8d, (byte) 0x9d,
			0x7e, 0x6e, 0x5e, 0x4e, 0x3e, 0x2e, 0x1e, 0x0e,
			(byte) 0xff, (byte) 0xef, (byte) 0xdf, (byte) 0xcf, (byte) 0xbf, (byte) 0xaf, (byte) 0x9f, (byte) 0x8f,
			(byte) 0x91, (byte) 0x81, (byte) 0xb1, (byte) 0xa1, (byte) 0xd1, (byte) 0xc1, (byte) 0xf1, (byte) 0xe1,
			0x10, 0x00, 0x30, 0x20, 0x50, 0x40, 0x70, 0x60,
			(byte) 0x83, (byte) 0x93, (byte) 0xa3, (byte) 0xb3, (byte) 0xc3, (byte) 0xd3, (byte) 0xe3, (byte) 0xf3,
			0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72,
			(byte) 0xb5, (byte) 0xa5, (byte) 0x95, (byte) 0x85, (byte) 0xf5, (byte) 0xe5, (byte) 0xd5, (byte) 0xc5,
			0x34, 0x24, 0x14, 0x04, 0x74, 0x64, 0x54, 0x44,
			(byte) 0xa7, (byte) 0xb7, (byte) 0x87, (byte) 0x97, (byte) 0xe7, (byte) 0xf7, (byte) 0xc7, (byte) 0xd7,
			0x26, 0x36, 0x06, 0x16, 0x66, 0x76, 0x46, 0x56,
			(byte) 0xd9, (byte) 0xc9, (byte) 0xf9, (byte) 0xe9, (byte) 0x99, (byte) 0x89, (byte) 0xb9, (byte) 0xa9,
			0x58, 0x48, 0x78, 0x68, 0x18, 0x08, 0x38, 0x28,
			(byte) 0xcb, (byte) 0xdb, (byte) 0xeb, (byte) 0xfb, (byte) 0x8b, (byte) 0x9b, (byte) 0xab, (byte) 0xbb,
			0x4a, 0x5a, 0x6a, 0x7a, 0x0a, 0x1a, 0x2a, 0x3a,
			(byte) 0xfd, (byte) 0xed, (byte) 0xdd, (byte) 0xcd, (byte) 0xbd, (byte) 0xad, (byte) 0x9d, (byte) 0x8d,
			0x7c, 0x6c, 0x5c, 0x4c, 0x3c, 0x2c, 0x1c, 0x0c,
			(byte) 0xef, (byte) 0xff, (byte) 0xcf, (byte) 0xdf, (byte) 0xaf, (byte) 0xbf, (byte) 0x8f, (byte) 0x9f,
			0x6e, 0x7e, 0x4e, 0x5e, 0x2e, 0x3e, 0x0e, 0x1e
	};


	/**
	 * Reply timeout state: startReplyTimer schedules a task that raises replyTimedOut, cancels the
	 * timer and sets returnCode to FAILURE. The timer and the flag are static and shared, while
	 * the task belongs to the instance.
	 */
	private static Timer replyTimer;
	private TimerTask replyTimerTask;
	private static volatile boolean replyTimedOut = false;

	/**
	 * The task cancels its own timer from inside run, which Timer allows. A new task is built for
	 * each start because a TimerTask can be scheduled only once.
	 */
	private TimerTask newReplyTimeoutTask() {
		return new TimerTask()
		{
			@Override
			public void run() {
				if( help )
					Log.d(TAG,"<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>") ;

				replyTimedOut = true;
				stopReplyTimer();
				returnCode = FAILURE;
			}
		};
	}

	/**
	 * A scheduling error only sets returnCode.
	 */
	private void startReplyTimer(long timeOutInMillis) {
		try
		{
			replyTimer = new Timer();
			replyTimerTask = newReplyTimeoutTask();
			if( help )	Log.d(TAG,"<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>") ;
			replyTimer.schedule( replyTimerTask, timeOutInMillis);
		}
		catch(Exception e)
		{
			returnCode = FAILURE;
		}

	}

	/**
	 * If no timer was started, cancel throws NullPointerException; the catch turns that into
	 * FAILURE in returnCode.
	 */
	private void stopReplyTimer() {
		try {
			replyTimer.cancel();  //Terminate the timer thread
			replyTimerTask = null;
			replyTimer = null;

			if( help )	Log.d(TAG,"<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>") ;

		}
		catch(Exception e)
		{
			returnCode = FAILURE;
		}
	}

	/**
	 * Parses a final reply packet whose sequence and CRC are already removed. It reads the total
	 * size, returns the packet as it is on the 05 00 FA pattern or for verify replies, and
	 * otherwise copies the minutiae after the FFFFFFFF6E marker into minutiaeData. With isCmp it
	 * then returns the packet; without it, it returns the image tail after the minutiae. Any
	 * exception returns the packet unchanged.
	 */
	private byte[] processPacket(byte[] finalMessage,boolean isCmp, boolean isVerify)
	{
		try {
			//Calculate and Initialize Packet Counts.
			byte [] arr = new byte[2];
			// Byte 2 becomes the high half: bytes 1 and 2 of 0x00, 0x08 give 0x0800 = 2048, so
			// totalPackets becomes 3.
			arr[0] = finalMessage[2];
			arr[1] = finalMessage[1];
			totalSize = Integer.parseInt(HexString.bufferToHex(arr), 16);
			if(help) Log.d(TAG, "ProcessPacket totalSize : " + totalSize);
			//1024 max packet size
			totalPackets = totalSize / 1024 + 1;
			//since first was received.
			packetIndex = 1;

			//Timeout Code Handle, "05 00 FA"
			if (finalMessage != null &&
					finalMessage[4] == 0x05 &&
					finalMessage[5] == 0x00 &&
					finalMessage[6] == (byte) 0xFA) {

				if(help) Log.e(TAG,">>> >> processPacket > Timeout has Occourred");

				returnCode = TIME_OUT;
				return finalMessage;
			}

			if (isVerify)
				return finalMessage;

			// the template length follows the "FFFFFFFF6E" marker
			int startIndex = (HexString.bufferToHex(finalMessage, 0, 20).indexOf("FFFFFFFF6E") + 10) / 2;

			if(help) Log.e(TAG,"ProcessPacket offset : " + startIndex);
			if(help) Log.e(TAG,"ProcessPacket Data Length: " + finalMessage.length);
			if(help) Log.e(TAG,"ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(finalMessage));
			if(help) Log.d(TAG,"ProcessPacket Data at offset : " + HexString.bufferToHex(finalMessage, startIndex, 20));

			// The marker is searched for in the first 20 bytes only, and startIndex is the byte
			// right after it. Example: a match at hex position 10 gives (10 + 10) / 2 = 10, so the
			// length is read from bytes 10 and 11 and the data starts at 12.
			minutiaeData = new byte[readLength(finalMessage, startIndex, false )];
			startIndex += 2;
			System.arraycopy(finalMessage, startIndex, minutiaeData, 0, minutiaeData.length);

			if(help) Log.e(TAG,"ProcessPacket Current offset : "+startIndex);
			if(help) Log.e(TAG,"ProcessPacket Current fpTemplate Length : " + minutiaeData.length);
			if(help) Log.d(TAG,"ProcessPacket Current fpTemplate : " + HexString.bufferToHex(minutiaeData));

			String hexString = String.format("%X", minutiaeData[26]);
			// Byte 26 of the minutiae overwrites quality as a signed raw value, not scaled to 0 to
			// 100. Minutiae shorter than 27 bytes throw, and the packet is returned.
			quality = minutiaeData[26];

			if(isCmp)
				return finalMessage;

			if(help) Log.e(TAG,"ProcessPacket Current Quality : " + hexString + ", Val: "+ minutiaeData[26]);

			//skip the data part after the template
			int offsetValue = startIndex + minutiaeData.length;

			// Example: minutiae at bytes 12 to 311 make offsetValue 312. With 0x00, 0x0A at 319
			// and 320 the tail starts at 319, otherwise at 315.
			if ( finalMessage[offsetValue +  7 ] == 0x00 && finalMessage[ offsetValue+ 8 ] == 0x0A )
				offsetValue = offsetValue + 7 ;
			else
				offsetValue = offsetValue + 3 ;

			byte[] array = new byte[12];
			System.arraycopy(finalMessage, offsetValue, array, 0, array.length);

			array = new byte[finalMessage.length - offsetValue];
			System.arraycopy(finalMessage, offsetValue, array, 0, array.length);
			return array;

		}

		catch(Exception e)
		{
			if(help) {
				Log.e(TAG, "Ignore Exception during verify template ");
				Log.e(TAG,"Exception in ProcessPacket "+e);
				e.printStackTrace();
			}

		}
		return finalMessage;
	}

	/**
	 * SystemClock.sleep ignores interrupts, so the full delay elapses. The catch only ever sees
	 * other runtime errors.
	 */
	private void sleepMs(int mSeconds) {

		try {
			SystemClock.sleep(mSeconds);
		}

		catch (Exception e) {

			e.printStackTrace();
			returnCode = FAILURE;
		}
	}

}
