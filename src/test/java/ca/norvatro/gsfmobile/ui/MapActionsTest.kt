package ca.norvatro.gsfmobile.ui

import android.app.Service
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import mil.nga.sf.LineString
import mil.nga.sf.Polygon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapActionsTest {
    private val services = mutableListOf<ServiceController<out Service>>()

    @After
    fun stopServices() {
        if (Capture.isCapturing) Capture.cancelCapture()
        services.forEach { it.destroy() }
    }

    private fun feed(lat: Double, lon: Double) {
        // the internal GPS asks for one fix a second at most
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 3f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        ShadowLooper.idleMainLooper()
    }

    /** Runs the services the app has asked the system to start, as the system does. */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** Waits for the capture's sampling timer (one tick a second) to take the fed position. */
    private fun awaitLengthChange(before: Double, expectChange: Boolean = true) {
        val end = System.currentTimeMillis() + if (expectChange) 5000 else 2500
        while (System.currentTimeMillis() < end && Capture.lengthInMeters == before) Thread.sleep(50)
        ShadowLooper.idleMainLooper()
        assertEquals(expectChange, Capture.lengthInMeters != before)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun startCapture(activity: MainActivity) {
        click(activity, R.id.btn_add_line)
        clickInDialog(R.id.btn_confirm_capturing)
        runStartedServices()
    }

    private fun walk(vararg points: Pair<Double, Double>) {
        for ((lat, lon) in points) {
            val before = Capture.lengthInMeters
            feed(lat, lon)
            awaitLengthChange(before)
        }
    }

    private fun finishAs(activity: MainActivity, label: String, comment: String, polygon: Boolean) {
        click(activity, R.id.stop_capture)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.txt_label_name).setText(label)
        dialog.findViewById<EditText>(R.id.txt_comment_name).setText(comment)
        if (polygon) dialog.findViewById<Spinner>(R.id.spinner_capture_type).setSelection(1)
        clickInDialog(R.id.btn_confirm_edit_waypoint)
    }

    private val walkPoints = listOf(46.8100 to -71.2100, 46.8101 to -71.2100, 46.8102 to -71.2101,
        46.8103 to -71.2102, 46.8104 to -71.2102)

    @Test
    fun walkingFiveLocationsThenFinishingSavesALineOfThosePoints() {
        val activity = AppLauncher.startMain()
        feed(walkPoints[0].first, walkPoints[0].second)
        startCapture(activity)
        assertTrue(Capture.isCapturing)
        walk(*walkPoints.drop(1).toTypedArray())

        finishAs(activity, "Fence", "north side", polygon = false)

        assertFalse(Capture.isCapturing)
        val line = GeopackageManager.polylineFeatureTable.features.single()
        val points = (line.geometry as LineString).points
        assertEquals(walkPoints.size, points.size)
        walkPoints.zip(points).forEach { (expected, p) ->
            assertEquals(expected.first, p.y, 1e-6); assertEquals(expected.second, p.x, 1e-6)
        }
        assertEquals("Fence", line.attributes["Label"])
        assertEquals("north side", line.attributes["Cmt"])
        assertEquals(GeopackageManager.Color.DEFAULT.code, line.attributes["COULEUR"])
    }

    @Test
    fun pausedCaptureIgnoresFixesUndoDropsTheLastPointAndAPolygonIsSaved() {
        val activity = AppLauncher.startMain()
        feed(walkPoints[0].first, walkPoints[0].second)
        startCapture(activity)
        walk(walkPoints[1], walkPoints[2])

        click(activity, R.id.pause_capture)
        assertTrue(Capture.isPaused)
        val paused = Capture.lengthInMeters
        feed(walkPoints[3].first, walkPoints[3].second)
        awaitLengthChange(paused, expectChange = false)
        click(activity, R.id.undo_capture)
        click(activity, R.id.pause_capture)
        assertFalse(Capture.isPaused)
        walk(46.8100 to -71.2103)

        finishAs(activity, "Field", "", polygon = true)

        val polygon = GeopackageManager.polygonFeatureTable.features.single().geometry as Polygon
        val ring = polygon.rings[0].points.map { it.y to it.x }
        val expected = listOf(walkPoints[0], walkPoints[1], 46.8100 to -71.2103)
        assertEquals(expected.size, ring.distinct().size)
        expected.zip(ring).forEach { (e, p) ->
            assertEquals(e.first, p.first, 1e-6); assertEquals(e.second, p.second, 1e-6)
        }
    }

    @Test
    fun aNewFrequencyReachesTheRunningCaptureService() {
        val activity = AppLauncher.startMain()
        feed(walkPoints[0].first, walkPoints[0].second)
        startCapture(activity)
        walk(walkPoints[1])

        Capture.frequency = 60
        Thread.sleep(300)
        val before = Capture.lengthInMeters
        feed(walkPoints[2].first, walkPoints[2].second)
        // sampled once a minute now, not every second
        awaitLengthChange(before, expectChange = false)
    }
}
