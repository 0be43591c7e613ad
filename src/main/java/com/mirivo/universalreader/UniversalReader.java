package com.mirivo.universalreader;

import com.mirivo.smartcard.AnswerToReset;
import com.mirivo.smartcard.ResponseAPDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for communication with Universal Reader.
 * 
 */
public final class UniversalReader {

    /**
     * Every packet in both directions starts with four bytes: command or status byte 1, status
     * byte 2, and a big-endian data length.
     */
    private static final int PACKET_HEADER_SIZE = 4;

    /**
     * Largest packet the reader thread accepts, header included.
     */
    private static final int PACKET_MAX_SIZE = 2048;

    /**
     * Default reply wait in milliseconds, changed with setIOTime().
     */
    private static final int IO_TIME = 5000;

    private static final int BARCODE_IO_TIME = 6000;

    private static final int STATUS_ERROR = 0x01;

    private static final int STATUS_PRESSED = 0x02;

    /**
     * Marks event packets the device sends without a command.
     */
    private static final int STATUS_AUTO = 0x04;

    /**
     * Set on every frame of a reply except the last.
     */
    private static final int STATUS_MULTIFRAME = 0x08;

    private static final int COMMAND_IDENTIFICATION = 0x01;

    private static final int COMMAND_POWER = 0x02;

    private static final int COMMAND_SMARTCARD_AVAILABLE = 0x03;

    private static final int COMMAND_GET_STATUS = 0x05;

    private static final int COMMAND_SMARTCARD_SELECT = 0x06;

    private static final int COMMAND_SMARTCARD_RESET = 0x10;

    private static final int COMMAND_SMARTCARD_APDU_OUT = 0x11;

    private static final int COMMAND_SMARTCARD_APDU_IN = 0x12;

    private static final int COMMAND_SMARTCARD_C_APDU = 0x13;

    private static final int COMMAND_BARCODE_READ = 0x21;

    private static final int COMMAND_TOUCHSCREEN_GETCOORDS = 0x31;

    private static final int COMMAND_MIFARE = 0x39;

    private static final int COMMAND_CAPABILITIES = 0xFE;

    /** No error. */
    public static final int ERROR_0K = 0;

    /** Invalid command. */
    public static final int ERROR_INVALID = 1;

    /** Command is not permitted in current state. */
    public static final int ERROR_NOTPERMITTED = 2;

    /** Card failure. */
    public static final int ERROR_CARD = 3;

    /** Syntax error. */
    public static final int ERROR_SYNTAX = 4;

    /** No response from smart card. */
    public static final int ERROR_NORESPONCE = 5;

    /** No data returned from command. */
    public static final int ERROR_NODATA = 6;

    /** Barcode scanner hardware failure. */
    public static final int ERROR_BARCODE = 16;

    /** No data from barcode scanner. */
    public static final int ERROR_BARCODE_NODATA = 17;

    /** Barcode data is invalid. */
    public static final int ERROR_BARCODE_INVALID = 18;

    /** Barcode symbol was not detected on the image. */
    public static final int ERROR_BARCODE_NOTPRESENT = 19;

    /** Mifare error: timeout. */
    public static final int ERROR_MIFARE_TIMEOUT = -1;

    /** Mifare error: collision. */
    public static final int ERROR_MIFARE_COLLISION = -2;

    /** Mifare error: parity. */
    public static final int ERROR_MIFARE_PARITY = -3;

    /** Mifare error: frame. */
    public static final int ERROR_MIFARE_FRAME = -4;

    /** Mifare error: CRC. */
    public static final int ERROR_MIFARE_CRC = -5;

    /** Mifare error: FIFO. */
    public static final int ERROR_MIFARE_FIFO = -6;

    /** Mifare error: EEPROM. */
    public static final int ERROR_MIFARE_EEPROM = -7;

    /** Mifare error: key. */
    public static final int ERROR_MIFARE_KEY = -8;

    /** Mifare error: generic. */
    public static final int ERROR_MIFARE_GENERIC = -9;

    /** Mifare error: authentication. */
    public static final int ERROR_MIFARE_AUTHENTICATION = -10;

    /** Mifare error: code. */
    public static final int ERROR_MIFARE_CODE = -11;

    /** Mifare error: bit count. */
    public static final int ERROR_MIFARE_BIT = -12;

    /** Mifare error: access condition. */
    public static final int ERROR_MIFARE_ACCESS = -13;

    /** Mifare error: value. */
    public static final int ERROR_MIFARE_VALUE = -14;

    /** Capability: debug info out. */
    public static final int CAPABILITY_DEBUG = 0x0001;

    /** Capability: smart card. */
    public static final int CAPABILITY_SMARTCARD = 0x0002;

    /** Capability: barcode. */
    public static final int CAPABILITY_BARCODE = 0x0004;

    /** Capability: touch screen. */
    public static final int CAPABILITY_TOUCHSCREEN = 0x0008;

    /** Capability: GSM. */
    public static final int CAPABILITY_GSM = 0x0010;

    /** Capability: Mifare. */
    public static final int CAPABILITY_MIFARE = 0x0020;

    /** Capability: main button. */
    public static final int CAPABILITY_BUTTON = 0x0040;

    /** Capability: LCD 2 lines by 16 characters. */
    public static final int CAPABILITY_LCD2X16 = 0x0080;

    /** Capability: firmware selection. */
    public static final int CAPABILITY_FIRMWARE = 0x0100;

    /** Capability: magnetic card. */
    public static final int CAPABILITY_MAGNETIC = 0x0200;

    /** Capability: extended version for EV15. */
    public static final int CAPABILITY_EV15 = 0x0400;

    /** Button mode: no action. */
    public static final int BUTTON_MODE_NONE = 0;

    /** Button mode: read barcode. */
    public static final int BUTTON_MODE_BARCODE = 1;

    /** Button mode: get status. */
    public static final int BUTTON_MODE_STATUS = 2;

    private InputStream mBaseInputStream;

    private OutputStream mBaseOutputStream;

