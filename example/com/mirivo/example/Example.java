/*
 * Drives each device object once against its stub. The sled answers a battery query and pushes a
 * barcode event. The printer adapter probes its protocol, writes to a channel and reads an answer.
 * The universal reader sends a smart card command. Each stub reply is queued before the call that
 * waits for it, and each device object is closed before the next one is built.
 */
package com.mirivo.example;

import com.mirivo.barcode.Barcode;
import com.mirivo.linea.LineaPro;
import com.mirivo.printer.ProtocolAdapter;
import com.mirivo.smartcard.ResponseAPDU;
import com.mirivo.stubs.PrinterStub;
import com.mirivo.stubs.ReaderStub;
import com.mirivo.stubs.SledStub;
import com.mirivo.universalreader.UniversalReader;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a few jobs of each device object against the device stand-ins in stubs/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The sled: a battery reading of 3.8 V and a scanned barcode.
        SledStub sled = new SledStub();
        LineaPro linea = new LineaPro(sled.getInputStream(), sled.getOutputStream());
        // Reply with error 0 and a reading of 38, which the level table in LineaProTest maps to
        // 75%.
        sled.reply(0, (byte) 38);
        System.out.println("Sled battery level: " + linea.getBatteryLevel() + "%");
        // The listener may run after event() has returned, so main waits on the latch for up to
        // two seconds; on timeout, await just returns false and the program goes on.
        final CountDownLatch scanned = new CountDownLatch(1);
        linea.setBarcodeListener(new LineaPro.BarcodeListener() {
            @Override
            public void onReadBarcode(Barcode barcode) {
                System.out.println("Sled barcode type " + barcode.getType() + ": "
                        + new String(barcode.getData()));
                scanned.countDown();
            }
        });
        // Event 5 carries a barcode: type 13, then the data bytes "42".
        sled.event(5, (byte) 13, (byte) '4', (byte) '2');
        scanned.await(2, TimeUnit.SECONDS);
        linea.close();

        // The printer: a write to its channel, then a read of its answer.
        PrinterStub printer = new PrinterStub(false);
        ProtocolAdapter adapter = new ProtocolAdapter(printer.getInputStream(), printer.getOutputStream());
        System.out.println("Printer protocol enabled: " + adapter.isProtocolEnabled());
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        channel.getOutputStream().write("Hello".getBytes());
        // The adapter's constructor sent its protocol probe first, so the probe must be taken
        // before the written data can be seen.
        printer.takeRequest(); // the protocol probe
        System.out.println("Printer got: " + new String(printer.takeRequest().data));
        printer.reply(0, "READY".getBytes());
        InputStream in = channel.getInputStream();
        byte[] buffer = new byte[16];
        // The read sends a data request, gets READY back and returns its 5 bytes.
        System.out.println("Printer answered: " + new String(buffer, 0, in.read(buffer)));
        adapter.close();

        // The reader: a smart card APDU and its answer.
        ReaderStub reader = new ReaderStub(false);
        UniversalReader universal = new UniversalReader(reader.getInputStream(), reader.getOutputStream());
        // The last four bytes become the response: data 6F 01 and status word 0x9000, so the line
        // prints 2 data bytes and SW 9000.
        reader.reply(0, 0, (byte) 0x6F, (byte) 0x01, (byte) 0x90, (byte) 0x00);
        ResponseAPDU response = universal.getSmartCardReader().transmit(0x00, 0xA4, 0x04, 0x00, null);
        System.out.printf("Smart card answered %d data bytes, SW %04X%n", response.getData().length,
                response.getSW());
        universal.close();
    }
}
