/*
 * Renders a MapDraw's points on a mapsforge canvas through a SimpleRenderer that uses the measure
 * symbol. Each onDraw converts the visible WGS84 bounding box and every point to Web Mercator. It
 * then draws each point as a marker, followed by one line string through them. The renderer is
 * initialized when the layer is built and destroyed with the layer.
 */
package ca.norvatro.gsfmap.measure

import android.content.Context

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.MapDraw
import ca.norvatro.gsfmap.symbology.MeasureSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.Symbol

import mil.nga.sf.LineString

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

/**
 * Draws the points of a [MapDraw] and the line through them, with a measure symbol.
 */
class MapDrawLayer(context: Context, val mapDraw: MapDraw) : ExceptionHandlingLayer() {
    private val _simpleRenderer = SimpleRenderer(MeasureSymbol.getInstance() as Symbol)

    init {
        _simpleRenderer.initialize(context)
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        // With no points, nothing is drawn, even when a center point is set.
        if (!mapDraw.points.any()) {
            return
        }

        val boundingBoxWebMercator =
            Geometry.wgs84ToWebMercator(mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude))

        // Kept mutable so the center point can be appended after the markers are drawn: it joins
        // the line but gets no marker.
        val points = mapDraw.points.map { Geometry.wgs84ToWebMercator(it) }.toMutableList()

        for (point in points) {
            _simpleRenderer.drawShape(
                0.0,
                boundingBoxWebMercator,
                topLeftPoint,
                canvas,
                mapOf(),
                point,
                0.0
            )
        }

        // For points A and B with center C, the line runs A-B-C; without a center it runs A-B.
        mapDraw.centerPoint?.also { points.add(Geometry.wgs84ToWebMercator(it)) }
        val lineString = LineString(points)

        _simpleRenderer.drawShape(
            0.0,
            boundingBoxWebMercator,
            topLeftPoint,
            canvas,
            mapOf(),
            lineString,
            0.0
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        _simpleRenderer.destroy()
    }
}
