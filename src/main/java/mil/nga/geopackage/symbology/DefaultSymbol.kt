/*
 * Draws text, points, polylines and polygons on an Android Canvas with fixed preset styling.
 * Construction builds four symbols: text, a circle marker, a line, and a fill with an outline.
 * Each draw call forwards to one of them and returns its result. initialize passes the Context to
 * all four, and getMaxDrawOverlay reports the largest of their four overlays.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

/**
 * Default Symbol implementation for drawing on a Canvas
 */
class DefaultSymbol : Symbol(null) {

    /**
     * Text symbol
     */
    private var _textSymbol = TextSymbol(
        0.0,
        intArrayOf(255, 255, 255, 255),
        intArrayOf(255, 255, 255, 255),
        0.0,
        intArrayOf(255, 255, 255, 255),
        Font("", "Arial", 12.0, "", ""),
        intArrayOf(255, 255, 255, 255),
        0.0,
        "",
        false,
        "",
        0.0,
        0.0,
        false
    )

    /**
     * Marker symbol
     */
    private var _markerSymbol = SimpleMarkerSymbol(
        0.0,
        intArrayOf(122, 122, 122, 255),
        SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 2.0),
        10.0,
        "esriSMSCircle",
        0.0,
        0.0
    )

    /**
     * Line symbol
     */
    private var _lineSymbol = SimpleLineSymbol(intArrayOf(122, 122, 122, 255), "", 2.0)

    /**
     * Polygon symbol
     */
    private var _polygonSymbol = SimpleFillSymbol(
        intArrayOf(122, 122, 122, 255),
        SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 2.0),
        ""
    )

    override fun initialize(context: Context) {
        // Iterates the same four symbols that getMaxDrawOverlay measures, so a symbol added to the
        // class should be added to both lists.
        for (symbol in arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol)) {
            symbol.initialize(context)
        }
    }

    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {
        _textSymbol.drawText(text, x, y, canvas)
    }

    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas
    ): Boolean {
        // The tile width and height reach the marker unchanged, and the marker's Boolean result is
        // returned as is.
        return _markerSymbol.drawPoint(x, y, tileWidth, tileHeight, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        return _polygonSymbol.drawPolygon(path, canvas)
    }

    override fun getMaxDrawOverlay(): Float {
        // Takes the maximum over all four symbols: for example, overlays of 0, 6, 1 and 1 give 6,
        // which covers whichever symbol reaches farthest.
        return arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol).maxOf { symbol ->
            symbol.getMaxDrawOverlay()
        }
    }

}
