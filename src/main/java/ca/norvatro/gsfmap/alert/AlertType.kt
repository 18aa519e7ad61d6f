/*
 * Alert checks: near a feature, overlapping one, or outside all polygons.
 */
package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

@Serializable
enum class AlertType {
    Proximity,
    Inclusion,
    Exclusion,
}
