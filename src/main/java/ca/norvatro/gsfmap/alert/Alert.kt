/*
 * Serializable alert record: layer name, severity, type, optional zoom level and optional message.
 */
package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

@Serializable
data class Alert(val LayerName: String, val Severity: AlertSeverity, val Type: AlertType, val Zoom: Int?, val Message: String? = null) {
}
