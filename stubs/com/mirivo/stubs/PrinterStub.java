package com.mirivo.stubs;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the printer behind ProtocolAdapter (the device is not here). Packets have a 4-byte
 * header: the channel, the command, the length (big-endian); a reply carries the channel with the
 * acknowledge bit 0x80 and the status bits in place of the command. A silent printer has no packet
 * protocol: it answers nothing and keeps the bytes it reads.
 */
public final class PrinterStub extends StubDevice {

    public PrinterStub(boolean silent) {
        super(silent);
    }

    @Override
    protected Request readRequest(DataInputStream in) throws IOException {
        byte[] header = readFully(in, 4);
        int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        return new Request(header[0] & 0xFF, header[1] & 0xFF, readFully(in, length));
    }

    @Override
    protected byte[] frame(Request request, Reply reply) {
        return packet(request.channel | 0x80, reply.status, reply.data.length, reply.data);
    }

    private static byte[] packet(int channel, int command, int length, byte[] data) {
        byte[] packet = new byte[4 + data.length];
        packet[0] = (byte) channel;
        packet[1] = (byte) command;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(data, 0, packet, 4, data.length);
        return packet;
    }

    /** Queues the answer to the next request: its status bits and data. */
    public void reply(int status, byte... data) {
        queue(new Reply(-1, status, 0, data));
    }

    /** Sends an event packet: no acknowledge bit, the event bits in the length field. */
    public void event(int events) throws IOException {
        send(packet(0, 0, events, new byte[0]));
    }
}
