/*
 * Static helpers over Android's SQLiteDatabase for opening files, listing tables and reading a
 * whole table into memory. The overloads that take a path open a read-only connection and close it
 * through use before returning. The overload that takes a database leaves closing to its caller.
 */
package ca.norvatro.gsfmap

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SQLiteManager {
    companion object {
        fun openOrCreateDatabase(databasePath: String): SQLiteDatabase {
            return SQLiteDatabase.openOrCreateDatabase(databasePath, null)
        }

        fun openDatabase(databasePath: String, readOnly: Boolean = false): SQLiteDatabase {
            return SQLiteDatabase.openDatabase(
                databasePath,
                null,
                if (readOnly) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.OPEN_READWRITE
            )
        }

        fun getTableNames(database: SQLiteDatabase): List<String> {
            val tableNames = mutableListOf<String>()
            // The list can include tables SQLite creates itself, such as sqlite_sequence; views
            // and indexes are excluded by the type filter.
            database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", arrayOf()).use { cursor ->
                while (cursor.moveToNext()) {
                    tableNames.add(cursor.getString(0))
                }
            }
            return tableNames
        }

        fun getTableNames(databasePath: String): List<String> {
            return openDatabase(databasePath, readOnly = true).use { database ->
                getTableNames(database)
            }
        }

        fun executeQuery(
            databasePath: String,
            tableName: String,
            columnNames: Array<String> = arrayOf("*")
        ): List<HashMap<String, Any?>> {
            // Empty strings for selection, grouping, having and order add no clauses, so every row
            // is read, in no specified order, and all rows are held in memory at once.
            return openDatabase(databasePath, readOnly = true).use { database ->
                database.query(tableName, columnNames, "", arrayOf(), "", "", "")
                    .use { cursor ->
                        val rows = mutableListOf<HashMap<String, Any?>>()
                        while (cursor.moveToNext()) {
                            val row = HashMap<String, Any?>()
                            for (i in 0 until cursor.columnCount) {
                                // Each cell keeps its storage type: INTEGER becomes Long, FLOAT
                                // becomes Double, TEXT becomes String, BLOB becomes ByteArray, and
                                // NULL maps to null. A repeated column name keeps only the last
                                // value.
                                row[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                    Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                                    Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                                    else -> null
                                }
                            }
                            rows.add(row)
                        }
                        rows
                    }
            }
        }
    }
}
