package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackageException
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.Geometry
import mil.nga.sf.GeometryCollection
import mil.nga.sf.GeometryType
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.MultiPoint
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * Renderer class should be used as the base class to create different renderers to apply variations to how
 * your geometries are drawn on the map.
 */
@Serializable
sealed class Renderer {
    /**
     * Every path-based shape is built into this one shared path, and each prepare step clears it
     * first. A path is therefore only valid until the next drawShape call on the same renderer,
     * and two drawShape calls must not run at once on one renderer.
     */
    private val _path = AndroidGraphicFactory.INSTANCE.createPath()

    /**
     * When null, all the drawLabel methods do nothing.
     */
    var labeling: Labeling? = null

    /**
     * This is half of the 40075016.686 m extent used in getXYPixels. Adding it shifts easting from
     * the range -half..+half into the range 0..full.
     */
    private val _halfCircumference = 20037508.343

    companion object {
        private val _symbolSerializer = object : JsonContentPolymorphicSerializer<Symbol>(Symbol::class)
        {
            override fun selectDeserializer(element: JsonElement): KSerializer<out Symbol> = Symbol.serializer()
        }

        val module = SerializersModule {
            // Registers SimpleLineSymbol as the fallback deserializer for Symbol when the type
            // name in the JSON is absent or not recognised.
            polymorphicDefaultDeserializer(Symbol::class) {
                SimpleLineSymbol.serializer()
            }
        }

        private val _jsonParser = Json {
            // Unknown JSON fields are skipped instead of failing the whole parse.
            ignoreUnknownKeys = true
            serializersModule = module
        }

        /**
         * Parse json and return the renderer
         *
         * @param rendererJson
         * @return Renderer, or null if the json is empty
         */
        @Throws(SerializationException::class)
        fun fromJson(rendererJson: String) : Renderer? {
            // Only a zero-length string yields null. Whitespace-only or malformed JSON reaches the
            // decoder and throws SerializationException.
            if (rendererJson.isEmpty()) return null

            return _jsonParser.decodeFromString<Renderer>(rendererJson)
        }
    }

    /**
     * Destroy the values properly.
     */
    abstract fun destroy()

    /**
     * Initialize renderer. Most renderers should not do anything during this call.
     *
     * @param context
     */
    abstract fun initialize(context: Context)

    /**
     * This renderer should return a copy of it's self, with the color inverted.
     *
     * @return Renderer with inverted color, if the renderer has color.
     */
    abstract fun getInvertedRenderer() : Renderer

    /**
     * Give the labeling class an opportunity to
     * draw the label for the specified point feature shape.
     *
     * @param canvas canvas
     * @param featureRow geopackage feature row
     * @param point point geometry
     * @param rotation rotation
     * @param transform geometry transform
     * @param boundingBox bounding box
     * @param tileWidth tile width
     * @param tileHeight tile height
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, point: Point, rotation: Double, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {
        labeling?.drawLabelIfNeeded(canvas, featureRow, point, rotation, transform, boundingBox, tileWidth, tileHeight)
    }

    /**
     * Give the labeling class an opportunity to
     * draw the label for the specified feature shape.
     *
     * @param canvas canvas
     * @param featureRow geopackage feature row
     * @param geometry geometry
     * @param rotation rotation
     * @param transform geometry transform
     * @param boundingBox bounding box
     * @param tileWidth tile width
     * @param tileHeight tile height
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, geometry: Geometry, rotation: Double, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {
        // The geometry, transform and bounding box are passed through unchanged. Where the label
        // goes is decided by the labeling.
        labeling?.drawLabelIfNeeded(canvas, featureRow, geometry, rotation, transform, boundingBox, tileWidth, tileHeight)
    }

    /**
     * Give the labeling class an opportunity to
     * draw the label for the feature at the given pixel position.
     *
     * @param canvas canvas
     * @param featureRow geopackage feature row
     * @param x x point
     * @param y y point
     * @param rotation Map rotation
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Int, y: Int, rotation: Double) {
        // This overload takes pixel positions that are already computed, so no projection is
        // applied here.
        labeling?.drawLabelIfNeeded(canvas, featureRow, x, y, rotation)
    }

    /**
     * Draw the label for the specified point feature shape.
     *
     * @param canvas canvas
     * @param label label to draw
     * @param x x point
     * @param y y point
     * @param mapRotation rotation
     */
    fun drawLabel(canvas: Canvas, label: String, x: Int, y: Int, mapRotation: Double) {
        labeling?.drawLabel(canvas, label, x, y, mapRotation)
    }

