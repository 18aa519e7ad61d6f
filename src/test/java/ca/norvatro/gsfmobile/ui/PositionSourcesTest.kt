package ca.norvatro.gsfmobile.ui

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsbManager

/**
 * Each external GPS chosen in the settings: its service, started by the app, reads the receiver's NMEA through
 * Robolectric's Bluetooth, BLE or USB shadows, and the map and the GNSS card show the fix.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PositionSourcesTest.SppDeviceShadow::class, PositionSourcesTest.UsbHostShadow::class])
class PositionSourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableListOf<ServiceController<out Service>>()

    private fun nmea(body: String) = "$" + body + "*" + "%02X".format(body.fold(0) { c, ch -> c xor ch.code }) + "\r\n"

    /** One second of the receiver's output: 46.81 N, 71.21 W, GPS 4 and GLONASS 70 in the fix, PDOP 1.8, EHE 5. */
    private val receiverOutput = listOf(
        nmea("GNRMC,201317.00,A,4648.600,N,07112.600,W,0.0,,161226,,,A"),
        nmea("GPGSV,1,1,02,04,40,120,45,09,20,300,30"),
        nmea("GLGSV,1,1,01,70,35,200,40"),
        nmea("GNGSA,A,3,04,70,,,,,,,,,,,1.8,1.0,1.5"),
        nmea("GNGST,201317.00,4.10,4.34,3.73,94.13,3.00,4.00,4.27"),
        nmea("GNGGA,201317.00,4648.600,N,07112.600,W,1,02,1.0,100.0,M,-32.1,M,,"),
    )

    /** The source chosen in the settings while the map is open; returns the GPS service the app started, running. */
    private fun chooseSource(type: LocationProviderType): Service {
        AppSettings.instance.locationProviderType = type
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
        services.add(controller)
        return controller.create().startCommand(0, 1).get()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun assertMapAndCardShowTheFix(activity: MainActivity, name: String) {
        waitUntil { text(activity, R.id.lbl_pdop) == "PDOP : 1.8" && activity.findViewById<GsfMapView>(R.id.map_view).center.latitude > 46 }
        val center = activity.findViewById<GsfMapView>(R.id.map_view).center
        assertEquals(46.81, center.latitude, 1e-6)
        assertEquals(-71.21, center.longitude, 1e-6)
        assertEquals(name, text(activity, R.id.lbl_gps_name))
        assertEquals("2 sat.", text(activity, R.id.lbl_sat))
        assertEquals("EHE : 5.0", text(activity, R.id.lbl_ehe))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lbl_ehe).visibility)
    }

    @After
    fun stopServices() {
        AppSettings.instance.locationProviderType = LocationProviderType.Internal
        services.forEach { it.destroy() }
    }

    @Test
    fun bluetoothSppReceiverMovesTheMapAndFillsTheGnssCard() {
        val activity = AppLauncher.startMain()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val receiver = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(receiver).setName("GSFGPS-0042")
        val headset = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(headset).setName("Headset")
        shadowOf(adapter).setBondedDevices(setOf(headset, receiver))

        chooseSource(LocationProviderType.GsfGPS)
        // the receiver's end of the serial link
        val link = shadowOf(receiver.createRfcommSocketToServiceRecord(UUID.randomUUID())).inputStreamFeeder
        receiverOutput.forEach { link.write(it.toByteArray()) }
        link.flush()

        assertMapAndCardShowTheFix(activity, "GSFGPS-0042")
    }

    @Test
    fun bleReceiverNamedInTheSettingsMovesTheMapAndFillsTheGnssCard() {
        val activity = AppLauncher.startMain()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val receiver = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(receiver).setName("GSFGPS-BLE-7")
        // the receiver's serial service: one characteristic written to and notifying
        val serial = BluetoothGattService(UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val data = BluetoothGattCharacteristic(UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        data.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        serial.addCharacteristic(data)
        shadowOf(receiver).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(serial)
            shadowOf(gatt).allowCharacteristicNotification(data)
        }
        // it advertises; the device to use is chosen in the settings (GpsDeviceToUsePreference writes it there)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(receiver, null, -50, 0L))
        AppSettings.instance.bleDeviceToUse = "GSFGPS-BLE-7"

        chooseSource(LocationProviderType.GsfGPS_BLE)
        waitUntil { shadowOf(receiver).bluetoothGatts.isNotEmpty() }
        shadowOf(receiver).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val gatt = shadowOf(receiver).bluetoothGatts[0]
        // notifications, as the system hands them to the app's callback; the stream is joined mid-sentence, and the
        // first one is sent again until the app's end of the link is open
        fun notify(bytes: ByteArray) {
            data.value = bytes
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, data, bytes)
        }
        waitUntil { runCatching { notify("00*4E\r\n".toByteArray()) }.isSuccess }
        receiverOutput.forEach { notify(it.toByteArray()) }

        assertMapAndCardShowTheFix(activity, "GSFGPS-BLE-7")
    }

    @Test
    fun usbSerialReceiverMovesTheMapAndFillsTheGnssCard() {
        val activity = AppLauncher.startMain()
        // a receiver plugged in: one interface with a bulk IN endpoint of 64-byte packets
        val data = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "gnss", 0, 50).apply { setInterfaces(arrayOf(data)) }
        val receiver = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a8, UsbConstants.USB_CLASS_COMM, 0, 0,
            "u-blox", "GNSS receiver", "1.00", arrayOf(configuration), "1", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(receiver, true)
        // each sentence in packets of its own, so the app's probe sees a whole $GNGSA in one read
        val packets = receiverOutput.joinToString("") { it.padEnd((it.length + 63) / 64 * 64, '\n') }.toByteArray()
        fun send(connection: Int) = waitUntil {
            UsbHostShadow.opened.size > connection &&
                runCatching { shadowOf(UsbHostShadow.opened[connection]).writeIncomingData(packets) }.isSuccess
        }

        chooseSource(LocationProviderType.GsfGPS_USB)
        send(0) // the app's probe: is it an NMEA receiver?
        send(1) // then the link it reads

        assertMapAndCardShowTheFix(activity, activity.getString(R.string.gsfgps))
    }

    /** The app asks for an insecure RFCOMM link: Robolectric's device gives its one socket, as for a secure link. */
    @Implements(BluetoothDevice::class)
    class SppDeviceShadow : ShadowBluetoothDevice() {
        @Implementation
        protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(uuid)
    }

    /** Robolectric's UsbManager, keeping the connections the app opens so the test can send the device's data on them. */
    @Implements(UsbManager::class)
    class UsbHostShadow : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened.add(it) }

        companion object {
            val opened = java.util.concurrent.CopyOnWriteArrayList<UsbDeviceConnection>()
        }
    }
}
