/*
 * Exercises UniversalReader end to end against a ReaderStub that is joined to it by in-memory
 * pipes. Each test queues the stub's replies before making the library call that reads them,
 * because the stub thread answers each request with the next queued reply, or with an empty
 * success reply when none is queued. The test then checks the returned value and, through expect,
 * the command byte and payload the library sent. Unsolicited stub packets reach listeners, which
 * record into a shared queue that the test reads back. JUnit builds a fresh stub and reader for
 * each test.
 */
package com.mirivo.universalreader;

import static com.mirivo.Wire.bytes;
import static com.mirivo.Wire.expect;
import static com.mirivo.Wire.heard;
import static com.mirivo.Wire.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mirivo.smartcard.ResponseAPDU;
import com.mirivo.stubs.ReaderStub;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

public class UniversalReaderTest {

    private final ReaderStub mStub = new ReaderStub(false);

    private final UniversalReader mReader = new UniversalReader(mStub.getInputStream(), mStub.getOutputStream());

    /**
     * Collects what the listeners report, so that a test can read the callbacks back in the order
     * they arrived.
     */
    private final BlockingQueue<Object> mHeard = new LinkedBlockingQueue<Object>();

    @After
    public void close() {
        mReader.close();
    }

    /**
     * Queues a reply with status 0 and error code 0 that carries the given bytes. It has to be
     * queued before the call it answers; otherwise the stub has already sent an empty success
     * reply.
     */
    private void ok(int... data) {
        mStub.reply(0, 0, bytes(data));
    }

    @Test
    public void device() throws Exception {
        // The trailing CR LF is dropped from the identification, so the reader returns "UR1".
        ok('U', 'R', '1', '\r', '\n');
        assertEquals("UR1", mReader.getIdentification());
        expect(mStub, 0x01);
        ok(0, 0, 0x02, 0x26);
        assertEquals(UniversalReader.CAPABILITY_SMARTCARD | UniversalReader.CAPABILITY_MIFARE
                | UniversalReader.CAPABILITY_MAGNETIC | UniversalReader.CAPABILITY_BARCODE,
                mReader.getCapabilities());
        expect(mStub, 0xFE);
        // The serial number ends at the zero byte, so the 'x' after it is ignored.
        ok('S', 'N', '7', 0, 'x');
        assertEquals("SN7", mReader.getSerialNumber());
        expect(mStub, 0x02, 12);

        // Status bit 0x02 in the reply header reads as a pressed button. A later call with nothing
        // queued gets the stub's empty status and reads false.
        mStub.reply(0x02, 0);
        assertTrue(mReader.isButtonPressed());
        expect(mStub, 0x05);
        assertTrue(mReader.isButtonPressed(false));
        assertFalse(mReader.isButtonPressed());
        expect(mStub, 0x05);

        mReader.turnOff();
        // As the debug trace shows, this goes out as 02 00 00 01 03: command 0x02, a zero byte, a
        // big-endian length of 1, and the payload byte 3.
        expect(mStub, 0x02, 3);
        mReader.setAutoOff(300);
        // 300 goes out as the big-endian pair 1, 44, since 1 * 256 + 44 = 300.
        expect(mStub, 0x02, 4, 1, 44);
        mReader.playSound(2000, 300);
        // 2000 becomes 07 D0 and 300 becomes 01 2C, each big-endian, after subcommand 9 and a zero
        // byte.
        expect(mStub, 0x02, 9, 0, 0x07, 0xD0, 0x01, 0x2C);
        mReader.displayText("Hello", "0123456789abcdefXYZ");
        // The expected payload is byte 10 followed by two 16-byte lines. "Hello" is padded with
        // zero bytes, and the 19-character second line is cut to its first 16.
        byte[] text = new byte[33];
        text[0] = 10;
        System.arraycopy("Hello".getBytes(), 0, text, 1, 5);
        System.arraycopy("0123456789abcdef".getBytes(), 0, text, 17, 16);
        assertArrayEquals(text, mStub.takeRequest().data);
        mReader.setButton(UniversalReader.BUTTON_MODE_BARCODE);
        expect(mStub, 0x02, 8, 1);
    }

    @Test
    public void closeReachesConnectionListener() throws Exception {
        mReader.setConnectionListener(() -> mHeard.add("disconnect"));
        mReader.close();
        assertEquals("disconnect", heard(mHeard));
    }

