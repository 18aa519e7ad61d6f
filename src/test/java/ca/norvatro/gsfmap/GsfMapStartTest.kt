package ca.norvatro.gsfmap

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.StorageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GsfMapStartTest {
    @Test
    fun appStartCreatesMigratedDataGpkgWithStyledLayers() {
        AppLauncher.start()

        assertTrue(GsfMap.isInitialized && GeopackageManager.isInitialized)
        val gpkg = File(StorageManager.mapPath, "data.gpkg")
        assertTrue(gpkg.exists())
        SQLiteDatabase.openDatabase(gpkg.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            fun strings(sql: String) = db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
            assertEquals(setOf("4"), strings("PRAGMA user_version"))
            val layers = setOf("TRACKLINE", "WAYPOINT", "LINE", "POLYG", "OTHER_TRACKLINE", "OTHER_WAYPOINT", "OTHER_LINE", "OTHER_POLYG")
            assertEquals(layers, strings("SELECT table_name FROM gpkg_contents WHERE data_type = 'features'").map { it.uppercase() }.toSet())
            assertTrue(strings("SELECT UPPER(LAYER_NAME) FROM GSF_LAYER_STYLES").containsAll(layers))
            assertTrue(strings("SELECT name FROM sqlite_master").contains("OTHER_TRACKPOINT"))
            assertTrue(strings("SELECT name FROM pragma_table_info('TRACKLINE')").contains("MACHINE"))
            assertTrue(strings("SELECT name FROM pragma_table_info('WAYPOINT')").contains("Operator"))
        }
        // every stored renderer and label parses (a bad one is logged and replaced by the default)
        assertTrue(ShadowLog.getLogsForTag("GeopackageSymbology").isEmpty())
        assertEquals("OTHER_POLYG", GeopackageManager.otherPolygonFeatureTable.layerName.uppercase())
    }
}
