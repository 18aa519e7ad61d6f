/*
 * Combines a line symbol, a circle marker outlined by that same line symbol, and a
 * semi-transparent fill, all built from one colour. Each draw call goes to the matching inner
 * symbol. initialize must run first because it prepares all three.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * rgba needs at least three entries, because the fill colour reads indexes 0 to 2.
 */
class ProximitySymbol(rgba: IntArray) : Symbol() {
    private val _lineSymbol = SimpleLineSymbol(rgba, "", 8.0)
    private val _pointSymbol =
        SimpleMarkerSymbol(
            0.0, rgba, _lineSymbol, 12.0, "esriSMSCircle", 0.0, 0.0
        )
    /**
     * Keeps the RGB values but replaces alpha with (0.485 × 255).toInt() = 123.
     */
    private val _fillSymbol = SimpleFillSymbol(
        intArrayOf(rgba[0], rgba[1], rgba[2], (0.485f * 255).toInt()),
        _lineSymbol,
        ""
    )

    override fun initialize(context: Context) {
        _pointSymbol.initialize(context)
        _lineSymbol.initialize(context)
        _fillSymbol.initialize(context)
    }

    override fun getInvertedSymbol(): Symbol {
        // Proximity symbols cannot be inverted, so any caller gets an exception.
        throw UnsupportedOperationException()
    }

    override fun drawPoint(
        x: Int, y: Int, mapRotation: Double, canvas: Canvas
    ): Boolean {
        return _pointSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(
        path: Path, canvas: Canvas, origin: Point
    ): Boolean {
        return _fillSymbol.drawPolygon(path, canvas, origin)
    }

    override fun getMaxDrawOverlay(): Float {
        // The list always has three entries, so max() cannot fail on an empty list.
        return listOf(
            _lineSymbol.getMaxDrawOverlay(),
            _pointSymbol.getMaxDrawOverlay(),
            _fillSymbol.getMaxDrawOverlay()
        ).max()
    }

    override fun getPointLabelOffset(): Int {
        // Only the line symbol sets the label offset, even for a point drawn with the larger
        // marker.
        return _lineSymbol.getPointLabelOffset()
    }
}
