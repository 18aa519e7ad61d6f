package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

/**
 * Symbol that is a line.
 */
@Serializable
abstract class LineSymbol: Symbol()
