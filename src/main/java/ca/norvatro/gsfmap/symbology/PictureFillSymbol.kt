package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FillRule
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * A simple picture fill symbol with an optional outline.
 */
@Serializable
@SerialName("esriPFS")
class PictureFillSymbol(
    val imageData: String,
    val contentType: String,
    val width: Double,
    val height: Double,
    val outline: Symbol?
) : Symbol() {
    private var _maxDrawOverlay: Float = 0F
    private var _fillPaint: Paint? = null
    @Contextual
    private var _bitmap: AndroidBitmap? = null

    override fun initialize(context: Context) {
        // Decode the image data back into an image
        val imageBytes = Base64.decode(imageData, Base64.DEFAULT)
        // decodeByteArray returns null for undecodable data, and the scaling step below does not
        // accept null.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

        // Find out how much over the draw we need to account for the image
        val widthScaled = width * context.resources.displayMetrics.density * .75
        // Size is scaled by display density times 0.75. For example, a width of 20 at density 2.0
        // gives 30 px. The pixel size is truncated by toInt, and a size that rounds to 0 px makes
        // createScaledBitmap throw.
        val heightScaled = height * context.resources.displayMetrics.density * .75
        _maxDrawOverlay = max(widthScaled, heightScaled).toFloat()

        // Scale our image according to the specifications
        val bmpScaled = Bitmap.createScaledBitmap(
            bitmap,
            widthScaled.toInt(),
            heightScaled.toInt(),
            false
        )

        // Setup our fill paint
        val paint = AndroidGraphicFactory.INSTANCE.createPaint()
        paint.setStyle(Style.FILL)

        // Apply our texture
        _bitmap = AndroidBitmap(bmpScaled)
        // The shader draws from the scaled bitmap, which is kept in _bitmap so destroy can release
        // it.
        paint.setBitmapShader(_bitmap)
        _fillPaint = paint

        // Initialize the outline
        outline?.initialize(context)

        // Set the max draw overlay
        _maxDrawOverlay = max(_maxDrawOverlay, outline?.getMaxDrawOverlay() ?: 0F)
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        var ret = false

        // Grab a handle on our fill paint so the compiler can guarantee it's not null
        val fillPaint = _fillPaint

        // Change the fill rule to even odd
        path.setFillRule(FillRule.EVEN_ODD)

        // Fill our polygon
        if (fillPaint != null) {
            // Shifting the shader by origin anchors the texture tiling to that point, so separate
            // draws line up.
            fillPaint.setBitmapShaderShift(origin)
            canvas.drawPath(path, fillPaint)
            ret = true
        }

        // Draw the outline
        ret = ret or (outline?.drawPolygon(path, canvas, origin) ?: false)

        // This is true if either the fill or the outline drew anything.
        return ret
    }

    override fun getMaxDrawOverlay(): Float {
        return _maxDrawOverlay
    }

    override fun getPointLabelOffset(): Int {
        return 0
    }

    /**
     * The image is decoded again from imageData, not from the scaled bitmap. The returned symbol
     * is not initialized and needs initialize before drawing.
     */
    override fun getInvertedSymbol(): Symbol {
            // Read in our bitmap from the image data
            val imageBytes = Base64.decode(imageData, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // Invert our bitmap
            val bmpInverted = getInvertedBitmap(bmp)

            // Convert our new bitmap back into an image
            val imgNewBytes = ByteArrayOutputStream().use { stream ->
                bmpInverted.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }

            // Encode the image into Base64
            val imgNew = Base64.encodeToString(imgNewBytes, Base64.DEFAULT)

            // Return a new picture fill symbol with inverted data
            return PictureFillSymbol(imgNew, contentType, width, height, outline?.getInvertedSymbol())
        }

    override fun destroy() {
        // The reference count is decremented until the bitmap is destroyed, which releases every
        // reference whatever the count was.
        _bitmap?.let { b ->
            while (!b.isDestroyed) b.decrementRefCount()
        }
    }
}
