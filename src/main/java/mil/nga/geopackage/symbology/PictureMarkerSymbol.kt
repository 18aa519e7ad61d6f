package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import kotlin.math.max

/**
 * Picture Marker Symbol
 *
 * TODO angle, xoffset, and yoffset are currently not endorsed
 *
 * @property angle angle
 * @property contentType content type
 * @property height height
 * @property imageData base64 encoded image data
 * @property url url
 * @property width width
 * @property xoffset xoffset
 * @property yoffset yoffset
 */
@Serializable
@SerialName("esriPMS")
class PictureMarkerSymbol(
    val angle: Double,
    val contentType: String,
    val height: Double,
    val imageData: String,
    val url: String,
    val width: Double,
    val xoffset: Double,
    val yoffset: Double,
) : MarkerSymbol() {

    /**
     * Maximum draw overlay
     */
    private var _maxDrawOverlay = 0.0f

    /**
     * Width and height are multiplied by the display density to get pixel sizes, e.g. 24 at
     * density 2.0 gives 48 pixels. Until this runs, getMaxDrawOverlay returns 0.
     */
    override fun initialize(context: Context) {
        val bytes = Base64.decode(imageData, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val scaledWidth = width * context.resources.displayMetrics.density
        val scaledHeight = height * context.resources.displayMetrics.density
        // The larger scaled side covers the bitmap in either direction, so it is kept as the
        // overlay size.
        _maxDrawOverlay = max(scaledWidth, scaledHeight).toFloat()
        // toInt truncates, so 24.75 becomes 24; passing false turns off bilinear filtering when
        // scaling.
        if (bitmap != null) {
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth.toInt(), scaledHeight.toInt(), false)
            setBitmap(scaledBitmap)
        }
    }

    override fun getMaxDrawOverlay(): Float {
        return _maxDrawOverlay
    }

}
