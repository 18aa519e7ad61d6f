/*
 * Stores the tracks of other machines in the local geopackage and keeps them in step with several
 * import sources. Nav points from GSF log databases and geogsf tracklog databases are grouped by
 * pointsToLines and written by saveLines straight into the OTHER_TRACKLINE feature table. Log
 * points arriving on a channel are stored one vertex per row in OTHER_TRACKPOINT, and their
 * features are rebuilt from those rows by recalculateLine. A geopackage import copies both tables
 * by attaching the source file. Display settings live in companion properties whose setters notify
 * registered listeners, and imports prune tracks older than DAYS_TO_KEEP afterwards, either
 * directly or through the rate limiter.
 */
package ca.norvatro.gsfmap.tracklog

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.RateLimiter
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Date

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.contents.ContentsDao
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

import org.mapsforge.core.model.LatLong

/**
 * All state and functions sit in the companion object, so callers use them without creating an
 * instance.
 */
class OtherMachinesTracklogManager {
    companion object {
        /**
         * The machineEntries getter builds id as machine + "#" + color code, so for machine M with
         * color code C the id is "M#C" and uniqueID is "MM#C".
         */
        data class MachineEntry(val name: String, val id: String, val color: String) {
            val uniqueID = getUniqueID(name, id)
            companion object {
                // Lets a caller rebuild the same key from a name and id without holding an entry.
                fun getUniqueID(name: String, id: String) = name + id
            }
        }

        /**
         * The setter calls every registered listener on the setting thread, and it does so even
         * when the new value equals the old one.
         */
        var showOtherMachinesTracklog: Boolean = true
            set(value) { field = value; triggerPropertiesChangedListeners() }
        /**
         * This value is only stored and broadcast here. Data retention follows DAYS_TO_KEEP, which
         * is independent of it.
         */
        var daysToDisplay: Int = 30
            set(value) { field = value; triggerPropertiesChangedListeners() }
        private const val MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS_OTHER_MACHINES: Int = 50
        /**
         * Retention window in days. importGeopackage filters source lines by it, and
         * removeExcessTracks deletes anything older.
         */
        private const val DAYS_TO_KEEP: Long = 30
        /**
         * Only assigning a new list triggers the listeners.
         */
        var machineUniqueIDsToHide: List<String> = emptyList()
            set(value) { field = value; triggerPropertiesChangedListeners() }

        /**
         * All three listener functions lock this same list, so registering and triggering from
         * different threads do not interleave.
         */
        private val _propertiesChangedListeners = mutableListOf<() -> Unit>()
        internal fun registerPropertiesChangedListener(listener: () -> Unit) { synchronized(_propertiesChangedListeners) { _propertiesChangedListeners.add(listener) } }
        internal fun unregisterPropertiesChangedListener(listener: () -> Unit) { synchronized(_propertiesChangedListeners) { _propertiesChangedListeners.remove(listener) } }
        /**
         * Listeners run while the lock is held and while forEach walks the live list. A listener
         * must therefore not register or unregister from inside its callback.
         */
        private fun triggerPropertiesChangedListeners() { synchronized(_propertiesChangedListeners) { _propertiesChangedListeners.forEach { it.invoke() } } }

        /**
         * Recomputed from the database on every access. A machine that has lines in two colors
         * yields two entries, and the local machine (TracklogManager.machineName) is left out.
         */
        val machineEntries: List<MachineEntry>
            get() {
            val machineEntries = mutableListOf<MachineEntry>()

            // The true flag asks for distinct MACHINE and COLOR pairs, and the empty selection
            // returns every row.
            GeopackageManager.otherTracklineFeatureTable.featureDao.query(true, arrayOf("MACHINE", "COLOR"), "", arrayOf()).use { cursor ->
                val machineColumn = cursor.getColumnIndexOrThrow("MACHINE")
                val colorColumn = cursor.getColumnIndexOrThrow("COLOR")

                while (cursor.moveToNext()) {
                    val machine = cursor.getString(machineColumn)
                    if (machine == TracklogManager.machineName)
                        continue

                    // A null or unknown color code falls back to the first Color entry.
                    val color: GeopackageManager.Color = GeopackageManager.Color.fromCode(cursor.getString(colorColumn)) ?: GeopackageManager.Color.entries.first()
                    machineEntries += MachineEntry(machine, machine + "#" + color.code, color.hex)
                }
            }

            return machineEntries
        }

        /**
         * utcTimeStamp is in milliseconds since the epoch. latLong is built once so that
         * pointsToLines can measure distances without creating new objects.
         */
        data class GsfNavPoint(val machine: String, val color: String, val latitude: Double, val longitude: Double, val utcTimeStamp: Long) {
            val latLong = LatLong(latitude, longitude)
        }

        /**
         * Works in two phases on the IO dispatcher. First, if the source has a TRACKLINE feature
         * table, each linestring started within DAYS_TO_KEEP is split into per-vertex rows of
         * OTHER_TRACKPOINT inside one transaction. Then the source is attached and the trackline
         * and trackpoint tables are copied with INSERT OR REPLACE, after which the contents record
         * and spatial index are refreshed and old tracks are pruned.
         */
        suspend fun importGeopackage(path: String) = withContext(Dispatchers.IO) {
            GeoPackageFactory.openExternal(path).use { importDb ->
                if (importDb.featureTables.contains("TRACKLINE")) {
                    // The cutoff is taken from the local clock, turned into an instant and
                    // formatted with the GeoPackage DATETIME converter, so it compares as a string
                    // against the stored START_TIMESTAMP.
                    val thirtyDaysAgo = Date.from(LocalDateTime.now().minus(DAYS_TO_KEEP, ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant())
                    val thirtyDaysAgoStr = DateConverter.converter(GeoPackageDataType.DATETIME).stringValue(thirtyDaysAgo)
                    val tracklines = importDb.getFeatureDao("TRACKLINE").query("START_TIMESTAMP >= ?", arrayOf(thirtyDaysAgoStr));
                    tracklines.use {
                        val startTimestampColumn = it.getColumnIndex("START_TIMESTAMP")
                        val colorColumn = it.getColumnIndex("COLOR")
                        val machineColumn = it.getColumnIndex("MACHINE")
                        val values = ContentValues()
                        // One transaction covers every insert. endTransaction in the finally block
                        // rolls everything back unless setTransactionSuccessful was reached.
                        GeopackageManager._geopackage.connection.db.db.beginTransaction()
                        try {
                        while (it.moveToNext()) {
                            // Features whose geometry is not a LineString are skipped.
                            val line = it.geometry.geometry as? LineString ?: continue
                            val startTimestamp = it.getString(startTimestampColumn)
                            // Only whole seconds are kept: INSTANT_SECONDS times 1000, so any
                            // fractional part is dropped and the key is always a multiple of 1000
                            // ms. This millisecond value is the START_TIMESTAMP that
                            // recalculateLine later matches.
                            val startTimeInMs = DateTimeFormatter.ISO_INSTANT.parse(startTimestamp).getLong(ChronoField.INSTANT_SECONDS) * 1000
                            val color = it.getString(colorColumn)
                            val machine = it.getString(machineColumn)
                            // Source lines are in web mercator. After conversion to WGS84, y goes
                            // to LATITUDE and x to LONGITUDE.
                            val wgs84Line = Geometry.webMercatorToWgs84(line)
                            // The same ContentValues is reused, but every key is written on each
                            // pass, so no value carries over. VERTEX_INDEX is the point's position
                            // in its line.
                            wgs84Line.points.forEachIndexed { i, point ->
                                values.put("MACHINE", machine)
                                values.put("START_TIMESTAMP", startTimeInMs)
                                values.put("VERTEX_INDEX", i)
                                values.put("LATITUDE", point.y)
                                values.put("LONGITUDE", point.x)
                                values.put("COLOR", color)
                                // With CONFLICT_IGNORE, a row that breaks a uniqueness constraint
                                // is skipped and the call returns -1 instead of throwing.
                                val rv = GeopackageManager._geopackage.connection.db.db.insertWithOnConflict("OTHER_TRACKPOINT", "", values, SQLiteDatabase.CONFLICT_IGNORE)
                                Log.i("GSFLOG_TEST2", rv.toString())
                            }
                        }
                        GeopackageManager._geopackage.connection.db.db.setTransactionSuccessful()
                        } finally {
                        GeopackageManager._geopackage.connection.db.db.endTransaction()
                        }
                    }
                }
            }
            // This phase runs after the source geopackage has been closed again.
            try {
                // The source file is attached under the alias other_db on the trackline table's
                // own connection, so plain SQL can read both files.
                GeopackageManager.otherTracklineFeatureTable.featureDao.db.db.db.execSQL("ATTACH DATABASE ? as other_db;", arrayOf<Any>(path))
                // Every TRACKLINE row is copied, not only recent ones, and START_TIMESTAMP also
                // fills END_TIMESTAMP. The pruning at the end removes the old rows. Each statement
                // needs its source table; a missing one throws, the remaining statements are
                // skipped, and the finally block still detaches.
                GeopackageManager.otherTracklineFeatureTable.featureDao.db.db.db.execSQL("INSERT OR REPLACE INTO OTHER_TRACKLINE(GEOM, MACHINE, START_TIMESTAMP, END_TIMESTAMP, COLOR) SELECT GEOM, MACHINE, START_TIMESTAMP, START_TIMESTAMP, COLOR FROM other_db.TRACKLINE;")
                // SELECT * relies on both OTHER_TRACKLINE tables having the same columns in the
                // same order.
                GeopackageManager.otherTracklineFeatureTable.featureDao.db.db.db.execSQL("INSERT OR REPLACE INTO OTHER_TRACKLINE SELECT * FROM other_db.OTHER_TRACKLINE;")
                GeopackageManager.otherTracklineFeatureTable.featureDao.db.db.db.execSQL("INSERT OR REPLACE INTO OTHER_TRACKPOINT SELECT * FROM other_db.OTHER_TRACKPOINT;")
                // Raw SQL bypasses the feature DAO, so the contents record is updated and the
                // spatial index is fully rebuilt here.
                GeopackageManager.otherTracklineFeatureTable.updateContentsDao()
                GeopackageManager.otherTracklineFeatureTable.featureTableIndex.index(true)
                removeExcessTracks()
            } finally {
                // Detaching in finally frees the other_db alias even after a failure, so a later
                // import can attach under the same name.
                GeopackageManager.otherTracklineFeatureTable.featureDao.db.db.db.execSQL("DETACH DATABASE other_db;")
            }
        }

        /**
         * Reads rows of the Shakes table that have coordinates, in time order, turns each into a
         * nav point and passes the whole list to importGsfNavPoints. It then prunes old tracks.
         */
        fun importGsfLogDb(path: String) {
            val machineColors = GeopackageManager.Color.entries.toTypedArray()
            // Shakes timestamps are parsed as UTC in the form "yyyy-MM-dd HH:mm:ss".
            val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"))

            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val points = mutableListOf<GsfNavPoint>()
                val logZone = ZoneId.of("UTC")
                db.query("Shakes", arrayOf("MachineName", "Latitude", "Longitude", "TimeStamp"), "Latitude IS NOT NULL AND Longitude IS NOT NULL", arrayOf(), "", "", "TimeStamp ASC").use { cursor ->
                    while (cursor.moveToNext()) {
                        val machine = cursor.getString(0)
                        val latitude = cursor.getDouble(1)
                        val longitude = cursor.getDouble(2)
                        // withZoneSameInstant leaves the instant unchanged, so epoch seconds times
                        // 1000 gives the point's UTC time in milliseconds.
                        val utcTimeStamp = ZonedDateTime.parse(cursor.getString(3), dateFormat).withZoneSameInstant(logZone).toEpochSecond() * 1000
                        // The color index comes from the first UTF-8 byte of the machine name.
                        // mod, unlike %, stays non-negative for bytes above 127, which are
                        // negative as Byte. An empty machine name takes the first color.
                        points.add(GsfNavPoint(machine, machineColors[machine.toByteArray().firstOrNull()?.mod(machineColors.size) ?: 0].code, latitude, longitude, utcTimeStamp))
                    }
                }

                importGsfNavPoints(points)
            }

            removeExcessTracks()
        }

        /**
         * The name comparison ignores case, so "TrackLog" also matches "tracklog".
         */
        private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean {
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND LOWER(name)=LOWER(?)", arrayOf(tableName)).use {
                return it.count > 0
            }
        }

