/*
 * Runs a foreground service that keeps looking for a paired Bluetooth device whose name begins
 * with "GSFGPS", opens an RFCOMM socket to it and hands each received text line to a shared NMEA
 * parser on the main thread. Connection attempts repeat about once a second on an IO coroutine
 * until onDestroy cancels the service's supervisor job. Before each attempt, the companion's
 * location provider is told to reset its data and clear its name. After a connection succeeds, it
 * receives the device name.
 */
package ca.norvatro.gsfmap.location.gsfgps.bluetooth

import android.Manifest
import android.annotation.SuppressLint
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

import java.io.InterruptedIOException
import java.util.UUID

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BluetoothGsfGpsService : ForegroundService(
    "ca.norvatro.gsfmap.location.gsfgps.bluetooth.BluetoothGsfGpsService",
    "GsfGps",
    R.drawable.baseline_location_on_24
) {

    /**
     * Parent of every coroutine this service launches. Cancelling it ends the retry loop at its
     * next check or during its delay.
     */
    private val _supervisorJob: CompletableJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    override fun onStart() {
        _coroutineScope.launch {
            onStartASync()
        }
    }

    private suspend fun onStartASync() = withContext(Dispatchers.IO) {
        val bluetoothAdapter: BluetoothAdapter? = getSystemService(BluetoothManager::class.java)?.adapter
        if (bluetoothAdapter == null) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@BluetoothGsfGpsService,
                    getString(R.string.bluetooth_is_not_supported_on_this_device),
                    Toast.LENGTH_LONG
                ).show()
            }
            return@withContext
        }
        // When no adapter is present, the method returns before this point, so no retrying ever
        // happens.
        while (!_supervisorJob.isCancelled) {
            tryConnections(bluetoothAdapter)
            delay(1000)
        }
    }

    private suspend fun tryConnections(bluetoothAdapter: BluetoothAdapter) {
        tryConnection("Bluetooth") { tryConnectBluetooth(bluetoothAdapter) }
    }

    /**
     * Each attempt first clears the provider's data and name, so nothing from an earlier
     * connection stays visible while reconnecting. No exception leaves this method: timeouts and
     * interrupted reads are dropped silently, and anything else is logged with the name. This lets
     * the caller's loop simply try again.
     */
    private suspend fun tryConnection(name: String, block: suspend () -> Unit) {
        locationProvider._resetDataListener?.invoke()
        locationProvider._nameListener?.invoke(null)
        try {
            block()
        } catch (e: TimeoutCancellationException) {
        } catch (e: InterruptedIOException) {
            // do nothing!
        } catch (e: Exception) {
            Log.e("GSFMAP", "$name: ${e.message}", e)
        }
    }


    @SuppressLint("MissingPermission")
    private suspend fun tryConnectBluetooth(bluetoothAdapter: BluetoothAdapter): BluetoothSocket? {
        // Takes the first bonded device with a matching name. If there is none, the method returns
        // null at once and the loop retries a second later.
        val btDevice = bluetoothAdapter.bondedDevices.firstOrNull { d ->
            d.name?.startsWith("GSFGPS") == true
        } ?: return null
        // Discovery is stopped before connecting because an active discovery slows down connection
        // attempts.
        bluetoothAdapter.cancelDiscovery()
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        val socket: BluetoothSocket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid)
        // Closes the socket however reading ends, so the next attempt always opens a new one.
        socket.use {
            Log.v("GSFMAP", "socket.connect()")
            socket.connect()
            locationProvider._nameListener?.invoke(btDevice.name)
            socket.inputStream.reader().buffered().use { reader ->
                // Reads until the stream fails; end of stream ends in an exception
                while (true) {
                    val line = reader.readLine()
                    Log.v("GSFMAP", line)
                    // Reading stays on the IO thread, while each line is parsed on the main
                    // thread, one line at a time.
                    withContext(Dispatchers.Main) {
                        _nmeaParser.parseLine(line!!)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _supervisorJob.cancel()
    }

    companion object {
        private const val GSFGPS_DEVICE_NAME_PREFIX = "GSFGPS"
        /**
         * Kept in the companion, so the provider and its listeners outlive any single service
         * instance.
         */
        val locationProvider = BluetoothGsfGpsLocationProvider()

        internal val _nmeaParser = NmeaParser(locationProvider)

        /**
         * Starts the service only if every listed permission is granted; otherwise it returns
         * silently. On API 31 and above it checks three permissions, for example. Below that level
         * it checks only BLUETOOTH_ADMIN.
         */
        fun start() {
            val perms = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                perms.add(Manifest.permission.BLUETOOTH_CONNECT)
                perms.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            perms.add(Manifest.permission.BLUETOOTH_ADMIN)
            for (perm in perms) {
                if (GsfMap.applicationContext.checkSelfPermission(
                        perm
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }
            startService(GsfMap.applicationContext, BluetoothGsfGpsService::class.java)
        }

        fun stop() {
            stopService(GsfMap.applicationContext, BluetoothGsfGpsService::class.java)
        }
    }
}
