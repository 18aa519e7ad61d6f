/*
 * Turns rotation-vector or legacy orientation sensor readings into a compass heading in degrees
 * and pushes it to registered listeners. Construction picks the sensor and registers the sensor
 * callback at once, so readings flow until stop is called. Each event goes through
 * calculateAzimuth. It derives a raw azimuth, shifts it by the local magnetic declination when a
 * current location is known, and adds the display rotation. It then wraps the sum toward 0..360
 * and hands it to every listener in registration order.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface

import ca.norvatro.gsfmap.location.LocationManager

class Compass(activity: Activity) {

    private val _display: Display
    private val _sensorManager: SensorManager
    private val _magnetometer: Sensor?
    private val _rotationMatrix = FloatArray(9)
    /**
     * Azimuth, pitch and roll in radians written by getOrientation; only index 0 is read.
     */
    private var _orientation = FloatArray(3)
    private val _listeners = mutableListOf<CompassListener>()

    private val _sensorEventListener = object : SensorEventListener {
        // Any exception from calculateAzimuth is caught here, so a failed reading simply produces
        // no listener callback for that event.
        override fun onSensorChanged(event: SensorEvent) {
            try {
                calculateAzimuth(event)
            } catch (ex: Exception) {
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    init {
        _display = activity.windowManager.defaultDisplay
        _sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Prefer the rotation vector sensor, fall back to the legacy orientation sensor
        _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?:
            _sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        // With neither sensor present nothing is registered and listeners are never called.
        if (_magnetometer != null) {
            _sensorManager.registerListener(_sensorEventListener, _magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        _sensorManager.unregisterListener(_sensorEventListener)
    }

    fun addListener(listener: CompassListener) {
        // Duplicate registrations are ignored, so a listener receives each heading once.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener)
        }
    }

    fun removeListener(listener: CompassListener) {
        _listeners.remove(listener)
    }

    private fun calculateAzimuth(event: SensorEvent) {

        var azimuth: Float
        // The orientation sensor gives azimuth in degrees directly in values[0]. Which branch runs
        // depends on the sensor's type.
        if (_magnetometer?.type == Sensor.TYPE_ORIENTATION) {
            // Handle older sensors
            azimuth = event.values[0]
        } else {
            // More standard way to handle magnetometer
            SensorManager.getRotationMatrixFromVector(_rotationMatrix, event.values)
            SensorManager.getOrientation(_rotationMatrix, _orientation)
            // getOrientation yields azimuth in radians within -π..π, so the converted value can be
            // negative, e.g. -0.5236 rad becomes about -30°.
            azimuth = Math.toDegrees(_orientation[0].toDouble()).toFloat()
        }

        // Adjust with magnetic declination of current location

        val location = LocationManager.currentLocation
        if (location != null) {
            val geomagneticField = GeomagneticField(
                location.latitude.toFloat(),
                location.longitude.toFloat(),
                location.altitude.toFloat(),
                location.time)
            azimuth += geomagneticField.declination // converts magnetic north into true north
        }

        // Adjust for screen rotation

        when (_display.rotation) {
            // Each display rotation adds its quarter-turn, e.g. a raw -30° at ROTATION_90 becomes
            // 60° before wrapping.
            Surface.ROTATION_0 -> azimuth += 0f
            Surface.ROTATION_90 -> azimuth += 90f
            Surface.ROTATION_180 -> azimuth += 180f
            Surface.ROTATION_270 -> azimuth += 270f
        }

        // Normalize result to between 0 and 360

        val azimuthNormalized = (azimuth + 360f) % 360f

        // Worked example: raw -30°, declination -15°, ROTATION_0 gives -45, and (-45 + 360) % 360
        // = 315 is what each listener receives.
        for (listener in _listeners) {
            listener.onAzimuthChanged(azimuthNormalized)
        }
    }

    /**
     * Receives the wrapped heading in degrees computed by calculateAzimuth.
     */
    interface CompassListener {
        fun onAzimuthChanged(azimuthInDegrees: Float)
    }
}
