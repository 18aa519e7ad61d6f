/*
 * Describes a text symbol that kotlinx.serialization decodes from data tagged "esriTS", holding
 * angle, colors, halo, alignment, offsets and a font. initialize turns the color and font size
 * into a mapsforge Paint stored on the instance. The draw methods return false, and overlay and
 * label offset are reported as zero.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * The SerialName "esriTS" is the type name that polymorphic Symbol data uses to select this class.
 */
@Serializable
@SerialName("esriTS")
class TextSymbol(
    val angle: Double?,
    val backgroundColor: IntArray?,
    val borderLineColor: IntArray?,
    val borderLineSize: Double?,
    val color: IntArray,
    val font: Font,
    val haloColor: IntArray?,
    val haloSize: Double?,
    val horizontalAlignment: String?,
    val kerning: Boolean?,
    val verticalAlignment: String?,
    val xoffset: Double?,
    val yoffset: Double?,
    val rightToLeft: Boolean?,
) : Symbol() {

    @Polymorphic
    private var _paint: Paint? = null


    /**
     * This always throws, so callers must not ask a text symbol for an inverted form.
     */
    override fun getInvertedSymbol(): Symbol {
        throw UnsupportedOperationException()
    }

    override fun getPointLabelOffset(): Int {
        return 0
    }

    override fun getMaxDrawOverlay(): Float {
        return 0f
    }

    /**
     * Each 0–255 channel is divided by 255, so [255, 0, 0, 255] becomes 1, 0, 0, 1, which is
     * opaque red. The color array needs at least four entries, or the indexing throws.
     */
    override fun initialize(context: Context) {
        val color = this.color
        val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
            setColor(Color.valueOf(
                color[0] / 255f, color[1] / 255f, color[2] / 255f, color[3] / 255f
            ).toArgb())
            setTextSize(font.size.toFloat())
        }

        _paint = paint
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

}
