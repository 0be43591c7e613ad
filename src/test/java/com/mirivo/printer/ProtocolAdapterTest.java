/*
 * Unit tests of ProtocolAdapter against a PrinterStub. Setup builds the adapter, takes its
 * protocol probe and gets the printer channel, and each test queues replies before the call that
 * waits for one. expect checks each request's command and payload in send order, and
 * expectOnChannel also checks its channel. Listener calls land in one queue read with a two-second
 * wait; sets are compared where one event gives several calls, since the test does not check their
 * order.
 */
package com.mirivo.printer;

import static com.mirivo.Wire.bytes;
import static com.mirivo.Wire.expect;
import static com.mirivo.Wire.heard;
import static com.mirivo.Wire.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mirivo.stubs.PrinterStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolAdapterTest {
  private final PrinterStub mPrinter = new PrinterStub(false);
  private ProtocolAdapter mAdapter;
  private ProtocolAdapter.Channel mChannel;
  private final BlockingQueue<Object> mHeard = new LinkedBlockingQueue<Object>();

  @Before
  public void connect() throws Exception {
    mAdapter = new ProtocolAdapter(mPrinter.getInputStream(), mPrinter.getOutputStream());
    // The constructor sends the probe, command 2, on channel 1 at once; taking it here keeps it
    // out of each test's expects.
    assertEquals(1, expect(mPrinter, 2).channel);
    mChannel = mAdapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
  }

  @After
  public void close() {
    mAdapter.close();
  }

  private void expectOnChannel(int command, int... data) throws Exception {
    assertEquals(ProtocolAdapter.CHANNEL_PRINTER, expect(mPrinter, command, data).channel);
  }

  @Test
  public void probeFindsTheProtocolAndCloseEndsTheLink() throws Exception {
    assertTrue(mAdapter.isProtocolEnabled());
    mAdapter.close();
    // After close, the raw input refuses with this message and the stub can no longer send, so
    // both directions are shut.
    assertEquals("The object is closed",
        assertThrows(IOException.class, () -> mAdapter.getRawInputStream().available()).getMessage());
    assertThrows(IOException.class, () -> mPrinter.send(bytes(0)));
  }

  @Test
  public void silentPrinterLeavesOnlyRawStreams() throws Exception {
    PrinterStub silent = new PrinterStub(true);
    ProtocolAdapter adapter = new ProtocolAdapter(silent.getInputStream(), silent.getOutputStream());
    try {
      assertFalse(adapter.isProtocolEnabled());
      // Without an answer to the probe the protocol stays off and getChannel throws
      // IllegalAccessError; only the raw streams work, and they pass bytes unframed.
      assertThrows(IllegalAccessError.class, () -> adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER));
      silent.send("ping".getBytes());
      byte[] buffer = new byte[4];
      assertEquals(4, adapter.getRawInputStream().read(buffer));
      assertArrayEquals("ping".getBytes(), buffer);
      adapter.getRawOutputStream().write("pong".getBytes());
      // The raw write reaches the stub later, so the loop waits up to two seconds (200 times 10
      // ms) for 8 bytes: the 4-byte probe frame, then pong.
      for (int i = 0; i < 200 && silent.rawReceived().length < 8; i++)
        Thread.sleep(10);
      assertEquals("\1\2\0\0pong", new String(silent.rawReceived()));
    } finally {
      adapter.close();
    }
  }

  @Test
  public void debugPrintsTrafficInHex() throws Exception {
    String out = printed(() -> {
      ProtocolAdapter.setDebug(true);
      try {
        mChannel.open();
      } finally {
        ProtocolAdapter.setDebug(false);
      }
    });
    // Opening the channel prints its 4-byte request frame and the 4-byte answer frame, each with
    // its byte count.
    assertTrue(out, out.contains("<ProtocolAdapter> >> 01 00 00 00 (4)"));
    assertTrue(out, out.contains("<ProtocolAdapter> << 81 00 00 00 (4)"));
  }

  @Test
  public void channelCommands() throws Exception {
    mChannel.open();
    expectOnChannel(0);
    mChannel.close();
    expectOnChannel(1);
    mChannel.setChannel(9, 1);
    expectOnChannel(5, 9, 1);
    // LED mode 0 sends command 6, mode 1 sends command 5 with data 1, and mode 2 sends command 5
    // with no data.
    mChannel.setLedMode(0);
    expectOnChannel(6);
    mChannel.setLedMode(1);
    expectOnChannel(5, 1);
    mChannel.setLedMode(2);
    expectOnChannel(5);
    mPrinter.reply(0, bytes(0x12, 0x34));
    assertArrayEquals(bytes(0x12, 0x34), mChannel.getStatus());
    expectOnChannel(4);
  }

  @Test
  public void outputStreamSendsChunks() throws Exception {
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) (i * 7);
    mChannel.getOutputStream().write(data);
    // Channel data goes in chunks of at most 2044 bytes with no prefix, so 5000 bytes split as
    // 2044, 2044, 912.
    int[] ends = { 0, 2044, 4088, 5000 };
    for (int i = 0; i < 3; i++) {
      byte[] sent = mPrinter.takeRequest().data;
      assertArrayEquals(Arrays.copyOfRange(data, ends[i], ends[i + 1]), sent);
    }
  }

  @Test
  public void inputStreamRequestsData() throws Exception {
    InputStream in = mChannel.getInputStream();
    mPrinter.reply(0, "abc".getBytes());
    // The first read sends command 3 and keeps "abc". The next read takes the buffered "bc"
    // without a new request, so only two requests appear for the three reads.
    assertEquals('a', in.read());
    byte[] buffer = new byte[10];
    assertEquals(2, in.read(buffer));
    assertEquals("bc", new String(buffer, 0, 2));
    mPrinter.reply(0, "xyz".getBytes());
    assertEquals(3, in.read(buffer, 0, 10));
    assertEquals("xyz", new String(buffer, 0, 3));
    expectOnChannel(3);
    expectOnChannel(3);

    // While suspended, available reports 0 and sends nothing; after resume it fetches the queued q
    // with one more command 3.
    mChannel.suspend();
    mPrinter.reply(0, "q".getBytes());
    assertEquals(0, in.available());
    mChannel.resume();
    assertEquals(1, in.available());
    expectOnChannel(3);
  }

  @Test
  public void eventsReachListenersWhileAReplyIsAwaited() throws Exception {
    mAdapter.setBarcodeListener(new ProtocolAdapter.BarcodeListener() {
      @Override
      public void onReadBarcode() {
        mHeard.add("barcode");
      }
    });
    mAdapter.setCardListener(new ProtocolAdapter.CardListener() {
      @Override
      public void onReadCard(boolean encrypted) {
        mHeard.add("card " + encrypted);
      }
    });
    listenToPrinter();

    // One event with three bits set is expected to give the barcode call and both card calls while
    // getStatus waits for its reply.
    mPrinter.event(0x01 | 0x02 | 0x10);
    mPrinter.reply(0, bytes(7));
    assertArrayEquals(bytes(7), mChannel.getStatus());
    HashSet<Object> events = new HashSet<Object>();
    for (int i = 0; i < 3; i++)
      events.add(heard(mHeard));
    assertEquals(new HashSet<Object>(Arrays.asList("barcode", "card false", "card true")), events);

    // From these paper events the test expects just two calls, paper true and then paper false,
    // and nothing more within 200 ms.
    mPrinter.event(0x04);
    mPrinter.reply(0);
    mChannel.getStatus();
    mPrinter.event(0x20);
    mPrinter.reply(0x20);
    mChannel.getStatus();
    assertEquals("paper true", heard(mHeard));
    mPrinter.event(0x04);
    mChannel.getStatus();
    assertEquals("paper false", heard(mHeard));
    assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));
  }

  private void listenToPrinter() {
    mAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {
      @Override
      public void onPaperStateChanged(boolean state) {
        mHeard.add("paper " + state);
      }

      @Override
      public void onBatteryStateChanged(boolean state) {
        mHeard.add("battery " + state);
      }

      @Override
      public void onThermalHeadStateChanged(boolean state) {
        mHeard.add("head " + state);
      }
    });
  }

  @Test
  public void statusBitsReachPrinterListenerOnChange() throws Exception {
    listenToPrinter();
    // Two equal statuses with bits 0x08 and 0x10 give one battery call and one head call, not two
    // of each. The third getStatus, with no reply queued, reports both as false.
    mPrinter.reply(0x08 | 0x10);
    mPrinter.reply(0x08 | 0x10);
    mChannel.getStatus();
    mChannel.getStatus();
    HashSet<Object> events = new HashSet<Object>();
    events.add(heard(mHeard));
    events.add(heard(mHeard));
    assertEquals(new HashSet<Object>(Arrays.asList("battery true", "head true")), events);
    assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));
    mChannel.getStatus();
    events.clear();
    events.add(heard(mHeard));
    events.add(heard(mHeard));
    assertEquals(new HashSet<Object>(Arrays.asList("battery false", "head false")), events);
  }

  @Test
  public void fullChannelGetsTheChunkAgain() throws Exception {
    // Status 0x02 in the write's reply makes the adapter send the same chunk again.
    mPrinter.reply(0x02);
    mChannel.getOutputStream().write("ab".getBytes());
    expectOnChannel(2, 'a', 'b');
    expectOnChannel(2, 'a', 'b');
  }

  @Test
  public void failedOrInvalidReplyLeavesTheStreamFailed() throws Exception {
    OutputStream out = mChannel.getOutputStream();
    // Status 0x01 fails the write; the stream keeps that failure and throws the same exception
    // object again without sending anything.
    mPrinter.reply(0x01);
    IOException failed = assertThrows(IOException.class, () -> out.write(1));
    assertEquals("Command failed", failed.getMessage());
    assertSame(failed, assertThrows(IOException.class, () -> out.write(1)));

    InputStream in = mChannel.getInputStream();
    // Status 0x04 gives Invalid command, and later calls keep failing even with a good reply
    // queued. Only two requests went out in all, so takeRequest finds none.
    mPrinter.reply(0x04);
    assertEquals("Invalid command", assertThrows(IOException.class, () -> in.read()).getMessage());
    mPrinter.reply(0, bytes(1));
    assertEquals("Invalid command", assertThrows(IOException.class, () -> in.available()).getMessage());
    expectOnChannel(2, 1);
    expectOnChannel(3);
    assertNull(mPrinter.takeRequest());
  }

  @Test
  public void plusBeforeReplyIsSkipped() throws Exception {
    // A stray + arrives ahead of the reply. The loop waits until it is in the raw input so the
    // reply comes after it, and getStatus must skip it.
    mPrinter.send("+".getBytes());
    while (mAdapter.getRawInputStream().available() == 0)
      Thread.sleep(10);
    mPrinter.reply(0, bytes(5));
    assertArrayEquals(bytes(5), mChannel.getStatus());
  }
}
