package ca.norvatro.gsfmap.tracklog

import android.location.Location
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfNavPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class OtherMachinesTracklogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    @Before
    fun settings() = Settings.initialize(app)

    /** Opens (from the seed data.gpkg) the working geopackage of a device named [machine]. */
    private fun openDevice(machine: String): String {
        val folder = Files.createTempDirectory("gpkg-$machine").toFile()
        TracklogManager.machineName = machine
        GeopackageManager.initialize(folder.path, app)
        return File(folder, "data.gpkg").path
    }

    /** The device records its own tracklog by walking north, 11 m a fix, 10 s apart. */
    private fun walk(fixes: Int) {
        TracklogManager.useTracklog = true
        repeat(fixes) { i ->
            TracklogManager.addPoint(Location("gps").apply {
                latitude = 46.8 + i * 0.0001; longitude = -71.2; time = now - 600_000 + i * 10_000L
            })
        }
        TracklogManager.initialize()
    }

    /** Another machine's points as received (GsfNav), stored as that machine's tracklines. */
    private fun receiveFrom(machine: String, longitude: Double, start: Long = now - 300_000) =
        OtherMachinesTracklogManager.importGsfNavPoints((0 until 5).map { i ->
            GsfNavPoint(machine, GeopackageManager.Color.BLEU_FONCE.code, 46.8 + i * 0.0001, longitude, start + i * 10_000L)
        })

    private fun otherLinesByMachine(): Map<String, Int> =
        GeopackageManager.otherTracklineFeatureTable.featureDao.db
            .rawQuery("SELECT MACHINE, COUNT(*) FROM OTHER_TRACKLINE GROUP BY MACHINE", arrayOf()).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toMap()
            }

    @Test
    fun importingAnotherDevicesGeopackageAddsItsTracklogToTheLocalLines() {
        // device B: its own tracklog
        val deviceB = openDevice("B")
        walk(6)

        // this device already shows machine C
        openDevice("L")
        receiveFrom("C", -71.1)

        runBlocking { OtherMachinesTracklogManager.importGeopackage(deviceB) }
        assertEquals(mapOf("B" to 1, "C" to 1), otherLinesByMachine())
    }

    @Test
    fun deletingMachineDataBeforeADateRemovesOnlyOlderLines() {
        openDevice("L")
        receiveFrom("C", -71.1, start = now - 10 * 86_400_000L)
        receiveFrom("D", -71.3)
        val fiveDaysAgo = LocalDateTime.now().minusDays(5)

        assertEquals(1, OtherMachinesTracklogManager.getTrackCountBeforeDate(fiveDaysAgo))
        assertEquals(1, OtherMachinesTracklogManager.removeTracksBeforeDate(fiveDaysAgo))
        assertEquals(mapOf("D" to 1), otherLinesByMachine())
    }

    @Test
    fun aMachineStartingWhereAnotherEndedKeepsItsFirstPoint() {
        openDevice("L")
        val color = GeopackageManager.Color.BLEU_FONCE.code
        // C walks north; D starts on C's last fix and walks on
        OtherMachinesTracklogManager.importGsfNavPoints(
            (0 until 3).map { GsfNavPoint("C", color, 46.8 + it * 0.0001, -71.1, now - 60_000 + it * 10_000L) } +
                (2 until 4).map { GsfNavPoint("D", color, 46.8 + it * 0.0001, -71.1, now - 30_000 + it * 10_000L) })
        assertEquals(mapOf("C" to 1, "D" to 1), otherLinesByMachine())
    }
}
