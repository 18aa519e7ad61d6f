/*
 * Pairs a circle marker and a line, both built from the same RGBA color, behind one Symbol. Points
 * go to the marker and polylines to the line, while polygons return false. initialize, the overlay
 * size and the label offset are all delegated to these two inner symbols.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class TracklogSymbol(colorRGBA: IntArray) : Symbol() {
    private var _markerSymbol: SimpleMarkerSymbol = SimpleMarkerSymbol(
        0.0,
        colorRGBA,
        null,
        5.0,
        "esriSMSCircle",
        0.0,
        0.0
    )

    private var _lineSymbol: SimpleLineSymbol = SimpleLineSymbol(
        colorRGBA,
        "",
        4.0
    )

    override fun initialize(context: Context) {
        // The context is forwarded to both inner symbols, because every drawing call here is
        // handed on to them.
        for (symbol in arrayOf(_markerSymbol, _lineSymbol))
            symbol.initialize(context)
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return _markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }


    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun getMaxDrawOverlay(): Float {
        // Takes the larger overlay of the two inner symbols. For example, a marker value of 3f and
        // a line value of 2f give 3f.
        return arrayOf(_markerSymbol, _lineSymbol).maxOf { p -> p.getMaxDrawOverlay() }
    }

    override fun getInvertedSymbol(): Symbol {
        throw UnsupportedOperationException()
    }

    override fun getPointLabelOffset(): Int {
        return _markerSymbol.getPointLabelOffset()
    }
}
