/*
 * Draws every feature with one optional symbol, ignoring the feature's attributes, and forwards
 * each draw and size query to that symbol. When the symbol is null, the draw methods return false
 * and the size queries return 0, so the layer draws nothing. Call initialize with a context before
 * drawing and destroy afterwards. The FeatureRow and attribute-map overloads behave the same,
 * since neither reads the row or the map.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * Renderer for simple symbology.
 */
@Serializable
@SerialName("simple")
class SimpleRenderer(
        val symbol: Symbol?
): Renderer() {
    /**
     * Returns null because the single symbol needs no attribute column to choose how it is drawn.
     */
    override fun attributeNeeded(): String? {
        return null
    }

    override fun initialize(context: Context) {
        symbol?.initialize(context)
    }

    override fun destroy() {
        symbol?.destroy()
    }

    /**
     * A false result means the symbol is missing or reported that nothing was drawn.
     */
    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return symbol?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return symbol?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return symbol?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return symbol?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: Point): Boolean {
        return symbol?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: Point): Boolean {
        return symbol?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun getMaxDrawOverlay(): Float {
        return symbol?.getMaxDrawOverlay() ?: 0f
    }

    override fun getPointLabelOffset(featureRow: FeatureRow): Int {
        return symbol?.getPointLabelOffset() ?: 0
    }

    override fun getPointLabelOffset(attributes: Map<String, Any?>?): Int {
        return symbol?.getPointLabelOffset() ?: 0
    }

    /**
     * Wraps the symbol's inverted counterpart in a new renderer; a null symbol or null inversion
     * gives a renderer that draws nothing.
     */
    override fun getInvertedRenderer(): Renderer {
        return SimpleRenderer(symbol?.getInvertedSymbol())
    }
}
