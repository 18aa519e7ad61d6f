/*
 * Keeps metadata rows keyed by email (name, device and version text) in an SQLite file, and
 * getInstance hands out one shared instance per file path. Every operation goes through
 * getWritableDatabase, which opens the file lazily and creates the table when it is missing.
 * insertValues chooses between insert, update or nothing by counting rows for the email and then
 * comparing fields through shouldUpdateValues. getValues reads every row back as column-to-string
 * maps, and close releases the connection until the next call reopens it.
 */
package ca.norvatro.gsfmobile.Metadata

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.io.Closeable

class MetadataDatabaseLite private constructor(context: Context, val databasePath: String) : Closeable {

    /**
     * Null until first use and again after close; getWritableDatabase and close guard it with the
     * instance lock.
     */
    private var database: SQLiteDatabase? = null

    /**
     * The first call opens the file and creates the table when it is absent; later calls reuse the
     * open connection, so callers need no setup step.
     */
    @Synchronized
    private fun getWritableDatabase(): SQLiteDatabase {
        database?.let { if (it.isOpen) return it }
        val db = SQLiteDatabase.openOrCreateDatabase(databasePath, null)
        ensureTableExists(db)
        database = db
        return db
    }

    private fun ensureTableExists(db: SQLiteDatabase) {
        // The sqlite_master lookup compares the name as exact text, so it matches only because the
        // create statement spells the table as TABLE_NAME does.
        val cursor = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='${Metadata.TABLE_NAME}'", null
        )
        val tableExists = cursor.count > 0
        cursor.close()

        if (!tableExists) {
            db.execSQL(Metadata.SQL_CREATE_TABLE_COMMAND)
        }
    }

    /**
     * Returns false when no row has this email; otherwise it compares only the first matching
     * row's name, device and version with the new values.
     */
    fun shouldUpdateValues(emailStr: String?, newValues: ContentValues): Boolean {
        val db = getWritableDatabase()
        var shouldUpdate = false

        val cursor = db.query(
            Metadata.TABLE_NAME,
            null,
            "${Metadata.COLUMN_NAME_EMAIL} = ?",
            arrayOf(emailStr),
            null,
            null,
            null
        )

        if (cursor.moveToFirst()) {
            val existingName = cursor.getString(cursor.getColumnIndexOrThrow(Metadata.COLUMN_NAME_USERNAME))
            val existingDevice = cursor.getString(cursor.getColumnIndexOrThrow(Metadata.COLUMN_NAME_DEVICE_TYPE))
            val existingVersion = cursor.getString(cursor.getColumnIndexOrThrow(Metadata.COLUMN_NAME_APPLICATION_VERSION))

            val newName = newValues.getAsString(Metadata.COLUMN_NAME_USERNAME)
            val newDevice = newValues.getAsString(Metadata.COLUMN_NAME_DEVICE_TYPE)
            val newVersion = newValues.getAsString(Metadata.COLUMN_NAME_APPLICATION_VERSION)

            shouldUpdate = !(existingName == newName && existingDevice == newDevice && existingVersion == newVersion)
        }

        cursor.close()
        return shouldUpdate
    }

    fun insertValues(emailStr: String?, nameStr: String?, deviceName: String?, deviceInfo: String?) {

        val newValues = ContentValues().apply {
            put(Metadata.COLUMN_NAME_EMAIL, emailStr)
            put(Metadata.COLUMN_NAME_USERNAME, nameStr)
            put(Metadata.COLUMN_NAME_DEVICE_TYPE, deviceName)
            put(Metadata.COLUMN_NAME_APPLICATION_VERSION, deviceInfo)
        }

        // A table with no row for this email gets an insert. Otherwise the row with this email is
        // updated, and only when a field differs.
        if (DatabaseUtils.queryNumEntries(getWritableDatabase(), Metadata.TABLE_NAME, "${Metadata.COLUMN_NAME_EMAIL} = ?", arrayOf(emailStr)) == 0L) {
            getWritableDatabase().insert(Metadata.TABLE_NAME, null, newValues)
        } else if (shouldUpdateValues(emailStr, newValues)) {
            // SQLite column names are case-insensitive, so "email" matches the Email column; every
            // row with this email is overwritten.
            getWritableDatabase().update(Metadata.TABLE_NAME, newValues, "email = ?", arrayOf(emailStr))
        }
    }

    /**
     * SELECT COUNT(*) always returns exactly one row, so moveToFirst succeeds even on an empty
     * table.
     */
    private fun isTableEmpty(tableName: String): Boolean {
        val cursor = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM $tableName", null)
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count == 0
    }

    /**
     * Each map holds every column name with its string value, in the cursor's column order; an
     * empty table gives an empty list.
     */
    fun getValues(): List<Map<String, String>> {
        val rows = mutableListOf<Map<String, String>>()
        val cursor = getWritableDatabase().query(Metadata.TABLE_NAME, null, null, null, null, null, null)

        cursor.use {
            val columnNames = it.columnNames
            while (it.moveToNext()) {
                val row: MutableMap<String, String> = mutableMapOf()
                for (columnName in columnNames) {
                    row[columnName] = it.getString(it.getColumnIndexOrThrow(columnName))
                }
                rows.add(row)
            }
        }
        return rows
    }

    /**
     * Runs the create statement with no existence check, so the given database must lack the
     * table, because SQLite rejects CREATE TABLE for an existing name.
     */
    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(Metadata.SQL_CREATE_TABLE_COMMAND)
    }

    @Synchronized
    override fun close() {
        database?.close()
        database = null
    }

    private object Metadata {
        const val TABLE_NAME = "Metadata"
        const val COLUMN_NAME_EMAIL = "Email"
        const val COLUMN_NAME_USERNAME = "Nom"
        const val COLUMN_NAME_DEVICE_TYPE = "Appareil"
        const val COLUMN_NAME_APPLICATION_VERSION = "Version"

        const val SQL_CREATE_TABLE_COMMAND = """
                CREATE TABLE Metadata (
                    Email TEXT NOT NULL,
                    Nom TEXT NOT NULL,
                    Appareil TEXT NOT NULL,
                    Version TEXT NOT NULL
                )
                     """
    }

    companion object {
        /**
         * Keyed by file path; entries are never removed, so each path keeps one instance for the
         * life of the process.
         */
        private val _databases: MutableMap<String, MetadataDatabaseLite> = LinkedHashMap()

        fun getInstance(context: Context, outputPath: String): MetadataDatabaseLite {
            // The check and the insert run under the same lock, so concurrent callers with one
            // path receive the same instance.
            synchronized(_databases) {
                if (!_databases.containsKey(outputPath)) {
                    _databases[outputPath] = MetadataDatabaseLite(context.applicationContext, outputPath)
                }
                return _databases[outputPath]!!
            }
        }
    }
}
