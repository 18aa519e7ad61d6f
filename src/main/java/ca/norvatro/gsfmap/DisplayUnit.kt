/*
 * Selects metric or imperial units for displayed values.
 */
package ca.norvatro.gsfmap

enum class DisplayUnit {
    Metric,
    Imperial;
}
