/*
 * Contract for sources returning features inside a WGS84 GeoPackage bounding box at a zoom level
 * and tile size, optionally limited to named layers.
 */
package ca.norvatro.gsfmap

import mil.nga.geopackage.BoundingBox

interface IFeatureDataSource {
    fun getFeatures(
        wgs84BoundingBox: BoundingBox, zoomLevel: Byte, tileSize: Int,
        layerNameFilter: List<String>? = null
    ) : List<Feature>
}
