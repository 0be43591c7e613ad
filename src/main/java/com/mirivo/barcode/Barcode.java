package com.mirivo.barcode;

/**
 * A scanned barcode: its type and its data.
 */
public class Barcode {
	private final int mType;
	private final byte[] mData;

	private Barcode(int type, byte[] data) {
		mType = type;
		mData = data;
	}

	/**
	 * The payload needs at least the type byte. An empty payload leaves no room for it.
	 */
	public static Barcode parse(byte[] payload) {
		// Payload layout: byte 0 is the barcode type and the rest is its data.
		byte[] data = new byte[payload.length - 1];
		System.arraycopy(payload, 1, data, 0, data.length);
		// The mask keeps types 128 to 255 positive.
		return new Barcode(payload[0] & 0xff, data);
	}

	public int getType() {
		return mType;
	}

	public byte[] getData() {
		return mData;
	}
}
