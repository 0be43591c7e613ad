package com.mirivo.rfid;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The RC663 RFID module, reached through the two streams that its host builds for it.
 */
public class RC663 {
	private final InputStream mInputStream;
	private final OutputStream mOutputStream;

	/**
	 * Both streams are stored exactly as given. Writes to the one LineaPro.rfidGetModule hands out
	 * go to the sled as command 32.
	 */
	public RC663(InputStream inputStream, OutputStream outputStream) {
		mInputStream = inputStream;
		mOutputStream = outputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}
}
