package ca.norvatro.gsfmap

import android.content.Context
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import org.mapsforge.core.util.Parameters

/// <summary>
/// Primary static class for the GSF Android library
/// </summary>
class GsfMap {
    companion object {
        private var _initialization1 = false
        private var _initialization2 = false

        /// <summary>
        /// The top level context of the GSF Android library
        /// </summary>
        lateinit var applicationContext: Context

        /// <summary>
        /// The full path to the external storage directory, where map files etc can be stored
        /// </summary>
        lateinit var mapStoragePath: String

        /// <summary>
        /// Whether this object has been initialized
        /// </summary>
        val isInitialized: Boolean
            get() = _initialization1 && _initialization2

        /// <summary>
        /// Initializes GsfMap. Must be called once from MainActivity.OnCreate before any other methods or objects are referenced
        /// </summary>
        /// <param name="context">application context of parent activity</param>
        /// <param name="mapStoragePath">full path to the external storage directory, where map files can be stored</param>
        fun initialize(context: Context, mapStoragePath: String) {
            // The flag is set before the work starts. Repeated calls are no-ops, and if an
            // initializer throws, a later call won't retry it.
            if (_initialization1) return
            _initialization1 = true
            // Keeps the application context rather than the caller's, so this static field doesn't
            // hold an activity.
            Companion.applicationContext = context.applicationContext
            Companion.mapStoragePath = mapStoragePath
            Settings.initialize(context.applicationContext)
            MvtManager.initialize(mapStoragePath)
            GeoGsfManager.initialize(mapStoragePath)
            Capture.initialize(context.applicationContext)
            // These are process-wide Mapsforge parameters and affect every map view.
            Parameters.FRACTIONAL_ZOOM = true
            Parameters.PARENT_TILES_RENDERING = Parameters.ParentTilesRendering.QUALITY
        }

        /// <summary>
        /// To be called once after permissions have been received during MainActivity.OnCreate
        /// </summary>
        /// <param name="context">parent context</param>
        fun initializeAfterPermissionsReceived(context: Context) {
            // This is the same one-shot guard as in initialize. It reads mapStoragePath, so
            // initialize must run first, or reading that lateinit property throws.
            if (_initialization2) return
            _initialization2 = true
            GeopackageManager.initialize(mapStoragePath, context.applicationContext)
            TracklogManager.initialize()
            LocationManager.initialize()
        }
    }
}
