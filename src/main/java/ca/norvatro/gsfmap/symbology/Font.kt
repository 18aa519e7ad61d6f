/*
 * A serializable font description with decoration, family, size, style and weight.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class Font(
    val decoration :String,
    val family :String,
    val size :Double,
    val style :String,
    val weight :String) {



}
