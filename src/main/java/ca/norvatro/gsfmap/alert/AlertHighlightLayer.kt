/*
 * Draws blinking highlights on the map for whatever AlertManager currently flags. At construction
 * it builds one inverted renderer per alert layer from the data source's layer styles, and starts
 * a timer that flips the layer's visibility every 750 ms. Each draw reads AlertManager's current
 * alert features and its missing inclusion layers, and renders them with the matching layer's
 * renderer. onDestroy releases the renderers and stops the timer.
 */
package ca.norvatro.gsfmap.alert

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtDataSource
import ca.norvatro.gsfmap.mvt.MvtFeature
import ca.norvatro.gsfmap.symbology.Renderer

import java.util.concurrent.TimeUnit

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

class AlertHighlightLayer(gsfMapView: GsfMapView, val mvtDataSource: MvtDataSource) : ExceptionHandlingLayer() {
    /**
     * Keyed by upper-cased layer name, so lookups in onDraw match whatever case the alert or
     * feature uses.
     */
    private val _renderers = mutableMapOf<String, Renderer>()
    private val _timer = Timer()

    init {
        for (alert in mvtDataSource.alerts) {
            // Alerts whose layer has no style or no renderer get no entry here, so their features
            // are never highlighted.
            val renderer = mvtDataSource.layerStyles[alert.LayerName.uppercase()]?.renderer ?: continue
            val invertedRenderer = renderer.getInvertedRenderer()
            invertedRenderer.initialize(gsfMapView.context.applicationContext)
            _renderers[alert.LayerName.uppercase()] = invertedRenderer
        }

        // Blink the highlight by toggling visibility
        _timer.repeat(0, 750, TimeUnit.MILLISECONDS) {
            isVisible = !isVisible
        }
    }

    override fun onDraw(boundingBox: org.mapsforge.core.model.BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        // Nothing is drawn until a position exists, since the alert lists come from location
        // updates.
        if (LocationManager.currentLocation == null)
            return

        // The map's bounds are rebuilt as a GeoPackage bounding box because that is the type
        // MvtDataSource.getFeatures takes.
        val boundingBox = mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude)
        Geometry.wgs84ToWebMercator(boundingBox)

        // These are the proximity and exclusion features that touched their buffer, so they are
        // drawn one by one.
        for (feature in AlertManager.currentAlertFeatures) {
            val renderer = _renderers[feature.layerName.uppercase()] ?: continue
            val attributes = feature.attributes ?: mapOf()
            renderer.drawShape(topLeftPoint, canvas, attributes, Geometry.wgs84ToWebMercator(feature.geometry), 0.0, zoomLevel, displayModel.tileSize)
        }

        // Inclusion alerts have no offending feature, so every feature of each layer the position
        // lies outside of is highlighted within the current view.
        for (layerName in AlertManager.currentInclusionAlertLayers) {
            val mvtFeatures = mvtDataSource.getFeatures(boundingBox, zoomLevel, listOf(layerName)).filterIsInstance<MvtFeature>()
            if (mvtFeatures.isEmpty())
                continue

            val renderer = _renderers[layerName.uppercase()]
            for (mvtFeature in mvtFeatures) {
                if (renderer != null) {
                    val attributes = mvtFeature.attributes ?: mapOf()
                    renderer.drawShape(topLeftPoint, canvas, attributes, Geometry.wgs84ToWebMercator(mvtFeature.geometry), 0.0, zoomLevel, displayModel.tileSize)
                }
            }
        }
    }

    /**
     * Each renderer was initialized by this layer, so this layer destroys it; cancelling the timer
     * stops further visibility toggles.
     */
    override fun onDestroy() {
        super.onDestroy()
        _renderers.values.forEach { it.destroy() }
        _timer.cancel()
    }
}
