/*
 * Serializable class-break entry pairing a nullable symbol with max and min values; label and
 * description default to null.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class ClassBreakInfo (
    val symbol: Symbol?,
    val classMaxValue: Double,
    val classMinValue: Double,
    val label: String? = null,
    val description: String? = null
) {
}
