/*
 * Draws a stored bitmap centered on a point, and reports through the Boolean return whether
 * anything was drawn; polylines, polygons and text draw nothing. A subclass must call setBitmap
 * before drawPoint can draw.
 */
package mil.nga.geopackage.symbology

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

/**
 * Marker symbol (Icon)
 */
sealed class MarkerSymbol: Symbol() {

    /**
     * Bitmap for marker icon
     */
    private var _bitmap: Bitmap? = null

    /**
     * Set the bitmap
     */
    protected fun setBitmap(bitmap: Bitmap) {
        _bitmap = bitmap
    }

    /**
     * @inheritDoc
     */
    override fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean {
        _bitmap?.let { bitmap ->
            val width = bitmap.width
            val height = bitmap.height
            // Skips points more than one bitmap size outside the tile; with width 32 and tileWidth
            // 256, x from -32 to 288 still draws.
            if (x < 0 - width || x > tileWidth + width || y < 0 - height || y > tileHeight + height) {
                return false
            }

            // Centers the bitmap on the point: x 100 with width 32 gives left 84.
            val left = x - (width * .5f)
            val top = y - (height * .5f)
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(left, top, left + width, top + height),
                null
            )
            return true
        }
        // Reached when no bitmap has been set.
        return false
    }

    /**
     * @inheritDoc
     */
    override fun drawPolyline(path: Path, canvas: Canvas): Boolean { return false }

    /**
     * @inheritDoc
     */
    override fun drawPolygon(path: Path, canvas: Canvas): Boolean { return false }

    /**
     * @inheritDoc
     */
    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) { }
}
