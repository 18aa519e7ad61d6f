package ca.norvatro.gsfmap.capture

import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import mil.nga.sf.Geometry

class CaptureResult(
    val geometry: Geometry,
    val attributes: Map<String, GeopackageFeatureTable.Attribute>,
    private val geopackageFeatureTable: GeopackageFeatureTable
) {
    /**
     * Every setter does nothing if the table has no such attribute.
     */
    fun setLabel(label: String) {
        attributes["Label"]?.value = label
    }

    fun setCmt(cmt: String) {
        attributes["Cmt"]?.value = cmt
    }

    fun setColor(color: GeopackageManager.Color) {
        attributes["COULEUR"]?.value = color.code
    }

    fun setMaps(maps: List<String>) {
        // Example: ["A", "B"] is stored as "A|B". An empty list is stored as "".
        attributes["Map"]?.value = maps.joinToString("|")
    }

    fun save() {
        // The Attribute wrappers are unwrapped to their raw values before the feature is written.
        geopackageFeatureTable.addFeature(
            geopackageFeatureTable.createFeature(
                geometry,
                attributes.map { (k, v) -> k to v.value }.toMap()
            )
        )
    }
}
