/*
 * Holds a GeopackageFeature together with an integer id and a mutable checked flag.
 */
package ca.norvatro.gsfmobile.dataClass

import ca.norvatro.gsfmap.geopackage.GeopackageFeature

data class FeatureItem(
    val feature: GeopackageFeature,
    val id: Int,
    var isChecked: Boolean
)
