/*
 * Drives each FPS call against a Terminal through wrapped streams that can break the link once the
 * library writes a frame with a chosen signal byte. Most tests lay finger FINGER on the sensor,
 * build FPS on a full-version Setup, and compare what the calls give with Terminal.templateOf and
 * imageOf. Calls that a broken link must end run under withinAMinute, so a hang fails the test
 * instead of stalling the run. JUnit makes a fresh instance for each test, so a placed finger, a
 * refusal or a break holds only within one test.
 */
package com.melletec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class FpsTest {
	/**
	 * Each candidate list below holds 7 at most once, so a match has only one index.
	 */
	private static final int FINGER = 7;
	private final Terminal terminal = new Terminal("PRW:T100", "V1.2", 1, 75);
	/**
	 * No finger count and a 10 s timeout, both inside FpsConfig's ranges.
	 */
	private final FpsConfig config = new FpsConfig(0, 10);

	// The link to the terminal, which a test can break once a frame with a given signal byte is
	// written: that frame's write fails, the input ends, or every read throws. No frame has 0.
	private volatile int failWriteOf;
	private volatile int endInputAfter;
	private volatile int closeInputAfter;
	private volatile boolean ending;
	private volatile boolean ended;
	private volatile boolean closed;

	private final OutputStream toTerminal = new FilterOutputStream(terminal.getOutputStream()) {
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// A frame opens with STX (0x02) and its signal byte; any other write gets -1, which no
			// test sets.
			int signal = len > 1 && b[off] == 0x02 ? b[off + 1] : -1;
			// The throw comes before the bytes are passed on, so the terminal never sees this
			// frame.
			if (signal == failWriteOf) {
				throw new IOException("link lost");
			}
			out.write(b, off, len);
			// Both flags are set only after the frame has gone through, so the terminal still gets
			// it and answers; once set they stay set.
			ending |= signal == endInputAfter;
			closed |= signal == closeInputAfter;
		}
	};

	/** The library reads the sensor's frames a byte at a time. */
	private final InputStream fromTerminal = new FilterInputStream(terminal.getInputStream()) {
		@Override
		public int read() throws IOException {
			// From here on even the terminal's answer to the triggering frame can't be read.
			if (closed) {
				throw new IOException("Stream closed");
			}
			// Bytes already waiting are still delivered; the first read that finds none ends the
			// input for good.
			ended |= ending && in.available() == 0;
			return ended ? -1 : in.read();
		}
	};

	private FPS fps(Setup setup) throws Exception {
		// Every FPS built here shares the same wrappers, so a break set during a test applies to
		// each call after it.
		return new FPS(setup, toTerminal, fromTerminal);
	}

	/** The result of a call that a broken link must end; it fails if the call hangs. */
	private static <T> T withinAMinute(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread thread = new Thread(task);
		// A daemon thread can't keep the JVM alive if the call never returns.
		thread.setDaemon(true);
		thread.start();
		// After 60 s get throws TimeoutException and the test fails; an exception inside the call
		// comes out as ExecutionException.
		return task.get(60, TimeUnit.SECONDS);
	}

	private FPS fpsWithFinger(int finger) throws Exception {
		// The finger lies in place before any call, so the terminal sends its quality at once
		// instead of position frames.
		terminal.placeFinger(finger, Terminal.FINGER_OK);
		return fps(Activation.fullVersion());
	}

	/** A template as the captures give it: the 12-byte header with its length at bytes 10-11. */
	private static byte[] withHeader(byte[] minutiae) {
		byte[] template = new byte[12 + minutiae.length];
		// Little-endian length: 42 minutiae bytes give byte 10 = 42, byte 11 = 0, and a 54-byte
		// template.
		template[10] = (byte) minutiae.length;
		template[11] = (byte) (minutiae.length >> 8);
		System.arraycopy(minutiae, 0, template, 12, minutiae.length);
		return template;
	}

	private static byte[] inflate(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		byte[] out = new byte[64 * 48];
		// The raw image is 64 by 48 = 3072 bytes, so inflating exactly that many shows the
		// compressed image came through whole.
		assertEquals(out.length, inflater.inflate(out));
		return out;
	}

	@Test
	public void captureTemplateGivesTheFingersTemplateBehindItsHeader() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		byte[] template = fps.bFpsCaptureTemplate(new FpsConfig(1, 10));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// The record behind the 12-byte header is the terminal's template; bFpsCaptureMinutiae
		// gives the same record with no header.
		assertArrayEquals(Terminal.templateOf(FINGER), Arrays.copyOfRange(template, 12, template.length));
		assertArrayEquals(Terminal.templateOf(FINGER), fps.bGetMinutiaeData());
		assertArrayEquals(Terminal.templateOf(FINGER), fps.bFpsCaptureMinutiae(config));
	}

	@Test
	public void uncompressedImageCaptureGivesTheImageAndTheMinutiae() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		byte[] buffer = new byte[4096];
		// The call returns the template's length, not the image's 3072 bytes.
		assertEquals(Terminal.templateOf(FINGER).length, fps.iGetFingerImageUnCompressed(buffer, config));
		assertArrayEquals(Terminal.imageOf(FINGER), fps.bGetImageData());
		assertArrayEquals(Terminal.templateOf(FINGER), fps.bGetMinutiaeData());
	}

	@Test
	public void compressedImageCaptureGivesTheCompressedImage() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// The terminal deflates the image for this format, so only a whole, unchanged copy
		// inflates back to the raw image.
		assertEquals(Terminal.templateOf(FINGER).length, fps.iGetFingerImageCompressed(new byte[4096], config));
		assertArrayEquals(Terminal.imageOf(FINGER), inflate(fps.bGetImageData()));
		assertArrayEquals(Terminal.templateOf(FINGER), fps.bGetMinutiaeData());
	}

	@Test
	public void wsqImageCaptureGivesTheImageAfterItsHeader() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// The image reply can carry a 24-byte header before the deflated image; inflate only works
		// if bGetImageData starts after it.
		assertEquals(Terminal.templateOf(FINGER).length, fps.iGetFingerImageCompressedWSQ(new byte[4096], config, 0));
		assertArrayEquals(Terminal.imageOf(FINGER), inflate(fps.bGetImageData()));
		assertArrayEquals(Terminal.templateOf(FINGER), fps.bGetMinutiaeData());
	}

	@Test
	public void verifyTemplateMatchesOnlyTheFingerOnTheSensor() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// The terminal answers 1 only when the sent template equals the one made from the finger
		// on the sensor; finger 8's comes from another seed.
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(withHeader(Terminal.templateOf(FINGER)), config));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(withHeader(Terminal.templateOf(FINGER + 1)), config));
	}

	@Test
	public void aRefusedVerifyFailsAndDoesNotGiveTheReplyBeforeIt() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		byte[] template = withHeader(Terminal.templateOf(FINGER));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(template, config));
		// The terminal answers the next frame with a NAK and does not carry it out, so the call
		// must fail rather than take the earlier reply as its own.
		terminal.refuseNextFrame();
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(template, config));
	}

	@Test
	public void verifyMinutiaeMatchesOnlyTheFingerOnTheSensor() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(Terminal.templateOf(FINGER), config));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(Terminal.templateOf(FINGER + 1), config));
	}

	private static byte[][] fingers(int... fingers) {
		byte[][] templates = new byte[fingers.length][];
		for (int i = 0; i < fingers.length; i++) {
			templates[i] = Terminal.templateOf(fingers[i]);
		}
		return templates;
	}

	private static byte[][] withHeaders(byte[][] minutiae) {
		byte[][] templates = new byte[minutiae.length][];
		for (int i = 0; i < minutiae.length; i++) {
			templates[i] = withHeader(minutiae[i]);
		}
		return templates;
	}

	@Test
	public void verifyMatchGivesTheOneBasedIndexOfTheMatchingCandidate() throws Exception {
		// No finger is placed, since the terminal answers a match from the sent templates alone.
		FPS fps = fps(Activation.fullVersion());
		byte[] probe = withHeader(Terminal.templateOf(FINGER));
		// The terminal counts the probe as entry 0 and reports FINGER, the second candidate, as
		// index 1; the call gives that as 2.
		assertEquals(2, fps.iFpsVerifyMatch(probe, withHeaders(fingers(3, FINGER, 5))));
		// With no equal candidate the terminal's match flag is 0.
		assertEquals(FPS.VERIFYMATCH_INVALID_RESPONSE, fps.iFpsVerifyMatch(probe, withHeaders(fingers(3, 4))));
	}

	@Test
	public void verifyMatchMinutiaeSendsALargeSetInChunks() throws Exception {
		FPS fps = fps(Activation.fullVersion());
		byte[][] candidates = fingers(1, 2, 3, 4, 5, 6, 8, 9, 10, FINGER, 11);
		// FINGER is the tenth of eleven, so 10; the terminal joins 0x41, 0x01 and 0x21 frames into
		// one command before matching.
		assertEquals(10, fps.iFpsVerifyMatchMinutiae(Terminal.templateOf(FINGER), candidates));
	}

	@Test
	public void aChunkedMatchFailsWhenTheLinkBreaks() throws Exception {
		FPS fps = fps(Activation.fullVersion());
		byte[][] candidates = fingers(IntStream.rangeClosed(1, 18).toArray());
		// The write of the first middle (0x01) chunk fails after the first chunk has gone.
		failWriteOf = 0x01;
		assertEquals(FPS.FAILURE, (int) withinAMinute(() -> fps.iFpsVerifyMatchMinutiae(Terminal.templateOf(FINGER), candidates)));
		failWriteOf = 0;
		// Writes pass again, but reads throw once the first (0x41) chunk is written, so no answer
		// can reach the library.
		closeInputAfter = 0x41;
		assertEquals(FPS.FAILURE, (int) withinAMinute(() -> fps.iFpsVerifyMatchMinutiae(Terminal.templateOf(FINGER), candidates)));
	}

	@Test
	public void verifyManyFindsTheFingerOnTheSensorInTheSet() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// FINGER on the sensor is the third template, so 3.
		assertEquals(3, fps.iFpsVerifyMany(withHeaders(fingers(1, 2, FINGER))));
	}

	@Test
	public void verifyManyMinutiaeFindsTheFingerOnTheSensorInTheSet() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// Templates without headers; FINGER is first, so 1.
		assertEquals(1, fps.iFpsVerifyManyMinutiae(fingers(FINGER, 2)));
	}

	@Test
	public void anAsyncCaptureReportsThePositionWhileItWaitsAndTheQualityAfter() throws Exception {
		FPS fps = fps(Activation.fullVersion());
		// While the finger lies anywhere but FINGER_OK, the terminal sends a position frame about
		// every 100 ms.
		terminal.placeFinger(FINGER, FPS.MOVE_FINGER_LEFT);
		fps.vSetAsyncInstance();
		assertTrue(fps.blGetAsyncInstance());
		byte[][] template = new byte[1][];
		// The capture blocks until the finger is in place, so it runs on its own thread and leaves
		// its result in the array.
		Thread capture = new Thread(() -> template[0] = fps.bFpsCaptureTemplate(config));
		capture.start();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the reported position catches up with the terminal's.
		while (fps.iGetCurrentFingerPosition() != FPS.MOVE_FINGER_LEFT && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(FPS.MOVE_FINGER_LEFT, fps.iGetCurrentFingerPosition());
		terminal.placeFinger(FINGER, Terminal.FINGER_OK);
		capture.join(20000);
		assertEquals(Terminal.templateOf(FINGER).length + 12, template[0].length);
		// The terminal sends 80 * 255 / 100 + 1 = 205 as the quality, and the call reports it as
		// 80.
		assertEquals(80, fps.iGetCurrentFingerQuality());
		// The async setting lasts for this one call only.
		assertFalse(fps.blGetAsyncInstance());
	}

	@Test
	public void aCaptureWithNoFingerTimesOut() throws Exception {
		FPS fps = fps(Activation.fullVersion());
		// No finger was ever placed and the timeout is 1 s, so the terminal's wait runs out and it
		// replies with the timeout status FA.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, 1)));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
		assertEquals(FPS.TIME_OUT, fps.iGetFingerImageUnCompressed(new byte[4096], new FpsConfig(0, 1)));
		// With no finger, verifyMany gives ENROLL_FAILED rather than TIME_OUT.
		assertEquals(FPS.ENROLL_FAILED, fps.iFpsVerifyMany(withHeaders(fingers(FINGER))));
	}

	@Test
	public void aCaptureFailsWhenTheInputEnds() throws Exception {
		FPS fps = fps(Activation.fullVersion());
		// Reads end once the library has written a frame with signal 0x61 and the waiting bytes
		// are read, while no finger lies on the sensor.
		endInputAfter = 0x61;
		assertNull(withinAMinute(() -> fps.bFpsCaptureTemplate(new FpsConfig(0, 10))));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());
	}

	@Test
	public void capturesRefuseAFingerCountOrTimeoutOutOfRange() throws Exception {
		FPS fps = fpsWithFinger(FINGER);
		// 2 fingers lies outside 0 to 1; 121 s and -1 lie outside 0 to 120, though 121 still fits
		// the timeout byte.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, 10)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, 121)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetFingerImageCompressed(new byte[4096], new FpsConfig(0, -1)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iFpsVerifyTemplate(withHeader(Terminal.templateOf(FINGER)), new FpsConfig(0, 121)));
	}

	@Test
	public void theFullVersionCallsRefuseADemoLicence() throws Exception {
		// Under a demo licence each full-version call gives FPS_DEMO_VERSION, after which no image
		// is held and the return code is that code too.
		FPS fps = fps(Activation.demo());
		byte[] probe = withHeader(Terminal.templateOf(FINGER));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageUnCompressed(new byte[4096], config));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressed(new byte[4096], config));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetFingerImageCompressedWSQ(new byte[4096], config, 0));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatch(probe, new byte[][] {probe}));
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMany(new byte[][] {probe}));
		assertNull(fps.bGetImageData());
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iGetReturnCode());
	}
}
