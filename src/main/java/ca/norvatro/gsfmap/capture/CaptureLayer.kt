/*
 * Map layer that draws the capture in progress as one line: the stored points, followed by the
 * current location if one is known. The layer registers an undo listener when it is built, so it
 * redraws when a point is removed, and unregisters it in onDestroy.
 */
package ca.norvatro.gsfmap.capture

import android.content.Context
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.TracklogSymbol
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class CaptureLayer(context: Context) : ExceptionHandlingLayer() {
    private val _simpleRenderer = SimpleRenderer(TracklogSymbol(intArrayOf(255, 0, 255, 255)))
    /**
     * Kept in a field so the same lambda instance can be passed to unregister; a new lambda would
     * never match.
     */
    private val _onUndoListener = { requestRedraw() }

    init {
        _simpleRenderer.initialize(context)

        Capture.registerOnUndoListener(_onUndoListener)
    }

    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
        rotation: Rotation
    ) {
        val boundingBox = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude,
            boundingBox.minLatitude,
            boundingBox.maxLongitude,
            boundingBox.maxLatitude
        )
        Geometry.wgs84ToWebMercator(boundingBox)

        // Copied while holding the lock that Capture uses when it adds, removes or clears points,
        // so drawing never iterates a list that is changing. The copy is mutable so the live
        // location can be appended.
        val points = synchronized(Capture.currentPoints) {
            Capture.currentPoints.toList().map {
                Geometry.wgs84ToWebMercator(it)
            }.toMutableList()
        }

        // The live position is drawn as a last segment but is never stored in Capture. With no
        // fix, the line ends at the last stored point.
        LocationManager.currentLocation?.let {
            points.add(
                Geometry.wgs84ToWebMercator(mil.nga.sf.Point(it.longitude, it.latitude))
            )
        }

        _simpleRenderer.drawShape(
            topLeftPoint,
            canvas,
            mapOf(),
            LineString(points),
            0.0,
            zoomLevel,
            displayModel.tileSize
        )
    }

    /**
     * Unregistering here stops Capture from keeping a destroyed layer alive and redrawing it.
     */
    override fun onDestroy() {
        super.onDestroy()
        _simpleRenderer.destroy()
        Capture.unregisterOnUndoListener(_onUndoListener)
    }
}
