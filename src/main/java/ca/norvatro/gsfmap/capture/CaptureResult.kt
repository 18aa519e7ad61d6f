/*
 * Pairs a captured geometry with its editable attribute map and the feature table it belongs to.
 * Typed properties read and write fixed attribute names in that map, and save turns the map into a
 * plain name-to-value map and adds one feature to the table.
 */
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
     * Every setter does nothing if the table has no such attribute, and the getters then give
     * null.
     */
    var label: String?
        get() = attributes["Label"]?.value?.toString()
        set(label) {
            attributes["Label"]?.value = label
        }

    var cmt: String?
        get() = attributes["Cmt"]?.value?.toString()
        set(cmt) {
            attributes["Cmt"]?.value = cmt
        }

    /**
     * Stored as the color's code string and parsed back with fromCode.
     */
    var color: GeopackageManager.Color?
        get() = attributes["COULEUR"]?.value?.let { GeopackageManager.Color.fromCode(it.toString()) }
        set(color) {
            attributes["COULEUR"]?.value = color?.code
        }

    /**
     * Kept as one string joined by '|'; for example, ["A", "B"] is stored as "A|B". An empty list
     * is stored as "", which reads back as an empty list.
     */
    var maps: List<String>?
        get() = attributes["Map"]?.value?.toString()?.let { if (it.isEmpty()) listOf() else it.split("|") }
        set(maps) {
            attributes["Map"]?.value = maps?.joinToString("|")
        }

    /**
     * Passes the values as they are now, so any changes made through the properties before this
     * call are included.
     */
    fun save() {
        geopackageFeatureTable.addFeature(
            geopackageFeatureTable.createFeature(
                geometry,
                attributes.map { (k, v) -> k to v.value }.toMap()
            )
        )
    }
}
