package ca.norvatro.gsfmap.geopackage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geogsf.MergedGeoGsfDatabase
import ca.norvatro.gsfmap.symbology.Symbology
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.sql.SQLException
import kotlin.math.abs
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.GeoPackageException
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.contents.Contents
import mil.nga.geopackage.contents.ContentsDataType
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.columns.GeometryColumns
import mil.nga.geopackage.features.index.FeatureIndexManager
import mil.nga.geopackage.features.index.FeatureIndexType
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.features.user.FeatureTable
import mil.nga.geopackage.features.user.FeatureTableMetadata
import mil.nga.sf.GeometryType

/**
 * All behavior lives in the companion object, so its state is process-wide and shared by every
 * caller rather than held per instance.
 */
class GeopackageManager {
    companion object {
        /**
         * Name of the working file inside the folder passed to initialize; whether this file
         * exists decides if the bundled raw copy is written.
         */
        private const val WORKING_GEOPACKAGE_FILE_NAME = "data.gpkg"
        private const val CURRENT_VERSION = 4

        /**
         * Open working GeoPackage, assigned only at the end of initialize; reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        internal lateinit var _geopackage: GeoPackage
        /**
         * Becomes true only after _geopackage and the table list are both assigned, so callers can
         * check it before using the getters below; nothing here sets it back to false.
         */
        var isInitialized: Boolean = false
            private set

        /**
         * One wrapper per feature table found in the working GeoPackage, each paired with its
         * style; the lookups below search this list.
         */
        private lateinit var GeopackageFeatureTables: List<GeopackageFeatureTable>

        /**
         * Layer names are matched against table names without regard to case by
         * getGeopackageFeatureTableByName.
         */
        const val TRACKLINE_LAYER_NAME = "TRACKLINE"

        // Data collected by GsfMap
        const val WAYPOINT_LAYER_NAME = "WAYPOINT"
        const val POLYLINE_LAYER_NAME = "LINE"
        const val POLYGON_LAYER_NAME = "POLYG"
        // Data imported from external sources
        const val OTHER_TRACKLINE_LAYER_NAME = "OTHER_TRACKLINE"
        const val OTHER_WAYPOINT_LAYER_NAME = "OTHER_WAYPOINT"
        const val OTHER_POLYLINE_LAYER_NAME = "OTHER_LINE"
        const val OTHER_POLYGON_LAYER_NAME  = "OTHER_POLYG"
        /**
         * A plain table rather than a feature table, created by schema step 4 with a composite
         * primary key of MACHINE, START_TIMESTAMP and VERTEX_INDEX, so a second row with the same
         * three values is rejected.
         */
        const val OTHER_TRACKPOINT_TABLE_NAME = "OTHER_TRACKPOINT"

        /**
         * Index-aligned with SCALES: both hold 24 entries, and getZoomLevel returns the element at
         * the index of the nearest scale.
         */
        private val ZOOM_LEVELS = arrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23)
        /**
         * Sorted from largest to smallest, each entry half of the one before it, for example
         * 7.3957190948944E07 / 2 = 3.6978595474472E07 and 35.26553675 / 2 = 17.632768375.
         */
        private val SCALES = arrayOf(
            7.3957190948944E07,
            3.6978595474472E07,
            1.8489297737236E07,
            9.244648868618E06,
            4.622324434309E06,
            2.311162217155E06,
            1.155581108577E06,
            577790.554289,
            288895.277144,
            144447.638572,
            72223.819286,
            36111.909643,
            18055.954822,
            9027.977411,
            4513.988705,
            2256.994353,
            1128.497176,
            564.248588,
            282.124294,
            141.062147,
            70.5310735,
            35.26553675,
            17.632768375,
            8.8163841875,
        )

        /**
         * Each getter runs a fresh lookup on every access instead of caching, and throws if
         * initialize has not run or the layer is missing.
         */
        val tracklogFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(TRACKLINE_LAYER_NAME)
        val waypointFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(WAYPOINT_LAYER_NAME)
        val polylineFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(POLYLINE_LAYER_NAME)
        val polygonFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(POLYGON_LAYER_NAME)

