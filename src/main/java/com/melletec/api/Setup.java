/*
 * Holds the licensing state and the serial-protocol helpers for a handheld peripheral device that
 * is reached through a pair of streams supplied by the caller. Activation decrypts a license
 * stream and sets the legal, full-version, license-mode and per-peripheral flags, and it may show
 * a dialog. Until those flags allow it, the public i* entry points return ILLEGAL_LIBRARY or
 * DEMO_VERSION. Device commands share one pattern: drain stale input for about 300 ms with a
 * throwaway thread, write a short command, then busy-poll the input stream under its lock until
 * bytes arrive or a Timer sets a shared timeout flag. currentMode records which peripheral the
 * device was last switched to, so changeMode can skip redundant switches, and reset or
 * re-initialization force it back to printer/magnetic mode.
 */
package com.melletec.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state lives in one instance, and most fields are package-private, so code in the same
 * package can read and set them directly as well as through the accessors.
 */
public class Setup {


	static final String SDK= "Lily GEN Prowess SDK 0.04 ";
	static final String TAG = SDK + "Setup";
    /**
     * Every license outcome of blActivateLibrary sets this true, including the demo and failure
     * paths, but a call rejected by the onCreate check does not; until it is set, the public entry
     * points return ILLEGAL_LIBRARY.
     */
    private boolean libraryLegal = false;

    boolean isLibraryLegal() {
        return libraryLegal;
    }

    void setLibraryLegal(boolean libraryLegal) {
        this.libraryLegal = libraryLegal;
    }




    private boolean fullVersion = false;

    boolean isFullVersion() {
        return fullVersion;
    }

    void setFullVersion(boolean fullVersion) {
        this.fullVersion = fullVersion;
    }


    /**
     * parsePeripherals fills these from a bit mask, and changeMode returns NOT_SUPPORTED for a
     * mode whose flag is false. parsePeripherals only ever sets them true and clears them all only
     * when parsing throws.
     */
    private boolean fpsEnabled = false;
    private boolean primarySmartcardEnabled = false;
    private boolean secondarySmartcardEnabled = false;
    private boolean gpsEnabled = false;
    private boolean contactlessEnabled = false;
    private boolean barcodeEnabled = false;
    private boolean printerEnabled = false;
    /**
     * This single flag gates both serial port modes in changeMode.
     */
    private boolean serialPortEnabled = false;

    boolean isFpsEnabled() {
        return fpsEnabled;
    }



    boolean isPrimarySmartcardEnabled() {
        return primarySmartcardEnabled;
    }



    boolean isSecondarySmartcardEnabled() {
        return secondarySmartcardEnabled;
    }



    boolean isGpsEnabled() {
        return gpsEnabled;
    }



    boolean isContactlessEnabled() {
        return contactlessEnabled;
    }



    boolean isBarcodeEnabled() {
        return barcodeEnabled;
    }



    boolean isPrinterEnabled() {
        return printerEnabled;
    }



    boolean isSerialPortEnabled() {
        return serialPortEnabled;
    }


    /**
     * Starts as INVALID_MODE, so a first changeMode never takes the already-in-this-mode shortcut;
     * reset, re-initialization and each confirmed switch update it.
     */
    DeviceMode currentMode = DeviceMode.INVALID_MODE;

    /**
     * Integer mode codes accepted by changeMode. Values 1 to 6 equal the ordinals of the matching
     * DeviceMode constants, and the debug log in changeMode relies on this when it indexes
     * DeviceMode.values() with a code.
     */
    static final int MODE_PRINTER_MAG = 1;
    static final int MODE_FPS = 2;
    static final int MODE_PRIMARY_SMARTCARD = 3;
    static final int MODE_SECONDARY_SMARTCARD = 4;
    static final int MODE_SERIAL_PORT_1 = 5;
    static final int MODE_SERIAL_PORT_2 = 6;
    /**
     * getCurrentModeCode returns this for INVALID_MODE; being negative keeps it apart from the
     * real codes 1 to 6.
     */
    static final int MODE_INVALID = -25;

    /**
     * Result codes of the public methods. NOT_SUPPORTED stays package-private and comes only from
     * changeMode and verifyDevice.
     */
    public static final int SUCCESS = 10;
    public static final int FAILURE = -1;
    public static final int PARAM_ERROR = -3;
    public static final int ILLEGAL_LIBRARY = -50;
    public static final int DEMO_VERSION = -51;
    static final int NOT_SUPPORTED = -52;

    /**
     * Only their setters change these two flags; changeMode leaves them alone, unlike the
     * smartcard active flags.
     */
    private boolean printerActive = false;
    private boolean fpsActive = false;




    boolean isPrinterActive() {
        return printerActive;
    }

    void setPrinterActive(boolean state) {
        this.printerActive = state;
    }

    boolean isFpsActive() {
        return fpsActive;
    }

    void setFpsActive(boolean state) {
        this.fpsActive = state;
    }


    /**
     * changeMode keeps these two mutually exclusive: a confirmed switch to one smartcard mode sets
     * its own flag and clears the other.
     */
    boolean primarySmartcardActive = false;
    boolean secondarySmartcardActive = false;

    boolean isPrimarySmartcardActive() {
        return primarySmartcardActive;
    }

    void setPrimarySmartcardActive(boolean state) {
        this.primarySmartcardActive = state;
    }


    boolean isSecondarySmartcardActive() {
        return secondarySmartcardActive;
    }


    void setSecondarySmartcardActive(boolean state) {
        this.secondarySmartcardActive = state;
    }

    /**
     * Timeout after which the junk flush thread is stopped, in milliseconds.
     */

    private Timer flushTimer;
    /**
     * Timer and task that end a drain after flushTimeoutMs; startFlushThread creates both afresh
     * for each drain and stopFlushThread drops them.
     */
    private TimerTask flushTask;
    /**
     * Sets how long each junk drain lasts. flushJunkData returns only after this timer fires, so
     * every mode change, reset and re-initialization spends at least about 300 ms here.
     */
    private long flushTimeoutMs = 300;
    /**
     * Volatile because three threads meet on it: the flush thread polls it, the timer task sets
     * it, and the thread calling flushJunkData spins on it.
     */
    private volatile boolean flushDone = false;
    /**
     * The stream being drained. The flush thread locks on it, and changeMode and sendCommand lock
     * on the same response stream, so draining and command reads never interleave.
     */
    InputStream junkStream;
    private JunkFlushThread flushThread;

    /**
     * The timer body ends a drain. It removes the uncaught-exception handler, interrupts the flush
     * thread, clears the reference and sets flushDone; setting flushDone is what releases the wait
     * loop in flushJunkData.
     */
    private TimerTask createFlushTimeoutTask() {
        return new TimerTask() {
            public void run() {
                flushThread.setUncaughtExceptionHandler(null);
                flushThread.interrupt();
                flushThread = null;
                flushDone = true;
            }
        };
    }


