package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * A stand-in for the handheld terminal, which can't be had here. It gives the OutputStream that
 * the library writes commands to and the InputStream that it reads replies from, as the
 * terminal's serial link would, and answers each command as it arrives: mode changes, reset,
 * identity, battery level, serial number and firmware version on the printer side, and in the
 * sensor mode the fingerprint sensor's framed commands (enrol, image captures, verify and match).
 * Reads block until the device has sent something; available() tells what is waiting.
 * <p>
 * The sensor holds the finger that lies on it and where it lies, as placeFinger sets them. A
 * finger's template and image are made from its number; the compressed and WSQ images are the raw
 * image deflated, not a real WSQ coding.
 */
public class Terminal {
	private static final int NONE = 0;
	private static final int PRINTER_COMMAND = 1;
	private static final int SENSOR_FRAME = 2;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ESC = 0x1B;
	private static final int SENSOR_MODE = 0x91;
	/** Finger positions as the sensor reports them. */
	public static final int NO_FINGER = 0;
	public static final int FINGER_OK = 8;
	private static final int QUALITY = 80;
	private static final int FRAME_SIZE = 1024;

	private final String serialNumber;
	private final String firmwareVersion;
	private final int identity;
	private final int batteryLevel;

	private final Object lock = new Object();
	private final ArrayDeque<Byte> sent = new ArrayDeque<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int receiving = NONE;
	private int mode = 0x92;
	private boolean escaped;
	private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	private final BlockingQueue<Boolean> acks = new LinkedBlockingQueue<>();
	private int replySequence = 0x40;
	private volatile int finger = -1;
	private volatile int position = NO_FINGER;
	private volatile boolean strayByte;
	private volatile boolean refuseFrame;

	public Terminal(String serialNumber, String firmwareVersion, int identity, int batteryLevel) {
		this.serialNumber = serialNumber;
		this.firmwareVersion = firmwareVersion;
		this.identity = identity;
		this.batteryLevel = batteryLevel;
	}