        val otherTracklineFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(OTHER_TRACKLINE_LAYER_NAME)
        val otherWaypointFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(OTHER_WAYPOINT_LAYER_NAME)
        val otherPolylineFeatureTable: GeopackageFeatureTable get() = getGeopackageFeatureTableByName(OTHER_POLYLINE_LAYER_NAME)
        val otherPolygonFeatureTable : GeopackageFeatureTable get() = getGeopackageFeatureTableByName(OTHER_POLYGON_LAYER_NAME)

        /**
         * single throws NoSuchElementException when no table matches and IllegalArgumentException
         * when several do, so two tables whose names differ only by case would break the lookup;
         * because case is ignored, "waypoint" finds a table named WAYPOINT.
         */
        private fun getGeopackageFeatureTableByName(name: String): GeopackageFeatureTable {
            return GeopackageFeatureTables.single {
                it.layerName.equals(name, true)
            }
        }

        /**
         * Opens a separate GeoPackage by path without touching the working one or the companion
         * state, and wraps the named layer with an all-null style because no style rows are read;
         * the !! fails at once if openExternal yields null.
         */
        fun openGeopackageFeatureTable(geopackagePath: String, layerName: String): GeopackageFeatureTable {
            val gp = GeoPackageFactory.openExternal(geopackagePath)!!
            val defaultGsfLayerStyle = Symbology.GsfLayerStyle(null, null, null)
            return GeopackageFeatureTable(layerName, gp, defaultGsfLayerStyle)
        }

        /**
         * Must run before any getter or _geopackage use. The order matters: the raw SQLite upgrade
         * works on the file before the library opens it, and styles are read only after the
         * table-creation helpers have inserted their GSF_LAYER_STYLES rows.
         */
        fun initialize(geopackageFolderPath: String, context: Context) {
            val geopackagePath = Paths.get(geopackageFolderPath, WORKING_GEOPACKAGE_FILE_NAME).toAbsolutePath().toString()

            // The bundled copy is written only when no file is there, so an existing working file
            // keeps its data and is only upgraded.
            if(!File(geopackagePath).exists()){
                copyRawFile(context, R.raw.data, geopackagePath)
            }

            // Mise du geopackage à jour
            updateGeopackageIfNeeded(geopackagePath)

            // The library connection is opened only after the raw SQLite handle used by
            // updateGeopackageIfNeeded has been closed by its use block.
            val gp = GeoPackageFactory.openExternal(geopackagePath)!!

            // La couche OTHER_TRACKLINE doit toujours exister dans le geopackage
            createOtherTracklineFeatureTableIfNeeded(gp, context)

            // Mise à jour de la couche waypoint
            upgradeWaypointFeatureTableIfNeeded(gp)

            // Création des couches importées qui n'existent pas encore
            createOtherWaypointFeatureTableIfNeeded(gp, context)
            createOtherPolylineFeatureTableIfNeeded(gp, context)
            createOtherPolygonFeatureTableIfNeeded(gp, context)

            // Loaded after all creation helpers, so the style rows they just inserted are included
            // in the map.
            val gsfLayerStyles = Symbology.loadGsfLayerStyles(gp, context)

            val geopackageFeatureTables = ArrayList<GeopackageFeatureTable>()
            // Every feature table needs a style keyed by its upper-cased name; a table without one
            // makes the !! lookup throw, and initialize fails before any companion state is
            // assigned.
            for (featureTableName in gp.featureTables) {
                val gsfLayerStyle = gsfLayerStyles[featureTableName!!.uppercase()]!!

                val geopackageFeatureTable = GeopackageFeatureTable(featureTableName, gp, gsfLayerStyle)
                geopackageFeatureTables.add(geopackageFeatureTable)
            }

            // Companion state is assigned only after every table has been wrapped, so a failure
            // above leaves any earlier state as it was.
            _geopackage = gp
            GeopackageFeatureTables = geopackageFeatureTables

            isInitialized = true
        }

