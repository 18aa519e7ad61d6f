/*
 * Draws a marker bitmap centred on a pixel point, optionally rotated by the map rotation.
 * Subclasses supply the bitmap through setBitmap; until then drawPoint draws nothing and returns
 * false. Polygons and polylines are never drawn. destroy releases the stored bitmap.
 */
package ca.norvatro.gsfmap.symbology

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Matrix
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import kotlin.math.PI

/**
 * A marker symbology which is drawn as a bitmap at points
 */
sealed class MarkerSymbol : Symbol() {

    private var _bitmap: Bitmap? = null

    protected fun setBitmap(bitmap: Bitmap) {
        this._bitmap = bitmap
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean
    {
        // With no bitmap set yet, nothing is drawn and false is returned.
        val bitmap = _bitmap ?: return false

        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val halfWidth = bitmapWidth * .5f;
        val halfHeight = bitmapHeight * .5f;

        val matrix: Matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
        // Shifting by half the bitmap size centres it on (x, y); for example, a 32x20 bitmap at
        // (100, 50) is placed at (84, 40).
        matrix.translate(x - halfWidth, y - halfHeight)
        if (mapRotation != 0.0) {
            // The rotation is converted from degrees to radians and pivots at the bitmap's half
            // width and half height.
            matrix.rotate((mapRotation * PI / 180.0).toFloat(), halfWidth, halfHeight)
        }
        canvas.drawBitmap(bitmap, matrix)

        return true
    }

    /**
     * Polygon and polyline calls return false and draw nothing.
     */
    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean = false

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean = false

    override fun destroy()
    {
        val bitmap = _bitmap;
        if (bitmap  != null) {
            // Decrements the reference count until the bitmap reports it is destroyed, so it is
            // released however many references remained.
            while (bitmap.isDestroyed.not()) {
                bitmap.decrementRefCount()
            }
        }
    }
}
