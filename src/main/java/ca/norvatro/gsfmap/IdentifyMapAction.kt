/*
 * Turns a tap on the map into a feature lookup. The tap is widened into a small square around the
 * tapped point, sized in screen pixels, and every feature data source on the map view is asked for
 * the features that fall inside it. When any are found, they are passed to the callback given to
 * the constructor. destroy drops that callback, so any tap after that looks up features but
 * reports nothing.
 */
package ca.norvatro.gsfmap

import mil.nga.geopackage.BoundingBox
import mil.nga.sf.Point
import org.mapsforge.core.util.MercatorProjection

class IdentifyMapAction(onIdentifyCallback:(List<Feature>) -> Unit) : MapAction() {

    private var _onIdentifyCallback: ((List<Feature>) -> Unit)? = onIdentifyCallback

    override fun onClick(latitude: Double, longitude: Double, gsfMapView: GsfMapView) {

        // Ground resolution in metres per pixel at this latitude and zoom, converted to Web Mercator
        // units per pixel. The query box reaches
        // QUERY_HALF_WIDTH pixels each way from the click. For example, at 2 m per pixel that is
        // 70 m each way.
        val pixelScale = MercatorProjection.calculateGroundResolution(
            latitude,
            MercatorProjection.getMapSize(
                gsfMapView.mapView.model.mapViewPosition.zoomLevel,
                gsfMapView.mapView.model.displayModel.tileSize
            )
        ) / Math.cos(Math.toRadians(latitude))

        // Moves the tap into Web Mercator so the pixel offsets below can be added in metres before
        // the corners go back to WGS84.
        val clickPoint = Geometry.wgs84ToWebMercator(Point(longitude, latitude))

        // Subtracting on both axes gives the smaller x and y. This corner therefore holds the
        // minimum longitude and latitude, which BoundingBox takes first.
        val topLeft = Geometry.webMercatorToWgs84(
            Point(
                clickPoint.x - (pixelScale * QUERY_HALF_WIDTH),
                clickPoint.y - (pixelScale * QUERY_HALF_WIDTH)
            )
        )

        val bottomRight = Geometry.webMercatorToWgs84(
            Point(
                clickPoint.x + (pixelScale * QUERY_HALF_WIDTH),
                clickPoint.y + (pixelScale * QUERY_HALF_WIDTH)
            )
        )

        val boundingBox = BoundingBox(
            topLeft.x,
            topLeft.y,
            bottomRight.x,
            bottomRight.y
        )

        // Every source is queried with the same box and zoom, and the results are joined in source
        // order. A feature returned by two sources appears twice.
        val intersectingFeatures = gsfMapView
            ._featureDataSources
            .flatMap {
                it.getFeatures(
                    boundingBox,
                    gsfMapView.mapView.model.mapViewPosition.zoomLevel,
                    gsfMapView.mapView.model.displayModel.tileSize
                )
            }

        // An empty result never reaches the callback. Taps on empty ground are silent.
        if(intersectingFeatures.any()){
            _onIdentifyCallback?.invoke(intersectingFeatures)
        }
    }

    override fun destroy() {
        _onIdentifyCallback = null
    }

    companion object {
        /**
         * In screen pixels, so the square is 70 pixels wide at any zoom.
         */
        private const val QUERY_HALF_WIDTH = 35.0
    }

}
