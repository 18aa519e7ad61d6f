/*
 * Severity levels ordered lowest to highest; AlertManager picks the highest.
 */
package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

@Serializable
enum class AlertSeverity {
    Low,
    Moderate,
    High,
}
