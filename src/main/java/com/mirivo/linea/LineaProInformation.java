package com.mirivo.linea;

/**
 * The sled's answer to the information request.
 */
public class LineaProInformation {
	/**
	 * These are values of the reply's first byte, compared after masking to 0..255.
	 */
	private static final int ENGINE_INTERMEC = 1;
	private static final int ENGINE_NEWLAND = 2;

	private final int mEngine;

	private LineaProInformation(byte[] reply) {
		// Reply layout: byte 0 names the barcode engine, 1 Intermec, 2 Newland, anything else none.
		mEngine = reply.length > 0 ? reply[0] & 0xff : 0;
	}

	public static LineaProInformation create(byte[] reply) {
		return new LineaProInformation(reply);
	}

	public boolean hasIntermecEngine() {
		return mEngine == ENGINE_INTERMEC;
	}

	public boolean hasNewlandEngine() {
		return mEngine == ENGINE_NEWLAND;
	}
}
