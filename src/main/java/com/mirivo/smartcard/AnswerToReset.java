package com.mirivo.smartcard;

/**
 * The answer to reset of a smart card.
 */
public final class AnswerToReset {

    private final byte[] mBytes;

    /**
     * Creates an answer to reset from the bytes that the card sent.
     * 
     * @param bytes
     *            the answer to reset.
     */
    public AnswerToReset(byte[] bytes) {
        // The array is kept as is, so the caller's later changes show through getBytes.
        mBytes = bytes;
    }

    /**
     * Returns the bytes of the answer to reset.
     * 
     * @return the answer to reset.
     */
    public byte[] getBytes() {
        return mBytes;
    }

}
