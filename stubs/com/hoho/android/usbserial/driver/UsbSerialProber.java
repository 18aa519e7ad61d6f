// Stand-in for usb-serial-for-android's UsbSerialProber (library not served here). No chip-specific driver is
// rebuilt: every attached device with a bulk IN endpoint is offered as a plain serial device (GenericSerialDriver),
// whose port reads that endpoint and sets the line parameters the CDC ACM way.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (GenericSerialDriver.findBulkIn(device) != null)
                drivers.add(new GenericSerialDriver(device));
        }
        return drivers;
    }

    static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;
}
