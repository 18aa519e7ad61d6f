/*
 * Converts, measures and tests geometries from the simple-features library. It moves them between
 * WGS84 and Web Mercator, writes them as x/y-style JSON or Esri shape bytes and reads the JSON
 * back, and computes areas, lengths, geodesic distances and label points. All functions sit in the
 * companion object and share one cached projection, two cached transforms and a 1e8 scale. That
 * scale turns double coordinates into the integer coordinates used by the Clipper2 buffer and
 * union code. Bounding-box tests use a hand-written segment test and Sutherland–Hodgman clipping,
 * while polygon tests and buffering go through Clipper2. Buffering expects Web Mercator input and
 * gets its metre scale by moving the centroid through WGS84.
 */
package ca.norvatro.gsfmap

import clipper2.Clipper
import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.InternalClipper
import clipper2.core.Path64
import clipper2.core.PathD
import clipper2.core.Paths64
import clipper2.core.PathsD
import clipper2.core.Point64
import clipper2.core.PointD
import clipper2.engine.ClipperD
import clipper2.engine.PointInPolygonResult
import clipper2.offset.ClipperOffset
import clipper2.offset.EndType
import clipper2.offset.JoinType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mil.nga.geopackage.BoundingBox
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.GeometryEnvelope
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.MultiPoint
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.model.LatLong

/**
 * All members sit in the companion object, so callers use them as Geometry.name without creating
 * an instance.
 */
class Geometry {
    companion object {
        /**
         * Built once from EPSG 3857 and handed out through webMercatorProjection.
         */
        private val WebMercatorProjection = ProjectionFactory.getProjection(3857)
        /**
         * Transforms from EPSG 4326 to 3857 and back, created once when the companion is
         * initialised. Every conversion function below reuses them, including the buffer distance
         * helper.
         */
        private val _wgs84ToWebMercatorTransformation = GeometryTransform.create(4326, 3857)
        private val _webMercatorToWgs84Transformation = GeometryTransform.create(3857, 4326)

        /**
         * Multiplied by the scaled buffer distance to give the ClipperOffset arc tolerance, so
         * round joins stay within 1% of the buffer distance of a true arc.
         */
        private const val MAX_BUFFER_LOF = 0.01
        /**
         * Coordinates are multiplied by 1e8 before being rounded to Clipper integer points and
         * divided by it afterwards, keeping eight decimal places. For example, a longitude of
         * 12.345678912 becomes 1234567891. Web Mercator values of about 2e7 m become 2e15, well
         * inside the Long range.
         */
        private val POINTD_TO_POINT64_SCALE: Double = 10.0.pow(8.0)

        /**
         * Lenient parser used only by fromGeoJSON: extra keys in the input are skipped instead of
         * failing the decode. The encoders use the default Json instance.
         */
        private val _jsonParser = Json { ignoreUnknownKeys = true }

        val webMercatorProjection: Projection
            get() = WebMercatorProjection

        fun wgs84ToWebMercator(geometry: mil.nga.sf.Geometry) =
            _wgs84ToWebMercatorTransformation.transform(geometry)

        fun webMercatorToWgs84(geometry: mil.nga.sf.Geometry) =
            _webMercatorToWgs84Transformation.transform(geometry)

        fun wgs84ToWebMercator(point: Point) =
            _wgs84ToWebMercatorTransformation.transform(point)

        fun wgs84ToWebMercator(lineString: LineString) =
            _wgs84ToWebMercatorTransformation.transform(lineString)

        fun wgs84ToWebMercator(polygon: Polygon) =
            _wgs84ToWebMercatorTransformation.transform(polygon)

        fun webMercatorToWgs84(point: Point) =
            _webMercatorToWgs84Transformation.transform(point)

        fun webMercatorToWgs84(lineString: LineString) =
            _webMercatorToWgs84Transformation.transform(lineString)

        fun webMercatorToWgs84(polygon: Polygon) =
            _webMercatorToWgs84Transformation.transform(polygon)

        /**
         * Uses the bounding box's own transform method with the shared transform, giving the box
         * in Web Mercator units.
         */
        fun wgs84ToWebMercator(boundingBox: BoundingBox) =
            boundingBox.transform(_wgs84ToWebMercatorTransformation)

        /**
         * Reorders the fields because the mapsforge box takes latitude before longitude. A
         * GeoPackage box with lon -80..-79 and lat 43..44 becomes mapsforge (43, -80, 44, -79).
         */
        fun toMapBoundingBox(boundingBox: BoundingBox)
                = with(boundingBox) { org.mapsforge.core.model.BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude) }

        /**
         * Reverse of toMapBoundingBox: the GeoPackage constructor takes longitude first, so
         * (minLat 43, minLon -80, maxLat 44, maxLon -79) becomes BoundingBox(-80, 43, -79, 44).
         */
        fun toGeopackageBoundingBox(boundingBox: org.mapsforge.core.model.BoundingBox)
            = with(boundingBox) { BoundingBox(minLongitude, minLatitude, maxLongitude, maxLatitude) }

        /**
         * Inclusive on all four edges, so a point exactly on the border counts as contained. Min
         * and max are compared as plain numbers.
         */
        fun contains(boundingBox: BoundingBox, latitude: Double, longitude: Double) = with(boundingBox) {
            minLatitude <= latitude && maxLatitude >= latitude
                    && minLongitude <= longitude && maxLongitude >= longitude }

        /**
         * Dispatches on the runtime type to the overloads below. Any type other than Point,
         * LineString or Polygon, multi-geometries included, throws UnsupportedOperationException
         * naming the geometry type.
         */
        fun toGeoJSON(geometry: mil.nga.sf.Geometry): String =
            when (geometry) {
                is Point -> { toGeoJSON(geometry) }
                is LineString -> { toGeoJSON(geometry) }
                is Polygon -> { toGeoJSON(geometry) }
                else -> { throw UnsupportedOperationException(geometry.geometryType.toString()) }
            }

        /**
         * Writes an object with x and y fields, such as {"x":1.5,"y":2.0}, which the POINT branch
         * of fromGeoJSON reads back.
         */
        fun toGeoJSON(point: Point): String {
            return Json.encodeToString(GeoJSONPoint(point.x, point.y))
        }

        /**
         * Wraps the single line in a one-element paths array with each vertex as [x, y], matching
         * what the POLYLINE branch of fromGeoJSON reads.
         */
        fun toGeoJSON(lineString: LineString): String {
            return Json.encodeToString(GeoJSONLineString(listOf(lineString.points.map { listOf(it.x, it.y) })))
        }

