/*
 * Runs a foreground service that keeps reconnecting to a configured BLE serial device and reads
 * NMEA sentences from it line by line. Each sentence goes to a shared parser, which updates a
 * location provider held in the companion object. start checks Bluetooth permissions before
 * launching the service. onStart runs a retry loop on an IO scope, making one attempt per second
 * until onDestroy cancels the supervisor job. Each attempt clears the provider's data and device
 * name first, then reads until a three-second read timeout or an I/O error ends it.
 */
package ca.norvatro.gsfmap.location.gsfgps.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import ca.norvatro.gsfmap.ForegroundService
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.gsfgps.NmeaParser
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class BLEGsfGpsService : ForegroundService(
    BLEGsfGpsService::class.java.name,
    "GsfGps",
    R.drawable.baseline_location_on_24
) {

    companion object {
        private const val GSFGPS_DEVICE_NAME_PREFIX = "GSFGPS"

        /**
         * The provider and parser live in the companion object, so the same instances persist
         * across service restarts.
         */
        val locationProvider = BLEGsfGpsLocationProvider()

        internal val _nmeaParser = NmeaParser(locationProvider)

        fun start() {
            val permissions = mutableListOf<String>()
            // On API 31 and later, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked as well.
            // BLUETOOTH_ADMIN is checked on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions += Manifest.permission.BLUETOOTH_CONNECT
                permissions += Manifest.permission.BLUETOOTH_SCAN
            }
            permissions += Manifest.permission.BLUETOOTH_ADMIN

            // Any denied permission returns silently without starting the service, and no
            // permission request is made here.
            for (permission in permissions) {
                when (GsfMap.applicationContext.checkSelfPermission(permission)) {
                    PackageManager.PERMISSION_DENIED -> return
                }
            }

            startService(GsfMap.applicationContext, BLEGsfGpsService::class.java)
        }

        fun stop() {
            stopService(GsfMap.applicationContext, BLEGsfGpsService::class.java)
        }

    }

    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    override fun onStart() {
        _coroutineScope.launch {
            onStartASync()
        }
    }

    private suspend fun onStartASync() = withContext(Dispatchers.IO) {
        val manager = getSystemService(BluetoothManager::class.java)
        val bluetoothAdapter = manager?.adapter
        if (bluetoothAdapter == null) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@BLEGsfGpsService,
                    getString(R.string.bluetooth_is_not_supported_on_this_device),
                    Toast.LENGTH_LONG
                ).show()
            }
            return@withContext
        }

        // The loop ends only after onDestroy cancels the job. Cancellation also makes delay throw,
        // which ends the coroutine.
        while (!_supervisorJob.isCancelled) {
            tryConnections(bluetoothAdapter)
            delay(1000L)
        }
    }

    private suspend fun tryConnections(bluetoothAdapter: BluetoothAdapter) {
        tryConnection("BLE") { tryConnectBle(bluetoothAdapter) }
    }

    private suspend fun tryConnection(name: String, block: suspend () -> Unit) {
        // Listeners are reset before each attempt, so they show no data and no device name while
        // reconnecting.
        locationProvider._resetDataListener?.invoke()
        locationProvider._nameListener?.invoke(null)

        // Timeouts and interrupted reads count as normal disconnects and are swallowed. Other
        // exceptions are logged. In every case the outer loop retries one second later.
        try {
            block()
        } catch (e: TimeoutCancellationException) {
            // lost connection; the caller retries
        } catch (e: InterruptedIOException) {
            // lost connection; the caller retries
        } catch (e: Exception) {
            Log.e("GSFMAP", "$name: ${e.message}", e)
        }
    }

    private suspend fun tryConnectBle(bluetoothAdapter: BluetoothAdapter) {
        // With no configured device name, a toast is shown and the attempt waits ten seconds. With
        // the loop's one-second delay, the message repeats about every eleven seconds.
        val socket = if (BLEGsfGpsServiceConfig.deviceNameToUse.isNotEmpty()) {
            BleSerialSocket(
                this,
                bluetoothAdapter,
                BLEGsfGpsServiceConfig.deviceNameToUse,
            )
        } else {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@BLEGsfGpsService,
                    getString(R.string.vous_devez_sp_cifier_un_appareil_utiliser_dans_la_configuration),
                    Toast.LENGTH_SHORT
                ).show()
            }
            delay(10000L)
            return
        }

        Log.v("GSFMAP", "connecting to ble")
        // A null result means the connection timed out, so this attempt ends without reading.
        val bleConnectionResult = socket.connectWithTimeout() ?: run {
            Log.v("GSFMAP", "ble connection timeout")
            return
        }
        locationProvider._nameListener?.invoke(bleConnectionResult.deviceName)
        val reader = bleConnectionResult.inputStream.bufferedReader()
        reader.use {
            try {
                while (true) {
                    // Each line must arrive within three seconds. runInterruptible lets the
                    // timeout interrupt the blocking readLine.
                    val line = withTimeout(3000L) {
                        runInterruptible(Dispatchers.IO) { reader.readLine() }
                    }
                    Log.v("GSFMAP", line)
                    withContext(Dispatchers.Main) {
                        _nmeaParser.parseLine(line!!)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.v("GSFMAP", "BLE read timeout")
                // The stream is closed and the timeout rethrown, so tryConnection treats it as a
                // lost connection.
                bleConnectionResult.inputStream.close()
                throw e
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun tryConnectBluetooth(bluetoothAdapter: BluetoothAdapter): BluetoothSocket? {
        // Picks the first bonded device whose name starts with the prefix, or returns null when
        // none matches.
        val gsfGpsDevice = bluetoothAdapter.bondedDevices.firstOrNull {
            it.name?.startsWith(GSFGPS_DEVICE_NAME_PREFIX) == true
        } ?: return null

        /**
         * INSECURE_UUID
         * no auth / unencrypted
         */
        val INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // An active discovery slows an RFCOMM connect, so discovery is stopped first.
        bluetoothAdapter.cancelDiscovery()
        val socket = gsfGpsDevice.createInsecureRfcommSocketToServiceRecord(INSECURE_UUID)
        socket.use {
            Log.v("GSFMAP", "socket.connect()")
            socket.connect()
            locationProvider._nameListener?.invoke(gsfGpsDevice.name)
            val reader = it.inputStream.bufferedReader()
            reader.use {
                // This loop has no read timeout. It ends only when readLine throws or the socket
                // closes.
                while (true) {
                    val line = reader.readLine()
                    Log.v("GSFMAP", line)
                    withContext(Dispatchers.Main) {
                        _nmeaParser.parseLine(line!!)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the supervisor job stops the retry loop and any running connection attempt.
        _supervisorJob.cancel()

    }

}
