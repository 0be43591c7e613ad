package com.mirivo.universalreader;

/**
 * A touch on the touch screen.
 */
public final class TouchEvent {

    private final int mX;

    private final int mY;

    private TouchEvent(int x, int y) {
        mX = x;
        mY = y;
    }

    /**
     * Creates the events held in a touch screen reply.
     * 
     * @param data
     *            the reply.
     * @return the events.
     */
    public static TouchEvent[] obtainArray(byte[] data) {
        // Reply layout: 4 bytes an event, x then y, each a big-endian 16-bit value.
        TouchEvent[] events = new TouchEvent[data.length / 4];
        for (int i = 0; i < events.length; i++) {
            int offset = i * 4;
            // The masks keep each coordinate within 0..65535. For example, bytes 01 2C give 300.
            events[i] = new TouchEvent(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF),
                    ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
        }
        return events;
    }

    /**
     * Returns the x coordinate.
     * 
     * @return the x coordinate.
     */
    public int getX() {
        return mX;
    }

    /**
     * Returns the y coordinate.
     * 
     * @return the y coordinate.
     */
    public int getY() {
        return mY;
    }

}