    private IOException mLastError;

    private byte[] mDataBuffer;

    /**
     * Volatile so response() can poll it without the lock; every change is made under the
     * mDataBuffer lock.
     */
    private volatile int mDataBufferLength;

    private BarcodeListener mBarcodeListener;

    private CardListener mCardListener;

    private ButtonListener mButtonListener;

    private ConnectionListener mConnListener;

    /**
     * Status bytes of the last reply frame, set by response(). executeCmd checks the error bit of
     * status byte 1 and takes the error code from status byte 2.
     */
    private int mLastStatusByte1;

    private int mLastStatusByte2;

    private int mIOTime = IO_TIME;

    private int mBarcodeIOTime = BARCODE_IO_TIME;

    /**
     * Static, so it switches debug output for every instance.
     */
    private static boolean sDebug = false;

    /**
     * Interface implemented by objects waiting for barcode data.
     */
    public interface BarcodeListener {

        /**
         * Callback method called if the barcode data is received.
         * 
         * @param type
         *            the barcode type. Check BarcodeReader class.
         * @param data
         *            the barcode data.
         */
        void onReadBarcode(int type, byte[] data);

    }

    /**
     * Interface implemented by objects waiting for card data.
     */
    public interface CardListener {

        /**
         * This method is called if card swipe data is available.
         * 
         * @param encrypted
         *            the data is encrypted. Currently this value is always
         *            false.
         */
        void onReadCard(boolean encrypted);

    }

    /**
     * Interface implemented by objects waiting for button events.
     */
    public interface ButtonListener {

        /**
         * This method is called if button is pressed or released.
         * 
         * @param pressed
         *            the button state.
         */
        void OnButtonStateChanged(boolean pressed);

    }

    /**
     * Interface implemented by objects waiting for connection status.
     */
    public interface ConnectionListener {

        /**
         * This method is called if the connection to device is lost.
         */
        void onDisconnect();

    }

    /**
     * A class for connecting via Barcode reader. This class is a subcomponent
     * of UniversalReader object, which provides barcode scanning services.
     */
    public final class BarcodeReader {

        private BarcodeReader() {
        }

        /**
         * Reads barcode with barcode reader.
         * 
         * @return the string data.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns error code.
         */
        public String read() throws IOException, UniversalReaderException {
            // Waits up to mBarcodeIOTime rather than mIOTime. The bytes are decoded with the
            // platform default charset.
            byte[] buf = executeCmd(COMMAND_BARCODE_READ, new byte[0], mBarcodeIOTime);
            return new String(buf);
        }

    }

    /**
     * A class for connecting via Mifare reader. This class is a subcomponent of
     * UniversalReader object, which provides Mifare reader services.
     */
    public final class MifareReader {

        private MifareReader() {
        }

        /**
         * Turns power and field to RF smart card.
         * 
         * @param state
         *            power state. True - turned on, false - turned off.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void setPower(boolean state) throws IOException, UniversalReaderException {
            byte[] buf = null;
            if (state)
                buf = new byte[] { 0, 1 };
            else
                buf = new byte[] { 0, 0 };
            executeCmd(COMMAND_MIFARE, buf);
        }

        /**
         * Every Mifare reply starts with a status byte. The byte is widened without masking, so
         * 0xFF arrives as -1 and matches the negative ERROR_MIFARE_ codes.
         */
        private void checkMifareStatus(byte status) throws UniversalReaderException {
            if (status != ERROR_0K)
                throw new UniversalReaderException(status);
        }

