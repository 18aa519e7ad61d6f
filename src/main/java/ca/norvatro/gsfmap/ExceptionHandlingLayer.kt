/*
 * Lets map layers put their drawing in onDraw while draw wraps it, catching and logging any
 * Exception so it does not propagate out of draw.
 */
package ca.norvatro.gsfmap

import android.util.Log
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.map.layer.Layer

/// <summary>
/// Wrapper around Layer that provides automatic exception handling for onDraw methods
/// </summary>
abstract class ExceptionHandlingLayer: Layer() {
    protected abstract fun onDraw(
        boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas,
        topLeftPoint: Point, rotation: Rotation
    )

    override fun draw(
        boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas,
        topLeftPoint: Point, rotation: Rotation
    ) {
        try {
            onDraw(boundingBox, zoomLevel, canvas, topLeftPoint, rotation)
        } catch (e: Exception) {
            // Only Exception subclasses are caught, so Errors still escape; the throwable is
            // passed to the log so its stack trace is kept under the GSFMAP tag.
            Log.e("GSFMAP", "draw", e)
        }
    }
}
