/*
 * Keeps one process-wide record of the current position fix, fed by the selected location
 * provider, and passes changes on to registered callbacks. A provider type set before initialize
 * is only stored; initialize then attaches the matching provider by registering six listener
 * fields, which push location, satellites, PDOP, EHE, provider name and reset events into the
 * companion's properties. The property setters work out speed and bearing, save the last
 * coordinate to Settings, and notify location, fix-status or fix-data listeners. A five-second
 * main-looper timer, restarted on each location update, clears the fix data when updates stop, so
 * the status becomes NoFix.
 */
package ca.norvatro.gsfmap.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.location.gsfgps.bluetooth.BLEGsfGpsService
import ca.norvatro.gsfmap.location.gsfgps.bluetooth.BluetoothGsfGpsService
import ca.norvatro.gsfmap.location.gsfgps.usb.USBSerialGsfGpsService

class LocationManager {

    companion object {

        /**
         * Snapshot handed to fix-data listeners; it is rebuilt from the four current values each
         * time any one of them is assigned.
         */
        data class FixData(
            val providerName: String?,
            val satellites: List<Satellite>,
            val pdop: Double?,
            val ehe: Double?
        )

        /**
         * Speeds at or below this keep the previous bearing; for example, 2 km/h leaves
         * currentBearing unchanged.
         */
        const val MINIMUM_SPEED_FOR_BEARING_UPDATE_IN_KMH = 3.0

        internal var useBuffer = false
        internal var bufferSize: Float = 10f // meters

        /**
         * Each assignment sends a new FixData to fix-data listeners, even when the list is the
         * same.
         */
        var currentSatellites: List<Satellite> = listOf()
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        private var _isInitialized = false
        private var _locationProvider: ILocationProvider? = null
        private var _initialLocationProviderType : LocationProviderType = LocationProviderType.Internal

        /**
         * Runs when no location has arrived within the fix-check delay, and clears the location
         * and fix metrics.
         */
        private val _locationExpiredRunnable = Runnable {
            resetLocationData()
        }
        /**
         * Bound to the main looper, so the expiry reset and every callback it triggers run on the
         * main thread.
         */
        private val _locationExpiredHandler = Handler(Looper.getMainLooper())

        // listeners
        private val _fixStatusChangedListeners = mutableListOf<(FixStatus) -> Unit>()
        private val _fixDataChangedListeners = mutableListOf<(FixData) -> Unit>()
        private val _locationChangedListeners = mutableListOf<(Location?) -> Unit>()
        private val _satellitesChangedListeners = mutableListOf<(List<Satellite>) -> Unit>()

        /**
         * Kept as fields so that registerListeners and unregisterListeners always receive the same
         * instances.
         */
        private val _gnssListener = { satellites: List<Satellite> -> currentSatellites = satellites }
        private val _pdopListener = { pdop: Double? -> currentPDOP = pdop }
        private val _eheListener = { ehe: Double? -> currentEHE = ehe }
        private val _nameListener = { name: String? -> currentLocationProviderName = name }
        private val _resetDataListener = { resetLocationData() }

        private val _locationListener = object : LocationListener {
            // Each fix delays the expiry reset by another five seconds before the location is
            // stored.
            override fun onLocationChanged(location: Location) {
                restartFixCheckTimer()
                currentLocation = location
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
            override fun onProviderEnabled(provider: String) { }
            override fun onProviderDisabled(provider: String) { }
        }

        var currentLocation: Location? = null
            /**
             * Speed and bearing come from comparing the previously stored fix with the new one,
             * and both are cleared if either is null. Example: 100 m in 60 s gives 0.1 km / (1/60
             * h) = 6 km/h, which is above 3 km/h, so the bearing is updated. Android's bearingTo
             * gives -180 to 180 degrees, not the 0 to 360 of getBearingTo.
             */
            private set(value) {
                if (field != null && value != null) {
                    val speed = getSpeedBetween(field!!, value)
                    currentSpeedInKMh = speed
                    if (speed > MINIMUM_SPEED_FOR_BEARING_UPDATE_IN_KMH) {
                        currentBearing = field!!.bearingTo(value).toDouble()
                    }
                } else {
                    currentBearing = null
                    currentSpeedInKMh = null
                }
                field = value

                // Only non-null fixes are saved, so a reset leaves the last coordinate in
                // Settings.
                value?.also { lastKnownCoordinate = GsfMapView.Coordinate(it.latitude, it.longitude) }

                // Listeners run while the list lock is held and after the new value is stored, so
                // fixStatus already reflects that value.
                synchronized(_locationChangedListeners) {
                    _locationChangedListeners.forEach { it(value) }
                }
                synchronized(_fixStatusChangedListeners) {
                    _fixStatusChangedListeners.forEach { it(fixStatus) }
                }
            }

        var lastKnownCoordinate : GsfMapView.Coordinate?
            get() {
                val lastKnownLatitude = Settings.instance.lastKnownLatitude
                val lastKnownLongitude = Settings.instance.lastKnownLongitude
                if (lastKnownLatitude == null || lastKnownLongitude == null) {
                    return null
                }
                return GsfMapView.Coordinate(lastKnownLatitude, lastKnownLongitude)
            }
            private set(value) {
                Settings.instance.lastKnownLatitude = value?.latitude
                Settings.instance.lastKnownLongitude = value?.longitude
            }

        /**
         * Keeps its last value while the speed is at or below the threshold, and is cleared only
         * when one fix of the pair is null.
         */
        var currentBearing: Double? = null // in degrees

        var currentSpeedInKMh: Double? = null
        var currentPDOP: Double? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }
        var currentEHE: Double? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }
        var currentLocationProviderName: String? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        val currentSatelliteCount: Int
            get() = currentSatellites.count()

