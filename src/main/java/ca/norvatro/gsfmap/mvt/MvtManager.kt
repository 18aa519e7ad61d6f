/*
 * Offers static helpers over the map storage folder: it lists map files by extension, reads a
 * file's bounds from its SQLite metadata, and forwards layer visibility get and set calls to
 * MvtDataSource. The folder comes from GsfMap.mapStoragePath and is created on first access if it
 * is missing.
 */
package ca.norvatro.gsfmap.mvt

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.GsfMap
import java.io.File

internal class MvtManager {
    companion object {
        const val TILES_EXTENSION = ".tiles"
        const val GEOPDF_EXTENSION = ".geopdf"
        const val BASEMAP_EXTENSION = ".basemap"
        var useLayersVisibility = true

        private var _mapStoragePath: String? = null

        fun initialize(mapStoragePath: String) {
            _mapStoragePath = mapStoragePath
        }

        /**
         * mkdir creates only the last path segment. If a parent directory is missing, the call
         * fails without reporting it, and the File returned does not exist.
         */
        private fun getBasemapsFolder() : File {
            val file = File(GsfMap.mapStoragePath)

            if (!file.exists()) {
                file.mkdir()
            }

            return file
        }

        fun getBasemapsInFolder() : List<String> {
            return getFilesInMapsFolder(BASEMAP_EXTENSION)
        }

        fun getTilesInFolder(): List<String> {
            return getFilesInMapsFolder(TILES_EXTENSION)
        }

        fun getGeoPDFInFolder() : List<String> {
            return getFilesInMapsFolder(GEOPDF_EXTENSION)
        }

        /**
         * Suffix matching ignores case, and the newest files come first by last-modified time.
         * When listFiles returns null, for a path that is not a directory or an I/O error, the
         * result is an empty list.
         */
        private fun getFilesInMapsFolder(extension: String): List<String> {
            return getBasemapsFolder()
                .listFiles { _, name -> name.endsWith(extension, true) }
                ?.sortedByDescending { it.lastModified() }
                ?.map { it.name }
                ?.toList() ?: listOf()
        }

        fun getExtent(filePath: String): Extent? {

            // Any failure gives null, including an unopenable file, a missing Metadata table, a
            // bounds value with fewer than four parts, or a non-numeric part.
            return try {
                val db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY)

                // Nested use blocks close both the cursor and the database, even on the early
                // return.
                db.use { database ->
                    return database.query(
                        "Metadata",
                        arrayOf("value"),
                        "name=?",
                        arrayOf("bounds"),
                        "", "", ""
                    ).use {
                        if (it.moveToNext()) {
                            val bounds =
                                it.getString(it.getColumnIndexOrThrow("value"))!!.split(",")

                            // The bounds are reordered as parts 0, 2, 1, 3. For example,
                            // "-80,43,-79,44" becomes Extent(-80, -79, 43, 44). This return leaves
                            // getExtent directly from inside the lambdas.
                            return Extent(bounds[0].toDouble(), bounds[2].toDouble(),
                                          bounds[1].toDouble(), bounds[3].toDouble())
                        }

                        // When there is no bounds row, the result is null.
                        null
                    }
                }

            } catch (ex: Exception) {
                null
            }
        }

        fun getLayersVisibility(basemapPath: String): Map<String, Boolean> {
            return MvtDataSource.getLayersVisibility(basemapPath)
        }

        fun setLayersVisibility(basemapPath: String, layersVisibility: Map<String, Boolean>) {
            MvtDataSource.setLayersVisibility(basemapPath, layersVisibility)
        }
    }
}
