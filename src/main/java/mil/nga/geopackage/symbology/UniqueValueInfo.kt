/*
 * Pairs a value and its label with an optional symbol, as a serializable record.
 */
package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

@Serializable
class UniqueValueInfo(
    val symbol: Symbol?,
    val label: String,
    val value: String
)