    @Test
    public void debugPrintsTrafficInHex() throws Exception {
        String out = printed(() -> {
            // The finally block turns debugging back off even if turnOff throws, because the flag
            // is set through the class rather than through this reader.
            UniversalReader.setDebug(true);
            try {
                mReader.turnOff();
            } finally {
                UniversalReader.setDebug(false);
            }
        });
        assertTrue(out, out.contains("<UniversalReader> >> 02 00 00 01 03 (5)"));
        // Nothing is queued here, so this is the stub's empty success reply: status 0, code 0,
        // length 0.
        assertTrue(out, out.contains("<UniversalReader> << 00 00 00 00 (4)"));
    }

    @Test
    public void barcodeReader() throws Exception {
        ok('1', '2', '3');
        assertEquals("123", mReader.getBarcodeReader().read());
        expect(mStub, 0x21);
    }

    @Test
    public void smartCard() throws Exception {
        UniversalReader.SmartCardReader card = mReader.getSmartCardReader();
        card.select(1);
        expect(mStub, 0x06, 1);
        // The first reply queued after a request is used for that request, so select, which comes
        // before this, gets empty success.
        ok(1);
        assertTrue(card.isCardPresent());
        expect(mStub, 0x03);
        card.setPower(true);
        expect(mStub, 0x02, 1);
        ok(0x3B, 0x02);
        assertArrayEquals(bytes(0x3B, 0x02), card.reset().getBytes());
        expect(mStub, 0x10);

        // The last two reply bytes become the status word, so a bare 90 00 yields no data and SW
        // 0x9000.
        ok(0x90, 0x00);
        ResponseAPDU response = card.write(0x00, 0xD6, 1, 2, bytes(5, 6));
        assertEquals(0, response.getData().length);
        assertEquals(0x9000, response.getSW());
        // The four header bytes are followed by the length 2 and then the data bytes.
        expect(mStub, 0x11, 0x00, 0xD6, 1, 2, 2, 5, 6);
        ok(0x90, 0x00);
        card.write(bytes(1, 2));
        expect(mStub, 0x11, 1, 2);

        ok(1, 2, 3, 4, 0x90, 0x00);
        response = card.read(0x00, 0xB0, 0, 0, 4);
        assertArrayEquals(bytes(1, 2, 3, 4), response.getData());
        assertEquals(0x9000, response.getSW());
        // A read sends the expected length, 4, as its last byte, in place of a length and data.
        expect(mStub, 0x12, 0x00, 0xB0, 0, 0, 4);
        ok(0x90, 0x00);
        card.read(bytes(3));
        expect(mStub, 0x12, 3);

        // The reply 07 61 10 splits into data 07 and SW 0x6110.
        ok(7, 0x61, 0x10);
        response = card.transmit(0x00, 0xA4, 4, 0, bytes(0xA0, 0x01));
        assertArrayEquals(bytes(7), response.getData());
        assertEquals(0x6110, response.getSW());
        expect(mStub, 0x13, 0x00, 0xA4, 4, 0, 2, 0xA0, 0x01);
        ok(0x90, 0x00);
        card.transmit(0x00, 0xC0, 0, 0, null);
        // With null data, only the four header bytes are sent and no length byte is added.
        expect(mStub, 0x13, 0x00, 0xC0, 0, 0);
        ok(0x90, 0x00);
        card.transmit(bytes(9));
        expect(mStub, 0x13, 9);

        // Both replies are queued up front because the list call sends one request per command, in
        // order, before it returns.
        ok(0x90, 0x00);
        ok(8, 0x6A, 0x82);
        List<ResponseAPDU> responses = card.transmit(Arrays.asList(bytes(1), bytes(2, 3)));
        assertEquals(2, responses.size());
        assertEquals(0x9000, responses.get(0).getSW());
        assertArrayEquals(bytes(8), responses.get(1).getData());
        assertEquals(0x6A82, responses.get(1).getSW());
        expect(mStub, 0x13, 1);
        expect(mStub, 0x13, 2, 3);
    }

    @Test
    public void mifare() throws Exception {
        UniversalReader.MifareReader mifare = mReader.getMifareReader();
        byte[] key = bytes(0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5);
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x33);
        int sn = 0x12345678;

