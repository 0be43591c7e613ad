package com.mirivo.stubs;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the barcode sled behind LineaPro (the device is not here). Packets both ways have a
 * 6-byte header: 0, the payload length (big-endian), the command, then two bytes; a reply's
 * payload starts with the error code and one more byte.
 */
public final class SledStub extends StubDevice {

    public SledStub() {
        super(false);
    }

    @Override
    protected Request readRequest(DataInputStream in) throws IOException {
        byte[] header = readFully(in, 6);
        int length = ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
        return new Request(0, header[3] & 0xFF, readFully(in, length));
    }

    @Override
    protected byte[] frame(Request request, Reply reply) {
        return packet(reply.command < 0 ? request.command : reply.command, reply.code, reply.data);
    }

    @Override
    protected boolean continues(Request request, Reply reply) {
        return reply.command >= 0 && reply.command != request.command;
    }

    private static byte[] packet(int command, int error, byte[] data) {
        int length = 2 + data.length;
        byte[] packet = new byte[6 + length];
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) length;
        packet[3] = (byte) command;
        packet[6] = (byte) error;
        System.arraycopy(data, 0, packet, 8, data.length);
        return packet;
    }

    /** Queues the answer to the next request: the device's error code (0 for success) and data. */
    public void reply(int error, byte... data) {
        queue(new Reply(-1, 0, error, data));
    }

    /** Queues a reply to another command, sent ahead of the answer to the next request. */
    public void replyTo(int command, byte... data) {
        queue(new Reply(command, 0, 0, data));
    }

    /** Sends an event packet (EVN_*) with its payload. */
    public void event(int event, byte... data) throws IOException {
        send(packet(event, 0, data));
    }
}