        /**
         * Configure Mifare card.
         * 
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void config() throws IOException, UniversalReaderException {
            byte[] buf = new byte[] { 1 };
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Request Mifare card.
         * 
         * @param arq
         *            1 - send a request to all cards in the antenna area, 0 -
         *            send a request only to cards, which currently does not
         *            have the activated high level interface protocol.
         * @return card status (ATQ).
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public int request(boolean arq) throws IOException, UniversalReaderException {
            byte[] buf = new byte[] { 2, (byte) (arq ? 0x01 : 0x00) };
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            // ATQ is the two big-endian bytes after the status byte. Example: 00 04 gives 4.
            return ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF);
        }

        /**
         * Read the card serial number.
         * 
         * @return card's serial number.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public int anticollision() throws IOException, UniversalReaderException {
            byte[] buf = new byte[] { 3 };
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            // Four big-endian bytes after the status byte. Example: 12 34 56 78 gives 0x12345678;
            // a serial number with the top bit set comes out negative.
            return ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8)
                    + (buf[4] & 0xFF);
        }

        /**
         * Select Mifare card.
         * 
         * @param sn
         *            card's serial number.
         * @return card status (SAK).
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public int select(int sn) throws IOException, UniversalReaderException {
            byte[] buf = new byte[5];
            buf[0] = 4;
            // The serial number is sent big-endian, the inverse of anticollision().
            buf[1] = (byte) (sn >> 24);
            buf[2] = (byte) (sn >> 16);
            buf[3] = (byte) (sn >> 8);
            buf[4] = (byte) (sn & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            return buf[1] & 0xFF;
        }

        /**
         * Authenticate with a sector key.
         * 
         * @param sn
         *            the card's serial number.
         * @param block
         *            the address of the block.
         * @param type
         *            the key type: 0x60 - key A, 0x61 - key B.
         * @param key
         *            the authenticate key.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void authenticate(int sn, int block, int type, byte[] key) throws IOException,
                UniversalReaderException {
            // Layout: sub-command 5, six key bytes, key type, four-byte serial number, block.
            if (key == null)
                throw new NullPointerException("The key is null");
            if (key.length != 6)
                throw new IllegalArgumentException("The key.length is invalid");
            byte[] buf = new byte[13];
            buf[0] = 5;
            buf[1] = key[0];
            buf[2] = key[1];
            buf[3] = key[2];
            buf[4] = key[3];
            buf[5] = key[4];
            buf[6] = key[5];
            buf[7] = (byte) (type & 0xFF);
            buf[8] = (byte) (sn >> 24);
            buf[9] = (byte) (sn >> 16);
            buf[10] = (byte) (sn >> 8);
            buf[11] = (byte) (sn & 0xFF);
            buf[12] = (byte) (block & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Read card's block.
         * 
         * @param block
         *            the address of the block.
         * @return the card's block.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public byte[] read(int block) throws IOException, UniversalReaderException {
            byte[] buf = new byte[2];
            buf[0] = 6;
            buf[1] = (byte) (block & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            // Everything after the status byte is the block data; its length is set by the device.
            byte[] tbuf = new byte[buf.length - 1];
            System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
            return tbuf;
        }

        /**
         * Write the card's block.
         * 
         * @param block
         *            the address of the block.
         * @param data
         *            the card data.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void write(int block, byte[] data) throws IOException, UniversalReaderException {
            if (data == null)
                throw new NullPointerException("The data is null");
            // A block is written as exactly 16 bytes.
            if (data.length != 16)
                throw new IllegalArgumentException("The data.length is invalid");
            byte[] buf = new byte[18];
            buf[0] = 7;
            buf[1] = (byte) (block & 0xFF);
            System.arraycopy(data, 0, buf, 2, data.length);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Increment value of Mifare card's block.
         * 
         * @param src
         *            the block source.
         * @param dst
         *            the block destination.
         * @param value
         *            the value to add.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void increment(int src, int dst, int value) throws IOException,
                UniversalReaderException {
            byte[] buf = new byte[8];
            buf[0] = 8;
            // This byte selects the operation; decrement() and restore() use the same layout with
            // a different code.
            buf[1] = (byte) 0xC1;
            buf[2] = (byte) (src & 0xFF);
            // The value is sent big-endian and followed by the destination block.
            buf[3] = (byte) (value >> 24);
            buf[4] = (byte) (value >> 16);
            buf[5] = (byte) (value >> 8);
            buf[6] = (byte) (value & 0xFF);
            buf[7] = (byte) (dst & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Decrement value of Mifare card's block.
         * 
         * @param src
         *            the block source.
         * @param dst
         *            the block destination.
         * @param value
         *            the value to subtract.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void decrement(int src, int dst, int value) throws IOException,
                UniversalReaderException {
            byte[] buf = new byte[8];
            buf[0] = 8;
            buf[1] = (byte) 0xC0;
            buf[2] = (byte) (src & 0xFF);
            buf[3] = (byte) (value >> 24);
            buf[4] = (byte) (value >> 16);
            buf[5] = (byte) (value >> 8);
            buf[6] = (byte) (value & 0xFF);
            buf[7] = (byte) (dst & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Restore value of Mifare card's block.
         * 
         * @param src
         *            the block source.
         * @param dst
         *            the block destination.
         * @param value
         *            the restore value.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void restore(int src, int dst, int value) throws IOException,
                UniversalReaderException {
            byte[] buf = new byte[8];
            buf[0] = 8;
            buf[1] = (byte) 0xC2;
            buf[2] = (byte) (src & 0xFF);
            buf[3] = (byte) (value >> 24);
            buf[4] = (byte) (value >> 16);
            buf[5] = (byte) (value >> 8);
            buf[6] = (byte) (value & 0xFF);
            buf[7] = (byte) (dst & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Halt the current Mifare card.
         * 
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void halt() throws IOException, UniversalReaderException {
            byte[] buf = new byte[1];
            buf[0] = 9;
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Read card's serial number.
         * 
         * @return the card's serial number.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public int getSerialNumber() throws IOException, UniversalReaderException {
            byte[] buf = new byte[] { 10 };
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            return ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8)
                    + (buf[4] & 0xFF);
        }

        /**
         * Burn data to Mifare scanner's EEPROM.
         * 
         * @param address
         *            the address in flash.
         * @param data
         *            the data to write in flash.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void writeEeprom(int address, byte[] data) throws IOException,
                UniversalReaderException {
            if (data == null)
                throw new NullPointerException("The data is null");
            // Each call writes 1 to 255 bytes. The address is sent as 16 bits, so bits above
            // 0xFFFF are dropped.
            if (data.length < 1 || data.length > 255)
                throw new IllegalArgumentException("The data.length is invalid");
            byte[] buf = new byte[3 + data.length];
            buf[0] = 11;
            buf[1] = (byte) (address >> 8);
            buf[2] = (byte) (address & 0xFF);
            System.arraycopy(data, 0, buf, 3, data.length);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Write card's value.
         * 
         * @param block
         *            the block address.
         * @param data
         *            the card data.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void write(int block, int data) throws IOException, UniversalReaderException {
            byte[] buf = new byte[6];
            buf[0] = 12;
            buf[1] = (byte) (block & 0xFF);
            buf[2] = (byte) (data >> 24);
            buf[3] = (byte) (data >> 16);
            buf[4] = (byte) (data >> 8);
            buf[5] = (byte) (data & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Load key to Mifare scanner.
         * 
         * @param selector
         *            the key selector.
         * @param key
         *            the Mifare key.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void loadKey(int selector, byte[] key) throws IOException, UniversalReaderException {
            // The key must be exactly 6 bytes.
            if (key == null)
                throw new NullPointerException("The key is null");
            if (key.length != 6)
                throw new IllegalArgumentException("The key.length is invalid");
            byte[] buf = new byte[8];
            buf[0] = 13;
            buf[1] = (byte) (selector & 0xFF);
            buf[2] = key[0];
            buf[3] = key[1];
            buf[4] = key[2];
            buf[5] = key[3];
            buf[6] = key[4];
            buf[7] = key[5];
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Authenticate card.
         * 
         * @param sn
         *            the card serial number.
         * @param block
         *            the block address.
         * @param type
         *            the key type: 0x60 - key A, 0x61 - key B.
         * @param selector
         *            the key selector.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void authenticate(int sn, int block, int type, int selector) throws IOException,
                UniversalReaderException {
            // Sends the selector of a key stored earlier with loadKey() instead of the key itself.
            byte[] buf = new byte[8];
            buf[0] = 14;
            buf[1] = (byte) (type & 0xFF);
            buf[2] = (byte) (sn >> 24);
            buf[3] = (byte) (sn >> 16);
            buf[4] = (byte) (sn >> 8);
            buf[5] = (byte) (sn & 0xFF);
            buf[6] = (byte) (selector & 0xFF);
            buf[7] = (byte) (block & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
        }

        /**
         * Read Mifare scanner's EEPROM.
         * 
         * @param address
         *            the EEPROM address.
         * @param length
         *            the number of bytes to read.
         * @return the EEPROM data.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public byte[] readEeprom(int address, int length) throws IOException,
                UniversalReaderException {
            byte[] buf = new byte[4];
            buf[0] = 15;
            buf[1] = (byte) (address >> 8);
            buf[2] = (byte) (address & 0xFF);
            // Only the low 8 bits of length are sent, so 256 goes out as 0.
            buf[3] = (byte) (length & 0xFF);
            buf = executeCmd(COMMAND_MIFARE, buf);
            checkMifareStatus(buf[0]);
            byte[] tbuf = new byte[buf.length - 1];
            System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
            return tbuf;
        }

    }

    /**
     * A class for connecting via smart card reader. This class is a
     * subcomponent of UniversalReader object, which provides smart card
     * services.
     */
    public final class SmartCardReader {

