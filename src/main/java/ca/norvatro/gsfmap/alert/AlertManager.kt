/*
 * Decides which alert, if any, applies to the current position, and exposes the result to
 * listeners and to the highlight layer. setDataSource picks the MvtDataSource, and enabledAlerts
 * subscribes to location updates. Each update then fetches nearby alert-layer features and tests
 * proximity and exclusion alerts against buffers around the position, and inclusion alerts against
 * polygon containment. The highest-severity match becomes currentAlert, and detected or cleared
 * listeners are notified only when it changes. Evaluation and disableAlerts share one lock, and
 * every early exit clears the alert and both lists.
 */
package ca.norvatro.gsfmap.alert

import android.content.Context
import android.location.Location

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtDataSource

import kotlin.math.max

import mil.nga.geopackage.BoundingBox
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon

@Suppress("unused")
class AlertManager {
    companion object {
        /**
         * Represents the distance around the tool/vehicle to include in location alert checks.
         */
        var proximityDistance: Double = 0.0

        /**
         * Represents the width of the tool/vehicle.
         */
        var machineWidth: Double = 0.0

        /**
         * Whether the proximity buffer should be shown.
         */
        var showProximityBuffer = true

        /**
         * Whether the machine width should be shown.
         */
        var showMachineWidth = false

        /**
         * Recorded only after an evaluation completes without an exception.
         */
        private var _lastLocation: Location? = null
        private var _mvtDataSource: MvtDataSource? = null
        /**
         * Stored once so the same lambda instance is passed to both register and unregister.
         */
        private val _locationChangedListener: (Location?) -> Unit = { location -> onLocationChanged(location) }
        private val _syncLock = object {}

        /**
         * Holds the proximity and exclusion features that intersected their buffer. It is replaced
         * wholesale on each update, never mutated.
         */
        var currentAlertFeatures: List<Feature> = listOf()
            private set

        /**
         * Names of the inclusion alert layers that have no polygon containing the position.
         */
        var currentInclusionAlertLayers: List<String> = listOf()
            private set

        /**
         * Drops the reference count on the old source before replacing it. With a null path, later
         * updates clear all alerts.
         */
        fun setDataSource(context: Context, databasePath: String?) {
            _mvtDataSource?.decrementRefCount()
            _mvtDataSource = if (databasePath != null)
                MvtDataSource.get(context.applicationContext, databasePath)
            else
                null
        }

        /**
         * Checks begin at the next location update; nothing is evaluated here.
         */
        fun enabledAlerts() {
            LocationManager.registerLocationChangedListener(_locationChangedListener)
        }

        @Synchronized
        fun disableAlerts() {
            // Holds the same lock as onLocationChanged, so clearing never interleaves with an
            // evaluation.
            synchronized(_syncLock) {
                LocationManager.unregisterLocationChangedListener(_locationChangedListener)
                setCurrentAlert(null)
                currentAlertFeatures = listOf()
                currentInclusionAlertLayers = listOf()
            }
        }

        var currentAlert: Alert? = null
            private set

        private val _alertDetectedListeners = mutableListOf<(Alert) -> Unit>()
        fun registerAlertDetectedListener(listener: (Alert) -> Unit) {
            _alertDetectedListeners.add(listener)
        }

        fun unregisterAlertDetectedListener(listener: (Alert) -> Unit) {
            _alertDetectedListeners.remove(listener)
        }

        private val _alertClearedListeners = mutableListOf<() -> Unit>()
        fun registerAlertClearedListener(listener: () -> Unit) {
            _alertClearedListeners.add(listener)
        }

        fun unregisterAlertClearedListener(listener: () -> Unit) {
            _alertClearedListeners.remove(listener)
        }

        /**
         * Notifies only on change, so the same alert on consecutive updates fires detected
         * listeners once. Clearing when nothing was set fires no cleared listeners.
         */
        private fun setCurrentAlert(value: Alert?) {
            if (currentAlert == value)
                return

            currentAlert = value

            if (value != null) {
                // Listeners run on the thread that delivered the update, with the lock still held.
                _alertDetectedListeners.forEach { it(value) }
            } else {
                _alertClearedListeners.forEach { it() }
            }
        }

        private fun onLocationChanged(location: Location?) {
            synchronized(_syncLock) {
                try {
                    // A local copy keeps one source for the whole evaluation even if setDataSource
                    // runs concurrently.
                    val mvtDataSource = _mvtDataSource
                    if (mvtDataSource == null) {
                        setCurrentAlert(null)
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    val enabledAlertLayers = mvtDataSource.alerts.map { it.LayerName }.toList()
                    if (!enabledAlertLayers.any()) {
                        setCurrentAlert(null)
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    if (location == null) {
                        setCurrentAlert(null)
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    // Floors both distances at 0.01 so buffers never collapse. For example, a
                    // proximityDistance of 0 gives 0.01, and a machineWidth of 4 gives an mDist of
                    // 2.
                    val pDist = max(0.01, proximityDistance)
                    val mDist = max(0.01, machineWidth / 2)

                    val latLong = Point(location.longitude, location.latitude)
                    // The query box uses the larger distance so that both buffers fit inside it.
                    // For example, with pDist 10 and mDist 2, it extends 10 m each way, converted
                    // to degrees at this position.
                    val deltaLong = Geometry.metersToDegreesLongitude(latLong, max(mDist, pDist))
                    val deltaLatitude = Geometry.metersToDegreesLatitude(latLong, max(mDist, pDist))

                    val boundingBox = BoundingBox(
                        location.longitude - deltaLong,
                        location.latitude - deltaLatitude,
                        location.longitude + deltaLong,
                        location.latitude + deltaLatitude,
                    )

                    // One query covers all alert layers, and the loops below filter it per alert.
                    val nearbyFeatures = mvtDataSource.getFeatures(boundingBox, enabledAlertLayers)

                    val riskyAlerts = mutableListOf<Alert>()
                    val riskyFeatures = mutableListOf<Feature>()

                    for (alert in mvtDataSource.alerts.filter { it.Type == AlertType.Proximity }) {
                        // The buffer is built in Web Mercator, so pDist is applied in metres, then
                        // converted back to WGS84 to match the feature geometries.
                        val bufferPolygon =
                            Geometry.webMercatorToWgs84(Geometry.buffer(Geometry.wgs84ToWebMercator(latLong), pDist))
                        // Layer names are compared ignoring case.
                        val checkFeatures =
                            nearbyFeatures.filter { it.layerName.equals(alert.LayerName, true) }
                                .filter { Geometry.intersects(it.geometry, bufferPolygon) }
                        // If two alerts name the same layer, a feature is added once per alert.
                        riskyFeatures.addAll(checkFeatures)

                        if (checkFeatures.any())
                            riskyAlerts.add(alert)
                    }

                    for (alert in mvtDataSource.alerts.filter { it.Type == AlertType.Exclusion }) {
                        // Exclusion uses half the machine width, so it fires when the machine's
                        // footprint overlaps a feature.
                        val bufferPolygon =
                            Geometry.webMercatorToWgs84(Geometry.buffer(Geometry.wgs84ToWebMercator(latLong), mDist))
                        val checkFeatures =
                            nearbyFeatures.filter { it.layerName.equals(alert.LayerName, true) }
                                .filter { Geometry.intersects(it.geometry, bufferPolygon) }
                        riskyFeatures.addAll(checkFeatures)

                        if (checkFeatures.any())
                            riskyAlerts.add(alert)
                    }

                    val inclusionLayersMissing = mutableListOf<String>()
                    // The alert is raised when the position lies in none of the layer's polygons.
                    // Geometries other than polygons and multipolygons never contain the position.
                    for (alert in mvtDataSource.alerts.filter { it.Type == AlertType.Inclusion }) {
                        val checkFeatures =
                            nearbyFeatures.filter { it.layerName.equals(alert.LayerName, true) }
                                .filter { f ->
                                    when (val g = f.geometry) {
                                        is Polygon -> Geometry.intersects(latLong, g)
                                        is MultiPolygon -> g.polygons.any { Geometry.intersects(latLong, it) }
                                        else -> false
                                    }
                                }

                        // This also fires when the layer has no features in the query box at all.
                        if (!checkFeatures.any()) {
                            inclusionLayersMissing.add(alert.LayerName)
                            riskyAlerts.add(alert)
                        }
                    }

                    currentInclusionAlertLayers = inclusionLayersMissing
                    // Enum order makes High the maximum. maxWithOrNull keeps the first of equal
                    // maxima, so proximity wins ties over exclusion, which wins over inclusion. An
                    // empty list gives null, which clears the alert.
                    setCurrentAlert(riskyAlerts.maxWithOrNull { a, b -> a.Severity.compareTo(b.Severity) })
                    currentAlertFeatures = riskyFeatures
                    _lastLocation = location
                } catch (_: Exception) {
                    // Squelch exceptions, prevents crashes when performing location checks
                }
            }
        }
    }
}