    /**
     * Draw the shape.
     *
     * @param origin
     * @param canvas
     * @param featureRow
     * @param geometry
     * @param mapRotation
     * @param zoomLevel
     * @param tileSize
     */
    fun drawShape(origin: org.mapsforge.core.model.Point, canvas: Canvas, featureRow: FeatureRow, geometry: Geometry, mapRotation: Double, zoomLevel: Byte, tileSize: Int) {
        when (geometry.geometryType) {
            GeometryType.POINT -> drawPoint(
                canvas,
                geometry as Point,
                zoomLevel,
                tileSize,
                origin,
                mapRotation,
                featureRow
            )
            // A circular string is drawn through its points as straight segments, not arcs.
            GeometryType.LINESTRING, GeometryType.CIRCULARSTRING -> {
                prepareLinePath(geometry, zoomLevel, tileSize, origin)
                drawPolyline(canvas, _path, featureRow)
            }
            GeometryType.POLYGON, GeometryType.TRIANGLE -> {
                preparePolygonPath(geometry, zoomLevel, tileSize, origin)
                drawPolygon(canvas, _path, featureRow, origin)
            }
            GeometryType.MULTIPOINT -> {
                val multiPoint = geometry as MultiPoint
                // Each point is drawn separately, so every point of a multipoint gets its own
                // marker.
                for (point in multiPoint.points) {
                    drawPoint(canvas, point, zoomLevel, tileSize, origin, mapRotation, featureRow)
                }
            }
            GeometryType.MULTILINESTRING -> {
                // All line strings go into one path and are drawn with a single call. Each line
                // starts with moveTo, so separate lines are not joined.
                prepareMultiLinePath(geometry, zoomLevel, tileSize, origin)
                drawPolyline(canvas, _path, featureRow)
            }
            GeometryType.MULTIPOLYGON -> {
                // All polygons of the multipolygon share one path and one drawPolygon call.
                prepareMultiPolygonPath(geometry, zoomLevel, tileSize, origin)
                drawPolygon(canvas, _path, featureRow, origin)
            }
            // Compound curves are accepted but draw nothing and get no label.
            GeometryType.COMPOUNDCURVE -> {}
            GeometryType.GEOMETRYCOLLECTION -> {
                val collection = geometry as GeometryCollection<*>
                // Recursion handles nested collections. Each member's path is drawn before the
                // next member clears the shared path.
                for (subGeometry in collection.geometries) {
                    drawShape(origin, canvas, featureRow, subGeometry, mapRotation, zoomLevel, tileSize)
                }
            }
            else -> throw GeoPackageException("Unsupported Geometry Type: " + geometry.geometryType.name)
        }
    }

    /**
     * Draw the shape.
     *
     * @param origin
     * @param canvas
     * @param attributes
     * @param geometry
     * @param mapRotation
     * @param zoomLevel
     * @param tileSize
     */
    fun drawShape(origin: org.mapsforge.core.model.Point, canvas: Canvas, attributes: Map<String, Any?>, geometry: Geometry, mapRotation: Double, zoomLevel: Byte, tileSize: Int) {
        when (geometry.geometryType) {
            GeometryType.POINT -> drawPoint(
                canvas,
                geometry as Point,
                zoomLevel,
                tileSize,
                origin,
                mapRotation,
                attributes
            )
            GeometryType.LINESTRING, GeometryType.CIRCULARSTRING -> {
                prepareLinePath(geometry, zoomLevel, tileSize, origin)
                drawPolyline(canvas, _path, attributes)
            }
            GeometryType.POLYGON, GeometryType.TRIANGLE -> {
                preparePolygonPath(geometry, zoomLevel, tileSize, origin)
                drawPolygon(canvas, _path, attributes, origin)
            }
            GeometryType.MULTIPOINT -> {
                val multiPoint = geometry as MultiPoint
                for (point in multiPoint.points) {
                    drawPoint(canvas, point, zoomLevel, tileSize, origin, mapRotation, attributes)
                }
            }
            GeometryType.MULTILINESTRING -> {
                prepareMultiLinePath(geometry, zoomLevel, tileSize, origin)
                drawPolyline(canvas, _path, attributes)
            }
            GeometryType.MULTIPOLYGON -> {
                prepareMultiPolygonPath(geometry, zoomLevel, tileSize, origin)
                drawPolygon(canvas, _path, attributes, origin)
            }
            GeometryType.COMPOUNDCURVE -> {}
            GeometryType.GEOMETRYCOLLECTION -> {
                val collection = geometry as GeometryCollection<*>
                for (subGeometry in collection.geometries) {
                    drawShape(origin, canvas, attributes, subGeometry, mapRotation, zoomLevel, tileSize)
                }
            }
            else -> throw GeoPackageException("Unsupported Geometry Type: " + geometry.geometryType.name)
        }
    }