        /**
         * Reads the stored version and applies each later step inside one transaction, stamping
         * the new version after each step. For example, stored 2 runs steps 3 and 4 and leaves
         * user_version at 4, stored 4 runs nothing, and a new file at 0 runs steps 1 through 4.
         */
        private fun updateGeopackageIfNeeded(geopackagePath: String) {
            SQLiteDatabase.openDatabase(geopackagePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                val databaseVersion = database.rawQuery("PRAGMA user_version", null).use {
                    it.moveToNext()
                    it.getInt(0)
                }

                database.beginTransaction()
                var version = databaseVersion
                // The pre-increment makes the first step databaseVersion + 1, and the bound
                // CURRENT_VERSION + 1 lets CURRENT_VERSION itself run.
                while(++version < CURRENT_VERSION + 1) {
                    updateDatabaseToVersion(database, version)
                    database.execSQL("PRAGMA user_version = $version")
                }

                // Success is marked only after the loop, so the steps and their version stamps are
                // committed together; if a step throws, this line is not reached.
                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }

        /**
         * Each branch is one schema or data step, and later steps rely on earlier ones, for
         * example step 3 fills the MACHINE column added in step 2. Keep the order, and keep
         * existing branches as they are, since each runs only on files still below its version.
         */
        private fun updateDatabaseToVersion(database: SQLiteDatabase, version: Int) {
            when (version) {
                1 -> {
                    val renderer = "{\"defaultLabel\":\"<toutes les autres valeurs>\",\"defaultSymbol\":{\"color\":[140,168,0,40],\"outline\":{\"color\":[140,168,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"field1\":\"COULEUR\",\"fieldDelimiter\":\",\",\"type\":\"uniqueValue\",\"uniqueValueInfos\":[{\"label\":\"Bleu foncé\",\"symbol\":{\"color\":[0,77,168,40],\"outline\":{\"color\":[0,77,168,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Bleu foncé\"},{\"label\":\"Bleu moyen\",\"symbol\":{\"color\":[0,197,255,40],\"outline\":{\"color\":[0,197,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Bleu moyen\"},{\"label\":\"Bleu pâle\",\"symbol\":{\"color\":[190,232,255,40],\"outline\":{\"color\":[190,232,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Bleu pâle\"},{\"label\":\"Gris foncé\",\"symbol\":{\"color\":[110,110,110,40],\"outline\":{\"color\":[110,110,110,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Gris foncé\"},{\"label\":\"Gris moyen\",\"symbol\":{\"color\":[178,178,178,40],\"outline\":{\"color\":[178,178,178,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Gris moyen\"},{\"label\":\"Gris pâle\",\"symbol\":{\"color\":[225,225,225,40],\"outline\":{\"color\":[225,225,225,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Gris pâle\"},{\"label\":\"Jaune\",\"symbol\":{\"color\":[255,255,115,40],\"outline\":{\"color\":[255,255,115,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Jaune\"},{\"label\":\"Marron\",\"symbol\":{\"color\":[137,68,68,40],\"outline\":{\"color\":[137,68,68,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Marron\"},{\"label\":\"Mauve\",\"symbol\":{\"color\":[197,0,255,40],\"outline\":{\"color\":[197,0,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Mauve\"},{\"label\":\"Noir\",\"symbol\":{\"color\":[0,0,0,40],\"outline\":{\"color\":[0,0,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Noir\"},{\"label\":\"Olive\",\"symbol\":{\"color\":[112,168,0,40],\"outline\":{\"color\":[112,168,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Olive\"},{\"label\":\"Orange brûlé\",\"symbol\":{\"color\":[255,151,0,40],\"outline\":{\"color\":[255,151,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Orange brûlé\"},{\"label\":\"Rose\",\"symbol\":{\"color\":[255,115,223,40],\"outline\":{\"color\":[255,115,223,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Rose\"},{\"label\":\"Rouge\",\"symbol\":{\"color\":[255,0,0,40],\"outline\":{\"color\":[255,0,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Rouge\"},{\"label\":\"Vert foncé\",\"symbol\":{\"color\":[0,115,76,40],\"outline\":{\"color\":[0,115,76,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Vert foncé\"},{\"label\":\"Vert forêt\",\"symbol\":{\"color\":[137,205,102,40],\"outline\":{\"color\":[137,205,102,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Vert forêt\"},{\"label\":\"Vert moyen\",\"symbol\":{\"color\":[76,230,0,40],\"outline\":{\"color\":[76,230,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Vert moyen\"},{\"label\":\"Vert pâle\",\"symbol\":{\"color\":[170,255,0,40],\"outline\":{\"color\":[170,255,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":3},\"style\":\"esriSFSSolid\",\"type\":\"esriSFS\"},\"value\":\"Vert pâle\"}]}"
                    // Replaces the stored renderer JSON for the POLYG style row; it chooses a
                    // symbol from the COULEUR attribute value, using the same codes as the Color
                    // enum.
                    database.execSQL("UPDATE GSF_LAYER_STYLES SET RENDERER=? WHERE LAYER_NAME=? ", arrayOf(renderer, "POLYG"))

                    val renderer1 = "{\"defaultLabel\":\"<all other values>\",\"defaultSymbol\":{\"color\":[140,168,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"field1\":\"COULEUR\",\"fieldDelimiter\":\", \",\"type\":\"uniqueValue\",\"uniqueValueInfos\":[{\"label\":\"Bleu foncé\",\"symbol\":{\"color\":[0,77,168,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Bleu foncé\"},{\"label\":\"Bleu moyen\",\"symbol\":{\"color\":[0,197,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Bleu moyen\"},{\"label\":\"Bleu pâle\",\"symbol\":{\"color\":[190,232,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Bleu pâle\"},{\"label\":\"Gris foncé\",\"symbol\":{\"color\":[104,104,104,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Gris foncé\"},{\"label\":\"Gris moyen\",\"symbol\":{\"color\":[178,178,178,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Gris moyen\"},{\"label\":\"Gris pâle\",\"symbol\":{\"color\":[225,225,225,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Gris pâle\"},{\"label\":\"Jaune\",\"symbol\":{\"color\":[255,255,115,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Jaune\"},{\"label\":\"Marron\",\"symbol\":{\"color\":[137,68,68,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Marron\"},{\"label\":\"Mauve\",\"symbol\":{\"color\":[197,0,255,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Mauve\"},{\"label\":\"Noir\",\"symbol\":{\"color\":[0,0,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Noir\"},{\"label\":\"Olive\",\"symbol\":{\"color\":[137,205,102,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Olive\"},{\"label\":\"Orange brûlé\",\"symbol\":{\"color\":[230,152,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Orange brûlé\"},{\"label\":\"Rose\",\"symbol\":{\"color\":[255,115,223,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Rose\"},{\"label\":\"Rouge\",\"symbol\":{\"color\":[230,0,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Rouge\"},{\"label\":\"Vert foncé\",\"symbol\":{\"color\":[0,115,76,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Vert foncé\"},{\"label\":\"Vert forêt\",\"symbol\":{\"color\":[137,205,102,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Vert forêt\"},{\"label\":\"Vert moyen\",\"symbol\":{\"color\":[76,230,0,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Vert moyen\"},{\"label\":\"Vert pâle\",\"symbol\":{\"color\":[163,255,115,255],\"style\":\"esriSLSSolid\",\"type\":\"esriSLS\",\"width\":4},\"value\":\"Vert pâle\"}]}"
                    // The same kind of replacement for the LINE style row, with line symbols in
                    // place of fill symbols.
                    database.execSQL("UPDATE GSF_LAYER_STYLES SET RENDERER=? WHERE LAYER_NAME=? ", arrayOf(renderer1, "LINE"))
                }
                2 -> {
                    // ALTER TABLE ADD COLUMN fails if MACHINE already exists; the version check
                    // keeps this step to a single run per file.
                    database.execSQL("ALTER TABLE TRACKLINE ADD COLUMN MACHINE TEXT")
                }
                3 -> {
                    val machineName = TracklogManager.machineName
                    // Back-fills only rows whose MACHINE is null or empty, using the current
                    // machine name, so values already set are kept.
                    database.execSQL("UPDATE TRACKLINE SET MACHINE=? WHERE MACHINE IS NULL OR MACHINE = ''", arrayOf<Any?>(machineName))
                }
                4 -> {
                    // IF NOT EXISTS makes this step harmless on a file that already has the table.
                    database.execSQL("""CREATE TABLE IF NOT EXISTS "$OTHER_TRACKPOINT_TABLE_NAME" ("MACHINE" TEXT NOT NULL, "START_TIMESTAMP" INTEGER NOT NULL, "VERTEX_INDEX" INTEGER NOT NULL, "LATITUDE" REAL NOT NULL, "LONGITUDE" REAL NOT NULL, "COLOR" TEXT NOT NULL, PRIMARY KEY("MACHINE","START_TIMESTAMP","VERTEX_INDEX"));""")
                }
            }
        }

