package ca.norvatro.gsfmobile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.mvt.MvtBasemapTileLayer
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Tile
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPath
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapDisplayTest {
    private fun pathOf(points: List<Pair<Int, Int>>, zoom: Int, tile: Tile): String {
        // where the map's Mercator pixel grid at this zoom (4096-pixel tiles) puts these tile units
        val f = 1 shl (zoom - BasemapFile.ZOOM)
        return points.joinToString(", ", "Path [", "]") { (x, y) ->
            val px = (BasemapFile.X * BasemapFile.EXTENT + x) * f - tile.tileX * 4096
            val py = (BasemapFile.Y * BasemapFile.EXTENT + y) * f - tile.tileY * 4096
            "Point($px,$py)"
        }
    }

    /** Records the outlines the map's renderers draw; everything else goes to a real tile canvas. */
    private class RecordingCanvas(inner: Canvas) : Canvas by inner {
        val paths = mutableListOf<String>()
        private val target = inner
        override fun drawPath(path: Path, paint: Paint) {
            val androidPath = path.javaClass.getDeclaredField("path").apply { isAccessible = true }.get(path) as android.graphics.Path
            paths += Shadow.extract<ShadowPath>(androidPath).points
                .joinToString(", ", "Path [", "]") { "Point(${it.x.toInt()},${it.y.toInt()})" }
            target.drawPath(path, paint)
        }
    }

    /** What the map's basemap tile layer draws for the tile holding the features, at the map's zoom. */
    private fun drawFeatureTile(gsfMapView: GsfMapView): Pair<Tile, List<String>> {
        val zoom = gsfMapView.mapView.model.mapViewPosition.zoomLevel.toInt()
        val f = 1 shl (zoom - BasemapFile.ZOOM)
        val tile = Tile((BasemapFile.X * BasemapFile.EXTENT + 1000) * f / 4096,
            (BasemapFile.Y * BasemapFile.EXTENT + 1000) * f / 4096, zoom.toByte(), 4096)
        val layer = gsfMapView.mapView.layerManager.layers.filterIsInstance<MvtBasemapTileLayer>().single()
        val canvas = RecordingCanvas(AndroidGraphicFactory.INSTANCE.createCanvas())
        canvas.setBitmap(AndroidGraphicFactory.INSTANCE.createTileBitmap(4096, true))
        layer.basemapMvtRenderer!!.draw(tile, 0.0, canvas)
        return tile to canvas.paths
    }

    @Test
    fun mapTabDrawsTheBasemapChosenInSettingsAndTheLayerChooserHidesALayer() {
        AppLauncher.grantPermissions()
        val basemap = File(StorageManager.mapPath, "test.basemap")
        BasemapFile.write(basemap)
        AppSettings.instance.basemap = basemap.name
        val activity = AppLauncher.startMain()
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)

        assertTrue(gsfMapView.isShown && gsfMapView.height > 0)
        // the map zoomed to the basemap's bounds, which lie in the one stored tile
        val zoom = gsfMapView.mapView.model.mapViewPosition.zoomLevel.toInt()
        assertTrue("zoom $zoom", zoom >= BasemapFile.ZOOM)
        val (tile, drawn) = drawFeatureTile(gsfMapView)
        assertTrue(drawn.toString(), drawn.contains(pathOf(BasemapFile.LINE, zoom, tile)))
        assertTrue(drawn.toString(), drawn.contains(pathOf(BasemapFile.SQUARE + BasemapFile.SQUARE.take(1), zoom, tile)))

        // legend -> basemap layers -> untick "lakes"
        activity.findViewById<View>(R.id.legend_btn).performClick()
        ShadowLooper.idleMainLooper()
        val menu = ShadowDialog.getLatestDialog()
        val layersButton = menu.findViewById<View>(R.id.basemap_layers_btn_menu)
        assertEquals(View.VISIBLE, layersButton.visibility)
        layersButton.performClick()
        ShadowLooper.idleMainLooper()
        val chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser.isShowing)
        val list = chooser.findViewById<RecyclerView>(R.id.mvtLayerList)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val lakesRow = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<android.widget.TextView>(R.id.item_text).text == "lakes" }
        lakesRow.performClick()
        ShadowLooper.idleMainLooper()

        val (_, redrawn) = drawFeatureTile(gsfMapView)
        assertTrue(redrawn.toString(), redrawn.contains(pathOf(BasemapFile.LINE, zoom, tile)))
        assertFalse(redrawn.toString(), redrawn.contains(pathOf(BasemapFile.SQUARE + BasemapFile.SQUARE.take(1), zoom, tile)))
    }

    @Test
    fun missingOrUnreadableBasemapIsReportedInADialog() {
        AppLauncher.grantPermissions()
        AppSettings.instance.basemap = "missing.basemap"
        val activity = AppLauncher.startMain()
        val message = ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)
        assertTrue(message?.text.toString(), message!!.text.startsWith(activity.getString(R.string.load_map_error)))

        ShadowDialog.getLatestDialog().dismiss()
        File(StorageManager.mapPath, "broken.basemap").writeText("not a database")
        AppSettings.instance.basemap = "broken.basemap"
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<android.widget.TextView>(android.R.id.message).text
        assertTrue(text.toString(), text.startsWith(activity.getString(R.string.load_map_error)))
    }
}
