/*
 * Serves map features from an SQLite tile database that holds either gzipped protobuf vector tiles
 * or PNG tiles, along with per-layer style rows. Construction loads the layer styles and turns
 * their scales into per-layer and per-label zoom ranges. It also reads the metadata table for the
 * max zoom, the format and any alerts. Callers fetch a tile with getVectorTile, which maps the
 * requested tile onto a stored one and caches the parsed result, then pass it to decodeVectorTile,
 * which walks the styled layers in style order and feeds the decoded pixel geometry into point,
 * polyline and polygon callbacks. getFeatures uses the same path with callbacks that convert
 * pixels to longitude and latitude, and visibility changes are written back to the database and
 * pushed to refresh listeners.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context
import android.database.CursorWindow
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.util.Log

import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.IFeatureDataSource
import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.symbology.DefaultSymbol
import ca.norvatro.gsfmap.symbology.Labeling
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.Symbology.GsfLayerStyle

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

import kotlin.math.abs
import kotlin.math.pow

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import mil.nga.geopackage.BoundingBox
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.util.LayerUtil

import vector_tile.VectorTile

/**
 * Instances are shared per database path through the companion's get registry and reference count;
 * the protected constructor does all loading, so a built instance always has its styles, zoom
 * ranges, max zoom and format set.
 */
open class MvtDataSource protected constructor(val context: Context, val databasePath: String) : IFeatureDataSource {

    /**
     * Opened first in init and used by getBlob for every tile read; it is closed by onDestroy, or
     * right away if init fails.
     */
    private val readOnlyDatabase: SQLiteDatabase
    /**
     * Keyed by the upper-cased layer name, and its iteration order is the drawing order used by
     * decodeVectorTile: style rows newest ROWID first, then layers named only in the metadata
     * json.
     */
    internal val layerStyles: LinkedHashMap<String, GsfLayerStyle>
    /**
     * For each styled layer, the renderer's attributeNeeded() result, or null when the layer has
     * no renderer.
     */
    internal val attributeFilterForRendering: Map<String, String?>
    /**
     * For each styled layer, the labeling field, or null when there is no renderer or no labeling.
     */
    internal val attributeFilterForLabeling: Map<String, String?>
    /**
     * Filled in init from each style's maxScale and minScale; a missing or zero scale gives an
     * open bound (Int.MAX_VALUE for max, 0 for min).
     */
    internal val layerMaxZoomLevels : MutableMap<String, Int> = LinkedHashMap()
    internal val layerMinZoomLevels : MutableMap<String, Int> = LinkedHashMap()
    /**
     * Label zoom ranges are clamped inside the layer's range, so labels are never drawn at zooms
     * where the layer itself is hidden.
     */
    internal val labelMaxZoomLevels : MutableMap<String, Int> = LinkedHashMap()
    internal val labelMinZoomLevels : MutableMap<String, Int> = LinkedHashMap()
    /**
     * Replaced in init when the metadata has an "alerts" JSON entry; otherwise it stays an empty
     * list.
     */
    var alerts: List<Alert> = listOf()
    /**
     * Optional per-feature test applied in decodeVectorTile; returning false drops the feature
     * before its geometry is decoded.
     */
    protected var decodeFilter: ((VectorTile.Tile.Layer, VectorTile.Tile.Feature) -> Boolean)? = null
    val maxZoom: Byte
    val format: Format
    /**
     * Only set for PNG data, from the height of the stored tile at zoom 0, column 0, row 0; it
     * stays 256 when that tile is missing.
     */
    var pngTileSize: Int = 256
    /**
     * Guarded by synchronizing on the list itself in register, unregister and trigger.
     */
    private val _refreshListeners = mutableListOf<() -> Unit>()
    /**
     * Counts holders obtained through get; it starts at 0 and reaching 0 or less in
     * decrementRefCount destroys the instance.
     */
    private var _refCount = 0
    /**
     * Holds parsed tiles keyed by stored tile position, together with their uncompressed byte
     * size.
     */
    private val _mvtCache: MvtTileCache
    /**
     * One lock object per stored tile position, created on first request and never removed.
     */
    private val _tileLocks: ConcurrentHashMap<VectorTilePosition, Any>

    // Reference counting so a shared data source is only destroyed once its last user releases it
    fun decrementRefCount() {
        // Once the count reaches zero, the database is closed and the instance is dropped from the
        // registry, so a later get with the same path builds a fresh instance.
        _refCount--
        if (_refCount <= 0) {
            onDestroy()
            _mvtDataSources.remove(this)
        }
    }
    /**
     * Called by get for both new and reused instances, so each get call must be paired with one
     * decrementRefCount.
     */
    fun incrementRefCount() {
        _refCount++
    }

