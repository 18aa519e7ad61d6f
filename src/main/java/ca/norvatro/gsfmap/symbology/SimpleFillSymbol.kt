/*
 * Draws a polygon with a solid or hatch-textured fill, then an optional outline symbol on top, on
 * a mapsforge canvas. Call initialize before drawing: it builds the fill paint and tinted hatch
 * bitmap and initializes the outline. Points and polylines are not drawn, and destroy releases the
 * hatch bitmap.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.R
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FillRule
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

@Serializable
@SerialName("esriSFS")
class SimpleFillSymbol(
    val color: IntArray,
    val outline: Symbol?,
    val style: String,
) : Symbol() {
    /**
     * Taken from the outline in initialize, and stays 0 when there is no outline.
     */
    private var _maxDrawOverlay: Float = 0F

    private var _fillPaint: Paint? = null

    @Contextual
    private var _bitmap: AndroidBitmap? = null

    override fun initialize(context: Context) {
        val fill = AndroidGraphicFactory.INSTANCE.createPaint().apply {
            // Components are 0–255 and scaled to 0–1, so color needs at least four entries; for
            // example [255, 0, 0, 128] gives red at about half opacity.
            setColor(
                Color.valueOf(this@SimpleFillSymbol.color[0] / 255F, this@SimpleFillSymbol.color[1] / 255F, this@SimpleFillSymbol.color[2] / 255F, this@SimpleFillSymbol.color[3] / 255F).toArgb()
            )
            setStyle(Style.FILL)
        }

        // Load the hatch texture.
        when (style) {
            "esriSFSForwardDiagonal" -> R.drawable.fill_forward_diagonal
            "esriSFSBackwardDiagonal" -> R.drawable.fill_backward_diagonal
            "esriSFSVertical" -> R.drawable.fill_vertical
            "esriSFSCross" -> R.drawable.fill_cross
            "esriSFSDiagonalCross" -> R.drawable.fill_diagonal_cross
            "esriSFSHorizontal" -> R.drawable.fill_horizontal
            else -> null
        }?.let { AppCompatResources.getDrawable(context, it)!! }?.run {
            // Tinting with the fill color makes the hatch lines take the symbol's color.
            setTint(fill.color)
            // Square texture of 7 * 0.75 density-independent pixels
            _bitmap = AndroidBitmap(
                toBitmap(
                    (context.resources.displayMetrics.density * 7F * 0.75).toInt(),
                    (context.resources.displayMetrics.density * 7F * 0.75).toInt()
                )
            ).also { bm ->
                fill.setBitmapShader(bm)
            }
        }

        _fillPaint = fill

        outline?.initialize(context)
        _maxDrawOverlay = outline?.getMaxDrawOverlay() ?: 0F
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas) = false

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        var result = false

        // Even-odd filling leaves inner rings unfilled as holes.
        path.setFillRule(FillRule.EVEN_ODD)
        _fillPaint?.let {
            // Shifting the shader by origin anchors the hatch pattern to that point.
            it.setBitmapShaderShift(origin)
            canvas.drawPath(path, it)
            result = true
        }

        // The non-short-circuit or still draws the outline after the fill, and the result is true
        // if either one drew.
        return result or (outline?.drawPolygon(path, canvas, origin) ?: false)
    }

    override fun drawPolyline(path: Path, canvas: Canvas) = false

    override fun getInvertedSymbol(): Symbol = SimpleFillSymbol(
        getOppositeColor(color.toTypedArray()).also { it[3] = 255 }.toIntArray(),
        outline?.getInvertedSymbol(),
        style,
    )

    override fun getMaxDrawOverlay(): Float = _maxDrawOverlay

    override fun getPointLabelOffset(): Int = 0

    override fun destroy() {
        // Decrementing until it is destroyed drops every remaining reference.
        _bitmap?.let { while (!it.isDestroyed) it.decrementRefCount() }
    }
}