        /**
         * Writes the exterior ring first in rings, then the holes in index order. Only x and y are
         * copied, so any z or m values are dropped.
         */
        fun toGeoJSON(polygon: Polygon): String {
            val rings = mutableListOf<List<List<Double>>>()
            rings.add((polygon.exteriorRing as LineString).points.map { listOf(it.x, it.y) })
            for (i in 0 until polygon.numInteriorRings())
                rings.add((polygon.getInteriorRing(i) as LineString).points.map { listOf(it.x, it.y) })
            return Json.encodeToString(GeoJSONPolygon(rings))
        }

        /**
         * Same dispatch as toGeoJSON but producing shape-record bytes; other geometry types throw.
         */
        fun toEsriShape(geometry: mil.nga.sf.Geometry): ByteArray =
            when (geometry) {
                is Point -> { toEsriShape(geometry) }
                is LineString -> { toEsriShape(geometry) }
                is Polygon -> { toEsriShape(geometry) }
                else -> { throw UnsupportedOperationException(geometry.geometryType.toString()) }
            }

        /**
         * Fixed 20-byte little-endian record: a 4-byte type followed by two 8-byte doubles, with
         * no bounding box.
         */
        fun toEsriShape(point: Point): ByteArray {
            val shape = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            shape.putInt(1) // 4 byte integer - Shape type
            shape.putDouble(point.x) // 8 byte double - x
            shape.putDouble(point.y) // 8 byte double - y
            return shape.array()
        }

        /**
         * Writes the type, bounding box, part count, point count and a single part index, then the
         * x/y pairs. A 3-point line gives 48 + 16 * 3 = 96 bytes. An empty point list throws
         * NoSuchElementException from minOf before anything is written.
         */
        fun toEsriShape(lineString: LineString): ByteArray {
            val points = lineString.points
            val numPoints = points.size
            val xmin = points.minOf { it.x }
            val ymin = points.minOf { it.y }
            val xmax = points.maxOf { it.x }
            val ymax = points.maxOf { it.y }

            // 48 bytes header info plus 16 bytes per point
            val shape = ByteBuffer.allocate(48 + 16 * numPoints).order(ByteOrder.LITTLE_ENDIAN)
            shape.putInt(3) // 4 byte integer - Shape type
            shape.putDouble(xmin) // 8 byte double - xmin
            shape.putDouble(ymin) // 8 byte double - ymin
            shape.putDouble(xmax) // 8 byte double - xmax
            shape.putDouble(ymax) // 8 byte double - ymax
            shape.putInt(1) // 4 byte integer - NumParts (always 1 for non-multi shapes)
            shape.putInt(numPoints) // 4 byte integer - NumPoints
            shape.putInt(0) // 4 byte integer - index of start of point information in NmPoints (always 0 for non-multi shapes
            points.forEach {
                shape.putDouble(it.x)
                shape.putDouble(it.y)
            }
            return shape.array()
        }

        /**
         * Same layout as the line string record with shape type 5. Only the exterior ring is
         * written, exactly as stored, so holes are not part of the bytes.
         */
        fun toEsriShape(polygon: Polygon): ByteArray {
            val points = (polygon.exteriorRing as LineString).points
            val numPoints = points.size
            val xmin = points.minOf { it.x }
            val ymin = points.minOf { it.y }
            val xmax = points.maxOf { it.x }
            val ymax = points.maxOf { it.y }

            val shape = ByteBuffer.allocate(48 + 16 * numPoints).order(ByteOrder.LITTLE_ENDIAN)
            shape.putInt(5) // 4 byte integer - Shape type
            shape.putDouble(xmin) // 8 byte double - xmin
            shape.putDouble(ymin) // 8 byte double - ymin
            shape.putDouble(xmax) // 8 byte double - xmax
            shape.putDouble(ymax) // 8 byte double - ymax
            shape.putInt(1) // 4 byte integer - NumParts (always 1 for non-multi shapes)
            shape.putInt(numPoints) // 4 byte integer - NumPoints
            shape.putInt(0) // 4 byte integer - index of start of point information in NmPoints (always 0 for non-multi shapes
            points.forEach {
                shape.putDouble(it.x)
                shape.putDouble(it.y)
            }
            return shape.array()
        }

        /**
         * Reads the geometry's envelope and reorders it into Extent's minX, maxX, minY, maxY
         * argument order.
         */
        fun getExtent(geometry: mil.nga.sf.Geometry): Extent {
            val envelope = geometry.envelope
            return Extent(envelope.minX, envelope.maxX, envelope.minY, envelope.maxY)
        }

        /**
         * The type names are upper-case literals and must match exactly; any other name yields
         * null. Each coordinate list supplies x from index 0 and y from index 1, so extra entries
         * are ignored and a list shorter than two throws.
         */
        fun fromGeoJSON(geometryType: String, geometryJson: String): mil.nga.sf.Geometry? =
            when(geometryType) {
                "POINT" -> {
                    val point = _jsonParser.decodeFromString<GeoJSONPoint>(geometryJson)
                    Point(point.x, point.y)
                }
                "POLYGON" -> {
                    val polygon = _jsonParser.decodeFromString<GeoJSONPolygon>(geometryJson)
                    // Every ring becomes a LineString; the first becomes the exterior and the rest
                    // holes.
                    Polygon(polygon.rings.map { ring -> LineString(ring.map { Point(it[0], it[1]) }) })
                }
                "POLYLINE" -> {
                    val polyline = _jsonParser.decodeFromString<GeoJSONLineString>(geometryJson)
                    // Only the first path is read and any further paths are dropped. An empty
                    // paths array throws NoSuchElementException.
                    LineString(polyline.paths.first().map { Point(it[0], it[1]) })
                }
                else -> null
            }

