/*
 * Renders features by passing each point, polyline, polygon and overlay request to one optional
 * Symbol, so every feature row gets the same appearance. When the symbol is null, draw calls
 * return false and the overlay is 0.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow

/**
 * Simple renderer for a symbol
 *
 * @param symbol symbol
 */
@Serializable
@SerialName("simple")
class SimpleRenderer(val symbol: Symbol?) : Renderer() {

    override fun initialize(context: Context) {
        // The symbol sets up its bitmaps and paints here, so this runs before the draw calls.
        symbol?.initialize(context)
    }

    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        return symbol?.drawPoint(x, y, tileWidth, tileHeight, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return symbol?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return symbol?.drawPolygon(path, canvas) ?: false
    }

    override fun getMaxDrawOverlay(): Float {
        return symbol?.getMaxDrawOverlay() ?: 0f
    }

}
