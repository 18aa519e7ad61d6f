/*
 * Runs a foreground service that reads NMEA text from a USB serial GPS, feeds it line by line to a
 * shared parser, and reconnects when data stops. onStart launches a loop that, until the
 * supervisor job is cancelled, resets the provider's data and name, tries a connection, then waits
 * one second. A connection lasts until a three-second no-data timer, restarted on each incoming
 * chunk, completes a deferred. When that happens the manager stops and the port closes. The
 * companion holds the provider, the parser and the start/stop helpers.
 */
package ca.norvatro.gsfmap.location.gsfgps.usb

import android.util.Log
import ca.norvatro.gsfmap.ForegroundService
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.gsfgps.NmeaParser
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.InterruptedIOException
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class USBSerialGsfGpsService :
    ForegroundService(
        "ca.norvatro.gsfmap.location.gsfgps.usb.USBSerialGsfGpsService",
        "GSFGPS",
        R.drawable.baseline_location_on_24
    ) {

    companion object {
        val locationProvider = USBSerialGsfGpsLocationProvider()
        private const val NO_DATA_TIMEOUT_IN_SECONDS = 3
        /**
         * The parser lives in the companion, so it is shared by every connection and service
         * instance, and it reports to locationProvider.
         */
        private val _nmeaParser = NmeaParser(locationProvider)

        fun stop() {
            stopService(
                GsfMap.applicationContext,
                USBSerialGsfGpsService::class.java
            )
        }

        fun start() {
            startService(
                GsfMap.applicationContext,
                USBSerialGsfGpsService::class.java
            )
        }
    }

    /**
     * Cancelling this job ends the reconnect loop and any pending timeout jobs, because both run
     * in _coroutineScope.
     */
    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    override fun onStart() {
        _coroutineScope.launch { onStartASync() }
    }

    /**
     * Kept only so onDestroy can stop the active manager; it is not cleared when a connection
     * ends.
     */
    private var _currentIoManager: SerialInputOutputManager? = null

    private suspend fun onStartASync() {
        withContext(Dispatchers.IO) {
            while (!_supervisorJob.isCancelled) {
                tryConnection()
                delay(1000)
            }
        }
    }

    private suspend fun tryConnection() {

        // Each attempt starts with the provider's data reset and its name cleared.
        locationProvider._resetDataListener?.invoke()
        locationProvider._nameListener?.invoke(null)
        // Timeouts and InterruptedIOException are treated as no device and are swallowed silently,
        // while other errors are logged; in every case the loop retries.
        try {
            tryConnectUsbSerial()
        } catch (ex: TimeoutCancellationException) {
            // timeout
        } catch (ex: InterruptedIOException) {
            // not connected
        } catch (ex: Exception) {
            Log.e("GSFMAP", "usb serial : " + ex.message, ex)
        }
    }

    @Throws(java.io.IOException::class)
    private suspend fun tryConnectUsbSerial() {
        Log.v("GSFMAP", "connecting to usb serial")
        val socket = USBSerialSocket(this)
        val ioManager = socket.tryConnect()
        // A null manager means no connection, so returning lets the loop retry after its delay.
        if (ioManager == null) {
            Log.v("GSFMAP", "usb connection timeout")
            return
        }
        // This holder lets both the data callback and the initial arm replace the same pending
        // timer job.
        val noDataTimeoutJob: Ref.ObjectRef<Job?> = Ref.ObjectRef()
        val noDataTimeoutTimeoutDeferred = CompletableDeferred<Unit>()

        ioManager.setListener(object : SerialInputOutputManager.Listener {

            private val _lineBuffer = StringBuilder()
            override fun onNewData(data: ByteArray) {

                val dataString = String(data, Charsets.US_ASCII)

                _lineBuffer.append(dataString)
                // For example, the buffer "A\nB\nC" splits into [A, B, C]: A and B are parsed, and
                // C stays buffered as a partial line. Data ending in "\n" leaves an empty last
                // part, which empties the buffer.
                val splitLines = _lineBuffer.split("\n")

                for (line in splitLines.dropLast(1)) {
                    Log.v("GSFMAP", line)
                    _nmeaParser.parseLine(line.trim())
                }

                _lineBuffer.setLength(0) // Clear the StringBuilder
                _lineBuffer.append(splitLines.last())

                // A partial line longer than 1048576 characters is dropped.
                if (_lineBuffer.length > 1024 * 1024) {
                    _lineBuffer.setLength(0)
                }
                // Every chunk restarts the timer, even one without a newline.
                resetNoDataTimeout(noDataTimeoutJob, noDataTimeoutTimeoutDeferred)
            }

            override fun onRunError(e: Exception) {
                Log.e("GSFMAP", "onRunError", e)
            }
        })

        _currentIoManager = ioManager
        // The timer is armed before any data arrives, so a port that never sends anything is also
        // released after three seconds.
        resetNoDataTimeout(noDataTimeoutJob, noDataTimeoutTimeoutDeferred)
        // Returns once data stops arriving, with the manager and its port released, so the
        // caller's loop reconnects.
        try {
            // Suspends until a timer fires; on cancellation, the finally block still releases the
            // manager and port.
            noDataTimeoutTimeoutDeferred.await()
        } finally {
            ioManager.stop()
            socket.port?.close()
        }
        noDataTimeoutJob.element?.cancel() // cancel the old job just in case
    }

    private fun resetNoDataTimeout(
        noDataTimeoutJob: Ref.ObjectRef<Job?>,
        noDataTimeoutTimeoutDeferred: CompletableDeferred<Unit>
    ) {
        // Cancelling the old timer before relaunching keeps at most one pending; a second complete
        // on the deferred would be ignored.
        noDataTimeoutJob.element?.cancel()
        noDataTimeoutJob.element = _coroutineScope.launch {
            delay(NO_DATA_TIMEOUT_IN_SECONDS.seconds)
            Log.v("GSFMAP", "USB GPS no data timeout")
            noDataTimeoutTimeoutDeferred.complete(Unit)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _supervisorJob.cancel()
        _currentIoManager?.stop()
    }
}
