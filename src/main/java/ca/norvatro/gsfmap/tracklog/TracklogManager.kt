package ca.norvatro.gsfmap.tracklog

import android.content.Context
import android.location.Location

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.RateLimiter
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.geopackage.GeopackageManager

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

import kotlin.math.abs

import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.sf.LineString
import mil.nga.sf.Point

import org.mapsforge.core.model.LatLong

/**
 * Façade for the Tracklog feature.
 */
class TracklogManager {
    companion object {
        /** Represents the maximum number of points per line.  Any more points, and the line will be split into multiple lines. */
        const val MAXIMUM_POINT_COUNT_PER_LINE = 100

        /** If speed exceeds this value before achieving the goal of a new point being generated, then the current line will be ended and a new one started. */
        const val MAXIMUM_SPEED_BEFORE_SPLIT_IN_METERS_PER_SECOND = 40

        /** If the previous point is greater than this distance from the current position, the current line will be ended and a new one started. */
        const val MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS = 100

        /** The previous existing point should be at least this distance away from the current position */
        const val MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS = 5

        /** The maximum number of hours between line saves. */
        const val MAXIMUM_TIME_BETWEEN_LINE_SAVES_IN_HOURS = 1

        /** Tracks older than this many days will be removed from the database. */
        private const val DAYS_TO_KEEP = 120L

        /** When true, the Tracklog will be recorded; otherwise, it will not be recorded. */
        var useTracklog: Boolean = false

        /** When true, the Tracklog will be displayed; otherwise, it will not be displayed. */
        var showTracklog: Boolean = false

        /** Determines the display options for the tracklog */
        var displayType = DisplayType.Line

        /** This is how many days of history will be shown.  Values of this property higher than DAYS_TO_KEEP are meaningless. */
        var daysToDisplay: Int = 30

        /**
         * Gets the projected tracklog points of the current trackline segment.
         * @return A list of projected points.
         */
        fun getCurrentPoints(): List<Point> {
            return Settings.instance.currentTracklineSegment
        }

        /**
         * Gets the start timestamp for the current trackline.
         * @return A LocalDateTime object or null.
         */
        fun getCurrentTracklineStartTimestamp(): LocalDateTime? {
            return Settings.instance.currentTracklineStartTimestamp
        }

        /**
         * Gets the end timestamp for the current trackline.
         * @return A LocalDateTime object or null.
         */
        fun getCurrentTracklineEndTimestamp(): LocalDateTime? {
            return _lastSaveTimestamp
        }

        /**
         * Tracks the length of the current line string.
         */
        private var _currentLength = 0.0

        /**
         * Tracks when the last save was performed.
         */
        private var _lastSaveTimestamp: LocalDateTime? = null

        /**
         * Contains the last tracklogged location.  Since the minimum distance for a new point is set to
         * 5 meters, the last location will likely be a very slightly different location than the last trackpoint.
         */
        private var _lastLocation: Location? = null

        /**
         * Whether a new driver has been assigned.  When true, a new tracklog line will begin.
         */
        private var _newDriver = false

        /**
         * The driver name in effect when the current trackline started, if known.
         */
        private var _segmentDriverName: String? = null

        /**
         * This method saves the current track.
         */
        fun initialize() {
            // Writes whatever segment Settings still holds as its own line and clears it, so new
            // points start a fresh line.
            saveCurrentTrack()
        }

        /**
         * This method starts the TracklogService. Before doing so, it ensures that any required
         * permissions have been granted. If not, the method simply exits.
         * @param context A context object.
         */
        fun startService(context: Context) {
            TracklogService.start(context)
        }

        /**
         * This method stops the TracklogService.
         * @param context A context object.
         */
        fun stopService(context: Context) {
            TracklogService.stop(context)
        }

        /**
         * This method adds a point to the current layer.
         * @param location A location object.
         */
        fun addPoint(location: Location) {
            if (!useTracklog) { return }
            // This stamps the first time addPoint runs while recording, so the end-timestamp
            // getter returns non-null from then on.
            if (_lastSaveTimestamp == null) {
                _lastSaveTimestamp = LocalDateTime.now()
            }

            // If this is a fresh trackline, mark its starting timestamp.
            if (getCurrentTracklineStartTimestamp() == null) {
                Settings.instance.currentTracklineStartTimestamp = LocalDateTime.now()
                _segmentDriverName = driverName
            }
            val currentPosition = LatLong(location.latitude, location.longitude)

            // Special case handling for the initial location.
            if (_lastLocation == null) {
                // The first fix only seeds the distance reference and is never added to a segment.
                _lastLocation = location
                return
            }
            val distanceFromLastPoint = LatLong(_lastLocation!!.latitude, _lastLocation!!.longitude).vincentyDistance(currentPosition)

            // Don't add a point if it's not far enough away from the last location.
            if (distanceFromLastPoint < MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS) { return }
            // abs() keeps the elapsed time positive even if fixes arrive out of order. When both
            // fixes share a timestamp the elapsed time is 0 and the speed is Infinity (the
            // distance is at least 5 m here), so the speed check below is gated on elapsed time >
            // 0. Example: 60 m in 1 s gives 60 m/s, above the 40 m/s limit, so the line is split.
            val elapsedTimeInSeconds = abs(_lastLocation!!.time - location.time) / 1000.0
            val speedInMetersPerSecond = distanceFromLastPoint / elapsedTimeInSeconds
            // This is checked before the current point is appended, so the split happens once the
            // segment already holds 99 points and the saved line holds at most 100.
            val lineLimits = arrayOf(
                Settings.instance.currentTracklineSegment.size >= MAXIMUM_POINT_COUNT_PER_LINE - 1,
                _newDriver
            )
            val jumps = arrayOf(
                distanceFromLastPoint > MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS,
                elapsedTimeInSeconds > 0 && speedInMetersPerSecond > MAXIMUM_SPEED_BEFORE_SPLIT_IN_METERS_PER_SECOND
            )

            // Determine whether we need to break the line and save the existing one, or simply
            // append to the existing one.
            if ((lineLimits + jumps).any { it }) {
                // Unless the location jumped too far or too fast from the last one, the current
                // trackpoint still belongs to the current line.
                if (jumps.none { it }) {
                    Settings.instance.currentTracklineSegment += getProjectedPoint(location)
                }
                saveCurrentTrack()
                // saveCurrentTrack cleared the start timestamp, so the new segment's start is
                // stamped by the next addPoint call, not by this point.
                Settings.instance.currentTracklineSegment += getProjectedPoint(location)
                _lastLocation = location
                _newDriver = false
            } else {
                Settings.instance.currentTracklineSegment += getProjectedPoint(location)
                _currentLength += distanceFromLastPoint
                _lastLocation = location
            }
        }

        /**
         * Writes the current track to the database.
         */
        private fun saveCurrentTrack() {
            // A LineString needs two points. A lone point is discarded by the reset below without
            // being written.
            if (Settings.instance.currentTracklineSegment.size >= 2) {
                val attributes = mutableMapOf<String, Any>()
                // The !! relies on addPoint having stamped the start before a segment could reach
                // two points.
                val start = Date.from(getCurrentTracklineStartTimestamp()!!.atZone(ZoneId.systemDefault()).toInstant())
                // END_TIMESTAMP is the save time, not the time of the last point.
                val end = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant())
                attributes["START_TIMESTAMP"] = start
                attributes["END_TIMESTAMP"] = end
                // An empty color falls back to the first Color entry's code.
                attributes["COLOR"] = tracklogColor.ifEmpty { GeopackageManager.Color.entries.first().code }
                attributes["MACHINE"] = machineName
                attributes["OPERATOR"] = _segmentDriverName ?: driverName

                saveTrack(LineString(Settings.instance.currentTracklineSegment.toList()), attributes)
            }

            // Purge this segment of the trackline.
            _lastSaveTimestamp = LocalDateTime.now()
            // The segment is reset even when nothing was written.
            Settings.instance.currentTracklineSegment = emptyList()
            Settings.instance.currentTracklineStartTimestamp = null
            _segmentDriverName = null
            _currentLength = 0.0
            // Runs after every save, but the rate limiter lets the purge through at most once a
            // day.
            removeExcessTracksIfNeeded()
        }

