/*
 * Draws shared lists of debug points, polylines and polygons held in the companion object, so any
 * code can add or clear geometry without a reference to the layer. Every instance draws the same
 * lists through its own SimpleRenderer with one fixed ColorSymbol, polygons first, then polylines,
 * then points on top. Each list is guarded by its own lock in both the add and clear calls and
 * draw. The add and clear calls do not request a redraw, so changes appear the next time the layer
 * draws.
 */
package ca.norvatro.gsfmap

import android.content.Context
import ca.norvatro.gsfmap.symbology.ColorSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Rotation
import org.mapsforge.map.layer.Layer

class DebugLayer(context: Context) : Layer() {
    /**
     * Each shape goes to the renderer with an empty attribute map; the lock is held while drawing,
     * so adds from other threads wait until that list is drawn.
     */
    override fun draw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: org.mapsforge.core.model.Point,
        rotation: Rotation
    ) {
        synchronized(_polygons) {
            for (polygon in _polygons) {
                _simpleRenderer.drawShape(
                        topLeftPoint,
                        canvas,
                        emptyMap(),
                        polygon,
                        0.0,
                        zoomLevel,
                        displayModel.tileSize
                )
            }
        }

        synchronized(_polylines) {
            for (polyline in _polylines) {
                _simpleRenderer.drawShape(
                        topLeftPoint,
                        canvas,
                        emptyMap(),
                        polyline,
                        0.0,
                        zoomLevel,
                        displayModel.tileSize
                )
            }
        }

        synchronized(_points) {
            for (point in _points) {
                _simpleRenderer.drawShape(
                        topLeftPoint,
                        canvas,
                        emptyMap(),
                        point,
                        0.0,
                        zoomLevel,
                        displayModel.tileSize
                )
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; always accessed under its own lock.
         */
        private val _points: MutableList<Point> = mutableListOf()
        fun addPoint(point: Point) {
            synchronized(_points) { _points.add(point) }
        }

        fun clearPoints() {
            synchronized(_points) { _points.clear() }
        }

        private val _polylines: MutableList<LineString> = mutableListOf()
        fun addPolyline(polyline: LineString) {
            synchronized(_polylines) { _polylines.add(polyline) }
        }

        fun clearPolylines() {
            synchronized(_polylines) { _polylines.clear() }
        }

        private val _polygons: MutableList<Polygon> = mutableListOf()
        fun addPolygon(polygon: Polygon) {
            synchronized(_polygons) { _polygons.add(polygon) }
        }

        fun clearPolygons() {
            synchronized(_polygons) { _polygons.clear() }
        }
    }

    /**
     * The renderer must be initialized with a context before draw uses it, which init does.
     */
    private val _simpleRenderer = SimpleRenderer(
            ColorSymbol(arrayOf(
                    255,
                    0,
                    0,
                    255
            ))
    )

    init {
        _simpleRenderer.initialize(context)
    }
}
