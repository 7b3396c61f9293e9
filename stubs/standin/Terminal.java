package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * A stand-in for the handheld terminal, which can't be had here. It gives the OutputStream that
 * the library writes commands to and the InputStream that it reads replies from, as the
 * terminal's serial link would, and answers each command as it arrives: mode changes, reset,
 * identity, battery level, serial number and firmware version on the printer side. Reads block
 * until the device has sent something; available() tells what is waiting.
 */
public class Terminal {
	private static final int NONE = 0;
	private static final int PRINTER_COMMAND = 1;

	private final String serialNumber;
	private final String firmwareVersion;
	private final int identity;
	private final int batteryLevel;

	private final Object lock = new Object();
	private final ArrayDeque<Byte> sent = new ArrayDeque<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int receiving = NONE;
	private int mode = 0x92;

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

	void send(byte... bytes) {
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
		}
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
