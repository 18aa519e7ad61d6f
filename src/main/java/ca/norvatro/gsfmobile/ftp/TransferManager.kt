/*
 * Remembers which downloaded files have been fetched, by lowercased name and size, in an SQLite
 * database in the import folder, so callers can tell whether a file with the same name and size
 * was already taken. Each call opens the database, creates the table when missing and closes it
 * again, so the two methods can be called in any order.
 */
package ca.norvatro.gsfmobile.ftp

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmobile.StorageManager
import java.nio.file.Paths

class TransferManager {
    companion object {
        private const val DOWNLOAD_DATABASE_NAME = "download.sqlite"

        private const val DOWNLOAD_TABLE_NAME = "DOWNLOAD"

        private const val DOWNLOAD_FILE_NAME_COLUMN_NAME = "FILE_NAME"

        private const val DOWNLOAD_FILE_SIZE_COLUMN_NAME = "FILE_SIZE"

        private const val DAYS_TO_QUERY = 30

        /**
         * Recomputed on each access, so it follows StorageManager.importPath.
         */
        private val _downloadDatabasePath:

        String get() = Paths.get(StorageManager.importPath, DOWNLOAD_DATABASE_NAME).toAbsolutePath().toString()

        fun hasFileAlreadyBeenDownloaded(fileName: String, fileSize: Long): Boolean {
            // use closes the database on every path, the early return included.
            SQLiteDatabase.openOrCreateDatabase(_downloadDatabasePath, null).use {
                it.createDownloadTableIfNeeded()

                it.query(
                    DOWNLOAD_TABLE_NAME,
                    arrayOf(DOWNLOAD_FILE_SIZE_COLUMN_NAME),
                    "$DOWNLOAD_FILE_NAME_COLUMN_NAME=?",
                    arrayOf("$fileName".lowercase()),
                    "", "", ""
                ).use {
                    if (it.count > 0) {
                        it.moveToNext()

                        // True only when the stored size matches, e.g. stored 1024 and given 2048
                        // gives false.
                        if (it.getLong(0) == fileSize)
                            return true
                    }
                }
            }

            return false
        }

        private fun SQLiteDatabase.createDownloadTableIfNeeded() =
            execSQL("CREATE TABLE IF NOT EXISTS $DOWNLOAD_TABLE_NAME($DOWNLOAD_FILE_NAME_COLUMN_NAME TEXT PRIMARY KEY, $DOWNLOAD_FILE_SIZE_COLUMN_NAME INTEGER)")

        fun setFileDownloaded(fileName: String, fileSize: Long) {
            SQLiteDatabase.openOrCreateDatabase(_downloadDatabasePath, null).use {
                it.apply {
                    createDownloadTableIfNeeded()

                    // CONFLICT_REPLACE replaces the earlier size for a name already stored, so
                    // each name keeps only its latest size.
                    insertWithOnConflict(
                        DOWNLOAD_TABLE_NAME,
                        "",
                        ContentValues().apply {
                            put(DOWNLOAD_FILE_NAME_COLUMN_NAME, fileName.lowercase())
                            put(DOWNLOAD_FILE_SIZE_COLUMN_NAME, fileSize)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
        }
    }
}
