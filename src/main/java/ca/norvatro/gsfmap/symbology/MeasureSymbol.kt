package ca.norvatro.gsfmap.symbology

import android.content.Context

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * A symbol to highlight a feature measuring.
 */
class MeasureSymbol : Symbol() {
    /**
     * The symbol used for drawing interactive points.
     */
    private val _markerSymbol = SimpleMarkerSymbol(
        0.0,
        intArrayOf(255, 0, 0, 255),
        null,
        5.0,
        "esriSMSCircle",
        0.0,
        0.0
    )

    /**
     * The symbol used for drawing interactive lines.
     */
    private val _lineSymbol = SimpleLineSymbol(
        intArrayOf(255, 0, 0, 255),
        "esriSLSDash",
        3.0
    )

    /**
     * Both inner symbols need a context before any draw call reaches them, so this must run before
     * drawing.
     */
    override fun initialize(context: Context) {
        _lineSymbol.initialize(context)
        _markerSymbol.initialize(context)
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return _markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    /**
     * The overlay and label offset come from the line symbol alone, so the marker's size is not
     * counted.
     */
    override fun getMaxDrawOverlay(): Float {
        return _lineSymbol.getMaxDrawOverlay()
    }

    override fun getPointLabelOffset(): Int {
        return _lineSymbol.getPointLabelOffset()
    }

    /**
     * This symbol has no inverted form, and calling this always throws.
     */
    override fun getInvertedSymbol(): Symbol = throw UnsupportedOperationException()

    /**
     * Polygons are never drawn here, and false reports that nothing was drawn.
     */
    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }

    companion object {
        /**
         * The singleton instance of this class.
         */
        val instance = MeasureSymbol()
    }
}
