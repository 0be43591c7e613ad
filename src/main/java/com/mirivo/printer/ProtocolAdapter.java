/*
 * Multiplexes a device's input and output byte streams into numbered channels using a framed
 * packet protocol, and also exposes the raw streams. The constructor starts a background thread
 * that copies everything read from the base input into a shared accumulation buffer. request waits
 * for enough bytes there, readPacket parses frames off its front, and consume removes them.
 * Channel requests write a 4-byte header plus payload, then read until an acknowledged frame for
 * the same channel arrives, dispatching unacknowledged frames as listener events on new threads.
 * The constructor probes whether the device answers framed packets, and getChannel works only when
 * it does.
 */
package com.mirivo.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Framed exchanges lock the adapter instance so a request and its reply are not interleaved with
 * another channel's traffic, while mDataBuffer has its own lock shared with the reader thread.
 */
public final class ProtocolAdapter {

  /** The default timeout of the request to the device. */
  private static final int DEFAULT_TIMEOUT = 5000;

  /** The size of the message header. */
  private static final int HEADER_SIZE = 4;

  /** The maximum size of the packet. */
  private static final int PACKET_SIZE = 2048;

  /**
   * Largest payload per frame, 2048 - 4 = 2044 bytes; writeToChannel splits writes into chunks of
   * this size, and each Channel input stream buffers this much per request.
   */
  private static final int DATA_SIZE = PACKET_SIZE - HEADER_SIZE;

  /**
   * Size of the scratch buffer the reader thread fills on each pass.
   */
  private static final int MAX_PACKET_SIZE = 2048;

  /**
   * Event bits arrive in the length field of a frame whose channel byte lacks the 0x80 acknowledge
   * bit. processEvent tests each bit separately, so one frame can raise several callbacks. Bit 3
   * has no constant here.
   */
  private static final int EVENT_BARCODE = (1 << 0);
  private static final int EVENT_MSR = (1 << 1);
  private static final int EVENT_PAPER_IN = (1 << 2);
  private static final int EVENT_ENCRYPTED_MSR = (1 << 4);
  private static final int EVENT_PAPER_OUT = (1 << 5);

  /**
   * Status bits arrive in the command byte of an acknowledged reply. readPacket throws on failed
   * or invalid and maps low battery, overheating and no paper to listener changes, while
   * writeToChannel retries on full.
   */
  private static final int STATUS_FAILED = (1 << 0);
  private static final int STATUS_FULL = (1 << 1);
  private static final int STATUS_INVALID = (1 << 2);
  private static final int STATUS_LOWBATTERY = (1 << 3);
  private static final int STATUS_OVERHEATED = (1 << 4);
  private static final int STATUS_NOPAPER = (1 << 5);

  /**
   * Written as the second header byte of each outgoing frame.
   */
  private static final int COMMAND_OPEN = 0x00;
  private static final int COMMAND_CLOSE = 0x01;
  private static final int COMMAND_SEND = 0x02;
  private static final int COMMAND_REQUEST = 0x03;
  private static final int COMMAND_GETSTATUS = 0x04;
  private static final int COMMAND_SETPORT = 0x05;

  /**
   * Sent as a single byte; replies carry the same number with bit 0x80 set.
   */
  public static final int CHANNEL_PRINTER = 0x0001;
  public static final int CHANNEL_EMSR = 0x000F;
  public static final int CHANNEL_UNIVERSAL_READER = 0x0010;
  public static final int CHANNEL_RFID = 0x000D;

  /**
   * Only the reader thread reads the base input, while frames and the raw output stream write to
   * the base output.
   */
  private InputStream mBaseInputStream;
  private OutputStream mBaseOutputStream;
  /**
   * Holds the first I/O error or the close marker; once set, the reader loop stops, and request
   * and the raw input stream rethrow it.
   */
  private IOException mLastError;

  private InputStream mRawInputStream;
  private OutputStream mRawOutputStream;

