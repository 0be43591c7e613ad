package com.mirivo.smartcard;

import java.util.Arrays;

/**
 * A response APDU of a smart card.
 */
public final class ResponseAPDU {

    private final byte[] mData;

    private final int mSW;

    /**
     * Creates a response APDU from the bytes that the card sent.
     * 
     * @param response
     *            the response: its data, then the status word SW1 SW2 (ISO 7816-4).
     */
    public ResponseAPDU(byte[] response) {
        // The response needs at least two bytes. Exactly two gives empty data. For example, 6F 01
        // 90 00 gives data 6F 01.
        mData = Arrays.copyOfRange(response, 0, response.length - 2);
        // The masks keep SW within 0..0xFFFF. For example, 90 00 gives 0x9000.
        mSW = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    /**
     * Returns the data of the response, without the status word.
     * 
     * @return the data.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Returns the status word.
     * 
     * @return SW1 in the high byte, SW2 in the low byte.
     */
    public int getSW() {
        return mSW;
    }

}