        /**
         * Depends only on whether a location is held; the satellite count and accuracy values play
         * no part.
         */
        val fixStatus: FixStatus
            get() = if (currentLocation == null) FixStatus.NoFix else FixStatus.Fix

        var locationProviderType: LocationProviderType = LocationProviderType.Internal
            // before initialization, only the requested type is remembered
            set(value) {
                // Until initialize runs, the backing field does not change, so reading this
                // property still gives Internal.
                if (!_isInitialized) {
                    _initialLocationProviderType = value
                    return
                }
                // set_locationProvider accepts null, which detaches the current provider without
                // attaching another.
                val locationProvider: ILocationProvider? = when (value) {
                    LocationProviderType.Internal -> InternalGPSProvider.instance
                    LocationProviderType.GsfGPS -> BluetoothGsfGpsService.locationProvider
                    LocationProviderType.GsfGPS_USB -> USBSerialGsfGpsService.locationProvider
                    LocationProviderType.GsfGPS_BLE -> BLEGsfGpsService.locationProvider
                }
                set_locationProvider(locationProvider)
                field = value
            }

        /**
         * Each assignment notifies on its own: one location and fix-status round, then three
         * fix-data rounds for PDOP, EHE and satellites. The provider name is left as it is.
         */
        private fun resetLocationData() {
            currentLocation = null
            currentPDOP = null
            currentEHE = null
            currentSatellites = listOf()
        }

