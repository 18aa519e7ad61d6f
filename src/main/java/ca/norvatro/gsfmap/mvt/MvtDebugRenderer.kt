/*
 * Renders a vector tile for diagnostics: instead of drawing, it decodes the tile through the data
 * source and counts the vertices reported by the decode callbacks. Each point adds one to the
 * count, each moveTo or lineTo adds one, and each ring point adds one. A marker renderer is built
 * and initialized with the context when the object is created.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context
import android.util.Log
import ca.norvatro.gsfmap.symbology.SimpleMarkerSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.Symbology
import mil.nga.sf.Point
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.Tile

internal class MvtDebugRenderer(mvtDataSource: MvtDataSource, context: Context) : MvtRenderer(mvtDataSource) {

    /**
     * The symbol's arguments are passed positionally to SimpleMarkerSymbol and initialized
     * immediately with the given context.
     */
    private val _debugRenderer = SimpleRenderer(
        SimpleMarkerSymbol(
        0.0, intArrayOf(255, 0, 0, 10), null, 6.0, "esriSMSCircle", 0.0, 0.0)
    ).apply { initialize(context) }

    /**
     * The count accumulates across every drawPBF call and is never reset here, so it grows with
     * each tile decoded. For example, a tile with one point and a four-vertex ring adds 5.
     */
    var vertexCount = 0

    /**
     * The canvas, offsets and rotation are not drawn to; only the decode callbacks run.
     */
    override fun drawPBF(tile: Tile, absoluteOffsetX: Int, absoluteOffsetY: Int, mapRotation: Double, canvas: Canvas) {
        mvtDataSource.decodeVectorTile(
            vectorTile = mvtDataSource.getVectorTile(tile.tileX, tile.tileY, tile.zoomLevel),
            tile = tile,
            decodePointCallback = object : MvtDataSource.DecodePointCallback {
                override fun newPoint(
                    pixelX: Double,
                    pixelY: Double,
                    attributes: Map<String, Any>?,
                    layerStyle: Symbology.GsfLayerStyle,
                    layerName: String,
                    featureId: Long
                ) {
                    // Logs once per decoded point, which can produce a large amount of output on
                    // dense tiles.
                    Log.d("GSFLOG_DRAW", "drawPoint")
                    vertexCount++
                }
            },
            decodePolylineCallback = object : MvtDataSource.DecodePolylineCallback {
                override fun startPolyline() {
                    // Do nothing
                }

                override fun moveTo(pixelX: Double, pixelY: Double) {
                    vertexCount++
                }

                override fun lineTo(pixelX: Double, pixelY: Double) {
                    vertexCount++
                }

                override fun completePolyline(
                    attributes: Map<String, Any>?,
                    layerStyle: Symbology.GsfLayerStyle,
                    layerName: String,
                    featureId: Long
                ) {
                    // Do nothing
                }

            },
            decodePolygonCallback = object : MvtDataSource.DecodePolygonCallback {
                override fun startPolygon() {
                    // Do nothing
                }

                override fun addRing(points: List<Point>) {
                    // Adds points.size to the count, one increment per vertex.
                    points.forEach {
                        vertexCount++
                    }
                }

                override fun completePolygon(
                    attributes: Map<String, Any>?,
                    layerStyle: Symbology.GsfLayerStyle,
                    layerName: String,
                    featureId: Long
                ) {
                    // Do nothing
                }
            },
            layerNameFilter = null,
            attributesFilter = mapOf(),
            layerMinZoomLevels = mvtDataSource.layerMinZoomLevels,
            layerMaxZoomLevels = mvtDataSource.layerMaxZoomLevels
        )
    }
}
