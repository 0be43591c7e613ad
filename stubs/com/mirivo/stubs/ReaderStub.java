package com.mirivo.stubs;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the universal reader behind UniversalReader (the device is not here). Packets have a
 * 4-byte header: the command (a reply's first status byte), 0 (a reply's second status byte, the
 * error code), the length (big-endian). A reply with the MULTIFRAME bit is followed by the next
 * queued one. A silent reader answers nothing.
 */
public final class ReaderStub extends StubDevice {

    private static final int STATUS_AUTO = 0x04;

    private static final int STATUS_MULTIFRAME = 0x08;

    public ReaderStub(boolean silent) {
        super(silent);
    }

    @Override
    protected Request readRequest(DataInputStream in) throws IOException {
        byte[] header = readFully(in, 4);
        int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        return new Request(0, header[0] & 0xFF, readFully(in, length));
    }

    @Override
    protected byte[] frame(Request request, Reply reply) {
        return packet(reply.status, reply.code, reply.data);
    }

    @Override
    protected boolean continues(Request request, Reply reply) {
        return (reply.status & STATUS_MULTIFRAME) != 0;
    }

    private static byte[] packet(int status1, int status2, byte[] data) {
        byte[] packet = new byte[4 + data.length];
        packet[0] = (byte) status1;
        packet[1] = (byte) status2;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) data.length;
        System.arraycopy(data, 0, packet, 4, data.length);
        return packet;
    }

    /** Queues the answer to the next request: the status bits, the error code and the data. */
    public void reply(int status, int code, byte... data) {
        queue(new Reply(-1, status, code, data));
    }

    /** Sends an unsolicited packet: the STATUS_AUTO bit is added to the status bits. */
    public void event(int status, int code, byte... data) throws IOException {
        send(packet(status | STATUS_AUTO, code, data));
    }
}