        /**
         * Returns the area in hectares enclosed by the ring on a sphere, reading x as longitude
         * and y as latitude in degrees. Each vertex is put into polar coordinates centred on
         * latitude 0, longitude 0. Each edge then adds the area of a cap sector swept between two
         * bearings, and the sum becomes a fraction of the sphere. The direction of the ring only
         * affects the sign, which abs removes.
         */
        fun areaInHA(points: List<Point>) : Double {
            var signedArea = 0.0
            var start_phi = 0.0
            var start_lambda = 0.0
            var last_phi = 0.0
            var last_lambda = 0.0

            for (i in points.indices) {
                // a, b and c are the haversine terms for the great-circle angle between the vertex
                // and latitude 0, longitude 0; h is the haversine half-chord on the unit sphere.
                val a = sin(points[i].y * PI / 180 / 2)
                val b = sin(points[i].x * PI / 180 / 2)
                val c = cos(points[i].y * PI / 180)
                val h = sqrt(a.pow(2) + c * b.pow(2))

                // R is that great-circle angle in radians: 0 at the origin and PI / 2 at either
                // pole, where a² = 0.5 and c = 0 give h = 0.707.
                val R = atan2(h, sqrt(1 - a.pow(2) - c * b.pow(2))) * 2

                // lambda is the bearing from the origin to the vertex. Latitudes at or beyond ±90
                // are pinned to 0 and PI.
                val lambda = if (points[i].y >= 90) 0.0
                    else if (points[i].y <= -90) PI
                    else atan2(cos(points[i].y * PI / 180) * sin(points[i].x * PI / 180), sin(points[i].y * PI / 180)) % (2 * PI)

                // The first vertex is remembered so the closing edge back to it can be added after
                // the loop.
                if (i == 0) {
                    start_phi = R
                    start_lambda = lambda
                }

                // Every vertex after the first closes an edge from the previous one. The term uses
                // the cap at the mean of the two angles, times the wrapped bearing change.
                if (i > 0 && i < points.size) {
                    val delta_lamba = lambda - last_lambda
                    val delta_lambdaAbs = abs(delta_lamba)

                    // s is 1 - cos of the mid angle, the unit-sphere cap area per radian of
                    // bearing. It is multiplied by PI because t3 below measures the bearing change
                    // in units of PI.
                    val s = (1 - cos(last_phi + (R - last_phi) / 2)) * PI

                    // t1 to t3 wrap the bearing change the short way round, in units of PI. A step
                    // of 1.5 PI gives t1 = 1.5, t2 = ceil(0.25) * 2 = 2 and t3 = -0.5, a quarter
                    // turn back. A step of 0.5 PI gives t2 = 0 and t3 = 0.5.
                    val t1 = delta_lambdaAbs / PI
                    val t2 = ceil((t1 - 1) / 2) * 2
                    val t3 = t1 - t2

                    val p = t3 * delta_lamba.sign
                    signedArea += (s * p)
                }
                last_phi = R
                last_lambda = lambda
            }

            // Closing edge from the last vertex back to the first, using the same mid-angle cap
            // term with the bearing difference taken directly.
            signedArea += ((1 - cos(last_phi + (start_phi - last_phi) / 2)) * (start_lambda - last_lambda))
            // Dividing by 4 * PI, the area of the unit sphere, gives a fraction of the whole
            // surface.
            val computedArea = abs(signedArea) / 4 / PI

            // The fraction is capped at its complement, so the smaller of the two regions the ring
            // splits the sphere into is returned; 0.7 becomes 0.3.
            val finalArea = computedArea.coerceAtMost(1 - abs(signedArea) / 4 / PI)
            // fraction of the earth's surface in square meters, converted to hectares
            return finalArea * 5.10072E14 / 10000
        }

        /**
         * Sums the Vincenty distances in metres between consecutive vertices using mapsforge;
         * fewer than two points give 0. LatLong takes latitude first, so y is passed before x.
         */
        fun length(points: List<Point>): Double {
            if (points.size < 2)
                return 0.0

            return points
                .map { m -> LatLong(m.y, m.x) }
                .zipWithNext { a, b -> a.vincentyDistance(b) }
                .sum()
        }

        /**
         * Signed planar area, with the edge from the last vertex back to the first added
         * explicitly; counter-clockwise rings are positive. For (0,0), (1,0), (1,1), (0,1) the
         * terms are 0, 1 and 1, plus a closing 0, giving 2 / 2 = 1. A ring that already repeats
         * its first point adds 0 for the closing term. An empty list throws because n is -1.
         */
        fun shoelaceArea(points: List<Point>): Double {
            var area = 0.0
            val n = points.size - 1
            for (i in 0 until n) {
                val lat1 = points[i].x
                val lng1 = points[i].y
                val lat2 = points[i + 1].x
                val lng2 = points[i + 1].y
                area += (lat1 * lng2 - lat2 * lng1)
            }
            area += (points[n].x * points[0].y - points[0].x * points[n].y)
            return area / 2.0
        }

        /**
         * Dispatches on the runtime type; multi-geometries return true as soon as one member
         * overlaps. Any other type, MultiPoint among them, gives false.
         */
        fun intersects(geometry: mil.nga.sf.Geometry, boundingBox: BoundingBox): Boolean {
            when (geometry) {
                is Point -> {
                    return intersects(geometry, boundingBox)
                }
                is LineString -> {
                    return intersects(geometry, boundingBox)
                }
                is MultiLineString -> {
                    for (lineString in geometry.lineStrings) {
                        if (intersects(lineString, boundingBox))
                            return true
                    }
                    return false
                }
                is Polygon -> {
                    return intersects(geometry, boundingBox)
                }
                is MultiPolygon -> {
                    for (polygon in geometry.polygons) {
                        if (intersects(polygon, boundingBox))
                            return true
                    }
                    return false
                }
            }
            return false
        }

        /**
         * The box check takes latitude before longitude, so the point's y is passed before x.
         */
        fun intersects(point: Point, boundingBox: BoundingBox): Boolean {
            return contains(boundingBox, point.y, point.x)
        }

        /**
         * Clips a copy of the exterior ring against the box with Sutherland–Hodgman; if nothing
         * survives, the polygon and box are disjoint. The corner list starts at (minLongitude,
         * maxLatitude) and runs clockwise with y up, the order clip needs for its inside test.
         */
        fun intersects(polygon: Polygon, boundingBox: BoundingBox): Boolean {
            val tr = Point(boundingBox.minLongitude, boundingBox.maxLatitude)
            val tl = Point(boundingBox.maxLongitude, boundingBox.maxLatitude)
            val bl = Point(boundingBox.maxLongitude, boundingBox.minLatitude)
            val br = Point(boundingBox.minLongitude, boundingBox.minLatitude)

            var points = (polygon.exteriorRing as LineString).points.toMutableList()
            // suthHodgClip rewrites the list in place, which is why a mutable copy of the ring is
            // made first.
            suthHodgClip(points, listOf(tr, tl, bl, br))
            if (points.isEmpty())
                return false

            for (i in 0 until polygon.numInteriorRings()) {
                val interiorRing = polygon.getInteriorRing(i)
                points = (polygon.getInteriorRing(i) as LineString).points.toMutableList()
                suthHodgClip(points, listOf(tr, tl, bl, br))
                if (points.isNotEmpty()) {
                    if (!intersects(interiorRing, boundingBox)) {
                        return false
                    }
                }
            }

            return true
        }

