/*
 * Moves map features between the app's GeoPackage tables and standalone SQLite files with the
 * geogsf or gsfmobile extension, in both directions. Export builds a table definition from a
 * GeoPackage layer, converts each geometry with webMercatorToWgs84, then writes one row per
 * feature into a freshly created "features" table inside a single transaction. Import picks a
 * reader from the table names in the file, reprojects each row to Web Mercator (3857) and streams
 * the features into one of the GeopackageManager "other" tables. Both import and delete set the
 * shared purgeGeoGsfTileCache flag afterwards, and initialize must run before
 * mergedGeoGsfDatabasePath is read.
 */
package ca.norvatro.gsfmap.geogsf

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.Geometry.Companion.toEsriShape
import ca.norvatro.gsfmap.Geometry.Companion.toGeoJSON
import ca.norvatro.gsfmap.Geometry.Companion.webMercatorToWgs84
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.SQLiteManager
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.StorageManager
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager

import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mil.nga.sf.GeometryType
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

class GeoGsfManager {
  companion object {
    /**
     * Schema of one exported layer; wkid is always 4326 when built from a GeoPackage table, and
     * objectIDFieldName names the source id column whose value ends up in gsf_objectid.
     */
    data class GeoGsfFeatureTableDefinition(val name: String, val wkid: Int, val objectIDFieldName: String, val fields: List<GeoGsfFieldDefinition>) {
      companion object {
        /**
         * Only delegates to fromGeopackageFeatureTable, so both names return the same definition.
         */
        fun getGeoGsfFeatureTableDefinition(geopackageFeatureTable: GeopackageFeatureTable): GeoGsfFeatureTableDefinition {
          return fromGeopackageFeatureTable(geopackageFeatureTable)
        }

        fun fromGeopackageFeatureTable(geopackageFeatureTable: GeopackageFeatureTable): GeoGsfFeatureTableDefinition {
          // Keeps every DAO column, including the id column and any reserved names; createTable
          // and addFeaturesToSQLiteDatabase filter those out later.
          val fields = geopackageFeatureTable.featureDao.columns.map { GeoGsfFieldDefinition(it.name, it.type) };

          return GeoGsfFeatureTableDefinition(
            geopackageFeatureTable.layerName,
            4326,
            geopackageFeatureTable.featureDao.idColumnName,
            fields
          )
        }
      }
    }

    data class GeoGsfFieldDefinition(val name: String, val type: String)
    /**
     * Being a data class holding a ByteArray, equality compares esriShape by array reference, not
     * by content.
     */
    data class GeoGsfFeature(val geoJson: String, val esriShape: ByteArray, val geometryType: String, val attributes: Map<String, Any?>)

    val GEOGSF_FILE_EXTENSION = "geogsf"
    val GSFMOBILE_FILE_EXTENSION = "gsfmobile"
    val FILE_EXTENSIONS = arrayOf(
      GEOGSF_FILE_EXTENSION,
      GSFMOBILE_FILE_EXTENSION
    )
    /**
     * Lowercase names that isGeoGsfCompatible accepts as a sign of a readable file.
     */
    private val TABLE_NAMES = arrayOf("features", "waypoint")
    /**
     * Columns that createTable always creates itself; source fields matching these
     * case-insensitively are neither declared again nor copied from attributes.
     */
    private val RESERVED_FIELDS = arrayOf("objectid", "layer", "gsf_prj_wkid", "gsf_geometry_type", "gsf_geometry", "gsf_geometry_json", "gsf_photos", "gsf_audio", "gsf_objectid")
    private const val DATE_TIME_ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val GSFNAV_ANDROID_TABLE_NAME = "features"
    private const val GSFNAV_WINDOWS_TABLE_NAME = "waypoint"
    private const val LAYER_FIELD_NAME = "layer"
    private const val WKID_FIELD_NAME = "gsf_prj_wkid"
    private const val GEOMETRY_TYPE_FIELD_NAME = "gsf_geometry_type"
    private const val GEOMETRY_FIELD_NAME = "gsf_geometry"
    private const val GEOMETRY_JSON_FIELD_NAME = "gsf_geometry_json"
    private const val GSF_OBJECT_ID_FIELD_NAME = "gsf_objectid"
    private const val PHOTOS_FIELD_NAME = "gsf_photos"
    private const val AUDIO_FIELD_NAME = "gsf_audio"
    private const val OBJECT_ID_FIELD_NAME = "objectid"
    private const val X_COORD_FIELD_NAME = "X_Coord"
    private const val Y_COORD_FIELD_NAME = "Y_Coord"
    private const val COLOR_FIELD_NAME = "COULEUR"
    private const val TYPE_FIELD_NAME = "Type"
    private const val DTIME_FIELD_NAME = "Dtime"
    private const val MAP_FIELD_NAME = "Map"
    private const val IDENT_FIELD_NAME = "Ident"
    private const val LABEL_FIELD_NAME = "Label"
    private const val CMT_FIELD_NAME = "Cmt"
    private const val TIMESTAMP_FIELD_NAME = "TimeStamp"

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    internal lateinit var mergedGeoGsfDatabasePath: String

    internal fun initialize(mergedGeoGsfFolderPath: String) {
      // For a folder "/data/geo" this yields "/data/geo/merged.geogsf", made absolute.
      mergedGeoGsfDatabasePath = Paths.get(mergedGeoGsfFolderPath, "merged.${GEOGSF_FILE_EXTENSION}").toAbsolutePath().toString()
    }

    internal suspend fun exportGeopackageFeatureTable(
      context: Context,
      geopackageFeatureTable: GeopackageFeatureTable,
      outputPath: String,
      progressCallback: (suspend (Int) -> Unit)? = null
    ) {
      val featureTableDefinition = GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(geopackageFeatureTable)
      // Every row of the layer is read up front, before any conversion.
      val geopackageFeatures = geopackageFeatureTable.featureDao.query()
      val wgs84Features = geopackageFeatures.map {
        val geometryWebMercator = it.geometry.geometry
        val geometryWGS84 = webMercatorToWgs84(geometryWebMercator)

        // Wraps the converted geometry together with the attributes and the original row so
        // exportFeatures can read geometry and attributes uniformly.
        GeopackageFeature(
          geometryWGS84,
          GeopackageManager.getAttributes(it),
          geopackageFeatureTable,
          it
        )
      }

      exportFeatures(context, wgs84Features, featureTableDefinition, outputPath, progressCallback)
    }

    suspend fun exportFeatures(
      context: Context,
      wgs84Features: Iterable<Feature>,
      featureTableDefinition: GeoGsfFeatureTableDefinition,
      outputPath: String,
      progressCallback: (suspend (Int) -> Unit)? = null
    ) {
      withContext(Dispatchers.IO) {
        // An empty input fails with a localized message before any file is created or opened.
        if (!wgs84Features.any()) {
          throw Exception(context.getString(R.string.aucune_entit_exporter))
        }

        // Opens or creates the file at outputPath; use closes it even when writing throws.
        SQLiteDatabase.openOrCreateDatabase(outputPath, null).use { database ->
          database.disableWriteAheadLogging()
          // All table and row writes happen in one transaction, so a failure part way leaves no
          // half-written table after endTransaction.
          database.beginTransaction()

          try {
            createTable(database, featureTableDefinition.fields)

            val geoGsfFeatures = wgs84Features.map {
              val geoJson = toGeoJSON(it.geometry)
              val esriShape = toEsriShape(it.geometry)

              // Only points, line strings and polygons can be exported; any other type throws and
              // aborts the transaction. Line strings are labelled POLYLINE, the name
              // importAndroidFormat expects back.
              val geometryType = when (it.geometry.geometryType) {
                GeometryType.POINT -> "POINT"
                GeometryType.LINESTRING -> "POLYLINE"
                GeometryType.POLYGON -> "POLYGON"
                else -> throw UnsupportedOperationException()
              }

              // Fix colors
              val attributes = (it.attributes ?: emptyMap()).toMutableMap()
              // A missing, empty or "default" color is replaced by the OLIVE code, so every
              // exported row carries a color value.
              val color = attributes[COLOR_FIELD_NAME]?.toString()

              if (color.isNullOrEmpty() || color == "default") {
                attributes[COLOR_FIELD_NAME] = GeopackageManager.Color.OLIVE.code
              }

              GeoGsfFeature(geoJson, esriShape, geometryType, attributes)
            }

            addFeaturesToSQLiteDatabase(database, geoGsfFeatures, featureTableDefinition, progressCallback)

            // Marking success before the finally block is what lets endTransaction commit instead
            // of rolling back.
            database.setTransactionSuccessful()
            StorageManager.scanFileForMTP(context, outputPath)
          } finally {
            database.endTransaction()
          }
        }
      }
    }

    /**
     * Declares the fixed gsf_* columns first, then one column per source field with its type
     * copied verbatim into the SQL.
     */
    private fun createTable(database: SQLiteDatabase, fields: List<GeoGsfFieldDefinition>) {
      val fieldDefinitions = arrayListOf<String>(
        "$OBJECT_ID_FIELD_NAME INTEGER PRIMARY KEY AUTOINCREMENT",
        "$LAYER_FIELD_NAME TEXT",
        "$WKID_FIELD_NAME INTEGER",
        "$GEOMETRY_TYPE_FIELD_NAME TEXT",
        "$GEOMETRY_FIELD_NAME BLOB",
        "$GEOMETRY_JSON_FIELD_NAME TEXT",
        "$PHOTOS_FIELD_NAME TEXT",
        "$AUDIO_FIELD_NAME TEXT",
        "$GSF_OBJECT_ID_FIELD_NAME INTEGER",
      ).also {
        // A source id column not named objectid still gets a column here, but
        // addFeaturesToSQLiteDatabase leaves it null and copies its value into gsf_objectid
        // instead.
        it.addAll(
          fields
            .filter { field ->
              !RESERVED_FIELDS.any {
                it.equals(field.name, ignoreCase = true)
              }
            }
            .map { field ->
              "${field.name} ${field.type}"
            }
        )
      }

      // Create table
      database.execSQL("DROP TABLE IF EXISTS features;")
      // The table name is always "features", whatever the layer name, because importInner
      // recognises Android-format files by that name.
      database.execSQL("CREATE TABLE features(${fieldDefinitions.joinToString(", ")});")
    }

    private suspend fun addFeaturesToSQLiteDatabase(
      database: SQLiteDatabase,
      wgs84Features: Iterable<GeoGsfFeature>,
      featureTableDefinition: GeoGsfFeatureTableDefinition,
      progressCallback: (suspend (Int) -> Unit)?
    ) {
      // Counts the features first so each row can report a percentage.
      val total = wgs84Features.count()
      val tableName = featureTableDefinition.name
      val objectIDFieldName = featureTableDefinition.objectIDFieldName
      // Formats in UTC whatever zoned time is passed in, so DATETIME values end up in UTC text.
      val localFormatter = DateTimeFormatter
        .ofPattern(DATE_PATTERN, Locale.getDefault())
        .withZone(ZoneId.of("UTC"))
      val isoFormatter = DateTimeFormatter
        .ofPattern(DATE_TIME_ISO_PATTERN)
      var i = 0;
      // Written into every row regardless of featureTableDefinition.wkid.
      val wkid = 4326;

      for (feature in wgs84Features) {
        val contentValues = ContentValues()

        // Copies attributes only for declared fields; attributes without a matching field are
        // dropped.
        featureTableDefinition.fields.forEach { field ->
          val fieldName = field.name

          // Check if field is reserved
          if (fieldName == objectIDFieldName) {
            return@forEach
          }

          if (RESERVED_FIELDS.any { it.equals(fieldName, ignoreCase = true) }) {
            return@forEach
          }

          // Value
          var value = feature.attributes[fieldName]


          // A DATE calendar becomes whole epoch seconds, e.g. 90,500 ms becomes 90, stored as text
          // by the put below.
          if (field.type == "DATE" && value is GregorianCalendar) {
            // Force date
            value = (value.toInstant().toEpochMilli() / 1000).toLong()
          }

          // The ISO pattern treats Z as a literal, so the text is read as system-local time and
          // rewritten in UTC: with a system zone of UTC+2, 14:00:00 becomes 12:00:00. Text that
          // does not parse is kept unchanged.
          if (field.type == "DATETIME" && value is String) {
            // Force datetime
            try {
              value = LocalDateTime.parse(value, isoFormatter)
                .atZone(ZoneId.systemDefault())
                .format(localFormatter)
            } catch (_: Exception) {

            }
          }

          // Every value is stored as its string form; nulls are stored as SQL NULL so the column
          // is still set.
          if (value != null) {
            contentValues.put(fieldName, value.toString())
          } else {
            contentValues.putNull(fieldName)
          }
        }

        // Add other values
        contentValues.put(LAYER_FIELD_NAME, tableName)
        contentValues.put(WKID_FIELD_NAME, wkid)
        contentValues.put(GEOMETRY_TYPE_FIELD_NAME, feature.geometryType)
        contentValues.putNull(GEOMETRY_FIELD_NAME)
        contentValues.put(GEOMETRY_FIELD_NAME, feature.esriShape)
        contentValues.put(GEOMETRY_JSON_FIELD_NAME, feature.geoJson)
        // The source id attribute must be a Long; anything else, or a missing value, makes the
        // cast throw and aborts the export.
        contentValues.put(GSF_OBJECT_ID_FIELD_NAME, feature.attributes[objectIDFieldName] as Long)
        contentValues.put(PHOTOS_FIELD_NAME, "")
        contentValues.put(AUDIO_FIELD_NAME, "")

        // Insert item in database
        database.insert("features", null, contentValues)
        // Progress is reported before incrementing, so four features report 0, 25, 50 and 75.
        progressCallback?.invoke((i.toFloat() / total.toFloat() * 100f).toInt())
        i++
      }
    }

    // Import .geogsf file
    interface ProgressCallback {
      /**
       * Returning false asks the import to stop after the current row.
       */
      fun onProgress(progress: Int, maxProgress: Int): Boolean
    }

    /**
     * Runs the import on the IO dispatcher for coroutine callers.
     */
    suspend fun import(
      databasePath: String,
      progressCallback: ((progress: Int, maxProgress: Int) -> Boolean)? = null,
    ) {
      withContext(Dispatchers.IO) {
        importInner(databasePath, progressCallback)
      }
    }

    /**
     * Non-suspending variant for callers using the interface; it runs on the caller's thread.
     */
    fun importCompat(
      databasePath: String,
      progressCallback: ProgressCallback,
    ) {
      importInner(databasePath) { i, max ->
        progressCallback.onProgress(i, max)
      }
    }

    private fun importInner(
      databasePath: String,
      progressCallback: ((progress: Int, maxProgress: Int) -> Boolean)? = null,
    ) {
      // Opens the file through SQLiteManager; use closes it once the chosen reader returns.
      SQLiteManager.openDatabase(databasePath, true).use { database ->
        val tableNames = SQLiteManager.getTableNames(database)
        // The Android table is checked first, so a file holding both tables is read in the Android
        // format. This when and the next must keep the same order so reader and queried table
        // match.
        val importFormats = when {
          // GSFMAP generated
          tableNames.any { it.equals(GSFNAV_ANDROID_TABLE_NAME, ignoreCase = true) } -> ::importAndroidFormat
          // GSFNAV for windows generated
          tableNames.any { it.equals(GSFNAV_WINDOWS_TABLE_NAME, ignoreCase = true) } -> ::importWindowsFormat
          else -> throw InvalidGeoGsfException()
        }

        val query = when {
          tableNames.any { it.equals(GSFNAV_ANDROID_TABLE_NAME, ignoreCase = true) } -> GSFNAV_ANDROID_TABLE_NAME
          tableNames.any { it.equals(GSFNAV_WINDOWS_TABLE_NAME, ignoreCase = true) } -> GSFNAV_WINDOWS_TABLE_NAME
          else -> throw InvalidGeoGsfException()
        }

        // Selects every row and column of the chosen table; the cursor is closed after the reader
        // finishes.
        database.query(query, arrayOf("*"), "", arrayOf(), "", "", "").use { cursor ->
          importFormats(cursor, progressCallback)
        }
      }

      // Purge cache
      Settings.instance.purgeGeoGsfTileCache = true
    }

    private fun importAndroidFormat(
      cursor: Cursor,
      progressCallback: ((progress: Int, maxProgress: Int) -> Boolean)?,
    ) {
      // An empty table returns early, before any column checks.
      val total = cursor.count

      if (total <= 0) {
        return
      }

      // Missing columns give -1; the optional ones are checked against -1 below, but the geometry
      // columns are used as found.
      val geometryJsonIndex = cursor.getColumnIndex(GEOMETRY_JSON_FIELD_NAME)
      val geometryTypeIndex = cursor.getColumnIndex(GEOMETRY_TYPE_FIELD_NAME)
      val colorIndex = cursor.getColumnIndex(COLOR_FIELD_NAME)
      val identIndex = cursor.getColumnIndex(IDENT_FIELD_NAME)
      val dTimeIndex = cursor.getColumnIndex(DTIME_FIELD_NAME)
      val labelIndex = cursor.getColumnIndex(LABEL_FIELD_NAME)
      val cmtIndex = cursor.getColumnIndex(CMT_FIELD_NAME)
      val mapIndex = cursor.getColumnIndex(MAP_FIELD_NAME)
      val timeStampIndex = cursor.getColumnIndex(TIMESTAMP_FIELD_NAME)

      cursor.moveToFirst()

      // Geometry type is taken from the first row and applied to every row; a null type or an
      // unknown name imports nothing.
      val geometryType = cursor.getString(geometryTypeIndex) ?: return
      val featureTable = when (geometryType) {
        "POINT" -> GeopackageManager.otherWaypointFeatureTable
        "POLYGON" -> GeopackageManager.otherPolygonFeatureTable
        "POLYLINE" -> GeopackageManager.otherPolylineFeatureTable
        else -> return
      }

      val wkidIndex = cursor.getColumnIndex(WKID_FIELD_NAME)
      // Without a wkid column the source projection is unknown, so the file is rejected.
      if (wkidIndex < 0) {
        throw InvalidGeoGsfException()
      }

      val wkid = cursor.getLong(wkidIndex)
      // Target projection: Web Mercator
      val geometryTransform = GeometryTransform.create(wkid, 3857L)
      // Steps back before the first row so the loop's first moveToNext lands on row 0.
      cursor.moveToPrevious()

      // The sequence reads the cursor lazily, so it must be consumed while the cursor is still
      // open inside the use block in importInner.
      featureTable.addFeatures(sequence {
        while (cursor.moveToNext()) {
          try {
            val geoJson = cursor.getString(geometryJsonIndex)

            // A null JSON value makes !! throw; the finally block still reports progress before
            // the exception leaves the sequence.
            val geometry = Geometry.fromGeoJSON(geometryType, geoJson!!)

            // Rows whose JSON yields no geometry are skipped but still counted for progress.
            if (geometry != null) {
              val projectedGeometry = geometryTransform.transform(geometry)
              val color = when {
                colorIndex > -1 && !cursor.isNull(colorIndex) -> cursor.getString(colorIndex)
                else -> null
              }
              // Ident takes precedence over Label when both columns exist, even if Ident is null
              // in that row.
              val label = when {
                identIndex > -1 -> if (!cursor.isNull(identIndex)) cursor.getString(identIndex) else null
                labelIndex > -1 -> if (!cursor.isNull(labelIndex)) cursor.getString(labelIndex) else null
                else -> null
              }
              // Dtime likewise wins over TimeStamp; whichever is used is stored under TimeStamp.
              val datetime = when {
                dTimeIndex > -1 -> if (!cursor.isNull(dTimeIndex)) cursor.getString(dTimeIndex) else null
                timeStampIndex > -1 -> if (!cursor.isNull(timeStampIndex)) cursor.getString(timeStampIndex) else null
                else -> null
              }
              val comment = when {
                cmtIndex > -1 && !cursor.isNull(cmtIndex) -> cursor.getString(cmtIndex)
                else -> null
              }
              val map = when {
                mapIndex > -1 && !cursor.isNull(mapIndex) -> cursor.getString(mapIndex)
                else -> null
              }
              val attributes: MutableMap<String, Any?> = mutableMapOf(
                LABEL_FIELD_NAME to label,
                COLOR_FIELD_NAME to color,
                MAP_FIELD_NAME to map,
                TIMESTAMP_FIELD_NAME to datetime,
                CMT_FIELD_NAME to comment
              )
              // Rebuilds the projected geometry through a GeoJSON round trip using the first row's
              // type.
              val nonEsriGeometry = Geometry.fromGeoJSON(geometryType, toGeoJSON(projectedGeometry))!!
              yield(GeopackageFeature(nonEsriGeometry, attributes, featureTable))
            }
          } finally {
            // Reports a 1-based count, e.g. row index 0 of 10 as 1/10; a false reply ends the
            // sequence, so remaining rows are not added.
            if (progressCallback?.invoke(cursor.position + 1, total) == false) {
              return@sequence
            }
          }
        }
      })
    }

    private fun importWindowsFormat(
      cursor: Cursor,
      progressCallback: ((progress: Int, maxProgress: Int) -> Boolean)?,
    ) {
      val total = cursor.count

      if (total <= 0) {
        return
      }

      val xCoordIndex = cursor.getColumnIndex(X_COORD_FIELD_NAME)
      val yCoordIndex = cursor.getColumnIndex(Y_COORD_FIELD_NAME)
      val colorIndex = cursor.getColumnIndex(COLOR_FIELD_NAME)
      val typeIndex = cursor.getColumnIndex(TYPE_FIELD_NAME)
      val dTimeIndex = cursor.getColumnIndex(DTIME_FIELD_NAME)

      cursor.moveToFirst()

      // This format holds only points, so every row goes to the waypoint table.
      val featureTable = GeopackageManager.otherWaypointFeatureTable
      val wkidIndex = cursor.getColumnIndex(WKID_FIELD_NAME)
      if (wkidIndex < 0) {
        throw InvalidGeoGsfException()
      }

      val wkid = cursor.getLong(wkidIndex)
      // Target projection: Web Mercator
      val geometryTransform = GeometryTransform.create(wkid, 3857L)
      // Same repositioning as in importAndroidFormat, so iteration starts at row 0.
      cursor.moveToPrevious()

      featureTable.addFeatures(sequence {
        while (cursor.moveToNext()) {
          try {
            // Each row is a single point built from X_Coord and Y_Coord in the projection given by
            // the first row's wkid.
            val x = cursor.getDouble(xCoordIndex)
            val y = cursor.getDouble(yCoordIndex)
            val point = Point(x, y)
            val projectedPoint = geometryTransform.transform(point)
            val color = when {
              colorIndex > -1 && !cursor.isNull(colorIndex) -> cursor.getString(colorIndex)
              else -> null
            }
            // The Type column serves as the label in this format.
            val label = when {
              typeIndex > -1 && !cursor.isNull(typeIndex) -> cursor.getString(typeIndex)
              else -> null
            }
            val datetime = when {
              dTimeIndex > -1 && !cursor.isNull(dTimeIndex) -> cursor.getString(dTimeIndex)
              else -> null
            }
            val attributes: MutableMap<String, Any?> = mutableMapOf(
              LABEL_FIELD_NAME to label,
              COLOR_FIELD_NAME to color,
              TIMESTAMP_FIELD_NAME to datetime
            )
            val nonEsriPoint = Geometry.fromGeoJSON("POINT", toGeoJSON(projectedPoint))!!
            yield(GeopackageFeature(nonEsriPoint, attributes, featureTable))
          } finally {
            // Same stopping rule as the Android reader: a false reply ends the import after the
            // current row.
            if (progressCallback?.invoke(cursor.position + 1, total) == false) {
              return@sequence
            }
          }
        }
      })
    }

    /**
     * Clears all three tables that imports write into, then flags the tile cache for purging.
     */
    fun deleteImportedGeogsf() {
      // Delete points, polygons and polylines tables
      GeopackageManager.otherWaypointFeatureTable.deleteAllFeatures()
      GeopackageManager.otherPolylineFeatureTable.deleteAllFeatures()
      GeopackageManager.otherPolygonFeatureTable.deleteAllFeatures()

      // Purge cache
      Settings.instance.purgeGeoGsfTileCache = true
    }

    fun isGeoGsfCompatible(geogsfFilePath: String): Boolean {
      val tableNames = SQLiteManager
        .getTableNames(geogsfFilePath)
        .map { it.lowercase() }

      // True when any table name matches "features" or "waypoint", ignoring case.
      return tableNames.any { TABLE_NAMES.contains(it) }
    }

    @Suppress("SqlResolve")
    private fun databaseContainsTable(dbPath: String, tableName: String): Boolean {
      // Opened read-only; the case-insensitive match means "Features" and "features" both count,
      // and the result is true when at least one row comes back.
      SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
        database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND LOWER(name)=LOWER(?)", arrayOf(tableName)).use { cursor ->
          return cursor.moveToFirst()
        }
      }
    }
  }
}