        mifare.setPower(true);
        // Every Mifare call uses command 0x39 with a subcommand byte. Each reply starts with an
        // error byte, and that byte is not part of the result.
        expect(mStub, 0x39, 0, 1);
        ok(0);
        mifare.config();
        expect(mStub, 0x39, 1);
        ok(0, 0x00, 0x04);
        // After the zero error byte, 00 04 is read big-endian as 4.
        assertEquals(4, mifare.request(true));
        expect(mStub, 0x39, 2, 1);
        ok(0, 0x12, 0x34, 0x56, 0x78);
        assertEquals(sn, mifare.anticollision());
        expect(mStub, 0x39, 3);
        ok(0, 0x08);
        assertEquals(8, mifare.select(sn));
        expect(mStub, 0x39, 4, 0x12, 0x34, 0x56, 0x78);

        ok(0);
        mifare.authenticate(sn, 4, 0x60, key);
        // The payload order is the key, the key type, the four-byte serial number and then the
        // block number.
        expect(mStub, 0x39, 5, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0x60, 0x12, 0x34, 0x56, 0x78, 4);
        ok(0);
        mifare.loadKey(2, key);
        expect(mStub, 0x39, 13, 2, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5);
        ok(0);
        mifare.authenticate(sn, 4, 0x61, 2);
        // With a stored key, the key index 2 comes before the block number 4, which is the reverse
        // of the key-bytes form above.
        expect(mStub, 0x39, 14, 0x61, 0x12, 0x34, 0x56, 0x78, 2, 4);

        ok(0, 1, 2, 3);
        assertArrayEquals(bytes(1, 2, 3), mifare.read(4));
        expect(mStub, 0x39, 6, 4);
        ok(0);
        mifare.write(4, block);
        byte[] sent = mStub.takeRequest().data;
        assertArrayEquals(bytes(7, 4), Arrays.copyOf(sent, 2));
        assertArrayEquals(block, Arrays.copyOfRange(sent, 2, sent.length));
        ok(0);
        mifare.write(5, 100);
        // The value 100 is sent as four big-endian bytes.
        expect(mStub, 0x39, 12, 5, 0, 0, 0, 100);

        ok(0);
        mifare.increment(4, 5, 10);
        expect(mStub, 0x39, 8, 0xC1, 4, 0, 0, 0, 10, 5);
        ok(0);
        mifare.decrement(4, 5, 0x0102);
        // Increment, decrement and restore all use subcommand 8 with an operation byte. 0x0102 is
        // sent as 0, 0, 1, 2, and the second argument comes last.
        expect(mStub, 0x39, 8, 0xC0, 4, 0, 0, 1, 2, 5);
        ok(0);
        mifare.restore(4, 6, 0);
        expect(mStub, 0x39, 8, 0xC2, 4, 0, 0, 0, 0, 6);
        ok(0);
        mifare.halt();
        expect(mStub, 0x39, 9);
        ok(0, 1, 2, 3, 4);
        assertEquals(0x01020304, mifare.getSerialNumber());
        expect(mStub, 0x39, 10);