        /**
         * If the line's envelope lies inside the box, the whole line does. Otherwise the result is
         * true only when some segment crosses or touches one of the box's four edges.
         */
        fun intersects(lineString: LineString, boundingBox: BoundingBox): Boolean {
            val envelope = lineString.envelope
            if (boundingBox.contains(toBoundingBox(envelope)))
                return true

            val tr = Point(boundingBox.minLongitude, boundingBox.maxLatitude)
            val tl = Point(boundingBox.maxLongitude, boundingBox.maxLatitude)
            val bl = Point(boundingBox.maxLongitude, boundingBox.minLatitude)
            val br = Point(boundingBox.minLongitude, boundingBox.minLatitude)

            // With fewer than two points the range is empty, so only the envelope test can return
            // true.
            for (i in 0 until lineString.points.size - 1) {
                val a = lineString.points[i]
                val b = lineString.points[i + 1]
                if (linesIntersect(a.x, a.y, b.x, b.y, tr.x, tr.y, tl.x, tl.y))
                    return true
                if (linesIntersect(a.x, a.y, b.x, b.y, tl.x, tl.y, bl.x, bl.y))
                    return true
                if (linesIntersect(a.x, a.y, b.x, b.y, bl.x, bl.y, br.x, br.y))
                    return true
                if (linesIntersect(a.x, a.y, b.x, b.y, br.x, br.y, tr.x, tr.y))
                    return true
            }
            return false
        }

        /**
         * Parametric segment test with alpha and beta as positions along each segment, both scaled
         * by denom. Both must lie in [0, denom], or [denom, 0] when denom is negative, so the
         * crossing lies on both segments. The bounds are inclusive, so touching at an endpoint
         * counts.
         */
        private fun linesIntersect(
            x1: Double,
            y1: Double,
            x2: Double,
            y2: Double,
            x3: Double,
            y3: Double,
            x4: Double,
            y4: Double
        ): Boolean {

            // a segment of zero length never intersects
            if (x1 == x2 && y1 == y2 || x3 == x4 && y3 == y4)
                return false

            val ax = x2 - x1
            val ay = y2 - y1
            val bx = x3 - x4
            val by = y3 - y4
            val cx = x1 - x3
            val cy = y1 - y3

            // For (0,0)-(2,2) against (0,2)-(2,0): denom = -8, alphaNumerator = -4 and
            // betaNumerator = -4, both within [-8, 0]. The crossing is at alpha = 0.5, the
            // midpoint of each segment.
            val alphaNumerator = by * cx - bx * cy
            val denom = bx * ay - by * ax

            //  is the intersection along both segments
            if (denom > 0.0) {
                if (alphaNumerator < 0.0 || alphaNumerator > denom)
                    return false
            } else if (denom < 0.0) {
                if (alphaNumerator > 0.0 || alphaNumerator < denom)
                    return false
            }

            val betaNumerator = ax * cy - ay * cx
            if (denom > 0.0) {
                if (betaNumerator < 0.0 || betaNumerator > denom)
                    return false
            } else if (denom < 0.0) {
                if (betaNumerator > 0.0 || betaNumerator < denom)
                    return false
            }

            //  parallel segments only intersect when they are collinear and overlap
            if (denom == 0.0) {
                // Collinearity is checked by the doubled triangle area of the first three points
                // being exactly 0.0. The x ranges and then the y ranges of the two segments must
                // also overlap.
                return (y2 - y3) * x1 + (y3 - y1) * x2 + (y1 - y2) * x3 == 0.0 &&
                        (x1 >= x3 && x1 <= x4 || x1 <= x3 && x1 >= x4 || x2 >= x3 && x2 <= x4 ||
                                x2 <= x3 && x2 >= x4 || x3 >= x1 && x3 <= x2 || x3 <= x1 && x3 >= x2) &&
                        (y1 >= y3 && y1 <= y4 || y1 <= y3 && y1 >= y4 || y2 >= y3 && y2 <= y4 ||
                                y2 <= y3 && y2 >= y4 || y3 >= y1 && y3 <= y2 || y3 <= y1 && y3 >= y2)
            }

            return true
        }

        /**
         * Clips the ring against each directed edge of the clip polygon in turn, wrapping from the
         * last corner back to the first and rewriting poly_points after each edge. The clip
         * polygon must be convex and listed clockwise with y up for clip's inside test to hold.
         */
        private fun suthHodgClip(poly_points: MutableList<Point>, clipper_points: List<Point>) {
            val clipper_size = clipper_points.size

            for (i in 0 until clipper_size) {
                val next = (i + 1) % clipper_points.size
                clip(poly_points, clipper_points[i].x, clipper_points[i].y, clipper_points[next].x,
                    clipper_points[next].y)
            }
        }

        /**
         * One Sutherland–Hodgman pass over a single clip edge. Each vertex pair (i, k) emits zero,
         * one or two points depending on its sides, and the output replaces the input. A point is
         * inside only when its cross product is strictly negative, right of the directed edge, so
         * points on the edge count as outside. For edge (0,10) to (10,10), the point (5,5) gives
         * 10 * (5 - 10) = -50, inside.
         */
        private fun clip(poly_points: MutableList<Point>, x1: Double, y1: Double,
                         x2: Double, y2: Double) {
            val new_points = mutableListOf<Point>()
            val poly_size = poly_points.size

            for (i in 0 until poly_size) {
                // k wraps to 0 for the last vertex, so the ring's closing edge is clipped whether
                // or not the ring repeats its first point.
                val k = (i + 1) % poly_size
                val ix = poly_points[i].x; val iy = poly_points[i].y
                val kx = poly_points[k].x; val ky = poly_points[k].y
                // Calculate position of first point w.r.t. clipper line
                val i_pos = (x2 - x1) * (iy - y1) - (y2 - y1) * (ix - x1)
                // Calculate position of second point w.r.t. clipper line
                val k_pos = (x2 - x1) * (ky - y1) - (y2 - y1) * (kx - x1)

                // Case 1 : When both points are inside
                if (i_pos < 0  && k_pos < 0) {
                    //Only second point is added
                    new_points.add(Point(kx, ky))
                } else if (i_pos >= 0  && k_pos < 0) {
                    // Point of intersection with edge
                    // and the second point is added
                    new_points.add(Point(x_intersect(x1, y1, x2, y2, ix, iy, kx, ky), y_intersect(x1, y1, x2, y2, ix, iy, kx, ky)))
                    new_points.add(Point(kx, ky))
                } else if (i_pos < 0  && k_pos >= 0) {
                    // Only point of intersection with edge is added
                    new_points.add(Point(x_intersect(x1, y1, x2, y2, ix, iy, kx, ky), y_intersect(x1, y1, x2, y2, ix, iy, kx, ky)))
                }
            }
            // Writes the result back into the caller's list; once it is empty, later passes
            // produce nothing.
            poly_points.clear()
            poly_points.addAll(new_points)
        }

