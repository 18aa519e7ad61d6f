package ca.norvatro.gsfmap.location.gsfgps.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

class BleSerialSocket (
    val context: Context,
    val bluetoothAdapter: BluetoothAdapter,
    val deviceName: String
) : BluetoothGattCallback() {

    private var gatt: BluetoothGatt? = null
    lateinit var readCharacteristic: BluetoothGattCharacteristic
    lateinit var writeCharacteristic: BluetoothGattCharacteristic

    data class BleConnectionResult(
        val deviceName: String,
        val inputStream: InputStream
    )

    val BLUETOOTH_LE_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") // config descriptor, read/write
    val BLUETOOTH_LE_CC254X_SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701")
    val BLUETOOTH_LE_CC254X_CHAR_RW = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703")

    val MAX_MTU = 512
    val DEFAULT_MTU = 23
    /**
     * The ATT header takes 3 bytes of each packet, so the default MTU of 23 gives a 20-byte
     * payload and an MTU of 512 gives 509.
     */
    private var payloadSize = DEFAULT_MTU - 3

    private var _outputStream: PipedOutputStream = PipedOutputStream()

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun connect() : InputStream {
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        bluetoothAdapter.bluetoothLeScanner.startScan(null, scanSettings, object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // A device without an advertised name gives null here, which never equals the
                // non-null deviceName.
                if (result?.device?.name == deviceName) {
                    bluetoothAdapter.bluetoothLeScanner?.stopScan(this)
                    gatt = result.device.connectGatt(
                        context,
                        false,
                        this@BleSerialSocket,
                        BluetoothDevice.TRANSPORT_LE
                    )
                }
            }
        })
        // A PipedOutputStream can be connected to only one PipedInputStream; connecting a second
        // one throws IOException.
        return PipedInputStream(_outputStream)
    }

    @SuppressLint("MissingPermission")
    suspend fun connectWithTimeout(): BleConnectionResult? {
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val connectionDeferred = CompletableDeferred<BleConnectionResult?>()
        var scanner: BluetoothLeScanner? = null

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result?.device?.name == deviceName) {
                    // Stops on the first name match so later advertisements from the same device
                    // do not start another connectGatt.
                    scanner?.stopScan(this)
                    try {
                        gatt = result.device.connectGatt(
                            context,
                            false,
                            this@BleSerialSocket,
                            BluetoothDevice.TRANSPORT_LE
                        )
                        // Completes as soon as connectGatt returns, before services are
                        // discovered, so the read below is what waits for actual data.
                        connectionDeferred.complete(
                            BleConnectionResult(
                                deviceName = result.device.name,
                                inputStream = PipedInputStream(_outputStream)
                            )
                        )
                    } catch (e: Exception) {
                        connectionDeferred.complete(null)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                scanner?.stopScan(this)
                connectionDeferred.complete(null)
            }
        }

        return try {
            scanner = bluetoothAdapter.bluetoothLeScanner
            // No scan filters are passed, so every advertisement arrives and matching by name
            // happens in the callback.
            scanner!!.startScan(null, scanSettings, scanCallback)

            // Wait for either:
            // 1. Successful connection (connectionDeferred completes)
            // 2. Scan timeout
            val result = withTimeout(10000) {
                connectionDeferred.await()
            }

            if (result != null) {
                // Try to read from stream within timeout
                withTimeout(10000) {
                    runInterruptible(Dispatchers.IO) {
                        // Blocks until the first notification reaches the pipe, which shows data
                        // is flowing. runInterruptible lets the timeout interrupt the blocking
                        // read. The byte read here is consumed and not passed to the caller.
                        result.inputStream.read()
                    }
                }
            }
            result
        } catch (e: TimeoutCancellationException) {
            scanner?.stopScan(scanCallback)
            gatt?.disconnect()
            gatt?.close()
            null
        } catch (e: Exception) {
            scanner?.stopScan(scanCallback)
            gatt?.disconnect()
            gatt?.close()
            null
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A failed status or a disconnect closes the connection and ends the stream.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close()
            _outputStream.close()
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered( gatt: BluetoothGatt, status: Int) {
        val service = gatt.getService(BLUETOOTH_LE_CC254X_SERVICE)
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            gatt.disconnect()
            return
        }
        readCharacteristic = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW)
        writeCharacteristic = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW)
        gatt.requestMtu(MAX_MTU)
        connectCharacteristics3(gatt)
    }

    // onMtuChanged() status=0 is GATT_SUCCESS
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS)
            payloadSize = mtu - 3
        // Runs whether or not the MTU request succeeded, keeping the payload at its previous size
        // on failure.
        connectCharacteristics3(gatt)
    }

    @SuppressLint("MissingPermission")
    private fun connectCharacteristics3(gatt: BluetoothGatt) {
        // The two property flags are separate bits, so adding them gives the same mask as a
        // bitwise or.
        if (writeCharacteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)
            return

        if (!gatt.setCharacteristicNotification(readCharacteristic, true))
            return


        val readDescriptor: BluetoothGattDescriptor = readCharacteristic.getDescriptor(BLUETOOTH_LE_CCCD)
        val notifyProperty = readCharacteristic.properties and (BluetoothGattCharacteristic.PROPERTY_INDICATE + BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        // Indication is chosen over notification when the characteristic supports both.
        if (notifyProperty and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
            readDescriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else if (notifyProperty and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            readDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            // Neither of those flags are set so we don't know how to deal with the characteristic
            // (or perhaps it is just not notify-able and we should ignore it?).
            return
        }
        // Writing the CCCD makes the peripheral send updates; setCharacteristicNotification only
        // enables delivery on the local side.
        gatt.writeDescriptor(readDescriptor)
    }


    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Reads and writes share one characteristic, so this matches every update from the serial
        // service.
        if (characteristic == readCharacteristic) {
            val bytes: ByteArray = readCharacteristic.value!!
            Log.i("GSFLOG_TEST", bytes.toString(Charsets.UTF_8).contains("\n").toString())
            // Blocks this callback thread once the pipe buffer is full, until the reader consumes
            // bytes.
            _outputStream.write(bytes)
        }
    }
}
