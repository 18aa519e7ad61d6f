/*
 * Runs a foreground service that reads NMEA text lines from a bonded Bluetooth GPS receiver and
 * passes them to a shared parser, which feeds a shared location provider. The provider starts the
 * service when listeners register and stops it when they unregister. start() first checks the
 * Bluetooth permissions. onStart launches a reconnect loop on an IO scope tied to a supervisor
 * job, and each line read is parsed on the main thread. A failed attempt closes the socket and
 * retries a second later, and the outer loop ends once onDestroy cancels the job.
 */
package ca.norvatro.gsfmap.location.gsfgps

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.location.LocationListener
import android.os.Build
import android.util.Log
import android.widget.Toast
import ca.norvatro.gsfmap.ForegroundService
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.ILocationProvider
import ca.norvatro.gsfmap.location.Satellite
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GsfGpsService : ForegroundService(
    serviceID = GsfGpsService::class.java.canonicalName!!,
    serviceName = "GsfGps",
    serviceIconDrawableId = R.drawable.baseline_location_on_24
) {
    /**
     * Acts as the service's lifetime flag: the reconnect loop polls isCancelled on it, and
     * onDestroy cancels it.
     */
    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    /**
     * Returns at once, so the blocking connect and readLine calls run on the IO scope and stay off
     * the main thread.
     */
    override fun onStart() {
        _coroutineScope.launch {
            onStartASync()
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun onStartASync() {
        withContext(Dispatchers.IO) {
            val bluetoothManager = getSystemService(BluetoothManager::class.java)
            val bluetoothAdapter = bluetoothManager?.adapter
            // Null when no manager or no adapter is available. The toast is shown on the main
            // thread and the coroutine ends with no retry.
            if (bluetoothAdapter == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@GsfGpsService,
                        getString(R.string.bluetooth_is_not_supported_on_this_device),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return@withContext
            } else {
                // Keep reconnecting to the first bonded GPS device until the service is stopped
                while (!_supervisorJob.isCancelled) {
                    try {
                        // Takes the first bonded device whose name starts with the prefix. If none
                        // matches, nothing runs and the finally block waits a second before
                        // checking again.
                        var device =
                            bluetoothAdapter.bondedDevices.firstOrNull { bd -> bd.name.startsWith(
                                GSFGPS_DEVICE_NAME_PREFIX
                            ) }
                        if (device != null) {
                            // Discovery is cancelled before connecting, because an active scan
                            // slows RFCOMM connections.
                            bluetoothAdapter.cancelDiscovery()
                            var socket: BluetoothSocket =
                                device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                            // use closes the socket when the block exits, including when connect
                            // or a read throws, so each retry opens a fresh socket.
                            socket.use { sock ->
                                Log.v("GSFMAP", "socket.connect()")
                                sock.connect()
                                var inputStream = sock.inputStream
                                // This loop has no exit of its own. It ends only through an
                                // exception, such as a dropped connection, which the catch below
                                // logs before the next attempt.
                                inputStream.bufferedReader().use { reader ->
                                    while (true) {
                                        val line = reader.readLine()
                                        Log.v("GSFMAP", line)
                                        // Each line is parsed on Main, so the parser and the
                                        // provider's listeners run on the main thread. Reading
                                        // resumes only after the parse finishes.
                                        withContext(Dispatchers.Main) {
                                            nmeaParser.parseLine(line)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        Log.e("GSFMAP", ex.message, ex)
                    } finally {
                        // Blocks the IO thread for one second after every attempt, whether it
                        // failed or found no device.
                        Thread.sleep(1000)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops the outer loop at its next isCancelled check.
        _supervisorJob.cancel()
    }

    companion object {

        private const val GSFGPS_DEVICE_NAME_PREFIX = "GSFGPS"
        /**
         * One provider is shared process-wide. The parser writes into it, so it must be the nested
         * subclass for the cast below to succeed.
         */
        val locationProvider: ILocationProvider = GsfGpsLocationProvider()
        private val nmeaParser = NmeaParser(locationProvider as GsfGpsLocationProvider)

        @SuppressLint("MissingPermission")
        fun start() {
            val manifestPermissions = mutableListOf<String>()
            // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions. On
            // earlier versions only BLUETOOTH_ADMIN is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manifestPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                manifestPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            manifestPermissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            var hasPermission = true;
            for (permission in manifestPermissions) {
                if (GsfMap.applicationContext.checkSelfPermission(
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    hasPermission = false
                    break;
                }
            }
            // If any permission is missing, the service is simply not started. Nothing here
            // requests the permission.
            if (hasPermission) {
                ForegroundService.startService(
                    GsfMap.applicationContext,
                    GsfGpsService::class.java,
                )
            }
        }

        fun stop() {
            ForegroundService.stopService(
                GsfMap.applicationContext,
                GsfGpsService::class.java,
            )
        }

        /**
         * Extends the package's provider of the same name, so the service runs exactly as long as
         * listeners are registered.
         */
        class GsfGpsLocationProvider : ca.norvatro.gsfmap.location.gsfgps.GsfGpsLocationProvider() {

            override fun registerListeners(
                locationListener: LocationListener,
                satellitesListener: ((satellites: List<Satellite>) -> Unit),
                pdopListener: ((pdop: Double?) -> Unit),
                eheListener: ((ehe: Double?) -> Unit),
                nameListener: (name: String?) -> Unit,
                resetDataListener: () -> Unit
            ) {
                super.registerListeners(locationListener, satellitesListener, pdopListener, eheListener, nameListener, resetDataListener)
                // Every registration calls start, so the service runs whenever someone is
                // listening.
                start()
            }

            override fun unregisterListeners(
                locationListener: LocationListener,
                satellitesListener: ((satellites: List<Satellite>) -> Unit),
                pdopListener: ((pdop: Double?) -> Unit),
                eheListener: ((ehe: Double?) -> Unit),
                nameListener: (name: String?) -> Unit,
                resetDataListener: () -> Unit
            ) {
                super.unregisterListeners(locationListener, satellitesListener, pdopListener, eheListener, nameListener, resetDataListener)
                // Each unregistration stops the service unconditionally, regardless of how many
                // registrations came before it.
                stop()
            }
        }
    }
}