        /**
         * Runs on every start rather than through the version steps, adding the Operator column to
         * WAYPOINT only when it is absent; the name check is case-sensitive.
         */
        private fun upgradeWaypointFeatureTableIfNeeded(geopackage: GeoPackage) {
            val waypointFeatureDao = geopackage.getFeatureDao(WAYPOINT_LAYER_NAME)
            val existingColumns = waypointFeatureDao.columnNames
            if (!existingColumns.contains("Operator")) {
                val operatorAttribute = FeatureColumn.createColumn("Operator", GeoPackageDataType.TEXT)
                waypointFeatureDao.addColumn(operatorAttribute)
            }
        }

        /**
         * An existing table whose table-level constraints are non-empty is dropped, data included,
         * and rebuilt with the columns below; a table with no table constraints is kept as it is.
         * Unlike the other imported layers, nothing is copied into this one after creation.
         */
        private fun createOtherTracklineFeatureTableIfNeeded(geopackage: GeoPackage, context: Context) {
            if (geopackage.featureTables.contains(OTHER_TRACKLINE_LAYER_NAME)) {
                val featureDao = geopackage.getFeatureDao(OTHER_TRACKLINE_LAYER_NAME)
                if (featureDao.table.constraints.has()) {
                    geopackage.deleteTable(OTHER_TRACKLINE_LAYER_NAME)
                } else {
                    return  // la table existe déjà
                }
            }

            // Colonnes attributaires
            val featureColumns = listOf(
                FeatureColumn.createColumn("MACHINE", GeoPackageDataType.TEXT, true),

                FeatureColumn.createColumn("START_TIMESTAMP", GeoPackageDataType.DATETIME, true),
                FeatureColumn.createColumn("END_TIMESTAMP", GeoPackageDataType.DATETIME, true),

                FeatureColumn.createColumn("COLOR", GeoPackageDataType.TEXT, true)
            )

            // Symbologie
            val rendererJson = context.resources.openRawResource(R.raw.other_trackline_renderer).bufferedReader().use {
                it.readText()
            }

            // All four attribute columns are created NOT NULL, so rows written to this layer must
            // supply MACHINE, both timestamps and COLOR.
            createFeatureTable(
                geopackage,
                context,
                OTHER_TRACKLINE_LAYER_NAME,
                GeometryType.LINESTRING,
                featureColumns,
                rendererJson
            )
        }

