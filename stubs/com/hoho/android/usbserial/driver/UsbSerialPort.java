// Stand-in for usb-serial-for-android's UsbSerialPort (library not served here): one serial port of a USB device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads into dest, waiting up to timeout ms; returns the number of bytes read (0 when none came). */
    int read(byte[] dest, int timeout) throws IOException;
}