  /**
   * Twice a packet in size, and also the lock guarding itself and mDataBufferLen; the reader
   * thread drops bytes that arrive while it is full.
   */
  private byte[] mDataBuffer;
  private int mDataBufferLen;

  /**
   * Set once, by the probe at the end of the constructor.
   */
  private boolean mProtoEnabled;

  private BarcodeListener mBarcodeListener;
  private CardListener mCardListener;
  private PrinterListener mPrinterListener;

  /**
   * Last state reported per condition, starting false, so a callback fires only on a change and an
   * initial false is never announced.
   */
  private boolean mLastPaperState;
  private boolean mLastBatteryState;
  private boolean mLastThermalHeadState;

  /**
   * Time of the last completed channel transfer; suspendTransmit keeps at least 10 ms between
   * transfers.
   */
  private long mLastAccessTime;
  /**
   * Command byte of the latest acknowledged reply for the channel readPacket was waiting on.
   */
  private int mLastStatus;

  /**
   * Listener callbacks run on a fresh thread per event, never on the thread that parsed the frame.
   */
  public interface BarcodeListener {
    public void onReadBarcode();
  }

  public interface CardListener {
    /**
     * encrypted is true for EVENT_ENCRYPTED_MSR and false for EVENT_MSR.
     */
    public void onReadCard(boolean encrypted);
  }

  public interface PrinterListener {
    /**
     * A true flag means the condition is present: paper missing, battery low, or head overheated.
     */
    public void onPaperStateChanged(boolean state);

    public void onBatteryStateChanged(boolean state);

    public void onThermalHeadStateChanged(boolean state);
  }

  public class Channel {

    private int mChannel;

    /**
     * While set, this channel's input stream reports no data and sends no requests, so blocking
     * reads keep waiting.
     */
    private boolean mSuspended;

    public void suspend() {
      mSuspended = true;
    }

    public void resume() {
      mSuspended = false;
    }

    /**
     * Created only through getChannel, which requires protocol mode to have been detected.
     */
    private Channel(int channel) {
      mChannel = channel;
    }

    public int getChannel() {
      return mChannel;
    }

    /**
     * Sends an empty OPEN frame and waits for the acknowledged reply, discarding its payload; a
     * failed or invalid status surfaces as an IOException.
     */
    public void open() throws IOException {
      synchronized (ProtocolAdapter.this) {
        writePacket(mChannel, COMMAND_OPEN);
        readPacket(mChannel);
      }
    }

    public void close() throws IOException {
      synchronized (ProtocolAdapter.this) {
        writePacket(mChannel, COMMAND_CLOSE);
        readPacket(mChannel);
      }
    }

    /**
     * Each argument is truncated to one byte for the two-byte SETPORT payload, so speed 0x105 is
     * sent as 0x05.
     */
    public void setChannel(int speed, int flow) throws IOException {
      byte[] buffer = new byte[2];
      buffer[0] = (byte) speed;
      buffer[1] = (byte) flow;

      synchronized (ProtocolAdapter.this) {
        writePacket(mChannel, COMMAND_SETPORT, buffer, 0, buffer.length);
        readPacket(mChannel);
      }
    }

    /**
     * Mode 0 sends command code 6 with no payload, mode 1 sends SETPORT with payload 1, and mode 2
     * sends an empty SETPORT. Any other mode writes nothing but still calls readPacket, which
     * waits up to DEFAULT_TIMEOUT.
     */
    public void setLedMode(int mode) throws IOException {
      synchronized (ProtocolAdapter.this) {
        switch (mode) {
          case 0:
            writePacket(mChannel, 6);
            break;
          case 1:
            writePacket(mChannel, COMMAND_SETPORT, new byte[] {1});
            break;
          case 2:
            writePacket(mChannel, COMMAND_SETPORT);
            break;
        }
        readPacket(mChannel);
      }
    }

    /**
     * Returns the reply payload, or a shared empty array when the reply carries none.
     */
    public byte[] getStatus() throws IOException {
      synchronized (ProtocolAdapter.this) {
        writePacket(mChannel, COMMAND_GETSTATUS);
        return readPacket(mChannel);
      }
    }