    /**
     * Internal class for flushing data from serial stream
     */
    private class JunkFlushThread extends Thread {
        /**
         * Discards whatever arrives on junkStream until flushDone is set. It polls available()
         * every 25 ms, reads that many bytes into a throwaway buffer, pauses 15 ms and repeats.
         */
        public void run() {
            try {
                int junkLength = 0;
                while (true) {
                    // The inner loop waits for data, and it also exits once flushDone turns true,
                    // so the thread stops even if nothing ever arrives.
                    do {
                        synchronized (junkStream) {
                            junkLength = junkStream.available();
                        }
                        // SystemClock.sleep ignores interrupts, so the timer's interrupt alone
                        // does not stop this thread; the flushDone checks are what end it.
                        SystemClock.sleep(25);
                    } while ((junkLength == 0) && (!flushDone));
                    if (flushDone) {
                        break;
                    }
                    int readCount = 0;
                    // The buffer is sized from available() and filled by one read. That read may
                    // return fewer bytes, and the shortfall is only logged.
                    if ((junkLength > 0) && !flushDone) {
                        readCount = 0;
                        byte[] junkData = new byte[junkLength];
                        synchronized (junkStream) {
                            readCount = junkStream.read(junkData);
                        }
                        if (help) {
                            Log.i(TAG, "Something Junk is Available.......: " + junkLength
                                    + ", and read: " + readCount);
                        }
                    }

                    SystemClock.sleep(15);
                }
            } catch (Exception e) {
                if (help) {
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                }
                flushDone = true;
                e.printStackTrace();
            }

            super.run();
        }
    }

