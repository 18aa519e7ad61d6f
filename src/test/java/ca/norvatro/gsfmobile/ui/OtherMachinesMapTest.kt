/*
 * Robolectric tests of how points received from other machines are drawn on the map and hidden
 * from it. receive imports five fixes per machine through OtherMachinesTracklogManager.
 * drawnColors hands the single TracklogLayer a RecordingCanvas and returns the opaque line colours
 * it used, and openMachineList reaches the machine list through the legend. Each test compares
 * those colours with the machines' colours after unticking one machine, toggling select all or
 * limiting the visible day span.
 */
package ca.norvatro.gsfmobile.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfNavPoint
import ca.norvatro.gsfmap.tracklog.TracklogLayer
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OtherMachinesMapTest {
    /**
     * Taken once per test instance, so every receive call and the day-span test measure ages from
     * the same moment.
     */
    private val now = System.currentTimeMillis()
    private val blue = android.graphics.Color.rgb(0, 77, 168)
    private val red = android.graphics.Color.rgb(230, 0, 0)

    /** Records the colours of the lines the map's layers draw; everything else goes to a real canvas. */
    private class RecordingCanvas(private val inner: Canvas) : Canvas by inner {
        // A set: which colours were drawn matters, not how many lines.
        val colors = mutableSetOf<Int>()
        override fun drawPath(path: Path, paint: Paint) {
            colors += paint.color
            inner.drawPath(path, paint)
        }
    }

    /** A machine's received points (GsfNav): 5 fixes walking north, 11 m and 10 s apart. */
    private fun receive(machine: String, color: GeopackageManager.Color, longitude: Double, start: Long = now - 300_000) =
        OtherMachinesTracklogManager.importGsfNavPoints((0 until 5).map { i ->
            GsfNavPoint(machine, color.code, 46.8 + i * 0.0001, longitude, start + i * 10_000L)
        })

    /** The line colours the map's tracklog layer draws over the area of the received lines. */
    private fun drawnColors(gsfMapView: GsfMapView): Set<Int> {
        // single() fails the test unless the map has exactly one TracklogLayer.
        val layer = gsfMapView.mapView.layerManager.layers.filterIsInstance<TracklogLayer>().single()
        val zoom: Byte = 14
        val tileSize = layer.displayModel.tileSize
        // Spans 71.4 W to 71.0 W, so it holds both machines' lines at 71.1 W and 71.3 W, which run
        // from 46.8 N to 46.8004 N.
        val box = BoundingBox(46.79, -71.4, 46.81, -71.0)
        val topLeft = MercatorProjection.getPixel(LatLong(box.maxLatitude, box.minLongitude), MercatorProjection.getMapSize(zoom, tileSize))
        val canvas = RecordingCanvas(AndroidGraphicFactory.INSTANCE.createCanvas())
        canvas.setBitmap(AndroidGraphicFactory.INSTANCE.createTileBitmap(tileSize, true))
        layer.draw(box, zoom, canvas, topLeft, Rotation.NULL_ROTATION)
        // Alpha is forced to opaque so colours compare with the rgb values blue and red.
        return canvas.colors.map { it or 0xFF000000.toInt() }.toSet()
    }

    /** The map's legend button, then its machines button: the machine list dialog. */
    private fun openMachineList(activity: android.app.Activity): android.app.Dialog {
        activity.findViewById<View>(R.id.legend_btn).performClick()
        ShadowLooper.idleMainLooper()
        // The legend menu is the latest dialog here; after the click, the machine list becomes the
        // latest.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.machine_btn_menu).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun bothMachinesAreDrawnInTheirColoursAndOneIsHiddenFromTheMachineList() {
        val activity = AppLauncher.startMain()
        receive("C", GeopackageManager.Color.BLEU_FONCE, -71.1)
        receive("D", GeopackageManager.Color.ROUGE, -71.3)
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)
        assertEquals(setOf(blue, red), drawnColors(gsfMapView))

        // legend -> machines -> untick C
        val list = openMachineList(activity).findViewById<RecyclerView>(R.id.other_machine_list)
        // A RecyclerView creates its rows only during layout, so it is measured and laid out by
        // hand.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.machine_id_txt).text == "C" }.performClick()
        ShadowLooper.idleMainLooper()

        // Only D's red line remains after C is unticked.
        assertEquals(setOf(red), drawnColors(gsfMapView))
    }

    @Test
    fun aDaySpanOfOneHidesTheLinesOfOlderDays() {
        AppLauncher.grantPermissions()
        // Set before startMain, so the map starts with a one-day span.
        AppSettings.instance.otherMachineVisibleDaySpan = 1
        val activity = AppLauncher.startMain()
        // C's fixes start two days (2 × 86,400,000 ms) ago and end 40 s later, so all are older
        // than one day. D's fixes are about five minutes old.
        receive("C", GeopackageManager.Color.BLEU_FONCE, -71.1, start = now - 2 * 86_400_000L)
        receive("D", GeopackageManager.Color.ROUGE, -71.3)
        assertEquals(setOf(red), drawnColors(activity.findViewById(R.id.map_view)))
    }

    @Test
    fun theSelectAllBoxOfTheMachineListHidesThenShowsEveryMachine() {
        val activity = AppLauncher.startMain()
        receive("C", GeopackageManager.Color.BLEU_FONCE, -71.1)
        receive("D", GeopackageManager.Color.ROUGE, -71.3)
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)
        val selectAll = openMachineList(activity).findViewById<android.widget.CheckBox>(R.id.select_all_checkbox)
        // Ticked at first, because no machine is hidden yet.
        assertEquals(true, selectAll.isChecked)
        selectAll.performClick()
        // Unticking hides both machines: nothing is drawn, and both are stored in
        // otherMachinesToHide.
        assertEquals(emptySet<Int>(), drawnColors(gsfMapView))
        assertEquals(2, AppSettings.instance.otherMachinesToHide.size)
        selectAll.performClick()
        // Ticking it again shows both lines once more.
        assertEquals(setOf(blue, red), drawnColors(gsfMapView))
    }
}