    /**
     * Draw a point at the given pixel position
     *
     * @param x x pixel
     * @param y y pixel
     * @param mapRotation  map rotation to draw label
     * @param canvas canvas to draw on
     * @param featureRow  geopackage feature row
     */
    abstract fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, featureRow: FeatureRow): Boolean

    /**
     * Draw a point at the given pixel position
     *
     * @param x x pixel
     * @param y y pixel
     * @param mapRotation  map rotation to draw label
     * @param canvas canvas to draw on
     * @param attributes feature attributes
     */
    abstract fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, attributes: Map<String, Any?>?): Boolean

    /**
     * Draw a polyline path
     *
     * @param path   line path
     * @param canvas canvas to draw on
     * @param attributes feature attributes
     */
    abstract fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean

    /**
     * Draw a polyline path
     *
     * @param path   line path
     * @param canvas canvas to draw on
     * @param featureRow  geopackage feature row
     */
    abstract fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean

    /**
     * Draw a polygon path
     *
     * @param path   polygon path
     * @param canvas canvas to draw on
     * @param attributes feature attributes
     * @param origin origin point
     */
    abstract fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: org.mapsforge.core.model.Point): Boolean

    /**
     * Draw a polygon path
     *
     * @param path polygon path
     * @param canvas canvas to draw on
     * @param featureRow geopackage feature row
     * @param origin origin point
     */
    abstract fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: org.mapsforge.core.model.Point): Boolean

    /**
     * Get the offset to draw the point label
     *
     * @param featureRow geopackage feature row
     * @return offset distance or 0
     */
    abstract fun getPointLabelOffset(featureRow: FeatureRow): Int

    /**
     * Get the offset to draw the point label
     *
     * @param attributes
     * @return offset distance or 0
     */
    abstract fun getPointLabelOffset(attributes: Map<String, Any?>?): Int

    /**
     * Get the maximum distance to draw a the label from the center of the point marker
     *
     * @return distance or 0
     */
    abstract fun getMaxDrawOverlay() : Float

    private fun prepareMultiPolygonPath(geometry: Geometry, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        _path.clear()
        val multiPolygon = geometry as MultiPolygon
        for (polygon in multiPolygon.polygons) {
            addPolygon(_path, polygon, zoomLevel, tileSize, topLeftPoint)
        }
    }

    private fun prepareLinePath(geometry: Geometry, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        _path.clear()
        addLineString(_path, geometry as LineString, zoomLevel, tileSize, topLeftPoint)
    }

    private fun preparePolygonPath(geometry: Geometry, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        _path.clear()
        addPolygon(_path, geometry as Polygon, zoomLevel, tileSize, topLeftPoint)
    }

    private fun prepareMultiLinePath(geometry: Geometry, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        _path.clear()
        val multiPolyline = geometry as MultiLineString
        for (lineString in multiPolyline.lineStrings) {
            addLineString(_path, lineString, zoomLevel, tileSize, topLeftPoint)
        }
    }

    private fun drawPoint(canvas: Canvas, point: Point, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point, mapRotation: Double, featureRow: FeatureRow) {
        getXYPixels(point, zoomLevel, tileSize, topLeftPoint).let {
            // Pixel values are truncated toward zero, so -0.7 becomes 0 and 10.9 becomes 10.
            drawPoint(it.first.toInt(), it.second.toInt(), mapRotation, canvas, featureRow)
        }
    }

    private fun drawPoint(canvas: Canvas, point: Point, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point, mapRotation: Double, attributes: Map<String, Any?>?) {
        getXYPixels(point, zoomLevel, tileSize, topLeftPoint).let {
            drawPoint(it.first.toInt(), it.second.toInt(), mapRotation, canvas, attributes)
        }
    }

    private fun getMiddlePoint(lineString: LineString): Point? {
        val numPoints = lineString.numPoints()
        if (numPoints < 2) {
            return null
        }
        // For an even count the two points straddle the middle. For four points, indexes 2 and 1
        // are averaged. For an odd count, such as three points, indexes 1 and 0 are averaged, not
        // the true middle vertex.
        val middlePointIndex = numPoints / 2
        val point1: Point = lineString.getPoint(middlePointIndex)
        val point2: Point = lineString.getPoint(middlePointIndex - 1)
        val x = (point1.x + point2.x) / 2
        val y = (point1.y + point2.y) / 2
        return Point(x, y)
    }

    private fun drawPolyline(canvas: Canvas, path: org.mapsforge.core.graphics.Path, featureRow: FeatureRow) {
        drawPolyline(path, canvas, featureRow)
    }

    private fun drawPolyline(canvas: Canvas, path: org.mapsforge.core.graphics.Path, attributes: Map<String, Any?>?) {
        drawPolyline(path, canvas, attributes)
    }

    private fun drawPolygon(canvas: Canvas, path: org.mapsforge.core.graphics.Path, featureRow: FeatureRow, origin: org.mapsforge.core.model.Point) {
        drawPolygon(path, canvas, featureRow, origin)
    }

    private fun drawPolygon(canvas: Canvas, path: org.mapsforge.core.graphics.Path, attributes: Map<String, Any?>?, origin: org.mapsforge.core.model.Point) {
        drawPolygon(path, canvas, attributes, origin)
    }

    private fun addLineString(path: Path, lineString: LineString, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        val points = lineString.points
        // Line strings with fewer than two points add nothing to the path.
        if (points.size >= 2) {
            for ((i, point) in points.withIndex()) {
                val xyPoint = getXYPixels(point, zoomLevel, tileSize, topLeftPoint)
                val x = xyPoint.first
                val y = xyPoint.second
                if (i == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
        }
    }

    private fun addPolygon(path: Path, polygon: Polygon, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        val rings = polygon.rings
        // A polygon with no rings adds nothing.
        if (rings.isNotEmpty()) {
            val mainRingPoints = rings[0].points
            // Ring 0 is the outer ring. If it has fewer than two points, its holes are skipped as
            // well.
            if (mainRingPoints.size >= 2) {
                addRing(path, mainRingPoints, zoomLevel, tileSize, topLeftPoint)
                // Holes are added as further closed subpaths of the same path, after the outer
                // ring.
                for (i in 1 until rings.size) {
                    val holeRingPoints = rings[i].points
                    if (holeRingPoints.size >= 2) {
                        addRing(path, holeRingPoints, zoomLevel, tileSize, topLeftPoint)
                    }
                }
            }
        }
    }

    private fun addRing(path: Path, ringPoints: List<Point>, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point) {
        for ((i, ringPoint) in ringPoints.withIndex()) {
            val xyPoint = getXYPixels(ringPoint, zoomLevel, tileSize, topLeftPoint)
            val x = xyPoint.first
            val y = xyPoint.second
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // Closing the subpath joins the last point back to the first, so rings draw closed even
        // when the data omits the repeated end point.
        path.close()
    }

    /**
     * Converts Web Mercator metres to pixels relative to topLeftPoint, so point coordinates are
     * assumed to be in that projection. For example, at zoom 0 with 256-pixel tiles the map is 256
     * pixels wide, so metres (0, 0) map to (128, 128) before subtracting topLeftPoint, and x =
     * 20037508.343 maps to 256.
     */
    private fun getXYPixels(point: Point, zoomLevel: Byte, tileSize: Int, topLeftPoint: org.mapsforge.core.model.Point): Pair<Float, Float> {
        val mapSize = MercatorProjection.getMapSize(zoomLevel, tileSize.toInt())
        // 40075016.686 is the full Web Mercator extent (equatorial circumference) in meters
        val pointX = (point.x + _halfCircumference) / 40075016.686 * mapSize - topLeftPoint.x
        // Y is subtracted from the half circumference because northing grows upward while pixel
        // rows grow downward. For example, y = 20037508.343 maps to pixel row 0.
        val pointY = (_halfCircumference - point.y) / 40075016.686 * mapSize - topLeftPoint.y
        return Pair(pointX.toFloat(), pointY.toFloat())
    }

    abstract fun attributeNeeded(): String?
}
