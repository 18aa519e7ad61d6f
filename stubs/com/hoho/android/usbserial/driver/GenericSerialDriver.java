// Part of the stand-in for usb-serial-for-android (library not served here): a plain serial device with one port
// that reads the device's first bulk IN endpoint, one packet per UsbRequest (under Robolectric,
// ShadowUsbDeviceConnection.writeIncomingData feeds these requests). setParameters sends the CDC ACM SET_LINE_CODING
// request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

class GenericSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    GenericSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new Port();
    }

    /** The interface holding the first bulk IN endpoint, and that endpoint; null when there is none. */
    static Object[] findBulkIn(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbSerialProber.BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    return new Object[] { usbInterface, endpoint };
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null)
                throw new IOException("No connection to the device");
            Object[] found = findBulkIn(device);
            if (found == null)
                throw new IOException("No bulk IN endpoint");
            dataInterface = (UsbInterface) found[0];
            readEndpoint = (UsbEndpoint) found[1];
            if (!connection.claimInterface(dataInterface, true))
                throw new IOException("Cannot claim the data interface");
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint))
                throw new IOException("Cannot read the bulk IN endpoint");
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null)
                throw new IOException("Port not open");
            // line coding: baud rate (4 bytes, little-endian), stop bits (0 = 1 bit), parity, data bits
            byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 1 ? 0 : stopBits), (byte) parity, (byte) dataBits
            };
            // 0x21: class request to the interface; 0x20: SET_LINE_CODING. Devices that are not CDC ACM refuse it,
            // and keep their own settings.
            connection.controlTransfer(0x21, 0x20, 0, dataInterface.getId(), lineCoding, lineCoding.length, 1000);
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null)
                throw new IOException("Port not open");
            // one packet at most: a short packet from the device ends the request
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer))
                throw new IOException("Read request refused");
            try {
                connection.requestWait(timeout);
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public void close() {
            if (connection != null) {
                readRequest.close();
                connection.releaseInterface(dataInterface);
                connection.close();
                connection = null;
            }
        }
    }
}