        /**
         * Creates the table and seeds it from the merged GeoGsf database only when the table is
         * missing, so the copy happens once per working file and later changes in that source are
         * not picked up here.
         */
        private fun createOtherWaypointFeatureTableIfNeeded(geopackage: GeoPackage, context: Context) {
            if (geopackage.featureTables.contains(OTHER_WAYPOINT_LAYER_NAME)) return  // la table existe déjà

            // Colonnes attributaires
            val featureColumns = listOf(
                FeatureColumn.createColumn("TimeStamp", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Label", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Cmt", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("COULEUR", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Map", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Sat", GeoPackageDataType.INTEGER),
                FeatureColumn.createColumn("Pdop", GeoPackageDataType.REAL),
                FeatureColumn.createColumn("X_COORD", GeoPackageDataType.REAL),
                FeatureColumn.createColumn("Y_COORD", GeoPackageDataType.REAL),
                FeatureColumn.createColumn("Z_COORD", GeoPackageDataType.REAL),
                FeatureColumn.createColumn("Operator", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Device", GeoPackageDataType.TEXT)
            )

            // Symbologie
            val rendererJson = context.resources.openRawResource(R.raw.other_waypoint_renderer).bufferedReader().use {
                it.readText()
            }
            // The label JSON goes into the LABEL column of the style row; the trackline layer is
            // created without one.
            val labelJson = context.resources.openRawResource(R.raw.other_waypoint_label).bufferedReader().use {
                it.readText()
            }

            createFeatureTable(
                geopackage,
                context,
                OTHER_WAYPOINT_LAYER_NAME,
                GeometryType.POINT,
                featureColumns,
                rendererJson,
                labelJson
            )

            // A temporary wrapper with an all-null style, used only to write rows; the styled
            // wrapper for this table is built later in initialize.
            val defaultGsfLayerStyle = Symbology.GsfLayerStyle(null, null, null)
            val geopackageFeatureTable = GeopackageFeatureTable(OTHER_WAYPOINT_LAYER_NAME, geopackage, defaultGsfLayerStyle)


            // Copie des points de la base GeoGsf fusionnée
            MergedGeoGsfDatabase.getInstance(context, GeoGsfManager.mergedGeoGsfDatabasePath).use {
                // Only point features are read, and each GeoJSON geometry is parsed with !!, so
                // one unparsable geometry throws and stops the seeding.
                val features = it.getFeatures(GeometryType.POINT).map { geoFeature ->
                    val geometry = Geometry.fromGeoJSON(geoFeature.geometryType, geoFeature.geometry)!!
                    // Only Label and COULEUR are copied; the other attribute columns stay null.
                    val attributes = mutableMapOf<String, Any?>(
                        "Label" to  geoFeature.label,
                        "COULEUR" to geoFeature.color)

                    GeopackageFeature(geometry, attributes, geopackageFeatureTable)
                }

                // Every feature is mapped first and then added in one call, so if parsing throws
                // partway, none of them are written.
                geopackageFeatureTable.addFeatures(features)
            }
        }

        /**
         * The same create-then-seed pattern as the waypoint layer, with line geometry and without
         * the Sat, Pdop or coordinate columns.
         */
        private fun createOtherPolylineFeatureTableIfNeeded(geopackage: GeoPackage, context: Context) {
            if (geopackage.featureTables.contains(OTHER_POLYLINE_LAYER_NAME)) return  // la table existe déjà

            // Colonnes attributaires
            val featureColumns = listOf(
                FeatureColumn.createColumn("TimeStamp", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Label", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Cmt", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("COULEUR", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Map", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Operator", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Device", GeoPackageDataType.TEXT)
            )

            // Symbologie
            val rendererJson = context.resources.openRawResource(R.raw.other_polyline_renderer).bufferedReader().use {
                it.readText()
            }
            val labelJson = context.resources.openRawResource(R.raw.other_polyline_label).bufferedReader().use {
                it.readText()
            }

            createFeatureTable(
                geopackage,
                context,
                OTHER_POLYLINE_LAYER_NAME,
                GeometryType.LINESTRING,
                featureColumns,
                rendererJson,
                labelJson
            )

            val defaultGsfLayerStyle = Symbology.GsfLayerStyle(null, null, null)
            val geopackageFeatureTable = GeopackageFeatureTable(OTHER_POLYLINE_LAYER_NAME, geopackage, defaultGsfLayerStyle)

            // Copie des polylignes de la base GeoGsf fusionnée
            MergedGeoGsfDatabase.getInstance(context, GeoGsfManager.mergedGeoGsfDatabasePath).use {
                // Reads LINESTRING features, matching the geometry type given to
                // createFeatureTable above.
                val features = it.getFeatures(GeometryType.LINESTRING).map { geoFeature ->
                    val geometry = Geometry.fromGeoJSON(geoFeature.geometryType, geoFeature.geometry)!!
                    val attributes = mutableMapOf<String, Any?>(
                        "Label" to  geoFeature.label,
                        "COULEUR" to geoFeature.color)

                    GeopackageFeature(geometry, attributes, geopackageFeatureTable)
                }

                geopackageFeatureTable.addFeatures(features)
            }
        }

        /**
         * The same pattern again for polygons; its column set matches the polyline layer.
         */
        private fun createOtherPolygonFeatureTableIfNeeded(geopackage: GeoPackage, context: Context) {
            if (geopackage.featureTables.contains(OTHER_POLYGON_LAYER_NAME)) return  // la table existe déjà

            // Colonnes attributaires
            val featureColumns = listOf(
                FeatureColumn.createColumn("TimeStamp", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Label", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Cmt", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("COULEUR", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Map", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Operator", GeoPackageDataType.TEXT),
                FeatureColumn.createColumn("Device", GeoPackageDataType.TEXT)
            )

            // Symbologie
            val rendererJson = context.resources.openRawResource(R.raw.other_polygon_renderer).bufferedReader().use {
                it.readText()
            }

            val labelJson = context.resources.openRawResource(R.raw.other_polygon_label).bufferedReader().use {
                it.readText()
            }

            createFeatureTable(
                geopackage,
                context,
                OTHER_POLYGON_LAYER_NAME,
                GeometryType.POLYGON,
                featureColumns,
                rendererJson,
                labelJson
            )

            val defaultGsfLayerStyle = Symbology.GsfLayerStyle(null, null, null)
            val geopackageFeatureTable = GeopackageFeatureTable(OTHER_POLYGON_LAYER_NAME, geopackage, defaultGsfLayerStyle)

            // Copie des polygones de la base GeoGsf fusionnée
            MergedGeoGsfDatabase.getInstance(context, GeoGsfManager.mergedGeoGsfDatabasePath).use {
                // Reads POLYGON features only, matching this table's geometry type.
                val features = it.getFeatures(GeometryType.POLYGON).map { geoFeature ->
                    val geometry = Geometry.fromGeoJSON(geoFeature.geometryType, geoFeature.geometry)!!
                    val attributes = mutableMapOf<String, Any?>(
                        "Label" to geoFeature.label,
                        "COULEUR" to geoFeature.color
                    )

                    GeopackageFeature(geometry, attributes, geopackageFeatureTable)
                }

                geopackageFeatureTable.addFeatures(features)
            }
        }

        /**
         * Builds a feature table step by step: geometry column metadata, the table, its
         * gpkg_contents row and gpkg_geometry_columns row, then a feature index and finally a
         * style row. The table and its metadata rows are handled as a unit, so on failure the
         * table is dropped before the error propagates; the index and style steps come afterwards
         * and are not undone.
         */
        private fun createFeatureTable(geopackage: GeoPackage, context: Context, tableName: String, geometryType: GeometryType, featureColumns: List<FeatureColumn>, rendererJson: String, labelJson: String? = null) {
            val geometryColumns = GeometryColumns()
            geometryColumns.columnName = "GEOM"
            geometryColumns.geometryType = geometryType
            // The SRS id comes from the Web Mercator projection code in Geometry, and the extent
            // is the world Web Mercator box, so features are expected in that projection.
            geometryColumns.srsId = Geometry.webMercatorProjection.code.toLong()

            // UID becomes the primary key column and GEOM the geometry column.
            val metadata = FeatureTableMetadata(geometryColumns, "UID", featureColumns, BoundingBox.worldWebMercator())
            metadata.tableName = tableName

            var srs = geometryColumns.srs
            // A newly built GeometryColumns carries no SRS object, so it is looked up by id in the
            // existing gpkg_spatial_ref_sys table; no SRS row is inserted here, and if none has
            // that id, srs stays null.
            if(srs == null){
                // Use existing SRS
                srs = geopackage.spatialReferenceSystemDao.queryForId(
                    geometryColumns.srsId
                )
                geometryColumns.srs = srs
            }

            // Makes sure gpkg_geometry_columns exists before a row is added to it below.
            geopackage.createGeometryColumnsTable()

            // Create the feature table
            val table = FeatureTable(
                metadata.tableName,
                metadata.columnName,
                metadata.buildColumns()
            )
            // The table is created before its metadata so the catch blocks below have a table to
            // drop.
            geopackage.createFeatureTable(table)

            try {
                // Add GeoPackage contents row
                val contents = Contents()
                contents.tableName = metadata.tableName
                contents.setDataTypeName(
                    metadata.dataType,
                    ContentsDataType.FEATURES
                )
                contents.identifier = metadata.identifier
                contents.description = metadata.description
                // The contents extent copies the bounding box, with the longitude bounds as X and
                // the latitude bounds as Y.
                metadata.boundingBox?.let {
                    contents.minX = it.minLongitude
                    contents.minY = it.minLatitude
                    contents.maxX = it.maxLongitude
                    contents.maxY = it.maxLatitude
                }

                contents.srs = srs
                geopackage.contentsDao.create(contents)

                // Link the contents to the feature table
                table.contents = contents

                // Create the geometry columns
                geometryColumns.contents = contents
                geopackage.geometryColumnsDao.create(geometryColumns)
            } catch (e: java.lang.RuntimeException) {
                geopackage.deleteTableQuietly(tableName)
                throw e
            } catch (e: SQLException) {
                geopackage.deleteTableQuietly(tableName)
                throw GeoPackageException(
                    "Failed to create table and metadata: $tableName",
                    e
                )
            }

            // Indexation
            val indexManager = FeatureIndexManager(context, geopackage, tableName)
            // The index is stored inside the GeoPackage file itself, and queries are told to
            // prefer that location.
            indexManager.setIndexLocation(FeatureIndexType.GEOPACKAGE)
            indexManager.prioritizeQueryLocation(FeatureIndexType.GEOPACKAGE)
            if (!indexManager.isIndexed()) {
                // index(true) forces indexing; a newly created table has no rows to index yet.
                indexManager.index(true)
            }
            // Releases the index manager once indexing is done.
            indexManager.close()

            val values = ContentValues()
            values.put("LAYER_NAME", tableName)
            values.put("RENDERER", rendererJson)
            values.put("MIN_SCALE", 0)
            values.put("MAX_SCALE", 0)
            if (labelJson != null) values.put("LABEL", labelJson)
            // The style row is written straight into GSF_LAYER_STYLES through the raw database,
            // where Symbology.loadGsfLayerStyles in initialize finds it under this layer name.
            geopackage.connection.db.insert("GSF_LAYER_STYLES", "", values)
        }

        /**
         * Streams a raw resource to the path in 1024-byte chunks, creating or overwriting the
         * file; both streams are closed by use, even on error.
         */
        private fun copyRawFile(context: Context, rawFileID: Int, outputPath: String) {
            val outFile = File(outputPath)
            context.resources.openRawResource(rawFileID).use { copyStream ->
                FileOutputStream(outFile).use { output ->
                    val buffer = ByteArray(1024)
                    var read: Int
                    // also stores each count before the test, and read returns -1 at end of
                    // stream, which ends the loop.
                    while (copyStream.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                    }
                }
            }
        }

        /**
         * Picks the SCALES entry with the smallest absolute difference and returns the zoom level
         * at the same index. For example, 600.0 is 35.75 from 564.248588 and 528.5 from
         * 1128.497176, which gives index 17 and zoom 17. Scales above the first entry map to 0 and
         * those below the last to 23, and a tie goes to the larger scale because minByOrNull keeps
         * the first minimum.
         */
        fun getZoomLevel(scale: Double): Int {
            val nearestScale = SCALES.minByOrNull { abs(it - scale) }!!
            // indexOf finds the same position because SCALES holds no duplicate values.
            val idx = SCALES.indexOf(nearestScale)
            return ZOOM_LEVELS[idx]
        }

        /**
         * Every column except the geometry column is included, so the primary key column appears
         * too; the map keeps columnNames order and is mutable so callers can edit it.
         */
        fun getAttributes(featureRow: FeatureRow): MutableMap<String, Any?> =
            featureRow.columnNames.filterNot { it == featureRow.geometryColumnName }
                .associateWith { featureRow.getValue(it) }.toMutableMap()
    }

    /**
     * Codes match the COULEUR values used by the unique-value renderers, and hex strings are
     * upper-case with a leading #.
     */
    enum class Color(val code: String, val hex: String) {
        DEFAULT("default","#8CA800"),
        BLEU_FONCE("Bleu foncé","#004DA8"),
        BLEU_MOYEN("Bleu moyen","#00C5FF"),
        BLEU_PALE("Bleu pâle","#BEE8FF"),
        GRIS_FONCE("Gris foncé","#686868"),
        GRIS_MOYEN("Gris moyen","#B2B2B2"),
        GRIS_PALE("Gris pâle","#E1E1E1"),
        JAUNE("Jaune","#FFFF73"),
        MARRON("Marron","#894444"),
        MAUVE("Mauve","#C500FF"),
        NOIR("Noir","#000000"),
        OLIVE("Olive","#89CD66"),
        ORANGE_BRULE("Orange brûlé","#E69800"),
        ROSE("Rose","#FF73DF"),
        ROUGE("Rouge","#E60000"),
        VERT_FONCE("Vert foncé","#00734C"),
        VERT_FORET("Vert forêt","#89CD66"),
        VERT_MOYEN("Vert moyen","#4CE600"),
        VERT_PALE("Vert pâle","#D3FFBE"),
        ;

        companion object {
            /**
             * Exact match on code, sensitive to case and accents, returning null when nothing
             * matches; "bleu foncé" with a lower-case b, for example, finds nothing.
             */
            fun fromCode(code: String) =
                entries.find { it.code == code }

            /**
             * Exact string match, so a lower-case "#8ca800" finds nothing; when two entries share
             * a hex, find returns the first, so "#89CD66" gives OLIVE rather than VERT_FORET.
             */
            fun fromHex(hex: String) =
                entries.find { it.hex == hex }
        }
    }
}