    /**
     * Each call returns a new stream with its own buffer; it pulls data with a REQUEST frame only
     * once that buffer is empty.
     */
    public InputStream getInputStream() {
      return new InputStream() {
        private byte[] mBuffer = new byte[DATA_SIZE];
        private int mOffset = 0;
        private int mLength = 0;
        private IOException mIOException;

        @Override
        public synchronized int available() throws IOException {
          // Once an error or close is recorded, every later call rethrows it.
          if (mIOException != null) {
            throw mIOException;
          }

          // Refills only after the buffered bytes are used up; the device may answer with an empty
          // payload, which leaves mLength at 0.
          if (mLength == 0) {
            try {
              mOffset = 0;
              if (mSuspended) {
                mLength = 0;
              } else {
                // The buffer is DATA_SIZE long, so readFromChannel throws if the reply payload is
                // longer.
                mLength = readFromChannel(mChannel, mBuffer, 0, mBuffer.length);
              }
            } catch (IOException e) {
              mIOException = e;
              throw e;
            }
          }
          return mLength;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {

          /* Wait for new data packet */
          while (available() == 0) {
            // Each pass through the wait loop goes through available, which sends a new REQUEST
            // frame, so an idle reader polls the device about every 10 ms plus the round trip.
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              /* Do nothing */
            }
          }

          // Copies only what fits; with 100 bytes buffered and length 30, it returns 30, leaving
          // mOffset at 30 and 70 bytes for later calls.
          int copy_len = Math.min(mLength, length);
          System.arraycopy(mBuffer, mOffset, buffer, offset, copy_len);
          mOffset += copy_len;
          mLength -= copy_len;

          return copy_len;
        }

        @Override
        public synchronized int read(byte[] buffer) throws IOException {
          return read(buffer, 0, buffer.length);
        }

        @Override
        public synchronized int read() throws IOException {
          byte[] buffer = new byte[1];
          // Blocks until a byte arrives, and the mask keeps the result in 0..255, so -1 is never
          // returned.
          read(buffer);
          return buffer[0] & 0xFF;
        }

        @Override
        public void close() throws IOException {
          // Only marks this stream; the channel and base streams stay open, and an earlier error
          // is kept.
          if (mIOException == null) {
            mIOException = new IOException("The stream is closed");
          }
        }
      };
    }

