// Stand-in for usb-serial-for-android's SerialInputOutputManager (library not served here): reads a port on its own
// thread and hands each chunk of data to the listener, until stop() or a read error.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile int readTimeout;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port) {
        this.port = port;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** Milliseconds each read waits for data. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public synchronized void start() {
        if (running)
            return;
        running = true;
        thread = new Thread(this, "SerialInputOutputManager");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, readTimeout);
                Listener current = listener;
                if (length > 0 && current != null)
                    current.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            running = false;
            Listener current = listener;
            if (current != null)
                current.onRunError(e);
        }
    }
}