        /**
         * x of the crossing of the infinite lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), by
         * the determinant formula; den is zero for parallel lines. clip calls it only when the two
         * vertices lie on different sides of the edge, so the lines are not parallel there.
         */
        private fun x_intersect(x1: Double, y1: Double, x2: Double, y2: Double,
                                x3: Double, y3: Double, x4: Double, y4: Double): Double
        {
            val num = (x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)
            val den = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
            return num / den
        }

        /**
         * Same determinant as x_intersect with y differences in the numerator; the shared den
         * gives the same crossing point.
         */
        private fun y_intersect(x1: Double, y1: Double, x2: Double, y2: Double,
                                x3: Double, y3: Double, x4: Double, y4: Double): Double
        {
            val num = (x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)
            val den = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
            return num / den
        }

        private enum class Position {
            Right,
            Left,
            Top,
            Bottom
        }

        private fun org.mapsforge.core.model.BoundingBox.isInside(pt: Point, nPos: Position): Boolean {
            return when (nPos) {
                Position.Left -> {
                    pt.x > minLongitude
                }
                Position.Right -> {
                    pt.x < maxLongitude
                }
                Position.Bottom -> {
                    pt.y < maxLatitude
                }
                Position.Top -> {
                    pt.y > minLatitude
                }
            }
        }

        private fun solveIntersection(pt1: Point, pt2: Point, pos: Position,
                                      boundingBox: org.mapsforge.core.model.BoundingBox): Point? {

            val a = when (pos) {
            Position.Left -> { -(pt1.x - boundingBox.minLongitude) * (boundingBox.maxLatitude - boundingBox.minLatitude) }
            Position.Right -> { -(pt1.x - boundingBox.maxLongitude) * (boundingBox.maxLatitude - boundingBox.minLatitude) }
            Position.Bottom -> { (pt1.y - boundingBox.minLatitude) * (boundingBox.maxLongitude - boundingBox.minLongitude) }
            Position.Top -> { (pt1.y - boundingBox.maxLatitude) * (boundingBox.maxLongitude - boundingBox.minLongitude) }
            }
            val b = when (pos) {
                Position.Left -> { (pt2.x - pt1.x) }
                Position.Right -> { (pt2.x - pt1.x) }
                Position.Bottom ->  { -(pt2.y - pt1.y) }
                Position.Top ->  { -(pt2.y - pt1.y) }
            }
            val c = when (pos) {
                Position.Left -> { (boundingBox.maxLatitude - boundingBox.minLatitude) }
                Position.Right -> { (boundingBox.maxLatitude - boundingBox.minLatitude) }
                Position.Bottom -> { (boundingBox.maxLongitude - boundingBox.minLongitude) }
                Position.Top -> { (boundingBox.maxLongitude - boundingBox.minLongitude) }
            }

            val q = b * c
            if (abs(q) > 1E-16 && abs(a) > 1E-16) {
                var t : Double = a / q
                val ptInter = Point()
                ptInter.x = pt1.x + t * (pt2.x - pt1.x)
                ptInter.y = pt1.y + t * (pt2.y - pt1.y)
                return ptInter
            }
            return null
        }

        /**
         * Collects the exterior ring and then each hole as plain point lists; the list overload
         * treats index 0 as the outline.
         */
        fun getLabelPoint(polygon: Polygon): Point {
            val rings = mutableListOf<List<Point>>()
            rings.add((polygon.exteriorRing as LineString).points)
            for (i in 0 until polygon.numInteriorRings()) {
                rings.add((polygon.getInteriorRing(i) as LineString).points)
            }
            return getLabelPoint(rings)
        }

        /**
         * Searches for the interior point farthest from every ring edge, to within precision. The
         * first ring's bounding box is covered with square cells whose side is the shorter box
         * side. Each cell holds its centre distance d and an upper bound max, and is split into
         * four only while max beats the best distance by more than precision. The centroid and box
         * centre seed the best cell, and the search ends when the queue is empty.
         */
        fun getLabelPoint(polygon: List<List<Point>>): Point {
            // precision is in coordinate units, so it means 5 metres for Web Mercator input but 5
            // degrees for WGS84 input.
            val precision = 5.0
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            for (point in polygon[0]) {
                minX = minOf(minX, point.x)
                minY = minOf(minY, point.y)
                maxX = max(maxX, point.x)
                maxY = maxOf(maxY, point.y)
            }
            val width = maxX - minX
            val height = maxY - minY
            // A box 100 wide and 40 high gives cellSize 40 and h 20. The first row then holds
            // cells centred at minX + 20, minX + 60 and minX + 100, all at minY + 20.
            val cellSize = minOf(width, height)
            var h = cellSize / 2.0

            // A zero-width or zero-height ring has no interior to search, so its minimum corner is
            // returned at once.
            if (cellSize == 0.0)
                return Point(minX, minY)

            // a priority queue of cells in order of their "potential" (max distance to polygon)
            val cellQueue: PriorityQueue<Cell> = PriorityQueue<Cell>(compareBy { it.max })
            var x = minX
            while (x < maxX) {
                var y = minY
                while (y < maxY) {
                    cellQueue.add(Cell(x + h, y + h, h, polygon))
                    y += cellSize
                }
                x += cellSize
            }

            // take centroid as the first best guess
            var bestCell = getCentroidCell(polygon)

            // special case for rectangular polygons
            val bboxCell = Cell(minX + width / 2, minY + height / 2, 0.0, polygon)
            // The box centre has h = 0 and is never queued; it is only compared once as a
            // candidate.
            if (bboxCell.d > bestCell.d)
                bestCell = bboxCell

            while (!cellQueue.isEmpty()) {
                // take the next cell from the queue
                val cell = cellQueue.poll()

                // update the best cell if we've found a better one
                if (cell.d > bestCell.d)
                    bestCell = cell

                // do not drill down further if there's no chance of a better solution
                if (cell.max - bestCell.d <= precision)
                    continue

                // split the cell into four cells
                h = cell.h / 2
                // Each child has half the parent's half-size and sits on one quadrant of it. A
                // polled cell never beats bestCell after the update above, so max - bestCell.d is
                // at most h * sqrt(2). Every branch stops once that drops to precision or below.
                cellQueue.add(Cell(cell.x - h, cell.y - h, h, polygon))
                cellQueue.add(Cell(cell.x + h, cell.y - h, h, polygon))
                cellQueue.add(Cell(cell.x - h, cell.y + h, h, polygon))
                cellQueue.add(Cell(cell.x + h, cell.y + h, h, polygon))
            }

            // The result is the centre of the best cell, which may be the centroid, the box centre
            // or any cell centre visited.
            return Point(bestCell.x, bestCell.y)
        }

