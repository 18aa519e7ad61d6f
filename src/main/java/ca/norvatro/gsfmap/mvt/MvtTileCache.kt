package ca.norvatro.gsfmap.mvt

import android.util.LruCache

/**
 * Decoded vector tiles by stored tile position, bounded by the total byte size the entries carry
 * (their uncompressed tile size). When a put goes over the bound, the least recently used tiles are
 * dropped. By default the bound is an eighth of the memory the VM may use.
 */
internal class MvtTileCache(
    maxSizeInBytes: Int = (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
) : LruCache<VectorTilePosition, VectorTileEntry>(maxSizeInBytes) {
    override fun sizeOf(key: VectorTilePosition, value: VectorTileEntry): Int = value.size
}
