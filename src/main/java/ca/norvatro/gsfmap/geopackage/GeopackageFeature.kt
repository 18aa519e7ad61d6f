/*
 * Adapts a GeoPackage feature to the app's Feature type, storing its color in the COULEUR
 * attribute and sending updates and deletes to its table, which works only when a backing
 * FeatureRow exists.
 */
package ca.norvatro.gsfmap.geopackage

import ca.norvatro.gsfmap.Feature
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.Geometry

class GeopackageFeature(
    geometry: Geometry,
    override val attributes: MutableMap<String, Any?>,
    val featureTable: GeopackageFeatureTable,
    internal val featureRow: FeatureRow? = null
) : Feature(geometry, attributes, featureTable.layerName) {

    /**
     * Fixed at construction; a feature built without a FeatureRow stays read-only.
     */
    private val editable: Boolean = featureRow != null

    /**
     * Reading throws if COULEUR is missing or matches no Color code.
     */
    var color: GeopackageManager.Color
        get() = GeopackageManager.Color.fromCode(attributes["COULEUR"]!!.toString())!!
        set(value) {
            attributes["COULEUR"] = value.code
        }

    override val isEditable: Boolean
        get() = editable

    override fun update() = when {
        isEditable -> {
            featureTable.updateFeature(this)
        }
        else -> {
            throw UnsupportedOperationException()
        }
    }

    override fun delete() = when {
        isEditable -> {
            featureTable.deleteFeature(this)
        }
        else -> {
            throw UnsupportedOperationException()
        }
    }

}
