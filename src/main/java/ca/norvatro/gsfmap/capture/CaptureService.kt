/*
 * A foreground service that, while capture is on, reads the current location on a repeating timer
 * and passes each fix to Capture as a point. onStart registers two listeners on Capture and starts
 * the timer. A frequency change rebuilds the timer with the new interval while capturing, and a
 * stop in recording cancels it. onDestroy cancels the timer and unregisters both listeners.
 */
package ca.norvatro.gsfmap.capture

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import ca.norvatro.gsfmap.ForegroundService
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.location.LocationManager
import java.util.concurrent.TimeUnit
import mil.nga.sf.Point

class CaptureService
    : ForegroundService("ca.norvatro.gsfmap.Capture.CaptureService", "Capture", R.drawable.baseline_location_on_24) {
    companion object {
        /**
         * Starts the service only when both fine and coarse location permissions are granted;
         * otherwise the call does nothing.
         */
        fun start(context: Context) {
            if (context.checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED &&
                context.checkSelfPermission(ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                ForegroundService.startService(context, CaptureService::class.java)
            }
        }

        fun stop(context: Context) {
            // Any exception raised while stopping is discarded and never reaches the caller.
            try {
                ForegroundService.stopService(context, CaptureService::class.java)
            }
            catch (ex: Exception) {}
        }
    }

    private var timer: Timer? = null

    private val _frequencyChangedListener = {
        if (Capture.isCapturing) {
            startTimer()
        }
    }

    private val _statusChangedListener = fun (isRecording: Boolean) {
        if (!isRecording) {
            stopTimer()
        }
    }

    override fun onStart() {
        Capture.registerFrequencyChangedListener(_frequencyChangedListener)
        Capture.registerStatusChangedListener(_statusChangedListener)
        startTimer()
    }

    private fun startTimer(){
        // Cancels the earlier timer first, so a restart after a frequency change leaves a single
        // timer held in this field.
        stopTimer()
        timer = Timer().apply {
            repeat(
                initialDelay = 0,
                delay = Capture.frequency,
                unit = TimeUnit.SECONDS)
            { tracklogTimer_OnTick() }
        }
    }

    private fun stopTimer() {
        timer?.cancel()
    }

    private fun tracklogTimer_OnTick() {
        // A tick with no known location is skipped; the point is built with longitude as x and
        // latitude as y.
        val location = LocationManager.currentLocation ?: return
        Capture.onNewPoint(Point(location.longitude, location.latitude))
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        // Unregistering here keeps Capture from calling into a destroyed service.
        Capture.unregisterFrequencyChangedListener(_frequencyChangedListener)
        Capture.unregisterStatusChangedListener(_statusChangedListener)
    }
}
