package com.mirivo.universalreader;

/**
 * An error code that the Universal Reader returned.
 */
public class UniversalReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    /**
     * Creates an exception for an error code.
     * 
     * @param errorCode
     *            one of the UniversalReader ERROR_* codes; the Mifare ones are negative.
     */
    public UniversalReaderException(int errorCode) {
        // This is checked but not an IOException, so callers handle it apart from I/O errors. The
        // message holds only the code.
        super("Error code " + errorCode);
        mErrorCode = errorCode;
    }

    /**
     * Returns the error code.
     * 
     * @return the error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

}
