/*
 * Wraps one feature table of a GeoPackage so features can be read, added, edited and deleted, and
 * keeps the table's spatial index and its contents entry in step with each change. Every write
 * runs in one transaction on the feature DAO, commits or rolls back, then stamps the table's
 * lastChange and finally updates the index. Spatial reads go through the index with a web mercator
 * box, then keep only the features whose geometry, converted to WGS84, really intersects the
 * requested box. Other reads query the DAO directly and also return geometries converted from web
 * mercator to WGS84. The constructor builds the index when the table has none, so later index
 * queries depend on it.
 */
package ca.norvatro.gsfmap.geopackage

import android.content.Context
import ca.norvatro.gsfmap.Geometry.Companion.intersects
import ca.norvatro.gsfmap.Geometry.Companion.webMercatorToWgs84
import ca.norvatro.gsfmap.Geometry.Companion.wgs84ToWebMercator
import ca.norvatro.gsfmap.IFeatureDataSource
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.symbology.Symbology
import java.util.Date
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.Geometry

/**
 * layerName must name a feature table in geopackage, because both properties below open a DAO for
 * it as soon as the object is built.
 */
class GeopackageFeatureTable internal constructor(
        val layerName: String,
        internal val geopackage: GeoPackage,
        internal val layerStyle: Symbology.GsfLayerStyle
) : IFeatureDataSource {

    // For indexing features.
    internal val featureTableIndex = FeatureTableIndex(geopackage, geopackage.getFeatureDao(layerName))
    /**
     * This is a second DAO for the same table, separate from the one handed to the index, and
     * every read and write in this class goes through it.
     */
    internal val featureDao = geopackage.getFeatureDao(layerName)

    /**
     * Narrows the table's spatial reference id to Int.
     */
    val wkid: Int
        get() = featureDao.srsId.toInt()

    val objectIDField: String
        get() = featureDao.idColumnName

    data class Attribute(
            val fieldType: FieldType,
            var value: Any?
    )

    /**
     * Collapses the GeoPackage column types into four kinds. For example, MEDIUMINT maps to
     * INTEGER and DATE maps to DATETIME, and any type not listed throws.
     */
    enum class FieldType {
        TEXT, DOUBLE, INTEGER, DATETIME;

        companion object {

            /**
             * getAttributes calls this for every non-key, non-geometry column, so one column of an
             * unlisted type makes that call throw UnsupportedOperationException.
             */
            internal fun fromColumnType(type: GeoPackageDataType) =
                    when (type) {
                        GeoPackageDataType.TEXT -> TEXT

                        GeoPackageDataType.DOUBLE -> DOUBLE
                        GeoPackageDataType.REAL -> DOUBLE
                        GeoPackageDataType.FLOAT -> DOUBLE

                        GeoPackageDataType.INTEGER -> INTEGER
                        GeoPackageDataType.MEDIUMINT -> INTEGER
                        GeoPackageDataType.SMALLINT -> INTEGER
                        GeoPackageDataType.TINYINT -> INTEGER
                        GeoPackageDataType.INT -> INTEGER

                        GeoPackageDataType.DATETIME -> DATETIME
                        GeoPackageDataType.DATE -> DATETIME

                        else -> throw UnsupportedOperationException("$type")
                    }
        }
    }

    init {
        // Passing true forces a full build. This only runs when no index exists yet, so the first
        // table opened pays the whole indexing cost here.
        if (!featureTableIndex.isIndexed) featureTableIndex.index(true)
    }

    /**
     * The attributes are copied into a mutable map, and the feature is built without a row, so
     * nothing is stored until it is passed to addFeature(s).
     */
    fun createFeature(geometry: Geometry, attributes: Map<String, Any?>) = GeopackageFeature(
            geometry, attributes.toMutableMap(), this)

    fun addFeature(feature: GeopackageFeature) = addFeatures(listOf(feature))

    fun addFeatures(features: Iterable<GeopackageFeature>) = addFeatures(features.asSequence())

    /**
     * All inserts share one transaction. On any exception it is rolled back and the exception is
     * rethrown, so neither the contents timestamp nor the index is touched.
     */
    fun addFeatures(features: Sequence<GeopackageFeature>) {
        featureDao.beginTransaction()
        val newFeatureRows = mutableListOf<FeatureRow>()
        try {
            features.forEach {
                val row = featureDao.newRow()
                val geometry = GeoPackageGeometryData.create(it.geometry)

                row.geometry = geometry

                it.attributes.forEach { (name, value) ->
                    row.setValue(name, value)
                }

                val rowPK = featureDao.insert(row.toContentValues(false))
                // A key of -1 marks an insert that failed without throwing. That row is skipped
                // without an error, and the transaction still commits.
                if (rowPK != -1L) {
                    // Store the generated primary key in the row
                    val rowPkCol = row.pkColumnIndex
                    // The generated key is written back into the row's values so the in-memory row
                    // matches the stored one.
                    if (rowPkCol >= 0) row.values[rowPkCol] = rowPK

                    newFeatureRows.add(row)
                }
            }
            featureDao.endTransaction(true)
        } catch (ex: Exception) {
            featureDao.endTransaction(false)
            throw ex
        }

        // This runs only after the commit, and the index rebuild that follows covers the whole
        // table, not just the new rows.
        updateContentsDao()

        // Rebuild the index so that it includes the new rows
        featureTableIndex.index(true)
    }

    internal fun updateFeature(feature: GeopackageFeature) = updateFeatures(listOf(feature))

    // All updates are done in a single transaction
    internal fun updateFeatures(features: List<GeopackageFeature>) {

        featureDao.beginTransaction()
        try {
            // featureRow must be non-null, meaning the feature came from a query. For a feature
            // from createFeature the !! throws inside the try, which rolls back every update in
            // the batch.
            features.forEach { feature ->
                feature.attributes.forEach { (name, value) ->
                    val primaryKeyAndGeometryFields = arrayOf(
                        feature.featureRow!!.columns.pkColumnName,
                        feature.featureRow!!.columns.geometryColumnName
                    )

                    // Prevent attribute map updates that would modify any <pk> and <geometry> columns
                    if (name in primaryKeyAndGeometryFields) return@forEach

                    feature.featureRow!!.setValue(name, value)
                }

                // The whole row is written back, including any columns changed outside the
                // attribute map.
                featureDao.update(feature.featureRow)
            }

            featureDao.endTransaction(true)
        } catch (ex: Exception) {
            featureDao.endTransaction(false)
            throw ex
        }

        updateContentsDao()

        // Re-index the updated rows
        features.forEach {
            // Only the changed rows are re-indexed here, unlike addFeatures, which rebuilds the
            // full index.
            featureTableIndex.index(it.featureRow!!)
        }
    }

    internal fun deleteFeature(feature: GeopackageFeature) = deleteFeatures(listOf(feature))

    internal fun deleteFeatures(features: List<GeopackageFeature>) {

        // Each feature needs a stored row, because only its id is kept.
        deleteFeatures(features.map { feature ->
            feature.featureRow!!.id
        })
    }

    /**
     * ids is iterated twice, once inside the transaction and once to clear index entries, so it
     * must be an Iterable that can be walked again.
     */
    internal fun deleteFeatures(ids: Iterable<Long>) {
        featureDao.beginTransaction()
        try {
            ids.forEach { featureDao.deleteById(it) }

            featureDao.endTransaction(true)
        } catch (ex: Exception) {
            featureDao.endTransaction(false)
            throw ex
        }

        // Index entries are removed only after the delete commits, and the index's lastIndexed
        // time then becomes the table's lastChange instead of the current time.
        ids.forEach { featureTableIndex.deleteIndex(it) }
        val lastIndexed = featureTableIndex.lastIndexed

        // Update the lastChange timestamp
        updateContentsDao(lastIndexed)
    }

    /**
     * deleteAll runs in its own transaction, and the forced rebuild afterwards leaves an empty
     * index.
     */
    fun deleteAllFeatures() {
        featureDao.beginTransaction()
        try {
            featureDao.deleteAll()

            featureDao.endTransaction(true)
        } catch (ex: Exception) {
            featureDao.endTransaction(false)
            throw ex
        }

        updateContentsDao()

        // Rebuild the index after removing all rows
        featureTableIndex.index(true)
    }

    /**
     * Sets lastChange on the table's contents entry, defaulting to now, and saves it through the
     * GeoPackage's contents DAO.
     */
    internal fun updateContentsDao(date: Date = Date()) {
        val contentsDao = geopackage.contentsDao

        featureDao.contents.lastChange = date
        contentsDao.update(featureDao.contents)
    }

    /**
     * The zoom level, tile size and layer filter are ignored, so only the box affects the result.
     */
    override fun getFeatures(wgs84BoundingBox: BoundingBox, zoomLevel: Byte, tileSize: Int,
                             layerNameFilter: List<String>?) = getFeatures(wgs84BoundingBox)

    // The index is queried in web mercator; the returned features are in WGS84.
    fun getFeatures(wgs84BoundingBox: BoundingBox): List<GeopackageFeature> {

        // The index match is coarse, so each hit is converted to WGS84 and tested against the box.
        // The conversion runs again in the map step, and toList reads the cursor to its end before
        // the finally block closes it.
        val cursor = featureTableIndex.queryFeatures(wgs84ToWebMercator(wgs84BoundingBox))

        try {
            // Keep only the features that intersect the bounding box
            return cursor.asSequence()
                    .filter { intersects(webMercatorToWgs84(it.geometry.geometry), wgs84BoundingBox) }
                    .toList()
                    .map {
                        GeopackageFeature(
                                webMercatorToWgs84(it.geometry.geometry),
                                GeopackageManager.getAttributes(it),
                                this@GeopackageFeatureTable,
                                it
                        )
                    }
        } finally {
            cursor.close()
        }
    }

    /**
     * Each access queries every row without using the index and builds fresh feature objects.
     */
    val features: List<GeopackageFeature>
        get() {

        return featureDao.query().use { cur ->
            cur.toList().map {
                GeopackageFeature(
                        webMercatorToWgs84(it.geometry.geometry),
                        GeopackageManager.getAttributes(it),
                        this@GeopackageFeatureTable,
                        it
                )
            }
        }
    }

    /**
     * The string is handed unchanged to featureDao.query, and the cursor is closed by use even if
     * a conversion throws.
     */
    fun getFeatures(query: String): List<GeopackageFeature> {

        return featureDao.query(query).use { cur ->
            cur.toList().map {
                GeopackageFeature(
                        webMercatorToWgs84(it.geometry.geometry),
                        GeopackageManager.getAttributes(it),
                        this@GeopackageFeatureTable,
                        it
                )
            }
        }
    }

    /**
     * The same as the overload above, except that arguments are bound to the placeholders in
     * query.
     */
    fun getFeatures(query: String, arguments: Array<String>): List<GeopackageFeature> {

        return featureDao.query(query, arguments).use { cur ->
            cur.toList().map {
                GeopackageFeature(
                        webMercatorToWgs84(it.geometry.geometry),
                        GeopackageManager.getAttributes(it),
                        this@GeopackageFeatureTable,
                        it
                )
            }
        }
    }

    /**
     * query is pasted as raw SQL after WHERE, so only its placeholders are bound from arguments.
     * The result holds the id column of each matching row.
     */
    fun getFeatureIDs(query: String, arguments: Array<String>): List<Long> =
            featureDao.querySingleColumnTypedResults(
                    "SELECT ${featureDao.idColumnName} FROM ${featureDao.tableName} WHERE $query",
                    arguments)

    /**
     * Builds the table schema as name-to-type entries with null values. The geometry and primary
     * key columns are left out, and unsupported column types throw.
     */
    fun getAttributes(): Map<String, Attribute> =
            featureDao.columns
                .filter { !it.isGeometry && !it.isPrimaryKey }
                .associate { col -> col.name to Attribute(
                    FieldType.fromColumnType(col.dataType),
                    null
                ) }

    /**
     * These are fixed attribute name strings, matched exactly as written.
     */
    companion object {

        const val X_COORD_ATTRIBUTE = "X_Coord"
        const val Y_COORD_ATTRIBUTE = "Y_Coord"
        const val Z_COORD_ATTRIBUTE = "Z_Coord"
        const val TIMESTAMP_ATTRIBUTE = "TimeStamp"
        const val LABEL_ATTRIBUTE = "Label"
        const val COLOR_ATTRIBUTE = "COULEUR"
        const val OPERATOR_ATTRIBUTE = "Operator"
        const val MAP_ATTRIBUTE = "Map"
        const val CMT_ATTRIBUTE = "Cmt"
        const val SAT_ATTRIBUTE = "Sat"
        const val PDOP_ATTRIBUTE = "Pdop"
    }

    /**
     * Hands this table to GeoGsfManager for export to outputPath. If progressCallback is given, it
     * receives percent-done values from that export.
     */
    suspend fun exportToGeoGSF(context: Context,
                               outputPath: String,
                               progressCallback: (suspend (percentDone: Int) -> Unit)? = null) =
            GeoGsfManager.exportGeopackageFeatureTable(context, this, outputPath, progressCallback)
}