	private final InputStream input = new InputStream() {
		@Override
		public int read() {
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0) {
				return 0;
			}
			synchronized (lock) {
				while (sent.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return -1;
					}
				}
				int n = 0;
				while (n < len && !sent.isEmpty()) {
					b[off + n++] = sent.poll();
				}
				return n;
			}
		}

		@Override
		public int available() {
			synchronized (lock) {
				return sent.size();
			}
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) {
			receive((byte) b);
		}
	};

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	/** The mode byte of the last mode change: 0x92 printer, 0x91 fingerprint sensor. */
	public int getMode() {
		return mode;
	}

	/** Lays finger number {@code finger} on the sensor at the given position (FINGER_OK, ...). */
	public void placeFinger(int finger, int position) {
		this.finger = finger;
		this.position = position;
	}

	/** The next battery reply comes after a stray 0x80, as a late mode answer would leave it. */
	public void sendStrayByteBeforeBatteryLevel() {
		strayByte = true;
	}

	/** The next sensor frame is answered with a NAK and not carried out, as a garbled one is. */
	public void refuseNextFrame() {
		refuseFrame = true;
	}

	/** The template that the sensor makes of a finger: a minutiae record with its quality at byte 26. */
	public static byte[] templateOf(int finger) {
		Random random = new Random(finger);
		int minutiae = 12 + random.nextInt(20);
		byte[] template = new byte[28 + 6 * minutiae + 2];
		System.arraycopy("FMR\0 20\0".getBytes(), 0, template, 0, 8);
		template[11] = (byte) template.length;
		template[10] = (byte) (template.length >> 8);
		template[15] = 64;
		template[17] = 48;
		template[22] = 1;
		template[26] = QUALITY;
		template[27] = (byte) minutiae;
		for (int i = 28; i < 28 + 6 * minutiae; i++) {
			template[i] = (byte) random.nextInt(256);
		}
		return template;
	}

	/** The raw 64 by 48 grey image that the sensor takes of a finger. */
	public static byte[] imageOf(int finger) {
		Random random = new Random(-finger);
		byte[] image = new byte[64 * 48];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (0x20 + random.nextInt(0xC0));
		}
		return image;
	}

	private void send(byte... bytes) {
		synchronized (lock) {
			for (byte b : bytes) {
				sent.add(b);
			}
			lock.notifyAll();
		}
	}

	private void receive(byte b) {
		if (receiving == NONE && b == (byte) 0x8A) {
			receiving = PRINTER_COMMAND;
		} else if (receiving == NONE && b == STX && mode == SENSOR_MODE) {
			receiving = SENSOR_FRAME;
			escaped = false;
		}
		if (receiving == NONE) {
			return;
		}
		received.write(b);
		byte[] command = received.toByteArray();
		if (receiving == PRINTER_COMMAND && command.length == printerCommandLength(command)) {
			received.reset();
			receiving = NONE;
			answerPrinterCommand(command);
		} else if (receiving == SENSOR_FRAME && command.length > 2) {
			receiveSensorByte(command, b);
		}
	}

	/**
	 * The library acknowledges a reply frame with STX 0x62 and its sequence, and asks for it
	 * again with STX 0x64; its own frames run from STX and a signal byte to ESC ETX.
	 */
	private void receiveSensorByte(byte[] command, byte b) {
		boolean answer = command[1] == 0x62 || command[1] == 0x64;
		if (answer) {
			if (b != ESC || command.length == 4) {
				received.reset();
				receiving = NONE;
				acks.add(command[1] == 0x62);
			}
		} else if (escaped) {
			escaped = false;
			if (b == ETX) {
				received.reset();
				receiving = NONE;
				receiveFrame(command[1], unstuff(Arrays.copyOfRange(command, 2, command.length - 2)));
			}
		} else if (b == ESC) {
			escaped = true;
		}
	}

	private void receiveFrame(byte signal, byte[] body) {
		byte[] payload = Arrays.copyOfRange(body, 1, body.length - 2);
		int crc = crc16(payload);
		boolean good = !refuseFrame && (body[body.length - 2] & 0xFF) == (crc & 0xFF) && (body[body.length - 1] & 0xFF) == crc >> 8;
		refuseFrame = false;
		// STX, ACK (0xE2) or NAK (0xE4), and the frame's stuffed sequence
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(STX);
		answer.write(good ? 0xE2 : 0xE4);
		answer.writeBytes(stuff(new byte[] {body[0]}));
		send(answer.toByteArray());
		if (!good) {
			return;
		}
		// a match command over one frame comes in chunks: 0x41 first, 0x01 middle, 0x21 last
		if (signal == 0x41) {
			chunks.reset();
		}
		if (signal == 0x41 || signal == 0x01 || signal == 0x21) {
			chunks.writeBytes(payload);
			if (signal != 0x21) {
				return;
			}
			payload = chunks.toByteArray();
		}
		acks.clear();
		byte[] sensorCommand = payload;
		new Thread(() -> answerSensorCommand(sensorCommand)).start();
	}

	private void answerSensorCommand(byte[] command) {
		switch (command[0]) {
			case 0x21:
				if (!waitForFinger(command[4] & 0xFF)) {
					sendReply(timeoutReply(command[0]));
				} else if (command.length < 23) {
					sendReply(templateReply(0));
				} else {
					sendImage(imageReply(command[22], command[23]));
				}
				break;
			case 0x20: {
				int length = readLength(command, 17);
				byte[] template = Arrays.copyOfRange(command, 19, 19 + length);
				if (!waitForFinger(command[3] & 0xFF)) {
					sendReply(timeoutReply(command[0]));
				} else {
					boolean match = Arrays.equals(template, templateOf(finger));
					sendReply(new byte[] {0x20, 0x02, 0x00, 0x00, (byte) (match ? 1 : 0)});
				}
				break;
			}
			case 0x23:
				sendReply(matchReply(command));
				break;
			default:
				break;
		}
	}

	/** The command's code, then 05 00 and the timeout status FA. */
	private static byte[] timeoutReply(byte code) {
		return new byte[] {code, 0x05, 0x00, (byte) 0xFA, 0, 0, 0, 0};
	}

	/** Entries follow 23 LL LL 05 00: each a 0x3F tag, its size, 6 parameter bytes, length and data. */
	private static byte[] matchReply(byte[] command) {
		byte[] probe = null;
		int index = 0xFF;
		int candidate = 0;
		for (int pos = 5; pos < command.length; candidate++) {
			int length = readLength(command, pos + 9);
			byte[] template = Arrays.copyOfRange(command, pos + 11, pos + 11 + length);
			pos += 11 + length;
			if (probe == null) {
				probe = template;
			} else if (index == 0xFF && Arrays.equals(probe, template)) {
				index = candidate - 1;
			}
		}
		return new byte[] {0x23, 0x03, 0x00, 0x00, (byte) (index == 0xFF ? 0 : 1), (byte) index};
	}

	/**
	 * Reports the finger's position in status frames until it lies in place, then its quality;
	 * false once the timeout in seconds (0 for none) has run out.
	 */
	private boolean waitForFinger(int timeout) {
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		while (finger < 0 || position != FINGER_OK) {
			if (timeout > 0 && System.currentTimeMillis() > deadline) {
				return false;
			}
			if (!sendStatus(0x01, position)) {
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return sendStatus(0x80, QUALITY * 255 / 100 + 1);
	}

	/** A status frame: 0x71, its kind at byte 4 (0x01 position, 0x80 quality) and its value at byte 7. */
	private boolean sendStatus(int kind, int value) {
		return sendFrame(0x61, new byte[] {0x71, 0x05, 0x00, 0x00, (byte) kind, 0x00, 0x00, (byte) value});
	}

	/** 21 SS SS status, then the marker FF FF FF FF 6E, the template's length and the template. */
	private byte[] templateReply(int extra) {
		byte[] template = templateOf(finger);
		int size = 9 + template.length + extra;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(new byte[] {0x21, (byte) size, (byte) (size >> 8), 0x00, 0x00,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x6E,
				(byte) template.length, (byte) (template.length >> 8)});
		reply.writeBytes(template);
		return reply.toByteArray();
	}

	/** The template reply, then the format, the image's length and the image (WSQ after 24 bytes). */
	private byte[] imageReply(byte format, byte ratio) {
		byte[] image = imageOf(finger);
		if (format != 0x2C) {
			Deflater deflater = new Deflater();
			deflater.setInput(image);
			deflater.finish();
			byte[] compressed = new byte[image.length * 2];
			image = Arrays.copyOf(compressed, deflater.deflate(compressed));
		}
		byte[] prefix = new byte[format == (byte) 0x9C ? 24 : 0];
		if (prefix.length > 0) {
			prefix[0] = ratio;
		}
		int length = prefix.length + image.length;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(templateReply(3 + length));
		reply.writeBytes(new byte[] {format, (byte) length, (byte) (length >> 8)});
		reply.writeBytes(prefix);
		reply.writeBytes(image);
		return reply.toByteArray();
	}

	/** A reply in one frame that ends it. */
	private void sendReply(byte[] reply) {
		sendFrame(0xA1, reply);
	}

	/**
	 * An image reply starts with a 0xC1 frame and ends with an 0xA1 frame of at least 4 bytes,
	 * 0x01 frames between.
	 */
	private void sendImage(byte[] reply) {
		for (int pos = 0; pos < reply.length; ) {
			int end = Math.min(pos + FRAME_SIZE, reply.length - 4);
			if (end <= pos) {
				end = reply.length;
			}
			// a frame whose data starts with 0x71 would read as a status frame
			while (end < reply.length && reply[end] == 0x71) {
				end++;
			}
			int signal = pos == 0 ? 0xC1 : end == reply.length ? 0xA1 : 0x01;
			if (!sendFrame(signal, Arrays.copyOfRange(reply, pos, end))) {
				return;
			}
			pos = end;
		}
	}

	/** STX, signal, the stuffed sequence, payload and CRC, ESC ETX; sent again while it is refused. */
	private boolean sendFrame(int signal, byte[] payload) {
		replySequence = replySequence == 0x7F ? 0x40 : replySequence + 1;
		int crc = crc16(payload);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(replySequence);
		body.writeBytes(payload);
		body.write(crc);
		body.write(crc >> 8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		frame.write(signal);
		frame.writeBytes(stuff(body.toByteArray()));
		frame.write(ESC);
		frame.write(ETX);
		for (int tries = 0; tries < 4; tries++) {
			send(frame.toByteArray());
			try {
				Boolean ack = acks.poll(5, TimeUnit.SECONDS);
				if (ack == null) {
					return false;
				}
				if (ack) {
					return true;
				}
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** CRC-16 with polynomial 0x1021, starting from zero, as the sensor link carries it. */
	private static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** 0x11, 0x13 and ESC go as ESC 0x12, ESC 0x14 and ESC ESC. */
	private static byte[] stuff(byte[] data) {
		ByteArrayOutputStream stuffed = new ByteArrayOutputStream();
		for (byte b : data) {
			if (b == 0x11 || b == 0x13 || b == ESC) {
				stuffed.write(ESC);
				stuffed.write(b == ESC ? ESC : b + 1);
			} else {
				stuffed.write(b);
			}
		}
		return stuffed.toByteArray();
	}

	private static byte[] unstuff(byte[] data) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == ESC && i + 1 < data.length) {
				i++;
				plain.write(data[i] == ESC ? ESC : data[i] - 1);
			} else {
				plain.write(data[i]);
			}
		}
		return plain.toByteArray();
	}

	private static int readLength(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	/** Mode changes carry a check byte after the closing 0x04; the others end with it. */
	private static int printerCommandLength(byte[] command) {
		if (command.length < 2) {
			return -1;
		}
		switch (command[1]) {
			case (byte) 0xC9:
				return 5;
			case (byte) 0xCD:
				return 4;
			default:
				return 3;
		}
	}

	private void answerPrinterCommand(byte[] command) {
		switch (command[1]) {
			case (byte) 0xC9:
				mode = command[2] & 0xFF;
				send((byte) 0x80);
				break;
			case (byte) 0xC8:
				mode = 0x92;
				send((byte) 0x80);
				break;
			case (byte) 0xCA:
				sendText(new byte[] {(byte) 0x8A, (byte) 0xCA}, firmwareVersion);
				break;
			case (byte) 0xCD:
				answerQuery(command[2]);
				break;
			default:
				break;
		}
	}

	private void answerQuery(byte query) {
		byte[] header = {(byte) 0x8A, (byte) 0xCD, query};
		switch (query) {
			case (byte) 0x95:
				send(header[0], header[1], header[2], (byte) 0x80, (byte) identity, (byte) 0x04);
				break;
			case (byte) 0x96:
				// one BCD digit in the low nibble of each byte, as ASCII digits carry it
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				if (strayByte) {
					reply.write(0x80);
					strayByte = false;
				}
				reply.writeBytes(header);
				for (char digit : String.format("%02d", batteryLevel).toCharArray()) {
					reply.write(digit);
				}
				reply.write(0x00);
				reply.write(0x04);
				send(reply.toByteArray());
				break;
			case (byte) 0x99:
				sendText(header, serialNumber);
				break;
			default:
				break;
		}
	}

	private void sendText(byte[] header, String text) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(header);
		reply.writeBytes(text.getBytes());
		reply.write(0x04);
		send(reply.toByteArray());
	}
}
