/*
 * Maps the integer codes 0 and 1 to line or point display; any other code makes fromInt throw.
 */
package ca.norvatro.gsfmap.tracklog

enum class DisplayType(val value: Int) {
    Line(0),
    Point(1);


    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