        private SmartCardReader() {
        }

        /**
         * Turns power on and off for the selected card socket.
         * 
         * @param state
         *            power state. True - turned on, False - turned off.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void setPower(boolean state) throws IOException, UniversalReaderException {
            byte[] buf;
            if (state) {
                buf = new byte[] { 0x01 };
            } else {
                buf = new byte[] { 0x00 };
            }
            executeCmd(COMMAND_POWER, buf);
        }

        /**
         * Reset smart card and returns answer to reset.
         * 
         * @return answer to reset.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public AnswerToReset reset() throws IOException, UniversalReaderException {
            byte[] buf = executeCmd(COMMAND_SMARTCARD_RESET);
            return new AnswerToReset(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a response APDU.
         * 
         * @param cla
         *            the instruction class.
         * @param ins
         *            the instruction code.
         * @param p1
         *            the instruction parameter 1.
         * @param p2
         *            the instruction parameter 2.
         * @param data
         *            a byte array, which contains all the data which will be
         *            sent to the smart card as the conditional body of the
         *            command APDU. The array may be null. The data is copied
         *            from this array starting at offset `0' including `Lc'
         *            bytes.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU write(int cla, int ins, int p1, int p2, byte[] data) throws IOException,
                UniversalReaderException {
            byte[] buf = null;
            int datalen = 0;
            if (data != null) {
                datalen = data.length;
            }

            // The APDU header is CLA, INS, P1, P2 and a length byte equal to the data length. A
            // null or empty array sends length 0 with no body.
            buf = new byte[5 + datalen];
            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);
            buf[4] = (byte) (datalen & 0xFF);
            if (datalen > 0) {
                for (int i = 0; i < datalen; i++) {
                    buf[i + 5] = data[i];
                }
            }

            buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, buf);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a response APDU.
         * 
         * @param data
         *            a byte array, which contains all the command APDU. The
         *            data is copied from this array starting at offset `0'.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU write(byte[] data) throws IOException, UniversalReaderException {
            byte[] buf = null;
            if (data == null)
                throw new NullPointerException("The data is null.");
            buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, data);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a result.
         * 
         * @param cla
         *            the instruction class.
         * @param ins
         *            the instruction code.
         * @param p1
         *            the instruction parameter 1.
         * @param p2
         *            the instruction parameter 2.
         * @param lc
         *            the length byte of the command APDU.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU read(int cla, int ins, int p1, int p2, int lc) throws IOException,
                UniversalReaderException {
            byte[] buf = new byte[5];
            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);
            buf[4] = (byte) (lc & 0xFF);

            buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, buf);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a result.
         * 
         * @param data
         *            a byte array, which contains all the command APDU. The
         *            data is copied from this array starting at offset `0'.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU read(byte[] data) throws IOException, UniversalReaderException {
            byte[] buf = null;
            if (data == null)
                throw new NullPointerException("The data is null.");
            buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, data);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a result.
         * 
         * @param cla
         *            the instruction class.
         * @param ins
         *            the instruction code.
         * @param p1
         *            the instruction parameter 1.
         * @param p2
         *            the instruction parameter 2.
         * @param data
         *            a byte array, which contains all the data which will be
         *            sent to the smart card as the conditional body of the
         *            command APDU. The array may be null. The data is copied
         *            from this array starting at offset `0' including `Lc'
         *            bytes.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU transmit(int cla, int ins, int p1, int p2, byte[] data)
                throws IOException, UniversalReaderException {
            // -1 marks null data: the buffer is then 4 bytes and no length byte is sent. An empty
            // array sends a length byte of 0.
            int datalen = -1;
            if (data != null) {
                datalen = data.length;
            }

            byte[] buf = new byte[5 + datalen];
            buf[0] = (byte) (cla & 0xFF);
            buf[1] = (byte) (ins & 0xFF);
            buf[2] = (byte) (p1 & 0xFF);
            buf[3] = (byte) (p2 & 0xFF);
            if (datalen > -1) {
                buf[4] = (byte) (datalen & 0xFF);
                for (int i = 0; i < datalen; i++) {
                    buf[i + 5] = data[i];
                }
            }

            buf = executeCmd(COMMAND_SMARTCARD_C_APDU, buf);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a command APDU to the smart card and returns a result.
         * 
         * @param data
         *            a byte array, which contains all the command APDU. The
         *            data is copied from this array starting at offset `0'.
         * @return response APDU.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public ResponseAPDU transmit(byte[] data) throws IOException, UniversalReaderException {
            byte[] buf = null;
            if (data == null)
                throw new NullPointerException("The data is null.");
            buf = executeCmd(COMMAND_SMARTCARD_C_APDU, data);
            return new ResponseAPDU(buf);
        }

        /**
         * Sends a multiple command APDU to the smart card and returns a
         * response APDU.
         * 
         * @param data
         *            a list of byte arrays, which contains all the data which
         *            will be sent to the smart card.
         * @return List of response APDU's.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public List<ResponseAPDU> transmit(List<byte[]> data) throws IOException,
                UniversalReaderException {
            // All commands are sent in one write and the replies are then read one by one, so
            // there is no round trip per command.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(PACKET_MAX_SIZE);
            // A null list throws NullPointerException here; an empty list sends nothing and
            // returns an empty list.
            List<ResponseAPDU> result = new ArrayList<ResponseAPDU>(data.size());

            int itemCount = 0;
            // Same lock as executeCmd, so no other command can be sent or take a reply while the
            // batch is outstanding.
            synchronized (UniversalReader.this) {
                // Stale packets would otherwise be counted as replies to this batch.
                clear();

                Iterator<byte[]> iter = data.iterator();
                while (iter.hasNext()) {
                    byte[] tmp = iter.next();
                    // Each item is framed as request() frames a packet: command, status 0, 16-bit
                    // big-endian length, data.
                    buffer.write(COMMAND_SMARTCARD_C_APDU);
                    // Write command status.
                    buffer.write(0);
                    // Write length.
                    buffer.write(tmp.length >> 8);
                    buffer.write(tmp.length);
                    // Write data.
                    buffer.write(tmp);
                    itemCount++;
                }

                byte[] output = buffer.toByteArray();
                UniversalReader.this.write(output, 0, output.length);

                // Replies are taken in order, one per command, each waiting up to the standard I/O
                // time.
                for (int n = 0; n < itemCount; n++) {

                    byte[] tmp = response(mIOTime);
                    // The first error ends the batch. Replies already collected are discarded, and
                    // those not yet read stay buffered until the next clear().
                    if ((mLastStatusByte1 & STATUS_ERROR) != 0) {
                        throw new UniversalReaderException(mLastStatusByte2);
                    }

                    ResponseAPDU response = new ResponseAPDU(tmp);
                    result.add(response);
                }
            }

            return result;
        }

        /**
         * This method determines if a smart card is inserted into the selected
         * card socket.
         * 
         * @return true if a smart card is inserted into the selected card
         *         socket, otherwise false.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public boolean isCardPresent() throws IOException, UniversalReaderException {
            byte[] buf = executeCmd(COMMAND_SMARTCARD_AVAILABLE);
            // Any non-zero first byte means a card is present.
            return (buf[0] != 0);
        }

        /**
         * Selects the active card socket.
         * 
         * @param socket
         *            the number of the card socket.
         * @throws IOException
         *             if an I/O error occurs.
         * @throws UniversalReaderException
         *             if device returns an error code.
         */
        public void select(int socket) throws IOException, UniversalReaderException {
            // Only the low 8 bits of socket are sent.
            byte[] buf = new byte[] { (byte) (socket & 0xFF) };
            executeCmd(COMMAND_SMARTCARD_SELECT, buf);
        }

    }

