package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * Map line styling
 *
 * Style:
 *   esriSLSDash — A dashed line
 *   esriSLSDashDot — A line with dashes and dots
 *   esriSLSDashDotDot — A line with a dash followed by two dots
 *   esriSLSDot — A dotted line
 *   esriSLSNull — A fully transparent line
 *   esriSLSSolid — A solid line
 *
 */
@Serializable
@SerialName("esriSLS")
public class SimpleLineSymbol(

        /**
         * Red, green, blue, alpha (0-255)
         */
        public val color: IntArray,

        /**
         * Dash pattern.
         *
         * See the class description for options.
         */
        public val style: String? = "",

        /**
         * Width in points.
         */
        public val width: Double,

        /**
         * Whether to adjust the dash array based on the width of the line.
         *
         * This is a custom property that is not part of the standard.
         */
        public val adjustDashArrayToWidth: Boolean = true,

): Symbol() {

    private var _paint: Paint? = null

    private var _maxDrawOverlay: Float = 0f

    public override fun initialize(context: Context) {

        // A zero width or the null style leaves no paint, so the draw methods return false.
        if (width == 0.0 || style == "esriSLSNull") {
            _paint = null
            return
        }

        val paint = AndroidGraphicFactory.INSTANCE.createPaint()
        // Each channel must be in 0..255 and the array needs at least four entries.
        paint.color = Color.valueOf(
                color[0] / 255f, color[1] / 255f, color[2] / 255f, color[3] / 255f
        ).toArgb()

        paint.setStyle(Style.STROKE)

        // Width is treated as dp and converted to pixels for this display.
        paint.strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics
        )

        // Dash lengths grow with stroke width. At 2 dp on a density-2 screen the stroke is 4 px,
        // so scale is 0.68 and a dash of 15, 20 becomes 10.2, 13.6 px.
        val scale = if (adjustDashArrayToWidth) {
            paint.strokeWidth * 0.17f
        } else { 1f }

        val pattern = when (style) {
            "esriSLSDot" -> floatArrayOf(1f, 15f).map { it * scale}.toFloatArray()
            "esriSLSDash" -> floatArrayOf(15f, 20f).map { it * scale}.toFloatArray()
            "esriSLSDashDot" -> floatArrayOf(15f, 20f, 1f, 20f).map { it * scale}.toFloatArray()
            "esriSLSDashDotDot" -> floatArrayOf(15f, 20f, 1f, 20f, 1f, 20f).map { it * scale}.toFloatArray()
            else -> null
        }
        // Styles not matched above get no dash effect.
        if (pattern != null) {
            paint.setDashPathEffect(pattern)
        }

        _maxDrawOverlay = paint.strokeWidth

        _paint = paint
    }

    public override fun drawPolyline(path: Path, canvas: Canvas): Boolean = drawPath(path, canvas)

    public override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean =
            drawPath(path, canvas)

    public override fun getMaxDrawOverlay(): Float = _maxDrawOverlay

    private fun drawPath(path: Path, canvas: Canvas): Boolean {
        // This is false until initialize has built a paint.
        val paint = _paint ?: return false

        canvas.drawPath(path, paint)

        return true
    }

    /**
     * The inverted symbol is 3 wider, and adjustDashArrayToWidth takes its default, not this
     * symbol's value.
     */
    public override fun getInvertedSymbol(): Symbol {
        return SimpleLineSymbol(
            color = getOppositeColor(this.color.toTypedArray()).toIntArray(),
            style = style,
            width = width + 3
        )
    }

    public override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean = false

    public override fun getPointLabelOffset(): Int = 0
}
