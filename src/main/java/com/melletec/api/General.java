/*
 * Sends fixed command byte sequences to a peripheral over streams taken from Setup, waits for a
 * reply under a timer-based timeout, and decodes the reply into an int or a String. Each public
 * query runs the same sequence. It reloads the streams when the barcode-ready flag is set, runs
 * checkReady, switches to Setup.MODE_PRINTER_MAG if needed, and then calls a private sender. The
 * battery, serial and firmware senders first run flushJunkData, which drains stale input with a
 * background thread that a 200 ms timer stops. The String queries report their status only through
 * returnCode. The response timer and its timeout flag are static, so every instance shares them.
 */
package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class General {
	private static final String TAG = "Lily GEN Prowess SDK 0.04 Printer";
	Setup gSetup;
	byte[] rawBuffer, pendingBytes;
	byte statusByte = 0;
	/**
	 * Last status set by the String queries and by the timer callbacks, read back through
	 * iGetReturnCode.
	 */
	private int returnCode = 0;
	/**
	 * Copied from Setup.help once, when the class is initialised, so later changes to Setup.help
	 * do not affect logging here.
	 */
	private static volatile boolean help = Setup.help;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * Status codes are zero or negative, while the identity and battery queries return nonnegative
	 * values on success.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	public static final int IMPROPER_VOLTAGE = -7;
	public static final int PARAM_ERROR = -10;
	public static final int NO_RESPONSE = -11;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;

	/**
	 * Clearing the barcode-ready flag means the first query uses these streams rather than
	 * reloading them from gSetup.
	 */
	public General(Setup gs, OutputStream os, InputStream is) throws Exception {
		if ((gs == null) || (os == null) || (is == null)) {
			throw new Exception("Null Parameters");
		}
		this.gSetup = gs;
		this.outStream = os;
		this.inStream = is;
		this.gSetup.setBarcodeReady(false);
	}

	/**
	 * Takes the current streams from gSetup and clears the flag again, so the reload happens once
	 * each time the flag is set.
	 */
	private void reinitializeStreams() {
		this.inStream = this.gSetup.getInputStream();
		this.outStream = this.gSetup.getOutputStream();
		this.gSetup.setBarcodeReady(false);
		if (help)
			Log.d(TAG, "IO streams Printer re initialized");
	}

	private Timer flushTimer;
	private TimerTask flushTimerTask;
	private long flushTimeoutMs = 200;
	/**
	 * Volatile because the drain thread, the flush timer thread and the caller's polling loop all
	 * read or write it; true ends both drain loops.
	 */
	private volatile boolean flushDone = false;
	private InputDrainThread flushThread;

	/**
	 * Runs on the timer thread flushTimeoutMs after the drain starts; flushDone = true is what
	 * makes the drain loop and flushJunkData's wait loop finish.
	 */
	private TimerTask newFlushTask() {
		return new TimerTask() {
			@Override
			public void run() {
				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				flushDone = true;
			}
		};
	}

	/**
	 * Starts the drain thread before scheduling its stop, so the drain window is measured from
	 * thread start.
	 */
	private void startFlushThread() {
		try {
			flushThread = new InputDrainThread();
			flushThread.start();
			flushTimer = new Timer();
			flushTimerTask = newFlushTask();
			flushTimer.schedule(flushTimerTask, this.flushTimeoutMs);
		} catch (Exception e) {
			this.returnCode = FAILURE;
		}
	}

	/**
	 * Every step checks for null or only resets fields, so a second call, as flushJunkData makes,
	 * does nothing more.
	 */
	private void stopFlushThread() {
		try {

			if (flushThread != null) {
				flushThread.interrupt();
			}
			flushThread = null;
			if (flushTimer != null) {
				flushTimer.cancel();
			}
			flushTimerTask = null;
			flushTimer = null;
			flushDone = true;
		} catch (Exception e) {
			this.returnCode = FAILURE;
		}
	}

	/**
	 * Blocks the caller: the 200 ms timer is polled every 50 ms, then 500 ms more are slept, so
	 * each flush costs about 0.75 s at least.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			flushDone = false;
			startFlushThread();
			do {
				SystemClock.sleep(50);
			} while (!flushDone);
			stopFlushThread();
			stopFlushThread();
			// Gives the drain thread time to see flushDone and leave, since it checks the flag
			// only between sleeps of 25 to 50 ms.
			SystemClock.sleep(500);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int iIdentifyPeripherals() {
		if (!this.gSetup.isFullVersion()) {
			return DEMO_VERSION;
		}
		if (gSetup.isAllFeaturesEnabled() && gSetup.isBarcodeReady() == true) {
			reinitializeStreams();
		}
		int rcode = checkReady();
		if (rcode != SUCCESS) {
			return rcode;
		}

		// The peripheral must be in Setup.MODE_PRINTER_MAG. Any changeMode result other than
		// Setup.SUCCESS is reported as INACTIVE_PERIPHERAL.
		if (this.gSetup.getCurrentModeCode() != Setup.MODE_PRINTER_MAG) {
			if (this.gSetup.changeMode(Setup.MODE_PRINTER_MAG, this.outStream,
					this.inStream) != Setup.SUCCESS) {
				return INACTIVE_PERIPHERAL;
			}
		}

		// Returns the reply byte as 0 to 255, or a negative status code.
		return sendIdentityCommand(outStream, inStream);
	}

	/**
	 * Unlike the battery, serial and firmware senders, this one sends without draining input
	 * first. The result is byte index 4 masked to 0..255, for example 0x3C gives 60. If fewer than
	 * five bytes arrive, index 4 stays 0 from the new array.
	 */
	private int sendIdentityCommand(OutputStream os, InputStream is) {

		if (help) {
			Log.d("inside", "identity command");
		}
		byte[] recBuf = new byte[10];
		byte[] cmdBuf = { (byte) 0x8A, (byte) 0xCD, (byte) 0x95, (byte) 0x04 };

		if ((is == null) || (os == null)) {
			return (PARAM_ERROR);
		}

		// The flag is static and may still be true from an earlier timeout; without this reset the
		// loop below would return NO_RESPONSE at once.
		responseTimedOut = false;

		try {

			os.flush();
			if (help) {
				Log.d(TAG, "inside1 identity command1");
			}
			// Started before the write, so the 15 s window also covers the write and the 500 ms
			// sleep.
			startResponseTimer();
			SystemClock.sleep(50);
			os.write(cmdBuf);

			int retVal = FAILURE;

			SystemClock.sleep(500);

			// Spins without sleeping until bytes are available or the timer sets responseTimedOut.
			// Holding the lock on the stream keeps the drain thread, which locks the same stream,
			// from reading at the same time.
			synchronized (is) {
				while (true) {
					if (responseTimedOut == true) {
						this.returnCode = FAILURE;
						cancelResponseTimer();
						return NO_RESPONSE;
					} else if (is.available() > 0) {
						break;
					}
				}
				cancelResponseTimer();

				// A single read takes whatever has arrived, up to 10 bytes.
				is.read(recBuf);
			}

			if (help) {
				Log.d("response of", "identity command"
						+ HexString.bufferToHex(recBuf));
			}

			retVal = 0x00;
			retVal |= (recBuf[4] & 0xFF);

			if (help) {
				Log.d(TAG, "Response of identity command : "
						+ Integer.toHexString(retVal));
			}

			return (retVal);

		} catch (IOException e) {
			cancelResponseTimer();
			if (help) {
				Log.d(TAG, "Exception Generated...!");
			}
			return FAILURE;
		}

	}

	public int iGetBatteryStatus() {
		if (gSetup.isFullVersion() == false) {
			return DEMO_VERSION;
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isBarcodeReady() == true) {
			reinitializeStreams();
		}

		int rcode = checkReady();
		if (rcode != SUCCESS) {
			return rcode;
		}

		if (this.gSetup.getCurrentModeCode() != Setup.MODE_PRINTER_MAG) {
			if (this.gSetup.changeMode(Setup.MODE_PRINTER_MAG, this.outStream,
					this.inStream) != Setup.SUCCESS) {
				return INACTIVE_PERIPHERAL;
			}
		}

		return queryBatteryStatus(outStream, inStream);
	}

	/**
	 * Turns the low nibbles of the reply into decimal digits. With 7 bytes, indices 3 and 4
	 * holding 3 and 7 pack to 0x37. With 8 bytes, indices 3 to 5 holding 1, 0, 0 pack to 0x100.
	 * The packed bytes go through HexString.bufferToHex and Integer.parseInt in base 10.
	 */
	private int queryBatteryStatus(OutputStream os, InputStream is) {
		if (help) {
			Log.d(TAG, "inside iGetBatteryStatus1 command");
		}
		byte[] recBuf = new byte[10];
		byte[] cmdBuf = { (byte) 0x8A, (byte) 0xCD, (byte) 0x96, (byte) 0x04 };
		if ((is == null) || (os == null)) {
			return (PARAM_ERROR);
		}

		int retVal = FAILURE;
		/* flush input buffer */
		this.flushJunkData();
		responseTimedOut = false;

		try {
			os.flush();
			startResponseTimer();
			SystemClock.sleep(50);
			os.write(cmdBuf);
			if (help) {
				Log.e(TAG, "Batery status Cmd: "
						+ HexString.bufferToHex(cmdBuf));
			}
			SystemClock.sleep(500);
			synchronized (is) {
				while (true) {
					if (responseTimedOut == true) {
						this.returnCode = FAILURE;
						cancelResponseTimer();
						return NO_RESPONSE;
					} else if (is.available() > 0) {
						break;
					}
				}
				cancelResponseTimer();
				// retVal now holds the byte count, which picks the 7- or 8-byte format below.
				retVal = is.read(recBuf);
			}
			if (help) {
				Log.e(TAG, "response of Batery status: "
						+ HexString.bufferToHex(recBuf));
			}
			// A count of zero or less skips the checks and ends at FAILURE, since it is neither 7
			// nor 8.
			if (retVal <= 0) {

			} else {
				try {
					// A stray leading 0x80 before the 0x8A header is removed by shifting the reply
					// left one byte, and retVal counts the bytes without it.
					if (recBuf[0] == (byte) 0x80 && recBuf[1] == (byte) 0x8A) {
						if (help) {
							Log.d(TAG, "Flushing the 80 received as first byte");
						}
						byte[] b = new byte[retVal - 1];
						System.arraycopy(recBuf, 1, b, 0, retVal - 1);
						System.arraycopy(b, 0, recBuf, 0, retVal - 1);
						retVal--;
					}
					if (recBuf[0] != (byte) 0x8A) {
						/*no response recieved so returning fail..*/
						if (help) {
							Log.d(TAG, "8a Not Received....");
						}
						return FAILURE;
					}

				} catch (Exception e) {
					return FAILURE;
				}
			}
			byte[] bcd = new byte[1];
			String stringRet;
			// Only lengths 7 and 8 are accepted; after the 0x80 strip above, an 8-byte read with a
			// leading 0x80 falls into this 7-byte branch.
			if (retVal == 7) {

				if (help) {
					Log.d(TAG, "Response of Batry stat for 2 bytes");
				}
				retVal = 0;
				retVal |= (recBuf[0x03] & 0x0F);
				retVal <<= 4;
				retVal |= (recBuf[0x04] & 0x0F);

				bcd[0] = (byte) retVal;

			} else if (retVal == 8) {

				if (help) {
					Log.d(TAG, "Response of Batry stat for 3 bytes");
				}
				retVal = 0;
				retVal |= (recBuf[0x03] & 0x0F);
				retVal <<= 4;
				retVal |= (recBuf[0x04] & 0x0F);
				retVal <<= 4;
				retVal |= (recBuf[0x05] & 0x0F);

				bcd = new byte[2];
				// bcd[0] holds the top nibble, and bcd[1] the lower two nibbles as one byte.
				bcd[0] = (byte) ((retVal & 0x000f00) >> 8);

				bcd[1] = (byte) (retVal & 0x0000ff);
			} else {
				return FAILURE;
			}

			stringRet = HexString.bufferToHex(bcd);
			if (help)
				Log.d(TAG, "Response of Batry stat command <1>: " + stringRet);
			retVal = Integer.parseInt(stringRet);

			if (help)
				Log.d(TAG, "Response of Batry stat command <2>: " + retVal);

		} catch (Exception e) {
			// Any exception, including a failed parseInt, ends here and gives FAILURE.
			cancelResponseTimer();
			if (help) {
				Log.d(TAG, "Exception Generated...!");
			}
			return FAILURE;
		}

		return retVal;

	}

	/**
	 * Static, so all General instances share one timer slot and one timeout flag.
	 */
	private static Timer responseTimer;
	private TimerTask responseTimerTask;
	/**
	 * Each query waits at most 15 s for the first reply byte.
	 */
	private long responseTimeoutMs = 15000L;
	private static volatile boolean responseTimedOut = false;

	/**
	 * Sets the flag first so the spinning query loop sees it, then cancels its own timer.
	 */
	private TimerTask newResponseTimeoutTask() {
		return new TimerTask() {

			@Override
			public void run() {
				if (help) {
					Log.d(TAG,
							"<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				}
				responseTimedOut = true;
				cancelResponseTimer();
				returnCode = FAILURE;
			}
		};
	}

	/**
	 * A new Timer is created on every call and overwrites the static reference, so each query
	 * cancels it on its timeout, success and exception paths.
	 */
	private void startResponseTimer() {
		try {
			responseTimer = new Timer();
			responseTimerTask = newResponseTimeoutTask();
			if (help) {
				Log.d(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			}

			responseTimer.schedule(responseTimerTask, responseTimeoutMs);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * If the timeout task has already cleared responseTimer, the call here throws, and the catch
	 * sets returnCode to FAILURE.
	 */
	private void cancelResponseTimer() {
		try {
			responseTimer.cancel();
			responseTimerTask = null;
			responseTimer = null;
			if (help) {
				Log.d(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Checks run in order: printer enabled, library legal, reset sequence sent, then licence mode.
	 * Any licence mode other than the three listed yields ILLEGAL_LIBRARY.
	 */
	private synchronized int checkReady() {
		if (!this.gSetup.isPrinterEnabled()) {
			return INACTIVE_PERIPHERAL;
		}

		if (this.gSetup.isLibraryLegal() == false) {
			return ILLEGAL_LIBRARY;
		}

		// Sent on every public call before the licence check, so each query starts after a reset.
		this.gSetup.sendResetSequence(this.outStream, this.inStream);

		if (this.gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
			if (this.gSetup.isDeviceVerified() == true) {
				return SUCCESS;
			} else {
				if (this.gSetup.verifyDevice(null, this.outStream, this.inStream) == 10) {
					return SUCCESS;
				} else {
					return INVALID_DEVICE_ID;
				}
			}
		} else if (this.gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
			return SUCCESS;
		} else if (this.gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
			return SUCCESS;
		} else {
			return ILLEGAL_LIBRARY;
		}

	}

	/**
	 * Maps the first reply byte: 0x80 gives SUCCESS, 0x50 gives IMPROPER_VOLTAGE after a 3 s wait,
	 * and any other value gives FAILURE.
	 */
	private int verifyResponse(byte ch) {
		if (help) {
			Log.d("RETURNCODE", "INSIDE VERIFY" + ch);
		}
		if (ch == (byte) 0x80) {
			return SUCCESS;
		} else if (ch == (byte) 0x50) {
			waitDelay();
			return IMPROPER_VOLTAGE;
		} else {
			return FAILURE;
		}
	}

	private void waitDelay() // delay
	{
		if (help) {
			Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		}
		try {
			// SystemClock.sleep does not throw InterruptedException, so the full 3 s always pass.
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}
		if (help) {
			Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
		}
	}

	/**
	 * Returns null on any failure; callers must read iGetReturnCode to learn which one.
	 */
	public String sGetSerialNumber() {
		if (help) {
			Log.e(TAG, "In the API");
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isBarcodeReady() == true) {
			reinitializeStreams();
		}

		int rcode = checkReady();
		if (rcode != SUCCESS) {
			this.returnCode = rcode;
			return null;
		}

		if (this.gSetup.getCurrentModeCode() != Setup.MODE_PRINTER_MAG) {
			if (this.gSetup.changeMode(Setup.MODE_PRINTER_MAG, this.outStream,
					this.inStream) != Setup.SUCCESS) {
				this.returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}
		// Checked after changeMode because reinitializeStreams may have replaced the stream fields
		// with whatever gSetup returned.
		if ((this.inStream == null) || (this.outStream == null)) {
			this.returnCode = FAILURE;
			return null;
		}

		return readSerialNumber(this.outStream, this.inStream);
	}

	private String readSerialNumber(OutputStream os, InputStream is) {
		byte[] recBuf = new byte[25];
		String stringRet = null;

		int retVal = FAILURE;
		byte cmdBuf[] = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, (byte) 0x04 };

		try {
			this.flushJunkData();
			responseTimedOut = false;
			os.flush();
			SystemClock.sleep(200);

			if (help) {
				Log.d(TAG, "Get Serial Number Command : "
						+ HexString.bufferToHex(cmdBuf));
			}

			os.write(cmdBuf);
			// Here the timer starts after the write, unlike the identity and battery senders.
			startResponseTimer();

			SystemClock.sleep(300);
			synchronized (is) {
				while (true) {
					if (responseTimedOut == true) {
						this.returnCode = FAILURE;
						cancelResponseTimer();
						this.returnCode = NO_RESPONSE;
						return null;
					} else if (is.available() > 0) {
						break;
					}
				}
				cancelResponseTimer();
				retVal = is.read(recBuf);
			}
			if (help) {
				Log.e(TAG,
						"Get Serial status: " + HexString.bufferToHex(recBuf));
			}
			if (retVal > 0) {
				// Drops three leading bytes and one trailing byte, decoding with the platform
				// default charset; a 12-byte read gives 8 characters. Reads of one to three bytes
				// give a negative length, which throws and returns null with FAILURE.
				stringRet = new String(recBuf, 0x03, retVal - 4);
				stringRet = stringRet.trim();
				if (help)
					Log.e(TAG, "Get Serial status: " + stringRet);
				this.returnCode = SUCCESS;
				return stringRet;
			}
			this.returnCode = FAILURE;
			return null;

		} catch (Exception e) {
			cancelResponseTimer();
			if (help) {
				Log.d(TAG, "Exception Generated...!");
			}
			this.returnCode = FAILURE;
			return null;
		}

	}

	public String sGetFirmwareVersion() {
		if (help) {
			Log.e(TAG, "In the API Firmware");
		}

		if (gSetup.isAllFeaturesEnabled() && gSetup.isBarcodeReady() == true) {
			reinitializeStreams();
		}
		int rcode = checkReady();
		if (rcode != SUCCESS) {
			this.returnCode = rcode;
			return null;
		}

		if (this.gSetup.getCurrentModeCode() != Setup.MODE_PRINTER_MAG) {
			if (this.gSetup.changeMode(Setup.MODE_PRINTER_MAG, this.outStream,
					this.inStream) != Setup.SUCCESS) {
				this.returnCode = INACTIVE_PERIPHERAL;
				return null;
			}
		}
		if ((this.inStream == null) || (this.outStream == null)) {
			this.returnCode = FAILURE;
			return null;
		}
		return readFirmwareVersion(this.outStream, this.inStream);
	}

	private String readFirmwareVersion(OutputStream os, InputStream is) {
		byte[] recBuf = new byte[25];
		String stringRet = null;

		int retVal = FAILURE;
		// This command is three bytes long, so the reply framing below differs from the serial
		// number's.
		byte cmdBuf[] = { (byte) 0x8A, (byte) 0xCA, (byte) 0x04 };
		try {
			this.flushJunkData();
			responseTimedOut = false;
			os.flush();
			SystemClock.sleep(200);
			if (help) {
				Log.d(TAG, "Get Firmware Number Command : "
						+ HexString.bufferToHex(cmdBuf));
			}

			os.write(cmdBuf);
			startResponseTimer();
			SystemClock.sleep(500);

			synchronized (is) {
				while (true) {
					if (responseTimedOut == true) {
						this.returnCode = FAILURE;
						cancelResponseTimer();
						this.returnCode = NO_RESPONSE;
						return null;
					} else if (is.available() > 0) {
						break;
					}
				}
				cancelResponseTimer();
				retVal = is.read(recBuf);
			}

			if (help) {
				if (retVal > 0)
					Log.e(TAG, "Get Firmware Number status: "
							+ HexString.bufferToHex(recBuf));
			}
			if (retVal > 0) {
				// Drops two leading bytes and one trailing byte; a read of one or two bytes throws
				// and ends at FAILURE.
				stringRet = new String(recBuf, 0x02, retVal - 3);
				stringRet = stringRet.trim();
				Log.e(TAG, "Get Firmware Number Status: " + stringRet);
				this.returnCode = SUCCESS;
				return stringRet;
			}
			this.returnCode = FAILURE;
			return null;

		} catch (Exception e) {
			cancelResponseTimer();
			if (help) {
				Log.d(TAG, "Exception Generated...!");
				e.printStackTrace();
			}
			this.returnCode = FAILURE;
			return null;
		}
	}

	/**
	 * Meaningful mainly after the String queries, since the int queries return their status
	 * directly.
	 */
	public int iGetReturnCode() {
		return returnCode;
	}

	@SuppressWarnings("unused")
	private int runDiagnose() {

		if (gSetup.isAllFeaturesEnabled() && gSetup.isBarcodeReady() == true) {
			reinitializeStreams();
		}

		int rcode = checkReady();
		if (rcode != SUCCESS) {
			return rcode;
		}

		// Here the stream null check comes before the mode change, unlike the String queries.
		if ((this.inStream == null) || (this.outStream == null)) {
			return FAILURE;
		}

		if (this.gSetup.getCurrentModeCode() != Setup.MODE_PRINTER_MAG) {
			if (this.gSetup.changeMode(Setup.MODE_PRINTER_MAG, this.outStream,
					this.inStream) != Setup.SUCCESS) {
				return INACTIVE_PERIPHERAL;
			}
		}

		return printDiagnose(this.outStream, this.inStream);
	}

	/**
	 * If an IOException occurs, recBuf stays all zeros, so verifyResponse sees 0 and returns
	 * FAILURE; a timeout returns NO_RESPONSE instead.
	 */
	private int printDiagnose(OutputStream os, InputStream is) {
		byte[] recBuf = new byte[10];
		byte output;

		byte cmdBuf[] = { (byte) 0x8A, (byte) 0xC0, (byte) 0x04 };

		if ((is == null) || (os == null)) {
			return FAILURE;
		}
		
		flushJunkData();
		responseTimedOut = false;
		try {
			os.flush();
			os.write(cmdBuf);
			if (help) {
				Log.d(TAG, "Printer Diagnose Command : "
						+ HexString.bufferToHex(cmdBuf));
			}
			startResponseTimer();
			SystemClock.sleep(500);
			synchronized (is) {
				while (true) {
					if (responseTimedOut == true) {
						this.returnCode = FAILURE;
						cancelResponseTimer();
						return NO_RESPONSE;
					} else if (is.available() > 0) {
						break;
					}
				}
				cancelResponseTimer();
				is.read(recBuf);
			}
			// Waits another second after the reply is read, before it is checked.
			SystemClock.sleep(1000);
			if (help) {
				Log.d(TAG, "Printer diagnose Resp "
						+ HexString.bufferToHex(recBuf));
			}
		} catch (IOException e) {
			cancelResponseTimer();
			if (help) {
				Log.d(TAG, "printer diagnose exception");
			}
			e.printStackTrace();
		}

		output = recBuf[0];
		return verifyResponse(output);
	}

	/**
	 * Returns a new array one byte longer with val first; for example 0x1B and {a, b} give {0x1B,
	 * a, b}.
	 */
	private static byte[] prependByte(byte val, byte[] cmdBuf) {

		byte[] newBuf = new byte[cmdBuf.length + 1];

		newBuf[0] = val;

		System.arraycopy(cmdBuf, 0, newBuf, 0x01, cmdBuf.length);

		return (newBuf);
	}

	/**
	 * A Class which accepts all incoming data over its port and throws out all
	 * the data by just reading the port
	 */
	private class InputDrainThread extends Thread {
		/**
		 * Polls available every 50 ms until bytes arrive or flushDone is set. It reads exactly
		 * that many bytes and discards them, repeating until flushDone. It uses the inStream field
		 * current when each line runs.
		 */
		@Override
		public void run() {
			try {
				while (true) {
					int iAvailable = 0;
					while (true) {
						synchronized (inStream) {
							iAvailable = inStream.available();
						}
						SystemClock.sleep(50);
						// The flushDone test lets the thread leave even when no data ever arrives.
						if ((iAvailable != 0) || (flushDone == true)) {
							break;
						}
					}
					SystemClock.sleep(25);
					if (flushDone == true) {
						break;
					}
					if ((iAvailable > 0) && (flushDone == false)) {
						byte[] buf = new byte[iAvailable];
						synchronized (inStream) {
							inStream.read(buf);
						}
					}
					SystemClock.sleep(50);
				}
			} catch (Exception ex) {
				// Setting flushDone on any exception releases flushJunkData's wait loop, which
				// would otherwise wait for the timer.
				flushDone = true;
				ex.printStackTrace();
			}
			// Thread.run with no Runnable does nothing, so this only returns.
			super.run();
		}
	}
}
