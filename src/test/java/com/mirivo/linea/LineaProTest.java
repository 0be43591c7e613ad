/*
 * Unit tests of LineaPro against a SledStub. Each test queues replies on the stub, calls LineaPro,
 * then uses expect to check the command and payload of each request in the order sent. Requests
 * not yet checked stay queued, so a test may make several calls and check their requests
 * afterwards. Listener calls are gathered in one queue and read back with a two-second wait.
 */
package com.mirivo.linea;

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

import com.mirivo.barcode.Barcode;
import com.mirivo.rfid.RC663;
import com.mirivo.stubs.SledStub;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LineaProTest {
	private SledStub mSled;
	private LineaPro mLinea;
	private final BlockingQueue<Object> mHeard = new LinkedBlockingQueue<Object>();

	@Before
	public void connect() {
		mSled = new SledStub();
		mLinea = connect(mSled);
	}

	@After
	public void close() throws Exception {
		mLinea.close();
	}

	/**
	 * Each LineaPro built here reports its disconnect into mHeard, so one queue serves all the
	 * sleds a test opens.
	 */
	private LineaPro connect(SledStub sled) {
		LineaPro linea = new LineaPro(sled.getInputStream(), sled.getOutputStream());
		linea.setConnectionListener(new LineaPro.ConnectionListener() {
			@Override
			public void onDisconnect() {
				mHeard.add("disconnect");
			}
		});
		return linea;
	}

	private void reply(int error, int... data) {
		mSled.reply(error, bytes(data));
	}

	@Test
	public void closeEndOfStreamAndBadLengthDisconnect() throws Exception {
		mLinea.close();
		assertEquals("disconnect", heard(mHeard));

		SledStub ended = new SledStub();
		connect(ended);
		ended.hangUp();
		assertEquals("disconnect", heard(mHeard));

		SledStub garbled = new SledStub();
		LineaPro linea = connect(garbled);
		// A garbled raw frame; the test expects it to cost the connection.
		garbled.send(bytes(0, 0xFF, 0xFF, 1, 0, 0));
		assertEquals("disconnect", heard(mHeard));
		linea.close();
	}

	@Test
	public void debugPrintsTrafficInHex() throws Exception {
		String out = printed(() -> {
			// Debug is a static switch, so finally turns it off again before other tests run.
			LineaPro.setDebug(true);
			try {
				mLinea.saveSettings();
			} finally {
				LineaPro.setDebug(false);
			}
		});
		assertTrue(out, out.contains(">> 00 00 01 01 03 00 02  (7)"));
		assertTrue(out, out.contains("<< "));
	}

	@Test
	public void system() throws Exception {
		mLinea.turnOff();
		expect(mSled, 1, 1);
		mLinea.saveSettings();
		expect(mSled, 1, 2);

		mLinea.setRTC(new GregorianCalendar(2024, Calendar.MAY, 17, 13, 45, 30));
		// Year 2024 goes as 24 and Calendar.MAY as 4, since Calendar months count from 0; day and
		// time go as they are.
		expect(mSled, 1, 3, 24, 4, 17, 13, 45, 30);
		// The other way round: 25, 11, 31 read as 2025, December, 31.
		reply(0, 25, 11, 31, 23, 59, 58);
		assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 59, 58), mLinea.getRTC());
		expect(mSled, 1, 4);

		reply(0, 2);
		LineaProInformation info = mLinea.getInformation();
		expect(mSled, 1, 5);
		assertTrue(info.hasNewlandEngine());
		assertFalse(info.hasIntermecEngine());
	}

	@Test
	public void battery() throws Exception {
		reply(0, 41);
		// The reading is in tenths of a volt: 41 gives 4.1.
		assertEquals(4.1f, mLinea.getBatteryVoltage(), 0);
		expect(mSled, 13);

		// Voltage 0x0FA0 is 4000 and initial capacity 0x0BB8 is 3000, both big-endian; a reply
		// this short has no fuel gauge part, so getFuelgauge gives null.
		reply(0, 0x0F, 0xA0, 80, 95, 0x0B, 0xB8, 1);
		LineaPro.BatteryInfo info = mLinea.getBatteryInfo();
		expect(mSled, 0x40);
		assertEquals(4000, info.getVoltage());
		assertEquals(80, info.getCapacity());
		assertEquals(95, info.getHealthLevel());
		assertEquals(3000, info.getInitialCapacity());
		assertTrue(info.isCharging());
		assertNull(info.getFuelgauge());

		// A 34-byte reply adds the fuel gauge, whose fields are little-endian: A5 0B is 2981, read
		// as 298.1, and 9C FF is the signed value -100.
		int[] data = new int[34];
		data[8] = 0xA5; // temperature 2981, little-endian
		data[9] = 0x0B;
		data[20] = 0x9C; // average current -100
		data[21] = 0xFF;
		data[32] = 97; // state of health
		reply(0, data);
		LineaPro.BatteryInfo.Fuelgauge gauge = mLinea.getBatteryInfo().getFuelgauge();
		assertEquals(298.1f, gauge.getTemperature(), 0.001f);
		assertEquals(-100, gauge.getAverageCurrent());
		assertEquals(97, gauge.getStateOfHealth());

		mLinea.enableBatteryCharge(true);
		reply(0, 1);
		assertTrue(mLinea.isBatteryChargeEnabled());
		// The 0x40 request from the second getBatteryInfo was never checked, so it is still queued
		// ahead of the charge commands.
		expect(mSled, 0x40);
		expect(mSled, 16, 0, 1);
		expect(mSled, 16, 1);
	}

	@Test
	public void batteryLevelBoundaries() throws Exception {
		// Pairs of a reading in tenths of a volt and the expected percent, taken at the edges of
		// the steps.
		int[][] levels = { { 32, 0 }, { 33, 1 }, { 35, 10 }, { 36, 25 }, { 37, 50 }, { 38, 75 }, { 40, 95 },
				{ 41, 100 } };
		for (int[] level : levels) {
			reply(0, level[0]);
			assertEquals("reading " + level[0], level[1], mLinea.getBatteryLevel());
		}
	}

	@Test
	public void deviceErrorsAndBatteryInfoRetry() throws Exception {
		reply(7);
		assertEquals(7, assertThrows(LineaProException.class, () -> mLinea.turnOff()).getErrorCode());

		// Two busy replies (code 9) are retried; the third reply's 0x0E74 gives 3700.
		reply(9);
		reply(9);
		reply(0, 0x0E, 0x74);
		assertEquals(3700, mLinea.getBatteryInfo().getVoltage());

		// Code 5 is not retried and comes out as the exception's error code.
		reply(5);
		assertEquals(5, assertThrows(LineaProException.class, () -> mLinea.getBatteryInfo()).getErrorCode());
	}

	@Test
	public void feedback() throws Exception {
		mLinea.beep(100, new int[] { 2000, 300, 0, 50 });
		// Volume 100 goes as 50, and each frequency and duration goes as a big-endian 16-bit
		// value: 2000 is 07 D0, 300 is 01 2C.
		expect(mSled, 15, 50, 0x07, 0xD0, 0x01, 0x2C, 0, 0, 0, 50);
		mLinea.beep(60, 4000, 1000);
		// Volume 60 goes as 30; 4000 and 1000 become 0F A0 and 03 E8.
		expect(mSled, 15, 30, 0x0F, 0xA0, 0x03, 0xE8);
		mLinea.setLED(true, false, true);
		expect(mSled, 0x34, 0, 0, 0, 0x06);
		mLinea.startVibrator(500);
		expect(mSled, 0x35, 0x01, 0xF4);
	}

	@Test
	public void settings() throws Exception {
		mLinea.setAutoOffTime(true, 90500);
		// 90500 ms goes as whole seconds, 90, in four big-endian bytes under subcommand 4; the
		// false case uses subcommand 3, and 300 seconds is 01 2C.
		expect(mSled, 58, 0, 4, 0, 0, 0, 90);
		mLinea.setAutoOffTime(false, 300000);
		expect(mSled, 58, 0, 3, 0, 0, 0x01, 0x2C);
		reply(0, 0, 0, 0x01, 0x2C);
		// The getters turn seconds back into milliseconds: 300 gives 300000.
		assertEquals(300000, mLinea.getAutoOffTime(true));
		expect(mSled, 58, 1, 4);
		reply(0, 0, 0, 0, 90);
		assertEquals(90000, mLinea.getAutoOffTime(false));
		expect(mSled, 58, 1, 3);

		mLinea.setDeviceMode(2);
		expect(mSled, 58, 0, 11, 2);
		reply(0, 3);
		assertEquals(3, mLinea.getDeviceMode());
		expect(mSled, 58, 1, 11);

		mLinea.enableExternalSpeaker(true);
		reply(0, 1);
		assertTrue(mLinea.isExternalSpeakerEnabled());
		mLinea.enableExternalSpeakerButton(true);
		reply(0, 0);
		assertFalse(mLinea.isExternalSpeakerButtonEnabled());
		mLinea.enableMaxCurrent(false);
		// The getter returns the sled's answer, not what was set, so reply 1 reads true after
		// enableMaxCurrent(false).
		reply(0, 1);
		assertTrue(mLinea.isMaxCurrentEnabled());
		mLinea.enableScanButton(true);
		reply(0, 1);
		assertTrue(mLinea.isScanButtonEnabled());
		expect(mSled, 58, 0, 6, 1);
		expect(mSled, 58, 1, 6);
		expect(mSled, 58, 0, 10, 1);
		expect(mSled, 58, 1, 10);
		expect(mSled, 58, 0, 12, 0);
		expect(mSled, 58, 1, 12);
		expect(mSled, 10, 0, 1);
		expect(mSled, 10, 1);
	}

	@Test
	public void barcodeScanning() throws Exception {
		mLinea.bcStartScan();
		expect(mSled, 3);
		mLinea.bcStopScan();
		expect(mSled, 4);
		mLinea.bcSetMode(LineaPro.BARCODE_MODE_MULTI_SCAN);
		expect(mSled, 9, 0, 1);
		reply(0, 4);
		assertEquals(LineaPro.BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE, mLinea.bcGetMode());
		expect(mSled, 9, 1);
		mLinea.bcSetTimeout(5500);
		// 5500 ms goes as 5 whole seconds, and the reply 200 comes back as 200000 ms.
		expect(mSled, 8, 0, 5);
		reply(0, 200);
		assertEquals(200000, mLinea.bcGetTimeout());
		expect(mSled, 8, 1);

		mLinea.setBarcodeListener(new LineaPro.BarcodeListener() {
			@Override
			public void onReadBarcode(Barcode barcode) {
				mHeard.add(barcode);
			}
		});
		mSled.event(5, bytes(13, '1', '2', '3'));
		Barcode barcode = (Barcode) heard(mHeard);
		assertEquals(13, barcode.getType());
		assertArrayEquals("123".getBytes(), barcode.getData());
	}

	@Test
	public void buttonEvent() throws Exception {
		mLinea.setButtonListener(new LineaPro.ButtonListener() {
			@Override
			public void onButtonStateChanged(int button, boolean state) {
				mHeard.add(button + " " + state);
			}
		});
		mSled.event(6, bytes(0x05));
		assertEquals("2 true", heard(mHeard));
	}

	@Test
	public void barcodeEngineCommands() throws Exception {
		// Both replies are queued first. The sled reports 2 of the 5 bytes written, so bytes 3 to
		// 5 are sent again, and the second reply's 3 covers the rest.
		reply(0, 0, 2);
		reply(0, 0, 3);
		mLinea.bcWrite(bytes(1, 2, 3, 4, 5));
		expect(mSled, 0x17, 1, 2, 3, 4, 5);
		expect(mSled, 0x17, 3, 4, 5);

		mLinea.bcRestoreDefaultMode();
		expect(mSled, 51);
		mLinea.bcSetKeepAlive(true);
		expect(mSled, 0x18, 1);
		mLinea.bcSetBeep(100, new int[] { 2000, 300 });
		// bcSetBeep halves the volume as beep does and sends it after 0, 1; bcStopBeep sends 0, 0
		// instead.
		expect(mSled, 11, 0, 1, 50, 0x07, 0xD0, 0x01, 0x2C);
		mLinea.bcStopBeep();
		expect(mSled, 11, 0, 0);
	}

	@Test
	public void rfid() throws Exception {
		reply(0, 9);
		assertArrayEquals(bytes(9), mLinea.rfidTransmit(LineaPro.RFID_MODULE_MURATA, bytes(1, 2)));
		expect(mSled, 32, 1, 2);
		mLinea.rfidTransmit(LineaPro.RFID_MODULE_CLRC663, bytes(3));
		expect(mSled, 32, 3);
		// Module numbers other than the two constants are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> mLinea.rfidTransmit(2, bytes(3)));

		// The RC663 streams also go through command 32; its input gathers the reply AA BB and then
		// the data of event 31, in that order.
		RC663 module = mLinea.rfidGetModule();
		reply(0, 0xAA, 0xBB);
		module.getOutputStream().write(bytes(0x10));
		expect(mSled, 32, 0x10);
		mSled.event(31, bytes(0xCC));
		byte[] read = new byte[3];
		new DataInputStream(module.getInputStream()).readFully(read);
		assertArrayEquals(bytes(0xAA, 0xBB, 0xCC), read);
	}

	@Test
	public void firmwareUpdateInChunks() throws Exception {
		byte[] image = new byte[5000];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) i;
		mLinea.fwUpdate(image);
		expect(mSled, 0xF0);
		expect(mSled, 0xF1);
		// Chunk bounds: 5000 bytes split into 2044, 2044 and 912, each chunk preceded by a
		// four-byte big-endian offset, so 2044 shows as 00 00 07 FC.
		int[] offsets = { 0, 2044, 4088, 5000 };
		for (int i = 0; i < 3; i++) {
			byte[] sent = mSled.takeRequest().data;
			int offset = offsets[i];
			assertArrayEquals(bytes(0, 0, offset >> 8, offset), Arrays.copyOf(sent, 4));
			assertArrayEquals(Arrays.copyOfRange(image, offset, offsets[i + 1]), Arrays.copyOfRange(sent, 4, sent.length));
		}
		expect(mSled, 0xF3);
	}

	@Test
	public void repliesToOtherCommandsAreSkipped() throws Exception {
		// A reply to command 16 is queued ahead of the battery reply; getBatteryVoltage must skip
		// it and read 33 as 3.3.
		mSled.replyTo(16, bytes(1));
		reply(0, 33);
		assertEquals(3.3f, mLinea.getBatteryVoltage(), 0);
	}
}