    init {
        // This opens before the try below, so any failure later in init closes this handle before
        // rethrowing.
        readOnlyDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY)
        // Every remaining initialization step runs inside this try; a failure rethrows the
        // original error after closing readOnlyDatabase.
        try {
        layerStyles = loadGsfLayerStyles(databasePath, context)
        attributeFilterForRendering = loadAttributeFilterForRendering(layerStyles)
        attributeFilterForLabeling = loadAttributeFilterForLabeling(layerStyles)

        // Enlarge the cursor window to 100 MB so large tile blobs can be read
        try {
            // Raises the process-wide CursorWindow size by reflection; any failure is ignored and
            // reads keep the platform default window.
            val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.setAccessible(true)
            field.set(null, 100 * 1024 * 1024)
        } catch (_: Exception) {
        }

        // Example: a layer zoom range of 5..Int.MAX_VALUE with labeling scales that map to 3..16
        // gives a label range of 5..16.
        for (layerName in layerStyles.keys) {
            layerMaxZoomLevels[layerName] = getMaxZoomLevel(layerStyles[layerName]!!.maxScale)
            layerMinZoomLevels[layerName] = getMinZoomLevel(layerStyles[layerName]!!.minScale)

            val labeling = layerStyles[layerName]!!.renderer?.labeling
            if (labeling == null) {
                labelMaxZoomLevels[layerName] = layerMaxZoomLevels[layerName]!!
                labelMinZoomLevels[layerName] = layerMinZoomLevels[layerName]!!
            }
            else {
                // The labeling max zoom is capped by the layer max; with an unset labeling
                // maxScale it is Int.MAX_VALUE and so becomes the layer max.
                val labelingMaxZoomLevel = getMaxZoomLevel(labeling.maxScale)
                val layerMaxZoomLevel = layerMaxZoomLevels[layerName]!!
                labelMaxZoomLevels[layerName] = labelingMaxZoomLevel.coerceAtMost(layerMaxZoomLevel)

                // The labeling min zoom is raised to at least the layer min.
                val labelingMinZoomLevel = getMinZoomLevel(labeling.minScale)
                val layerMinZoomLevel = layerMinZoomLevels[layerName]!!
                labelMinZoomLevels[layerName] = labelingMinZoomLevel.coerceAtLeast(layerMinZoomLevel)
            }
        }

        val tableMetadata: MutableMap<String, String> = mutableMapOf()
        // Reads every metadata name/value row into a map; a later duplicate name overwrites an
        // earlier one.
        SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
            database.query("metadata", arrayOf("name", "value"), "", arrayOf(), "", "", "").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                val valueIndex = cursor.getColumnIndex("value")

                while (cursor.moveToNext()) {
                    tableMetadata[cursor.getString(nameIndex)] = cursor.getString(valueIndex)
                }
            }
        }

        // The metadata must hold "maxzoom" and "format"; if either is missing, the !! below throws
        // and init fails, closing the database.
        maxZoom = tableMetadata["maxzoom"]!!.toByte()

        // Only the exact value "png" selects PNG; any other format string is treated as PBF vector
        // tiles.
        if (tableMetadata["format"]!! == "png") {
            format = Format.PNG

            // Find out how big the png tiles are:
            val tileBlob = getBlob(0, 0, 0)
            // The lowest-zoom tile is decoded just to read its height, and the bitmap is recycled
            // right after.
            if (tileBlob != null) {
                val tileBitmap = BitmapFactory.decodeByteArray(tileBlob, 0, tileBlob.size)
                pngTileSize = tileBitmap.height
                tileBitmap.recycle()
            } else {
                pngTileSize = 256
            }
        } else {
            format = Format.PBF
        }

        // The alerts entry must be a JSON list of Alert objects; a parse error fails init.
        tableMetadata["alerts"]?.let {
            alerts = Json.decodeFromString<List<Alert>>(it)
        }

        // These are assigned last, so they are built only once every metadata read above has
        // succeeded.
        _mvtCache = MvtTileCache()
        _tileLocks = ConcurrentHashMap<VectorTilePosition, Any>()
        } catch (e: Throwable) {
            // Closes only the read-only handle; the helper connections used above close themselves
            // through use.
            readOnlyDatabase.close()
            throw e
        }
    }

    /**
     * Builds the rendering attribute map in layer style order.
     */
    private fun loadAttributeFilterForRendering(layerStyles: LinkedHashMap<String, GsfLayerStyle>): Map<String, String?> {
        val result = mutableMapOf<String, String?>()
        for ((layerName, layerStyle) in layerStyles) {
            result[layerName] = layerStyle.renderer?.attributeNeeded()
        }
        return result
    }

    /**
     * Builds the labeling field map in the same way, from the labeling attached to each renderer.
     */
    private fun loadAttributeFilterForLabeling(layerStyles: LinkedHashMap<String, GsfLayerStyle>): Map<String, String?> {
        val result = mutableMapOf<String, String?>()
        for ((layerName, layerStyle) in layerStyles) {
            result[layerName] = layerStyle.renderer?.labeling?.field
        }
        return result
    }

    /**
     * Listeners are called by triggerRefreshListeners, which setLayersVisibility runs after
     * changing visibility.
     */
    internal fun registerRefreshListener(listener: () -> Unit) {
        synchronized(_refreshListeners) {
            _refreshListeners.add(listener)
        }
    }

    internal fun unregisterRefreshListener(listener: () -> Unit) {
        synchronized(_refreshListeners) {
            _refreshListeners.remove(listener)
        }
    }

    /**
     * Listeners run on the caller's thread while the list lock is held, in registration order.
     */
    protected fun triggerRefreshListeners() {
        synchronized(_refreshListeners) {
            for (listener in _refreshListeners) {
                listener()
            }
        }
    }

    /**
     * Turns a style's maxScale into a zoom limit; null or 0 means no upper limit.
     */
    private fun getMaxZoomLevel(scale: Double?) : Int {
        if (scale == null || scale == 0.toDouble()) {
            return Int.MAX_VALUE
        }

        return getZoomLevelFromScale(context, scale)
    }

    /**
     * Turns a style's minScale into a zoom limit; null or 0 means no lower limit, which is zoom 0.
     */
    private fun getMinZoomLevel(scale: Double?) : Int {
        if (scale == null || scale == 0.toDouble()) {
            return 0
        }

        return getZoomLevelFromScale(context, scale)
    }

    /**
     * Reads the metadata "center" value as "longitude,latitude,..." and returns null when the row
     * is missing or any parse or database error occurs.
     */
    fun getCenter(): LatLong? {
        var loc: LatLong? = null

        try {
            SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                database.query("metadata", arrayOf("value"), "name=?", arrayOf("center"), null, null, null).use { cursor ->
                    if (!cursor.moveToNext()) {
                        return null
                    }

                    val valueStr = cursor.getString(0)
                    // Only the first two comma-separated parts are used; any further part is
                    // ignored.
                    val values = valueStr.split(",")
                    val lng = values[0].toDouble()
                    val lat = values[1].toDouble()
                    // The stored order is longitude then latitude, while LatLong takes latitude
                    // first.
                    loc = LatLong(lat, lng)
                }
            }
        }
        catch (_: Exception) {
            return null
        }

        return loc
    }

    /**
     * Reads the metadata "bounds" value and returns null when the row is missing, has other than
     * four parts, or fails to parse.
     */
    fun getExtent(): Extent? {
        try {
            SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                database.query("metadata", arrayOf("value"), "name=?", arrayOf("bounds"), null, null, null).use { cursor ->
                    if (!cursor.moveToNext()) {
                        return null
                    }

                    val valueStr = cursor.getString(0)
                    val values = valueStr.split(",")

                    // format is: xmin, ymin, xmax, ymax
                    if (values.size != 4) {
                        return null
                    }

                    val xmin = values[0].toDouble()
                    val ymin = values[1].toDouble()
                    val xmax = values[2].toDouble()
                    val ymax = values[3].toDouble()

                    // The values are passed in the order xmin, xmax, ymax, ymin.
                    return Extent(xmin, xmax, ymax, ymin)
                }
            }
        }
        catch (_: Exception) {
            return null
        }
    }

    /**
     * Looks up one stored tile by zoom, column and row exactly as given, without adjustment, and
     * returns null when no row matches.
     */
    fun getBlob(x: Int, y: Int, zoom: Byte): ByteArray? {

        val args = arrayOf(zoom.toString(), x.toString(), y.toString())

        var result: ByteArray? = null
        // Callers must pass the stored row numbering; getVectorTile does this by converting
        // through getAdjustedTilePosition.
        readOnlyDatabase.query("tiles", arrayOf("tile_data"), "zoom_level=? AND tile_column=? AND tile_row=?", args, "", "", "").use { cursor ->
            if (!cursor.moveToNext()) {
                return null
            }
            result = cursor.getBlob(0)
        }

        return result
    }

    /**
     * Maps a requested tile to the stored tile that covers it and to the stored row numbering.
     * Example with maxZoom 14: request x=100, y=40, zoom 16 becomes x=25, y=10, zoom 14, then y =
     * 16384 - 10 - 1 = 16373.
     */
    fun getAdjustedTilePosition(x : Int, y : Int, zoom : Byte) : VectorTilePosition {
        var adjustedX = x
        var adjustedY = y
        var zoomLevel = zoom.toInt()

        // Above maxZoom, each extra level halves x and y, giving the ancestor tile at maxZoom that
        // holds the data.
        if (maxZoom + 1 <= zoomLevel) {
            repeat(zoomLevel - maxZoom) {
                adjustedX /= 2
                adjustedY /= 2
            }
            zoomLevel = maxZoom.toInt()
        }

        // Flips the row so that row 0 is at the bottom, counting 2^zoom rows at the adjusted zoom.
        adjustedY = ((2.0.pow(zoomLevel).toInt()) - adjustedY) - 1

        return VectorTilePosition(adjustedX, adjustedY, zoomLevel.toByte())
    }

    /**
     * The instance monitor lets only one call run at a time; the per-position lock is also taken
     * around the cache check and load, so a tile is parsed once and then served from the cache.
     */
    @Synchronized
    fun getVectorTile(x: Int, y: Int, zoom: Byte) : VectorTile.Tile {
        val tilePosition = getAdjustedTilePosition(x, y, zoom)
        // All requested tiles that share an adjusted position share one lock, so over-zoomed
        // children of the same stored tile wait on the same parse.
        val tileLock: Any = _tileLocks.computeIfAbsent(tilePosition) { Any() }
        synchronized(tileLock) {
            var cachedTile: VectorTileEntry? = _mvtCache.get(tilePosition)
            return if (cachedTile == null) {
                val blob = getBlob(tilePosition.x, tilePosition.y, tilePosition.zoom)
                // Stored blobs are gunzipped before protobuf parsing, and the cache entry size is
                // the uncompressed byte count.
                val (tile, tileSize) = if (blob != null) {
                    ByteArrayInputStream(blob).use { bais ->
                        GZIPInputStream(bais).use { gzipStream ->
                            return@use gzipStream.readBytes()
                                .let { VectorTile.Tile.parseFrom(it) to it.size }
                        }
                    }
                } else {
                    // A missing tile becomes an empty tile with size 1 and is cached like any
                    // other, so a repeat request does not query the database again while the entry
                    // stays cached.
                    VectorTile.Tile.getDefaultInstance() to 1
                }
                _mvtCache.put(tilePosition, VectorTileEntry(tile, tileSize))
                tile
            } else {
                // Cache hit
                cachedTile.tile
            }
        }
    }

    /**
     * Receives each decoded point in tile-pixel coordinates, with the layer's style and name and
     * the feature id.
     */
    interface DecodePointCallback {
        fun newPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long)
    }

    /**
     * Call order per line is startPolyline, then moveTo, then one or more lineTo, then
     * completePolyline.
     */
    interface DecodePolylineCallback {
        fun startPolyline()
        fun moveTo(pixelX: Double, pixelY: Double)
        fun lineTo(pixelX: Double, pixelY: Double)
        fun completePolyline(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long)
    }

    /**
     * Call order per polygon is startPolygon, then one addRing per ring, with the outline first,
     * then completePolygon; the ring points are tile-pixel coordinates.
     */
    interface DecodePolygonCallback {
        fun startPolygon()
        fun addRing(points: List<Point>)
        fun completePolygon(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long)
    }

    /**
     * Decodes every feature of the styled and visible layers in vectorTile, skipping layers
     * outside the name filter or the given zoom ranges unless ignoreMinMaxZoomLevels is set, and
     * scales geometry into tile pixels for the requested tile, which may be a child of the stored
     * tile.
     */
    fun decodeVectorTile(vectorTile: VectorTile.Tile, tile: Tile, decodePointCallback: DecodePointCallback, decodePolylineCallback: DecodePolylineCallback, decodePolygonCallback: DecodePolygonCallback, layerNameFilter: List<String>? = null, attributesFilter: Map<String, List<String>>? = null,
                         layerMinZoomLevels : Map<String, Int>, layerMaxZoomLevels : Map<String, Int>, ignoreMinMaxZoomLevels: Boolean = false) {

        // Sort layers by their order in the layer styles to maintain the order in which they
        // need to be rendered
        vectorTile.layersList.sortedWith { layer1, layer2 ->
            val layer1Index = layerStyles.keys.indexOf(layer1.name.uppercase())
            // Layer names are upper-cased to match the style keys; a layer with no style gets
            // index -1 and sorts before all styled layers.
            val layer2Index = layerStyles.keys.indexOf(layer2.name.uppercase())
            compareValues(layer1Index, layer2Index)
        }.forEach { layer ->
            if (layerNameFilter != null) {
                // The name filter matches layer names without regard to case.
                if (!layerNameFilter.any { it.equals(layer.name, true) }) {
                    return@forEach
                }
            }
            // Zoom limits come from the maps passed in, so callers choose between layer or label
            // ranges.
            if (!ignoreMinMaxZoomLevels) {
                if (tile.zoomLevel > layerMaxZoomLevels[layer.name.uppercase()]!!) {
                    return@forEach
                }
            }
            if (!ignoreMinMaxZoomLevels) {
                if (tile.zoomLevel < layerMinZoomLevels[layer.name.uppercase()]!!) {
                    return@forEach
                }
            }
            // A layer with no style row, or with visible other than true, is skipped entirely.
            val gsfLayerStyle = layerStyles[layer.name.uppercase()]
            if (gsfLayerStyle == null || gsfLayerStyle.visible != true) {
                return@forEach
            }

            // Offsets are in layer extent units and place an over-zoomed request inside its stored
            // ancestor tile; both are 0 at or below maxZoom.
            val (xOffset, yOffset) = getTileOffset(tile.tileX, tile.tileY, tile.zoomLevel, layer.extent)
            val zoomAdjustment = getZoomAdjustment(tile.zoomLevel)
            // Example: tileSize 256, extent 4096 and a zoom adjustment of 4 give 256 / 4096 * 4 =
            // 0.25 pixels per extent unit.
            val layerScaleFactor = tile.tileSize.toDouble() / layer.extent.toDouble() * zoomAdjustment

            for (feature in layer.featuresList) {
                // Attributes are null when an attribute filter is given without an entry for this
                // layer, and in that case decodeFilter is not consulted.
                val attributes = decodeAttributes(attributesFilter, layer, feature)
                if (attributes != null) {
                    val filterFunc = decodeFilter
                    if (filterFunc != null && !filterFunc(layer, feature)) {
                        continue
                    }
                }

                // Features of unknown geometry type produce no callbacks.
                when (feature.type) {
                    VectorTile.Tile.GeomType.POINT -> {
                        decodePoints(xOffset, yOffset, feature, layerScaleFactor, attributes, gsfLayerStyle, layer.name, decodePointCallback)
                    }

                    VectorTile.Tile.GeomType.LINESTRING -> {
                        decodePolylines(xOffset, yOffset, feature, layerScaleFactor, attributes, gsfLayerStyle, layer.name, decodePolylineCallback)
                    }

                    VectorTile.Tile.GeomType.POLYGON -> {
                        decodePolygons(xOffset, yOffset, feature, layerScaleFactor, attributes, gsfLayerStyle, layer.name, decodePolygonCallback)
                    }

                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Returns all attributes when attributesFilter is null, only the listed keys (matched without
     * regard to case) when the layer has an entry, and null when the filter exists but lacks the
     * layer.
     */
    private fun decodeAttributes(attributesFilter: Map<String, List<String>>?, layer: VectorTile.Tile.Layer, feature: VectorTile.Tile.Feature): Map<String, Any>? {
        if (attributesFilter != null && attributesFilter[layer.name.uppercase()] == null) {
            return null
        }

        val result = mutableMapOf<String, Any>()
        val attributeFilterList = attributesFilter?.get(layer.name.uppercase())
        // Tags are pairs of key index then value index into the layer's tables, so [0, 3, 1, 5]
        // gives keys[0]=values[3] and keys[1]=values[5]; an odd trailing tag is ignored.
        val featureTagsCount = feature.tagsCount / 2

        if (attributeFilterList == null) {
            for (i in 0 until featureTagsCount) {

                val key = layer.getKeys(feature.getTags(i * 2))
                val value = layer.getValues(feature.getTags((i * 2) + 1))
                result[key] = value.getValue()
            }
        } else {
            for (i in 0 until featureTagsCount) {
                val key = layer.getKeys(feature.getTags(i * 2))
                if (attributeFilterList.any { it.equals(key, true) }) {
                    val value = layer.getValues(feature.getTags((i * 2) + 1))
                    result[key] = value.getValue()
                }
            }
        }

        return result
    }

    /**
     * Returns the first set field in this order, and an empty string when none is set.
     */
    fun VectorTile.Tile.Value.getValue(): Any {

        return when {
            this.hasStringValue() -> this.stringValue
            this.hasUintValue() -> this.uintValue
            this.hasIntValue() -> this.intValue
            this.hasSintValue() -> this.sintValue
            this.hasBoolValue() -> this.boolValue
            this.hasDoubleValue() -> this.doubleValue
            this.hasFloatValue() -> this.floatValue
            else -> ""
        }
    }

    /**
     * Defaults to the stored max zoom and TILE_SIZE, and searches all layers.
     */
    fun getFeatures(wgs84BoundingBox: BoundingBox): List<Feature> {
        return getFeatures(wgs84BoundingBox, maxZoom, TILE_SIZE)
    }

    /**
     * Same defaults, limited to the named layers.
     */
    fun getFeatures(wgs84BoundingBox: BoundingBox, layerNameFilter: List<String>): List<Feature> {
        return getFeatures(wgs84BoundingBox, maxZoom, TILE_SIZE, layerNameFilter)
    }

    /**
     * Uses the given zoom with TILE_SIZE.
     */
    fun getFeatures(wgs84BoundingBox: BoundingBox, zoomLevel: Byte, layerNameFilter: List<String>): List<Feature> {
        return getFeatures(wgs84BoundingBox, zoomLevel, TILE_SIZE, layerNameFilter)
    }

    /**
     * Collects features in the box from every tile covering it, without zoom range checks; PNG
     * data always gives an empty list.
     */
    override fun getFeatures(wgs84BoundingBox: BoundingBox, zoomLevel: Byte, tileSize: Int, layerNameFilter: List<String>?): List<Feature> {
        if (format != Format.PBF)
        {
            return listOf()
        }

        val result = mutableListOf<MvtFeature>()
        // Tiles are enumerated at the requested zoom; getVectorTile maps each one to its stored
        // tile.
        val tiles = LayerUtil.getTiles(Geometry.toMapBoundingBox(wgs84BoundingBox), zoomLevel, tileSize)

        for (tile in tiles) {

            val vectorTile = getVectorTile(tile.tileX, tile.tileY, zoomLevel)

            // Pixel origin of this tile in the whole map at this zoom; decoded tile pixels are
            // added to it before conversion to longitude and latitude.
            val tileXPixel = MercatorProjection.tileToPixel(tile.tileX.toLong(), tile.tileSize)
            val tileYPixel = MercatorProjection.tileToPixel(tile.tileY.toLong(), tile.tileSize)
            val mapSize = MercatorProjection.getMapSize(zoomLevel, tile.tileSize)

            // Points are kept only when they fall inside the box, edges included.
            val decodePointCallback = object : DecodePointCallback {
                override fun newPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    val longitude = MercatorProjection.pixelXToLongitude(tileXPixel + pixelX, mapSize)
                    val latitude = MercatorProjection.pixelYToLatitude(tileYPixel + pixelY, mapSize)
                    if (longitude >= wgs84BoundingBox.minLongitude && longitude <= wgs84BoundingBox.maxLongitude &&
                        latitude >= wgs84BoundingBox.minLatitude && latitude <= wgs84BoundingBox.maxLatitude) {
                        result.add(MvtFeature(Point(longitude, latitude), attributes ?: emptyMap(), layerName, featureId))
                    }
                }
            }

            // Shared by the polyline callbacks: startPolyline creates it, moveTo and lineTo append
            // to it, and completePolyline consumes and clears it.
            var lineString: LineString? = null
            val decodePolylineCallback = object : DecodePolylineCallback {
                override fun startPolyline() {
                    lineString = LineString()
                }

                override fun moveTo(pixelX: Double, pixelY: Double) {
                    lineString?.addPoint(Point(
                        MercatorProjection.pixelXToLongitude(tileXPixel + pixelX, mapSize),
                        MercatorProjection.pixelYToLatitude(tileYPixel + pixelY, mapSize)))
                }

                override fun lineTo(pixelX: Double, pixelY: Double) {
                    lineString?.addPoint(Point(
                        MercatorProjection.pixelXToLongitude(tileXPixel + pixelX, mapSize),
                        MercatorProjection.pixelYToLatitude(tileYPixel + pixelY, mapSize)))
                }

                // A line is kept when its envelope meets the box, even if most of it lies outside.
                override fun completePolyline(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    val line = lineString ?: return
                    if (BoundingBox(line.envelope).intersects(wgs84BoundingBox)) {
                        result.add(MvtFeature(line, attributes ?: emptyMap(), layerName, featureId))
                    }
                    lineString = null
                }
            }

            // Shared by the polygon callbacks in the same way; rings are added in the order
            // decodePolygons sends them.
            var polygon: Polygon? = null
            val decodePolygonCallback = object : DecodePolygonCallback {
                override fun startPolygon() {
                    polygon = Polygon()
                }

                override fun addRing(points: List<Point>) {
                    val ring = LineString()
                    for (point in points) {
                        ring.addPoint(Point(
                            MercatorProjection.pixelXToLongitude(tileXPixel + point.x, mapSize),
                            MercatorProjection.pixelYToLatitude(tileYPixel + point.y, mapSize)))
                    }
                    polygon?.addRing(ring)
                }

                // As for lines, the polygon is kept when its envelope meets the box.
                override fun completePolygon(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    val completed = polygon ?: return
                    if (BoundingBox(completed.envelope).intersects(wgs84BoundingBox)) {
                        result.add(MvtFeature(completed, attributes ?: emptyMap(), layerName, featureId))
                    }
                    polygon = null
                }
            }

            // Zoom limits are ignored here, so the passed maps are not consulted.
            decodeVectorTile(vectorTile, tile, decodePointCallback, decodePolylineCallback, decodePolygonCallback, layerNameFilter = layerNameFilter, layerMinZoomLevels = layerMinZoomLevels, layerMaxZoomLevels = layerMaxZoomLevels, ignoreMinMaxZoomLevels = true)
        }

        // Merge results when there are multiple features (possibly across
        // multiple tiles) that share the same actual feature id
        val finalResult = mutableListOf<Feature>()

        // A feature split across tiles appears once per tile with the same layer name and id,
        // which this grouping brings together.
        val groupedResult = result.groupBy { Pair(it.layerName, it.id) }

        // Polygons need to be merged. No other feature type should overlap so they can be added
        for (resultGroup in groupedResult) {
            // The group kind is decided by its first member; non-polygon groups are returned
            // unchanged, duplicates included.
            if (resultGroup.value.first().geometry !is Polygon) {
                for (feature in resultGroup.value) {
                    finalResult.add(feature)
                }
                continue
            }

            val polygons = mutableListOf<Polygon>()
            for (polygon in resultGroup.value) {
                if (polygon.geometry is Polygon) {
                    polygons.add(polygon.geometry)
                }
            }
            // Polygon pieces are unioned into one geometry that keeps the first piece's
            // attributes.
            val geometry = Geometry.union(polygons)
            val attributes = resultGroup.value.first().attributes
            finalResult.add(MvtFeature(geometry, attributes, resultGroup.key.first, resultGroup.key.second))
        }
        return finalResult
    }

    /**
     * Handles only MoveTo commands and emits one point per coordinate pair; other commands are
     * read as headers only.
     */
    private fun decodePoints(
        tileOffsetX: Int,
        tileOffsetY: Int,
        feature: VectorTile.Tile.Feature,
        tileToScreenRatio: Double,
        attributes: Map<String, Any>?,
        layerStyle : GsfLayerStyle,
        layerName: String,
        callback: DecodePointCallback
    ) {
        // The cursor starts at the tile offset and accumulates deltas across all commands of the
        // feature.
        var xPosition = tileOffsetX
        var yPosition = tileOffsetY

        val geometries = feature.geometryList.iterator()

        while (geometries.hasNext()) {
            val geomCommand = geometries.next()

            // The low 3 bits are the command id and the rest is the repeat count; for example 9 is
            // MoveTo once and 26 is LineTo three times.
            val command = geomCommand and 7
            val repeats = (geomCommand shr 3)

            if (command == MOVE_TO_COMMAND) {
                // Each repeat consumes a zig-zag x delta and then a y delta.
                for (i in 1..repeats) {
                    val x = decodeInteger(geometries.next())
                    val y = decodeInteger(geometries.next())

                    xPosition += x
                    yPosition += y

                    callback.newPoint(xPosition * tileToScreenRatio, yPosition * tileToScreenRatio, attributes, layerStyle, layerName, feature.id)
                }
            }
        }
    }

    /**
     * Turns MoveTo/LineTo runs into polylines, sharing one delta cursor across the whole feature.
     */
    private fun decodePolylines(
        tileOffsetX: Int,
        tileOffsetY: Int,
        feature: VectorTile.Tile.Feature,
        tileToScreenRatio: Double,
        attributes: Map<String, Any>?,
        layerStyle : GsfLayerStyle,
        layerName: String,
        callback: DecodePolylineCallback
    ) {
        var xPosition = tileOffsetX
        var yPosition = tileOffsetY

        val geometries = feature.geometryList.iterator()
        while (geometries.hasNext()) {
            val geomCommand = geometries.next()

            val command = geomCommand and 7
            val repeats = (geomCommand shr 3)

            when (command) {
                MOVE_TO_COMMAND -> {
                    // Each MoveTo starts a new line in the callback.
                    callback.startPolyline()

                    for (i in 1..repeats) {
                        val x = decodeInteger(geometries.next())
                        val y = decodeInteger(geometries.next())

                        xPosition += x
                        yPosition += y

                        callback.moveTo(xPosition * tileToScreenRatio, yPosition * tileToScreenRatio)
                    }
                }

                LINE_TO_COMMAND -> {
                    for (i in 1..repeats) {
                        val x = decodeInteger(geometries.next())
                        val y = decodeInteger(geometries.next())

                        xPosition += x
                        yPosition += y

                        callback.lineTo(xPosition * tileToScreenRatio, yPosition * tileToScreenRatio)
                    }
                    // The line is completed after each LineTo run, so every MoveTo-then-LineTo
                    // sequence becomes its own polyline.
                    callback.completePolyline(attributes, layerStyle, layerName, feature.id)
                }
            }
        }
    }

    /**
     * Collects points until each ClosePath, then uses the ring's signed area to decide whether it
     * starts a new polygon or adds a hole to the open one.
     */
    private fun decodePolygons(
        tileOffsetX: Int,
        tileOffsetY: Int,
        feature: VectorTile.Tile.Feature,
        tileToScreenRatio: Double,
        attributes: Map<String, Any>?,
        layerStyle : GsfLayerStyle,
        layerName: String,
        callback: DecodePolygonCallback
    ) {
        var xPosition = tileOffsetX
        var yPosition = tileOffsetY

        val geometries = feature.geometryList.iterator()
        // Points of the ring being built; it is cleared after every ClosePath.
        val ring = mutableListOf<Point>()
        // Non-null while a polygon is open on the callback side.
        var polygon : Polygon? = null

        while (geometries.hasNext()) {
            val geomCommand = geometries.next()

            val command = geomCommand and 7
            val repeats = (geomCommand shr 3)

            when (command) {
                MOVE_TO_COMMAND -> {
                    for (i in 1..repeats) {
                        val x = decodeInteger(geometries.next())
                        val y = decodeInteger(geometries.next())

                        xPosition += x
                        yPosition += y

                        ring.add(Point(xPosition * tileToScreenRatio, yPosition * tileToScreenRatio))
                    }
                }

                LINE_TO_COMMAND -> {
                    for (i in 1..repeats) {
                        val x = decodeInteger(geometries.next())
                        val y = decodeInteger(geometries.next())

                        xPosition += x
                        yPosition += y

                        ring.add(Point(xPosition * tileToScreenRatio, yPosition * tileToScreenRatio))
                    }
                }

                CLOSE_PATH_COMMAND -> {
                    try {
                        // A ring with fewer than three points is dropped; if it is the last
                        // command, an open polygon is still completed.
                        if (ring.size < 3) {
                            if (!geometries.hasNext() && polygon != null) {
                                callback.completePolygon(attributes, layerStyle, layerName, feature.id)
                            }
                            // Continuing inside the try still runs the finally block, so the short
                            // ring is cleared.
                            continue
                        }

                        // A first ring with a non-positive area still opens a polygon, because the
                        // check below only needs polygon to be null.
                        val shoelaceArea = Geometry.shoelaceArea(ring)

                        if (shoelaceArea > 0 && polygon != null) {
                            // A positive shoelace area marks a new outline; other rings are holes of
                            // the current polygon. There can be multiple outlines within a tile so fire
                            // off a polygon completion when we hit another outline
                            callback.completePolygon(attributes, layerStyle, layerName, feature.id)
                            polygon = null
                        }

                        if (polygon == null) {
                            callback.startPolygon()
                            polygon = Polygon()
                        }
                        // A copy is passed because the ring list is cleared afterward.
                        val immutRing = ring.toList()
                        callback.addRing(immutRing)
                        polygon.addRing(LineString(immutRing))
                    }
                    finally {
                        // Runs on every path, so the next ring always starts empty even if a
                        // callback throws.
                        ring.clear()
                    }

                    // Complete the last polygon once there are no more geometries left
                    if (!geometries.hasNext()) {
                        // After the last ClosePath the open polygon is completed; trailing MoveTo
                        // or LineTo commands with no ClosePath produce no completion.
                        callback.completePolygon(attributes, layerStyle, layerName, feature.id)
                    }
                }
            }
        }
    }

    /**
     * Returns 2^(zoom - maxZoom) above maxZoom and 1 otherwise; with maxZoom 14, zoom 16 gives 4.
     */
    fun getZoomAdjustment(tileZoom : Byte) : Int {
        var scaleFactor = 1
        var zoom = tileZoom.toInt()

        val minZoom = maxZoom + 1
        if (minZoom <= zoom) {
            repeat (zoom - minZoom + 1) {
                scaleFactor = scaleFactor shl 1
            }
        }

        return scaleFactor
    }

    /**
     * For each level above maxZoom, an odd x or y shifts the offset back by the child's share of
     * the extent. Example with maxZoom 14, zoom 16, extent 4096, x=103: 103 is odd so -1024, then
     * 51 is odd so -2048, giving -3072, which scaled by 0.25 moves the child's left edge to pixel
     * 0.
     */
    fun getTileOffset(x : Int, y : Int, tileZoom : Byte, extent : Int) : Pair<Int, Int> {
        var offsetX = 0
        var offsetY = 0
        var adjustedX = x
        var adjustedY = y
        var zoom : Int = tileZoom.toInt()

        val minZoom = maxZoom + 1
        if (minZoom <= zoom) {
            repeat (zoom - minZoom+1) {
                if (adjustedX % 2 != 0) {
                    // The divisor is 2^(levels above maxZoom), recomputed per step as zoom drops,
                    // so shares go 1024 then 2048 in the example.
                    var factor = extent / 2.0.pow(zoom - maxZoom).toInt()
                    offsetX -= factor
                }

                if (adjustedY % 2 != 0) {
                    var factor = extent / 2.0.pow(zoom - maxZoom).toInt()
                    offsetY -= factor
                }

                adjustedX /= 2
                adjustedY /= 2
                zoom--
            }
        }

        return Pair(offsetX, offsetY)
    }

    /**
     * Subclasses that override this must still close readOnlyDatabase.
     */
    open fun onDestroy() {
        // Closing of the database happens after all ref counted users are disposed
        readOnlyDatabase.close()
    }

    /**
     * Example: 3 gives (1) xor (-1) = -2, and 2 gives 1, so 0, 1, 2, 3 decode to 0, -1, 1, -2.
     */
    fun decodeInteger(value: Int): Int {
        // Decode a zig-zagged integer.
        return (value shr 1) xor -(value and 1)
    }

    /**
     * Holds the instance registry and the database helpers that read and update style rows without
     * an open instance.
     */
    companion object {
        /**
         * Used as the tile size in the short getFeatures overloads.
         */
        const val TILE_SIZE = 4096
        /**
         * Geometry command ids read from the low 3 bits of each command integer.
         */
        const val MOVE_TO_COMMAND = 1
        const val LINE_TO_COMMAND = 2
        const val CLOSE_PATH_COMMAND = 7

        /**
         * Every live shared instance, searched by path without regard to case.
         */
        private val _mvtDataSources = mutableListOf<MvtDataSource>()

        /**
         * Reuses an instance whose path matches without regard to case; otherwise it builds one,
         * which can throw if the database is unreadable.
         */
        fun get(context: Context, databasePath: String): MvtDataSource {
            // Ignore the case of the database path
            var mvtDataSource = _mvtDataSources.firstOrNull { it.databasePath.equals(databasePath, true) }
            if (mvtDataSource == null) {
                mvtDataSource = MvtDataSource(context, databasePath)
                _mvtDataSources.add(mvtDataSource)
            }
            // Counted for both reused and new instances.
            mvtDataSource.incrementRefCount()
            return mvtDataSource
        }

        /**
         * Checks sqlite_master for a table named exactly GSF_LAYER_STYLES.
         */
        private fun gsfLayerStylesTableExists(database: SQLiteDatabase): Boolean {
            var result = false
            val cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'GSF_LAYER_STYLES'", null)
            cursor.use {
                if (it != null) {
                    if (it.count > 0) {
                        result = true
                    }
                }
            }
            return result
        }

        /**
         * Returns each style row's visibility under its stored name, not upper-cased; a NULL or
         * any value other than 1 reads as false, and a missing table gives an empty map.
         */
        internal fun getLayersVisibility(databasePath: String) : Map<String, Boolean> {
            val result = mutableMapOf<String, Boolean>()
            SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                if (!gsfLayerStylesTableExists(database)) {
                    return result
                }

                // Upgrade support for data that doesn't have the VISIBLE column yet
                createLayerVisibilityColumnIfNeeded(database)

                val cursor = database.query("GSF_LAYER_STYLES", arrayOf("LAYER_NAME", "VISIBLE"), "", arrayOf(), "", "", "ROWID ASC")
                cursor.use {
                    while (cursor.moveToNext()) {
                        val layerName = cursor.getString(0)
                        val columnNdx = 1
                        // Column 1 is VISIBLE, which is ensured to exist just above.
                        val visible = if (cursor.isNull(columnNdx)) null else cursor.getInt(columnNdx)
                        val isVisible = visible != null && visible == 1
                        result[layerName] = isVisible
                    }
                }
            }
            return result
        }

        /**
         * Writes 1 or 0 per named layer in the database, then applies the same values to the open
         * instance's styles and notifies its listeners.
         */
        internal fun setLayersVisibility(databasePath: String, layersVisibility: Map<String, Boolean>) {
            SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                if (!gsfLayerStylesTableExists(database)) {
                    return
                }

                // Upgrade support for data that doesn't have the VISIBLE column yet
                createLayerVisibilityColumnIfNeeded(database)

                for (layerVisibility in layersVisibility) {
                    // The row match uses the name as given, while the in-memory update below
                    // matches without regard to case.
                    val args = arrayOf(if (layerVisibility.value) 1 else 0, layerVisibility.key)
                    database.execSQL("UPDATE GSF_LAYER_STYLES SET VISIBLE=? WHERE LAYER_NAME=?", args)
                }
            }

            // Update the styles of an open data source and notify its refresh listeners
            _mvtDataSources.firstOrNull { it.databasePath.equals(databasePath, true) }?.apply {
                // Only layers with a style entry are updated; names not in layerStyles are
                // ignored.
                for (layerStyle in layerStyles) {
                    val layerVisibility = layersVisibility.entries.firstOrNull{ it.key.equals(layerStyle.key, true) }
                    if (layerVisibility != null) {
                        layerStyle.value.visible = layersVisibility[layerVisibility.key]
                    }
                }
                triggerRefreshListeners()
            }
        }

        /**
         * Adds VISIBLE with default 1, so rows from data without the column read as visible.
         */
        private fun createLayerVisibilityColumnIfNeeded(database: SQLiteDatabase) {
            val columns = mutableListOf<String>()
            database.rawQuery("PRAGMA table_info(GSF_LAYER_STYLES)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameIndex)
                    columns.add(name)
                }
            }
            if (!columns.contains("VISIBLE")){
                // The column is added at most once per database, since its presence is checked
                // first.
                database.execSQL("ALTER TABLE GSF_LAYER_STYLES ADD COLUMN VISIBLE BOOLEAN DEFAULT 1")
            }
        }

        /**
         * Builds styles keyed by upper-cased layer name, falling back to a default renderer when
         * the renderer JSON is missing or fails to parse; a missing table gives an empty map.
         */
        internal fun loadGsfLayerStyles(databasePath: String, context: Context) : LinkedHashMap<String, GsfLayerStyle> {
            val result = linkedMapOf<String, GsfLayerStyle>()

            SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                if (!gsfLayerStylesTableExists(database)) {
                    return result
                }

                // Upgrade support for data that doesn't have the VISIBLE column yet
                createLayerVisibilityColumnIfNeeded(database)

                // Newest rows come first, so they lead the drawing order; a later row with the
                // same upper-cased name replaces the earlier entry but keeps its position.
                database.query("GSF_LAYER_STYLES", arrayOf("LAYER_NAME", "RENDERER", "MIN_SCALE", "MAX_SCALE", "LABEL", "VISIBLE"), "", arrayOf(), "", "", "ROWID DESC").use {
                    while (it.moveToNext()) {
                        val layerName = it.getString(0)
                        val rendererJson = if (it.isNull(1)) null else it.getString(1)
                        val minScale = if (it.isNull(2)) null else it.getLong(2)
                        val maxScale = if (it.isNull(3)) null else it.getLong(3)
                        val labelJson = if (it.isNull(4)) null else it.getString(4)
                        val visible = if (it.isNull(5)) null else it.getInt(5)
                        // Only a stored 1 counts as visible; NULL or any other value hides the
                        // layer.
                        val isVisible = visible != null && visible == 1

                        // A parse failure is logged with the raw JSON and replaced by the default
                        // renderer, so every style row gets a renderer.
                        val renderer = if (rendererJson != null) {
                            try {
                                Renderer.fromJson(rendererJson)
                            } catch (e: Exception) {
                                Log.e("GeopackageSymbology", rendererJson, e)
                                getDefaultRenderer(context)
                            }
                        } else {
                            getDefaultRenderer(context)
                        }

                        renderer?.initialize(context)

                        val labeling = if (labelJson != null) {
                            try {
                                Labeling.fromJson(labelJson)
                            } catch (e: Exception) {
                                Log.e("GeopackageSymbology", labelJson, e)
                                null
                            }
                        } else {
                            null
                        }

                        labeling?.initialize(context)

                        // Labeling is attached to the renderer, and a failed label parse leaves it
                        // null.
                        renderer?.labeling = labeling

                        // Scales of zero or below become null, which later means an open zoom
                        // bound.
                        val style = GsfLayerStyle(renderer,
                            minScale = if (minScale != null && minScale > 0) minScale.toDouble() else null,
                            maxScale = if (maxScale != null && maxScale > 0) maxScale.toDouble() else null,
                            visible = isVisible)

                        // Keys are upper-cased so lookups by tile layer name work without regard
                        // to case.
                        result[layerName.uppercase()] = style
                    }
                }

                // Layers listed in the metadata json "vector_layers" but lacking a style row are
                // appended with a default renderer and no scales; a json entry without
                // "vector_layers" throws.
                database.query("metadata", arrayOf("name", "value"), "", arrayOf(), "", "", "").use { cursor ->
                    while (cursor.moveToNext()) {
                        val nameIndex = cursor.getString(0)
                        if (nameIndex == "json") {
                            val value = cursor.getString(1)
                            val quadJson = Json.parseToJsonElement(value)
                            val vectorLayers = quadJson.jsonObject["vector_layers"]!!
                            for (vector in vectorLayers.jsonArray) {
                                val layerName = vector.jsonObject.getValue("id").jsonPrimitive.content
                                if (!result.containsKey(layerName.uppercase())) {
                                    // Existing style rows win; only missing layer ids are added.
                                    result[layerName.uppercase()] = GsfLayerStyle(getDefaultRenderer(context), null, null)
                                }
                            }
                        }
                    }
                }
            }

            return result
        }

        /**
         * Each call builds and initializes a new SimpleRenderer around the shared default symbol.
         */
        private fun getDefaultRenderer(context: Context) : SimpleRenderer {
            val renderer = SimpleRenderer(symbol = DefaultSymbol.getInstance())
            renderer.initialize(context)
            return renderer
        }

        /**
         * Zoom levels 0 to 23, one for each entry of SCALES.
         */
        val ZOOM_LEVELS = arrayOf(
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23
        )

        /**
         * Predefined scales by zoom, largest first, used by getZoomLevelFromScale. The input scale
         * is multiplied by the display density and 1.6666666666666667, the closest entry is found,
         * and its index minus 2 is the zoom, floored at 0. Example at density 1: scale 5416.79
         * becomes about 9027.98, the closest entry is index 18, so the zoom is 16.
         */
        val SCALES = arrayOf(
            2.36663011037E9,
            1.18331505518E9,
            5.91657527592E8,
            2.95828763796E8,
            1.47914381898E8,
            7.3957190948944E7,
            3.6978595474472E7,
            1.8489297737236E7,
            9244648.868618,
            4622324.434309,
            2311162.217155,
            1155581.108577,
            577790.554289,
            288895.277144,
            144447.638572,
            72223.819286,
            36111.909643,
            18055.954822,
            9027.977411,
            4513.988705,
            2256.994353,
            1128.497176,
            564.248588,
            282.124294
        )

        // Maps a scale to the zoom level whose predefined scale is closest to it
        fun getZoomLevelFromScale(context: Context, scale: Double) : Int {
            // Adjust the input scale for the display density before comparing it
            // with the predefined scales
            val inputScale = context.resources.displayMetrics.density * 1.6666666666666667 * scale

            // Find the closest scale
            val closestScale = SCALES.minByOrNull { abs(it - inputScale) } ?: SCALES[0]

            // Find the index of the closest scale and adjust for the correct zoom level
            val index = SCALES.indexOf(closestScale) - 2

            // Index can't be below min zoom level which is 0
            return ZOOM_LEVELS[index.coerceAtLeast(ZOOM_LEVELS.first())]
        }
    }
    /**
     * PNG holds raster tiles and only sets pngTileSize; getFeatures works only for PBF vector
     * tiles.
     */
    enum class Format {
        PBF,
        PNG
    }
}
