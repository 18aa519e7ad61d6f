/*
 * Runs the transfer tab's LAN exchanges against a GsfNavPc object driven from the test: sending
 * export files, receiving files and importing them, a one-line message, and a PC that never
 * replies. Each test first tells pc what to do (giveFiles, takeFiles, takeMessage or nothing) and
 * opens a screen through transferTab and openFromTransferTab. joinPcWifi then answers the Wi-Fi
 * chooser and plays the system's part in joining the network. waitUntil polls a condition while
 * running main-thread work, because the transfers run on other threads. After each test,
 * endTransfers stops pc and joins the threads the test started.
 */
package ca.norvatro.gsfmobile.transfer.Windows

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.standin.GsfNavPc
import ca.norvatro.gsfmobile.ui.SupervisorApproachingGsfNavActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.net.InetAddress
import java.nio.file.Paths
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Transfers with GSFNAV Windows over the LAN, from the transfer tab. The PC is the stand-in
 * GsfNavPc on 127.0.0.1; the phone's Wi-Fi address, given by Robolectric's WifiManager once it
 * joins the chosen network, is 127.0.0.1 too, so the app broadcasts to 127.0.0.255.
 */
@RunWith(RobolectricTestRunner::class)
class WindowsTransferTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own GsfNavPc.
     */
    private val pc = GsfNavPc()
    /**
     * Taken when the instance is built, so the set difference in endTransfers leaves only threads
     * started during this test.
     */
    private val threadsBefore = Thread.getAllStackTraces().keys

    /**
     * These are getters, so each use asks the current Robolectric application for its service.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @After
    fun endTransfers() {
        // pc is stopped first. Only non-daemon threads with the default Thread- name prefix are
        // then joined, each for at most 15 s, so a thread that hangs delays the teardown without
        // failing it.
        pc.stop()
        // as the process ends: let the transfer threads this test started finish (they free the ports)
        (Thread.getAllStackTraces().keys - threadsBefore).filter { !it.isDaemon && it.name.startsWith("Thread-") }
            .forEach { it.join(15_000) }
    }

    /**
     * The condition is checked first, so an already-true condition returns without idling.
     * Otherwise it is polled every 20 ms, and the timeout message carries pc.error so a failure on
     * the PC side shows up.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what; PC: ${pc.error}")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** MainActivity on the transfer tab, chosen in the bottom navigation; returns the tab's view. */
    private fun transferTab(): Pair<Activity, View> {
        val main = AppLauncher.startMain()
        // Setting the selected item navigates, and the idle lets the fragment transaction run
        // before the host is looked up.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_transfer
        ShadowLooper.idleMainLooper()
        val host = (main as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        // The primary navigation fragment is the tab now shown; requireView throws if it has no
        // view yet.
        return main to (host.childFragmentManager.primaryNavigationFragment as Fragment).requireView()
    }

    /** The transfer tab's button [tabButton], then [dialogButton] in the dialog it opens; follows the screen started. */
    private fun openFromTransferTab(tabButton: Int, dialogButton: Int): Activity {
        val (main, tab) = transferTab()
        tab.findViewById<View>(tabButton).performClick()
        ShadowLooper.idleMainLooper()
        // The latest dialog is the one the tab button opened, and dialogButton in it starts the
        // next screen.
        ShadowDialog.getLatestDialog().findViewById<View>(dialogButton).performClick()
        ShadowLooper.idleMainLooper()
        // This is the screen AppLauncher.follow returns for main; the !! fails the test when it
        // returns null.
        return AppLauncher.follow(main)!!
    }

    /** Transfer tab, send, GSFNAV Windows: the export list; the user checks [names] and sends. */
    private fun sendFromExportDialog(names: List<String>): Activity {
        val export = openFromTransferTab(R.id.btn_send, R.id.send_gsfnav_windows_btn)
        val list = export.findViewById<ListView>(R.id.lst2download_ftp)
        // A row view is built for each position and clicked only when its item_name is one of
        // names. A name that matches no row is skipped without an error.
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            if (row.findViewById<TextView>(R.id.item_name).text.toString() in names) row.performClick()
        }
        // This btn_send belongs to the export screen, not to the tab.
        export.findViewById<View>(R.id.btn_send).performClick()
        return AppLauncher.follow(export)!!
    }

    /**
     * The transfer asks for the PC's Wi-Fi: the chooser lists the scanned networks, the user picks
     * [ssid], and the system joins it, giving the phone the address 127.0.0.1. Returns the
     * network request the app made.
     */
    private fun joinPcWifi(screen: Activity, ssid: String = "gsfnav-pc", scanned: List<String> = listOf(ssid)): Pair<ChooseWifiActivity, WifiNetworkSpecifier> {
        // Each scanned network gets a BSSID that ends in its index in scanned.
        shadowOf(wifi).setScanResults(scanned.map { ShadowScanResult.newInstance(it, "02:00:00:00:00:0${scanned.indexOf(it)}", "", 0, 2412) })
        // The request is peeked, not taken, so it is still recorded when AppLauncher.follow runs.
        waitUntil("the chooser is asked for") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).peekNextStartedActivityForResult().intent
        val chooser = AppLauncher.follow(screen) as ChooseWifiActivity
        val list = chooser.findViewById<ListView>(R.id.lstWifi)
        // first throws if ssid is not among the listed networks, which is how a filtered-out name
        // would show.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == ssid }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        chooser.findViewById<View>(R.id.btnDeleteImport).performClick()
        // Hands the chooser's result code and intent back to screen against the original request,
        // as the system would when the chooser finishes.
        shadowOf(screen).receiveResult(request, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)

        // the system joins the network the app asks for
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        waitUntil("the network is requested") { connectivity.networkCallbacks.isNotEmpty() }
        val callback = connectivity.networkCallbacks.first()
        // Robolectric keeps callback registrations in a private static map. Reflection reads the
        // NetworkRequest registered with the callback to get the specifier the app asked for.
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        val registration = registrations[callback]!!
        val networkRequest = registration.javaClass.getDeclaredField("request").apply { isAccessible = true }
            .get(registration) as android.net.NetworkRequest
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID(ssid)
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1"))
        })
        callback.onAvailable(ShadowNetwork.newInstance(1))
        return chooser to networkRequest.networkSpecifier as WifiNetworkSpecifier
    }

    @Test
    fun chooseWifiRemovesSavedGsfnavNetworksListsFoundOnesAndJoinsTheChosenOneWithTheCodesPassphrase() {
        // Three networks are saved: home, and two whose names contain gsfnav in different case.
        val home = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"home\"" })
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"gsfnav-old\"" })
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"GSFNAV 2\"" })
        pc.giveFiles(emptyList())
        val screen = openFromTransferTab(R.id.btn_receive, R.id.gsfnav_windows_btn)

        // The scan includes office, which the assertions below expect to be left out of the
        // chooser list.
        val (chooser, specifier) = joinPcWifi(screen, "GSFNAV b", listOf("gsfnav-pc", "office", "GSFNAV b"))

        // The saved networks with gsfnav in their names must be gone, and only home kept.
        assertEquals(listOf(home), wifi.configuredNetworks.map { it.networkId })
        val list = chooser.findViewById<ListView>(R.id.lstWifi)
        assertEquals(listOf("gsfnav-pc", "GSFNAV b"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertEquals("GSFNAV b", specifier.ssidPatternMatcher.path)
        // The passphrase is read from LanTransfer by reflection rather than written here; the
        // specifier's WifiConfiguration holds it in double quotes.
        val passphrase = LanTransfer::class.java.getDeclaredField("NETWORK_PASS").apply { isAccessible = true }.get(null)
        assertEquals("\"$passphrase\"", specifier.wifiConfiguration.preSharedKey)
        // The test waits on this so the exchange with the empty file list finishes before teardown
        // stops pc.
        waitUntil("the exchange ends") { pc.done }
    }

    @Test
    fun sendFromTheExportDialogDeliversTheExactFilesToThePc() {
        val exportFolder = File(StorageManager.exportPath, "SendToGSFLOG").apply { mkdirs() }
        val sent = mapOf("day.geogsf" to Random.nextBytes(5000), "points.geogsf" to Random.nextBytes(700))
        sent.forEach { (name, bytes) -> File(exportFolder, name).writeBytes(bytes) }
        // pc is set to receive files before the screen starts the exchange.
        pc.takeFiles()

        val screen = sendFromExportDialog(sent.keys.toList())
        joinPcWifi(screen)
        // Both sides must finish: pc reports done and the screen's action bar title has become the
        // done string.
        waitUntil("files sent") { pc.done && screen.supportActionBarTitle() == screen.getString(R.string.done) }

        assertEquals(sent.keys, pc.files.keys)
        // Files are compared by name set and then byte for byte, so a missing, extra or truncated
        // file fails.
        sent.forEach { (name, bytes) -> assertArrayEquals(bytes, pc.files[name]) }
    }

    @Test
    fun anEmptyFileIsRefusedWithItsNameAndTheOthersStillReachThePc() {
        val exportFolder = File(StorageManager.exportPath, "SendToGSFLOG").apply { mkdirs() }
        val sent = mapOf("day.geogsf" to Random.nextBytes(500), "points.geogsf" to Random.nextBytes(700))
        sent.forEach { (name, bytes) -> File(exportFolder, name).writeBytes(bytes) }
        // length 0 would end the transfer at the PC
        File(exportFolder, "empty.geogsf").writeBytes(ByteArray(0))
        pc.takeFiles()

        // The empty file is selected with the others. The screen must leave it out, name it in the
        // error label and still send the two non-empty ones.
        val screen = sendFromExportDialog(sent.keys.toList() + "empty.geogsf")
        joinPcWifi(screen)
        // The run counts as ended on the screen once btnAjouter shows the reset text.
        waitUntil("files sent") { pc.done && screen.findViewById<TextView>(R.id.btnAjouter).text == screen.getString(R.string.reset) }

        assertEquals(sent.keys, pc.files.keys)
        sent.forEach { (name, bytes) -> assertArrayEquals(bytes, pc.files[name]) }
        assertEquals(screen.getString(R.string.transfer_error) + ": empty.geogsf", screen.findViewById<TextView>(R.id.lblErreur).text.toString())
    }

    @Test
    fun filesFromThePcLandInTheImportFolderAndImportBringsThemIn() {
        // Three track points for one machine, taken 600, 590 and 580 s before now in UTC, at
        // latitudes 46.0, 46.0002 and 46.0004.
        val tracks = geogsf("tracks.geogsf", "CREATE TABLE tracklog (Machine TEXT, X_coord REAL, Y_coord REAL, gsf_prj_wkid INTEGER, Time_ TEXT, TimeStamp TEXT)") { db ->
            val utc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
            for (i in 0..2)
                db.execSQL("INSERT INTO tracklog VALUES (?, ?, ?, 4326, '', ?)",
                    arrayOf("Skidder 7", -66.6, 46.0 + i * 0.0002, utc.format(Instant.now().minusSeconds(600L - i * 10))))
        }
        val points = geogsf("points.geogsf", "CREATE TABLE waypoint (X_Coord REAL, Y_Coord REAL, COULEUR TEXT, Type TEXT, Dtime TEXT, gsf_prj_wkid INTEGER)") { db ->
            db.execSQL("INSERT INTO waypoint VALUES (?, ?, 'red', 'Culvert', '', 4326)", arrayOf(-66.61, 46.01))
        }
        // This is not a SQLite file. It must be received like the others but left out of the
        // import list.
        val notes = File(folder.root, "notes.txt").apply { writeText("not a geogsf") }
        pc.giveFiles(listOf(tracks, points, notes))

        val screen = openFromTransferTab(R.id.btn_receive, R.id.gsfnav_windows_btn)
        joinPcWifi(screen)
        waitUntil("files received") { screen.supportActionBarTitle() == screen.getString(R.string.done) }
        for (file in listOf(tracks, points, notes))
            // Every received file, geogsf or not, must land unchanged under the import path with
            // its own name.
            assertArrayEquals(file.readBytes(), Paths.get(StorageManager.importPath, file.name).toFile().readBytes())
        // only the geogsf files are listed for import
        val listed = screen.findViewById<ListView>(R.id.lstReceived).adapter
        assertEquals(listOf(tracks.name, points.name), (0 until listed.count).map { listed.getItem(it) })

        screen.findViewById<View>(R.id.btn_import).performClick()
        // The import counts as done when the operation_completed text appears anywhere on the
        // screen.
        waitUntil("import done") { AppLauncher.visibleTexts(screen).contains(screen.getString(R.string.operation_completed)) }
        assertTrue(OtherMachinesTracklogManager.machineEntries.any { it.name == "Skidder 7" })
        // The waypoint's Type value, Culvert, is expected as the Label attribute of the imported
        // feature.
        assertEquals(listOf("Culvert"), GeopackageManager.otherWaypointFeatureTable.features.map { it.attributes["Label"] })
    }

    @Test
    fun supervisorApproachingMessageReachesThePc() {
        pc.takeMessage()
        val screen = openFromTransferTab(R.id.btn_send_supervisor_approaching, R.id.btn_gsfnav) as SupervisorApproachingGsfNavActivity
        joinPcWifi(screen)
        waitUntil("acknowledged") { screen.findViewById<View>(R.id.image_view_acknowledged).visibility == View.VISIBLE }

        // pc.error's stack trace is the assertion message, so a failure on the PC side is shown
        // with it. The PC must have received exactly one message: the supervisor_approaching text.
        assertEquals(pc.error?.stackTraceToString(), listOf(screen.getString(R.string.supervisor_approaching)), pc.messages)
    }

    @Test
    fun aPcThatNeverAnswersEndsInTheNoReplyMessage() {
        val exportFolder = File(StorageManager.exportPath, "SendToGSFLOG").apply { mkdirs() }
        File(exportFolder, "day.geogsf").writeBytes(Random.nextBytes(100))

        // pc is given no task here, so nothing answers the phone after it joins the network.
        val screen = sendFromExportDialog(listOf("day.geogsf"))
        joinPcWifi(screen)
        // the code's own wait: 8 s without the PC connecting back
        waitUntil("time-out") {
            screen.findViewById<TextView>(R.id.lblErreur).text.toString() == screen.getString(R.string.noReplyGSFNAVWindows)
        }
        // After the timeout the button offers reset, as it does after a finished run.
        assertEquals(screen.getString(R.string.reset), screen.findViewById<TextView>(R.id.btnAjouter).text.toString())
    }

    /**
     * Fails with a cast error on a screen that is not an AppCompatActivity, and gives null when
     * the screen has no action bar or title.
     */
    private fun Activity.supportActionBarTitle() = (this as androidx.appcompat.app.AppCompatActivity).supportActionBar?.title?.toString()

    /**
     * Builds a SQLite file in the temporary folder from a CREATE statement and a fill step; use
     * closes the database before the file is handed to pc.
     */
    private fun geogsf(name: String, create: String, fill: (SQLiteDatabase) -> Unit): File {
        val file = File(folder.root, name)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(create)
            fill(db)
        }
        return file
    }
}
