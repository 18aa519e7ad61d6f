/*
 * Wraps one existing SQLite log file at a given path and reads and writes its four tables: one row
 * per shake sample, plus tables for a comment, a password value and a version string, where each
 * write deletes every row before inserting one. Every call goes through getWritableDatabase, which
 * keeps one open connection until the file's key on disk changes. Timestamps are stored as UTC
 * text in DATE_PATTERN form, so range filters compare strings. getEntries turns those strings into
 * local decimal hours. Tracklog file names are parsed into date parts and a machine name without
 * touching the database.
 */
package ca.norvatro.gsflibrary

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Instances are made only through getInstance, so each path string has one object and therefore
 * one cached connection.
 */
class ShakeDatabaseLite private constructor(context: Context, val databasePath: String) : Closeable {

    /**
     * Machine identity read from the newest shake row by getMachine.
     */
    data class Machine(val ID: String, val name: String)
    /**
     * Date parts and machine name from a tracklog file name; month and day are the digits as
     * written, not checked against a calendar.
     */
    data class TracklogFileInfo(val Year: Int, val Month: Int, val Day: Int, val MachineName: String)
    /**
     * One shake sample from getEntries: DecimalHour is the local time of day in hours, from 0 up
     * to below 24, and ShakePercent is the stored integer divided by 100, so 75 becomes 0.75.
     */
    data class Entry(
        val DecimalHour: Double,
        val ShakePercent: Float,
        var WorkType: String? = null,
        val isOnBattery: Boolean
    )

    var shouldReopenDatabase = false
    /**
     * close leaves the cached connection open, and the instance stays in the companion map, so
     * calls made after close still work.
     */
    override fun close() {
    }

    /**
     * Connection cached by getWritableDatabase, paired with the key of the file it was opened on.
     */
    private var _db: SQLiteDatabase? = null
    /**
     * File key read at open time; null when the file system gives no key or reading the attributes
     * failed.
     */
    private var _dbFileKey: Any? = null

