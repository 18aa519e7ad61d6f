/*
 * Draws a straight line on a mapsforge map from the device's current location to the Goto target.
 * A status listener requests a redraw whenever the target is set or cleared. onDraw reads
 * Goto.target and LocationManager.currentLocation and converts both from WGS84 to Web Mercator. It
 * then hands a two-point LineString to a SimpleRenderer built on GotoSymbol. onDestroy releases
 * the renderer and removes the listener.
 */
package ca.norvatro.gsfmap.goto_

import android.content.Context

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.GotoSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer

import mil.nga.sf.LineString

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class GotoLayer(context: Context) : ExceptionHandlingLayer() {
    private val _simpleRenderer =
        SimpleRenderer(GotoSymbol.getInstance())

    /**
     * Kept in a field so that onDestroy can unregister this exact lambda instance; a new lambda
     * would not match the one held in the list.
     */
    private val _gotoStatusChangedListener: (status: Boolean) -> Unit = { requestRedraw() }

    init {
        _simpleRenderer.initialize(context)

        Goto.registerStatusChangedListener(_gotoStatusChangedListener)
    }

    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
        rotation: Rotation
    ) {
        // Nothing is drawn until there is both a target and a location fix.
        val endPosition = Goto.target ?: return
        val currentLocation = LocationManager.currentLocation ?: return

        // The location is built as longitude then latitude, the same x/y order as Goto.target,
        // before both ends are projected.
        val startPosition =
            mil.nga.sf.Point(currentLocation.longitude, currentLocation.latitude)
        val convertedStartPosition = Geometry.wgs84ToWebMercator(startPosition)

        val convertedEndPosition = Geometry.wgs84ToWebMercator(endPosition)

        val lineString = LineString(listOf(convertedStartPosition, convertedEndPosition))

        _simpleRenderer.drawShape(
            topLeftPoint,
            canvas,
            emptyMap(),
            lineString,
            0.0,
            zoomLevel,
            displayModel.tileSize
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        _simpleRenderer.destroy()

        // Without this call, Goto's companion list would keep the listener, and with it this
        // layer, after the layer is destroyed.
        Goto.unregisterStatusChangedListener(_gotoStatusChangedListener)
    }
}