        /**
         * Returns the vertex at index size / 2, for example index 2 for 4 or 5 points. A one-point
         * list returns its only point, and an empty list throws.
         */
        fun getMiddlePoint(points: List<Point>) =
            if (points.size < 2) points[0]
            else points[points.size/2]

        /**
         * Square cell centered on ([x], [y]) with half size [h]; [d] is the signed distance from its center to
         * the polygon outline and [max] the greatest distance a point inside the cell can have.
         */
        private class Cell
            /**
             * d and max are computed once at construction, so a cell's queue priority never
             * changes after it is added.
             */
            constructor(val x: Double, val y: Double, val h: Double, polygon: List<List<Point>>) {
                val d = pointToPolygonDist(x, y, polygon)
                // Every point in the square lies within its half-diagonal h * sqrt(2) of the
                // centre, so none can be farther from the outline than this bound; with h = 20 it
                // is d + 28.28.
                val max = d + h * sqrt(2.0)

                /**
                 * Signed distance from point to polygon outline (negative if point is outside)
                 */
                private fun pointToPolygonDist(x: Double, y: Double, polygon: List<List<Point>>): Double {
                    // ray casting decides whether the point is inside, the minimum squared distance to any
                    // segment of any ring gives the distance
                    var inside = false
                    var minDistSq = Double.MAX_VALUE
                    for (k in polygon.indices) {
                        val ring = polygon[k]
                        val len = ring.size
                        var j = len - 1

                        for (i in 0 until len) {
                            val a = ring[i]
                            val b = ring[j]

                            // Even-odd crossing test: an edge counts only when it straddles the
                            // horizontal line through y and crosses it right of x. Straddling
                            // ensures b.y != a.y, so the division is defined. All rings flip the
                            // same flag, so a point inside a hole ends up outside.
                            if (a.y > y != b.y > y && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
                                inside = !inside

                            minDistSq = min(minDistSq, getSegDistSq(x, y, a, b))

                            j = i
                        }
                    }
                    // Negative outside: a point 3 units beyond the nearest edge gives -3.
                    return (if (inside) 1 else -1) * sqrt(minDistSq)
                }

                // Squared distance from (px, py) to the closest point of segment a-b. The
                // projection parameter t is clamped: above 1 snaps to b, at or below 0 keeps a.
                // For a = (0,0), b = (10,0) and p = (5,3), t = 0.5 and the result is 9. A
                // zero-length segment skips the projection and measures to a.
                private fun getSegDistSq(px: Double, py: Double, a: Point, b: Point): Double {
                    var x = a.x
                    var y = a.y
                    var dx = b.x - x
                    var dy = b.y - y

                    if (dx != 0.0 || dy != 0.0) {
                        val t = ((px - x) * dx + (py - y) * dy) / (dx * dx + dy * dy)
                        if (t > 1) {
                            x = b.x
                            y = b.y
                        } else if (t > 0) {
                            x += dx * t
                            y += dy * t
                        }
                    }
                    dx = px - x
                    dy = py - y
                    return dx * dx + dy * dy
                }
            }

        /**
         * Area-weighted centroid of the first ring only. f is twice the signed area of the
         * triangle formed by the origin and each edge. area sums 3 * f, six times the ring's
         * signed area, so dividing the weighted sums by it gives the centroid. Ring direction
         * flips both sums and area together, so it cancels.
         */
        private fun getCentroidCell(polygon: List<List<Point>>): Cell {
            val ring = polygon[0]
            var area = 0.0
            var x = 0.0
            var y = 0.0
            val len = ring.size

            var j = len - 1
            for (i in 0 until len) {
                val a = ring[i]
                val b = ring[j]

                val f = a.x * b.y - b.x * a.y
                x += (a.x + b.x) * f
                y += (a.y + b.y) * f
                area += f * 3
                j = i
            }

            // A ring with zero area, such as points along one line, falls back to its first
            // vertex.
            if (area == 0.0) {
                val x1 = ring[0].x
                val y1 = ring[0].y
                return Cell(x1, y1, 0.0, polygon)
            }
            return Cell(x / area, y / area, 0.0, polygon)
        }

        // DISTANCE IN METERS
        fun distance(point: Point, wgs84Point2: Point): Double {
            // Points are read as x = longitude and y = latitude in degrees. The loop refines the
            // auxiliary longitude lambda until it changes by at most 1e-12 radians or 100 passes
            // have run. Coincident points return 0 at once, and hitting the pass limit also
            // returns 0.
            val max_iterations = 100

            // Vincenty's inverse formula on the WGS84 ellipsoid
            val a = 6378137.0
            // b is the polar semi-axis in metres and f the flattening. They must describe the same
            // ellipsoid as a, because uSq uses a and b while the loop uses f.
            val b = 6356752.3142
            val f = 0.0033528106647474805

            val L = Math.toRadians(wgs84Point2.x - point.x)
            // Reduced latitudes: tan U = (1 - f) * tan(latitude).
            val tanU1 = (1 - f) * tan(Math.toRadians(point.y))
            val tanU2 = (1 - f) * tan(Math.toRadians(wgs84Point2.y))
            val U1 = atan(tanU1)
            val U2 = atan(tanU2)
            val sinU1 = sin(U1)
            val cosU1 = cos(U1)
            val sinU2 = sin(U2)
            val cosU2 = cos(U2)
            var lambda = L
            // j counts down from 100. It reaches 0 only when the hundredth pass still had not
            // converged, which the check after the loop detects.
            var j = max_iterations.toDouble()
            var lambdaP: Double
            var sinLambda: Double
            var cosLambda: Double
            var sinSigma: Double
            var cosSigma = 0.0
            var sigma = 0.0
            var sinAlpha: Double
            var cosSqAlpha: Double
            var cos2Sigma = 0.0
            var sinSqSigma: Double
            do {
                sinLambda = sin(lambda)
                cosLambda = cos(lambda)
                sinSqSigma = (cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1
                        * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1
                        * sinU2 - sinU1 * cosU2 * cosLambda)
                sinSigma = sqrt(sinSqSigma)
                if (sinSigma == 0.0) {
                    return 0.0  // co-incident points
                }
                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
                sigma = atan2(sinSigma, cosSigma)
                sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
                cosSqAlpha = 1 - sinAlpha * sinAlpha
                cos2Sigma = if (cosSqAlpha == 0.0) {
                    0.0 // equatorial line: cosSqAlpha=0 (§6)
                } else {
                    cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha
                }
                val C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha))
                lambdaP = lambda
                lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma
                        * (cos2Sigma + C * cosSigma * (-1 + 2 * cos2Sigma * cos2Sigma)))
            } while (abs(lambda - lambdaP) > 1e-12 && --j > 0)
            if (j == 0.0) {
                return 0.0
            } // formula failed to converge

            // uSq weights the second-eccentricity term by cos² alpha. A and B are series
            // coefficients, and the geodesic length is b * A * (sigma - deltaSigma) in metres.
            val uSq = cosSqAlpha * (a.pow(2) - b.pow(2)) / b.pow(2)
            val A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
            val deltaSigma = B * sinSigma *
                    (cos2Sigma + B
                    / 4
                    * (cosSigma
                    * (-1 + 2 * cos2Sigma * cos2Sigma) - (B / 6) * cos2Sigma * (-3 + 4
                    * sinSigma * sinSigma) * (-3 + 4 * cos2Sigma * cos2Sigma)))
            val s = b * A * (sigma - deltaSigma)

            return s
        }

        /**
         * Buffers a geometry whose coordinates are Web Mercator. The distance in metres is
         * converted into Web Mercator units at the centroid's latitude, so the same distance gives
         * wider buffers nearer the poles. A point becomes a 64-vertex circle; other types use
         * round joins, lines with round ends and polygons as closed rings. Every output path
         * becomes a ring of one Polygon, the first as its exterior.
         */
        fun buffer(geometry: mil.nga.sf.Geometry, distanceInMeters: Double): Polygon {
            val center = geometry.centroid
            // The distance gets the same 1e8 scale as the coordinates. 100 m at latitude 60° is
            // about 200 Web Mercator units, or 2e10 after scaling.
            val distanceInWebMercator = getWebMercatorBufferDistance(center, distanceInMeters) * POINTD_TO_POINT64_SCALE
            when (geometry) {
                is Point -> {
                    // Clipper.Ellipse works on doubles, so the scaled centre and radius are only
                    // divided back out; 64 is the vertex count.
                    val ellipse = Clipper.Ellipse(PointD(geometry.x * POINTD_TO_POINT64_SCALE, geometry.y * POINTD_TO_POINT64_SCALE),
                        distanceInWebMercator, distanceInWebMercator, 64)
                    return Polygon(
                        listOf(LineString(ellipse.map { Point(it.x / POINTD_TO_POINT64_SCALE, it.y / POINTD_TO_POINT64_SCALE) }))
                    )
                }
                else -> {
                    // The first argument is the miter limit and the second the arc tolerance, 1%
                    // of the scaled distance.
                    val clip = ClipperOffset(2E21, MAX_BUFFER_LOF * distanceInWebMercator)

                    val endType = if (geometry is Polygon) EndType.Polygon else EndType.Round
                    clip.AddPaths(geometry.getPathsForBuffer(), JoinType.Round, endType)
                    val solution = Paths64()

                    val bufferPolygon = mutableListOf<LineString>()

                    // Execute writes the offset outlines into solution; it must run after
                    // AddPaths, since only added paths are offset.
                    clip.Execute(distanceInWebMercator, solution)

                    bufferPolygon.addAll(
                        solution.map { c -> LineString(Clipper.PathD(c).map { Point(it.x / POINTD_TO_POINT64_SCALE, it.y / POINTD_TO_POINT64_SCALE)}) }
                    )

                    return Polygon(bufferPolygon)
                }
            }
        }

        /**
         * Merges polygons with a NonZero union in Clipper's integer space. An empty list throws
         * IllegalArgumentException, and a single polygon is returned as the same object without
         * passing through Clipper. Every output path, outer or hole, becomes a ring of one
         * Polygon, the first as its exterior.
         */
        fun union(polygons: List<Polygon>): Polygon {
            if (polygons.isEmpty())
                throw IllegalArgumentException()
            if (polygons.size == 1)
                return polygons.first()

            val paths = mutableListOf<Path64>()
            for (polygon in polygons) {
                for (ring in polygon.rings) {
                    val points = ring.points
                    // Each ring is closed by appending its first point again, then scaled by 1e8
                    // and rounded to integer points.
                    paths.add(Clipper.Path64(PathD(points.map { PointD(it.x * POINTD_TO_POINT64_SCALE, it.y * POINTD_TO_POINT64_SCALE) } + PointD(points[0].x * POINTD_TO_POINT64_SCALE, points[0].y * POINTD_TO_POINT64_SCALE))))
                }
            }
            val solution = Clipper.Union(Paths64(paths), FillRule.NonZero)
            val response = mutableListOf<LineString>()
            // Clipper.PathD converts back to doubles, and the division restores the original
            // units.
            response.addAll(solution.map { LineString(Clipper.PathD(it).map { Point(it.x / POINTD_TO_POINT64_SCALE, it.y / POINTD_TO_POINT64_SCALE) }) })
            return Polygon(response)
        }

        /**
         * Picks the path conversion by runtime type; any other geometry type throws
         * UnsupportedOperationException. Points never reach it from buffer, which turns them into
         * a circle first.
         */
        private fun mil.nga.sf.Geometry.getPathsForBuffer(): Paths64 =
            when(this) {
                is Point -> { this.getPathsForBuffer() }
                is LineString -> { this.getPathsForBuffer() }
                is Polygon -> { this.getPathsForBuffer() }
                else -> { throw UnsupportedOperationException() }
            }

        /**
         * A point becomes a one-vertex path.
         */
        private fun Point.getPathsForBuffer() =
            Paths64(Clipper.Path64(PathD(listOf(PointD(x * POINTD_TO_POINT64_SCALE, y * POINTD_TO_POINT64_SCALE)))))

        /**
         * The line stays open, without a repeated first point, matching the round end type buffer
         * gives it.
         */
        private fun LineString.getPathsForBuffer() =
            Paths64(Clipper.Path64(PathD(this.points.map { PointD(it.x * POINTD_TO_POINT64_SCALE, it.y * POINTD_TO_POINT64_SCALE) })))

        /**
         * Like union, closes each ring by repeating its first point before scaling, so all rings
         * are offset together, holes included.
         */
        private fun Polygon.getPathsForBuffer(): Paths64 {
            val paths = mutableListOf<Path64>()
            for (ring in this.rings) {
                val points = ring.points
                paths.add(Clipper.Path64(PathD(points.map { PointD(it.x * POINTD_TO_POINT64_SCALE, it.y * POINTD_TO_POINT64_SCALE) } + PointD(points[0].x * POINTD_TO_POINT64_SCALE, points[0].y * POINTD_TO_POINT64_SCALE))))
            }
            return Paths64(paths)
        }

    /**
     * Dispatches on the runtime type; multi-geometries are true when any member intersects, and
     * types outside the six listed throw UnsupportedOperationException.
     */
    fun intersects(geometry: mil.nga.sf.Geometry, polygon: Polygon): Boolean =
        when (geometry) {
            is Point -> { intersects(geometry, polygon) }
            is MultiPoint -> { intersects(geometry, polygon) }
            is LineString -> { intersects(geometry, polygon) }
            is MultiLineString -> { intersects(geometry, polygon) }
            is Polygon -> { intersects(geometry, polygon) }
            is MultiPolygon -> { intersects(geometry, polygon) }
            else -> { throw UnsupportedOperationException() }
        }

    fun intersects(point: Point, polygon: Polygon): Boolean {
            // The point is scaled by 1e8 into integer space to match the ScalePath64 calls on the
            // rings, so both sides of the test share units.
            val point64 = Point64(PointD(point.x, point.y), POINTD_TO_POINT64_SCALE)
            // A point strictly inside any hole returns false. One on a hole's edge gives IsOn and
            // passes this check.
            for (i in 0 until polygon.numInteriorRings()) {
                val interiorRing = polygon.getInteriorRing(i)
                if (InternalClipper.PointInPolygon(point64, Clipper.ScalePath64(interiorRing.pathForIntersect, POINTD_TO_POINT64_SCALE)) == PointInPolygonResult.IsInside)
                    return false
            }
            // The first ring is taken as the exterior; a point on its edge gives IsOn and so
            // false.
            return InternalClipper.PointInPolygon(point64, Clipper.ScalePath64(polygon.rings.first().pathForIntersect, POINTD_TO_POINT64_SCALE)) == PointInPolygonResult.IsInside
        }

    fun intersects(multiPoint: MultiPoint, polygon: Polygon): Boolean {
            for (point in multiPoint.points) {
                if (intersects(point, polygon))
                    return true
            }
            return false
        }

    /**
     * Clips the line as an open subject against the polygon's first ring at 8 decimal places. Any
     * surviving piece, closed or open, means they intersect.
     */
    fun intersects(lineString: LineString, polygon: Polygon): Boolean {
        val closed = PathsD()
        val open = PathsD()
        val csOverlapRemover = ClipperD(8)
        csOverlapRemover.AddOpenSubject(lineString.pathForIntersect)
        csOverlapRemover.AddClip(polygon.pathsForIntersect.first())
        csOverlapRemover.Execute(ClipType.Intersection, FillRule.NonZero, closed, open)
        return closed.any() || open.any()
    }

    fun intersects(multiLineString: MultiLineString, polygon: Polygon): Boolean {
            for (lineString in multiLineString.lineStrings) {
                if (intersects(lineString, polygon))
                    return true
            }
            return false
        }

    /**
     * All rings of both polygons go into one NonZero intersection at 8 decimal places; any output
     * path means overlap.
     */
    fun intersects(polygon1: Polygon, polygon: Polygon): Boolean {
            return Clipper.Intersect(polygon1.pathsForIntersect, polygon.pathsForIntersect, FillRule.NonZero, 8).any()
        }

    fun intersects(multiPolygon: MultiPolygon, polygon: Polygon): Boolean {
            for (p in multiPolygon.polygons) {
                if (intersects(p, polygon))
                    return true
            }
            return false
        }

    /**
     * Same clip as the line test, but returns the parts of the line inside the first ring as a
     * MultiLineString, or null when nothing is left.
     */
    fun intersect(lineString: LineString, polygon: Polygon): MultiLineString? {
        val closed = PathsD()
        val open = PathsD()

        val csOverlapRemover = ClipperD(8)
        csOverlapRemover.AddOpenSubject(lineString.pathForIntersect)
        csOverlapRemover.AddClip(polygon.pathsForIntersect.first())
        csOverlapRemover.Execute(ClipType.Intersection, FillRule.NonZero, closed, open)
        if (open.any()) {
            return MultiLineString(open.map { LineString(it.map { Point(it.x, it.y) }) })
        }
        return null
    }

        /**
         * Moves the distance due north (bearing 0) with mapsforge's destinationPoint and returns
         * the absolute latitude change in degrees; y is read as latitude.
         */
        fun metersToDegreesLatitude(wgs84Point: Point, distanceInMeters: Double): Double {
            val point = LatLong(wgs84Point.y, wgs84Point.x)
            val pointB = point.destinationPoint(distanceInMeters, 0.0f)
            return abs(pointB.latitude - point.latitude)
        }

        /**
         * Same with bearing 90, due east, returning the longitude change, which grows with
         * latitude for a fixed distance.
         */
        fun metersToDegreesLongitude(wgs84Point: Point, distanceInMeters: Double): Double {
            val point = LatLong(wgs84Point.y, wgs84Point.x)
            val pointB = point.destinationPoint(distanceInMeters, 90.0f)
            return abs(pointB.longitude - point.longitude)
        }

        /**
         * Takes the Web Mercator point to WGS84, moves it distanceInMeters north and brings the
         * result back to Web Mercator. The y difference is how many Web Mercator units that
         * distance spans at this latitude.
         */
        private fun getWebMercatorBufferDistance(point: Point, distanceInMeters: Double): Double {
            val center = webMercatorToWgs84(point)
            val position = LatLong(center.y, center.x)
            val destination = position.destinationPoint(distanceInMeters, 0.0f)
            val destinationInWebMercator = wgs84ToWebMercator(Point(destination.longitude, destination.latitude))
            return abs(point.y - destinationInWebMercator.y)
        }

        /**
         * Unscaled double path; ClipperD rounds at the precision it was built with.
         */
        private val LineString.pathForIntersect: PathD
            get() = PathD(this.points.map { PointD(it.x, it.y) } )

        /**
         * One path per ring, exterior first, with no closing point added.
         */
        private val Polygon.pathsForIntersect: PathsD
            get() = PathsD(this.rings.map { PathD(it.points.map { PointD(it.x, it.y) }) })

        /**
         * The envelope's x range becomes longitude and its y range latitude, in the constructor's
         * min lon, min lat, max lon, max lat order.
         */
        fun toBoundingBox(envelope: GeometryEnvelope): BoundingBox {
            return BoundingBox(envelope.minX, envelope.minY, envelope.maxX, envelope.maxY)
        }

        /**
         * Property names double as JSON keys, so renaming x or y changes the encoded text and what
         * fromGeoJSON accepts.
         */
        @Serializable
        private data class GeoJSONPoint(val x: Double, val y: Double)

        /**
         * paths holds a list of paths, each a list of [x, y] lists.
         */
        @Serializable
        private data class GeoJSONLineString(val paths: List<List<List<Double>>>)

        /**
         * The first entry of rings is the exterior and the rest are holes, each vertex an [x, y]
         * list.
         */
        @Serializable
        private data class GeoJSONPolygon(val rings: List<List<List<Double>>>)
    }
}
