/*
 * Supplies one shared fallback symbol that draws each kind of geometry by handing it to one fixed
 * child symbol. Points go to a circle marker, polylines to a line symbol, and polygons to a fill
 * symbol with its own outline. A text symbol is held as well. The constructor builds all four
 * children once. Both initialize and getMaxDrawOverlay walk all four in the same order, so adding
 * a child means adding it to both arrays.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point
import kotlin.math.max

class DefaultSymbol :
    Symbol() {

    /**
     * No draw method in this class renders text; this child only takes part in initialize and
     * getMaxDrawOverlay.
     */
    internal var _textSymbol :TextSymbol

    private var _markerSymbol :SimpleMarkerSymbol

    private var _lineSymbol :SimpleLineSymbol

    private var _polygonSymbol :SimpleFillSymbol

    companion object {

        /**
         * Built when the companion object is loaded, so every getInstance call returns this same
         * object and all callers share its children.
         */
        private val Instance =
            DefaultSymbol()

        public fun getInstance() : DefaultSymbol {
            return Instance
        }

    }

    init {

        this._textSymbol = TextSymbol(
                            0.0,
                            intArrayOf(0,0,0,255),
                            intArrayOf(0,0,0,255),
                            0.0,
                            intArrayOf(0,0,0,255),
                                Font("", "Arial", 42.0, "", ""),
                            intArrayOf(255,255,255,255),
                            2.0,
                            "",
                            false,
                            "",
                            0.0,
                            0.0,
                            false
            )

        this._markerSymbol = SimpleMarkerSymbol(
                                    0.0,
                                    intArrayOf(122,122,122,255),
                                        SimpleLineSymbol(intArrayOf(0,0,0,255), "", 2.0),
                                    10.0,
                                    "esriSMSCircle",
                                    0.0,
                                    0.0
                    )

        this._lineSymbol = SimpleLineSymbol(intArrayOf(122,122,122,255), "", 4.0)

        this._polygonSymbol = SimpleFillSymbol(
                                        intArrayOf(122,122,122,255),
                                            SimpleLineSymbol(intArrayOf(0,0,0,255), "",2.0),
                                        ""
                    )

    }

    /*region override fun initialize*/
    override fun initialize(context: Context) {

        // Each child gets the same context in turn. If one child's initialize throws, the children
        // after it are never initialized.
        val symbols = arrayOf(
                           this._textSymbol,
                           this._markerSymbol,
                           this._lineSymbol,
                           this._polygonSymbol)

        for (i  in symbols.indices) {

            symbols[i].initialize(context)

        }

    }

    /*endregion*/

    /*region override fun drawPoint*/
    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas) : Boolean {

        // The marker decides the result; this class adds nothing to it.
        return this._markerSymbol.drawPoint(x, y, mapRotation, canvas)

    }

    /*endregion*/

    /*region override fun drawPolyline*/
    override fun drawPolyline(path: Path, canvas: Canvas) : Boolean {

        return this._lineSymbol.drawPolyline(path, canvas)

    }

    /*endregion*/

    /*region override fun drawPolygon*/
    override fun drawPolygon(
        path: Path,
        canvas: Canvas,
        origin: Point) : Boolean {

        return this._polygonSymbol.drawPolygon(path, canvas, origin)

    }

    /*endregion*/

    /*region override fun getMaxDrawOverlay*/
    override fun getMaxDrawOverlay() : Float {

        val symbols = arrayOf(
                            this._textSymbol,
                            this._markerSymbol,
                            this._lineSymbol,
                            this._polygonSymbol
        )

        // The fold starts from the first child, so no sentinel is needed, and the array is never
        // empty, so index 0 always exists. With overlays 2, 5, 3 and 1 the loop returns 5.
        var maxDrawOverlay = symbols[0].getMaxDrawOverlay()

        for (i  in 1..symbols.lastIndex) {

            maxDrawOverlay = max(maxDrawOverlay, symbols[i].getMaxDrawOverlay())

        }

        return maxDrawOverlay

    }

    /*endregion*/

    /*region override fun getPointLabelOffset*/
    override fun getPointLabelOffset(): Int {

        // The label offset comes from the marker alone, not from the text symbol.
        return this._markerSymbol.getPointLabelOffset()

    }

    /*endregion*/

    /*region override fun getInvertedSymbol*/
    override fun getInvertedSymbol(): Symbol {

        // A default symbol has no inverted form, so this always throws.
        throw UnsupportedOperationException()

    }

    /*endregion*/


}
