package ca.norvatro.gsfmap.location.gsfgps.usb

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class USBSerialSocket (
    private val context: Context
) {

    /** The port of the last connection, closed by the caller when it is done with it. */
    var port: UsbSerialPort? = null
        private set

    /*                                     *\
    |***********  Public Methods  ***********|
    \*                                     */

    /**
     * Attempts to connect to a USB Serial device.
     *
     * This method will loop through all available USB devices until it finds one that supports
     *  NMEA sentences, and then it will connect to it. If no such device is found, it will
     *  return null.
     */
    suspend fun tryConnect(
    ): SerialInputOutputManager? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers: List<UsbSerialDriver> =
            UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        var nmeaDriver: UsbSerialDriver? = null
        for (driver in drivers) {
            // Drivers after the first match are never probed.
            if (nmeaDriver != null) {
                break
            }
            if (isNmeaDevice(driver, context)) {
                nmeaDriver = driver
            }
        }
        if (nmeaDriver == null) {
            return null
        }

        // Reopened because the probe closed its own connection.
        val connection = usbManager.openDevice(nmeaDriver.device)
        // Only the first port of a multi-port device is used.
        val port = nmeaDriver.ports.first()
        this.port = port
        port.open(connection)
        port.setParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY)

        val usbIoManager = SerialInputOutputManager(port)
        // Library takes milliseconds: 3 s gives 3000.
        usbIoManager.readTimeout = READ_TIMEOUT_IN_SECONDS * 1000
        usbIoManager.start()
        return usbIoManager
    }

    /*                                      *\
    |**********  Companion Object  **********|
    \*                                      */

    companion object {
        private const val BAUD_RATE = 38400
        private const val DATA_BITS = 8
        private const val STOP_BITS = 1
        private const val PARITY = UsbSerialPort.PARITY_NONE
        private const val READ_TIMEOUT_IN_SECONDS =3

        suspend fun isNmeaDevice(driver: UsbSerialDriver,
                                 context: Context
        ): Boolean {
            // We create a connection to the serial port and check whether we are able to read an
            //  NMEA sentence.
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            var connection: UsbDeviceConnection? = null
            try {
                connection = usbManager.openDevice(driver.device)
                val gnssPort= driver.ports.first()
                // use closes the port before finally closes the connection, so tryConnect must
                // open the device again.
                gnssPort.use { port ->
                    port.open(connection)
                    port.setParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY)
                    // The device gets 1.5 seconds to send a matching sentence.
                    return withTimeout(1500L) {
                        val buffer = ByteArray(1024)
                        while (true) {
                            // This read blocks for up to 1500 ms and cannot be cancelled, so the
                            // timeout only takes effect at the delay below, and the probe can run
                            // past 1.5 seconds.
                            val len = port.read(buffer, 1500)
                            if (len > 0) {
                                val data = String(buffer, 0, len, Charsets.US_ASCII)
                                // The device counts as NMEA once a $GNGSA sentence is seen.
                                if (data.contains("\$GNGSA")) {
                                    return@withTimeout true
                                }
                            }
                            delay(50) // Short pause between reads
                        }
                        return@withTimeout false
                    }
                }
            }
            catch (_: Exception) {
                return false
            }
            finally {
                connection?.close()
            }
        }

    }

}
