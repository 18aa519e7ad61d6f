/*
 * Immutable key for a vector tile; toString prints x=3, y=5, zoom=2 as "3 - 5 - 2".
 */
package ca.norvatro.gsfmap.mvt

data class VectorTilePosition(
    val x: Int,
    val y: Int,
    val zoom: Byte,
) {
    override fun toString(): String {
        return "${x} - $y - ${zoom.toInt()}"
    }
}
