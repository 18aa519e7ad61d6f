package ca.norvatro.gsfmap

import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    private val origin = Point(-73.5, 45.8)

    /** The point [east] and [north] meters from the origin. */
    private fun at(east: Double, north: Double) = Point(
        origin.x + Math.signum(east) * Geometry.metersToDegreesLongitude(origin, Math.abs(east)),
        origin.y + Math.signum(north) * Geometry.metersToDegreesLatitude(origin, Math.abs(north)),
    )

    private fun square(west: Double, south: Double, side: Double) =
        LineString(listOf(at(west, south), at(west + side, south), at(west + side, south + side), at(west, south + side)))

    @Test
    fun captureLengthAndAreaAreMeasuredOnTheGround() {
        // a 100 m square walked corner to corner, as Capture measures its points
        val points = square(0.0, 0.0, 100.0).points
        assertEquals(300.0, Geometry.length(points), 3.0)
        assertEquals(1.0, Geometry.areaInHA(points), 0.01)
    }

    @Test
    fun exportBufferGrowsEachFeatureByTheDistance() {
        // as ViewSendHandler: projected to Web Mercator, buffered, projected back, measured in hectares
        fun buffered(feature: mil.nga.sf.Geometry) =
            Geometry.webMercatorToWgs84(Geometry.buffer(Geometry.wgs84ToWebMercator(feature), 10.0)) as Polygon
        fun ha(ring: LineString) = Geometry.areaInHA(ring.points)

        assertEquals(Math.PI * 100 / 10000, ha(buffered(origin).exteriorRing), 0.0005)
        val line = buffered(LineString(listOf(origin, at(100.0, 0.0))))
        assertEquals((2 * 10 * 100 + Math.PI * 100) / 10000, ha(line.exteriorRing), 0.004)
        // a 100 m field with a 40 m hole: the outline grows, the hole shrinks to 20 m and stays a hole
        val field = buffered(Polygon(listOf(square(0.0, 0.0, 100.0), square(30.0, 30.0, 40.0))))
        assertEquals(2, field.numRings())
        assertEquals((10000 + 4 * 100 * 10 + Math.PI * 100) / 10000, ha(field.exteriorRing), 0.015)
        assertEquals(0.04, ha(field.getInteriorRing(0)), 0.001)
    }

    @Test
    fun alertChecksFindFeaturesInsideTheBufferAndOutsideHoles() {
        // proximity alert: a 10 m buffer around the position, as AlertManager builds it
        val buffer = Geometry.webMercatorToWgs84(Geometry.buffer(Geometry.wgs84ToWebMercator(origin), 10.0))
        assertTrue(Geometry.intersects(at(0.0, 8.0), buffer))
        assertFalse(Geometry.intersects(at(0.0, 12.0), buffer))
        assertTrue(Geometry.intersects(LineString(listOf(at(-50.0, 5.0), at(50.0, 5.0))), buffer))
        assertFalse(Geometry.intersects(LineString(listOf(at(-50.0, 15.0), at(50.0, 15.0))), buffer))
        assertTrue(Geometry.intersects(Polygon(square(5.0, -20.0, 40.0)), buffer))
        assertFalse(Geometry.intersects(Polygon(square(15.0, -20.0, 40.0)), buffer))
        // inclusion alert: the position must lie in the polygon, and not in one of its holes
        val field = Polygon(listOf(square(-50.0, -50.0, 100.0), square(20.0, 20.0, 20.0)))
        assertTrue(Geometry.intersects(origin, field))
        assertFalse(Geometry.intersects(at(30.0, 30.0), field))
        assertFalse(Geometry.intersects(at(80.0, 0.0), field))
    }

    @Test
    fun unionMergesPolygonPartsSplitAcrossTiles() {
        // three parts of one feature: two share a tile edge, the third overlaps the second
        fun part(west: Double, east: Double) = Polygon(LineString(listOf(
            Point(-73.0 + west, 45.0), Point(-73.0 + east, 45.0), Point(-73.0 + east, 45.01), Point(-73.0 + west, 45.01))))
        val merged = Geometry.union(listOf(part(0.0, 0.01), part(0.01, 0.02), part(0.015, 0.025)))
        assertEquals(1, merged.numRings())
        assertEquals(0.025 * 0.01, Math.abs(Geometry.shoelaceArea(merged.exteriorRing.points)), 1e-9)
    }
}
