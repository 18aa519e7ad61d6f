package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.serialization.Serializable
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * Representation of symbology for a Geopackage feature layer.
 */
@Serializable
sealed class Symbol {
    abstract fun initialize(context: Context)

    open fun destroy() {}

    abstract fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean

    abstract fun drawPolyline(path: Path, canvas: Canvas): Boolean

    abstract fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean

    abstract fun getMaxDrawOverlay(): Float

    abstract fun getPointLabelOffset(): Int

    abstract fun getInvertedSymbol(): Symbol?

    companion object {
        private const val RGB_MASK = 0x00FFFFFF

        /**
         * Return the opposite colour.
         *
         * @param color RGBA array of int
         * @return int array
         */
        fun getOppositeColor(color: Array<Int>): Array<Int> {
            val hsv = rgbToHSV(color[0], color[1], color[2])
            // Rotates the hue by 180 degrees and forces full saturation and value, so red (255, 0,
            // 0) becomes cyan (0, 255, 255, 255). The input alpha is ignored.
            hsv[0] = (hsv[0] + 180) % 360
            hsv[1] = 1f
            hsv[2] = 1f
            return hsvToRGB(hsv)
        }

        /**
         * Get the inverted bitmap of an existing bitmap
         * @param original Bitmap to invert
         * @return Inverted bitmap
         */
        fun getInvertedBitmap(original: Bitmap): Bitmap {
            // The copy is mutable, so setPixels is allowed and the original bitmap is left
            // unchanged.
            val invBitmap = original.copy(Bitmap.Config.ARGB_8888, true)
            val width = invBitmap.width
            val height = invBitmap.height
            val pixels = IntArray(width * height)
            invBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            for (i in pixels.indices) {
                // The XOR flips only the RGB bits and keeps alpha, so 0xFF102030 becomes
                // 0xFFEFDFCF.
                pixels[i] = pixels[i] xor RGB_MASK
            }
            invBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return invBitmap
        }

        /**
         * Return the HSV value of the given RGB colour.
         *
         * @param r Red
         * @param g Green
         * @param b Blue
         * @return An array with the HSV value
         */
        fun rgbToHSV(r: Int, g: Int, b: Int): FloatArray {
            val hsv = FloatArray(3)
            Color.RGBToHSV(r, g, b, hsv)
            return hsv
        }

        /**
         * Return the RGB value of the given HSV colour.
         *
         * @param hsv Array of HSV
         * @return An RGBA array with full alpha
         */
        fun hsvToRGB(hsv: FloatArray): Array<Int> {
            val color = Color.HSVToColor(hsv)
            // Unpacks red, green and blue from the packed int. Alpha is always 255.
            return arrayOf(color shr 16 and 0xFF, color shr 8 and 0xFF, color and 0xFF, 255)
        }
    }
}
