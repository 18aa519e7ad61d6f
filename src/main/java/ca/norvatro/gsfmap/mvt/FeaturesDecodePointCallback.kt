/*
 * Converts one decoded vector-tile point from tile-local pixels to longitude and latitude, and
 * adds it as an MvtFeature to the shared list when it falls inside the WGS84 bounding box. Points
 * outside the box, and points equal to a feature already in the list, are skipped.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.symbology.Symbology
import mil.nga.geopackage.BoundingBox
import mil.nga.sf.Point
import org.mapsforge.core.util.MercatorProjection

internal class FeaturesDecodePointCallback(
    private val tileToPixelX: Long,
    private val mapSize: Long,
    private val tileToPixelY: Long,
    private val wgs84BoundingBox: BoundingBox,
    private val features: MutableList<MvtFeature>
) : MvtDataSource.DecodePointCallback {
    override fun newPoint(
        pixelX: Double,
        pixelY: Double,
        attributes: Map<String, Any>?,
        layerStyle: Symbology.GsfLayerStyle,
        layerName: String,
        featureId: Long
    ) {
        // Adding the tile's pixel origin turns a tile-local pixel into an absolute pixel on a
        // world map of mapSize pixels, which Mercator projection then maps to degrees.
        val projectedX = MercatorProjection.pixelXToLongitude(pixelX + tileToPixelX, mapSize)
        val projectedY = MercatorProjection.pixelYToLatitude(pixelY + tileToPixelY, mapSize)

        val pointFeature = Point(projectedX, projectedY)
        // Latitude (y) is passed before longitude (x).
        if (Geometry.contains(
                wgs84BoundingBox,
                pointFeature.y,
                pointFeature.x
            )
        ) {
            val feature = MvtFeature(pointFeature, attributes, layerName, featureId)

            // This is a linear scan using the feature's equality, so each added feature costs time
            // in proportion to the list size.
            if (!features.contains(feature)) {
                features.add(feature)
            }
        }
    }
}
