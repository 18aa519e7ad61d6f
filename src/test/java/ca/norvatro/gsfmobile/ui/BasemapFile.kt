/*
 * Builds SQLite basemap files for tests. write stores one gzipped vector tile holding a line and a
 * square, and writeRaster stores a PNG at the same tile position. lon and lat turn tile units
 * inside tile (ZOOM, X, Y) into degrees with the Web Mercator tile formulas. tile, layer, geometry
 * and zigzag build the vector tile's protobuf that write stores.
 */
package ca.norvatro.gsfmobile.ui

import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import vector_tile.VectorTile

/**
 * Test data: a .basemap file as the map library reads it (SQLite with `metadata`, `tiles` and
 * GSF_LAYER_STYLES), holding one gzipped Mapbox vector tile at (ZOOM, X, Y) with a line in layer
 * "roads" and a square in layer "lakes", both given in tile units (extent 4096).
 */
object BasemapFile {
    const val ZOOM = 6
    const val X = 17
    const val Y = 22
    const val EXTENT = 4096
    val LINE = listOf(1000 to 1000, 1100 to 1000, 1100 to 1100)
    val SQUARE = listOf(1020 to 1020, 1080 to 1020, 1080 to 1080, 1020 to 1080)

    /**
     * Gives the longitude of a point tileUnitsX along tile X; at 0 it is 17/64 × 360 − 180 =
     * −84.375.
     */
    fun lon(tileUnitsX: Int) = (X + tileUnitsX / EXTENT.toDouble()) / (1 shl ZOOM) * 360.0 - 180.0
    fun lat(tileUnitsY: Int): Double {
        // This is the inverse Mercator step: 0.5·(eⁿ − e⁻ⁿ) is sinh(n), and the latitude is
        // atan(sinh(n)). Larger tileUnitsY values lie further south.
        val n = PI - 2.0 * PI * (Y + tileUnitsY / EXTENT.toDouble()) / (1 shl ZOOM)
        return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
    }

    fun write(file: File) {
        // Any earlier file is deleted first, so openOrCreateDatabase starts empty and CREATE TABLE
        // does not fail on existing tables.
        file.parentFile!!.mkdirs()
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("CREATE TABLE GSF_LAYER_STYLES (LAYER_NAME TEXT, RENDERER TEXT, MIN_SCALE INTEGER, MAX_SCALE INTEGER, LABEL TEXT, VISIBLE BOOLEAN)")
            // Bounds are west,south,east,north with a 10-unit margin around the line's 1000–1100
            // extent. South uses lat(1110) because y grows southwards.
            val bounds = "${lon(990)},${lat(1110)},${lon(1110)},${lat(990)}"
            for ((name, value) in listOf("format" to "pbf", "maxzoom" to "$ZOOM", "minzoom" to "$ZOOM", "bounds" to bounds))
                db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf(name, value))
            for (layer in listOf("lakes", "roads"))
                // Only the name and VISIBLE are set; the other style columns stay null.
                db.execSQL("INSERT INTO GSF_LAYER_STYLES (LAYER_NAME, VISIBLE) VALUES (?, 1)", arrayOf(layer))
            // rows are stored bottom-up (TMS)
            val row = (1 shl ZOOM) - 1 - Y
            // With ZOOM 6 and Y 22 the stored row is 64 − 1 − 22 = 41. The tile's protobuf bytes
            // are gzipped before they are stored.
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf<Any>(ZOOM, X, row, gzip(tile().toByteArray())))
        }
    }

    /** A raster tiles file: the same tile position holding a 256-pixel PNG. */
    fun writeRaster(file: File) {
        file.parentFile!!.mkdirs()
        file.delete()
        // A 256 × 256 RGB image with every pixel at its initial value, encoded as PNG in memory.
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // Unlike write, this stores no bounds row and no style table.
            for ((name, value) in listOf("format" to "png", "maxzoom" to "$ZOOM", "minzoom" to "$ZOOM"))
                db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf(name, value))
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf<Any>(ZOOM, X, (1 shl ZOOM) - 1 - Y, png))
        }
    }

    private fun tile(): VectorTile.Tile = VectorTile.Tile.newBuilder()
        .addLayers(layer("roads", VectorTile.Tile.GeomType.LINESTRING, geometry(LINE, close = false)))
        .addLayers(layer("lakes", VectorTile.Tile.GeomType.POLYGON, geometry(SQUARE, close = true)))
        .build()

    private fun layer(name: String, type: VectorTile.Tile.GeomType, geometry: List<Int>) =
        VectorTile.Tile.Layer.newBuilder().setVersion(2).setName(name).setExtent(EXTENT)
            .addFeatures(VectorTile.Tile.Feature.newBuilder().setId(1).setType(type).addAllGeometry(geometry))
            .build()

    /** MoveTo the first point, LineTo the others (deltas, zigzag), ClosePath for rings. */
    private fun geometry(points: List<Pair<Int, Int>>, close: Boolean): List<Int> {
        val out = mutableListOf<Int>()
        var cx = 0
        var cy = 0
        // Command integers are id | (count << 3). MoveTo with one point is 1 | 8 = 9, and for the
        // three-point line, LineTo with two points is 2 | 16 = 18.
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) out.add(1 or (1 shl 3))
            if (i == 1) out.add(2 or ((points.size - 1) shl 3))
            // Coordinates are deltas from the previous point, starting from 0,0. The line gives
            // 2000, 2000, then 200, 0, then 0, 200.
            out.add(zigzag(x - cx)); out.add(zigzag(y - cy))
            cx = x; cy = y
        }
        // ClosePath (id 7, count 1) ends the square's ring without repeating its first point.
        if (close) out.add(7 or (1 shl 3))
        return out
    }

    /**
     * Maps signed values to unsigned: 0 → 0, −1 → 1, 1 → 2, and the square's −60 step → 119.
     */
    private fun zigzag(n: Int) = (n shl 1) xor (n shr 31)

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