        fun registerFixDataChangedListener(listener: (FixData) -> Unit) {
            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.add(listener)
            }
        }

        fun unregisterFixDataChangedListener(listener: (FixData) -> Unit) {
            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.remove(listener)
            }
        }

        /**
         * Listeners are called in registration order and all receive the same snapshot.
         */
        private fun notifyFixDataChanged() {
            val data = FixData(currentLocationProviderName, currentSatellites, currentPDOP, currentEHE)
            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.forEach { it(data) }
            }
        }

        fun setBufferOnOff(onOff: Boolean) {
            useBuffer = onOff
        }

        /**
         * Sets location buffer radius size in meters.
         * By default, it is set to 10
         */
        fun setBufferSize(radiusInMeters: Float) {
            if (radiusInMeters <= 0) throw IllegalArgumentException("radiusInMeters must be > 0")
            bufferSize = radiusInMeters
        }

        /**
         * Provider selection takes effect only after this call, which replays the stored type and
         * starts the expiry timer, so if no fix arrives within five seconds the data is reset.
         */
        fun initialize() {
            _isInitialized = true
            locationProviderType = _initialLocationProviderType
            restartFixCheckTimer()
        }

        /**
         * Only the internal GPS is queried; any other provider, or none, reports true.
         */
        fun isLocationEnabled() : Boolean {
            return if (_locationProvider is InternalGPSProvider) {
                (_locationProvider as InternalGPSProvider).isLocationEnabled()
            } else {
                true
            }
        }

        private fun set_locationProvider(value: ILocationProvider?) {
            // Selecting the provider already in use does nothing, so its current data is kept.
            if (_locationProvider == value)
                return
            // Data is cleared before the old provider is detached, so listeners see NoFix while
            // the switch happens.
            currentLocationProviderName = null
            resetLocationData()
            _locationProvider?.unregisterListeners(_locationListener, _gnssListener, _pdopListener, _eheListener, _nameListener, _resetDataListener)

            _locationProvider = value
            _locationProvider?.registerListeners(_locationListener, _gnssListener, _pdopListener, _eheListener, _nameListener, _resetDataListener)
        }

        fun registerFixStatusChangedListener(listener: (FixStatus) -> Unit) {
            synchronized(_fixStatusChangedListeners) {
                _fixStatusChangedListeners.add(listener)
            }
        }

        fun unregisterFixStatusChangedListener(listener: (FixStatus) -> Unit) {
            synchronized(_fixStatusChangedListeners) {
                _fixStatusChangedListeners.remove(listener)
            }
        }

        fun registerLocationChangedListener(listener: (Location?) -> Unit) {
            synchronized(_locationChangedListeners) {
                _locationChangedListeners.add(listener)
            }
        }

        fun unregisterLocationChangedListener(listener: (Location?) -> Unit) {
            synchronized(_locationChangedListeners) {
                _locationChangedListeners.remove(listener)
            }
        }

        /**
         * Re-attaches the same provider without clearing stored data or the provider name; does
         * nothing when no provider is set.
         */
        fun resetCurrentLocationProvider() {
            if (_locationProvider == null)
                return
            val locationProvider = _locationProvider!!
            locationProvider.unregisterListeners(_locationListener, _gnssListener, _pdopListener, _eheListener, _nameListener, _resetDataListener)
            locationProvider.registerListeners(_locationListener, _gnssListener, _pdopListener, _eheListener, _nameListener, _resetDataListener)
        }


        // in milliseconds
        private fun restartFixCheckTimer() {
            // Removing the old callback first leaves at most one reset pending; with a fix every
            // second, for example, the reset never runs.
            _locationExpiredHandler.removeCallbacks(_locationExpiredRunnable)
            _locationExpiredHandler.postDelayed(_locationExpiredRunnable, 5000)
        }

        /**
         * Reads the "satellites" extra, giving 0 when there are no extras or the key is absent.
         */
        val Location.satelliteCount : Int
            get() = extras?.getInt("satellites") ?: 0

        /**
         * Initial great-circle bearing from this point to location2, in degrees from 0 up to but
         * not including 360. Example: with both points on the equator and location2 further east,
         * y > 0 and x = 0, so atan2 gives 90.
         */
        fun Location.getBearingTo(location2: Location): Double {
            //convert latitude and longitude to radians
            val lat1Radians = Math.PI * this.latitude / 180.0
            val lat2Radians = Math.PI * location2.latitude / 180.0
            val lng1Radians = Math.PI * this.longitude / 180.0
            val lng2Radians = Math.PI * location2.longitude / 180.0

            val y = Math.sin(lng2Radians - lng1Radians) * Math.cos(lat2Radians)
            val x = Math.cos(lat1Radians) * Math.sin(lat2Radians) -
                    Math.sin(lat1Radians) * Math.cos(lat2Radians) *
                    Math.cos(lng2Radians - lng1Radians)

            // Adding 360 before the modulo turns negative atan2 results positive; for example, -90
            // becomes 270.
            return (Math.atan2(y, x) * 180.0 / Math.PI + 360.0) % 360.0
        }

        private fun getSpeedBetween(a : Location, b: Location) : Double {
            // distanceTo gives meters, which become km, and the gap between the fixes' millisecond
            // timestamps becomes hours, so the result is in km/h.
            val timeInHours = (b.time - a.time) / 1000.0 / 3600.0
            val speed = (a.distanceTo(b) / 1000.0) / timeInHours
            return speed
        }
    }

}