    /**
     * Starts the drain thread first and then arms a one-shot timer for flushTimeoutMs. Any
     * exception here is swallowed, and flushDone keeps whatever value it had.
     */
    private void startFlushThread() {
        try {
            flushThread = new JunkFlushThread();
            flushThread.start();
            flushTimer = new Timer();
            flushTask = createFlushTimeoutTask();
            flushTimer.schedule(flushTask, flushTimeoutMs);
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Tears down after a drain: it interrupts the thread if the timer has not already cleared it,
     * cancels the timer and sets flushDone. Exceptions are ignored, such as a null timer when this
     * runs a second time.
     */
    private void stopFlushThread() {
        try {
            if (flushThread != null) {
                flushThread.interrupt();
            }
            flushThread = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            flushDone = true;
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Blocking drain of stale input. It stores the stream, clears flushDone, starts the thread and
     * the timer, then sleeps in 25 ms steps until the timer or the thread's catch block sets
     * flushDone. With the 300 ms timeout the call takes roughly 300 to 325 ms, plus the final 10
     * ms.
     */
    private void flushJunkData(InputStream junkStream) {
        try {
            this.junkStream = junkStream;
            if (help) {
                Log.i(TAG, "FlushJunkData");
            }
            // Must be cleared before the thread starts; otherwise a true value left by an earlier
            // drain would make the thread and this wait loop exit at once.
            flushDone = false;
            startFlushThread();

            do {
                SystemClock.sleep(25);
            } while (flushDone == false);
            stopFlushThread();
            stopFlushThread();
            SystemClock.sleep(10);
            if (help) {
                Log.i(TAG, "Junk Over ......!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps currentMode to its int code. INVALID_MODE matches no case and keeps MODE_INVALID (-25).
     */
    int getCurrentModeCode() {
        int modeCode = MODE_INVALID;
        switch (currentMode) {
            case PRINTER_MAG_MODE:
                modeCode = MODE_PRINTER_MAG;
                break;
            case FPS_MODE:
                modeCode = MODE_FPS;
                break;
            case PRIMARY_SMARTCARD_MODE:
                modeCode = MODE_PRIMARY_SMARTCARD;
                break;
            case SECONDARY_SMARTCARD_MODE:
                modeCode = MODE_SECONDARY_SMARTCARD;
                break;
            case SERIAL_PORT_1_MODE:
                modeCode = MODE_SERIAL_PORT_1;
                break;
            case SERIAL_PORT_2_MODE:
                modeCode = MODE_SERIAL_PORT_2;
                break;
        }
        return modeCode;
    }

    /**
     * Switches the device to the peripheral for modeCode and returns SUCCESS, FAILURE or
     * NOT_SUPPORTED. It drains input, checks the current mode and the feature flag, writes a
     * five-byte command, then waits for a reply whose status byte equals -128 (0x80) before it
     * updates currentMode. The method is synchronized, so two switches on one instance never
     * overlap.
     */
    synchronized int changeMode(int modeCode, OutputStream outStream, InputStream responseStream) {

        byte[] cmd = null;
        int readLen = 0;
        byte[] response = null;
        // Command frames for the three modes that have no static constant; like the constants,
        // each is written exactly as declared.
        final byte secondarySmartcardModeCmd[] = {-118, -55, -108, 4, 89};
        final byte serialPort2ModeCmd[] = {-118, -55, -112, 4, 93};
        final byte serialPort1ModeCmd[] = {-118, -55, -106, 4, 91};

        if (help) {
            Log.d(TAG, "iModeChange From " + currentMode.name());
        }
        if (help) {
            // Converts the code to a name through the enum ordinal: code 3 gives values()[3],
            // which is PRIMARY_SMARTCARD_MODE. This runs only when help is true.
            Log.d(TAG, "iModeChange to " + DeviceMode.values()[modeCode]);
        }

        // The drain runs before any check, so even a call that returns early for an active or
        // unsupported mode pays the drain time.
        flushJunkData(responseStream);

        switch (modeCode) {
            // For printer mode the feature check comes before the current-mode check, so with
            // printerEnabled false it returns NOT_SUPPORTED even when already in printer mode.
            // Every other mode checks the current mode first.
            case MODE_PRINTER_MAG: {
                if (!isPrinterEnabled()) {
                    return NOT_SUPPORTED;//-52
                }
                if (currentMode == DeviceMode.PRINTER_MAG_MODE) {
                    return SUCCESS;
                }
                cmd = CMD_PRINTER_MODE;
                break;
            }
            case MODE_FPS: {
                if (currentMode == DeviceMode.FPS_MODE) {
                    return SUCCESS;
                }
                if (!isFpsEnabled()) {
                    return NOT_SUPPORTED;
                }
                cmd = CMD_FPS_MODE;
                break;
            }
            case MODE_PRIMARY_SMARTCARD: {
                if (currentMode == DeviceMode.PRIMARY_SMARTCARD_MODE) {
                    return SUCCESS;
                }
                if (!isPrimarySmartcardEnabled()) {
                    return NOT_SUPPORTED;
                }
                cmd = CMD_PRIMARY_SMARTCARD_MODE;
                break;
            }
            case MODE_SECONDARY_SMARTCARD: {
                if (currentMode == DeviceMode.SECONDARY_SMARTCARD_MODE) {
                    return SUCCESS;
                }
                if (!isSecondarySmartcardEnabled()) {
                    return NOT_SUPPORTED;
                }
                cmd = secondarySmartcardModeCmd;
                break;
            }
            case MODE_SERIAL_PORT_1: {
                if (currentMode == DeviceMode.SERIAL_PORT_1_MODE) {
                    return SUCCESS;
                }
                if (!isSerialPortEnabled()) {
                    return NOT_SUPPORTED;
                }
                cmd = serialPort1ModeCmd;
                break;
            }
            case MODE_SERIAL_PORT_2: {
                if (currentMode == DeviceMode.SERIAL_PORT_2_MODE) {
                    return SUCCESS;
                }
                if (!isSerialPortEnabled()) {
                    return NOT_SUPPORTED;
                }
                cmd = serialPort2ModeCmd;
                break;
            }
            // Codes outside 1 to 6 return FAILURE without touching the device.
            default: {
                return FAILURE;
            }
        }

        // Reply buffer of 8192 bytes; the single read below fills only what is available at that
        // moment.
        response = new byte[8192];
        try {
            // The timeout flag is static and shared, so it must be cleared before the timer is
            // armed; a true value left by an earlier call would otherwise end the wait at once.
            responseTimedOut = false;
            outStream.flush();
            // A short pause after flushing output, so pending bytes leave before the mode command
            // is written.
            SystemClock.sleep(20);

            if (help) {
                Log.d(TAG, "Mode change  command: " + HexString.bufferToHex(cmd));
            }
            outStream.write(cmd);

            // The response-stream lock is held through the settle delay, the wait and the read, so
            // neither the flush thread nor another command on the same stream can consume the
            // reply.
            synchronized (responseStream) {
                // FPS mode gets 2500 ms to settle and the others 200 ms, before the 3000 ms reply
                // timer starts; a silent FPS switch therefore takes about 5.5 s to fail.
                if (modeCode == MODE_FPS) {
                    SystemClock.sleep(2500);
                } else {
                    SystemClock.sleep(200);
                }
                startResponseTimeout(3000);
                // Busy-polls available() without sleeping until data arrives or the timer sets
                // responseTimedOut.
                do {
                    if (responseTimedOut) {
                        cancelResponseTimeout();
                        if (help) {
                            Log.d(TAG, "Mode Change No Response ");
                        }
                        // A missing reply counts as success only for printer mode, which is then
                        // recorded as current. Every other mode fails and leaves currentMode
                        // unchanged.
                        if (modeCode == MODE_PRINTER_MAG) {
                            currentMode = DeviceMode.PRINTER_MAG_MODE;
                            if (help) {
                                Log.d(TAG, "check current mode command: 1 " + currentMode);
                            }
                            return SUCCESS;
                        } else {
                            return FAILURE;
                        }
                    }
                } while (responseStream.available() <= 0);

                cancelResponseTimeout();
                // One read only; bytes that arrive after it are left for the next drain.
                readLen = responseStream.read(response);
                if (help && readLen > 0) {
                    Log.d(TAG, "Mode change resp: " + HexString.bufferToHex(response, 0, readLen));
                }
            }
        } catch (IOException e) {
            // An IOException from flush, write, available or read cancels the timer and returns
            // FAILURE with currentMode unchanged.
            cancelResponseTimeout();
            e.printStackTrace();
            if (help) {
                Log.d(TAG, "Mode change Exception is Generated.....!");
            }
            return FAILURE; // -1
        }

        boolean status = false;
        // Serial port modes carry the status in the first reply byte and other modes in the last
        // byte read; for a 4-byte reply the check reads response[3].
        if ((modeCode == MODE_SERIAL_PORT_1) || (modeCode == MODE_SERIAL_PORT_2)) {
            status = (response[0] == -128);
        } else {
            status = response[readLen - 1] == -128;
        }

        // A reply without the 0x80 status leaves currentMode as it was, so a later call sends the
        // command again.
        if (!status) {
            //No status came back
            return FAILURE;
        }

        // The new mode is recorded only after a confirmed status.
        switch (modeCode) {
            case MODE_PRINTER_MAG: {
                currentMode = DeviceMode.PRINTER_MAG_MODE;
                if (help) {
                    Log.d(TAG, "check current mode command: 1 " + currentMode);
                }
                break;
            }
            case MODE_FPS: {
                currentMode = DeviceMode.FPS_MODE;
                if (help) {
                    Log.d(TAG, "check current mode command: 2 " + currentMode);
                }
                break;
            }
            case MODE_PRIMARY_SMARTCARD: {
                currentMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
                primarySmartcardActive = true;
                secondarySmartcardActive = false;
                if (help) {
                    Log.d(TAG, "check current mode command: 3 " + currentMode);
                }
                break;
            }
            case MODE_SECONDARY_SMARTCARD: {
                currentMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
                primarySmartcardActive = false;
                secondarySmartcardActive = true;
                if (help) {
                    Log.d(TAG, "check current mode command: 4 " + currentMode);
                }
                break;
            }
            case MODE_SERIAL_PORT_1: {
                currentMode = DeviceMode.SERIAL_PORT_1_MODE;
                if (help) {
                    Log.d(TAG, "check current mode command: 5 " + currentMode);
                }
                break;
            }
            case MODE_SERIAL_PORT_2: {
                currentMode = DeviceMode.SERIAL_PORT_2_MODE;
                if (help) {
                    Log.d(TAG, "check current mode command: 6 " + currentMode);
                }
                break;
            }
        }
        return SUCCESS;
    }


    /**
     * Constant order matters: ordinals 1 to 6 must stay aligned with the MODE_ codes, because
     * changeMode's log converts a code with values()[code].
     */
    enum DeviceMode {
        INVALID_MODE,
        PRINTER_MAG_MODE,
        FPS_MODE,
        PRIMARY_SMARTCARD_MODE,
        SECONDARY_SMARTCARD_MODE,
        SERIAL_PORT_1_MODE,
        SERIAL_PORT_2_MODE
    }

    /**
     * Fixed command frames written as declared by changeMode, the reset helpers and the connection
     * check; the reset frame has three bytes and the mode frames five.
     */
    private static final byte CMD_PRIMARY_SMARTCARD_MODE[] = {-118, -55, -109, 4, 94};
    private static final byte CMD_FPS_MODE[] = {-118, -55, -111, 4, 92};
    private static final byte CMD_PRINTER_MODE[] = {-118, -55, -110, 4, 95};
    private static final byte CMD_RESET[] = {-118, -56, 4};
    /**
     * The timer and the timeout flag are static, so all Setup instances share one pending timeout,
     * while the task reference belongs to each instance.
     */
    private static Timer responseTimer;
    private TimerTask responseTask;
    private long responseTimeoutMs;

    {
        responseTimeoutMs = 3000;
    }

    /**
     * Set by the timer task and read in the busy-wait loops; it is volatile so the polling thread
     * sees the change.
     */
    private static volatile boolean responseTimedOut = false;

    /**
     * Writes cmd and, when responseExpected is true, waits up to 3000 ms for data and returns the
     * bytes read, at most 25. Otherwise it checks the loop once, pauses and returns null. A
     * timeout or any exception also yields null.
     */
    private synchronized byte[] sendCommand(byte[] cmd, OutputStream outStream, InputStream responseStream, boolean responseExpected) {

        byte readBuffer[] = new byte[25];
        int readLen = 0;
        try {

            if (help) {
                Log.d(TAG, "Command is " + HexString.bufferToHex(cmd));
            }

            responseTimedOut = false;
            outStream.flush();
            // Pause after flushing. The timer below is armed before the write, so time spent
            // writing counts against the timeout.
            SystemClock.sleep(50);

            // The timeout is 1500 ms when no reply is awaited and 3000 ms when one is.
            long timeout = 1500;
            if (responseExpected) {
                timeout = 3000;
            }
            startResponseTimeout(timeout);
            outStream.write(cmd);

            synchronized (responseStream) {
                // With responseExpected false the loop condition fails after the first pass, so
                // the loop only catches a timeout that has already fired.
                do {
                    if (responseTimedOut) {
                        cancelResponseTimeout();
                        if (help) {
                            Log.d(TAG, "No Response ");
                        }
                        return null;
                    }
                } while (responseExpected == true && responseStream.available() <= 0);

                cancelResponseTimeout();
                // A fixed 500 ms pause after the wait and before the read gives the rest of a
                // reply time to arrive.
                SystemClock.sleep(500);

                if (responseExpected)
                    readLen = responseStream.read(readBuffer);
            }

            if (readLen > 0 && responseExpected) {
                // Another 1000 ms pause after a non-empty reply, so a successful exchange takes at
                // least 1.5 s beyond the wait.
                SystemClock.sleep(1000);
                if (help) {
                    Log.d(TAG, "Response is : " + readLen + " : " + HexString.bufferToHex(readBuffer, 0, readLen));
                }
            } else {
                if (help) {
                    Log.d(TAG, "Response is not Expected");
                }
            }

        } catch (Exception e) {
            cancelResponseTimeout();
            if (help) {
                Log.e(TAG, "sendrecv Exception Generated : " + e);
                e.printStackTrace();
            }
            return null;
        }

        if (responseExpected) {
            // The round trip through hex copies exactly readLen bytes into a new array: a 4-byte
            // reply in the 25-byte buffer comes back as a 4-element array.
            return HexString.hexToBuffer(HexString.bufferToHex(readBuffer, 0, readLen));
        } else {
            return null;
        }
    }

    /**
     * The timer task raises the shared flag and tears down its own timer. The waiting thread's
     * later cancelResponseTimeout then finds a null timer, and the catch block absorbs that.
     */
    private TimerTask createResponseTimeoutTask() {
        return new TimerTask() {
            public void run() {
                if (help) {
                    Log.d(TAG, "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
                }
                responseTimedOut = true;
                cancelResponseTimeout();
            }
        };
    }

    /**
     * Each call creates a new Timer, which has its own background thread, and schedules a single
     * run after duration milliseconds.
     */
    private void startResponseTimeout(long duration) {
        try {
            responseTimer = new Timer();
            responseTask = createResponseTimeoutTask();
            if (help) {
                Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
            }
            responseTimer.schedule(responseTask, duration);
        } catch (Exception e) {
            // Dont care. JUst don't bother
        }
    }

    /**
     * Cancels and drops the current timer. Both the waiting thread and the timer task call it, so
     * it tolerates a timer that is already null.
     */
    private void cancelResponseTimeout() {
        try {
            responseTimer.cancel();
            responseTask = null;
            responseTimer = null;
            if (help) {
                Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
            }
        } catch (Exception e) {
            // Dont care. JUst don't bother
        }
    }

    /**
     * DEMO_NOTICE is shown whenever activation falls back to demo mode, either through an improper
     * license or through an exception.
     */
    private static final String DEMO_NOTICE = "The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Northwind Devices Inc.";
    private static final String SDK_TITLE = "Prowess SDK";
    private static final String DEMO_ACTIVATION_NOTICE = "This License is a Demo Version of Prowess SDK\nPartially Activated";
    private static final String FULL_VERSION_NOTICE = "This is a Full Version of Prowess SDK";
    private static final String ILLEGAL_VERSION_NOTICE = "This is an Illegal Version of Prowess SDK and is Inactivated";
    private static final String VERSION = "0.04 ";
    /**
     * Global debug switch. Every debug log and stack trace in this class depends on it, apart from
     * a few Log.e and Log.i calls during activation.
     */
    static volatile boolean help = false;

    /**
     * Starts false. Activation sets it true for demo, full and improper licenses and false for a
     * device-list license; in that last case verifyDevice must match the device name before it
     * turns true.
     */
    private boolean deviceVerified = false;

    boolean isDeviceVerified() {
        return deviceVerified;
    }

    void setDeviceVerified(boolean deviceVerified) {
        this.deviceVerified = deviceVerified;
    }

    private InputStream responseStream = null;
    private static String deviceInfo = "";

    enum LicenseMode {
        DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
    }

    LicenseMode licenseMode = LicenseMode.DEMO_MODE;

    LicenseMode getLicenseMode() {
        return licenseMode;
    }

    void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    String[] deviceList = new String[0];
    private static final int IV_LENGTH = 16;

    /**
     * Passed to decryptLicense. Its byte length must be a valid AES key size, or the cipher init
     * throws and activation takes its demo fallback.
     */
    private static  String licenseKey = "YOUR_LICENSE_KEY";

    private String statusText = "";
    /**
     * Guards against repeat activation: once it is true, blActivateLibrary returns true at once.
     * Both demo and full outcomes set it.
     */
    private volatile boolean libraryActivated = false;

    /**
     * Reports the full-version flag, so a demo activation reads as not activated here.
     */
    public boolean isLibActivated() {
            return isFullVersion();
    }


    Context context;
    int rawFileId;

    /**
     * Clears the reset and activation markers, so each new instance starts unlicensed and unreset.
     */
    public Setup() throws Exception{
        resetDone = false;
        libraryActivated = false;
        if (libraryActivated) {
            throw new Exception();
        }
    }


    /**
     * Checks the connected device against the license lines. It returns SUCCESS at once if already
     * verified, FAILURE for a null stream, NOT_SUPPORTED when the switch to printer mode fails, -1
     * on an I/O error, and otherwise SUCCESS or FAILURE depending on whether the reported name
     * matches a line.
     */
    synchronized int verifyDevice(String verifyTag, OutputStream outStream, InputStream responseStream) {

        if (isDeviceVerified()) {
            return SUCCESS;
        }
        if (responseStream == null || outStream == null) {
            return FAILURE;
        }

        // The stream is kept for later use. Printer mode is forced below because the identity
        // query is sent in that mode.
        this.responseStream = responseStream;

        int mode = getCurrentModeCode();
        if (mode != MODE_PRINTER_MAG) {
            if (changeMode(MODE_PRINTER_MAG, outStream, responseStream) != SUCCESS) {
                return NOT_SUPPORTED;
            }
        }

        byte cmd[] = {-118, -51, -103, 4};
        byte tempResponse[] = new byte[30];
        int readLen = 0;
        String resp = "";

        try {
            // Flushes, writes the query, then waits a fixed second without timeout polling; the
            // single read that follows may block until data arrives, since available() is not
            // checked.
            outStream.flush();
            SystemClock.sleep(100);
            outStream.write(cmd);
            SystemClock.sleep(1000);


            synchronized (responseStream) {
                readLen = responseStream.read(tempResponse);
            }
            if (help) {
                Log.d(TAG, "Response 1 is " + HexString.bufferToHex(tempResponse, 0, readLen));
            }

            byte response[] = new byte[30];
            // Skips the first 3 reply bytes and takes the next 20 as text. The array is 30 long,
            // so 10 zero bytes follow, and trim removes them along with any spaces.
            System.arraycopy(tempResponse, 3, response, 0, 20);
            if (help) {
                Log.d(TAG, "Response 2 is " + HexString.bufferToHex(response));
            }

            resp = new String(response);
            if (help) {
                Log.d(TAG, "Response 3 is " + resp.trim());
            }

            resp = resp.trim();
            // Keeps only the text after the first colon: a reply of "NAME:AB12" gives "AB12". With
            // no colon, indexOf returns -1, so the substring starts at 0 and the whole string is
            // kept.
            resp = resp.substring(resp.indexOf(":") + 1);


        } catch (IOException e) {
            if (help) {
                Log.d(TAG, "Exception Generated...!");
            }
            e.printStackTrace();
            return -1;
        }

        String deviceNames[] = deviceList;
        if (help) {
            Log.d(TAG, ">>>> The device is : " + resp);
        }

        boolean found = false;
        // Exact, case-sensitive comparison with each trimmed license line; the first match
        // verifies the device and ends the loop.
        for (int i = 0; i < deviceNames.length; i++) {
            if (!resp.equals(deviceNames[i].trim())) {
                continue;
            }
            found = true;
            setDeviceVerified(true);
            if (help) {
                Log.d(TAG, "The impress device " + deviceNames[i] + " is verified");
            }
            break;
        }
        if (found) {
            if (help) {
                Log.d(TAG, "The impress device " + resp + " is verified");
            }
            setDeviceVerified(true);
            return SUCCESS;
        } else {
            if (help) {
                Log.d(TAG, "The impress device " + resp + " is NOT verified");
            }
            return FAILURE;
        }
    }

    /**
     * Decrypts the license. The first 16 bytes are the IV and the rest is AES in CFB8 mode without
     * padding, decoded to text with the platform charset and split on newlines. Each of the first
     * 8 lines loses everything up to and including its first colon and is trimmed, so "Version:
     * 0.04" becomes "0.04"; later lines come back unchanged.
     */
    private static String[] decryptLicense(InputStream encodedStream, String key) throws Exception {
        String[] singleLib = null;
        byte main_iv[] = new byte[16];
        // The IV comes from the start of the stream, and the cipher stream then reads on from the
        // byte after it.
        encodedStream.read(main_iv);
        if (help) {
            Log.d(TAG, ">>> Decrypting");
        }
        Cipher mcipher = Cipher.getInstance("AES/CFB8/NoPadding");
        SecretKeySpec mkeySpec = new SecretKeySpec(key.getBytes(), "AES");
        mcipher.init(Cipher.DECRYPT_MODE, mkeySpec, new IvParameterSpec(main_iv));
        CipherInputStream cipherInputStream = new CipherInputStream(encodedStream, mcipher);

        int i = 0;
        byte[] buf = new byte[1024];
        int read = 0;
        StringBuffer outputString = new StringBuffer();
        // Each chunk is turned into a String on its own, and read returns -1 at the end of the
        // stream, which ends the loop.
        while ((read = cipherInputStream.read(buf)) >= 0) {
            outputString = outputString.append(new String(buf, 0, read));

        }
        String library = outputString.toString();
        if (help) {
            Log.d(TAG, "Decoded Data : \n" + library);
        }

        singleLib = library.split("\n");
        if (help) {
            Log.d(TAG, "Decoded Data Lines: " + singleLib.length);
        }

        for (int i_single = 0; i_single < singleLib.length; i_single++) {
            // Only the first 8 lines are labelled header fields. Lines from index 8 on keep their
            // text as is, though verifyDevice trims them when it compares.
            if (i_single < 8) {
                singleLib[i_single] = singleLib[i_single].substring(singleLib[i_single].indexOf(":") + 1).trim();
            }
            if (help) {
                Log.d(TAG, "Data i : " + (i_single + 1) + " : " + singleLib[i_single].trim());
            }

        }

        if (help) {
            Log.d(TAG, ">>> Decrypting Over " + singleLib.length);
        }
        return singleLib;

    }


    /**
     * The reset, re-initialization and connection-check helpers store the streams here, and the
     * getters hand them out.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean cardReaderReady = false;

    InputStream getInputStream() {
        return inputStream;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    OutputStream getOutputStream() {
        return outputStream;
    }

    void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    boolean isCardReaderReady() {
        return cardReaderReady;
    }

    void setCardReaderReady(boolean smartCardReady) {
        this.cardReaderReady = smartCardReady;
    }
    boolean fpsReady = false;

    boolean isFpsReady() {
        return fpsReady;
    }

    void setFpsReady(boolean scannerReady) {
        this.fpsReady = scannerReady;
    }

    boolean allFeaturesEnabled = false;

    boolean isAllFeaturesEnabled() {
        return allFeaturesEnabled;
    }

    /**
     * Turning this on marks every ready flag true. Passing false only records the flag and leaves
     * the ready flags as they are.
     */
    void setAllFeaturesEnabled(boolean allFeaturesEnabled) {
        this.allFeaturesEnabled = allFeaturesEnabled;
        if (allFeaturesEnabled) {
            printerReady = true;
            magneticReady = true;
            barcodeReady = true;
            gpsReady = true;
            contactlessReady = true;
            serialPortReady = true;
            scannerReady = true;
        }
    }



    boolean printerReady = false;
    boolean magneticReady = false;
    boolean barcodeReady = false;
    boolean gpsReady = false;
    boolean contactlessReady = false;
    boolean serialPortReady = false;
    boolean scannerReady = false;

    boolean isPrinterReady() {
        return printerReady;
    }

    void setPrinterReady(boolean printerReady) {
        this.printerReady = printerReady;
    }

    boolean isMagneticReady() {
        return magneticReady;
    }

    void setMagneticReady(boolean magneticReady) {
        this.magneticReady = magneticReady;
    }

    boolean isBarcodeReady() {
        return barcodeReady;
    }

    void setBarcodeReady(boolean barcodeReady) {
        this.barcodeReady = barcodeReady;
    }

    boolean isScannerReady() {
        return scannerReady;
    }

    void setScannerReady(boolean scannerReady) {
        this.scannerReady = scannerReady;
    }

    boolean isGpsReady() {
        return gpsReady;
    }

    void setGpsReady(boolean gpsReady) {
        this.gpsReady = gpsReady;
    }

    boolean isContactlessReady() {
        return contactlessReady;
    }

    void setContactlessReady(boolean contactlessReady) {
        this.contactlessReady = contactlessReady;
    }


    boolean isSerialPortReady() {
        return serialPortReady;
    }

    void setSerialPortReady(boolean serialPortReady) {
        this.serialPortReady = serialPortReady;
    }



    /**
     * Lets sendResetSequence run only once per instance; resetDeviceStreams ignores it and sets it
     * after each of its resets.
     */
    private boolean resetDone = false;

    boolean isResetDone() {
        return resetDone;
    }

    void setResetDone(boolean resetDone) {
        this.resetDone = resetDone;
    }

    /**
     * One-time reset: a printer mode command with no reply awaited, 500 ms, a reset command
     * awaiting up to 3000 ms, then 1500 ms. After that the device is taken to be in printer mode
     * whether or not it answered. Unlike resetDeviceStreams, it does not drain input first.
     */
    void sendResetSequence(OutputStream outStream, InputStream responseStream) {
        if (isResetDone()) {
            return;
        }

        if (help) {
            Log.d(TAG, "Resetting");
        }

        byte[] response = sendCommand(CMD_PRINTER_MODE, outStream, responseStream, false);
        if (response != null) {
            if (help) {
                Log.d(TAG, "Printer Mode: "
                        + HexString.bufferToHex(response));
            }
        }

        SystemClock.sleep(500);

        response = sendCommand(CMD_RESET, outStream, responseStream, true);
        if (response != null) {
            if (help) {
                Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(response));
            }
        }
        SystemClock.sleep(1500);

        setResetDone(true);
        if (help) {
            Log.d(TAG, "Device is Reset");
        }

        // Recorded without checking the reset reply, so a later changeMode to printer mode returns
        // SUCCESS without sending a command.
        currentMode = DeviceMode.PRINTER_MAG_MODE;
    }

    /**
     * Sends the printer mode and reset commands to the device and sets the
     * current mode to printer/magnetic card mode.
     *
     * @param outSt - should be non null
     * @param inSt  - should be non null
     * @return SUCCESS (10), FAILURE (-1) on an exception,
     * PARAM_ERROR (-3) if a stream is null,
     * ILLEGAL_LIBRARY (-50) or DEMO_VERSION (-51) if the library is not fully activated
     */

    public int iResetDevice(OutputStream outSt, InputStream inSt) {

        if (help) {
            Log.d(TAG, "iResetDevice");
        }
        // The licence checks come first, so an unactivated or demo library returns before the
        // streams are checked for null.
        if (!isLibraryLegal()) {
            return ILLEGAL_LIBRARY; //-50;
        }
        if (!isFullVersion()) {
            return DEMO_VERSION;// -51
        }
        return resetDeviceStreams(outSt, inSt);
    }

    /**
     * Resets every time, whatever resetDone says. It stores the streams, enables all ready flags,
     * drains stale input, sends printer mode and reset with the same delays as sendResetSequence,
     * and records printer mode. A missing reset reply still yields SUCCESS; only an exception
     * gives FAILURE.
     */
    private int resetDeviceStreams(OutputStream outStream, InputStream responseStream) {
        byte resetResponse[] = null;
        byte[] response = null;

        try {

            // The null check comes before the streams are stored, so a bad call leaves the earlier
            // streams in place.
            if (outStream == null || responseStream == null) {
                return PARAM_ERROR; // -3
            }
            setInputStream(responseStream);
            setOutputStream(outStream);
            setAllFeaturesEnabled(true);

            flushJunkData(responseStream);

            response = sendCommand(CMD_PRINTER_MODE, outStream, responseStream, false);
            if (response != null) {
                if (help) {
                    Log.d(TAG, "Sending Printer Mode: "
                            + HexString.bufferToHex(response));
                }
            }

            SystemClock.sleep(500);

            resetResponse = sendCommand(CMD_RESET, outStream, responseStream, true);
            if (resetResponse != null) {
                if (help) {
                    Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(resetResponse));
                }
            }
            SystemClock.sleep(1500);

            setResetDone(true);

            if (help) {
                Log.d(TAG, "Device MODE is Reset");
            }

            currentMode = DeviceMode.PRINTER_MAG_MODE;

            return SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return FAILURE; // -1
    }

    /**
     * Takes over the given streams, flushes pending data and switches the
     * device to printer/magnetic card mode without resetting it.
     *
     * @param outSt - should be non null
     * @param inSt  - should be non null
     * @return SUCCESS (10), FAILURE (-1) on an exception,
     * PARAM_ERROR (-3) if a stream is null,
     * ILLEGAL_LIBRARY (-50) or DEMO_VERSION (-51) if the library is not fully activated
     */
    public int iReInitializeStreams(OutputStream outSt, InputStream inSt) {
        if (help) {
            Log.d(TAG, "iReInitializeStreams");
        }
        if (!isLibraryLegal()) {
            return ILLEGAL_LIBRARY; //-50;
        }
        if (!isFullVersion()) {
            return DEMO_VERSION;// -51
        }
        return reinitializeStreamsInternal(outSt, inSt);
    }

    /**
     * Works like resetDeviceStreams without the reset command. After draining, it only writes
     * printer mode, waits 1000 ms and records printer mode, so it returns SUCCESS whenever no
     * exception occurs.
     */
    private int reinitializeStreamsInternal(OutputStream outStream, InputStream responseStream) {
        byte[] response;

        try {

            if (outStream == null || responseStream == null) {
                return PARAM_ERROR; // -3
            }

            setInputStream(responseStream);
            setOutputStream(outStream);
            setAllFeaturesEnabled(true);

            flushJunkData(responseStream);

            response = sendCommand(CMD_PRINTER_MODE, outStream, responseStream, false);
            if (response != null) {
                if (help) {
                    Log.d(TAG, "Sending Printer Mode: "
                            + HexString.bufferToHex(response));
                }
            }

            SystemClock.sleep(1000);

            currentMode = DeviceMode.PRINTER_MAG_MODE;

            return SUCCESS; // 10

        } catch (Exception e) {
            e.printStackTrace();
        }
        return FAILURE; // -1
    }


    /**
     * Checks whether the device answers by sending the FPS mode command and then
     * switching back to printer/magnetic card mode.
     *
     * @param outSt - should be non null
     * @param inSt  - should be non null
     * @return SUCCESS (10) if the device answered, FAILURE (-1) if no response came,
     * PARAM_ERROR (-3) if a stream is null,
     * ILLEGAL_LIBRARY (-50) or DEMO_VERSION (-51) if the library is not fully activated
     */
    public int iIsDeviceConnected(OutputStream outSt, InputStream inSt) {
        if (help) {
            Log.d(TAG, "iReInitializeStreams");
        }
        if (!isLibraryLegal()) {
            return ILLEGAL_LIBRARY; //-50;
        }
        if (!isFullVersion()) {
            return DEMO_VERSION;// -51
        }
        return checkDeviceConnected(outSt, inSt);
    }
    /**
     * Probes the device by sending FPS mode and waiting up to 3000 ms for any reply. No reply
     * gives FAILURE and leaves currentMode untouched. A reply leads to a printer mode command
     * whose own reply is not checked, and currentMode becomes printer mode.
     */
    private int checkDeviceConnected(OutputStream outStream, InputStream responseStream) {

        try {

            if (outStream == null || responseStream == null) {
                return PARAM_ERROR; // -3
            }

            setInputStream(responseStream);
            setOutputStream(outStream);
            setAllFeaturesEnabled(true);

            flushJunkData(responseStream);

            if (help) {
                Log.d(TAG, "Sending Fps Mode: " + HexString.bufferToHex(CMD_FPS_MODE));
            }

            // The 1000 ms pause follows whatever sendCommand returned and comes before the reply
            // is inspected.
            byte[] fpsResponse = sendCommand(CMD_FPS_MODE, outStream, responseStream, true);
            SystemClock.sleep(1000);
            if (fpsResponse != null) {
                if (help) {
                    Log.d(TAG, "Response SCR Mode: " + HexString.bufferToHex(fpsResponse));
                }

                byte[] response2 = sendCommand(CMD_PRINTER_MODE, outStream, responseStream, true);
                if (response2 != null) {
                    if (help) {
                        Log.d(TAG, "Response Prn Mode: " + HexString.bufferToHex(response2));
                    }
                }
                currentMode = DeviceMode.PRINTER_MAG_MODE;
            } else {
                if (help) {
                    Log.e(TAG, "Response SCR Mode Not Received ");
                }
                return FAILURE; // -1
            }
            return SUCCESS; // 10
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FAILURE; // -1
    }

    /**
     * Activates the library from a raw license resource.
     */
    public boolean blActivateLibrary(Context context, int iRawFileId) {
        // Opens the raw resource and passes the stream to the stream overload, which puts one more
        // call frame between the caller and the stack check.
        return blActivateLibrary(context, context.getResources().openRawResource(iRawFileId));
    }

    /**
     * Activates the library from an encrypted license stream. Must be called from onCreate.
     * A license file at Prowess/ExtLicense on external storage takes precedence.
     */
    public boolean blActivateLibrary(Context context, InputStream licenseStreamIn) {

        // The context is stored even when activation has already run, and the dialogs use it.
        this.context = context;
        if (libraryActivated) {
            return true;
        }


        try {

            BufferedInputStream bin;
            StackTraceElement[] st = null;
            // Caller check: the method name at stack depth 3 or 4 must contain onCreate, which
            // covers a direct call and one made through the raw-resource overload. Otherwise it
            // logs an error and returns false without touching any license flag.
            st = Thread.currentThread().getStackTrace();

            if (st[3].getMethodName().contains("onCreate") || st[4].getMethodName().contains("onCreate")) {
                if (help) {
                    Log.d(TAG, "onCreate Method Verified");
                }
            } else {
                Log.e(TAG, "Not in onCreate Method, Library is not Activated");
                return false;
            }

            // Only FileNotFoundException from the external file is caught here, which keeps the
            // supplied stream; other errors reach the outer catch and end in demo mode.
            InputStream licenseStream = licenseStreamIn;
            bin = new BufferedInputStream(licenseStream);
            String[] singleLib = null;
            try {
                File sdcard = Environment.getExternalStorageDirectory();
                //Get the text file
                if (help) {
                    Log.e(TAG, "Location : " + sdcard + "/Prowess/ExtLicense");
                }

                FileInputStream fin = new FileInputStream(sdcard + "/Prowess/ExtLicense");
                bin = new BufferedInputStream(fin);
                if (help) {
                    Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
                }

            } catch (FileNotFoundException e) {
                if (help) {
                    Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
                }
            }

            if (help) {
                Log.d(TAG, "Enq/Deq Just Started....!");
            }

            // A decryption failure throws into the outer catch, which activates demo mode.
            singleLib = decryptLicense(bin, licenseKey);
            deviceList = singleLib;

            if (help) {
                Log.d(TAG, "Setup 0 Library: " + singleLib[0]);
                Log.d(TAG, "Setup 1 Cutomer Name: " + singleLib[1]);
                Log.d(TAG, "Setup 2 Customer Address: " + singleLib[2]);
                Log.d(TAG, "Setup 3 Customer City: " + singleLib[3]);
                Log.d(TAG, "Setup 4 Status Alert Box: " + singleLib[4]);
                Log.d(TAG, "Setup 5 Demo/Full Versoin: " + singleLib[5]);
                Log.d(TAG, "Setup 6 Peripherals: " + singleLib[6]);
                Log.d(TAG, "Setup 7 Version: " + singleLib[7] + "\n");

            }


            boolean properLib = false, alertBox = true, demoFlag = false, fullFlag = false;
            String msg1 = "", msg2 = "";
            if (singleLib[0].equals("Prowess_LILLY_Licence")) {
                properLib = true;
                if (help) {
                    System.out.println("Proper Library");
                }
            } else {
                properLib = false;
            }
            if (!properLib) {
                if (help) {
                    Log.d(TAG, "Setup Improper License String");
                }
                setLibraryLegal(true);
                setFullVersion(false);
                setLicenseMode(LicenseMode.DEMO_MODE);
                setDeviceVerified(true);
                showAlertDialog(context, SDK_TITLE, DEMO_NOTICE);
                return false;
            }
            if (singleLib[4].equals("Dont_Disp_AlertBox")) {
                alertBox = false;
            }
            if (singleLib[5].equals("Demo_Version")) {
                demoFlag = true;
                setLicenseMode(LicenseMode.DEMO_MODE);
                setDeviceVerified(true);
            }
            if (singleLib[5].equals("Full_Version") || singleLib[5].equals("Device_List") || singleLib[5].equals("Validity")) {
                fullFlag = true;
                if (singleLib[5].equals("Full_Version")) {
                    setLicenseMode(LicenseMode.FULL_VERSION);
                    setDeviceVerified(true);
                } else if (singleLib[5].equals("Device_List")) {
                    setLicenseMode(LicenseMode.DEVICE_LIST);
                    // A device-list license clears deviceVerified, so verifyDevice has to match
                    // the device name before it passes.
                    setDeviceVerified(false);
                    msg1 = "Prowess SDK is Licensed to " + singleLib[1] + " " + singleLib[3];
                    if (!msg1.contains("Northwind")) {
                        msg1 += " Issued by Northwind Devices Inc. Springfield";
                    }
                    String devicename[] = singleLib;
                    msg2 += "\nLicensed to connect with below devices\n\n";
                    // Device names start at license line index 9; here the list is only logged.
                    for (int i = 9; i < devicename.length; i++) {

                        msg2 = msg2.concat(devicename[i].trim() + "\n");
                    }
                    Log.i(TAG, msg1);
                    Log.i(TAG, msg2);
                }
            }
            // The peripheral mask is a fixed string. If parsing it throws, all feature flags are
            // cleared and activation returns false, with the library marked legal but not full.
            if (!parsePeripherals("8FC7")) {
                setLibraryLegal(true);
                setFullVersion(false);
                return false;
            }
            String msg = "";
            msg2 = "";

            // Dialog text: demo licenses get the demo notice, the full kinds get only the header
            // line, and a license that is neither gets the illegal notice.
            if (alertBox) {
                String Cname = singleLib[1];
                String Ccity = singleLib[3];
                if (help) {
                    Log.d(TAG, "Setup Show Aleart Box");
                    Log.d(TAG, "Setup Name: " + Cname);
                    Log.d(TAG, "Setup City: " + Ccity);
                }
                msg2 += "Northwind Devices Inc. \n";
                if (demoFlag) {
                    msg = msg2 + "This License is a Demo Version of Prowess SDK\nPartially Activated";
                } else if (fullFlag) {
                    msg = msg2;
                } else {
                    msg = "This is an Illegal Version of Prowess SDK and is Inactivated";

                }

                if (help) {
                    Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
                }
                String deviceListMsg = "";
                msg1 = "";
                if (fullFlag) {
                    if (help) {
                        Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
                    }
                    if (singleLib[5].equals("Device_List")) {
                        setLicenseMode(LicenseMode.DEVICE_LIST);
                        int pos = 5;
                        if (help) {
                            Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
                        }
                        deviceListMsg += "Northwind Devices Inc. \n";
                        msg1 += "\nLicensed to connect with below devices\n\n";
                        for (int i = 9; i < singleLib.length; i++) {
                            msg1 = msg1.concat(singleLib[i].trim() + "\n");
                        }
                    }

                }
                // The title comes out as "Version: " followed by VERSION, because vers is empty.
                String vers = "";
                String version = "Version: " + vers + VERSION;
                // Device-list licenses show deviceListMsg, which holds the header line; every
                // other license shows msg, which is also logged.
                if (getLicenseMode() == LicenseMode.DEVICE_LIST) {
                    showInfoDialog(context, version, deviceListMsg);
                } else {
                    showInfoDialog(context, version, msg);
                    Log.i(TAG, msg);
                }

            }

            if (demoFlag & !fullFlag) {
                if (help) {
                    Log.d(TAG, "Setup Running in Demo Mode " + msg);
                }
                setLicenseMode(LicenseMode.DEMO_MODE);
                setDeviceVerified(true);
                setLibraryLegal(true);
                setFullVersion(false);
                if (help) {
                    Log.d(TAG, "Setup Hi.demo......... " + libraryLegal);
                }
            } else if (!fullFlag) {
                setLibraryLegal(true);
                setLicenseMode(LicenseMode.DEMO_MODE);
                setDeviceVerified(true);
                setFullVersion(false);
                if (help) {
                    Log.d(TAG, "Setup Improper Library1");
                }
                return false;
            } else {
                if (help) {
                    Log.d(TAG, "Setup Running in Full Mode " + msg);
                }
                setFullVersion(true);
                setLibraryLegal(true);
                if (help) {
                    Log.d(TAG, "Setup Hi.full......... " + fullVersion);
                }
            }
            // Reached by the demo and full outcomes; later calls then return true at once without
            // reading a license.
            libraryActivated = true;
            return true;
        } catch (Exception excpt) {
            // Any exception ends in demo mode with the peripheral mask applied and the demo alert
            // shown, and the method then returns false. Causes include a decryption error, a
            // license with too few lines, or a dialog error.
            setLibraryLegal(true);
            setFullVersion(false);
            setLicenseMode(LicenseMode.DEMO_MODE);
            parsePeripherals("8FC7");
            setDeviceVerified(true);
            String aboutMessage = DEMO_NOTICE;
            String aboutTitle = SDK_TITLE;
            showAlertDialog(context, aboutTitle, aboutMessage);
            if (help) {
                Log.d(TAG, "Setup Activation Exception");
                excpt.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Bits 0x01 to 0x80 of temp[1] map in order to FPS, primary smartcard, secondary smartcard,
     * GPS, contactless, barcode, printer/magnetic card and serial port. For "8FC7" the byte is
     * 0xC7, binary 1100 0111, which enables FPS, both smartcards, printer/magnetic card and serial
     * port but not GPS, contactless or barcode.
     */
    private boolean parsePeripherals(String peri) {

        try {
            if (help) {
                Log.d(TAG, "Setup Input: " + peri);
            }
            String stored = "Enabled Periphrals : \n";
            // The second byte is a bit mask of the enabled peripherals
            byte[] temp = HexString.hexToBuffer(peri);


            if ((temp[1] & 0x01) != 0) {
                stored += "FPS \n";
                fpsEnabled = true;
            }

            if ((temp[1] & 0x02) != 0) {
                stored += "Primary SmartCard \n";
                primarySmartcardEnabled = true;
            }

            if ((temp[1] & 0x04) != 0) {
                stored += "Secondary SmartCard \n";
                secondarySmartcardEnabled = true;
            }
            if ((temp[1] & 0x08) != 0) {
                stored += "GPS \n";
                gpsEnabled = true;
            }
            if ((temp[1] & 0x10) != 0) {
                stored += "ContactLess Card \n";
                contactlessEnabled = true;
            }
            if ((temp[1] & 0x20) != 0) {
                stored += "BarCode Scanner \n";
                barcodeEnabled = true;
            }
            if ((temp[1] & 0x40) != 0) {
                stored += "Printer and Magnetic Card \n";
                printerEnabled = true;
            }
            if ((temp[1] & 0x80) != 0) {
                stored += "Peripheral Serial Port \n";
                serialPortEnabled = true;
            }

            if (help) {
                Log.d(TAG, "Setup Dev: " + stored);
            }

        } catch (Exception e) {
            // On failure all eight flags are cleared together, including any set earlier in the
            // same call.
            serialPortEnabled = false;
            secondarySmartcardEnabled = false;
            primarySmartcardEnabled = false;
            printerEnabled = false;
            gpsEnabled = false;
            fpsEnabled = false;
            contactlessEnabled = false;
            barcodeEnabled = false;
            return false;
        }
        return true;
    }

    /**
     * Modal notice with a fixed icon decoded from PNG bytes embedded as hex. Because it is not
     * cancelable, only its OK button closes it.
     */
    private void showAlertDialog(Context context, String title, String message) {

        Bitmap b = null;
        byte[] imgByt = HexString.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");
        b = BitmapFactory.decodeByteArray(imgByt, 0, imgByt.length);


        BitmapDrawable myLogo = new BitmapDrawable(context.getResources(), b);
        // Use an Alert Builder to...
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(myLogo)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // and show it !!
        alert.show();

    }
    /**
     * Borderless information panel that closes itself: an image from a class resource named
     * support, a right-aligned title and left-aligned detail text, white on black inside a
     * ScrollView. A background thread dismisses it after 3000 ms, so the calling thread is not
     * held up.
     */
    private void showInfoDialog(Context context, String title, String detail) {
    Bitmap mybitmap=null;
        
            URL link = Setup.class.getResource("support");
            InputStream imageStream = null;

            try {
                // If the resource cannot be read, the IOException is printed and the image view
                // gets no bitmap, but the dialog still shows.
                imageStream = link.openStream();
                mybitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            } catch (IOException e) {
                if (help) {
                    Log.i(TAG, "Image 1 Error");
                }
                e.printStackTrace();
            }

        final Dialog dialog = new Dialog(context);
        // The window has no title bar; the title is drawn as a TextView inside the content
        // instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.setGravity(Gravity.CENTER_HORIZONTAL);
        mainView.setPadding(5, 5, 5, 5);
        mainView.setBackgroundColor(Color.BLACK);
        ScrollView scrlView = new ScrollView(context);
        scrlView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout imageLayout = new LinearLayout(context);
        imageLayout.setOrientation(LinearLayout.HORIZONTAL);
        imageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageLayout.setGravity(Gravity.LEFT);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setImageBitmap(mybitmap);
        // FIT_XY stretches the image to the full width of the layout.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(imageView);
        mainView.addView(imageLayout);

        // Title
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.setGravity(Gravity.RIGHT);
        titleLayout.setPadding(5, 5, 5, 5);
        TextView tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setText(title);
        tvTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titleLayout.addView(tvTitle);
        mainView.addView(titleLayout);

        // Description
        LinearLayout descLayout = new LinearLayout(context);
        descLayout.setOrientation(LinearLayout.HORIZONTAL);
        descLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        descLayout.setGravity(Gravity.LEFT);
        descLayout.setPadding(5, 5, 5, 5);
        TextView tvDesc = new TextView(context);
        tvDesc.setTextColor(Color.WHITE);
        tvDesc.setText(detail);

        tvDesc.setTextAppearance(context, android.R.style.TextAppearance_Medium);

        descLayout.addView(tvDesc);
        mainView.addView(descLayout);
        scrlView.addView(mainView);
        // The ScrollView lets a long device list scroll, with the image and title scrolling along
        // with it.
        dialog.setContentView(scrlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.show();
        // The auto-dismiss runs off the calling thread, and SystemClock.sleep keeps the full 3000
        // ms even if that thread is interrupted.
        new Thread() {
            public void run() {

                try {
                    if (help) {
                        Log.d(TAG, "Before Sleep 3000");
                    }

                    SystemClock.sleep(3000);
                    if (help) {
                        Log.d(TAG, "After Sleep 3000");
                    }
                    dialog.dismiss();
                    if (help) {
                        Log.d(TAG, "Is it done.....!....?");
                    }

                } catch (Exception e) {
                    if (help) {
                        Log.e(TAG, "Oops EXCEPTION ....!");
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }
}
