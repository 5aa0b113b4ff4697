package it.brirorel.ticketdispenser;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import it.brirorel.ticketdispenser.bluetooth.socket.Printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The thermal printer, a device: Robolectric's Bluetooth shadows pair one, and a thread drains the
 * socket the app writes to (Printer's connection), keeping what the printer received.
 */
public class PairedPrinter implements AutoCloseable {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread drainer = new Thread(this::drain, "stampante");
    private volatile boolean running = true;

    public PairedPrinter(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        drainer.setDaemon(true);
        drainer.start();
    }

    /** What the printer received: waits, at most five seconds, until the socket's pipe is drained. */
    public byte[] bytes() throws IOException, ReflectiveOperationException, InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (received) {
                InputStream sink = sink();
                if (sink == null || sink.available() == 0 || System.currentTimeMillis() > deadline) {
                    return received.toByteArray();
                }
            }
            Thread.sleep(1);
        }
    }

    public String text() throws IOException, ReflectiveOperationException, InterruptedException {
        return new String(bytes(), StandardCharsets.ISO_8859_1);
    }

    private static InputStream sink() throws ReflectiveOperationException {
        Field socketField = Printer.class.getDeclaredField("btSocket");
        socketField.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) socketField.get(null);
        return socket == null ? null : shadowOf(socket).getOutputStreamSink();
    }

    private void drain() {
        byte[] buffer = new byte[8192];
        try {
            while (running) {
                InputStream sink;
                int n = 0;
                // reading from the pipe and keeping the bytes under one lock, so bytes() sees both or neither
                synchronized (received) {
                    sink = sink();
                    int available = sink == null ? 0 : sink.available();
                    if (available > 0) {
                        n = sink.read(buffer, 0, Math.min(available, buffer.length));
                        received.write(buffer, 0, n);
                    }
                }
                if (n > 0) {
                    // a writer waiting for room in the pipe wakes only when told
                    synchronized (sink) {
                        sink.notifyAll();
                    }
                } else {
                    Thread.sleep(2);
                }
            }
        } catch (ReflectiveOperationException | IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        drainer.join();
    }
}
