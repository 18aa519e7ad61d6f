/*
 * Supplies one shared symbol that draws only polylines, using a single wide line symbol with a
 * fixed color. Requests to draw points or polygons return false without touching the canvas. The
 * context from initialize, the overlay and the label offset all go to or come from that one line
 * symbol.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class GotoSymbol : Symbol() {

    private var _lineSymbol :SimpleLineSymbol

    companion object {

        /**
         * Created eagerly, so getInstance always returns the same object.
         */
        private val Instance = GotoSymbol()

        public fun getInstance() : GotoSymbol { return Instance }

    }

    init {

        _lineSymbol = SimpleLineSymbol(intArrayOf(255, 182, 0, 255), "", 5.0)

    }


    override fun initialize(context: Context) {

        this._lineSymbol.initialize(context)

    }

    /*region override fun drawPoint*/
    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas
    ): Boolean {


        // Points are never drawn by this symbol.
        return false
    }

    /*endregion*/

    /*region override fun drawPolyline*/
    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {

        return _lineSymbol.drawPolyline(path, canvas)

    }

    /*endregion*/

    /*region override fun drawPolygon*/
    override fun drawPolygon(
        path: Path,
        canvas: Canvas,
        origin: Point
    ): Boolean {

        // Polygons are never drawn either; only drawPolyline reaches the canvas.
        return false;
    }

    /*endregion*/

    /*region override fun getMaxDrawOverlay*/
    override fun getMaxDrawOverlay(): Float {

        return this._lineSymbol.getMaxDrawOverlay()

    }

    /*endregion*/

    /*region override fun getPointLabelOffset*/
    override fun getPointLabelOffset(): Int {

        // The offset comes from the line symbol even though this class never draws points.
        return _lineSymbol.getPointLabelOffset()

    }

    /*endregion*/

    /*region override fun getInvertedSymbol*/
    override fun getInvertedSymbol(): Symbol {

        // Inversion is unsupported, so this always throws.
        throw UnsupportedOperationException()

    }

    /*endregion*/


}
