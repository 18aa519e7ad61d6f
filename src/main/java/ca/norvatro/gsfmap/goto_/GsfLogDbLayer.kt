/*
 * Draws every Shakes point from a GsfLog database as circle markers on a mapsforge map. The
 * constructor builds the marker symbol and initializes a SimpleRenderer with the context. It then
 * loads the points once through GsfLogDbManager.getPoints, already converted to Web Mercator, and
 * holds them in memory. onDraw hands each stored point to the renderer, and onDestroy releases the
 * renderer.
 */
package ca.norvatro.gsfmap.goto_

import android.content.Context

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.gsflog.GsfLogDbManager
import ca.norvatro.gsfmap.symbology.SimpleLineSymbol
import ca.norvatro.gsfmap.symbology.SimpleMarkerSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer

import mil.nga.sf.Point

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Rotation

class GsfLogDbLayer(context: Context, gsflogDbFilePath: String) : ExceptionHandlingLayer() {
    private val _renderer: SimpleRenderer
    private val _points: List<Point>

    init {
        val outline = SimpleLineSymbol(intArrayOf(0, 0, 0, 255), "", 1.0)
        // The marker uses the "esriSMSCircle" style, with the SimpleLineSymbol above as its
        // outline.
        val simpleMarkerSymbol = SimpleMarkerSymbol(
            0.0,
            intArrayOf(122, 122, 122, 255),
            outline,
            8.0,
            "esriSMSCircle",
            0.0,
            0.0
        )

        _renderer = SimpleRenderer(simpleMarkerSymbol)
        _renderer.initialize(context)

        // Loading happens synchronously during construction; getPoints closes the database before
        // returning, so the layer keeps no open handle.
        _points = GsfLogDbManager.getPoints(gsflogDbFilePath)
    }

    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: org.mapsforge.core.model.Point,
        rotation: Rotation
    ) {
        val webMercBbox = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude,
            boundingBox.minLatitude,
            boundingBox.maxLongitude,
            boundingBox.maxLatitude
        )
        Geometry.wgs84ToWebMercator(webMercBbox)

        // Every loaded point goes to the renderer on every draw; the loop does no filtering
        // against the visible area.
        _points.forEach {
            _renderer.drawShape(
                topLeftPoint,
                canvas,
                emptyMap(),
                it,
                0.0,
                zoomLevel,
                displayModel.tileSize
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        _renderer.destroy()
    }
}
