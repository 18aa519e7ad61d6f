/*
 * Feeds the app simulated input through Robolectric's shadow LocationManager and SensorManager and
 * checks what the screens make of it. A GNSS status with four satellites drives the sky view's
 * counts and plot touch, a rotation-vector event drives the compass dialog, and two location fixes
 * drive the direction-up map. Each test starts MainActivity through AppLauncher and runs the
 * posted callbacks with ShadowLooper.
 */
package ca.norvatro.gsfmobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.skyView.PolarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SkyViewCompassTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the LocationManager of the application current at
     * that moment.
     */
    private val system get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: room for the sky plot under the texts
    fun skyViewListsTheSatellitesByConstellationAndMarksThoseUsedInTheFix() {
        val main = AppLauncher.startMain()
        // The arguments are constellation, satellite id, C/N0, elevation and azimuth, then the
        // ephemeris, almanac and used-in-fix flags. GPS 4 and 9 give 1/2, since only 4 is used.
        // GLONASS 6 and Galileo 11 give 1/1 each, BeiDou gives 0/0, and the total is 3 used of 4.
        // Galileo 11 has elevation 90, the zenith.
        system.simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 40f, 45f, 120f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 20f, 10f, 300f, true, true, false, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 6, 35f, 30f, 200f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 38f, 90f, 0f, true, true, true, false, 0f, false, 0f)
            .build())
        ShadowLooper.idleMainLooper()

        main.findViewById<View>(R.id.signal_info_cardview).performLongClick()
        val sky = AppLauncher.follow(main)!!
        fun text(id: Int) = sky.findViewById<TextView>(id).text.toString()
        // used / seen, per constellation
        assertEquals("1/2", text(R.id.GPSNbr))
        assertEquals("1/1", text(R.id.GLONbr))
        assertEquals("1/1", text(R.id.GALNbr))
        assertEquals("0/0", text(R.id.BEDNbr))
        assertTrue(text(R.id.SatNbr), text(R.id.SatNbr).startsWith("3/4 sat."))

        // on the plot, the satellite at the zenith sits in the centre; touching it tells which it is
        val plot = sky.findViewById<PolarView>(R.id.polarView)
        // Draws one frame into an off-screen bitmap of the plot's own size before the touch.
        plot.draw(Canvas(Bitmap.createBitmap(plot.width, plot.height, Bitmap.Config.ARGB_8888)))
        val origin = IntArray(2).also { plot.getLocationOnScreen(it) }
        // The touch is given in screen coordinates: the plot's screen origin plus half its width
        // and height.
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
            origin[0] + plot.width / 2f, origin[1] + plot.height / 2f, 0))
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.startsWith("${sky.getString(R.string.clicked_on_satelite)}: GA11\n"))
    }

    @Test
    fun compassButtonOpensTheCompassDrivenByTheRotationSensor() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The rotation sensor is added before MainActivity starts and before the compass opens.
        sensors.addSensor(rotation)
        val main = AppLauncher.startMain()

        main.findViewById<View>(R.id.btn_show_compass).performClick()
        ShadowLooper.idleMainLooper()
        // the phone lies flat, turned to the east: a rotation of -90 degrees about the vertical axis
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f, 0f)).setTimestamp(1L).build())

        // The event's values are a unit quaternion x, y, z, w with z = sin(-45°) and w =
        // cos(-45°), a -90° turn about z; the compass must show this as heading 90. The fifth
        // value is the heading accuracy.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.compass_heading, 90), dialog.findViewById<TextView>(R.id.txt_heading).text.toString())
    }

    @Test
    fun directionUpTurnsTheMapToTheBearingAndTheNorthNeedleWithIt() {
        val main = AppLauncher.startMain()
        AppSettings.instance.mapAutoPanOrientation = AppSettings.MapOrientation.DirectionUp
        // driving east at about 70 km/h, a fix every 4 s
        val start = System.currentTimeMillis()
        // The fixes lie 0.001 degree of longitude apart at latitude 46.81: 111 320 m × cos 46.81°
        // × 0.001 ≈ 76 m in 4 s, about 69 km/h, due east (bearing 90).
        for ((i, longitude) in listOf(-71.210, -71.209).withIndex()) {
            system.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.81; this.longitude = longitude; accuracy = 3f; time = start + i * 4_000L
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            // Advances the main looper 4 s, matching the 4 s between the fixes' times.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        }

        val map = main.findViewById<GsfMapView>(R.id.map_view)
        // Direction-up turns the map against the bearing: east, 90, gives heading -90, within 1
        // degree.
        assertEquals(-90f, map.heading, 1f)
        // the needle points to the north of the turned map, as when the map is turned by hand
        assertEquals(map.heading, main.findViewById<View>(ca.norvatro.gsfmap.R.id.imageview_north_arrow_needle).rotation, 0.01f)
    }
}