        ok(0, 7, 8, 9);
        assertArrayEquals(bytes(7, 8, 9), mifare.readEeprom(0x0102, 3));
        // The address 0x0102 is sent big-endian as 1, 2, followed by the count 3.
        expect(mStub, 0x39, 15, 1, 2, 3);
        ok(0);
        mifare.writeEeprom(0x0102, bytes(9));
        expect(mStub, 0x39, 11, 1, 2, 9);
    }

    @Test
    public void mifareArgumentChecks() {
        UniversalReader.MifareReader mifare = mReader.getMifareReader();
        // A key must be exactly six bytes and a block exactly 16. EEPROM data fails both when it
        // is empty and when it is 256 bytes long.
        assertThrows(NullPointerException.class, () -> mifare.authenticate(1, 4, 0x60, null));
        assertThrows(IllegalArgumentException.class, () -> mifare.authenticate(1, 4, 0x60, new byte[5]));
        assertThrows(NullPointerException.class, () -> mifare.loadKey(1, null));
        assertThrows(IllegalArgumentException.class, () -> mifare.loadKey(1, new byte[7]));
        assertThrows(IllegalArgumentException.class, () -> mifare.write(4, new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> mifare.writeEeprom(0, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> mifare.writeEeprom(0, new byte[256]));
    }

    @Test
    public void touchScreen() throws Exception {
        UniversalReader.TouchScreen touch = mReader.getTouchScreen();
        // Each event is four bytes, x and then y, each big-endian: 00 0A 01 2C gives (10, 300),
        // and 01 00 00 05 gives (256, 5).
        ok(0, 10, 0x01, 0x2C, 0x01, 0x00, 0, 5);
        TouchEvent[] events = touch.getEvents();
        expect(mStub, 0x31);
        assertEquals(2, events.length);
        assertEquals(10, events[0].getX());
        assertEquals(300, events[0].getY());
        assertEquals(256, events[1].getX());
        assertEquals(5, events[1].getY());
        // Nothing is queued, so the empty reply yields null rather than an empty array.
        assertNull(touch.getEvents());
    }

    @Test
    public void magneticCard() throws Exception {
        mReader.enableMagneticCardReader(true);
        expect(mStub, 73, 1, 1);
        mReader.enableMagneticCardReaderEvents(false);
        expect(mStub, 73, 5, 0);
        ok('%', 'B');
        assertArrayEquals("%B".getBytes(), mReader.readTrackData(2));
        expect(mStub, 73, 3, 2);

        mReader.setCardListener(encrypted -> mHeard.add("card " + encrypted));
        // The stub adds STATUS_AUTO, which makes this an unsolicited packet. Its code reaches the
        // card listener as an unencrypted read.
        mStub.event(0, 130);
        assertEquals("card false", heard(mHeard));
    }

    @Test
    public void barcodeAndButtonEvents() throws Exception {
        mReader.setBarcodeListener((type, data) -> mHeard.add(type + " " + new String(data)));
        mReader.setButtonListener(pressed -> mHeard.add("button " + pressed));
        // The first payload byte, 5, is the barcode type, and the rest is the data.
        mStub.event(0, 0, bytes(5, '9', '8'));
        assertEquals("5 98", heard(mHeard));
        mStub.event(0x02, 0);
        assertEquals("button true", heard(mHeard));
    }

    @Test
    public void deviceErrorsThrowTheirCode() throws Exception {
        // Status bit 0x01 makes the second header byte an error code, and the reader throws that
        // code.
        mStub.reply(0x01, UniversalReader.ERROR_SYNTAX);
        assertEquals(UniversalReader.ERROR_SYNTAX,
                assertThrows(UniversalReaderException.class, () -> mReader.getCapabilities()).getErrorCode());
        // For Mifare, the error code is the first payload byte instead.
        ok(UniversalReader.ERROR_MIFARE_AUTHENTICATION);
        assertEquals(UniversalReader.ERROR_MIFARE_AUTHENTICATION,
                assertThrows(UniversalReaderException.class, () -> mReader.getMifareReader().halt()).getErrorCode());
        mStub.reply(0, 0, bytes(0x90, 0x00));
        // The first command succeeds and the second fails, so the whole list call throws, and the
        // first response is not returned.
        mStub.reply(0x01, UniversalReader.ERROR_CARD);
        assertEquals(UniversalReader.ERROR_CARD, assertThrows(UniversalReaderException.class,
                () -> mReader.getSmartCardReader().transmit(Arrays.asList(bytes(1), bytes(2)))).getErrorCode());
    }

    @Test
    public void multiframeReplyComesBackWhole() throws Exception {
        // The MULTIFRAME bit makes the stub send the next queued reply to the same request, and
        // the reader joins the two payloads into "abc".
        mStub.reply(0x08, 0, bytes('a', 'b'));
        ok('c');
        assertEquals("abc", mReader.getBarcodeReader().read());
    }

    @Test
    public void missingReplyTimesOut() {
        ReaderStub silent = new ReaderStub(true);
        UniversalReader reader = new UniversalReader(silent.getInputStream(), silent.getOutputStream());
        reader.setIOTime(200);
        long start = System.currentTimeMillis();
        try {
            assertEquals("Timeout", assertThrows(IOException.class, () -> reader.turnOff()).getMessage());
            // Two seconds leaves slack over the 200 set above while still showing that the call
            // does not hang.
            assertTrue(System.currentTimeMillis() - start < 2000);
        } finally {
            // @After closes only mReader, so this separately built reader is closed here.
            reader.close();
        }
    }
}
