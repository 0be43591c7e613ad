/*
 * Checks that the Intermec and Newland objects from bcGetEngine turn each hook into a sled
 * command. It also checks how their calls handle busy replies (code 9) and other error codes. Each
 * engine comes from an information reply whose first byte picks the kind.
 */
package com.mirivo.barcode;

import static com.mirivo.Wire.bytes;
import static com.mirivo.Wire.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.mirivo.linea.LineaPro;
import com.mirivo.linea.LineaProException;
import com.mirivo.stubs.SledStub;

import org.junit.After;
import org.junit.Test;

/** The barcode engine adapters that LineaPro.bcGetEngine gives, through their hooks. */
public class EngineTest {
	private final SledStub mSled = new SledStub();
	private final LineaPro mLinea = new LineaPro(mSled.getInputStream(), mSled.getOutputStream());

	@After
	public void close() throws Exception {
		mLinea.close();
	}

	/**
	 * Kind 0 gives null, 1 an Intermec and 2 a Newland; the information request 1, 5 is taken so
	 * that later expects see only engine traffic.
	 */
	private Object engine(int kind) throws Exception {
		mSled.reply(0, bytes(kind));
		Object engine = mLinea.bcGetEngine();
		expect(mSled, 1, 5);
		return engine;
	}

	private void errors(int code, int count) {
		for (int i = 0; i < count; i++)
			mSled.reply(code);
	}

	@Test
	public void intermecHooksGoToTheSled() throws Exception {
		assertNull(engine(0));
		Intermec intermec = (Intermec) engine(1);
		// init stops scanning (command 4) before it sends 35 with the data.
		intermec.init(bytes(7, 8));
		expect(mSled, 4);
		expect(mSled, 35, 7, 8);
		// The reply counts 2 bytes written, the whole write, so a single 0x17 request goes out.
		mSled.reply(0, bytes(0, 2));
		intermec.write(bytes(1, 2));
		expect(mSled, 0x17, 1, 2);
		mSled.reply(0, bytes(0x55));
		assertArrayEquals(bytes(0x55), intermec.read());
		expect(mSled, 0x16);
		intermec.updateMode(bytes(6));
		expect(mSled, 36, 6);
	}

	@Test
	public void newlandInit() throws Exception {
		Newland newland = (Newland) engine(2);
		newland.init(bytes(7));
		expect(mSled, 35, 7);
	}

	@Test
	public void intermecWriteRetriesBusyTenTimesThenThrowsOtherErrors() throws Exception {
		Intermec intermec = (Intermec) engine(1);
		errors(9, 10);
		intermec.write(bytes(1));
		for (int i = 0; i < 10; i++)
			expect(mSled, 0x17, 1);
		// Command 4 coming next proves no eleventh 0x17 request was sent; after the tenth busy
		// reply the write ends without an exception.
		mLinea.bcStopScan();
		expect(mSled, 4);

		errors(4, 1);
		assertEquals(4, assertThrows(LineaProException.class, () -> intermec.write(bytes(1))).getErrorCode());
	}

	@Test
	public void newlandInitRetriesBusyTenTimesThenThrowsOtherErrors() throws Exception {
		Newland newland = (Newland) engine(2);
		errors(9, 10);
		newland.init(bytes(7));
		for (int i = 0; i < 10; i++)
			expect(mSled, 35, 7);
		mLinea.bcStopScan();
		expect(mSled, 4);

		// One busy reply is retried, then code 3 is thrown, which leaves two requests.
		errors(9, 1);
		errors(3, 1);
		assertEquals(3, assertThrows(LineaProException.class, () -> newland.init(bytes(7))).getErrorCode());
		expect(mSled, 35, 7);
		expect(mSled, 35, 7);
	}
}
