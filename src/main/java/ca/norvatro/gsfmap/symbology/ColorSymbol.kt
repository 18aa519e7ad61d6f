/*
 * Turns one color array into a full symbol by building fixed marker, line, fill and text
 * sub-symbols from it, with hard-coded sizes and black outlines. Each draw call delegates to the
 * sub-symbol for that geometry, and initialize passes the context to all four.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class ColorSymbol(val color: Array<Int>) : Symbol() {
    /**
     * The text symbol takes part only in initialize and getMaxDrawOverlay.
     */
    private var _textSymbol = TextSymbol(
        0.0,
        intArrayOf(0, 0, 0, 255),
        intArrayOf(0, 0, 0, 255),
        0.0,
        intArrayOf(0, 0, 0, 255),
        Font("", "Arial", 32.0, "", ""),
        intArrayOf(255, 255, 255, 255),
        2.0,
        "",
        false,
        "",
        0.0,
        0.0,
        false)
    /**
     * Points draw as a size-20 diamond in the given color with a 2-wide black outline.
     */
    private var _markerSymbol = SimpleMarkerSymbol(
        angle= 0.0,
        color = color.toIntArray(),
        outline = SimpleLineSymbol(
            color = intArrayOf(0, 0, 0, 255),
            style= "",
            width= 2.0
        ),
            size = 20.0,
            style = "esriSMSDiamond",
            xoffset=0.0,
            yoffset=0.0)
    /**
     * Lines use the given color at width 4, twice the width of the outlines on markers and fills.
     */
    private var _lineSymbol = SimpleLineSymbol(
        color = color.toIntArray(),
        style = "",
        width = 4.0
    )
    private var _polygonSymbol = SimpleFillSymbol(
        color = color.toIntArray(),
        outline = SimpleLineSymbol(
            color = intArrayOf(0, 0, 0, 255),
            style= "",
            width= 2.0
        ),
        style = "")


    override fun initialize(context: Context) {
        arrayOf<Symbol>(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol)
            .forEach {
                it.initialize(context)
            }
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return _markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return _polygonSymbol.drawPolygon(path, canvas, origin)
    }

    /**
     * Taking the maximum over all four sub-symbols keeps the bound at least as large as any one
     * geometry needs.
     */
    override fun getMaxDrawOverlay(): Float {
        return arrayOf<Symbol>(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol)
            .maxOf { it.getMaxDrawOverlay() }
    }

    /**
     * The result is a fresh ColorSymbol whose sub-symbols have not been initialized.
     */
    override fun getInvertedSymbol(): Symbol {
        return ColorSymbol(Symbol.getOppositeColor(color))
    }

    /**
     * Points are drawn with the marker, so label placement follows its offset.
     */
    override fun getPointLabelOffset(): Int {
        return _markerSymbol.getPointLabelOffset()
    }
}
