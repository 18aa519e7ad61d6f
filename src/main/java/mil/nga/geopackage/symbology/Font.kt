package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

/**
 * Font definition
 *
 * @property decoration Font decoration
 * @property family Font family
 * @property size Font size
 * @property style Font style
 * @property weight Font weight
 */
@Serializable
class Font(
    val decoration: String,
    val family: String,
    val size: Double,
    val style: String,
    val weight: String
)
