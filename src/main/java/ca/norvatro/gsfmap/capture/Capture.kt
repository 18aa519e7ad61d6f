/*
 * Records a track of WGS84 points during a capture and turns it, or a single waypoint, into a
 * CaptureResult ready to save. All state lives in the companion object, so the whole app shares
 * one capture. Points come in through onNewPoint, pass a minimum-distance filter in addNewPoint,
 * and are written to Settings after every change so that initialize can resume an unfinished
 * capture after a restart. Registered listeners hear about status, pause, measurement,
 * undo-ability and undo events. initialize must run before startCapture, cancelCapture or
 * finishCapture, because those read the lateinit context.
 */
package ca.norvatro.gsfmap.capture

import android.content.Context
import android.location.Location
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.mapsforge.core.model.LatLong

class Capture {
    enum class CaptureType {
        Polyline,
        Polygon
    }

    companion object {
        /**
         * Used by addNewPoint: a point closer than this to the last stored point is dropped.
         */
        const val MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS: Int = 3
        /**
         * The 'Z' is a literal, so the formatter below is pinned to UTC to make that suffix true.
         */
        private const val DATE_TIME_PATTERN: String = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        /**
         * Reading this before initialize throws UninitializedPropertyAccessException.
         */
        private lateinit var _applicationContext: Context
        private var _isCapturing = false
        private var _isPaused = false
        /**
         * Here it is only stored and announced to listeners; nothing in this object reads it when
         * accepting points.
         */
        private var _frequency = 1
        private val _frequencyChangedListeners = mutableListOf<() -> Unit>()
        /**
         * Seeded from Settings when Capture is first touched, which restores the points of a
         * capture that was still running when the process ended.
         */
        private val _currentPoints: MutableList<Point> =
            Settings.instance.currentCapturePoints.toMutableList()
        private val _measurementsChangedListeners = mutableListOf<(Double, Double) -> Unit>()
        private val _statusChangedListeners = mutableListOf<(Boolean) -> Unit>()
        private val _pausedChangedListeners = mutableListOf<() -> Unit>()
        private val _canUndoChangedListeners = mutableListOf<() -> Unit>()
        private val _onUndoListeners = mutableListOf<() -> Unit>()
        private val _dateTimeFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern(DATE_TIME_PATTERN)
                .withZone(ZoneId.from(ZoneOffset.UTC))

        fun initialize(context: Context) {
            _applicationContext = context.applicationContext

            // A non-empty restored list is taken to mean a capture was in progress, so the status
            // and the service are restarted; the pause flag is not restored and stays false.
            if (_currentPoints.any()) {
                isCapturing = true
                CaptureService.start(_applicationContext)
            }
        }

        /**
         * The setter notifies listeners even when the value does not change.
         */
        var frequency: Int
            get() = _frequency
            set(value) {
                _frequency = value
                _frequencyChangedListeners.forEach { it() }
            }

        fun registerFrequencyChangedListener(callback: () -> Unit) {
            _frequencyChangedListeners.add(callback)
        }

        fun unregisterFrequencyChangedListener(callback: () -> Unit) {
            _frequencyChangedListeners.remove(callback)
        }

        /**
         * The same list behind a read-only type, and also the lock object for every synchronized
         * block here and in CaptureLayer; readers should copy it while holding that lock.
         */
        internal val currentPoints: List<Point>
            get() {
                return _currentPoints
            }

        var isCapturing: Boolean
            get() {
                return _isCapturing
            }
            /**
             * Unlike isPaused, this notifies on every assignment, even when the value is
             * unchanged.
             */
            private set(isCapturing) {
                _isCapturing = isCapturing

                for (listener in _statusChangedListeners) {
                    listener.invoke(isCapturing)
                }
            }
        var isPaused: Boolean
            get() {
                return _isPaused
            }
            private set(isPaused) {
                // Notifies only on a real change, and also fires canUndo listeners, because
                // canUndo depends on this flag.
                if (_isPaused != isPaused) {
                    _isPaused = isPaused

                    for (listener in _pausedChangedListeners) {
                        listener.invoke()
                    }

                    notifyCanUndoChanged()
                }
            }

        /**
         * For example, three points while paused give true, and the same points after resuming
         * give false.
         */
        val canUndo: Boolean
            get() {
                return _currentPoints.isNotEmpty() && isPaused
            }
        /**
         * Recomputed from the whole list on each read, so the cost grows with the number of
         * points.
         */
        val lengthInMeters: Double
            get() {
                return Geometry.length(_currentPoints)
            }
        val areaInHA: Double
            get() {
                return Geometry.areaInHA(_currentPoints)
            }

        /**
         * Ignored unless a capture is running and not paused. Measurement listeners fire even when
         * addNewPoint dropped the point, and then report the same values as before.
         */
        internal fun onNewPoint(point: Point) {
            if (isCapturing && !isPaused) {
                addNewPoint(point)

                for (listener in _measurementsChangedListeners) {
                    listener.invoke(lengthInMeters, areaInHA)
                }

                notifyCanUndoChanged()
            }
        }

        fun registerMeasurementsChangedListener(callback: (Double, Double) -> Unit) {
            _measurementsChangedListeners.add(callback)
        }

        fun unregisterMeasurementsChangedListener(callback: (Double, Double) -> Unit) {
            _measurementsChangedListeners.remove(callback)
        }

        fun registerStatusChangedListener(callback: (Boolean) -> Unit) {
            _statusChangedListeners.add(callback)
        }

        fun unregisterStatusChangedListener(callback: (Boolean) -> Unit) {
            _statusChangedListeners.remove(callback)
        }

        fun registerPausedChangedListener(callback: () -> Unit) {
            _pausedChangedListeners.add(callback)
        }

        fun unregisterPausedChangedListener(callback: () -> Unit) {
            _pausedChangedListeners.remove(callback)
        }

        fun registerCanUndoChangedListener(callback: () -> Unit) {
            _canUndoChangedListeners.add(callback)
        }

        fun unregisterCanUndoChangedListener(callback: () -> Unit) {
            _canUndoChangedListeners.remove(callback)
        }

        fun registerOnUndoListener(callback: () -> Unit) {
            _onUndoListeners.add(callback)
        }

        fun unregisterOnUndoListener(callback: () -> Unit) {
            _onUndoListeners.remove(callback)
        }

        /**
         * Calling this while a capture is running does nothing. Otherwise it seeds the track with
         * the last known location, if there is one.
         */
        fun startCapture() {
            if (isCapturing) {
                return
            }

            isCapturing = true
            // Clears any pause left over from an earlier capture, because cancelCapture and
            // finishCapture leave the flag as it was.
            isPaused = false

            CaptureService.start(_applicationContext)

            LocationManager.currentLocation?.let {
                addNewPoint(
                    Point(
                        it.longitude,
                        it.latitude
                    )
                )
            }
        }

        private fun notifyCanUndoChanged() {
            for (listener in _canUndoChangedListeners) {
                listener.invoke()
            }
        }

        private fun addNewPoint(point: Point) {
            val previousPoint = _currentPoints.lastOrNull()

            // LatLong takes latitude first, hence y then x. For example, a point 0.00002° of
            // latitude north of the previous one is about 2.2 m away and is dropped.
            if (previousPoint != null &&
                LatLong(previousPoint.y, previousPoint.x)
                    .vincentyDistance(LatLong(point.y, point.x)) < MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS
            ) {
                return
            }

            // The first point is always stored. Adding under the list lock keeps CaptureLayer from
            // copying a half-updated list, and the whole list is then saved to Settings.
            if (previousPoint == null || point != previousPoint) {
                synchronized(currentPoints) {
                    _currentPoints.add(point)
                }
                Settings.instance.currentCapturePoints = _currentPoints
            }
        }

        /**
         * Does not check canUndo. With an empty list nothing is removed, but the list is still
         * saved and every listener still fires. Measurements are recomputed from the shortened
         * list before the undo listeners run, and CaptureLayer uses those to redraw.
         */
        fun undoLastPoint() {
            synchronized(currentPoints) {
                if (_currentPoints.isNotEmpty()) {
                    _currentPoints.removeAt(_currentPoints.lastIndex)
                }
            }

            Settings.instance.currentCapturePoints = _currentPoints

            notifyCanUndoChanged()

            for (listener in _measurementsChangedListeners) {
                listener.invoke(Geometry.length(_currentPoints), Geometry.areaInHA(_currentPoints))
            }

            for (listener in _onUndoListeners) {
                listener.invoke()
            }
        }

        fun pauseCapture() {
            isPaused = true
        }

        fun resumeCapture() {
            isPaused = false
        }

        /**
         * Throws away the points without building a result, and clears the saved list so
         * initialize will not resume them.
         */
        fun cancelCapture() {
            isCapturing = false
            CaptureService.stop(_applicationContext)

            synchronized(currentPoints) {
                _currentPoints.clear()
            }

            Settings.instance.currentCapturePoints = _currentPoints
        }

        /**
         * The finally block resets the status, clears the points, stops the service and clears
         * Settings even when building the result throws.
         */
        fun finishCapture(type: CaptureType): CaptureResult {
            try {
                return when (type) {
                    CaptureType.Polyline -> capturePolyline(_currentPoints)
                    CaptureType.Polygon -> capturePolygon(_currentPoints)
                }
            } finally {
                isCapturing = false
                synchronized(currentPoints) {
                    _currentPoints.clear()
                }
                CaptureService.stop(_applicationContext)

                Settings.instance.currentCapturePoints = _currentPoints
            }
        }

        /**
         * Point takes x then y, so longitude comes first.
         */
        fun captureWaypoint(latitude: Double, longitude: Double): CaptureResult {
            return captureWaypoint(Point(longitude, latitude))
        }

        /**
         * X_Coord and Y_Coord keep the WGS84 degrees of the input, while the geometry is converted
         * to Web Mercator. Attributes the table lacks are skipped.
         */
        fun captureWaypoint(point: Point): CaptureResult {
            val attributes = GeopackageManager.waypointFeatureTable.getAttributes()
            setDefaultAttributes(attributes)
            attributes["X_Coord"]?.value = point.x
            attributes["Y_Coord"]?.value = point.y

            return CaptureResult(
                Geometry.wgs84ToWebMercator(point),
                attributes,
                GeopackageManager.waypointFeatureTable
            )
        }

        /**
         * PDOP and satellite count are read from LocationManager at call time, not from the
         * location passed in.
         */
        fun captureWaypoint(location: Location): CaptureResult {
            val attributes = GeopackageManager.waypointFeatureTable.getAttributes()
            setDefaultAttributes(attributes)
            attributes["Pdop"]?.value = LocationManager.currentPDOP
            attributes["Sat"]?.value = LocationManager.currentSatelliteCount
            attributes["X_Coord"]?.value = location.longitude
            attributes["Y_Coord"]?.value = location.latitude
            attributes["Z_Coord"]?.value = location.altitude

            return CaptureResult(
                Geometry.wgs84ToWebMercator(Point(location.longitude, location.latitude)),
                attributes,
                GeopackageManager.waypointFeatureTable
            )
        }

        /**
         * Public and not tied to the capture state, so any list of WGS84 points can be used.
         */
        fun capturePolyline(points: List<Point>): CaptureResult {
            val attributes = GeopackageManager.polylineFeatureTable.getAttributes()
            setDefaultAttributes(attributes)

            return CaptureResult(
                Geometry.wgs84ToWebMercator(LineString(points)),
                attributes,
                GeopackageManager.polylineFeatureTable
            )
        }

        /**
         * The points become the polygon's only ring; this method does not close the ring.
         */
        fun capturePolygon(points: List<Point>): CaptureResult {
            val attributes = GeopackageManager.polygonFeatureTable.getAttributes()
            setDefaultAttributes(attributes)

            return CaptureResult(
                Geometry.wgs84ToWebMercator(Polygon(LineString(points))),
                attributes,
                GeopackageManager.polygonFeatureTable
            )
        }

        /**
         * Only TimeStamp is filled, in UTC to the second, and only if the table has that column.
         */
        private fun setDefaultAttributes(attributes: Map<String, GeopackageFeatureTable.Attribute>) {
            attributes["TimeStamp"]?.value = _dateTimeFormatter.format(Instant.now())
        }
    }
}