    /**
     * The connection is shared, and opened again when the file at the path is another one (a log
     * moved in or received again under the same name).
     */
    @Synchronized
    fun getWritableDatabase(): SQLiteDatabase {
        // Any failure here, such as a missing file, becomes a null key instead of an exception.
        val fileKey = runCatching {
            Files.readAttributes(Paths.get(databasePath), BasicFileAttributes::class.java).fileKey()
        }.getOrNull()
        val db = _db
        // A null key never matches, so where no key is available every call opens a new connection
        // and overwrites the cached one.
        if (db != null && db.isOpen && fileKey != null && fileKey == _dbFileKey) {
            return db
        }
        // OPEN_READWRITE without a create flag means the file must already exist or openDatabase
        // throws; no tables are created on this path.
        return SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE).also { _db = it; _dbFileKey = fileKey }
    }

    /**
     * Nullable arguments are stored as SQL NULL, and timeString is stored exactly as given, so
     * callers must pass UTC text in DATE_PATTERN form for updateWorkType's ranges and getEntries'
     * parser to work.
     */
    fun insertValues(
        machineID: String,
        machineName: String,
        timeString: String,
        longitude: Double?,
        latitude: Double?,
        shakeString: String?,
        shakePercent: Int?,
        typeMachine: String?,
        workType: String?,
        workDescription: String?,
        workSite: String?,
        operator: String?,
        battery: String?,
        pdop: Float?,
        satelliteCount: Int?,
        mapName: String?,
        mapDate: String?,
        gpsProvider: String?,
        alert: String?,
        proximityDistance: Double,
        machineWidth: Double
    ) {
        val values = ContentValues()
        values.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_ID, machineID)
        values.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_NAME, machineName)
        values.put(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP, timeString)
        values.put(Schema.ShakeTable.COLUMN_NAME_LONGITUDE, longitude)
        values.put(Schema.ShakeTable.COLUMN_NAME_LATITUDE, latitude)
        values.put(Schema.ShakeTable.COLUMN_NAME_SHAKE_STRING, shakeString)
        values.put(Schema.ShakeTable.COLUMN_NAME_SHAKE_PERCENT, shakePercent)
        values.put(Schema.ShakeTable.COLUMN_NAME_TYPE_MACHINE, typeMachine)
        values.put(Schema.ShakeTable.COLUMN_NAME_WORK_TYPE, workType)
        values.put(Schema.ShakeTable.COLUMN_NAME_WORK_DESCRIPTION, workDescription)
        values.put(Schema.ShakeTable.COLUMN_NAME_WORK_SITE, workSite)
        values.put(Schema.ShakeTable.COLUMN_NAME_OPERATOR, operator)
        values.put(Schema.ShakeTable.COLUMN_NAME_BATTERY, battery)
        values.put(Schema.ShakeTable.COLUMN_NAME_PDOP, pdop)
        values.put(Schema.ShakeTable.COLUMN_NAME_SATELLITES, satelliteCount)
        values.put(Schema.ShakeTable.COLUMN_NAME_MAP_NAME, mapName)
        values.put(Schema.ShakeTable.COLUMN_NAME_MAP_DATE, mapDate)
        values.put(Schema.ShakeTable.COLUMN_NAME_GPS_PROVIDER, gpsProvider)
        values.put(Schema.ShakeTable.COLUMN_NAME_ALERT, alert)
        values.put(Schema.ShakeTable.COLUMN_NAME_PROXIMITY_DISTANCE, proximityDistance)
        values.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_WIDTH, machineWidth)
        val db = this.getWritableDatabase()
        // The empty string is passed as nullColumnHack; SQLiteDatabase.insert returns -1 instead
        // of throwing on a failed insert, and that result is not checked here.
        db?.insert(Schema.ShakeTable.TABLE_NAME, "", values)
    }

    /**
     * Sets the work type of every shake row whose timestamp falls in the closed range from
     * startTime to endTime. When comment is given, it then writes comment into the earliest of
     * those rows.
     */
    fun updateWorkType(startTime: Date, endTime: Date, newWorkType: String, comment: String?) {
        val values = ContentValues()
        values.put(Schema.ShakeTable.COLUMN_NAME_WORK_TYPE, newWorkType)
        // The bounds are formatted in UTC with the same fixed-width, most-significant-first
        // pattern as the stored text, so SQLite's string comparison orders them like times.
        val sdf = java.text.SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
        val startTimeString = sdf.format(startTime)
        val endTimeString = sdf.format(endTime)
        val wdb = this.getWritableDatabase()
        // Both bounds are inclusive; an end before the start matches no rows.
        wdb?.update(
            Schema.ShakeTable.TABLE_NAME,
            values, "? <= ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} " +
                    "AND ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} <= ?",
            arrayOf(startTimeString, endTimeString)
        )

        // The comment goes into WorkDescription, not into the Comment table that setComment
        // writes.
        if (!comment.isNullOrEmpty()) {
            // Ascending order with limit "1" yields the earliest timestamp in the range, or null
            // when no row falls in it.
            val firstDp =
                this.getWritableDatabase().query(
                    Schema.ShakeTable.TABLE_NAME,
                    arrayOf(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP),
                    "? <= ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} " +
                            "AND ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} <= ?",
                    arrayOf(startTimeString, endTimeString),
                    null,
                    null,
                    "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} ASC",
                    "1"
                ).use {
                    // Get the timestamp of the first datapoint in the given time range
                    if (it.moveToNext()) {
                        it.getString(it.getColumnIndex(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP))
                    } else {
                        null
                    }
                }
            val id = ContentValues()
            id.put(Schema.ShakeTable.COLUMN_NAME_WORK_DESCRIPTION, comment)
            // The match is on timestamp equality, so every row sharing that exact timestamp
            // receives the comment.
            this.getWritableDatabase().update(
                Schema.ShakeTable.TABLE_NAME,
                id,
                "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}=?",
                arrayOf(firstDp)
            )
        }
    }

    /**
     * An empty where clause makes delete remove all rows, so the table keeps only the newest
     * comment, whatever its machine or date.
     */
    fun setComment(machineID: String, machineName: String, dateString: String, comment: String) {
        val values = ContentValues()
        values.put(Schema.CommentTable.COLUMN_NAME_MACHINE_ID, machineID)
        values.put(Schema.CommentTable.COLUMN_NAME_MACHINE_NAME, machineName)
        values.put(Schema.CommentTable.COLUMN_NAME_DATE, dateString)
        values.put(Schema.CommentTable.COLUMN_NAME_COMMENT, comment)
        this.getWritableDatabase().delete(Schema.CommentTable.TABLE_NAME, "", arrayOf())
        this.getWritableDatabase().insert(Schema.CommentTable.TABLE_NAME, "", values)
    }

    /**
     * Same delete-all-then-insert pattern as setComment, keeping a single stored value.
     */
    fun setPWD(pwdContent: String) {
        val values = ContentValues()
        values.put(Schema.PwdTable.COLUMN_NAME_PWD, pwdContent)
        this.getWritableDatabase().delete(Schema.PwdTable.TABLE_NAME, "", arrayOf())
        this.getWritableDatabase().insert(Schema.PwdTable.TABLE_NAME, "", values)
    }
    /**
     * Empty strings for selection, grouping, having and order mean those clauses are left out. The
     * first row is read, and with setPWD there is at most one. The result is null for an empty
     * table or a NULL value.
     */
    fun getPWD(): String? {
        return this.getWritableDatabase().query(
            Schema.PwdTable.TABLE_NAME,
            arrayOf(Schema.PwdTable.COLUMN_NAME_PWD),
            "",
            arrayOf(),
            "",
            "",
            ""
        ).use {
            if (it.moveToNext()) {
                // Returning from inside use still closes the cursor.
                return it.getString(0)
            } else {
                null
            }
        }
    }
    /**
     * Only the comment text is read back; the machine ID, machine name and date stored by
     * setComment are not returned.
     */
    fun getComment(): String? {
        return this.getWritableDatabase().query(
            Schema.CommentTable.TABLE_NAME,
            arrayOf(Schema.CommentTable.COLUMN_NAME_COMMENT),
            "",
            arrayOf(),
            "",
            "",
            ""
        ).use {
            if (it.moveToNext()) {
                return it.getString(0)
            } else {
                null
            }
        }
    }

    /**
     * Delete-all-then-insert write of the single version string.
     */
    fun setVersion(version: String) {
        val values = ContentValues()
        values.put(Schema.VersionTable.COLUMN_NAME_VERSION, version)
        this.getWritableDatabase().delete(Schema.VersionTable.TABLE_NAME, "", arrayOf())
        this.getWritableDatabase().insert(Schema.VersionTable.TABLE_NAME, "", values)
    }

    /**
     * DISTINCT gives one entry per operator value, including a single null when some rows have no
     * operator; order is whatever SQLite returns.
     */
    fun getOperators(): List<String?> {
        val result = ArrayList<String?>()
        val query = "SELECT DISTINCT ${Schema.ShakeTable.COLUMN_NAME_OPERATOR} FROM ${Schema.ShakeTable.TABLE_NAME};"
        getWritableDatabase().rawQuery(query, null).use {
            while (it.moveToNext()) {
                result.add(it.getString(0))
            }
        }
        return result
    }

    /**
     * Reads all shake rows, or only one operator's rows, oldest first.
     */
    fun getEntries(operatorFilter: String? = null): List<Entry> {
        val result = ArrayList<Entry>()

        val selection: String
        val selectionArgs: Array<String>
        // Null and empty filters both mean no filter, so rows whose operator is an empty string
        // cannot be selected on their own.
        if (operatorFilter == null || operatorFilter.length == 0) {
            selection = ""
            selectionArgs = arrayOf()
        } else {
            selection = "${Schema.ShakeTable.COLUMN_NAME_OPERATOR}=?"
            selectionArgs = arrayOf(operatorFilter)
        }
        // Ordering by the stored text matches time order only because every timestamp uses
        // DATE_PATTERN.
        getWritableDatabase()!!.query(
            Schema.ShakeTable.TABLE_NAME,
            arrayOf(
                Schema.ShakeTable.COLUMN_NAME_TIMESTAMP,
                Schema.ShakeTable.COLUMN_NAME_SHAKE_PERCENT,
                Schema.ShakeTable.COLUMN_NAME_WORK_TYPE,
                Schema.ShakeTable.COLUMN_NAME_BATTERY
            ),
            selection,
            selectionArgs,
            "",
            "",
            "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} ASC"
        ).use {
            while (it.moveToNext()) {
                val timestamp = it.getString(0)
                val shakePercent = it.getInt(1)
                val workType = it.getString(2)
                val batteryRecord = it.getString(3)
                // Parse the battery string: "Battery Level: 1.234567, Plugged: ..."
                // isOnBattery is true only when the second part is "Plugged: UNPLUGGED",
                // false for any other plug state, a missing plug state or no data.
                val isOnBattery: Boolean = if (batteryRecord.isNullOrEmpty()) {
                    false // default when no data
                } else {
                    // Only the second piece is checked, and it must match exactly, including case
                    // and spacing; any pieces after it are ignored.
                    val splitString = batteryRecord.split(", ")
                    if (splitString.size >= 2 && splitString[1] == "Plugged: UNPLUGGED") {
                        true
                    } else {
                        false
                    }
                }


                // The zoneless text is read as UTC through _dateTimeFormatter and then shifted to
                // _zoneId. A timestamp not in DATE_PATTERN form throws DateTimeParseException and
                // ends the whole read.
                val zonedDateTime: ZonedDateTime =
                    ZonedDateTime.parse(timestamp, _dateTimeFormatter).withZoneSameInstant(_zoneId)
                // Example: a local time of 14:30:36 gives 14 + 30/60 + 36/3600 = 14.51.
                val decimalHour = zonedDateTime.hour + zonedDateTime.minute / 60.0 + zonedDateTime.second / 3600.0
                result.add(Entry(decimalHour, shakePercent / 100.0f, workType, isOnBattery))
            }
        }

        return result
    }

    /**
     * Takes ID and name from the row with the latest timestamp; null when the table is empty. The
     * !! calls throw if those columns are NULL, which the NOT NULL rule in
     * SQL_CREATE_TABLE_COMMAND prevents for tables created by it.
     */
    fun getMachine(): Machine? {
        this.getWritableDatabase().query(
            Schema.ShakeTable.TABLE_NAME,
            arrayOf(
                Schema.ShakeTable.COLUMN_NAME_MACHINE_ID,
                Schema.ShakeTable.COLUMN_NAME_MACHINE_NAME
            ),
            "",
            arrayOf(),
            "",
            "",
            "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} DESC",
            "1"
        ).use {
            if (it.moveToNext()) {
                return Machine(it.getString(0)!!, it.getString(1)!!)
            } else {
                return null
            }
        }
    }

    /**
     * Works on the file name alone and never opens the database; the expected form is four digits,
     * two digits and two digits joined by underscores, then the machine part.
     */
    fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
        // find is not anchored, so the first place where the digit groups and underscores line up
        // is used, even with text before it.
        val pattern = Regex("(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)")
        val file = File(filePath)
        // nameWithoutExtension drops only the last extension, so earlier dots in the name stay in
        // the machine part.
        val matchResult = pattern.find(file.nameWithoutExtension) ?: return null
        // The entire match is at index 0
        val fileYear = matchResult.groupValues[1].toInt()
        val fileMonth = matchResult.groupValues[2].toInt()
        val fileDay = matchResult.groupValues[3].toInt()
        // For machine names with "_", take everything before the first "_"
        val fileMachineName = if (matchResult.groupValues[4].contains("_")) {
            matchResult.groupValues[4].split("_").first()
        } else {
            matchResult.groupValues[4]
        }
        return TracklogFileInfo(fileYear, fileMonth, fileDay, fileMachineName)
    }

    companion object {
        /**
         * Shared by updateWorkType's bounds and getEntries' parser. The pattern has no zone field,
         * so UTC comes from the formatter and from the SimpleDateFormat set to UTC.
         */
        const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
        /**
         * withZone makes parsing treat the zoneless stored text as UTC.
         */
        private val _dateTimeFormatter =
            DateTimeFormatter.ofPattern(DATE_PATTERN).withZone(ZoneId.of("UTC"))
        /**
         * Read once when the companion is first loaded, so a later change of the device's time
         * zone is not picked up.
         */
        private val _zoneId = ZoneId.systemDefault()

        /**
         * One instance per path string, and none is ever removed. Two different spellings of the
         * same file give two separate instances.
         */
        private val _databases = LinkedHashMap<String, ShakeDatabaseLite>()
        /**
         * Lookup and creation happen under the map's lock, so concurrent callers for the same path
         * get the same instance.
         */
        fun getInstance(context: Context, outputPath: String): ShakeDatabaseLite {
            synchronized(_databases) {
                if (!_databases.containsKey(outputPath)) {
                    _databases[outputPath] = ShakeDatabaseLite(context.applicationContext, outputPath)
                }

                return _databases[outputPath]!!
            }
        }

        /**
         * Shortcut that gets or creates the instance for databasePath and reads its entries.
         */
        fun getEntries(context: Context, databasePath: String, operatorFilter: String? = null): List<Entry> {
            return ShakeDatabaseLite.getInstance(context.applicationContext, databasePath).getEntries(operatorFilter)
        }

        /**
         * Table and column names used by every query above; a renamed constant changes the SQL
         * sent to the file.
         */
        private object Schema {
            class ShakeTable {
                companion object {
                    const val TABLE_NAME = "Shakes"
                    const val COLUMN_NAME_MACHINE_ID = "MachineID"
                    const val COLUMN_NAME_MACHINE_NAME = "MachineName"
                    const val COLUMN_NAME_TIMESTAMP = "TimeStamp"
                    const val COLUMN_NAME_LONGITUDE = "Longitude"
                    const val COLUMN_NAME_LATITUDE = "Latitude"
                    const val COLUMN_NAME_SHAKE_STRING = "ShakeString"
                    const val COLUMN_NAME_SHAKE_PERCENT = "ShakePercent"
                    const val COLUMN_NAME_TYPE_MACHINE = "TypeMachine"
                    const val COLUMN_NAME_WORK_TYPE = "WorkType"
                    const val COLUMN_NAME_WORK_DESCRIPTION = "WorkDescription"
                    const val COLUMN_NAME_WORK_SITE = "WorkSite"
                    const val COLUMN_NAME_OPERATOR = "Operator"
                    const val COLUMN_NAME_BATTERY = "Battery"
                    const val COLUMN_NAME_PDOP = "Pdop"
                    const val COLUMN_NAME_SATELLITES = "Satellites"
                    const val COLUMN_NAME_MAP_NAME = "MapName"
                    const val COLUMN_NAME_MAP_DATE = "MapDate"
                    const val COLUMN_NAME_GPS_PROVIDER = "GpsProvider"
                    const val COLUMN_NAME_ALERT = "Alert"
                    const val COLUMN_NAME_PROXIMITY_DISTANCE = "ProximityDistance"
                    const val COLUMN_NAME_MACHINE_WIDTH = "MachineWidth"
                    /**
                     * TimeStamp is declared DATETIME, but SQLite keeps the given text as is, which
                     * is why range queries rely on string order.
                     */
                    const val SQL_CREATE_TABLE_COMMAND =
                        "CREATE TABLE $TABLE_NAME (" +
                                "$COLUMN_NAME_MACHINE_ID TEXT NOT NULL," +
                                "$COLUMN_NAME_MACHINE_NAME\tTEXT NOT NULL," +
                                "$COLUMN_NAME_TIMESTAMP DATETIME NOT NULL," +
                                "$COLUMN_NAME_LONGITUDE REAL," +
                                "$COLUMN_NAME_LATITUDE REAL," +
                                "$COLUMN_NAME_SHAKE_STRING TEXT," +
                                "$COLUMN_NAME_SHAKE_PERCENT INTEGER," +
                                "$COLUMN_NAME_TYPE_MACHINE TEXT," +
                                "$COLUMN_NAME_WORK_TYPE TEXT," +
                                "$COLUMN_NAME_WORK_DESCRIPTION TEXT," +
                                "$COLUMN_NAME_WORK_SITE TEXT," +
                                "$COLUMN_NAME_OPERATOR TEXT," +
                                "$COLUMN_NAME_BATTERY TEXT," +
                                "$COLUMN_NAME_PDOP REAL," +
                                "$COLUMN_NAME_SATELLITES INTEGER," +
                                "$COLUMN_NAME_MAP_NAME TEXT," +
                                "$COLUMN_NAME_MAP_DATE DATETIME, " +
                                "$COLUMN_NAME_GPS_PROVIDER TEXT," +
                                "$COLUMN_NAME_ALERT TEXT," +
                                "$COLUMN_NAME_PROXIMITY_DISTANCE REAL," +
                                "$COLUMN_NAME_MACHINE_WIDTH REAL)"
                    /**
                     * Each ALTER adds one column that SQL_CREATE_TABLE_COMMAND already contains;
                     * running one on a table that has that column fails with a duplicate-column
                     * error.
                     */
                    const val SQL_UPGRADE_BATTERY_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_BATTERY TEXT;"
                    const val SQL_UPGRADE_PDOP_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_PDOP REAL;"
                    const val SQL_UPGRADE_SATELLITES_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_SATELLITES INTEGER;"
                    const val SQL_UPGRADE_MAP_NAME_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_MAP_NAME TEXT;"
                    const val SQL_UPGRADE_MAP_DATE_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_MAP_DATE DATETIME;"
                    const val SQL_UPGRADE_GPS_PROVIDER_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_GPS_PROVIDER TEXT;"
                    const val SQL_UPGRADE_ALERT_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_ALERT TEXT;"
                    const val SQL_UPGRADE_PROXIMITY_DISTANCE_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_PROXIMITY_DISTANCE REAL;"
                    const val SQL_UPGRADE_MACHINE_WIDTH_COMMAND = "ALTER TABLE $TABLE_NAME " +
                            "ADD COLUMN $COLUMN_NAME_MACHINE_WIDTH REAL;"
                }
            }

            class CommentTable {
                companion object {
                    const val TABLE_NAME = "Comment"
                    const val COLUMN_NAME_MACHINE_ID = "MachineID"
                    const val COLUMN_NAME_MACHINE_NAME = "MachineName"
                    const val COLUMN_NAME_DATE = "Date"
                    const val COLUMN_NAME_COMMENT = "Comment"
                    /**
                     * MachineID, MachineName and Date are NOT NULL, so setComment's insert needs
                     * all three; only Comment may be NULL.
                     */
                    const val SQL_CREATE_TABLE_COMMAND =
                        "CREATE TABLE $TABLE_NAME (" +
                                "$COLUMN_NAME_MACHINE_ID TEXT NOT NULL," +
                                "$COLUMN_NAME_MACHINE_NAME\tTEXT NOT NULL," +
                                "$COLUMN_NAME_DATE DATETIME NOT NULL," +
                                "$COLUMN_NAME_COMMENT TEXT)"
                }
            }

            class PwdTable {
                companion object {
                    const val TABLE_NAME = "PWD"
                    const val COLUMN_NAME_PWD = "PWD"
                    /**
                     * A single-column table; setPWD and getPWD treat its first row as the only
                     * value.
                     */
                    const val SQL_CREATE_TABLE_COMMAND =
                        "CREATE TABLE $TABLE_NAME (" +
                                "$COLUMN_NAME_PWD TEXT)"
                }
            }
            class VersionTable {
                companion object {
                    const val TABLE_NAME = "Version"
                    const val COLUMN_NAME_VERSION = "Version"
                    /**
                     * A single-column table holding the string written by setVersion.
                     */
                    const val SQL_CREATE_TABLE_COMMAND =
                        "CREATE TABLE $TABLE_NAME (" +
                                "$COLUMN_NAME_VERSION TEXT)"
                }
            }
        }

        private const val DATABASE_VERSION = 9
    }
}
