package com.melletec.api;

/**
 * Settings of one FPS capture or verify call: the number of fingers (0 or 1) and the timeout in
 * seconds (0 to 120).
 */
public class FpsConfig {
	private final int noOfFinger;
	private final int timeOut;
	/** The timeout as the byte sent in the command. */
	byte timeOutByte;

	public FpsConfig(int noOfFinger, int timeOut) {
		this.noOfFinger = noOfFinger;
		this.timeOut = timeOut;
		this.timeOutByte = (byte) timeOut;
	}

	public int getNoOfFinger() {
		return noOfFinger;
	}

	public int getTimeOut() {
		return timeOut;
	}
}
