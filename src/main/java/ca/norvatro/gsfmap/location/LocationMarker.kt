/*
 * Draws a map marker whose bitmap is centred on its coordinate and turned about its own centre by
 * a settable angle in degrees. draw projects the coordinate to pixels at the current zoom level
 * and skips drawing when the bitmap's box misses the canvas. Otherwise it builds a
 * translate-rotate-translate matrix for the bitmap.
 */
package ca.norvatro.gsfmap.location

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Matrix
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rectangle
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.overlay.Marker

class LocationMarker(latLong: LatLong?, bitmap: Bitmap?, horizontalOffset: Int,
                     verticalOffset: Int) : Marker(latLong, bitmap, horizontalOffset, verticalOffset) {

    /**
     * Angle in degrees, which draw converts to radians for the matrix; for example, 90 becomes
     * about 1.571.
     */
    var rotation: Float = 0.0f

    @Synchronized
    override fun draw(boundingBox: BoundingBox?, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point,
                      rotation2: Rotation) {
        if (latLong == null || bitmap == null || bitmap.isDestroyed()) {
            return
        }
        val mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize())
        val pointX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize)
        val pointY = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize)
        val halfBitmapWidth = bitmap.getWidth() / 2
        val halfBitmapHeight = bitmap.getHeight() / 2
        // Example: a 40x40 bitmap at pixel (500, 300) with top-left (400, 200) gives left 80, top
        // 80, right 120, bottom 120. For odd sizes, integer division rounds the half down.
        val left = (pointX - topLeftPoint.x - halfBitmapWidth).toInt()
        val top = (pointY - topLeftPoint.y - halfBitmapHeight).toInt()
        val right = left + bitmap.getWidth()
        val bottom = top + bitmap.getHeight()
        // draw the marker if the bitmap is within the canvas area
        val canvasRectangle = Rectangle(0.0, 0.0, canvas.getWidth().toDouble(), canvas.getHeight().toDouble())
        if (canvasRectangle.intersects(Rectangle(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble()))) {
            val matrix: Matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
            // Moving to the centre, rotating, then shifting back by half the size turns the bitmap
            // about its centre rather than its top-left corner.
            matrix.translate((left + halfBitmapWidth).toFloat(), (top + halfBitmapHeight).toFloat())
            matrix.rotate(rotation * Math.PI.toFloat() / 180f)
            matrix.translate(-halfBitmapWidth.toFloat(), -halfBitmapHeight.toFloat())
            canvas.drawBitmap(bitmap, matrix)
        }
    }

    override fun setBitmap(bitmap: Bitmap?) {
        // The reference count of the bitmap held before the swap is raised before the base class
        // replaces it.
        if (getBitmap() != null) getBitmap().incrementRefCount()
        super.setBitmap(bitmap)
    }
}
