/*
 * Robolectric tests that drive the main screen through the shadowed LocationManager: a GPS fix, a
 * satellite status and an NMEA GSA sentence go in, and the test checks the map centre and the GNSS
 * card's labels. The second test pushes one fix per simulated second and drags the map with
 * synthetic touch events. It checks when the auto-pan button makes the map follow the fix, and how
 * its long-click lock keeps the map following through a pan. Every simulated event is followed by
 * draining the main looper, because the app's listeners deliver their results there.
 */
package ca.norvatro.gsfmobile.ui

import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GnssCardTest {
    /**
     * The checksum is the XOR of every character code of the body, written as two uppercase hex
     * digits after '*', with '$' put in front; the body must leave out both delimiters. Example:
     * body "AB" gives 0x41 xor 0x42 = 0x03, so "$AB*03".
     */
    private fun nmea(body: String) = "$" + body + "*" + "%02X".format(body.fold(0) { c, ch -> c xor ch.code })

    @Test
    fun internalGpsFixCentresTheMapFillsTheGnssCardAndALongPressOpensTheSkyView() {
        val activity = AppLauncher.startMain()
        val system = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))

        system.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.81; longitude = -71.21; accuracy = 3f; time = System.currentTimeMillis()
        })
        // Of the three satellites, GPS 4 and GLONASS 70 are flagged used in fix (the eighth
        // argument) and GPS 9 is not, which fits the two ids in the GSA sentence and the expected
        // "2 sat.".
        system.simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 40f, 45f, 120f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 35f, 30f, 200f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 20f, 10f, 300f, true, true, false, false, 0f, false, 0f)
            .build())
        // GSA fields: automatic mode, 3D fix, satellites 04 and 70, then PDOP 1.8, HDOP 1.0 and
        // VDOP 1.5; only the PDOP is asserted.
        system.simulateNmeaMessage(nmea("GPGSA,A,3,04,70,,,,,,,,,,,1.8,1.0,1.5"), 0L)
        // Nothing posted by the simulated events reaches the views until the main looper is
        // drained.
        ShadowLooper.idleMainLooper()

        // the location layer follows the fix (auto pan is on when the map opens)
        val center = activity.findViewById<ca.norvatro.gsfmap.GsfMapView>(R.id.map_view).center
        assertEquals(46.81, center.latitude, 1e-6)
        assertEquals(-71.21, center.longitude, 1e-6)
        assertEquals(activity.getString(R.string.internal), activity.findViewById<TextView>(R.id.lbl_gps_name).text.toString())
        assertEquals("2 sat.", activity.findViewById<TextView>(R.id.lbl_sat).text.toString())
        assertEquals("PDOP : 1.8", activity.findViewById<TextView>(R.id.lbl_pdop).text.toString())

        activity.findViewById<View>(R.id.signal_info_cardview).performLongClick()
        // Robolectric records the intent without launching it, so the check reads the component of
        // the next started activity.
        assertEquals(SkyView::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun autoPanButtonClickFollowsTheFixAgainAfterAPanAndALongClickLocksTheMapOnIt() {
        val activity = AppLauncher.startMain()
        val system = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        val map = activity.findViewById<GsfMapView>(R.id.map_view)
        val button = activity.findViewById<View>(R.id.btn_auto_pan)
        // Holds the newest fix's longitude, so onTheFix always compares against the latest
        // position.
        var longitude = -71.21
        // a fix a second, each a little further east
        fun fix() {
            // Advancing the clock one second first spaces the fixes a second apart, and
            // elapsedRealtimeNanos below is read from that advanced clock.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            longitude += 0.001
            system.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.81; this.longitude = longitude; accuracy = 3f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper()
        }
        fun drag() {
            // All events share this down time, and their event times run from 0 to 800 ms after
            // it.
            val start = SystemClock.uptimeMillis()
            fun touch(action: Int, x: Float, t: Long) =
                map.mapView.dispatchTouchEvent(MotionEvent.obtain(start, start + t, action, x, 300f, 0))
            touch(MotionEvent.ACTION_DOWN, 300f, 0)
            // Five moves of 40 px take the finger from x 300 to 500, with y held at 300; the last
            // move repeats x 500 after a pause before the finger lifts.
            for (step in 1..5) touch(MotionEvent.ACTION_MOVE, 300f + step * 40, step * 20L)
            touch(MotionEvent.ACTION_MOVE, 500f, 400)
            touch(MotionEvent.ACTION_UP, 500f, 800)
            ShadowLooper.idleMainLooper()
        }
        // Both coordinates must match the newest fix within 1e-6 degrees.
        fun onTheFix() = Math.abs(map.center.longitude - longitude) < 1e-6 && Math.abs(map.center.latitude - 46.81) < 1e-6

        fix()
        assertTrue(onTheFix())
        // the user pans away: the map stays where it was put
        drag()
        // After a pan, a new fix must leave the map where the drag put it.
        fix()
        assertFalse(onTheFix())
        // a click brings it back on the position, and it follows the next fix
        button.performClick()
        assertTrue(onTheFix())
        fix()
        assertTrue(onTheFix())

        // a long click locks the map on the position: a pan no longer stops it following
        button.performLongClick()
        // The lock is kept in AppSettings, so the test reads the setting rather than the view.
        assertTrue(AppSettings.instance.mapLockNavigation)
        drag()
        fix()
        assertTrue(onTheFix())
        // a second long click unlocks it
        button.performLongClick()
        assertFalse(AppSettings.instance.mapLockNavigation)
        drag()
        fix()
        // With the lock off again, a pan once more stops the map following.
        assertFalse(onTheFix())
    }
}
