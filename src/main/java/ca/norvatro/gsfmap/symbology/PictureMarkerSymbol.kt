/*
 * Decodes the Base64 image data into a bitmap in initialize, scales it to the declared width and
 * height times display density times 0.75, and hands it to setBitmap. It also stores the larger
 * scaled side, which getMaxDrawOverlay and getPointLabelOffset report; until initialize runs, both
 * return 0. getInvertedSymbol builds a new symbol from an inverted PNG of the same image, and that
 * symbol must be initialized separately. The SerialName tag selects this class when an "esriPMS"
 * symbol is deserialized polymorphically.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.mapsforge.map.android.graphics.AndroidBitmap

@Serializable
@SerialName("esriPMS")
internal class PictureMarkerSymbol(
    val angle: Double?,
    val contentType: String,
    val height: Double,
    val imageData: String,
    val width: Double,
    val xoffset: Double?,
    val yoffset: Double?
) :
    MarkerSymbol() {
    private var _maxDrawOverlay = 0.0f

    override fun initialize(context: Context) {
        val imageDecoded = Base64.decode(imageData, Base64.DEFAULT)
        var bitmap =
            BitmapFactory.decodeByteArray(imageDecoded, 0, imageDecoded.size)

        val scale = 0.75
        // Example: width 20, density 2.0 gives 20 × 2.0 × 0.75 = 30 px.
        val scaledWidth =
            width * context.resources.displayMetrics.density * scale
        val scaledHeight =
            height * context.resources.displayMetrics.density * scale

        // This is set before the bitmap null check, so the overlay size is reported even when
        // decoding fails.
        _maxDrawOverlay = max(scaledWidth, scaledHeight).toFloat()
        // Sizes are truncated by toInt, so width and height must each scale to at least 1 px, or
        // createScaledBitmap throws. Undecodable image data leaves the symbol without a bitmap.
        if (bitmap != null) {
            val scaledBmp =
                Bitmap.createScaledBitmap(
                    bitmap,
                    scaledWidth.toInt(),
                    scaledHeight.toInt(),
                    true
                )

            bitmap = scaledBmp

            setBitmap(AndroidBitmap(bitmap))
        }
    }

    /**
     * @return larger of the scaled image dimensions, also used as the point label offset
     */
    override fun getMaxDrawOverlay(): Float {
        return _maxDrawOverlay
    }

    override fun getInvertedSymbol(): Symbol {
        // Decoding the raw imageData rather than the scaled bitmap means the copy is scaled only
        // once, when it is initialized.
        val imageDecoded = Base64.decode(imageData, Base64.DEFAULT)
        val bitmap =
            BitmapFactory.decodeByteArray(imageDecoded, 0, imageDecoded.size)
        val invertedBitmap = Symbol.getInvertedBitmap(bitmap)

        val byteArray = ByteArrayOutputStream().use { stream ->
            invertedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        }
        val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)

        // Only the image data differs from this symbol, so the copy has the same size and offsets.
        return PictureMarkerSymbol(
            angle, contentType, height, encoded, width, xoffset, yoffset
        )
    }

    override fun getPointLabelOffset(): Int {
        // Truncates, so a 30.9 px overlay gives an offset of 30.
        return _maxDrawOverlay.toInt()
    }
}
