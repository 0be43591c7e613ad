package com.mirivo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in plumbing shared by the device stand-ins (not a device itself): the two streams that a
 * library object is built on, and one thread that reads the library's packets in the device's
 * framing, keeps each request and answers it with the next queued reply, or with an empty success
 * reply when none is queued. A silent device answers nothing and keeps what it reads as raw bytes.
 */
public abstract class StubDevice {

    /** A packet that the library sent: the channel (printer only), the command and its payload. */
    public static final class Request {
        public final int channel;
        public final int command;
        public final byte[] data;

        Request(int channel, int command, byte[] data) {
            this.channel = channel;
            this.command = command;
            this.data = data;
        }
    }

    /** A reply for the device to send: status bits, error code and payload. */
    protected static final class Reply {
        final int command;
        final int status;
        final int code;
        final byte[] data;

        /** A command of -1 answers the request's own command. */
        Reply(int command, int status, int code, byte[] data) {
            this.command = command;
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    private static final Reply EMPTY_SUCCESS = new Reply(-1, 0, 0, new byte[0]);

    /** A one-way byte pipe; closing either end ends it, and a blocked reader then gets -1. */
    private static final class Pipe {
        private final ArrayDeque<Byte> mBytes = new ArrayDeque<Byte>();
        private boolean mClosed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    try {
                        while (mBytes.isEmpty() && !mClosed)
                            Pipe.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (mBytes.isEmpty())
                        return -1;
                    int n = 0;
                    while (n < len && !mBytes.isEmpty())
                        b[off + n++] = mBytes.poll();
                    return n;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (mClosed)
                        throw new IOException("Pipe closed");
                    for (int i = 0; i < len; i++)
                        mBytes.add(b[off + i]);
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            mClosed = true;
            notifyAll();
        }
    }

    private final Pipe mToDevice = new Pipe();
    private final Pipe mFromDevice = new Pipe();
    private final BlockingQueue<Request> mRequests = new LinkedBlockingQueue<Request>();
    private final ConcurrentLinkedQueue<Reply> mReplies = new ConcurrentLinkedQueue<Reply>();
    private final ByteArrayOutputStream mRaw = new ByteArrayOutputStream();

    protected StubDevice(final boolean silent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(silent);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void serve(boolean silent) {
        DataInputStream in = new DataInputStream(mToDevice.in);
        try {
            while (true) {
                if (silent) {
                    int b = in.read();
                    if (b < 0)
                        return;
                    synchronized (mRaw) {
                        mRaw.write(b);
                    }
                    continue;
                }
                Request request = readRequest(in);
                mRequests.add(request);
                Reply reply;
                do {
                    reply = mReplies.poll();
                    if (reply == null)
                        reply = EMPTY_SUCCESS;
                    send(frame(request, reply));
                } while (continues(request, reply));
            }
        } catch (IOException e) {
            // The link has ended.
        }
    }

    /** Reads one packet of the library's; throws at the end of the link. */
    protected abstract Request readRequest(DataInputStream in) throws IOException;

    /** Frames a reply to a request in the device's framing. */
    protected abstract byte[] frame(Request request, Reply reply);

    /** Whether a reply leaves the request unanswered, so that the next queued reply follows it. */
    protected boolean continues(Request request, Reply reply) {
        return false;
    }

    protected final void queue(Reply reply) {
        mReplies.add(reply);
    }

    /** The stream that the library reads. */
    public InputStream getInputStream() {
        return mFromDevice.in;
    }

    /** The stream that the library writes. */
    public OutputStream getOutputStream() {
        return mToDevice.out;
    }

    /** Sends bytes to the library as they are. */
    public void send(byte[] bytes) throws IOException {
        mFromDevice.out.write(bytes, 0, bytes.length);
    }

    /** Ends the stream that the library reads, as a device that goes away. */
    public void hangUp() {
        mFromDevice.close();
    }

    /** The next request the library sent, waiting up to two seconds; null if none came. */
    public Request takeRequest() throws InterruptedException {
        return mRequests.poll(2, TimeUnit.SECONDS);
    }

    /** What a silent device has read so far. */
    public byte[] rawReceived() {
        synchronized (mRaw) {
            return mRaw.toByteArray();
        }
    }

    protected static byte[] readFully(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