        /**
         * Returns true exactly when a tracklog table exists. The file is opened read-only and
         * closed on both paths, and a file that cannot be opened throws.
         */
        fun isGeogsfCompatible(path: String): Boolean {
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                if (tableExists(db, "tracklog"))
                    return true
            }
            return false
        }

        /**
         * Any exception is logged and swallowed, so the caller sees no failure. In that case
         * removeExcessTracks is not called.
         */
        fun importGeogsf(path: String, progressCallback: ProgressCallback?) {
            try {
                // getPoints is lazy: the database is read only when pointsToLines sorts the
                // sequence, and this happens before anything is written.
                val points = getPoints(path, progressCallback)
                importGsfNavPoints(points.asIterable())
                removeExcessTracks()
            } catch (ex: Exception) {
                Log.e("GSFMAP", "import geogsf", ex)
            }
        }

        fun interface ProgressCallback {
            /**
             * Reports progress to caller
             * @param progress value between 0 and maxProgress
             * @param maxProgress value indicating the maximum progress value
             * @return true to continue processing, false to cancel
             */
            fun onProgress(progress: Int, maxProgress: Int): Boolean
        }
        /**
         * Yields one nav point per readable tracklog row in Time_ order. The database stays open
         * while the sequence is consumed and is closed when iteration completes. If the callback
         * cancels, the sequence ends early and the points yielded so far are still imported.
         */
        private fun getPoints(path: String, progressCallback: ProgressCallback?)  = sequence {
            val localTimeZone = ZoneId.systemDefault()
            val utcTimeZone = ZoneId.of("UTC")
            val localDateFormat = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss").withZone(localTimeZone)
            val utcDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(utcTimeZone)

            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                if (!tableExists(db, "tracklog"))
                    return@sequence
                // When a TimeStamp column exists its UTC values are used. Otherwise the local-time
                // Time_ column is used.
                val hasUtcTimeStamp = geogsfHasTimeStampColumn(db)

                // Rows are read below by column position, and TimeStamp is appended last, so it
                // sits at index 5.
                val columns = mutableListOf("Machine", "X_coord", "Y_coord", "gsf_prj_wkid", "Time_")
                if (hasUtcTimeStamp)
                    columns.add("TimeStamp")
                db.query("tracklog", columns.toTypedArray(), "", arrayOf(), "", "", "Time_ ASC").use { cursor ->
                    val totalCount = cursor.count
                    // The transform is built from the first successfully read row's projection id
                    // and reused for every later row.
                    var transform: GeometryTransform? = null
                    while (cursor.moveToNext()) {
                        val point = try {
                            val machine = cursor.getString(0)
                            val x = cursor.getDouble(1)
                            val y = cursor.getDouble(2)
                            // a missing projection id falls back to EPSG:2953
                            val epsg = cursor.getLong(3).let { if (it == 0L) 2953L else it }
                            val t = transform ?: GeometryTransform.create(epsg, 4326)
                                .also { transform = it }
                            // The result has longitude in x and latitude in y, which is why y is
                            // passed as latitude below.
                            val wgs84PointMercator = t.transform(Point(x, y))

                            val utcTimeStamp = if (hasUtcTimeStamp) {
                                ZonedDateTime.parse(cursor.getString(5), utcDateFormat).withZoneSameInstant(utcTimeZone).toEpochSecond() * 1000
                            } else {
                                // Log time will be in local time format so convert to UTC
                                ZonedDateTime.parse(cursor.getString(4), localDateFormat).withZoneSameInstant(localTimeZone).toEpochSecond() * 1000
                            }

                            // Keeps only the part before the first ';' and trims it, so "Dozer 1;
                            // op" becomes "Dozer 1". An empty result becomes a single space, so
                            // first() below always finds a byte.
                            val normalizedMachineName = machine.split(";").first().trim().ifEmpty { " " }
                            val machineColors = GeopackageManager.Color.entries.toTypedArray()
                            // Uses the same first-byte-mod rule as importGsfLogDb. Because mod
                            // keeps negative bytes in range, the index always lies between 0 and
                            // the color count minus 1.
                            val color = machineColors[normalizedMachineName.toByteArray().first().mod(machineColors.size)]

                            GsfNavPoint(normalizedMachineName, color.code, wgs84PointMercator.y, wgs84PointMercator.x, utcTimeStamp)
                        } catch (ex: Exception) {
                            // A row whose parse or transform throws is dropped and does not report
                            // progress.
                            null
                        } ?: continue

                        // yield suspends the sequence until the consumer asks for the next point.
                        yield(point)

                        try {
                            if (progressCallback != null) {
                                // position + 1 is a 1-based count, so the last row reports
                                // totalCount out of totalCount.
                                if (!progressCallback.onProgress(cursor.position + 1, totalCount)) {
                                    break; // callback returned false indicating caller wants to cancel processing
                                }
                            }
                        } catch (ex: Exception) {}
                    }
                }
            }
        }

        fun geogsfHasTimeStampColumn(database: SQLiteDatabase): Boolean {
            val hasUtcTimeStamp: Boolean
            database.rawQuery("PRAGMA table_info(tracklog)", null).use { pragmaResult ->
              val nameColumn = pragmaResult.getColumnIndex("name")
              hasUtcTimeStamp = generateSequence {
                  if (pragmaResult.moveToNext()) pragmaResult.getString(nameColumn)
                  else null
              }.any {
                  it.equals("TimeStamp", ignoreCase = true)
              }
            }
            return hasUtcTimeStamp
        }

        /**
         * Sorts points by machine, then by time, and cuts them into lines. A point starts a new
         * line when it is more than 50 m from the last kept point, implies more than 40 m/s, or
         * has a different machine or color. For example, 30 m in 0.5 s is 60 m/s, which starts a
         * new line, while 20 m in 2 s is 10 m/s, which is appended. The point that triggers a
         * break begins the next line, so neighbouring lines share no vertex.
         */
        private fun pointsToLines(points: Iterable<GsfNavPoint>): List<Line> {
            val lines = mutableListOf<Line>()
            var currentLine: Line? = null

            for (point in points.sortedWith(compareBy({ it.machine }, { it.utcTimeStamp }))) {
                if (currentLine == null) {
                    currentLine = Line(point.machine, point.color, mutableListOf(point))
                    continue
                }

                val distance = currentLine.points.last().latLong.vincentyDistance(point.latLong)
                // For the same machine, a change of color alone also counts as a change.
                val machineChanged = currentLine.points.last().machine != point.machine || currentLine.points.last().color != point.color
                // Points of the same machine closer than 5 m to the last kept point are dropped.
                // The next comparison is against that last kept point, not against the dropped one.
                if (distance < 5 && !machineChanged)
                    continue // skip, because point is almost directly above previous point

                // Points with equal timestamps give 0 s here. The timeDeltaSeconds > 0 guard then
                // skips the speed test, so such points split only on distance.
                val timeDeltaSeconds = abs(currentLine.points.last().utcTimeStamp - point.utcTimeStamp).toDouble() / 1000.0
                val metersPerSecond = distance / timeDeltaSeconds

                // This is checked before the append: a line with 101 points takes one more and
                // closes at 102, and the following point then starts a line with no link to it.
                val isLineFull = currentLine.points.size > 100
                if (distance > 50 || (timeDeltaSeconds > 0 && metersPerSecond > 40) || machineChanged) {
                    lines += currentLine
                    currentLine = Line(point.machine, point.color, mutableListOf(point))
                } else {
                    currentLine.points += point
                    // a full line ends with this point; the next point starts a new line
                    if (isLineFull) {
                        lines += currentLine
                        currentLine = null
                    }
                }
            }

            // The last open line is kept even when it has only one point. saveLines filters out
            // lines that short.
            if (currentLine != null)
                lines += currentLine

            return lines
        }

        /**
         * Consumes the channel until it is closed, inserting each point into OTHER_TRACKPOINT.
         * When the (machine, start timestamp) key changes, the previous line is rebuilt, but only
         * if it received a new row. Points of one line should therefore arrive consecutively;
         * interleaved lines are rebuilt at each switch.
         */
        suspend fun importGsfLogPoints(points: Channel<GsfLogPoint>) {
            var lineID: LineID? = null
            val db = GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db
            // The ContentValues is reused, but every key is rewritten for each point.
            val cv = ContentValues()
            var lineHasPointsAddedToDb = false

            for (point in points) {
                cv.put("MACHINE", point.machine)
                cv.put("START_TIMESTAMP", point.lineStartUtcTimeStamp)
                cv.put("VERTEX_INDEX", point.vertexIndex)
                cv.put("LATITUDE", point.latitude)
                cv.put("LONGITUDE", point.longitude)
                cv.put("COLOR", point.color)

                val newLineID = LineID(point.machine, point.lineStartUtcTimeStamp)
                // The previous line is rebuilt before lineID moves on, so its pending rows are
                // turned into features first.
                if (lineID != null && lineID != newLineID && lineHasPointsAddedToDb) {
                    recalculateLine(lineID.machine, lineID.utcTimeStamp)
                    lineHasPointsAddedToDb = false
                }
                lineID = newLineID

                val rv = db.insertWithOnConflict("OTHER_TRACKPOINT", "", cv, SQLiteDatabase.CONFLICT_IGNORE)
                // A return of -1 means the row was ignored or failed, so replaying points that are
                // already stored triggers no rebuild.
                if (rv > 0) {
                    lineHasPointsAddedToDb = true
                    Log.i("GSFLOG_FM", "added new point")
                }
            }

            // The last line has no following key change, so it is rebuilt here after the channel
            // closes.
            if (lineID != null && lineHasPointsAddedToDb)
                recalculateLine(lineID.machine, lineID.utcTimeStamp)

            removeExcessTracksIfNeeded()
        }

        /**
         * Rebuilds every line that has rows in OTHER_TRACKPOINT, each through recalculateLine in
         * its own transaction.
         */
        fun recalculateLines() {
            GeopackageManager.otherTracklineFeatureTable.featureDao.db.rawQuery("SELECT DISTINCT MACHINE, START_TIMESTAMP FROM OTHER_TRACKPOINT", arrayOf()).use { cursor ->
                while (cursor.moveToNext()) {
                    val machine = cursor.getString(0)
                    val startTimeStamp = cursor.getLong(1)
                    recalculateLine(machine, startTimeStamp)
                }
            }
        }

        /**
         * m is the machine and t the line's start time in ms. Finds the existing features of the
         * line, reads its vertices in VERTEX_INDEX order, and cuts a new segment wherever the
         * index jumps by more than 12. Each segment with two or more points becomes a feature, and
         * the old features are replaced in one transaction.
         */
        private fun recalculateLine(m: String, t: Long) {
            Log.i("GSFLOG_FM", "recalculateLine")
            // TODO: optimize recalculateLine into only calculating the LINESTRING that's effected by the point inserted to user db

            val featureTableDao = GeopackageManager.otherTracklineFeatureTable.featureDao
            // Both sides are formatted as whole-second UTC strings, so a feature matches when its
            // START_TIMESTAMP falls within the same second as t.
            val existingRowIDsForLine = GeopackageManager.otherTracklineFeatureTable.getFeatureIDs("Machine=? AND strftime('%Y-%m-%dT%H:%M:%SZ', ? / 1000, 'unixepoch') = strftime('%Y-%m-%dT%H:%M:%SZ',datetime(start_timestamp)) ", arrayOf(m, t.toString()))
            val newLines = mutableListOf<GeopackageFeature>()

            featureTableDao.db.rawQuery("SELECT VERTEX_INDEX, LATITUDE, LONGITUDE, COLOR FROM OTHER_TRACKPOINT WHERE Machine=? AND START_TIMESTAMP=? ORDER BY VERTEX_INDEX", arrayOf(m, t.toString())).use { cursor ->
                val points = mutableListOf<Point>()
                // The value -1 means no vertex has been read yet, so the first row never triggers
                // a split.
                var previousSegmentVertexIndex = -1
                var lineColor: String = ""
                while (cursor.moveToNext()) {
                    val vertexIndex = cursor.getInt(0)
                    val latitude = cursor.getDouble(1)
                    val longitude = cursor.getDouble(2)
                    val pointColor = cursor.getString(3)

                    // Indices 10 then 23 differ by 13 and split the line, while 10 then 22 stay in
                    // one segment. A segment with a single point is discarded.
                    if (previousSegmentVertexIndex != -1 && vertexIndex - previousSegmentVertexIndex > 12) {
                        if (points.size >= 2) {
                            val line = LineString(points)
                            val label = linkedMapOf<String, Any?>()
                            // Point times are not stored per vertex, so both timestamps are set to
                            // the line start t.
                            val startTimestamp = Date(t)
                            val endTimestamp = Date(t)
                            label.put("MACHINE", m)
                            label.put("START_TIMESTAMP", startTimestamp)
                            label.put("END_TIMESTAMP", endTimestamp)
                            label.put("COLOR", lineColor)

                            val feature = GeopackageManager.otherTracklineFeatureTable.createFeature(line, label)
                            newLines.add(feature)
                        }

                        points.clear()
                    }

                    // Stored WGS84 coordinates are projected to web mercator, the same projection
                    // saveLines writes.
                    val point = getProjectedPoint(LatLong(latitude, longitude))
                    points += point
                    previousSegmentVertexIndex = vertexIndex
                    // The segment takes the color of its last point.
                    lineColor = pointColor
                }

                if (points.size >= 2) {
                    val line = LineString(points)
                    val label = linkedMapOf<String, Any?>()
                    val startTimestamp = Date(t)
                    val endTimestamp = Date(t)
                    label.put("MACHINE", m)
                    label.put("START_TIMESTAMP", startTimestamp)
                    label.put("END_TIMESTAMP", endTimestamp)
                    label.put("COLOR", lineColor)

                    val feature = GeopackageManager.otherTracklineFeatureTable.createFeature(line, label)
                    newLines.add(feature)
                }
            }

            // TODO: Why not use updateRow instead of delete and recreate
            GeopackageManager.otherTracklineFeatureTable.featureDao.beginTransaction()
            try {
                for (existingRowID in existingRowIDsForLine) {
                    featureTableDao.deleteById(existingRowID)
                    // The index entry of each row is removed together with the row, keeping the
                    // spatial index in step with the table.
                    GeopackageManager.otherTracklineFeatureTable.featureTableIndex.deleteIndex(existingRowID)
                }

                for (newLine in newLines) {
                    val row = featureTableDao.newRow()
                    row.geometry = GeoPackageGeometryData.create(newLine.geometry)
                    for (value in newLine.attributes.entries) {
                        row.setValue(value.key, value.value)
                    }

                    // A return of -1 means the insert failed, and that row is then neither given
                    // an id nor indexed.
                    val id = featureTableDao.insert(row.toContentValues(false))
                    if (id != -1L) {
                        val pkColumn = row.pkColumnIndex
                        if (pkColumn >= 0)
                            // The generated id is copied into the row before indexing, because the
                            // index entry is keyed by that id.
                            row.values[pkColumn] = id

                        GeopackageManager.otherTracklineFeatureTable.featureTableIndex.index(row)
                    }
                }

                val contentsDao: ContentsDao = GeopackageManager.otherTracklineFeatureTable.geopackage.contentsDao;
                // The contents record gets a new last-change time, written through the contents
                // DAO.
                featureTableDao.contents.setLastChange(Date());
                contentsDao.update(featureTableDao.contents);

                featureTableDao.endTransaction(true)
            } catch (ex: Exception) {
                featureTableDao.endTransaction(false)
                throw ex
            }
        }

        /**
         * Nothing is written when there are no points.
         */
        fun importGsfNavPoints(points: Iterable<GsfNavPoint>) {
            val lines = pointsToLines(points)

            if (lines.any())
                saveLines(lines)
        }

        /**
         * Lines with fewer than two points are dropped before features are created. Afterwards
         * every stored line of the last line's machine is set to that line's color. Callers must
         * pass a non-empty list, because last() is used.
         */
        private fun saveLines(lines: List<Line>) {
            val features = lines.filter { it.points.size >= 2 }.map { line ->
                val label = linkedMapOf<String, Any?>()

                val startTimestamp = Date(line.points.first().utcTimeStamp)
                val endTimestamp = Date(line.points.last().utcTimeStamp)

                label.put("MACHINE", line.machine)
                label.put("START_TIMESTAMP", startTimestamp)
                label.put("END_TIMESTAMP", endTimestamp)
                label.put("COLOR", line.color)

                val points = line.points.map { getProjectedPoint(it.latLong) }
                val lineString = LineString(points)
                GeopackageManager.otherTracklineFeatureTable.createFeature(lineString, label)
            }
            GeopackageManager.otherTracklineFeatureTable.addFeatures(features)

            val values = ContentValues()
            // Lines are sorted by machine, so with machines A and B in one import only B's stored
            // lines are recolored.
            values.put("COLOR", lines.last().color)
            GeopackageManager.otherTracklineFeatureTable.featureDao.update(values, "MACHINE=?", arrayOf(lines.last().machine))

            removeExcessTracksIfNeeded()
        }

        /**
         * Point takes x as longitude and y as latitude, so the coordinates are passed in that
         * order.
         */
        private fun getProjectedPoint(latLong: LatLong): Point {
            return Geometry.wgs84ToWebMercator(Point(latLong.longitude, latLong.latitude))
        }

        /**
         * One vertex of a stored line. machine plus lineStartUtcTimeStamp (in ms) identify the
         * line, and vertexIndex gives the point's position within it.
         */
        data class GsfLogPoint(val machine: String, val color: String, val latitude: Double, val longitude: Double, val lineStartUtcTimeStamp: Long, val vertexIndex: Int) {
            val latLong = LatLong(latitude, longitude)
        }

        // LineID holds identification information for a "Line".
        data class LineID(val machine: String, val utcTimeStamp: Long)

        // Line is the line object that holds information intended to be saved to the OTHER_TRACKLINE table.
        data class Line(val machine: String, val color: String, val points: MutableList<GsfNavPoint>)

        /**
         * Delegates to executeOncePerDay on the single _rateLimiter shared by every caller in this
         * companion.
         */
        fun removeExcessTracksIfNeeded() {
            _rateLimiter.executeOncePerDay {
                removeExcessTracks()
            }
        }

        internal fun removeExcessTracks() {
            // The cutoff is taken from the local clock, DAYS_TO_KEEP days back.
            val thirtyDaysAgo = LocalDateTime.now().minus(DAYS_TO_KEEP, ChronoUnit.DAYS)
            removeTracksBeforeDate(thirtyDaysAgo);
        }

        private val _rateLimiter = RateLimiter()

        // Return number of tracks to remove
        fun getTrackCountBeforeDate(thresholdLocalDateTime: LocalDateTime): Int {
            // Local time is converted to an instant and formatted with the DATETIME converter,
            // matching the stored START_TIMESTAMP text so the string comparison orders correctly.
            val thresholdDate = Date.from(thresholdLocalDateTime.atZone(ZoneId.systemDefault()).toInstant())
            val thresholdDateStr = DateConverter.converter(GeoPackageDataType.DATETIME).stringValue(thresholdDate)
            return GeopackageManager.otherTracklineFeatureTable.featureDao.count("START_TIMESTAMP < ?", arrayOf(thresholdDateStr))
        }

        // Return number of tracks removed
        fun removeTracksBeforeDate(thresholdLocalDateTime: LocalDateTime): Int {
            // Uses the same conversion as getTrackCountBeforeDate, so both count and delete
            // exactly the same rows.
            val thresholdDate = Date.from(thresholdLocalDateTime.atZone(ZoneId.systemDefault()).toInstant())
            val thresholdDateStr = DateConverter.converter(GeoPackageDataType.DATETIME).stringValue(thresholdDate)
            val otherTracklineFeatureTable = GeopackageManager.otherTracklineFeatureTable
            val numberRemoved = otherTracklineFeatureTable.featureDao.delete("START_TIMESTAMP < ?", arrayOf(thresholdDateStr))
            // After the bulk delete the spatial index is rebuilt from scratch.
            otherTracklineFeatureTable.featureTableIndex.index(true)
            // OTHER_TRACKPOINT keeps START_TIMESTAMP in milliseconds, so the cutoff is passed as
            // thresholdDate.time. The return value counts only feature rows.
            GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db.delete("OTHER_TRACKPOINT", "START_TIMESTAMP < ?", arrayOf(thresholdDate.time.toString()));
            return numberRemoved
        }

        /**
         * Empties both tables and rebuilds the index. The property listeners are not notified.
         */
        fun removeAllTracks() {
            val otherTracklineFeatureTable = GeopackageManager.otherTracklineFeatureTable
            otherTracklineFeatureTable.featureDao.deleteAll()
            otherTracklineFeatureTable.featureTableIndex.index(true)
            GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db.execSQL("DELETE FROM OTHER_TRACKPOINT");
        }
    }
}
