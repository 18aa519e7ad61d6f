/*
 * Draws the MapDraw points on the map: a symbol at each point and a line joining them, optionally
 * extended to the current map centre. The layer requests a redraw whenever MapDraw reports a point
 * list change. onDestroy frees the renderer and unregisters the listener.
 */
package ca.norvatro.gsfmap

import android.content.Context
import ca.norvatro.gsfmap.symbology.MeasureSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.Symbol
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class MapDrawLayer(context:Context, val mapDraw: MapDraw, val showSegmentToMapCenter:Boolean) : ExceptionHandlingLayer() {

    private val _simpleRenderer = SimpleRenderer(MeasureSymbol.instance as Symbol)
    /**
     * Kept in a field so the same lambda instance can be passed to unregister in onDestroy.
     */
    private val _pointsChangedListener:()->Unit = {
        requestRedraw()
    }

    init {
        _simpleRenderer.initialize(context)
        mapDraw.registerPointsChangedListener(_pointsChangedListener)
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {

        // With no points nothing is drawn, not even the segment to the centre.
        if(!mapDraw.points.any()){
            return
        }

        val boundingBoxGeoPackage = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude,
            boundingBox.minLatitude,
            boundingBox.maxLongitude,
            boundingBox.maxLatitude,
        )

        // The renderer is handed Web Mercator geometries, so both the points and the line are
        // converted.
        val pointsWebMercator = mapDraw.points.map { point -> Geometry.wgs84ToWebMercator(point) }.toMutableList()

        pointsWebMercator.forEach {point ->
            _simpleRenderer.drawShape(topLeftPoint, canvas,mapOf(), point, 0.0, zoomLevel, displayModel.tileSize)
        }

        // The centre is appended after the point symbols are drawn, so it ends the line without
        // getting a symbol of its own.
        if(showSegmentToMapCenter){
            val centerPoint = mapDraw.centerPoint
            if(centerPoint != null){
                pointsWebMercator.add(Geometry.wgs84ToWebMercator(centerPoint))
            }
        }
        val lineString = LineString(pointsWebMercator)

        _simpleRenderer.drawShape(topLeftPoint, canvas, mapOf(), lineString, 0.0, zoomLevel, displayModel.tileSize)
    }

    override fun onDestroy() {
        super.onDestroy()

        _simpleRenderer.destroy()
        mapDraw.unregisterPointsChangedListener(_pointsChangedListener)
    }
}
