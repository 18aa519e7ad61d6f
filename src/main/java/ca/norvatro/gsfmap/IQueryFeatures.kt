/*
 * Contract for querying features inside a mapsforge WGS84 bounding box at a zoom level, given the
 * map's display model.
 */
package ca.norvatro.gsfmap

import org.mapsforge.core.model.BoundingBox
import org.mapsforge.map.model.DisplayModel

interface IQueryFeatures {
    fun getFeatures(
        wgs84BoundingBox: BoundingBox, zoomLevel: Byte, displayModel: DisplayModel
    ) : List<Feature>
}
