package com.mirivo.linea;

import java.io.IOException;

/**
 * The error code that the sled put in a reply. It extends IOException because transmit() throws it
 * where only IOException is declared.
 */
public class LineaProException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	/**
	 * Only the numeric code is kept, and the message is built from it.
	 */
	public LineaProException(int errorCode) {
		super("Device error code " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
