/*
 * Drives a device over a pair of byte streams using a framed packet protocol. A background
 * receiver thread reads bytes, splits them into packets by the length in each header, and routes
 * them: barcode and button events go to listeners on new threads, RFID event bytes go to a byte
 * queue, and every other packet is queued as a command reply. Device commands go through the
 * synchronized transmit, which clears the reply queue, writes one packet, waits for a reply with
 * the same command byte, and throws LineaProException on a nonzero status byte. Once mLastError is
 * set, by close or a read failure, the receiver stops and raises a disconnect; the RFID streams
 * and barcode engine adapters are built on top of transmit.
 */
package com.mirivo.linea;

import com.mirivo.barcode.Barcode;
import com.mirivo.barcode.Intermec;
import com.mirivo.barcode.Newland;
import com.mirivo.rfid.RC663;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class LineaPro {
	public interface ConnectionListener {
		void onDisconnect();
	}

	public interface BarcodeListener {
		void onReadBarcode(Barcode barcode);
	}

	public interface ButtonListener {
		void onButtonStateChanged(int button, boolean state);
	}

	private static boolean sDebug = false;
	private static final int PACKET_HEADER_SIZE = 6;
	private static final int PACKET_DATA_SIZE = 2048;
	/**
	 * 2054 bytes: the receive buffer holds exactly one largest packet, a 6-byte header plus 2048
	 * data bytes.
	 */
	private static final int MAX_PACKET_SIZE = PACKET_HEADER_SIZE + PACKET_DATA_SIZE;
	/**
	 * Milliseconds that readPacket waits for each reply inside transmit.
	 */
	private static final int PACKET_TIMEOUT = 4000;

	private static final int CMD_SYSTEM = 1;
	private static final int CMD_GET_BATTERY_VOLTAGE = 13;
	private static final int CMD_BEEP = 15;
	private static final int CMD_SETTINGS = 58;
	private static final int CMD_BAR_SCAN_START = 3;
	private static final int CMD_BAR_SCAN_STOP = 4;
	private static final int CMD_BAR_SET_TIMEOUT = 8;
	private static final int CMD_BAR_SET_MODE = 9;
	private static final int CMD_BAR_ENABLE_SCAN_BUTTON = 10;
	private static final int CMD_BAR_SET_BEEP = 11;
	private static final int CMD_ENABLE_BATTERY_CHARGE = 16;
	private static final int CMD_BAR_DIRECT_READ = 0x16;
	private static final int CMD_BAR_DIRECT_WRITE = 0x17;
	private static final int CMD_BAR_HOLD_ON = 0x18;
	private static final int CMD_RFID = 32;
	private static final int CMD_BAR_CUSTOM_INIT = 35;
	private static final int CMD_BAR_START_FW_DWN = 36;
	private static final int CMD_BAR_DEFAULT = 51;
	private static final int CMD_LED = 0x34;
	private static final int CMD_VIBRATOR = 0x35;
	private static final int CMD_BATTERY_INFO = 0x40;

	private static final int CMD_FW_UPDATE_START = 0xf0;
	private static final int CMD_FW_UPDATE_ERASE = 0xf1;
	private static final int CMD_FW_UPDATE_WRITE = 0xf2;
	private static final int CMD_FW_UPDATE_STOP = 0xf3;

	private static final int EVN_BUTTON_STATE = 6;
	private static final int EVN_BAR_DATA = 5;
	private static final int EVN_RFID = 31;

	public static final int BARCODE_MODE_SINGLE_SCAN = 0;
	public static final int BARCODE_MODE_MULTI_SCAN = 1;
	public static final int BARCODE_MODE_MOTION_DETECT = 2;
	public static final int BARCODE_MODE_SINGLE_SCAN_ON_RELEASE = 3;
	public static final int BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE = 4;

	public static final int RFID_MODULE_MURATA = 0;
	public static final int RFID_MODULE_CLRC663 = 1;

	/**
	 * Runs until mLastError is set, accumulating stream bytes in one buffer and carving complete
	 * packets off its front; any partial packet stays at the start of the buffer for the next
	 * read.
	 */
	private class ReceiverThread extends Thread {
		@Override
		public void run() {
			byte[] inpacket = new byte[MAX_PACKET_SIZE];
			int avail = 0;
			int packetlen = 0;

			try {
				while (mLastError == null) {
					// read can return 0 after a short sleep, so avail only grows when bytes
					// actually arrive.
					avail += read(inpacket, avail, inpacket.length - avail);
					while (avail >= PACKET_HEADER_SIZE) {
						// Bytes 1 and 2 hold the big-endian data length; for example 0x00 0x0A
						// gives a 16-byte packet.
						packetlen = PACKET_HEADER_SIZE + (((inpacket[1] & 0xff) << 8) | (inpacket[2] & 0xff));
						// A packet longer than the buffer could never complete, so the stream is
						// treated as broken and the thread ends.
						if (packetlen > MAX_PACKET_SIZE) {
							throw new IOException("Invalid packet length");
						}

						if (avail >= packetlen) {
							processPacket(inpacket, packetlen);

							// Moves the bytes that follow this packet to the front, so the next
							// header is always read at index 0.
							System.arraycopy(inpacket, packetlen, inpacket, 0, avail - packetlen);
							avail -= packetlen;
						} else {
							break;
						}

						if (mLastError != null)
							break;
					}
				}
			} catch (IOException e) {
				debug(e);

				// Keeps the first error, so the message set by close is not replaced by the read
				// failure that closing the streams can cause.
				if (mLastError == null) {
					mLastError = e;
				}
			} finally {
				// Runs on every exit path, so the connection listener hears about both close and
				// stream errors.
				raiseDisconnect();
			}

			debug("Device is disconnected");
		}
	}

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private ReceiverThread mReceiverThread;
	/**
	 * Reply packets queued by the receiver and taken by readPacket; each access locks the list
	 * itself, because the two sides run on different threads.
	 */
	private List<byte[]> mPacketBuffer = null;
	/**
	 * Only the low 8 bits reach the wire, because ByteArrayOutputStream.write(int) writes one
	 * byte, so the sequence byte wraps every 256 packets.
	 */
	private int mPacketSequence = 0;
	/**
	 * Shared stop flag and error: the receiver loop, the RFID streams and close all check or set
	 * it.
	 */
	private IOException mLastError;
	private ConnectionListener mConnListener;
	private BarcodeListener mBarcodeListener;
	private ButtonListener mButtonListener;
	/**
	 * Fed both by RFID event packets and by the replies that the RFID output stream receives;
	 * drained by the RFID input stream.
	 */
	private LinkedList<Byte> mRfidInputBuffer = new LinkedList<Byte>();

	/**
	 * The receiver starts here, before any listener can be set, so events that arrive before a
	 * listener is registered are dropped.
	 */
	public LineaPro(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null)
			throw new NullPointerException("The argument 'inputStream' is null");

		if (outputStream == null)
			throw new NullPointerException("The argument 'outputStream' is null");

		mInputStream = inputStream;
		mOutputStream = outputStream;
		mPacketBuffer = new LinkedList<byte[]>();
		mPacketSequence = 0;
		mReceiverThread = new ReceiverThread();
		mReceiverThread.start();
	}

	public synchronized void close() throws IOException {
		// Set first so the receiver loop and the RFID streams see the object as finished; errors
		// from closing either stream are ignored.
		mLastError = new IOException("The object is closed");

		try {
			if (mInputStream != null)
				mInputStream.close();
		} catch (IOException e) {
		}

		try {
			if (mOutputStream != null)
				mOutputStream.close();
		} catch (IOException e) {
		}
	}

	public static void setDebug(boolean on) {
		sDebug = on;
	}

	/**
	 * Each byte becomes two hex digits and a space, so the result is length*3 characters; for
	 * example {0x1F, 0xA0} gives "1F A0 ".
	 */
	private static final String byteArrayToHexString(byte[] data, int offset, int length) {
		final char[] base = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		char[] buf = new char[length * 3];
		int offs = 0;
		for (int i = 0; i < length; i++) {
			buf[offs++] = base[(data[offset + i] >> 4) & 0xf];
			buf[offs++] = base[(data[offset + i] >> 0) & 0xf];
			buf[offs++] = ' ';
		}

		return new String(buf, 0, offs);
	}

	private static void debug(String s) {
		if (sDebug)
			System.out.println(s);
	}

	private static void debug(Exception e) {
		if (sDebug) {
			e.printStackTrace();
		}
	}

	private static void debug(String s, byte[] buffer, int offset, int length) {
		if (sDebug) {
			s = s + byteArrayToHexString(buffer, offset, length) + " (" + length + ")";
			System.out.println(s);
		}
	}

	public void setConnectionListener(ConnectionListener listener) {
		mConnListener = listener;
	}

	/**
	 * The listener is read once into a local and called on its own thread, so a callback never
	 * runs on the receiver thread that must keep delivering replies.
	 */
	private void raiseDisconnect() {
		final ConnectionListener listener = mConnListener;
		if (listener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					listener.onDisconnect();
				}
			}).start();
		}
	}

	public void setBarcodeListener(BarcodeListener listener) {
		mBarcodeListener = listener;
	}

	/**
	 * A listener that calls a command from inside the callback works, because the receiver thread
	 * stays free to deliver that command's reply.
	 */
	private void raiseBarcodeRead(final Barcode barcode) {
		final BarcodeListener listener = mBarcodeListener;
		if (listener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					listener.onReadBarcode(barcode);
				}
			}).start();
		}
	}

	public void setButtonListener(ButtonListener listener) {
		mButtonListener = listener;
	}

	/**
	 * Same dispatch as the other events: one new thread per call, so the order in which callbacks
	 * run is not fixed.
	 */
	private void raiseButtonStateChanged(final int index, final boolean state) {
		final ButtonListener listener = mButtonListener;
		if (listener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					listener.onButtonStateChanged(index, state);
				}
			}).start();
		}
	}

	/**
	 * A zero-byte read sleeps 10 ms so the receiver does not spin; end of stream becomes an
	 * IOException that ends the receiver thread.
	 */
	private int read(byte[] buffer, int offset, int length) throws IOException {
		int status = mInputStream.read(buffer, offset, length);
		if (status == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (status < 0) {
			throw new IOException("The end of stream is reached");
		} else {
			debug("<< ", buffer, offset, status);
		}

		return status;
	}

	/**
	 * Flushes after every packet so the device receives each command at once instead of when the
	 * stream buffer fills.
	 */
	private void write(byte[] buffer, int offset, int length) throws IOException {
		mOutputStream.write(buffer, offset, length);
		mOutputStream.flush();
		debug(">> ", buffer, offset, length);
	}

	/**
	 * Byte 3 is the command or event code; payload starts at offset 8, after the 6-byte header and
	 * two more bytes.
	 */
	private void processPacket(byte[] buffer, int length) {
		int cmd = buffer[3] & 0xff;

		int pos = PACKET_HEADER_SIZE + 2;
		switch (cmd) {
		case EVN_BAR_DATA: {
			byte[] data = new byte[length - pos];
			System.arraycopy(buffer, pos, data, 0, length - pos);

			Barcode barcode = Barcode.parse(data);
			raiseBarcodeRead(barcode);
		} break;

		case EVN_BUTTON_STATE: {
			// The low bit is the pressed state and the rest is the button index; for example 0x05
			// gives button 2, state true.
			int index = (buffer[pos] & 0xff) >> 1;
			boolean state = (buffer[pos] & 0x1) != 0;
			raiseButtonStateChanged(index, state);
		} break;

		case EVN_RFID: {
			synchronized (mRfidInputBuffer) {
				for (int i = pos; i < length; i++) {
					mRfidInputBuffer.add(buffer[i]);
				}
			}
		} break;

		default:
			// The receive buffer is reused for the next packet, so replies are queued as copies of
			// the whole packet, header included.
			byte[] data = new byte[length];
			System.arraycopy(buffer, 0, data, 0, length);

			synchronized (mPacketBuffer) {
				mPacketBuffer.add(data);
			}

			break;
		}
	}

	/**
	 * Header is 0, big-endian data length, command, 3, sequence; for example command 15 with 3
	 * data bytes and sequence 7 gives 00 00 03 0F 03 07 and then the data.
	 */
	private void writePacket(int command, byte[] data) throws IOException {
		// Allows at most 2048 data bytes, which matches the receiver's buffer limit.
		if (PACKET_HEADER_SIZE + data.length > MAX_PACKET_SIZE)
			throw new IllegalArgumentException("Invalid data length");

		ByteArrayOutputStream out = new ByteArrayOutputStream(PACKET_HEADER_SIZE + data.length);
		out.write(0);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(command);
		out.write(3);
		out.write(mPacketSequence++);
		out.write(data, 0, data.length);

		byte[] tmp = out.toByteArray();
		write(tmp, 0, tmp.length);
	}

	/**
	 * Polls the reply queue every 10 ms and throws once the deadline has passed with nothing
	 * queued; it does not check mLastError, so after a disconnect it waits the full timeout.
	 */
	private byte[] readPacket(int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;

		byte[] result = null;
		do {
			synchronized (mPacketBuffer) {
				int count = mPacketBuffer.size();
				if (count > 0) {
					result = mPacketBuffer.remove(0);
				}
			}

			if (result == null) {
				if (System.currentTimeMillis() > end) {
					throw new IOException("Receive timeout expired");
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (result == null);

		return result;
	}

	/**
	 * Every device command funnels through this overload, and synchronizing on this keeps at most
	 * one command waiting for its reply.
	 */
	private synchronized byte[] transmit(int command) throws IOException {
		return transmit(command, new byte[0]);
	}

	private synchronized byte[] transmit(int command, byte[] data) throws IOException {
		byte[] result = null;
		synchronized (mPacketBuffer) {
			// Drops stale replies, for example one left by an earlier timeout, so they cannot be
			// matched to this command.
			mPacketBuffer.clear();
		}

		writePacket(command, data);
		// Replies for other commands are discarded, and each readPacket call starts a fresh 4000
		// ms window, so the total wait can be longer than one timeout.
		do {
			result = readPacket(PACKET_TIMEOUT);
		} while ((result[3] & 0xff) != command);

		// Byte 6 of the reply is the status; byte 7 is skipped and the returned data starts at
		// byte 8, so a 10-byte reply yields 2 data bytes.
		int errorCode = result[6] & 0xff;
		if (errorCode != 0) {
			throw new LineaProException(errorCode);
		}

		byte[] tmp = new byte[result.length - PACKET_HEADER_SIZE - 2];
		System.arraycopy(result, 8, tmp, 0, tmp.length);

		return tmp;
	}

	/**
	 * Prepends the subcommand byte to the data; for example CMD_SYSTEM with subcommand 4 and no
	 * data sends the single byte 4.
	 */
	private synchronized byte[] transmit(int command, int subCommand, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1 + data.length);
		out.write(subCommand);
		out.write(data, 0, data.length);

		return transmit(command, out.toByteArray());
	}

	private synchronized byte[] transmit(int command, int subCommand) throws IOException {
		return transmit(command, subCommand, new byte[0]);
	}

	public void turnOff() throws IOException, LineaProException {
		transmit(CMD_SYSTEM, 1);
	}

	public void saveSettings() throws IOException, LineaProException {
		transmit(CMD_SYSTEM, 2);
	}

	public void setRTC(Calendar clock) throws IOException, LineaProException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		// Sends the year minus 2000, then the Calendar.MONTH value, which is zero-based; getRTC
		// passes the same byte back to GregorianCalendar, which also takes a zero-based month, so
		// the two stay consistent.
		out.write(clock.get(Calendar.YEAR) - 2000);
		out.write(clock.get(Calendar.MONTH));
		out.write(clock.get(Calendar.DAY_OF_MONTH));
		out.write(clock.get(Calendar.HOUR_OF_DAY));
		out.write(clock.get(Calendar.MINUTE));
		out.write(clock.get(Calendar.SECOND));

		transmit(CMD_SYSTEM, 3, out.toByteArray());
	}

	public Calendar getRTC() throws IOException, LineaProException {
		byte[] tmp = transmit(CMD_SYSTEM, 4);
		return new GregorianCalendar(tmp[0] + 2000, tmp[1], tmp[2], tmp[3], tmp[4], tmp[5]);
	}

	public LineaProInformation getInformation() throws IOException, LineaProException {
		byte[] tmp = transmit(CMD_SYSTEM, 5);
		return LineaProInformation.create(tmp);
	}

	public float getBatteryVoltage() throws IOException, LineaProException {
		byte[] tmp = transmit(CMD_GET_BATTERY_VOLTAGE);
		// The device reports tenths of a volt in one signed byte; for example 38 gives 3.8.
		return (float) tmp[0] / 10;
	}

	/**
	 * Thresholds rise in order and each satisfied test overwrites the last, so the highest met
	 * threshold wins: 3.75 V gives 50, 4.2 V gives 100, below 3.3 V gives 0.
	 */
	public int getBatteryLevel() throws IOException, LineaProException {
		float volts = getBatteryVoltage();
		int percent = 0;

		if (volts >= 3.3f)
			percent = 1;

		if (volts >= 3.4f)
			percent = 5;

		if (volts >= 3.5f)
			percent = 10;

		if (volts >= 3.6f)
			percent = 25;

		if (volts >= 3.7f)
			percent = 50;

		if (volts >= 3.8f)
			percent = 75;

		if (volts >= 3.9f)
			percent = 90;

		if (volts >= 4.0f)
			percent = 95;

		if (volts >= 4.1f)
			percent = 100;

		return percent;
	}

	/**
	 * Volume is halved before sending; each pattern entry is written as a 16-bit big-endian value,
	 * so volume 100 and entry 2000 give 0x32 then 0x07 0xD0.
	 */
	public void beep(int volume, int[] pattern) throws IOException, LineaProException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(volume / 2);

		for (int node : pattern) {
			out.write(node >> 8);
			out.write(node);
		}

		transmit(CMD_BEEP, out.toByteArray());
	}

	public void beep(int volume, int frequency, int duration) throws IOException, LineaProException {
		// The pattern is simply frequency then duration, so this sends a one-tone pattern.
		beep(volume, new int[] { frequency, duration });
	}

	/**
	 * Settings packets start with 0 to write or 1 to read, then a setting id; here id 4 applies
	 * while connected and 3 otherwise.
	 */
	public void setAutoOffTime(boolean connected, int autoOffTime) throws IOException, LineaProException {
		byte data[] = null;
		
		// Convert to seconds.
		autoOffTime /= 1000;
		
		if (connected) {
			data = new byte[] {
					0, 4, (byte) (autoOffTime >> 24), (byte) (autoOffTime >> 16), (byte) (autoOffTime >> 8),
					(byte) (autoOffTime >> 0) };
			transmit(CMD_SETTINGS, data);
		} else {
			data = new byte[] {
					0, 3, (byte) (autoOffTime >> 24), (byte) (autoOffTime >> 16), (byte) (autoOffTime >> 8),
					(byte) (autoOffTime >> 0) };
			transmit(CMD_SETTINGS, data);
		}
	}

	public int getAutoOffTime(boolean connected) throws IOException, LineaProException {
		byte[] result = null;
		if (connected) {
			result = transmit(CMD_SETTINGS, new byte[] { 1, 4 });
		} else {
			result = transmit(CMD_SETTINGS, new byte[] { 1, 3 });
		}

		// Rebuilds the 32-bit big-endian seconds value and converts back to milliseconds, so a
		// stored 90 s reads back as 90000 even if 90500 was set.
		return ((result[0] << 24) | ((result[1] & 0xff) << 16) | ((result[2] & 0xff) << 8) | ((result[3] & 0xff) << 0))*1000;
	}

	public int getDeviceMode() throws IOException, LineaProException {
		byte[] result = transmit(CMD_SETTINGS, new byte[] { 1, 11 });
		return result[0] & 0xff;
	}

	public void setDeviceMode(int mode) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { 0, 11, (byte) mode });
	}

	/*
	 * Barcode
	 */

	public void bcStartScan() throws IOException, LineaProException {
		transmit(CMD_BAR_SCAN_START);
	}

	public void bcStopScan() throws IOException, LineaProException {
		transmit(CMD_BAR_SCAN_STOP);
	}

	public void bcSetTimeout(int timeout) throws IOException, LineaProException {
		// Whole seconds in one byte: 2500 ms sends 2, and the cast keeps only the low 8 bits of
		// larger values.
		transmit(CMD_BAR_SET_TIMEOUT, new byte[] { 0, (byte) (timeout / 1000) });
	}

	public int bcGetTimeout() throws IOException, LineaProException {
		byte[] result = transmit(CMD_BAR_SET_TIMEOUT, new byte[] { 1 });
		// Masked to 0..255 seconds before scaling back to milliseconds.
		return (result[0] & 0xff) * 1000;
	}

	public void bcSetMode(int mode) throws IOException, LineaProException {
		transmit(CMD_BAR_SET_MODE, new byte[] { 0, (byte) (mode >> 0) });
	}

	public int bcGetMode() throws IOException, LineaProException {
		byte[] result = transmit(CMD_BAR_SET_MODE, new byte[] { 1 });
		return (result[0] << 0);
	}

	public void enableScanButton(boolean enable) throws IOException, LineaProException {
		transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] { 0, (byte) (enable ? 1 : 0) });
	}

	public boolean isScanButtonEnabled() throws IOException, LineaProException {
		byte[] result = transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] { 1 });
		return result[0] != 0;
	}

	public void enableBatteryCharge(boolean enable) throws IOException, LineaProException {
		transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] { 0, (byte) (enable ? 1 : 0) });
	}

	public boolean isBatteryChargeEnabled() throws IOException, LineaProException {
		byte[] result = transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] { 1 });
		return result[0] != 0;
	}

	/**
	 * Asks the device which engine it has and returns an adapter whose hooks route through this
	 * object's commands; returns null when neither engine is reported.
	 */
	public Object bcGetEngine() throws IOException, LineaProException {
		LineaProInformation info = getInformation();
		if (info.hasIntermecEngine()) {
			return new Intermec() {
				@Override
				protected void init(byte[] data) throws IOException {
					// Scanning is stopped before the vendor init data is sent.
					bcStopScan();
					bcVendorInit(data);
				}

				@Override
				protected void write(byte[] data) throws IOException {
					// Retries up to 10 times, 300 ms apart, while the device answers error code 9;
					// any other error is rethrown, and a successful write leaves the loop through
					// the break.
					for (int i = 0; i < 10; i++) {
						try {
							bcWrite(data);
						} catch (LineaProException e) {
							if (e.getErrorCode() == 9) {
								try {
									Thread.sleep(300);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								continue;
							} else {
								throw e;
							}
						}

						break;
					}
				}

				@Override
				protected byte[] read() throws IOException {
					return bcRead();
				}

				@Override
				protected void updateMode(byte[] data) throws IOException {
					bcStartUpdateMode(data);
				}
			};
		} else if (info.hasNewlandEngine()) {
			return new Newland() {
				@Override
				protected void init(byte[] data) throws IOException {
					// Same retry rule as the Intermec write: up to 10 attempts, 300 ms apart, on
					// error code 9.
					for (int i = 0; i < 10; i++) {
						try {
							bcVendorInit(data);
						} catch (LineaProException e) {
							if (e.getErrorCode() == 9) {
								try {
									Thread.sleep(300);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								continue;
							} else {
								throw e;
							}
						}

						break;
					}
				}
			};
		}

		return null;
	}

	public void bcSetBeep(int volume, int[] pattern) throws IOException, LineaProException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Leading 0, 1 comes before the volume and tone pattern; bcStopBeep sends 0, 0 instead.
		out.write(0);
		out.write(1);
		out.write(volume / 2);

		for (int node : pattern) {
			out.write(node >> 8);
			out.write(node);
		}

		transmit(CMD_BAR_SET_BEEP, out.toByteArray());
	}

	public void bcStopBeep() throws IOException, LineaProException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0);
		transmit(CMD_BAR_SET_BEEP, out.toByteArray());
	}

	public byte[] bcRead() throws IOException, LineaProException {
		return transmit(CMD_BAR_DIRECT_READ);
	}

	/**
	 * Each pass sends everything not yet accepted, so data must fit in one 2048-byte packet or
	 * writePacket rejects it; empty data still sends one empty packet.
	 */
	public void bcWrite(byte[] data) throws IOException, LineaProException {
		int offset = 0;

		do {
			byte[] chunk = new byte[data.length - offset];
			System.arraycopy(data, offset, chunk, 0, chunk.length);

			byte[] result = transmit(CMD_BAR_DIRECT_WRITE, chunk);
			// The device replies with how many bytes it took, big-endian; with 100 bytes and a
			// reply of 0x00 0x40, the next pass sends the remaining 36.
			int length = ((result[0] & 0xff) << 8) | (result[1] & 0xff);
			offset += length;
		} while (offset < data.length);
	}

	public void bcSetKeepAlive(boolean on) throws IOException, LineaProException {
		transmit(CMD_BAR_HOLD_ON, new byte[] { (byte) (on ? 1 : 0) });
	}

	public void bcVendorInit(byte[] data) throws IOException, LineaProException {
		transmit(CMD_BAR_CUSTOM_INIT, data);
	}

	public void bcStartUpdateMode(byte[] data) throws IOException, LineaProException {
		transmit(CMD_BAR_START_FW_DWN, data);
	}

	public void bcRestoreDefaultMode() throws IOException, LineaProException {
		transmit(CMD_BAR_DEFAULT);
	}

	public void setLED(boolean red, boolean green, boolean blue) throws IOException, LineaProException {
		// Only the last of the four bytes carries colour bits: green 1, red 2, blue 4, so red plus
		// blue gives 0x06.
		byte[] mask = new byte[4];
		mask[3] += (red ? 0x2 : 0x0);
		mask[3] += (green ? 0x1 : 0x0);
		mask[3] += (blue ? 0x4 : 0x0);

		transmit(CMD_LED, mask);
	}

	public void startVibrator(int duration) throws IOException, LineaProException {
		// Duration as a 16-bit big-endian value; higher bits are dropped.
		byte[] tmp = new byte[] {
				(byte) (duration >> 8), (byte) (duration >> 0) };

		transmit(CMD_VIBRATOR, tmp);
	}

	public void enableExternalSpeaker(boolean on) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { 0, 6, (byte) (on ? 1 : 0) });
	}

	public boolean isExternalSpeakerEnabled() throws IOException, LineaProException {
		byte[] result = transmit(CMD_SETTINGS, new byte[] { 1, 6 });
		return result[0] != 0;
	}

	public void enableExternalSpeakerButton(boolean on) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { 0, 10, (byte) (on ? 1 : 0) });
	}

	public boolean isExternalSpeakerButtonEnabled() throws IOException, LineaProException {
		byte[] result = transmit(CMD_SETTINGS, new byte[] { 1, 10 });
		return result[0] != 0;
	}

	public void enableMaxCurrent(boolean on) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { 0, 12, (byte) (on ? 1 : 0) });
	}

	public boolean isMaxCurrentEnabled() throws IOException, LineaProException {
		byte[] result = transmit(CMD_SETTINGS, new byte[] { 1, 12 });
		return result[0] != 0;
	}

	/**
	 * Parses a battery info reply field by field with length checks, so a short reply leaves the
	 * later fields at 0, false or null.
	 */
	public static class BatteryInfo {

		private byte[] mData;
		private int mVoltage;
		private int mCapacity;
		private int mHealthLevel;
		private int mInitialCapacity;
		private boolean mChargingState;
		private Fuelgauge mFuelgauge;

		/**
		 * Fuel gauge values are little-endian 16-bit, unlike the big-endian fields of the outer
		 * record.
		 */
		public class Fuelgauge {
			private int mTemperature;
			private int mVoltage;
			private int mNominalAvailableCapacity;
			private int mFullAvailableCapacity;
			private int mRemainingCapacity;
			private int mFullChargeCapacity;
			private int mAverageCurrent;
			private int mStandbyCurrent;
			private int mMaxLoadCurrent;
			private int mAveragePower;
			private int mStateOfCharge;
			private int mInternalTemperature;
			private int mStateOfHealth;

			private Fuelgauge(byte[] data) {
				mTemperature = ((data[1] & 0xff) << 8) | (data[0] & 0xff);
				mVoltage = ((data[3] & 0xff) << 8) | (data[2] & 0xff);
				mNominalAvailableCapacity = ((data[5] & 0xff) << 8) | (data[4] & 0xff);
				mFullAvailableCapacity = ((data[7] & 0xff) << 8) | (data[6] & 0xff);
				mRemainingCapacity = ((data[9] & 0xff) << 8) | (data[8] & 0xff);
				mFullChargeCapacity = ((data[11] & 0xff) << 8) | (data[10] & 0xff);
				// Current and power fields keep the sign of their high byte; for example 0x18 0xFC
				// gives -1000, while the other fields are masked to 0..65535.
				mAverageCurrent = (data[13] << 8) | (data[12] & 0xff);
				mStandbyCurrent = (data[15] << 8) | (data[14] & 0xff);
				mMaxLoadCurrent = (data[17] << 8) | (data[16] & 0xff);
				mAveragePower = (data[19] << 8) | (data[18] & 0xff);
				mStateOfCharge = ((data[21] & 0xff) << 8) | (data[20] & 0xff);
				mInternalTemperature = ((data[23] & 0xff) << 8) | (data[22] & 0xff);
				mStateOfHealth = data[24] & 0xff;
			}

			public float getTemperature() {
				// Raw value is in tenths, so 253 gives 25.3.
				return (float) mTemperature / 10;
			}

			public int getVoltage() {
				return mVoltage;
			}

			public int getNominalAvailableCapacity() {
				return mNominalAvailableCapacity;
			}

			public int getFullAvailableCapacity() {
				return mFullAvailableCapacity;
			}

			public int getRemainingCapacity() {
				return mRemainingCapacity;
			}

			public int getFullChargeCapacity() {
				return mFullChargeCapacity;
			}

			public int getAverageCurrent() {
				return mAverageCurrent;
			}

			public int getStandbyCurrent() {
				return mStandbyCurrent;
			}

			public int getMaxLoadCurrent() {
				return mMaxLoadCurrent;
			}

			public int getAveragePower() {
				return mAveragePower;
			}

			public int getStateOfCharge() {
				return mStateOfCharge;
			}

			public float getInternalTemperature() {
				return (float) mInternalTemperature / 10;
			}

			public int getStateOfHealth() {
				return mStateOfHealth;
			}
		}

		private BatteryInfo(byte[] data) {
			mData = data;

			if (data.length > 1) {
				// Voltage here is big-endian, for example 0x10 0x04 gives 4100.
				mVoltage = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
			}

			if (data.length > 2) {
				mCapacity = data[2] & 0xff;
			}

			if (data.length > 3) {
				mHealthLevel = data[3] & 0xff;
			}

			if (data.length > 5) {
				mInitialCapacity = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
			}

			if (data.length > 6) {
				mChargingState = (data[6] != 0);
			}
			
			// A reply of at least 34 bytes carries the 26 fuel gauge bytes at offsets 8 to 33;
			// byte 7 is not parsed.
			if (data.length > 33) {
				byte[] tmp = new byte[26];
				System.arraycopy(data, 8, tmp, 0, tmp.length);
				mFuelgauge = new Fuelgauge(tmp);
			}
		}

		public static BatteryInfo create(byte[] data) {
			return new BatteryInfo(data);
		}

		public byte[] getData() {
			return mData;
		}

		public int getVoltage() {
			return mVoltage;
		}

		public int getCapacity() {
			return mCapacity;
		}

		public int getHealthLevel() {
			return mHealthLevel;
		}

		public int getInitialCapacity() {
			return mInitialCapacity;
		}

		public boolean isCharging() {
			return mChargingState;
		}

		public Fuelgauge getFuelgauge() {
			return mFuelgauge;
		}
	}

	/**
	 * Retries without limit every 100 ms while the device answers error code 9; any other device
	 * error is rethrown, and interrupts are ignored.
	 */
	public BatteryInfo getBatteryInfo() throws IOException, LineaProException {
		while(true) {
			try {
				byte[] data = transmit(CMD_BATTERY_INFO);
				return BatteryInfo.create(data);
			} catch (LineaProException e) {
				if (e.getErrorCode() == 9) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignoreEx) {
					}
				} else {
					throw e;
				}
			}
		}
	}
	
	/*
	 * RFID
	 */
	
	public byte[] rfidTransmit(int module, byte[] data) throws IOException, LineaProException {
		// Both module constants send the same command with the data unchanged; the value is only
		// checked for validity.
		switch(module) {
			case RFID_MODULE_MURATA:
				return transmit(CMD_RFID, data);
				
			case RFID_MODULE_CLRC663:
				return transmit(CMD_RFID, data);
				
			default:
				throw new IllegalArgumentException("The parameter 'module' is invalid");
		}
	}
	
	/**
	 * Blocking view of the RFID byte queue; bytes come from RFID events and from replies to writes
	 * on the paired output stream.
	 */
	private InputStream rfidGetInputStream(int module) throws IOException, LineaProException {
		return new InputStream() {
			private boolean mActive = true;
			
			@Override
			public synchronized int available() throws IOException {
				// Both reads poll this method, so closing the stream or a connection error ends a
				// blocked read with an exception.
				if (!mActive) {
					throw new IOException("Stream is closed");
				}
				
				if (mLastError != null) {
					throw mLastError;
				}
				
				synchronized (mRfidInputBuffer) {
					return mRfidInputBuffer.size();
				}
			}
			
			@Override
			public void close() throws IOException {
				mActive = false;
			}
			
			@Override
			public synchronized int read() throws IOException {
				byte[] buffer = new byte[1];
				while (read(buffer) == 0);
				return buffer[0] & 0xff;
			}
			
			@Override
			public synchronized int read(byte[] buffer, int off, int len) throws IOException {
				// Polls every 10 ms until bytes arrive; it never returns 0 or -1, and ends only
				// with data or an exception.
				while (available() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				synchronized (mRfidInputBuffer) {
					// Returns at most len bytes taken from the head of the queue, in arrival
					// order.
					int count = Math.min(len, mRfidInputBuffer.size());
					for (int i = 0; i < count; i++) {
						buffer[off + i] = mRfidInputBuffer.remove(0);						
					}
					
					return count;
				}
			}
			
			@Override
			public int read(byte[] buffer) throws IOException {
				return read(buffer, 0, buffer.length);
			}
		};
	}
	
	private OutputStream rfidGetOutputStream(int module) throws IOException, LineaProException {
		return new OutputStream() {
			private boolean mActive = true;
			
			@Override
			public void close() throws IOException {
				mActive = false;
			}
			
			@Override
			public void flush() throws IOException {
				if (!mActive) {
					throw new IOException("Stream is closed");
				}
				
				if (mLastError != null) {
					throw mLastError;
				}
			}
			
			@Override
			public void write(byte[] buffer, int off, int len) throws IOException {
				byte[] data = new byte[len];
				System.arraycopy(buffer, off, data, 0, len);
				
				write(data);
			}
			
			@Override
			public void write(byte[] buffer) throws IOException {
				// Each write is one RFID command; the reply is appended to the RFID queue so the
				// paired input stream reads it as the response.
				byte[] data = rfidTransmit(module, buffer);
				
				synchronized (mRfidInputBuffer) {
					for (int i = 0; i < data.length; i++) {
						mRfidInputBuffer.add(data[i]);
					}
				}
			}
			
			@Override
			public void write(int b) throws IOException {
				// A single-byte write sends a whole one-byte command packet.
				byte[] data = { (byte) b };
				write(data);
			}
		};
	}
	
	public RC663 rfidGetModule() throws IOException {
		// Pairs the two stream adapters so the module reads its replies from the same queue its
		// writes fill.
		return new RC663(rfidGetInputStream(RFID_MODULE_CLRC663), rfidGetOutputStream(RFID_MODULE_CLRC663));
	}
	
	/*
	 * Firmware Update
	 */
	
	public void fwStart() throws IOException, LineaProException {
		// Waits 1.5 s after the start command, so within fwUpdate the erase is sent only after
		// that pause.
		transmit(CMD_FW_UPDATE_START);
		
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void fwErase() throws IOException, LineaProException {
		transmit(CMD_FW_UPDATE_ERASE);
	}
	
	public void fwWrite(int address, byte[] data) throws IOException, LineaProException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		// Prefixes a 4-byte big-endian address, leaving 2044 bytes of a packet for firmware data.
		buffer.write(address >> 24);
		buffer.write(address >> 16);
		buffer.write(address >> 8);
		buffer.write(address);
		
		buffer.write(data);
		transmit(CMD_FW_UPDATE_WRITE, buffer.toByteArray());
	}
	
	public void fwStop() throws IOException, LineaProException {
		transmit(CMD_FW_UPDATE_STOP);
	}
	
	public void fwUpdate(byte[] data) throws IOException, LineaProException {
		// 2044 = 2048 data bytes minus the 4-byte address prefix.
		final int MAX_DATA_LEN = PACKET_DATA_SIZE - 4;
		final int length = data.length;
		int offset = 0;
		int tmplen;
		
		// Holds this object's monitor across the whole sequence so no other command can
		// interleave; the nested synchronized transmit calls re-enter the same monitor.
		synchronized (this) {
			fwStart();
			fwErase();
			
			while (offset < length) {
				// The address is the byte offset in the image; 5000 bytes go out as 2044 at 0,
				// 2044 at 2044 and 912 at 4088.
				tmplen = Math.min(MAX_DATA_LEN, length - offset);
				
				byte[] tmp = new byte[tmplen];
				System.arraycopy(data, offset, tmp, 0, tmplen);
				
				fwWrite(offset, tmp);
				
				offset += tmplen;
			}
			
			fwStop();
		}
	}
}
