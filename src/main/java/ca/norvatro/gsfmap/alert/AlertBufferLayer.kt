/*
 * Draws up to two circles around the current location on the map: a dashed one at the alert
 * proximity distance and a solid one whose diameter is the machine width. Four renderers are built
 * and initialized once, at construction. Each circle gets a wide stroke in the theme's surface
 * color and a narrower stroke drawn on top of it. Each onDraw reads the location from
 * LocationManager and the toggles and sizes from AlertManager, buffers the projected point and
 * strokes the ring. onDestroy releases the renderers.
 */
package ca.norvatro.gsfmap.alert

import android.graphics.Color
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.Theme
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.SimpleLineSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class AlertBufferLayer(gsfMapView: GsfMapView): ExceptionHandlingLayer() {

    // Opaque RGBA components of the given color
    private fun colorToIntArray(color: Int): IntArray = arrayOf(
        Color.red(color),
        Color.green(color),
        Color.blue(color),
        255
    ).toIntArray()

    /**
     * Narrow dashed line in the theme's on-surface color, drawn over the wider surface-colored
     * dash below so that it gets a contrasting edge.
     */
    private val _bufferProximityRenderer1: Renderer = SimpleRenderer(
        SimpleLineSymbol(colorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorOnSurface)),
            "esriSLSDash", 2.0, false)
    )

    /**
     * Kotlin runs initializers in declaration order, so each init block runs right after the
     * renderer above it exists. The cast is needed because the property is typed as Renderer.
     */
    init {
        (_bufferProximityRenderer1 as SimpleRenderer).initialize(gsfMapView.context.applicationContext)
    }

    private val _bufferProximityRenderer2: Renderer = SimpleRenderer(
        SimpleLineSymbol(colorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorSurface)),
            "esriSLSDash", 4.0, false)
    )

    init {
        (_bufferProximityRenderer2 as SimpleRenderer).initialize(gsfMapView.context.applicationContext)
    }

    /**
     * Solid red inner line of the machine-width circle; unlike the other three, its color does not
     * come from the theme.
     */
    private val _bufferMachineWidthRenderer1: Renderer = SimpleRenderer(
        SimpleLineSymbol(intArrayOf(255,0,0,255),
            "esriSLSSolid", 2.0)
    )

    init {
        (_bufferMachineWidthRenderer1 as SimpleRenderer).initialize(gsfMapView.context.applicationContext)
    }

    private val _bufferMachineWidthRenderer2: Renderer = SimpleRenderer(
        SimpleLineSymbol(colorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorSurface)),
                    "esriSLSSolid", 4.0)
    )

    init {
        (_bufferMachineWidthRenderer2 as SimpleRenderer).initialize(gsfMapView.context.applicationContext)
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        // With no known location, nothing is drawn this frame.
        val location = LocationManager.currentLocation ?: return

        val currentBoundingBox = mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude).apply { Geometry.wgs84ToWebMercator(this) }
        val currentLocation = mil.nga.sf.Point(location.longitude, location.latitude)

        // Drawn only when enabled and the distance is positive; a zero or negative distance skips
        // it.
        if(AlertManager.showProximityBuffer && AlertManager.proximityDistance > 0) {
            val buffer = Geometry.buffer(Geometry.wgs84ToWebMercator(currentLocation), AlertManager.proximityDistance)
            // The first ring of the buffer polygon is stroked as a line, and the appended copy of
            // its start point lets the last segment return to it.
            val ringLine = LineString(buffer.rings.first())
            ringLine.addPoint(ringLine.points.first()) // Close it off
            // The wide stroke goes first and the narrow one second, so the narrow line sits on
            // top.
            _bufferProximityRenderer2.drawShape(topLeftPoint, canvas, emptyMap(), ringLine, 0.0, zoomLevel, displayModel.tileSize)
            _bufferProximityRenderer1.drawShape(topLeftPoint, canvas, emptyMap(), ringLine, 0.0, zoomLevel, displayModel.tileSize)
        }

        if(AlertManager.showMachineWidth && AlertManager.machineWidth > 0) {
            // The radius is half the machine width, so the circle's diameter equals that width; a
            // width of 12 gives a radius of 6.
            val buffer = Geometry.buffer(Geometry.wgs84ToWebMercator(currentLocation), AlertManager.machineWidth / 2)
            val ringLine = LineString(buffer.rings.first())
            ringLine.addPoint(ringLine.points.first()) // Close it off
            _bufferMachineWidthRenderer2.drawShape(topLeftPoint, canvas, emptyMap(), ringLine, 0.0, zoomLevel, displayModel.tileSize)
            _bufferMachineWidthRenderer1.drawShape(topLeftPoint, canvas, emptyMap(), ringLine, 0.0, zoomLevel, displayModel.tileSize)
        }
    }

    /**
     * Releases the four renderers created at construction.
     */
    override fun onDestroy() {
        super.onDestroy()
        _bufferProximityRenderer1.destroy()
        _bufferProximityRenderer2.destroy()
        _bufferMachineWidthRenderer1.destroy()
        _bufferMachineWidthRenderer2.destroy()
    }
}
