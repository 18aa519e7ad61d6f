/*
 * A single SQLite store of features, where each row holds geometry text, a type tag, an optional
 * color and label, and a bounding box in XMin to YMax. The companion hands out one shared helper
 * and holds the SQL that onCreate runs. Rows are written singly with insertFeature or in bulk
 * inside one transaction with insertFeatures, and cleared with deleteAllFeatures. getFeatures
 * reads them back by type, mapping a GeometryType to the stored tag.
 */
package ca.norvatro.gsfmap.geogsf

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import mil.nga.sf.GeometryType

class MergedGeoGsfDatabase
    private constructor (context: Context, databasePath: String) : SQLiteOpenHelper(context, databasePath, null, DATABASE_VERSION)
{
    companion object {
        private const val DATABASE_VERSION = 1

        private var _instance: MergedGeoGsfDatabase? = null

        /**
         * Builds the helper on the first call only; later calls return that same instance and
         * ignore the context and databasePath they pass.
         */
        fun getInstance(context: Context, databasePath: String): MergedGeoGsfDatabase {
            if (_instance == null) {
                _instance = MergedGeoGsfDatabase(context, databasePath)
            }

            return _instance!!
        }

        object Schema {
            object FeaturesTable {
                const val TABLE_NAME = "Features"
                const val COLUMN_NAME_COLOR = "Color"
                const val COLUMN_NAME_GEOMETRY = "Geometry"
                const val COLUMN_NAME_GEOMETRY_TYPE = "GeometryType"
                const val COLUMN_NAME_X_MIN = "XMin"
                const val COLUMN_NAME_X_MAX = "XMax"
                const val COLUMN_NAME_Y_MIN = "YMin"
                const val COLUMN_NAME_Y_MAX = "YMax"
                const val COLUMN_NAME_LABEL = "Label"

                /**
                 * Geometry, GeometryType and the four extent columns are NOT NULL, while Color and
                 * Label may be null.
                 */
                const val SQL_CREATE_TABLE_COMMAND = "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_GEOMETRY TEXT NOT NULL," +
                        "$COLUMN_NAME_GEOMETRY_TYPE TEXT NOT NULL," +
                        "$COLUMN_NAME_COLOR TEXT," +
                        "$COLUMN_NAME_X_MIN\tDOUBLE NOT NULL," +
                        "$COLUMN_NAME_X_MAX\tDOUBLE NOT NULL," +
                        "$COLUMN_NAME_Y_MIN\tDOUBLE NOT NULL," +
                        "$COLUMN_NAME_Y_MAX\tDOUBLE NOT NULL," +
                        "$COLUMN_NAME_LABEL TEXT)"

                const val SQL_CREATE_INDEX_COMMAND = "CREATE INDEX ${TABLE_NAME}_extent ON $TABLE_NAME (\n" +
                        "$COLUMN_NAME_X_MIN\tASC," +
                        "$COLUMN_NAME_X_MAX\tASC," +
                        "$COLUMN_NAME_Y_MIN\tASC," +
                        "$COLUMN_NAME_Y_MAX\tASC)"
            }
        }
    }

    // geometryType holds the stored text, such as "POLYLINE", not a GeometryType value.
    data class Feature (
        val geometry: String,
        val geometryType: String,
        val color: String?,
        val label: String?
    )

    // One row for insertFeatures; the extent fields fill the required bounding-box columns.
    data class FeatureToInsert (
        val geometry: String,
        val geometryType: String,
        val color: String?,
        val xMin: Double,
        val xMax: Double,
        val yMin: Double,
        val yMax: Double,
        val label: String?
    )

    // The table is created before the index because the index refers to it.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(Schema.FeaturesTable.SQL_CREATE_TABLE_COMMAND)
        db.execSQL(Schema.FeaturesTable.SQL_CREATE_INDEX_COMMAND)
    }

    // Walks each version after oldVersion up to newVersion, but no version has a migration step,
    // so no schema change is made.
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null) return

        for (version in (oldVersion + 1) .. newVersion) {
            @Suppress("UNUSED_VARIABLE")
            when (version) {
                0 -> continue
            }
        }
    }

    // Inserts one row outside any explicit transaction; the empty nullColumnHack matters only for
    // empty values, and here all eight columns are always put.
    fun insertFeature(
        @Suppress("SameParameterValue") geometry: String,
        @Suppress("SameParameterValue") geometryType: String,
        @Suppress("SameParameterValue") color: String?,
        xMin: Double, xMax: Double, yMin: Double, yMax: Double,
        @Suppress("SameParameterValue") label: String?) {

        val values = ContentValues().apply{
            put(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY, geometry)
            put(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE, geometryType)
            put(Schema.FeaturesTable.COLUMN_NAME_X_MIN, xMin)
            put(Schema.FeaturesTable.COLUMN_NAME_X_MAX, xMax)
            put(Schema.FeaturesTable.COLUMN_NAME_Y_MIN, yMin)
            put(Schema.FeaturesTable.COLUMN_NAME_Y_MAX, yMax)
            put(Schema.FeaturesTable.COLUMN_NAME_LABEL, label)
            put(Schema.FeaturesTable.COLUMN_NAME_COLOR, color)
        }

        writableDatabase?.insert(Schema.FeaturesTable.TABLE_NAME, "", values)
    }

    // An empty where clause with no arguments removes every row of Features, while the table and
    // its index remain.
    fun deleteAllFeatures() {
        writableDatabase?.delete(Schema.FeaturesTable.TABLE_NAME, "", arrayOf())
    }

    // All inserts share one transaction, and the sequence is consumed lazily while it is open.
    // setTransactionSuccessful is reached only if the whole loop finishes without throwing. For
    // example, if producing the third feature throws, endTransaction rolls back the first two rows
    // as well.
    fun insertFeatures(sequence: Sequence<FeatureToInsert>) {
        with (writableDatabase) {
            beginTransaction()

            try {
                for (feature in sequence) {
                    val values = ContentValues().apply{
                        put(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY, feature.geometry)
                        put(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE, feature.geometryType)
                        put(Schema.FeaturesTable.COLUMN_NAME_COLOR, feature.color)
                        put(Schema.FeaturesTable.COLUMN_NAME_X_MIN, feature.xMin)
                        put(Schema.FeaturesTable.COLUMN_NAME_X_MAX, feature.xMax)
                        put(Schema.FeaturesTable.COLUMN_NAME_Y_MIN, feature.yMin)
                        put(Schema.FeaturesTable.COLUMN_NAME_Y_MAX, feature.yMax)
                        put(Schema.FeaturesTable.COLUMN_NAME_LABEL, feature.label)
                    }

                    writableDatabase.insert(Schema.FeaturesTable.TABLE_NAME, "", values)
                }

                writableDatabase.setTransactionSuccessful()
            }
            finally {
                writableDatabase.endTransaction()
            }
        }
    }

    // Maps LINESTRING to the stored tag POLYLINE and keeps POINT and POLYGON as they are; any
    // other type throws UnsupportedOperationException before any query runs. Rows are filtered to
    // that one tag, so DisplayIndex (POINT 3, POLYLINE 2, POLYGON 1) holds the same value on every
    // returned row, for example 2 for a LINESTRING request.
    fun  getFeatures(geometryType: GeometryType) : List<Feature> {
        val geoGsfGeometryType = when(geometryType) {
            GeometryType.POINT -> "POINT"
            GeometryType.LINESTRING -> "POLYLINE"
            GeometryType.POLYGON -> "POLYGON"
            else -> throw UnsupportedOperationException()
        }

        val results = ArrayList<Feature>()

        // The cursor is closed by use when reading ends, even if an exception is thrown.
        readableDatabase?.query(Schema.FeaturesTable.TABLE_NAME,
            arrayOf(
                Schema.FeaturesTable.COLUMN_NAME_GEOMETRY,
                Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE,
                Schema.FeaturesTable.COLUMN_NAME_COLOR,
                Schema.FeaturesTable.COLUMN_NAME_LABEL,
                "CASE(${Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE}) WHEN \"POINT\" THEN 3 WHEN \"POLYLINE\" THEN 2 WHEN \"POLYGON\" THEN 1 END as DisplayIndex"
            ),
            "${Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE} = ?", arrayOf(geoGsfGeometryType),
            "", "", "DisplayIndex")!!.use{ cursor ->

            val geometryColumn = cursor.getColumnIndex(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY)
            val geometryTypeColumn = cursor.getColumnIndex(Schema.FeaturesTable.COLUMN_NAME_GEOMETRY_TYPE)
            val colorColumn = cursor.getColumnIndex(Schema.FeaturesTable.COLUMN_NAME_COLOR)
            val labelColumn = cursor.getColumnIndex(Schema.FeaturesTable.COLUMN_NAME_LABEL)

            while (cursor.moveToNext()) {
                // Both geometry columns are NOT NULL in the schema, so these reads are asserted
                // non-null.
                val geometry = cursor.getString(geometryColumn)!!

                val geometryTypeString = cursor.getString(geometryTypeColumn)!!

                // Parse the color if there is one
                val color = if (!cursor.isNull(colorColumn)) {
                    cursor.getString(colorColumn)
                } else {
                    null
                }

                // Parse label if there is one
                val label = if (!cursor.isNull(labelColumn)) {
                    cursor.getString(labelColumn)
                } else {
                    null
                }

                results.add(Feature(geometry, geometryTypeString, color, label))
            }
        }

        return results
    }
}
