/*
 * Serializable record pairing a value string with a label string and a nullable Symbol.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class UniqueValueInfo(
   val symbol: Symbol?,
   val label: String,
   val value: String)
