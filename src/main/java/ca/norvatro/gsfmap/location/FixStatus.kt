/*
 * A two-value enum telling a held position fix from having none.
 */
package ca.norvatro.gsfmap.location

enum class FixStatus {
    NoFix, Fix
}
