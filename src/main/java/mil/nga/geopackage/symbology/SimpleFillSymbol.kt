/*
 * Fills polygon paths with a paint built from an RGBA integer array, optionally hatched with a
 * tinted, tiling bitmap, and hands outlines to an optional LineSymbol. `initialize` must run
 * before drawing: it builds the fill paint, initializes the outline and caches the outline's
 * overlay. Until then, `drawPolygon` draws only the outline. Points, polylines and text draw
 * nothing.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mil.nga.geopackage.R

@Serializable
@SerialName("esriSFS")
class SimpleFillSymbol(
    val color: IntArray,
    val outline: LineSymbol?,
    val style: String,
) : Symbol() {
    /**
     * Comes only from the outline, and stays 0 when there is no outline.
     */
    private var _maxDrawOverlay: Float = 0.0f

    @Contextual
    private var _fillPaint: Paint? = null

    override fun initialize(context: Context) {
        val paint = Paint().apply {
            // Each channel from 0 to 255 is scaled to 0 to 1, in the order red, green, blue,
            // alpha. For example, [255, 0, 0, 128] gives half-transparent red. The array needs at
            // least four entries.
            color = Color.valueOf(
                this@SimpleFillSymbol.color[0] / 255.0f,
                this@SimpleFillSymbol.color[1] / 255.0f,
                this@SimpleFillSymbol.color[2] / 255.0f,
                this@SimpleFillSymbol.color[3] / 255.0f
            ).toArgb()
            style = Paint.Style.FILL
        }

        // Hatched styles are drawn with a tinted, repeating bitmap shader
        when (style) {
            "esriSFSForwardDiagonal" -> R.drawable.fill_forward_diagonal
            "esriSFSBackwardDiagonal" -> R.drawable.fill_backward_diagonal
            "esriSFSVertical" -> R.drawable.fill_vertical
            "esriSFSCross" -> R.drawable.fill_cross
            "esriSFSDiagonalCross" -> R.drawable.fill_diagonal_cross
            "esriSFSHorizontal" -> R.drawable.fill_horizontal
            else -> null
        }?.let { id ->
            AppCompatResources.getDrawable(context, id)!!.let { drawable ->
                drawable.setTint(paint.color)
                // The tile side is 7 density-independent units, so a density of 2.0 gives a
                // 14-pixel tile. `toInt` truncates any fraction.
                val size = (context.resources.displayMetrics.density * 7.0f).toInt()
                paint.shader = BitmapShader(
                    drawable.toBitmap(
                        size, size
                    ), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
                )
            }
        }

        _fillPaint = paint

        outline?.initialize(context)
        _maxDrawOverlay = outline?.getMaxDrawOverlay() ?: 0.0f
    }

    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {}

    override fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        var drawn = false
        val fillPaint = _fillPaint
        // Even-odd filling leaves nested rings, such as holes, unfilled.
        path.fillType = Path.FillType.EVEN_ODD

        fillPaint?.let {
            drawn = true
            canvas.drawPath(path, it)
        }

        // `or` does not short-circuit, so the outline is always drawn, and after the fill so it
        // sits on top. The result is true if either the fill or the outline drew.
        return drawn or (outline?.drawPolygon(path, canvas) ?: false)
    }

    override fun getMaxDrawOverlay(): Float = _maxDrawOverlay
}
