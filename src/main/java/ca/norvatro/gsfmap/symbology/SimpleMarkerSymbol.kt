/*
 * Turns a serialized point-symbol description into a marker bitmap. initialize picks a vector
 * shape by style and colors its path named "path" with the fill color. When the outline is a
 * SimpleLineSymbol, it also strokes and shrinks the shape to fit the stroke. It then rasterizes
 * the shape at a density-scaled size and passes it to setBitmap. getMaxDrawOverlay and
 * getPointLabelOffset return 0 until initialize has run.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color

import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.toBitmap

import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mil.nga.geopackage.R

import org.mapsforge.map.android.graphics.AndroidBitmap

/**
 * Marker symbol used to draw a point
 *
 * @property angle Double - nullable
 * @property color list of values between 0 - 255 (red, green, blue, alpha)
 * @property outline Symbol - nullable; only a SimpleLineSymbol outline is drawn
 * @property size Double
 * @property style String (esriSMSCircle | esriSMSCross | esriSMSDiamond | esriSMSSquare | esriSMSTriangle | esriSMSX)
 * @property xoffset Double - nullable
 * @property yoffset Double - nullable
 */
@Serializable
@SerialName("esriSMS")
class SimpleMarkerSymbol(
    val angle: Double?,
    val color: IntArray,
    val outline: Symbol?,
    val size: Double,
    val style: String,
    val xoffset: Double?,
    val yoffset: Double?,
): MarkerSymbol() {
    /**
     * Half the rendered bitmap side in pixels, recorded by initialize.
     */
    private var _maxDrawOverlay: Float = 0.0f

    override fun initialize(context: Context) {
        // Any style not listed throws IllegalArgumentException carrying the style string.
        @DrawableRes val drawableRes = when(style) {
            "esriSMSCross" -> R.drawable.cross
            "esriSMSCircle" -> R.drawable.circle
            "esriSMSDiamond" -> R.drawable.diamond
            "esriSMSSquare" -> R.drawable.square
            "esriSMSTriangle" -> R.drawable.triangle
            "esriSMSX" -> R.drawable.x
            else -> { throw IllegalArgumentException(style) }
        }

        val drawable = VectorMasterDrawable(context, drawableRes)
        val path = drawable.getPathModelByName("path")
        // color needs at least four entries; each 0–255 channel is divided by 255 into the 0–1
        // range that Color.valueOf takes.
        path.fillColor = Color.valueOf(
            color[0] / 255f,
            color[1] / 255f,
            color[2] / 255f,
            color[3] / 255f,
        ).toArgb()

        path.fillAlpha = color[3].toFloat() / 255f

        if (outline != null && outline is SimpleLineSymbol) {
            path.strokeColor = Color.valueOf(
                outline.color[0] / 255f,
                outline.color[1] / 255f,
                outline.color[2] / 255f,
                outline.color[3] / 255f,
            ).toArgb()

            // Outline width is multiplied by display density, e.g. width 1 at density 2 gives a
            // 2-pixel stroke.
            path.strokeWidth = context.resources.displayMetrics.density * outline.width.toFloat()
            drawable.offsetX = (path.strokeWidth).toFloat() / 2
            drawable.offsetY = (path.strokeWidth).toFloat() / 2
            // Example: size 10 with strokeWidth 2 gives scale 0.8; coerceAtLeast keeps a size of 0
            // from dividing by zero.
            val scale = ((size - path.strokeWidth)/size.coerceAtLeast(0.0001)).toFloat()

            drawable.scaleX = scale.toFloat()
            drawable.scaleY = scale.toFloat()
        }

        // Example: size 10 at density 2 gives 20 × 1.5 × 0.75 = 22.5, truncated to a 22-pixel
        // square bitmap.
        val actualSize = (size * context.resources.displayMetrics.density) * 1.5 * .75

        _maxDrawOverlay = actualSize.toFloat() / 2

        val bitmap = drawable.toBitmap(actualSize.toInt(), actualSize.toInt())

        setBitmap(AndroidBitmap(bitmap))
    }

    /**
     * The copy's _maxDrawOverlay starts at 0 until initialize is called on it.
     */
    override fun getInvertedSymbol(): Symbol = SimpleMarkerSymbol(
            angle,
            getOppositeColor(color.toTypedArray()).toIntArray(),
            outline,
            size,
            style,
            xoffset,
            yoffset,
        )

    override fun getMaxDrawOverlay(): Float = _maxDrawOverlay

    /**
     * Truncates the half-size, e.g. 11.25 becomes 11.
     */
    override fun getPointLabelOffset(): Int = _maxDrawOverlay.toInt()
}
