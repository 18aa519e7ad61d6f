package ca.norvatro.gsfmobile.handler.features

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import mil.nga.sf.LineString
import mil.nga.sf.Polygon

// These methods aid in handling Geometry objects within features.
class Geometries {

    companion object {

        // String representations of our Geometry classes.
        const val LINESTRING_STR = "LineString"
        const val POLYGON_STR = "Polygon"

        fun isGeometry(feature: Feature): Boolean{
            return feature.geometry != null
        }

        // Returns the distance a line travels between all its points.
        fun getLengthOfLineString(lineString: LineString): Double {
            val points = lineString.points
            // Throws NullPointerException when the line string has no point list.
            return Geometry.length(points!!)
        }

        // Returns the circumference of a polygon using its exterior ring.
        fun getLengthOfPolygon(polygon: Polygon): Double {
            // Only the exterior ring counts; interior rings (holes) add nothing to the length.
            val exterior = polygon.exteriorRing
            val points = exterior.points
            return Geometry.length(points)
        }

        // Returns the area of a polygon using its exterior ring.
        fun getAreaOfPolygon(polygon: Polygon): Double {
            val exterior = polygon.exteriorRing
            val points = exterior.points
            // Holes are not subtracted, so a polygon with holes reports the area enclosed by its
            // outer ring.
            return Geometry.areaInHA(points)
        }

        // Returns the String version of whatever Geometry object this is.
        fun getGeometryType(feature: Feature): String {
            // A null geometry or any type other than Polygon or LineString yields an empty string.
            return when (val geometry: mil.nga.sf.Geometry? = feature.geometry) {
                is Polygon    -> POLYGON_STR
                is LineString -> LINESTRING_STR
                else          -> ""
            }
        }
    }
}
