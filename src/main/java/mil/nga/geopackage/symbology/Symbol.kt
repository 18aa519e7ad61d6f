package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.Serializable

/**
 * Symbol for rendering features with
 */
@Serializable
sealed class Symbol {

    /**
     * One shared instance: every renderer built by Symbology's default path wraps this same
     * object, so it is initialized again each time such a renderer is built, and any state it
     * holds is shared by all layers that fall back to it.
     */
    companion object {

        /**
         * Default symbol in case a layer does not have one
         */
        val defaultSymbol = DefaultSymbol()

    }

    /**
     * Initialize the symbol, setup bitmaps, paints, etc
     *
     * @param context application context
     */
    abstract fun initialize(context: Context)

    /**
     * Draw the point at the location with the symbol
     *
     * @param x x coordinate for where to draw the feature
     * @param y y coordinate for where to draw the feature
     * @param tileWidth tile width
     * @param tileHeight tile height
     * @param canvas canvas to draw on
     */
    abstract fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean

    /**
     * Draw the polyline path with the symbol
     *
     * @param path polyline path
     * @param canvas canvas to draw on
     */
    abstract fun drawPolyline(path: Path, canvas: Canvas): Boolean

    /**
     * Draw the polygon path with the symbol
     *
     * @param path polygon path
     * @param canvas canvas to draw on
     */
    abstract fun drawPolygon(path: Path, canvas: Canvas): Boolean

    /**
     * Draw the text at the location
     *
     * @param text text to draw
     * @param x x coordinate for where to draw the text
     * @param y y coordinate for where to draw the text
     * @param canvas canvas to draw on
     */
    abstract fun drawText(text: String, x: Float, y: Float, canvas: Canvas)

    /**
     * Max draw overlay in pixels
     *
     * @return max draw overlay
     */
    abstract fun getMaxDrawOverlay(): Float

}
