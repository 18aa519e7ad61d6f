/*
 * Serializable holder for a longitude range and a latitude range.
 */
package ca.norvatro.gsfmap

import kotlinx.serialization.Serializable

@Serializable
data class Extent (
    val minLongitude: Double,
    val maxLongitude: Double,
    val minLatitude: Double,
    val maxLatitude: Double
)
