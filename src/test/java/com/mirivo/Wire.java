package com.mirivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mirivo.stubs.StubDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helpers: byte arrays, the requests a stand-in got, listener results and debug output. */
public final class Wire {

    private Wire() {
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // The cast keeps the low eight bits, so 0xFF and -1 give the same byte, and 0x1F4 gives
        // 0xF4.
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    /** Takes the next request and checks its command and payload. */
    public static StubDevice.Request expect(StubDevice device, int command, int... data) throws InterruptedException {
        // Null means no request came. The assertion reports that instead of a NullPointerException
        // below.
        StubDevice.Request request = device.takeRequest();
        assertNotNull("no request came", request);
        assertEquals(command, request.command);
        assertArrayEquals(bytes(data), request.data);
        return request;
    }

    /** The next thing a listener put in the queue, waiting up to two seconds. */
    public static Object heard(BlockingQueue<Object> queue) throws InterruptedException {
        // poll returns null after two seconds, so a listener that never fires fails the test
        // rather than hanging it.
        Object result = queue.poll(2, TimeUnit.SECONDS);
        assertNotNull("no listener call came", result);
        return result;
    }

    /** Runs a job with System.out captured and returns what it printed. */
    public static String printed(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            // Restored in finally, so a failing job does not leave System.out captured for later
            // tests.
            System.setOut(out);
        }
        return buffer.toString();
    }

    public interface Job {
        void run() throws Exception;
    }
}