        /**
         * This method projects a location into a Web Mercator point.
         * @param location A location object.
         * @return An instance of projected point.
         */
        private fun getProjectedPoint(location: Location): Point {
            return Geometry.wgs84ToWebMercator(Point(location.longitude, location.latitude))
        }

        /** This method ensures, at most once per day, that tracks older than DAYS_TO_KEEP days are removed from the database. */
        private fun removeExcessTracksIfNeeded() {
            _rateLimiter.executeOncePerDay {
                removeExcessTracks()
            }
        }

        /** This method removes tracks older than DAYS_TO_KEEP days from the database. */
        private fun removeExcessTracks() {
            val featureTable = GeopackageManager.tracklogFeatureTable
            val dao = featureTable.featureDao
            val orderBy = "${dao.idColumnName} ASC"
            // The cutoff is DAYS_TO_KEEP (120) days before now, in the device's time zone.
            val thirtyDaysAgo = Date.from(LocalDateTime.now().minus(DAYS_TO_KEEP, ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant())
            // The cutoff uses the same DATETIME text form as stored values, so the string
            // comparison in the query follows time order.
            val thirtyDaysAgoStringValue = DateConverter.converter(GeoPackageDataType.DATETIME).stringValue(thirtyDaysAgo)
            val featureIds = mutableListOf<Long>()

            // The ids are collected and the cursor is closed before any row is deleted.
            val cursor = dao.query(arrayOf(dao.idColumnName), "START_TIMESTAMP < ?", arrayOf(thirtyDaysAgoStringValue), "", "", orderBy)
            cursor.use {
                for (row in cursor) {
                    featureIds.add(row.id)
                }
            }

            featureTable.deleteFeatures(featureIds)
        }

        /**
         * Writes a track to the database.
         * @param lineString A Geopackage LineString object.
         * @param attributes The set of attributes to write with the object.
         */
        private fun saveTrack(lineString: LineString, attributes: Map<String, Any>) {
            val trackFeature = GeopackageManager.tracklogFeatureTable.createFeature(lineString, attributes)
            GeopackageManager.tracklogFeatureTable.addFeature(trackFeature)
        }

        /**
         * This method completely removes all tracks from both settings and the database.
         */
        fun removeAllTracks() {
            // Clearing the in-progress segment stops it from being written by a later save.
            Settings.instance.currentTracklineSegment = emptyList()
            Settings.instance.currentTracklineStartTimestamp = null
            GeopackageManager.tracklogFeatureTable.deleteAllFeatures()
        }

        /**
         * Gets or sets the driver name to be written with tracklog features.
         */
        private var _driverName: String = ""
        var driverName: String
            get() { return _driverName }
            set(value) {
                // A change of driver closes the existing trackline, serving to differentiate
                // features belonging to the two different drivers.
                if (_driverName != value) {
                    // The next time that a feature is added, it will be recorded as a new line.
                    _newDriver = true
                }
                _driverName = value
            }

        /**
         * Gets or sets machine name to be written with tracklog features.
         */
        private var _machineName: String = ""
        var machineName: String
            get() { return _machineName }
            set(value) { _machineName = value }

        /**
         * Gets or sets the color to be written with tracklog features.
         */
        private var _tracklogColor: String = ""
        var tracklogColor: String
            get() { return _tracklogColor }
            set(value) { _tracklogColor = value }

        /**
         * Rate-limiter, which is used to ensure that excess tracks are removed from the database no more than once per day.
         */
        private val _rateLimiter = RateLimiter()
    }
}
