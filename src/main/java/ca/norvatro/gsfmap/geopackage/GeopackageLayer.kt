/*
 * Draws the given feature tables by handing each frame to a GeopackageRenderer built once from
 * them.
 */
package ca.norvatro.gsfmap.geopackage

import ca.norvatro.gsflog.geopackage.GeopackageRenderer
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class GeopackageLayer(val gsfMapView: GsfMapView, geopackageFeatureTables: List<GeopackageFeatureTable>): ExceptionHandlingLayer() {
    private val _geopackageRenderer = GeopackageRenderer(geopackageFeatureTables)

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        // Passes the map rotation negated, together with the display's tile size.
        _geopackageRenderer.draw(boundingBox, zoomLevel, canvas, topLeftPoint, -rotation.degrees.toDouble(), displayModel.tileSize)
    }
}
