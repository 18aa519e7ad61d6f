package ca.norvatro.gsfmap.tracklog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import ca.norvatro.gsfmap.ForegroundService
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.LocationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TracklogService
    : ForegroundService("ca.norvatro.gsfmap.Tracklog.TracklogService",
    "Tracklog",
    R.drawable.baseline_location_on_24) {

    /** Supervisor job, so that a failed operation doesn't cancel the others. */
    private val _supervisorJob = SupervisorJob()

    /** Ensures that asynchronous calls take place on the I/O pool. */
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    /**
     * Reference to the location changed listener (within the service). This is needed so that
     * it may be unregistered when the tracklog service is stopped.
     */
    private val _locationChangedListener: (Location?) -> Unit = locationChangedListener@{ location: Location? ->
        if (location == null) { return@locationChangedListener }

        // Fails to record a point unless the PDOP for it is low enough, to prevent recording
        // of location points far from the actual position, thereby creating a line segment
        // that jumps drastically.
        val pdop = LocationManager.currentPDOP
        // A missing PDOP lets the fix through. Only a known value above 4.0 drops it, and exactly
        // 4.0 is kept.
        if (pdop != null && pdop > MINIMUM_PDOP_FOR_TRACKPOINT) { return@locationChangedListener }

        // Message will be added to the CoroutineScope / dispatched on the IO pool.
        _coroutineScope.launch {
            // Asynchronously add the location point to the trackline.
            try {
                TracklogManager.addPoint(location)
            }
            catch (e: Exception) {
                // A point that fails to be recorded is skipped.
            }
        }
    }

    companion object {
        /**
         * Location updates with a PDOP above this value are not recorded, since a PDOP that is
         * too high results in the trackline jumping around erratically.
         */
        const val MINIMUM_PDOP_FOR_TRACKPOINT = 4.0F

        /**
         * Starts the TracklogService, provided that the fine and coarse location permissions
         * have been granted.
         * @param context A context object.
         */
        fun start(context: Context) {
            // Both permissions are required. Otherwise the service silently does not start.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            ForegroundService.startService(context, TracklogService::class.java)
        }

        /**
         * Stops the TracklogService.
         * @param context A context object.
         */
        fun stop(context: Context) {
            ForegroundService.stopService(context, TracklogService::class.java)
        }
    }

    override fun onStart() {
        // The same lambda instance held in the property must be passed to unregister, or the
        // listener stays attached.
        LocationManager.registerLocationChangedListener(_locationChangedListener)
    }

    /**
     * Destroys the tracklog service.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        _supervisorJob.cancel()
    }
}