    /**
     * Each write becomes one or more SEND frames; the first failure is remembered and rethrown on
     * later writes.
     */
    public OutputStream getOutputStream() {
      return new OutputStream() {
        private IOException mIOException;

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
          if (mIOException != null) {
            throw mIOException;
          }

          try {
            writeToChannel(mChannel, buffer, offset, count);
          } catch (IOException e) {
            mIOException = e;
            throw e;
          }
        }

        @Override
        public void write(byte[] buffer) throws IOException {
          write(buffer, 0, buffer.length);
        }

        @Override
        public void write(int oneByte) throws IOException {
          // Only the low eight bits of oneByte are sent.
          write(new byte[] {(byte) oneByte});
        }

        @Override
        public void close() throws IOException {
          if (mIOException == null) {
            mIOException = new IOException("The stream is closed");
          }
        }
      };
    }
  }

  private static boolean sDebug = false;
  private static final byte[] EMPTY = new byte[0];

  /**
   * The reader thread must run before the probe, because getProtocolMode waits for it to fill
   * mDataBuffer; when the device stays silent, construction takes about 1.5 s longer.
   */
  public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {

    if (in == null) {
      throw new NullPointerException("The in is null");
    }
    if (out == null) {
      throw new NullPointerException("The out is null");
    }

    mBaseInputStream = in;
    mBaseOutputStream = out;

    mDataBuffer = new byte[PACKET_SIZE * 2];
    mDataBufferLen = 0;
    mLastPaperState = false;
    mLastBatteryState = false;
    mLastThermalHeadState = false;
    mLastAccessTime = System.currentTimeMillis();

    // Run read thread
    final Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                byte[] buffer = new byte[MAX_PACKET_SIZE];
                try {

                  /* Run while there is no IO error occurred */
                  while (mLastError == null) {
                    // read throws at end of stream, which ends the loop and records the error, so
                    // closing the base input stops this thread.
                    int length = read(buffer, 0, buffer.length);
                    if (length > 0) {
                      synchronized (mDataBuffer) {
                        // With 4096 bytes of capacity, 4000 stored and 200 just read, 96 bytes are
                        // kept and the other 104 are discarded.
                        int copy_len = Math.min(mDataBuffer.length - mDataBufferLen, length);
                        System.arraycopy(buffer, 0, mDataBuffer, mDataBufferLen, copy_len);
                        mDataBufferLen += copy_len;
                      }
                    } else {
                      try {
                        Thread.sleep(10);
                      } catch (InterruptedException e) {
                        /* Do nothing */
                      }
                    }
                  }
                } catch (IOException e) {
                  if (sDebug) {
                    e.printStackTrace();
                  }
                  // Keeps an earlier error, such as the close marker, instead of replacing it.
                  if (mLastError == null) {
                    mLastError = e;
                  }
                }
              }
            });

    t.start();
    mProtoEnabled = getProtocolMode();
  }

  public synchronized void close() {
    // Set before the streams are closed, so the reader thread, waiting requests and the raw input
    // stream report the closed state rather than whatever error the close provokes.
    mLastError = new IOException("The object is closed");

    try {
      mBaseInputStream.close();
    } catch (IOException e) {
      /* Do nothing */
    }

    try {
      mBaseOutputStream.close();
    } catch (IOException e) {
      /* Do nothing */
    }
  }

  public static void setDebug(boolean debug) {
    sDebug = debug;
  }

  private void debug(String text) {
    if (sDebug) {
      System.out.println("<ProtocolAdapter> " + text);
    }
  }

  private void debug(String text, byte[] buffer, int offset, int count) {
    if (sDebug) {
      debug(text + byteArrayToHexString(buffer, offset, count) + "(" + count + ")");
    }
  }

  /**
   * Each byte becomes two uppercase hex digits and a space, so 0x3A gives "3A "; the trailing
   * space is kept.
   */
  private static final String byteArrayToHexString(byte[] bytes, int start, int count) {
    final char[] hexArray = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    char[] hexChars = new char[count * 3];
    int offset = 0;

    for (int i = 0; i < count; i++) {
      // Masking after the shift discards sign extension, so the byte 0xF0 maps to 'F' rather than
      // an out-of-range index.
      hexChars[offset++] = hexArray[(bytes[start + i] >> 4) & 0xF];
      hexChars[offset++] = hexArray[(bytes[start + i] >> 0) & 0xF];
      hexChars[offset++] = ' ';
    }

    return new String(hexChars, 0, offset);
  }

  private void write(byte[] buffer, int offset, int count) throws IOException {
    mBaseOutputStream.write(buffer, offset, count);
    mBaseOutputStream.flush();
    debug(">> ", buffer, offset, count);
  }

  /**
   * Returns 0 when the base stream delivers nothing, which the reader thread treats as a cue to
   * sleep; a negative count becomes an IOException.
   */
  private int read(byte[] buffer, int offset, int count) throws IOException {
    int length = mBaseInputStream.read(buffer, offset, count);
    if (length < 0) {
      throw new IOException("The end of the stream is reached");
    } else if (length > count) {
      throw new IOException("Invalid stream result " + length);
    } else if (length > 0) {
      debug("<< ", buffer, offset, length);
    }
    return length;
  }

  /**
   * Wait protocol response or command time out.
   *
   * @param length Minimum data length
   * @param timeout Timeout
   * @throws IOException
   */
  private void request(int length, int timeout) throws IOException {

    // Polls every 10 ms, checking buffered data before the error, so bytes received before a
    // failure can still be parsed; the timeout is checked last.
    long time = System.currentTimeMillis();

    for (; ; ) {
      synchronized (mDataBuffer) {
        if (mDataBufferLen >= length) {
          break;
        }
      }

      if (mLastError != null) {
        throw mLastError;
      }

      if (time + timeout < System.currentTimeMillis()) {
        throw new IOException("Timeout");
      }

      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        /* Do nothing */
      }
    }
  }

  /**
   * Consume data from input buffer.
   *
   * @param length The number of bytes to consume.
   */
  private void consume(int length) {
    synchronized (mDataBuffer) {
      // Clamps to what is buffered, so consume(PACKET_SIZE) on 3000 bytes leaves 952 and on 100
      // bytes leaves none; the remainder shifts to index 0.
      if (length > mDataBufferLen) {
        length = mDataBufferLen;
      }

      mDataBufferLen -= length;
      System.arraycopy(mDataBuffer, length, mDataBuffer, 0, mDataBufferLen);
    }
  }

  private int pending() {
    synchronized (mDataBuffer) {
      return mDataBufferLen;
    }
  }

  /**
   * Drains the buffer in 50 ms steps until nothing new arrives, then sends an empty SEND on the
   * printer channel. Any four bytes within 1.5 s count as protocol mode, without their being
   * parsed.
   */
  private boolean getProtocolMode() throws IOException {
    debug("Get protocol mode status");

    do {
      /* Clear input buffer */
      consume(PACKET_SIZE);

      /* Wait any incoming data */
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        /* Do nothing */
      }
    } while (pending() > 0);

    /* Send an empty packet and wait for a reply */
    writePacket(CHANNEL_PRINTER, COMMAND_SEND);

    try {
      request(HEADER_SIZE, 1500);
    } catch (IOException e) {
      debug("Protocol mode is disabled");
      return false;
    }

    // Discards the reply so that later readPacket calls start at a frame boundary.
    consume(PACKET_SIZE);

    debug("Protocol mode is enabled");
    return true;
  }

  private void raiseReadBarcode() {
    // The listener is read once into a local, so a concurrent setBarcodeListener(null) cannot
    // affect the thread about to be started.
    final BarcodeListener l = mBarcodeListener;
    if (l != null) {
      new Thread(new Runnable() {
            @Override
            public void run() {
              l.onReadBarcode();
            }
          })
          .start();
    }
  }

  private void raiseReadCard(boolean encrypted) {
    final CardListener l = mCardListener;
    if (l != null) {
      new Thread(new Runnable() {
            @Override
            public void run() {
              l.onReadCard(encrypted);
            }
          })
          .start();
    }
  }

  private void raiseBatteryStateChanged(final boolean state) {
    final PrinterListener l = mPrinterListener;
    // The stored state changes only while a listener is set, so a change seen with no listener is
    // reported once a listener is attached and the next reply arrives.
    if (l != null && mLastBatteryState != state) {
      mLastBatteryState = state;
      new Thread(new Runnable() {
            @Override
            public void run() {
              l.onBatteryStateChanged(state);
            }
          })
          .start();
    }
  }

  private void raisePaperStateChanged(final boolean state) {
    final PrinterListener l = mPrinterListener;
    if (l != null && mLastPaperState != state) {
      mLastPaperState = state;
      new Thread(new Runnable() {
            @Override
            public void run() {
              l.onPaperStateChanged(state);
            }
          })
          .start();
    }
  }

  private void raiseThermalHeadStateChanged(final boolean state) {
    final PrinterListener l = mPrinterListener;
    if (l != null && mLastThermalHeadState != state) {
      mLastThermalHeadState = state;
      new Thread(new Runnable() {
            @Override
            public void run() {
              l.onThermalHeadStateChanged(state);
            }
          })
          .start();
    }
  }

  /**
   * PAPER_IN reports false and PAPER_OUT true, matching the no-paper sense of onPaperStateChanged;
   * if both bits are set the stored state ends true, though the two callback threads may run in
   * either order.
   */
  private void processEvent(int event) {
    if ((event & EVENT_BARCODE) != 0) {
      raiseReadBarcode();
    }
    if ((event & EVENT_MSR) != 0) {
      raiseReadCard(false);
    }
    if ((event & EVENT_PAPER_IN) != 0) {
      raisePaperStateChanged(false);
    }
    if ((event & EVENT_PAPER_OUT) != 0) {
      raisePaperStateChanged(true);
    }
    if ((event & EVENT_ENCRYPTED_MSR) != 0) {
      raiseReadCard(true);
    }
  }

  /**
   * Sleeps for the rest of the minimum gap since mLastAccessTime; with minimum 10 and 3 ms
   * elapsed, it sleeps 7 ms.
   */
  private void suspendTransmit(int minimum) {
    long idle = System.currentTimeMillis() - mLastAccessTime;
    if (idle < minimum) {
      try {
        Thread.sleep(minimum - idle);
      } catch (InterruptedException e) {
        /* Do nothing */
      }
    }
  }

  /**
   * Builds the whole frame before one write and flush; channel and command are truncated to a
   * byte, and 300 payload bytes give length bytes 0x01 0x2C.
   */
  private void writePacket(int channel, int command, byte[] buffer, int offset, int count)
      throws IOException {

    byte[] packet = new byte[HEADER_SIZE + count];
    packet[0] = (byte) channel;
    packet[1] = (byte) command;
    packet[2] = (byte) (count >> 8);
    packet[3] = (byte) (count & 0xFF);
    System.arraycopy(buffer, offset, packet, HEADER_SIZE, count);
    write(packet, 0, packet.length);
  }

  private void writePacket(int channel, int command, byte[] buffer) throws IOException {
    writePacket(channel, command, buffer, 0, buffer.length);
  }

  private void writePacket(int channel, int command) throws IOException {
    writePacket(channel, command, new byte[] {});
  }

  /**
   * Loops over buffered frames until an acknowledged one for the requested channel arrives; events
   * and acknowledgements for other channels are consumed along the way, and their payloads are
   * discarded.
   */
  private byte[] readPacket(int channel) throws IOException {
    for (; ; ) {

      /* If first byte is PLUS, then skip it */
      if (mDataBufferLen > 0 && mDataBuffer[0] == '+') {
        // A leading '+' byte at a frame boundary is dropped one byte at a time.
        consume(1);
        continue;
      }

      /* Wait for packet header */
      request(HEADER_SIZE, DEFAULT_TIMEOUT);

      // These reads follow request, which ensures four bytes are buffered; the reader thread only
      // appends, so they stay in place until consume.
      int resp_channel = mDataBuffer[0] & 0xFF;
      int resp_command = mDataBuffer[1] & 0xFF;
      int resp_length = (mDataBuffer[2] & 0xFF) << 8 | mDataBuffer[3] & 0xFF;

      byte[] resp_data = EMPTY;

      /* If channel number does not contain acknowledge bit, then treat packet
      as event */
      if ((resp_channel & 0x80) == 0) {

        // For events the length field holds event bits, so no body is read; header 0x01 0x00 0x00
        // 0x05 raises barcode and paper-in.
        processEvent(resp_length);
        resp_length = 0;

      } else if (resp_length > 0) {

        // Waits until the whole body is buffered before copying it out.
        request(HEADER_SIZE + resp_length, DEFAULT_TIMEOUT);

        resp_data = new byte[resp_length];
        System.arraycopy(mDataBuffer, HEADER_SIZE, resp_data, 0, resp_data.length);
      }

      consume(HEADER_SIZE + resp_length);

      /* Clear acknowledge bit */
      resp_channel ^= 0x80;

      /* Return data if channel are equals */
      if (resp_channel == channel) {

        // The acknowledge bit is toggled rather than cleared, so an event frame on channel 0x01
        // becomes 0x81 and cannot match a requested channel below 0x80.
        mLastStatus = resp_command;
        if ((resp_command & STATUS_FAILED) > 0) {
          throw new IOException("Command failed");
        }

        if ((resp_command & STATUS_INVALID) > 0) {
          throw new IOException("Invalid command");
        }

        // Every matching reply reports battery, head and paper state, but listeners hear only of
        // changes.
        if ((resp_command & STATUS_LOWBATTERY) > 0) {
          raiseBatteryStateChanged(true);
        } else {
          raiseBatteryStateChanged(false);
        }

        raiseThermalHeadStateChanged((resp_command & STATUS_OVERHEATED) > 0);
        raisePaperStateChanged((resp_command & STATUS_NOPAPER) > 0);

        return resp_data;
      }
    }
  }

  /**
   * Sends SEND frames of at most 2044 bytes and waits for each acknowledgement; a 5000-byte write
   * normally goes as 2044, 2044 and 912.
   */
  private synchronized void writeToChannel(int channel, byte[] buffer, int offset, int count)
      throws IOException {

    suspendTransmit(10);

    while (count > 0) {

      int chunk_size = Math.min(count, DATA_SIZE);
      writePacket(channel, COMMAND_SEND, buffer, offset, chunk_size);

      readPacket(channel);

      /* If channel is full then wait and send last data again. */
      if ((mLastStatus & STATUS_FULL) != 0) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else {
        offset += chunk_size;
        count -= chunk_size;
      }
    }

    mLastAccessTime = System.currentTimeMillis();
  }

  /**
   * Sends an empty REQUEST and copies the reply payload into buffer; a payload longer than count
   * throws before anything is copied.
   */
  private synchronized int readFromChannel(int channel, byte[] buffer, int offset, int count)
      throws IOException {

    suspendTransmit(10);

    writePacket(channel, COMMAND_REQUEST);

    byte[] response = readPacket(channel);
    if (response.length > count) {
      throw new IOException("Insufficient buffer size");
    }

    mLastAccessTime = System.currentTimeMillis();

    System.arraycopy(response, 0, buffer, offset, response.length);

    return response.length;
  }

  public void setBarcodeListener(BarcodeListener listener) {
    mBarcodeListener = listener;
  }

  public void setCardListener(CardListener listener) {
    mCardListener = listener;
  }

  public void setPrinterListener(PrinterListener listener) {
    mPrinterListener = listener;
  }

  public boolean isProtocolEnabled() {
    return mProtoEnabled;
  }

  /**
   * Throws IllegalAccessError, an Error rather than an exception, when the probe failed; each call
   * returns a new Channel object.
   */
  public Channel getChannel(int channel) {
    if (!isProtocolEnabled()) {
      throw new IllegalAccessError("Protocol mode is not supported");
    }
    return new Channel(channel);
  }

  /**
   * Created once and cached; reads take bytes straight from mDataBuffer, so those bytes are no
   * longer available to readPacket.
   */
  public InputStream getRawInputStream() {
    if (mRawInputStream == null) {
      mRawInputStream =
          new InputStream() {
            @Override
            public int available() throws IOException {
              if (mLastError != null) {
                throw mLastError;
              }
              return pending();
            }

            @Override
            public int read() throws IOException {
              byte[] buffer = new byte[1];
              read(buffer);
              return buffer[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {

              int length = 0;
              while ((length = available()) == 0) {
                if (mLastError != null) {
                  throw mLastError;
                }

                try {
                  Thread.sleep(10);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }

              // Copies from the front of the shared buffer and then consumes the same count; the
              // reader thread only appends meanwhile, so the bytes removed are the ones copied.
              length = Math.min(count, length);
              System.arraycopy(mDataBuffer, 0, buffer, offset, length);
              consume(length);
              return length;
            }

            @Override
            public int read(byte[] buffer) throws IOException {
              return read(buffer, 0, buffer.length);
            }

            @Override
            public void close() throws IOException {
              // Closing the base input makes the reader thread fail, which stops it and records
              // the error.
              mBaseInputStream.close();
            }
          };
    }
    return mRawInputStream;
  }

  public OutputStream getRawOutputStream() {
    if (mRawOutputStream == null) {
      // The base output stream itself, with no framing or locking.
      mRawOutputStream = mBaseOutputStream;
    }
    return mRawOutputStream;
  }
}
