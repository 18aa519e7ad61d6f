package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ESRI Simple Line Symbol
 *
 * @property color Array of 4 ints for color ranging RGBA 0-255
 * @property style Line style
 * @property width Line width in device independent pixels (dp) where 0 is a hairline line
 * @property _paint Paint
 */
@Serializable
@SerialName("esriSLS")
class SimpleLineSymbol(
    val color: IntArray,
    val style: String,
    val width: Double,
) : LineSymbol() {

    @Contextual
    private var _paint: Paint? = null
    private var _maxDrawOverlay = 0.0f

    override fun initialize(context: Context) {

        // Make sure the user didn't specify a hairline line
        if (width == 0.0 || style == "esriSLSNull") {
            // A zero width or the null style leaves no paint, so drawing returns false and drawText does nothing.
            _paint = null
            return
        }

        _paint = Paint().apply {
            // Inside apply, color and style resolve to the Paint's own properties
            val symbolColor = this@SimpleLineSymbol.color
            // Each 0-255 channel maps to 0-1, so 255 becomes 1.0; the color array needs at least
            // four entries.
            color = Color.valueOf(symbolColor[0] / 255f, symbolColor[1] / 255f, symbolColor[2] / 255f, symbolColor[3] / 255f).toArgb()
            style = Paint.Style.STROKE
            // Converts dp to pixels; for example, width 4 dp at density 2.0 gives 4 × 2.0 = 8 px.
            strokeWidth = width.toFloat() * context.resources.displayMetrics.density
            isAntiAlias = true
            // Any other style, such as solid, keeps no path effect and draws a solid line. Dash
            // intervals are in pixels and are not scaled by density.
            when (this@SimpleLineSymbol.style) {
                "esriSLSDot" -> pathEffect = DashPathEffect(floatArrayOf(5f, 10f), 0f)
                "esriSLSDash" -> pathEffect = DashPathEffect(floatArrayOf(15f, 10f), 0f)
                "esriSLSDashDot" -> pathEffect = DashPathEffect(floatArrayOf(15f, 10f, 5f, 10f), 0f)
                "esriSLSDashDotDot" -> pathEffect = DashPathEffect(floatArrayOf(15f, 10f, 5f, 10f, 5f, 10f), 0f)
            }
            // Overlay equals the stroke width in pixels.
            _maxDrawOverlay = strokeWidth
        }
    }

    fun setTextSize(textSize: Float) {
        _paint?.textSize = textSize
    }

    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {
        _paint?.let { canvas.drawText(text, x, y, it) }
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return drawPath(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        return drawPath(path, canvas)
    }

    override fun getMaxDrawOverlay(): Float {
        return _maxDrawOverlay
    }

    /**
     * Returns false when there is no paint, so callers can tell nothing was drawn.
     */
    private fun drawPath(path: Path, canvas: Canvas): Boolean {
        _paint?.let {
            canvas.drawPath(path, it)
            return true
        }
        return false
    }

    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas,
    ): Boolean {
        // This symbol never draws points.
        return false
    }
}