    /**
     * A class for connecting touch screen. This class is a subcomponent of
     * UniversalReader object, which provides touch screen services.
     */
    public final class TouchScreen {

        private TouchScreen() {
        }

        /**
         * Returns the latest touch screen events, or null if there are none.
         */
        public TouchEvent[] getEvents() throws IOException, UniversalReaderException {
            byte[] buf = executeCmd(COMMAND_TOUCHSCREEN_GETCOORDS);
            // An empty reply means no events and gives null, not an empty array.
            if (buf.length == 0) {
                return null;
            } else {
                return TouchEvent.obtainArray(buf);
            }
        }

    }

    /**
     * Creates a new instance of the UniversalReader class.
     * 
     * @param in
     *            the input stream.
     * @param out
     *            the output stream.
     */
    public UniversalReader(InputStream in, OutputStream out) {
        // Both streams must be non-null, and the reader thread starts only after both are stored.
        if (in == null)
            throw new NullPointerException("The in is null.");
        mBaseInputStream = in;
        if (out == null)
            throw new NullPointerException("The out is null.");
        mBaseOutputStream = out;

        // Holds reply packets, 16 KiB in total, until response() takes them.
        mDataBuffer = new byte[16 * 1024];
        // The reader thread starts at once and runs until close() or an I/O failure.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                readDataThreadProc();
            }
        });
        t.start();
    }

    /**
     * Closes this object and the underlying streams. The object can not be
     * used anymore.
     */
    public synchronized void close() {
        // Set before the streams are closed so the reader thread leaves its loop and keeps this
        // error rather than the one caused by closing.
        mLastError = new IOException("The object is closed");
        try {
            if (mBaseInputStream != null)
                mBaseInputStream.close();
        } catch (IOException e) {
        }
        try {
            if (mBaseOutputStream != null)
                mBaseOutputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Enables or disables the debug mode.
     * 
     * @param on
     *            the value true to enables the debug mode; otherwise false.
     */
    public static void setDebug(boolean on) {
        sDebug = on;
    }

    /**
     * Converts an array of bytes to hexadecimal string.
     * 
     * @param data
     *            the array of bytes.
     * @param offset
     *            the start offset of the data.
     * @param length
     *            the number of bytes to convert.
     * @return The string.
     */
    private static final String byteArrayToHexString(byte[] data, int offset, int length) {
        // Example: {0x0A, 0xFF} gives "0A FF " with a trailing space; the output has 3 characters
        // per byte.
        char[] hex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                'D', 'E', 'F' };
        char[] buf = new char[length * 3];
        int offs = 0;
        for (int i = 0; i < length; i++) {
            // Masking after the shift keeps negative bytes from indexing outside the table.
            buf[offs++] = hex[(data[offset + i] >> 4) & 0x0F];
            buf[offs++] = hex[(data[offset + i] >> 0) & 0x0F];
            buf[offs++] = ' ';
        }

        return new String(buf, 0, offs);
    }

    private void debug(String text) {
        if (sDebug)
            System.out.println(text);
    }

    private void debug(String text, byte[] buffer, int offset, int count) {
        if (sDebug)
            debug(text + byteArrayToHexString(buffer, offset, count) + "(" + count + ")");
    }

    /**
     * Each packet is flushed so it reaches the device before the reply is awaited.
     */
    private void write(byte[] b, int offset, int length) throws IOException {
        mBaseOutputStream.write(b, offset, length);
        mBaseOutputStream.flush();
        debug("<UniversalReader> >> ", b, offset, length);
    }

    private int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = mBaseInputStream.read(buffer, offset, length);
        // End of stream ends the reader thread through its IOException handler.
        if (bytesRead == -1)
            throw new IOException("The end of the stream is reached");
        if (bytesRead > 0)
            debug("<UniversalReader> << ", buffer, offset, bytesRead);
        return bytesRead;
    }

    /**
     * Each listener call runs on a new thread so a slow listener cannot stall the reader thread.
     * The listener registered when the event is raised is the one called, and calls for separate
     * events may run in any order.
     */
    private void raiseReadBarcode(final int type, final byte[] barcode) {
        final BarcodeListener l = mBarcodeListener;
        if (l != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    l.onReadBarcode(type, barcode);
                }

            }).start();
        }
    }

    private void raiseReadCard(final boolean encrypted) {
        final CardListener l = mCardListener;
        if (l != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    l.onReadCard(encrypted);
                }

            }).start();
        }
    }

    private void raiseButtonStateChanged(final boolean pressed) {
        final ButtonListener l = mButtonListener;
        if (l != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    l.OnButtonStateChanged(pressed);
                }

            }).start();
        }
    }

    private void raiseDisconnect() {
        final ConnectionListener l = mConnListener;
        if (l != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    l.onDisconnect();
                }

            }).start();
        }
    }

    /**
     * Runs on the thread started by the constructor for the life of the object. Device bytes are
     * gathered into whole packets: a four-byte header (status byte 1, status byte 2, big-endian
     * data length) followed by that many data bytes. Event packets go to the listeners, and every
     * other packet is appended to mDataBuffer for response(). The loop ends when mLastError is set
     * or a read fails, and the connection listener is notified on the way out.
     */
    private void readDataThreadProc() {
        byte[] buffer = new byte[PACKET_MAX_SIZE];
        int bytesRead = 0;
        try {
            while (mLastError == null) {
                // A single read may return part of a packet or several packets; any incomplete
                // tail stays in the buffer for the next pass.
                bytesRead += read(buffer, bytesRead, buffer.length - bytesRead);
                while (bytesRead >= PACKET_HEADER_SIZE) {
                    // Example: a header of 00 00 01 02 gives a data length of 0x0102 = 258 bytes
                    // and a packet of 262 bytes.
                    int dataLength = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                    int packetLength = PACKET_HEADER_SIZE + dataLength;
                    // A packet larger than the 2048-byte buffer could never be completed, so the
                    // stream is treated as broken and the thread ends.
                    if (packetLength > buffer.length)
                        throw new IOException("Invalid packet size");
                    // Wait for the rest of the packet.
                    if (bytesRead < packetLength)
                        break;

                    // Packets with the STATUS_AUTO bit are sent by the device on its own and are
                    // never replies to a command.
                    if ((buffer[0] & STATUS_AUTO) != 0) {
                        processEvent(buffer, packetLength);
                    } else {
                        synchronized (mDataBuffer) {
                            // Packets are stored whole and back to back. If the next one does not
                            // fit, everything still buffered is dropped and storage starts again
                            // at offset 0, so response() always finds a packet header at offset 0.
                            if (mDataBufferLength + packetLength > mDataBuffer.length) {
                                mDataBufferLength = 0;
                            }
                            System.arraycopy(buffer, 0, mDataBuffer, mDataBufferLength, packetLength);
                            mDataBufferLength += packetLength;
                        }
                    }

                    // Shift the unconsumed bytes to the front so the next header starts at offset
                    // 0.
                    bytesRead -= packetLength;
                    System.arraycopy(buffer, packetLength, buffer, 0, bytesRead);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            // Keeps the first error; after close() the "object is closed" error is kept rather
            // than the failure caused by closing the stream.
            if (mLastError == null)
                mLastError = e;
        } finally {
            // Runs however the loop ends, including after close().
            raiseDisconnect();
        }
    }

    /**
     * Handles event packets. Status byte 2 gives the event kind: 0 is a barcode or button event,
     * 130 is a magnetic card swipe, and other kinds are ignored.
     */
    private void processEvent(byte[] buffer, int length) {
        int sb1 = buffer[0] & 0xFF;
        int sb2 = buffer[1] & 0xFF;

        switch (sb2) {
        case 0: // Auto
            if (length > PACKET_HEADER_SIZE) {
                // The first data byte is the barcode type and the rest is the barcode. Example: a
                // packet of length 13 has 9 data bytes, giving a type and an 8-byte barcode.
                int type = buffer[4] & 0xFF;
                byte[] barcode = new byte[length - PACKET_HEADER_SIZE - 1];
                System.arraycopy(buffer, 5, barcode, 0, barcode.length);
                raiseReadBarcode(type, barcode);
            } else {
                // An event with no data reports the button state from status byte 1.
                raiseButtonStateChanged((sb1 & STATUS_PRESSED) != 0);
            }
            break;

        case 130: // Magnetic card.
            // Swipe events carry no track data; readTrackData() fetches it.
            raiseReadCard(false);
            break;
        }
    }

    /**
     * Drops all buffered reply packets.
     */
    private void clear() {
        synchronized (mDataBuffer) {
            mDataBufferLength = 0;
        }
    }

    /**
     * Builds one packet: command byte, status byte 0, big-endian data length, then the data.
     * Example: command 0x02 with data {1} is sent as 02 00 00 01 01. Data longer than 2044 bytes
     * would exceed PACKET_MAX_SIZE and is refused with IllegalArgumentException.
     */
    private void request(int command, byte[] data) throws IOException {
        byte[] buffer = new byte[PACKET_HEADER_SIZE + data.length];

        if (data.length > PACKET_MAX_SIZE - PACKET_HEADER_SIZE) {
            throw new IllegalArgumentException("Invalid packet size");
        }

        buffer[0] = (byte) command;
        buffer[1] = 0;
        buffer[2] = (byte) (data.length >> 8);
        buffer[3] = (byte) (data.length);
        System.arraycopy(data, 0, buffer, PACKET_HEADER_SIZE, data.length);
        write(buffer, 0, buffer.length);
    }

    /**
     * Waits up to timeout milliseconds for a reply packet and returns its data bytes. The status
     * bytes of the last frame taken are left in mLastStatusByte1 and mLastStatusByte2 for the
     * caller. Frames marked STATUS_MULTIFRAME are joined in arrival order, and the timeout counts
     * from the start of this call, not per frame. Throws IOException "Timeout" if no complete
     * reply arrives in time.
     */
    private byte[] response(int timeout) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(PACKET_MAX_SIZE);

        long expireAt = System.currentTimeMillis() + timeout;
        while (true) {
            // The volatile length is checked without the lock so each 10 ms poll stays cheap; the
            // packet itself is read under the lock.
            if (mDataBufferLength > 0) {
                synchronized (mDataBuffer) {
                    mLastStatusByte1 = mDataBuffer[0] & 0xFF;
                    mLastStatusByte2 = mDataBuffer[1] & 0xFF;

                    int dataLength = ((mDataBuffer[2] & 0xFF) << 8) | (mDataBuffer[3] & 0xFF);
                    // The reader thread stores only whole packets, so once the length is non-zero
                    // the full packet is present.
                    int packetLength = PACKET_HEADER_SIZE + dataLength;

                    buffer.write(mDataBuffer, PACKET_HEADER_SIZE, dataLength);

                    // Remove the consumed packet and move later packets to offset 0.
                    mDataBufferLength -= packetLength;
                    System.arraycopy(mDataBuffer, packetLength, mDataBuffer, 0, mDataBufferLength);

                    // More frames of the same response follow.
                    if ((mLastStatusByte1 & STATUS_MULTIFRAME) != 0) {
                        // Back to the top of the loop; if the next frame has not arrived yet, the
                        // wait continues under the same deadline.
                        continue;
                    }
                }

                return buffer.toByteArray();
            }

            if (expireAt < System.currentTimeMillis()) {
                throw new IOException("Timeout");
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Every command goes through here. The method is synchronized on this object, so only one
     * command is in flight at a time; SmartCardReader.transmit(List) holds the same lock.
     */
    private synchronized byte[] executeCmd(int command, byte[] data, int timeout)
            throws IOException, UniversalReaderException {
        byte[] response = null;

        // Discards packets left from an earlier command, such as a reply that arrived after a
        // timeout, so they are not taken as the reply to this one.
        clear();
        request(command, data);
        response = response(timeout);
        // On error the device puts its error code in status byte 2, and the data of the reply is
        // dropped.
        if ((mLastStatusByte1 & STATUS_ERROR) != 0) {
            throw new UniversalReaderException(mLastStatusByte2);
        }

        return response;
    }

    private synchronized byte[] executeCmd(int command, byte[] data) throws IOException,
            UniversalReaderException {
        return executeCmd(command, data, mIOTime);
    }

    private synchronized byte[] executeCmd(int command) throws IOException,
            UniversalReaderException {
        return executeCmd(command, new byte[0]);
    }

    /**
     * Returns the current I/O time in milliseconds.
     * 
     * @return the current I/O time in milliseconds.
     */
    public int getIOTime() {
        return mIOTime;
    }

    /**
     * Sets the current I/O time in milliseconds.
     * 
     * @param ms
     *            the I/O time in milliseconds.
     */
    public void setIOTime(int ms) {
        // Read on each command, so a new value applies from the next command on.
        mIOTime = ms;
    }

    /**
     * Returns the current Barcode I/O time in milliseconds.
     * 
     * @return the current I/O time in milliseconds.
     */
    public int getBarcodeIOTime() {
        return mBarcodeIOTime;
    }

    /**
     * Sets the current Barcode I/O time in milliseconds.
     * 
     * @param ms
     *            the I/O time in milliseconds.
     */
    public void setBarcodeIOTime(int ms) {
        mBarcodeIOTime = ms;
    }

    /**
     * Registers barcode listener.
     * 
     * @param listener
     *            the listener to register.
     */
    public void setBarcodeListener(BarcodeListener listener) {
        mBarcodeListener = listener;
    }

    /**
     * Registers card listener.
     * 
     * @param listener
     *            the listener to register.
     */
    public void setCardListener(CardListener listener) {
        mCardListener = listener;
    }

    /**
     * Registers button listener.
     * 
     * @param listener
     *            the listener to register.
     */
    public void setButtonListener(ButtonListener listener) {
        mButtonListener = listener;
    }

    /**
     * Registers connection listener.
     * 
     * @param listener
     *            the listener to register.
     */
    public void setConnectionListener(ConnectionListener listener) {
        mConnListener = listener;
    }

    /**
     * Enables or disables magnetic card reader. After disabling reader card
     * events from magnetic card will not be delivered.
     * 
     * @param on
     *            if true - enable, false - disable.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void enableMagneticCardReader(boolean on) throws IOException, UniversalReaderException {
        // Sub-command 1 switches the reader; enableMagneticCardReaderEvents() uses 5 and
        // readTrackData() uses 3 with the same command.
        executeCmd(73, new byte[] { 1, on ? (byte) 1 : (byte) 0 });
    }

    /**
     * Enables or disables magnetic card events. After disabling card events,
     * but magnetic card reader stays enabled. New card events will not be
     * delivered.
     * 
     * @param on
     *            if true - enable, false - disable.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void enableMagneticCardReaderEvents(boolean on) throws IOException,
            UniversalReaderException {
        executeCmd(73, new byte[] { 5, on ? (byte) 1 : (byte) 0 });
    }

    /**
     * Set button mode.
     * 
     * @param mode
     *            the button mode.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void setButton(int mode) throws IOException, UniversalReaderException {
        // mode is one of the BUTTON_MODE_ values; only its low 8 bits are sent.
        executeCmd(COMMAND_POWER, new byte[] { 8, (byte) mode });
    }

    /**
     * Read magnetic card track data.
     * 
     * @param track
     *            track number
     * @return the track data.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public byte[] readTrackData(int track) throws IOException, UniversalReaderException {
        return executeCmd(73, new byte[] { 3, (byte) track });
    }

    /**
     * Returns the identification string of device.
     * 
     * @return the identification string.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public String getIdentification() throws IOException, UniversalReaderException {
        byte[] buf = executeCmd(COMMAND_IDENTIFICATION);
        // The last two bytes of the reply are not part of the identification string.
        return new String(buf, 0, buf.length - 2);
    }

    /**
     * Returns the state of the button.
     * 
     * @return the state of the button.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public boolean isButtonPressed() throws IOException, UniversalReaderException {
        return isButtonPressed(true);
    }

    /**
     * Returns the state of the button.
     * 
     * @param update
     *            if true the status is queried from the device first;
     *            otherwise the last received status is used.
     * @return the state of the button.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public boolean isButtonPressed(boolean update) throws IOException, UniversalReaderException {
        if (update)
            executeCmd(COMMAND_GET_STATUS);
        // Without update, the status of the last reply to any command is used; before any reply
        // this gives false.
        return (mLastStatusByte1 & STATUS_PRESSED) != 0;
    }

    /**
     * Turn off the device.
     * 
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void turnOff() throws IOException, UniversalReaderException {
        byte[] buf = new byte[] { 3 };
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Sets automatic off time.
     * 
     * @param time
     *            the automatic off time.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void setAutoOff(int time) throws IOException, UniversalReaderException {
        // The time is sent as 16 big-endian bits; values above 65535 keep only their low 16 bits.
        byte[] buf = new byte[] { 4, (byte) (time >> 8), (byte) (time) };
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Play sound.
     * 
     * @param frequency
     *            the frequency in Hz.
     * @param duration
     *            the duration in milliseconds.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void playSound(int frequency, int duration) throws IOException,
            UniversalReaderException {
        // Example: 1000 Hz is sent as 03 E8.
        byte[] buf = new byte[] { 9, 0, (byte) (frequency >> 8), (byte) (frequency),
                (byte) (duration >> 8), (byte) (duration) };
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Display text on the LCD.
     * <p>
     * Note: This command may be called only if UniversalReader has LCD display
     * and reports the CAPABILITY_LCD2X16 capability.
     * 
     * @param line1
     *            the first 16 characters to display.
     * @param line2
     *            the next 16 characters to display.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public void displayText(String line1, String line2) throws IOException,
            UniversalReaderException {
        // Text is encoded with the platform default charset. Each line is cut to 16 bytes, and
        // shorter lines are padded with zero bytes. A null line throws NullPointerException.
        byte[] bufLine1 = line1.getBytes();
        byte[] bufLine2 = line2.getBytes();
        byte[] buf = new byte[1 + 16 + 16];
        buf[0] = 10;
        for (int i = 0; i < 16; i++) {
            if (i < bufLine1.length)
                buf[1 + i] = bufLine1[i];
        }
        for (int i = 0; i < 16; i++) {
            if (i < bufLine2.length)
                buf[17 + i] = bufLine2[i];
        }
        executeCmd(COMMAND_POWER, buf);
    }

    /**
     * Read reader serial number.
     * <p>
     * Note: This command is supported only by extended version of UniversalReader
     * that reports the CAPABILITY_EV15 capability.
     * 
     * @return the serial number string.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public String getSerialNumber() throws IOException, UniversalReaderException {
        byte[] buf = new byte[] { 12 };
        buf = executeCmd(COMMAND_POWER, buf);
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0; i < buf.length; i++) {
            // The serial number ends at the first zero byte or at the end of the reply.
            if (buf[i] == 0)
                break;
            sb.append((char) buf[i]);
        }
        return sb.toString();
    }

    /**
     * Returns device capabilities.
     * 
     * @return device capabilities as single integer value. To extract specific
     *         capability use bitwise AND operation with desired capability, ex:
     *         (caps & CAPABILITY_DEBUG) != 0;
     * @throws IOException
     *             if an I/O error occurs.
     * @throws UniversalReaderException
     *             if device returns an error code.
     */
    public int getCapabilities() throws IOException, UniversalReaderException {
        byte[] buf = executeCmd(COMMAND_CAPABILITIES, new byte[] {});
        // Four big-endian bytes. Example: 00 00 00 06 means CAPABILITY_SMARTCARD and
        // CAPABILITY_BARCODE.
        return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8)
                | (buf[3] & 0xFF);
    }

    /**
     * Returns a barcode reader object.
     * 
     * @return the barcode reader object.
     */
    public BarcodeReader getBarcodeReader() {
        // Each call returns a new object; all of them share this reader, its lock and its
        // listeners.
        return new BarcodeReader();
    }

    /**
     * Returns a smart card reader object.
     * 
     * @return the smart card reader object.
     */
    public SmartCardReader getSmartCardReader() {
        return new SmartCardReader();
    }

    /**
     * Returns a Mifare reader object.
     * 
     * @return the Mifare reader object.
     */
    public MifareReader getMifareReader() {
        return new MifareReader();
    }

    /**
     * Returns a touch screen object.
     * 
     * @return the touch screen object.
     */
    public TouchScreen getTouchScreen() {
        return new TouchScreen();
    }

}
