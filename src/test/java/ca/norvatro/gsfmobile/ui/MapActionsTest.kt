/*
 * Tests MainActivity's map features under Robolectric: GPS capture of lines and polygons,
 * waypoints from the position or from typed coordinates, measuring, goto, drawing, locking and tap
 * identification. Positions are fed through the shadow LocationManager, services the app asks to
 * start are built and run by hand, and results are read from GeopackageManager's feature tables
 * and from the views. Capture samples on its own timer, so helpers poll the wall clock for
 * Capture.lengthInMeters to change instead of only idling the looper. Capture is reached
 * statically, so stopServices cancels a running capture and destroys every service built.
 */
package ca.norvatro.gsfmobile.ui

import android.app.ActivityManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.goto_.Goto
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import java.util.concurrent.TimeUnit
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.util.MapViewProjection
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapActionsTest {
    private val services = mutableListOf<ServiceController<out Service>>()

    @After
    fun stopServices() {
        // Capture is a static object; a capture left running would carry into the next test.
        if (Capture.isCapturing) Capture.cancelCapture()
        services.forEach { it.destroy() }
    }

    private fun feed(lat: Double, lon: Double) {
        // the internal GPS asks for one fix a second at most
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // simulateLocation hands the location to the LocationManager's listeners. Accuracy 3 m and
        // current wall and elapsed times make it a fresh, precise position.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 3f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        // Runs the listener work posted on the main looper.
        ShadowLooper.idleMainLooper()
    }

    /** Runs the services the app has asked the system to start, as the system does. */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the queue of started-service intents, building each service by its class name and
        // running create then startCommand with flags 0 and start id 1. The loop stops when
        // nextStartedService yields null.
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** Waits for the capture's sampling timer (one tick a second) to take the fed position. */
    private fun awaitLengthChange(before: Double, expectChange: Boolean = true) {
        // Allows 5 s when a change is expected. When none is expected it allows 2.5 s, which spans
        // at least two one-second ticks. The loop leaves early as soon as the length changes.
        val end = System.currentTimeMillis() + if (expectChange) 5000 else 2500
        while (System.currentTimeMillis() < end && Capture.lengthInMeters == before) Thread.sleep(50)
        ShadowLooper.idleMainLooper()
        // Fails both ways: no change when one was expected, or a change while capture should
        // ignore the position.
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
        // The capture confirmation asks the system to start the capture service, which is then run
        // here.
        runStartedServices()
    }

    private fun walk(vararg points: Pair<Double, Double>) {
        for ((lat, lon) in points) {
            // Waiting for a length change after each position means every fed point is sampled
            // exactly once before the next. Consecutive points must therefore differ.
            val before = Capture.lengthInMeters
            feed(lat, lon)
            awaitLengthChange(before)
        }
    }

    private fun finishAs(activity: MainActivity, label: String, comment: String, polygon: Boolean) {
        click(activity, R.id.stop_capture)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.capture_type).visibility)
        dialog.findViewById<EditText>(R.id.txt_label_name).setText(label)
        dialog.findViewById<EditText>(R.id.txt_comment_name).setText(comment)
        // Index 1 selects polygon; otherwise the spinner's default stays.
        if (polygon) dialog.findViewById<Spinner>(R.id.spinner_capture_type).setSelection(1)
        clickInDialog(R.id.btn_confirm_edit_waypoint)
    }

    /**
     * Points step about 0.0001° of latitude, roughly 11 m, northward with small westward moves.
     */
    private val walkPoints = listOf(46.8100 to -71.2100, 46.8101 to -71.2100, 46.8102 to -71.2101,
        46.8103 to -71.2102, 46.8104 to -71.2102)

    @Test
    fun walkingFiveLocationsThenFinishingSavesALineOfThosePoints() {
        val activity = AppLauncher.startMain()
        // The first position is fed before capture starts, giving the first point. With four
        // walked points the line has five.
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
        // No colour was chosen, so the line keeps the default colour code.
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
        // While paused, a new position must not change the length.
        feed(walkPoints[3].first, walkPoints[3].second)
        awaitLengthChange(paused, expectChange = false)
        // Undo drops walkPoints[2], the last point taken. The pause button pressed again resumes
        // capture.
        click(activity, R.id.undo_capture)
        click(activity, R.id.pause_capture)
        assertFalse(Capture.isPaused)
        walk(46.8100 to -71.2103)

        finishAs(activity, "Field", "", polygon = true)

        val polygon = GeopackageManager.polygonFeatureTable.features.single().geometry as Polygon
        val ring = polygon.rings[0].points.map { it.y to it.x }
        val expected = listOf(walkPoints[0], walkPoints[1], 46.8100 to -71.2103)
        // distinct() allows the ring to repeat its first point to close it; the three points kept
        // are 0, 1 and the point walked after resuming.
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

        // Sampling changes to once a minute. The short sleep gives the running service time to
        // apply it before the next position is fed.
        Capture.frequency = 60
        Thread.sleep(300)
        val before = Capture.lengthInMeters
        feed(walkPoints[2].first, walkPoints[2].second)
        // sampled once a minute now, not every second
        awaitLengthChange(before, expectChange = false)
    }

    /** Picks a coordinate format in the input's dropdown (0 DMS, 1 decimal degrees, 2 DMM) and types the values. */
    private fun typeCoordinate(format: Int, vararg fields: Pair<Int, String>) {
        val dialog = ShadowDialog.getLatestDialog()
        val dropdown = dialog.findViewById<AutoCompleteTextView>(R.id.coordinate_dropdown_item)
        // Shows the dropdown and completes from the selected row, as a user's choice would.
        dropdown.showDropDown()
        ShadowLooper.idleMainLooper()
        dropdown.listSelection = format
        dropdown.performCompletion()
        for ((id, text) in fields) dialog.findViewById<EditText>(id).setText(text)
    }

    private fun decimal(lat: String, lon: String) =
        typeCoordinate(1, R.id.txt_ddd_latitude to lat, R.id.txt_ddd_longitude to lon)

    private fun confirmWaypoint(label: String) {
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.txt_label_name).setText(label)
        clickInDialog(R.id.btn_confirm_edit_waypoint)
    }

    private fun waypoints() = GeopackageManager.waypointFeatureTable.features

    @Test
    fun waypointAtTheGpsFix() {
        val activity = AppLauncher.startMain()
        feed(46.8123, -71.2045)
        click(activity, R.id.btn_add_waypoint)
        clickInDialog(R.id.btn_waypoint)
        // a point has no line/polygon type to choose, and no goto here
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.capture_type).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_goto).visibility)
        confirmWaypoint("Well")

        val wp = waypoints().single()
        val p = wp.geometry as Point
        assertEquals(46.8123, p.y, 1e-6); assertEquals(-71.2045, p.x, 1e-6)
        assertEquals("Well", wp.attributes["Label"])
        assertEquals(46.8123, wp.attributes["Y_Coord"] as Double, 1e-9)
    }

    @Test
    fun typedCoordinateMakesAWaypointThereAndAnInvalidOneIsRefused() {
        val activity = AppLauncher.startMain()
        click(activity, R.id.btn_add_waypoint)
        clickInDialog(R.id.btn_coordinate)
        val dialog = ShadowDialog.getLatestDialog()

        // A latitude of 95 is outside -90 to 90. The dialog stays open with the boundary error,
        // and no waypoint is made.
        decimal("95.0", "-71.2")
        clickInDialog(R.id.btn_confirm)
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.lat_lng_boundary), dialog.findViewById<TextView>(R.id.txt_error).text.toString())
        assertTrue(waypoints().isEmpty())

        // 46° 48' 36" N, 71° 12' 18" W
        typeCoordinate(0, R.id.txt_dms_d_latitude to "46", R.id.txt_dms_m_latitude to "48", R.id.txt_dms_s_latitude to "36",
            R.id.txt_dms_d_longitude to "-71", R.id.txt_dms_m_longitude to "12", R.id.txt_dms_s_longitude to "18")
        clickInDialog(R.id.btn_confirm)
        assertFalse(dialog.isShowing)
        confirmWaypoint("Typed")

        val p = waypoints().single().geometry as Point
        // 46 + 48/60 + 36/3600 = 46.81; 71 + 12/60 + 18/3600 = 71.205, made west by the minus
        // sign.
        assertEquals(46.81, p.y, 1e-6); assertEquals(-71.205, p.x, 1e-6)

        // 0° 30' W, typed with -0 degrees, stays west
        click(activity, R.id.btn_add_waypoint)
        clickInDialog(R.id.btn_coordinate)
        typeCoordinate(0, R.id.txt_dms_d_latitude to "46", R.id.txt_dms_m_latitude to "48", R.id.txt_dms_s_latitude to "36",
            R.id.txt_dms_d_longitude to "-0", R.id.txt_dms_m_longitude to "30", R.id.txt_dms_s_longitude to "0")
        clickInDialog(R.id.btn_confirm)
        confirmWaypoint("West")
        // "-0" has no sign as a number, so the west sign must come from the text. 30 minutes is
        // 0.5°, giving -0.5.
        assertTrue(waypoints().any { Math.abs((it.geometry as Point).x + 0.5) < 1e-6 })
    }

    private fun moveMapTo(activity: MainActivity, lat: Double, lon: Double) {
        // Measuring and drawing add the map centre, so moving the centre places each point.
        activity.findViewById<GsfMapView>(R.id.map_view).mapView.model.mapViewPosition.center = LatLong(lat, lon)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun measuredSquareGivesItsLengthAndAreaInTheDisplayUnit() {
        val activity = AppLauncher.startMain()
        click(activity, R.id.btn_measure)
        assertTrue(activity.findViewById<View>(R.id.app_bar_measure).isShown)
        // a 0.001° square at 46.81° N: sides of 76.3 m (east-west) and 111.1 m (north-south), 0.85 ha
        for ((lat, lon) in listOf(46.81 to -71.21, 46.81 to -71.209, 46.811 to -71.209, 46.811 to -71.21)) {
            moveMapTo(activity, lat, lon)
            click(activity, R.id.btn_measure_add_point)
        }
        val length = activity.findViewById<TextView>(R.id.lbl_length)
        val area = activity.findViewById<TextView>(R.id.lbl_area)
        // The length runs along the three sides between the four points: 76.3 + 111.1 + 76.3 ≈ 264
        // m. The area is about 76.3 × 111.1 ≈ 8,480 m², or 0.85 ha.
        assertEquals("264 m + 0 m", length.text.toString())
        assertEquals("0.85 ha", area.text.toString())

        // The labels follow the unit change once the looper is idled: about 264 m is 866 ft, and
        // 0.85 ha is 2.09 ac.
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Imperial
        ShadowLooper.idleMainLooper()
        assertEquals("866 ft + 0 ft", length.text.toString())
        assertEquals("2.09 ac", area.text.toString())

        click(activity, R.id.btn_stop_measure)
        assertFalse(activity.findViewById<View>(R.id.app_bar_measure).isShown)
    }

    @Test
    fun gotoTypedCoordinateShowsDistanceAndBearingThenTheArrivalAlert() {
        val activity = AppLauncher.startMain()
        feed(46.8100, -71.2100)
        click(activity, R.id.btn_go_to)
        clickInDialog(R.id.btn_coordinate)
        decimal("46.8110", "-71.2100")
        clickInDialog(R.id.btn_confirm)
        assertTrue(Goto.isActive)
        assertTrue(activity.findViewById<View>(R.id.goto_layout).isShown)

        feed(46.8101, -71.2100)
        val here = Location("").apply { latitude = 46.8101; longitude = -71.21 }
        val target = Location("").apply { latitude = 46.811; longitude = -71.21 }
        // The target is due north, so the bearing is 0°. The distance is taken with
        // Location.distanceTo over 0.0009° of latitude, about 100 m.
        assertEquals("%.2f".format(here.distanceTo(target)) + "m → 0°",
            activity.findViewById<TextView>(R.id.bearing_info).text.toString())

        // within the code's 3 m: the arrival alert, whose close button ends the goto
        feed(46.81099, -71.2100)
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        assertTrue(alert.findViewById<TextView>(R.id.destination_text).text.startsWith("Destination is near: 1.1"))
        alert.findViewById<View>(R.id.btn_close_remaining).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(Goto.isActive)
        assertFalse(activity.findViewById<View>(R.id.goto_layout).isShown)
    }

    @Test
    fun longPressOnTheLockPinsTheAppAndHidesTheControlsUntilTheNextLongPress() {
        val activity = AppLauncher.startMain()
        val lock = activity.findViewById<View>(R.id.btn_lock)
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)

        // One long press enters lock task mode, asks for device admin, disables map input, hides
        // the action controls and keeps the screen on.
        lock.performLongClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isLockedTaskModeActive())
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
            activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(gsfMapView.disableUserInputs)
        for (id in listOf(R.id.btn_go_to, R.id.btn_add_waypoint, R.id.btn_measure, R.id.btn_add_line, R.id.nav_view))
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // A second long press reverses the lock, the map input and the controls' visibility.
        lock.performLongClick()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isLockedTaskModeActive())
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
            activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
        assertFalse(gsfMapView.disableUserInputs)
        for (id in listOf(R.id.btn_go_to, R.id.btn_add_waypoint, R.id.btn_measure, R.id.btn_add_line, R.id.nav_view))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
    }

    /** Chooses line (0) or polygon (1) in the draw button's list. */
    private fun startDraw(activity: MainActivity, item: Int) {
        click(activity, R.id.btn_draw)
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // Measuring and laying out the list creates its child views, so getChildAt can return the
        // row to click.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.performItemClick(list.getChildAt(item), item, item.toLong())
        ShadowLooper.idleMainLooper()
    }

    private fun drawAt(activity: MainActivity, vararg points: Pair<Double, Double>) {
        for ((lat, lon) in points) {
            moveMapTo(activity, lat, lon)
            click(activity, R.id.btn_draw_add_point)
        }
    }

    @Test
    fun drawnLineFromMapCentrePointsIsSavedAndAPolygonOfTwoPointsIsNot() {
        val activity = AppLauncher.startMain()
        startDraw(activity, 0)
        assertTrue(activity.findViewById<View>(R.id.app_bar_draw).isShown)
        drawAt(activity, 46.81 to -71.21, 46.811 to -71.21, 46.811 to -71.209)
        // The path goes 111.1 m north, then 76.3 m east: about 187 m.
        assertEquals("187 m + 0 m", activity.findViewById<TextView>(R.id.lbl_draw_length).text.toString())
        click(activity, R.id.btn_finish_draw)
        confirmWaypoint("Path")

        val line = GeopackageManager.polylineFeatureTable.features.single()
        assertEquals("Path", line.attributes["Label"])
        val drawn = (line.geometry as LineString).points.map { it.y to it.x }
        listOf(46.81 to -71.21, 46.811 to -71.21, 46.811 to -71.209).zip(drawn).forEach { (e, p) ->
            assertEquals(e.first, p.first, 1e-6); assertEquals(e.second, p.second, 1e-6)
        }

        // too few points for a polygon: the drawing ends with nothing to save
        startDraw(activity, 1)
        drawAt(activity, 46.81 to -71.21, 46.811 to -71.21)
        click(activity, R.id.btn_finish_draw)
        // With two points the polygon is dropped: no dialog stays open, the draw bar hides and the
        // polygon table stays empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.findViewById<View>(R.id.app_bar_draw).isShown)
        assertTrue(GeopackageManager.polygonFeatureTable.features.isEmpty())
    }

    /** Draws the map as the system does after it asks for a repaint, until the frame shows the map's position. */
    private fun drawMap(mapView: MapView) {
        // Draws into an off-screen bitmap until the frame buffer's position matches the model's
        // position, or for 5 s at most.
        val canvas = Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888))
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end &&
            mapView.model.frameBufferModel.mapPosition != mapView.model.mapViewPosition.mapPosition) {
            mapView.draw(canvas)
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun tap(activity: MainActivity, view: View, x: Float, y: Float) {
        // Touch coordinates are in the window, so the view's window location is added to the
        // offset inside the map. A down then an up at the same point make a tap.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, action, at[0] + x, at[1] + y, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tapOnAWaypointIdentifiesItThenGotoTargetsIt() {
        val activity = AppLauncher.startMain()
        click(activity, R.id.btn_add_waypoint)
        clickInDialog(R.id.btn_coordinate)
        decimal("46.8100", "-71.2100")
        clickInDialog(R.id.btn_confirm)
        confirmWaypoint("Well")
        // In info mode, the centre is moved a few metres from the waypoint, so the waypoint is on
        // screen but not at the centre.
        click(activity, R.id.btn_info)
        moveMapTo(activity, 46.81003, -71.20997)
        val mapView = activity.findViewById<GsfMapView>(R.id.map_view).mapView
        drawMap(mapView)

        // a tap on the waypoint, where the map's own projection puts it on screen, then goto in its dialog
        val at = MapViewProjection(mapView).toPixels(LatLong(46.81, -71.21))
        tap(activity, mapView, at.x.toFloat(), at.y.toFloat())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = AppLauncher.visibleTexts(activity)
        // The identify dialog shows the waypoint's attributes; latitude is shown with six
        // decimals.
        assertTrue(texts.containsAll(listOf("Latitude", "46.810000", "Label", "Well")))
        dialog.findViewById<View>(R.id.btn_goto).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertTrue(Goto.isActive)
        assertEquals(46.81, Goto.target!!.y, 1e-6); assertEquals(-71.21, Goto.target!!.x, 1e-6)
        // Pressing goto while a goto is active ends it.
        click(activity, R.id.btn_go_to)
        assertFalse(Goto.isActive)
    }
}
