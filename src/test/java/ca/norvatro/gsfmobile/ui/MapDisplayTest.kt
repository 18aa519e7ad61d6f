/*
 * Robolectric tests that start the main activity and check what the map tab draws and how its
 * controls respond. They cover the basemap, overlay, GeoPDF and raster renderers, data GeoPackage
 * features and labels, the layer chooser, load-error dialogs, the zoom buttons, scale-bar units
 * and touch panning. Drawing is checked by handing a layer or renderer a RecordingCanvas, which
 * forwards each call to a real canvas while recording outlines as "Path [Point(x,y), ...]"
 * strings, plus paint colours, bitmap counts and rotated texts. pathOf builds the expected string
 * for BasemapFile's points in the same format, so assertions compare strings. Settings written
 * before AppLauncher.startMain decide what the map loads, and tests idle the main looper after a
 * click or a setting change before checking the result.
 */
package ca.norvatro.gsfmobile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.mvt.MvtBasemapTileLayer
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmap.geopackage.GeopackageLabelLayer
import ca.norvatro.gsfmap.geopackage.GeopackageLayer
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.mvt.MvtRenderer
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Matrix
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.layer.Layer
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
    /**
     * Places each point, given in BasemapFile's tile units, in the whole-world grid at
     * BasemapFile.ZOOM (tile index times EXTENT plus the offset). It scales that by f = 2^(zoom -
     * BasemapFile.ZOOM), then subtracts the origin of the 4096-pixel tile being drawn. Example:
     * two levels above BasemapFile.ZOOM, f = 4, so a point 10 units into the stored tile lies 40
     * pixels past the stored tile's corner. zoom must be at least BasemapFile.ZOOM, because the
     * scale is an integer shift.
     */
    private fun pathOf(points: List<Pair<Int, Int>>, zoom: Int, tile: Tile): String {
        // where the map's Mercator pixel grid at this zoom (4096-pixel tiles) puts these tile units
        val f = 1 shl (zoom - BasemapFile.ZOOM)
        return points.joinToString(", ", "Path [", "]") { (x, y) ->
            val px = (BasemapFile.X * BasemapFile.EXTENT + x) * f - tile.tileX * 4096
            val py = (BasemapFile.Y * BasemapFile.EXTENT + y) * f - tile.tileY * 4096
            "Point($px,$py)"
        }
    }

    /** Records the outlines, colours, bitmaps and texts the map's renderers draw; everything also goes to a real canvas. */
    private class RecordingCanvas(inner: Canvas) : Canvas by inner {
        /**
         * Each entry has the exact format pathOf produces, so a test can look for one outline with
         * contains.
         */
        val paths = mutableListOf<String>()
        /**
         * A set, because only which colours were used matters, not how often.
         */
        val colors = mutableSetOf<Int>()
        val texts = mutableListOf<String>()
        /**
         * Counts calls to both drawBitmap overloads, since a renderer may use either.
         */
        var bitmaps = 0
        private val target = inner
        override fun drawPath(path: Path, paint: Paint) {
            // The mapsforge Path keeps its android.graphics.Path in a field named path. That field
            // is read by reflection so Robolectric's ShadowPath can list the points the path was
            // built from.
            val androidPath = path.javaClass.getDeclaredField("path").apply { isAccessible = true }.get(path) as android.graphics.Path
            // Coordinates are truncated to Int to match the integer points pathOf computes.
            paths += Shadow.extract<ShadowPath>(androidPath).points
                .joinToString(", ", "Path [", "]") { "Point(${it.x.toInt()},${it.y.toInt()})" }
            colors += paint.color
            target.drawPath(path, paint)
        }
        override fun drawBitmap(bitmap: Bitmap, matrix: Matrix) { bitmaps++; target.drawBitmap(bitmap, matrix) }
        override fun drawBitmap(bitmap: Bitmap, srcLeft: Int, srcTop: Int, srcRight: Int, srcBottom: Int, dstLeft: Int, dstTop: Int, dstRight: Int, dstBottom: Int) {
            bitmaps++
            target.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom)
        }
        /**
         * Only rotated text is recorded; other text calls go to the inner canvas unrecorded.
         */
        override fun drawTextRotated(text: String, x1: Int, y1: Int, x2: Int, y2: Int, paint: Paint) {
            texts += text
            target.drawTextRotated(text, x1, y1, x2, y2, paint)
        }
    }

    /** What one of the map's tile layer renderers (the basemap's unless told) draws for the tile holding the features, at the map's zoom. */
    private fun drawFeatureTile(gsfMapView: GsfMapView, renderer: (MvtBasemapTileLayer) -> MvtRenderer? = { it.basemapMvtRenderer }): Pair<Tile, RecordingCanvas> {
        val zoom = gsfMapView.mapView.model.mapViewPosition.zoomLevel.toInt()
        val f = 1 shl (zoom - BasemapFile.ZOOM)
        // Picks the tile that holds point (1000, 1000) of the stored tile at the current zoom: the
        // point's absolute pixel position divided by 4096. Example: at f = 2 the point sits at 2 ×
        // (X·EXTENT + 1000), and integer division gives the index of the tile containing it.
        val tile = Tile((BasemapFile.X * BasemapFile.EXTENT + 1000) * f / 4096,
            (BasemapFile.Y * BasemapFile.EXTENT + 1000) * f / 4096, zoom.toByte(), 4096)
        // single() fails the test unless the map has exactly one MvtBasemapTileLayer.
        val layer = gsfMapView.mapView.layerManager.layers.filterIsInstance<MvtBasemapTileLayer>().single()
        val canvas = RecordingCanvas(AndroidGraphicFactory.INSTANCE.createCanvas())
        // The canvas needs a target bitmap before drawing; 4096 matches the tile size used for the
        // Tile and in pathOf.
        canvas.setBitmap(AndroidGraphicFactory.INSTANCE.createTileBitmap(4096, true))
        // !! makes the test fail at once if the chosen renderer was never created.
        renderer(layer)!!.draw(tile, 0.0, canvas)
        return tile to canvas
    }

    /** What a map layer of type T draws over a small area around (46.8 N, 71.2 W) at zoom 16. */
    private inline fun <reified T : Layer> drawLayer(gsfMapView: GsfMapView): RecordingCanvas {
        val zoom: Byte = 16
        val layer = gsfMapView.mapView.layerManager.layers.filterIsInstance<T>().single()
        val tileSize = layer.displayModel.tileSize
        val box = BoundingBox(46.79, -71.21, 46.81, -71.19)
        // Pixel position of the box's north-west corner in the whole map at zoom 16, passed as the
        // canvas origin for the layer's drawing.
        val topLeft = MercatorProjection.getPixel(LatLong(box.maxLatitude, box.minLongitude), MercatorProjection.getMapSize(zoom, tileSize))
        val canvas = RecordingCanvas(AndroidGraphicFactory.INSTANCE.createCanvas())
        // The bitmap is one tile in size, but every path is recorded before it reaches the real
        // canvas, even a path drawn outside it.
        canvas.setBitmap(AndroidGraphicFactory.INSTANCE.createTileBitmap(tileSize, true))
        layer.draw(box, zoom, canvas, topLeft, Rotation.NULL_ROTATION)
        return canvas
    }

    @Test
    fun mapTabDrawsTheBasemapChosenInSettingsAndTheLayerChooserHidesALayer() {
        AppLauncher.grantPermissions()
        val basemap = File(StorageManager.mapPath, "test.basemap")
        BasemapFile.write(basemap)
        // The basemap is written and chosen before startMain, so the activity loads it while
        // starting.
        AppSettings.instance.basemap = basemap.name
        val activity = AppLauncher.startMain()
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)

        assertTrue(gsfMapView.isShown && gsfMapView.height > 0)
        // the map zoomed to the basemap's bounds, which lie in the one stored tile
        val zoom = gsfMapView.mapView.model.mapViewPosition.zoomLevel.toInt()
        // At least BasemapFile.ZOOM, so the integer scale used by pathOf and drawFeatureTile is
        // valid.
        assertTrue("zoom $zoom", zoom >= BasemapFile.ZOOM)
        val (tile, canvas) = drawFeatureTile(gsfMapView)
        val drawn = canvas.paths
        assertTrue(drawn.toString(), drawn.contains(pathOf(BasemapFile.LINE, zoom, tile)))
        // A closed ring is recorded with its first point repeated, so the expected square appends
        // SQUARE's first point.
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
        // A RecyclerView creates its rows only during layout, so the test measures and lays out
        // the list itself before looking for rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val lakesRow = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<android.widget.TextView>(R.id.item_text).text == "lakes" }
        lakesRow.performClick()
        ShadowLooper.idleMainLooper()

        val redrawn = drawFeatureTile(gsfMapView).second.paths
        assertTrue(redrawn.toString(), redrawn.contains(pathOf(BasemapFile.LINE, zoom, tile)))
        // The square belongs to the lakes layer, so only it disappears while the line stays.
        assertFalse(redrawn.toString(), redrawn.contains(pathOf(BasemapFile.SQUARE + BasemapFile.SQUARE.take(1), zoom, tile)))
    }

    @Test
    fun missingOrUnreadableBasemapIsReportedInADialog() {
        AppLauncher.grantPermissions()
        AppSettings.instance.basemap = "missing.basemap"
        val activity = AppLauncher.startMain()
        val message = ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)
        assertTrue(message?.text.toString(), message!!.text.startsWith(activity.getString(R.string.load_map_error)))

        // The first dialog is dismissed so that the isShowing check below passes only if the new
        // setting opened another dialog.
        ShadowDialog.getLatestDialog().dismiss()
        File(StorageManager.mapPath, "broken.basemap").writeText("not a database")
        AppSettings.instance.basemap = "broken.basemap"
        // Changing the basemap while the activity runs makes the app load the new file; idling the
        // looper lets that happen.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<android.widget.TextView>(android.R.id.message).text
        assertTrue(text.toString(), text.startsWith(activity.getString(R.string.load_map_error)))
    }
    @Test
    fun overlayRasterTilesAndGeoPdfChosenInSettingsAreDrawnByTheirOwnRenderers() {
        AppLauncher.grantPermissions()
        // Three names with the same vector content, so the basemap, overlay and GeoPDF renderers
        // all have the test line to draw.
        for (name in listOf("test.basemap", "top.basemap", "scan.geopdf")) BasemapFile.write(File(StorageManager.mapPath, name))
        BasemapFile.writeRaster(File(StorageManager.mapPath, "photo.tiles"))
        AppSettings.instance.basemap = "test.basemap"
        AppSettings.instance.overlay = "top.basemap"
        AppSettings.instance.geopdf = "scan.geopdf"
        AppSettings.instance.tiles = "photo.tiles"
        val gsfMapView = AppLauncher.startMain().findViewById<GsfMapView>(R.id.map_view)
        val zoom = gsfMapView.mapView.model.mapViewPosition.zoomLevel.toInt()

        // The overlay and GeoPDF renderers must draw the same line, in the same tile, as the
        // basemap renderer does.
        for (renderer in listOf<(MvtBasemapTileLayer) -> MvtRenderer?>({ it.overlayMvtRenderer }, { it.geoPDFMvtRenderer })) {
            val (tile, canvas) = drawFeatureTile(gsfMapView, renderer)
            assertTrue(canvas.paths.toString(), canvas.paths.contains(pathOf(BasemapFile.LINE, zoom, tile)))
        }
        // Raster tiles are drawn as bitmaps, not paths.
        assertTrue(drawFeatureTile(gsfMapView) { it.tilesMvtRenderer }.second.bitmaps > 0)
    }

    @Test
    fun dataGpkgFeaturesAreDrawnWithTheirLayerStylesAndLabels() {
        val gsfMapView = AppLauncher.startMain().findViewById<GsfMapView>(R.id.map_view)
        // Offsets in degrees from 46.8 N, 71.2 W, converted to Web Mercator for the feature
        // tables. Every point falls inside drawLayer's box, which spans 0.01° in each direction
        // from that centre.
        fun p(dx: Double, dy: Double) = ca.norvatro.gsfmap.Geometry.wgs84ToWebMercator(Point(-71.2 + dx, 46.8 + dy))
        fun attributes(label: String, color: GeopackageManager.Color) = mapOf("Label" to label, "COULEUR" to color.code)
        GeopackageManager.waypointFeatureTable.addFeature(GeopackageManager.waypointFeatureTable
            .createFeature(p(0.0, 0.0), attributes("Camp", GeopackageManager.Color.ROUGE)))
        GeopackageManager.polylineFeatureTable.addFeature(GeopackageManager.polylineFeatureTable
            .createFeature(LineString(listOf(p(0.001, 0.0), p(0.002, 0.001))), attributes("Road", GeopackageManager.Color.BLEU_FONCE)))
        GeopackageManager.polygonFeatureTable.addFeature(GeopackageManager.polygonFeatureTable
            .createFeature(Polygon(LineString(listOf(p(-0.002, 0.0), p(-0.001, 0.0), p(-0.001, 0.001), p(-0.002, 0.0)))), attributes("Cut", GeopackageManager.Color.ROUGE)))

        val drawn = drawLayer<GeopackageLayer>(gsfMapView)
        // Alpha is forced to opaque, so colours drawn with transparency still equal the opaque rgb
        // values.
        val colors = drawn.colors.map { it or 0xFF000000.toInt() }
        assertTrue(colors.toString(), colors.containsAll(listOf(android.graphics.Color.rgb(0, 77, 168), android.graphics.Color.rgb(255, 0, 0))))
        // The waypoint is the only point feature, and the test expects it to be the single bitmap,
        // with the line and the polygon drawn as paths.
        assertEquals(1, drawn.bitmaps)
        val labels = drawLayer<GeopackageLabelLayer>(gsfMapView).texts
        assertTrue(labels.toString(), labels.containsAll(listOf("Camp", "Road", "Cut")))
    }

    @Test
    fun zoomButtonsZoomTheMapAndTheScaleBarFollowsTheDisplayUnit() {
        val activity = AppLauncher.startMain()
        val gsfMapView = activity.findViewById<GsfMapView>(R.id.map_view)
        val zoom = gsfMapView.zoomLevel
        activity.findViewById<View>(R.id.btn_zoom_in).performClick()
        assertEquals((zoom + 1).toByte(), gsfMapView.zoomLevel)
        // The new zoom is also saved to the settings.
        assertEquals(zoom + 1, AppSettings.instance.mapZoomLevel.toInt())
        activity.findViewById<View>(R.id.btn_zoom_out).performClick()
        assertEquals(zoom, gsfMapView.zoomLevel)

        val scaleBar = gsfMapView.mapView.mapScaleBar
        assertEquals("100 m", scaleBar.distanceUnitAdapter.getScaleText(100))
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Imperial
        ShadowLooper.idleMainLooper()
        assertEquals("100 ft", scaleBar.distanceUnitAdapter.getScaleText(100))
        // 2 × 5280 ft = 10,560 ft, which is shown in miles as "2 mi".
        assertEquals("2 mi", scaleBar.distanceUnitAdapter.getScaleText(2 * 5280))
    }

    @Test
    fun withoutBasemapOrOtherMachinesTheLegendOffersNoLayersAndTheMachineListSaysSo() {
        AppLauncher.grantPermissions()
        // An empty basemap name leaves the map without a basemap, so the legend hides the layers
        // button.
        AppSettings.instance.basemap = ""
        val activity = AppLauncher.startMain()
        activity.findViewById<View>(R.id.legend_btn).performClick()
        ShadowLooper.idleMainLooper()
        val menu = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.basemap_layers_btn_menu).visibility)
        menu.findViewById<View>(R.id.machine_btn_menu).performClick()
        ShadowLooper.idleMainLooper()
        // Opening the machine list closes the legend menu.
        assertFalse(menu.isShowing)
        val machines = ShadowDialog.getLatestDialog()
        assertFalse(machines.findViewById<android.widget.CheckBox>(R.id.select_all_checkbox).isEnabled)
        val texts = AppLauncher.visibleTexts(activity)
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.no_other_machines)))
    }

    @Test
    fun draggingPansTheMapAndTouchRotationFollowsItsSetting() {
        val gsfMapView = AppLauncher.startMain().findViewById<GsfMapView>(R.id.map_view)
        val before = gsfMapView.mapView.model.mapViewPosition.center
        val start = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, t: Long) =
            gsfMapView.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + t, action, x, 300f, 0))
        // Down at x = 300, then five moves of 40 px every 20 ms, reaching x = 500 at 100 ms. y
        // stays at 300, so only longitude may change.
        touch(android.view.MotionEvent.ACTION_DOWN, 300f, 0)
        for (step in 1..5) touch(android.view.MotionEvent.ACTION_MOVE, 300f + step * 40, step * 20L)
        // held still before lifting, so the drag ends without a fling
        touch(android.view.MotionEvent.ACTION_MOVE, 500f, 400)
        touch(android.view.MotionEvent.ACTION_UP, 500f, 800)
        val after = gsfMapView.mapView.model.mapViewPosition.center
        // dragging the map east shows what lies west
        assertTrue("$before -> $after", after.longitude < before.longitude)
        // Latitude must match within 1e-9, because the drag never moved vertically.
        assertEquals(before.latitude, after.latitude, 1e-9)

        assertTrue(gsfMapView.allowTouchRotation)
        // The setting is read while the app runs; the idle lets the change reach the map view.
        AppSettings.instance.disableMapTouchRotation = true
        ShadowLooper.idleMainLooper()
        assertFalse(gsfMapView.allowTouchRotation)
    }
}
