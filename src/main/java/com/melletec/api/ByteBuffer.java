package com.melletec.api;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array: getBuffer gives every byte appended so far.
 */
class ByteBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte b) {
		bytes.write(b);
	}

	void appendBytes(byte[] b) {
		bytes.write(b, 0, b.length);
	}

	byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
