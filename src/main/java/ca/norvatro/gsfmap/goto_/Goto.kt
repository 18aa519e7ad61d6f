/*
 * Holds a single navigation target point in process-wide companion state and turns each location
 * update into a distance and bearing to that target. Assigning target through gotoFeature,
 * gotoCoordinate or cancel clears the stored measurements and tells status listeners whether a
 * target now exists. The LocationManager listener registered in init measures from
 * LocationManager.currentLocation to the target. It pushes the values to measurement listeners and
 * then stores them for the currentDistanceInMeters and currentBearingInDegrees getters. Listeners
 * sit in plain lists and are called synchronously in the order they were registered.
 */
package ca.norvatro.gsfmap.goto_

import android.location.Location

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager

import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

class Goto {
    companion object {
        private var _currentDistanceInMeters: Double? = null
        private var _currentBearingInDegrees: Double? = null
        private val _measurementsChangedListeners = ArrayList<(distance: Double, bearing: Double) -> Unit>()
        private val _statusChangedListeners = ArrayList<(isActive: Boolean) -> Unit>()

        /**
         * Target with x as longitude and y as latitude, which is how gotoCoordinate writes it and
         * how the location listener reads it.
         */
        internal var target: Point? = null
            set(value) {
                field = value
                // Measurements for the old target are dropped, so the getters return null until
                // the next location update measures the new one.
                _currentDistanceInMeters = null
                _currentBearingInDegrees = null

                // Status listeners fire on every assignment, including repeats such as null to
                // null.
                _statusChangedListeners.forEach { it(value != null) }
            }

        val isActive get() = target != null

        val currentDistanceInMeters get() = _currentDistanceInMeters

        val currentBearingInDegrees get() = _currentBearingInDegrees

        init {
            LocationManager.registerLocationChangedListener {
                // A local copy gives the null check and the coordinate reads below one consistent
                // value.
                val currentTarget = target
                val currentLocation = LocationManager.currentLocation
                if (currentLocation != null && currentTarget != null) {
                    // distanceTo and bearingTo take a Location, so the target's coordinates are
                    // copied into a temporary one.
                    val tempLocation = Location("")
                    tempLocation.latitude = currentTarget.y
                    tempLocation.longitude = currentTarget.x

                    // The distance is in meters and the bearing in degrees east of true north,
                    // both as Float.
                    val distance = currentLocation.distanceTo(tempLocation)
                    val bearing = currentLocation.bearingTo(tempLocation)

                    // Listeners run before the fields are updated, so a listener that reads
                    // currentDistanceInMeters inside its callback still sees the previous value.
                    _measurementsChangedListeners.forEach {
                        it(
                            distance.toDouble(),
                            bearing.toDouble()
                        )
                    }

                    _currentDistanceInMeters = distance.toDouble()
                    _currentBearingInDegrees = bearing.toDouble()
                } else {
                    // With no fix or no target, the values are cleared without notifying
                    // measurement listeners.
                    _currentDistanceInMeters = null
                    _currentBearingInDegrees = null
                }
            }
        }

        fun registerMeasurementsChangedListener(callback: (distance: Double, bearing: Double) -> Unit) {
            _measurementsChangedListeners.add(callback)
        }

        fun unregisterMeasurementsChangedListener(callback: (distance: Double, bearing: Double) -> Unit) {
            _measurementsChangedListeners.remove(callback)
        }

        fun registerStatusChangedListener(callback: (isActive: Boolean) -> Unit) {
            _statusChangedListeners.add(callback)
        }

        fun unregisterStatusChangedListener(callback: (isActive: Boolean) -> Unit) {
            _statusChangedListeners.remove(callback)
        }

        fun gotoFeature(feature: Feature) {
            // A LineString targets its middle point and a Polygon its label point; other geometry
            // types leave target unchanged and raise no status event.
            when (val geom = feature.geometry) {
                is Point -> target = geom
                is LineString -> target = Geometry.getMiddlePoint(geom.points)
                is Polygon -> target = Geometry.getLabelPoint(geom)
            }
        }

        fun gotoCoordinate(latitude: Double, longitude: Double) {
            // Point takes x before y, so longitude comes first.
            target = Point(longitude, latitude)
        }

        fun cancel() {
            target = null
        }
    }
}
