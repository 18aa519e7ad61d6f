/*
 * Pairs a decoded vector tile with an integer size kept alongside it.
 */
package ca.norvatro.gsfmap.mvt

import vector_tile.VectorTile

internal data class VectorTileEntry(
    val tile: VectorTile.Tile,
    val size: Int
)
