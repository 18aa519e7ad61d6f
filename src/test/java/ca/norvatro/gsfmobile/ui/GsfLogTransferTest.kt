/*
 * Robolectric tests of Wi-Fi Direct transfers between the phone app and a tablet, driven from the
 * home screen's buttons. Two shadows keep the network on loopback and accept every P2P discovery
 * call. connectTablet then injects the service found, picks it in the devices dialog, and
 * broadcasts a formed group. Each test keeps the same order: start the tablet's work on a daemon
 * thread, trigger the phone screen, connect, then wait. waitFor drains the main looper between
 * polls and rethrows any failure from the tablet's thread.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.standin.GsfLogDevice
import ca.norvatro.gsfmobile.wifi.WifiDirectClient
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.random.Random
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBroadcastReceiver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiP2pManager

/** The phone's networks, read from its interfaces: here loopback only, so its "GSF" datagrams go to 127.0.0.255. */
@Implements(WifiDirectClient::class)
class ShadowLoopbackNetworks : ShadowBroadcastReceiver() {
    /**
     * Returns only the 4-byte loopback address, so the app sees a single local interface.
     */
    @Implementation
    fun getLocalIPAddresses(): List<ByteArray> = listOf(InetAddress.getLoopbackAddress().address)
}

/** Robolectric's WifiP2pManager, with peer and service discovery accepted (the peers found are fed by the test). */
@Implements(WifiP2pManager::class)
class ShadowWifiP2pDiscovery : ShadowWifiP2pManager() {
    /**
     * The success is posted to the main looper instead of being called inline, so it arrives only
     * when the test drains the looper; a null listener is skipped.
     */
    private fun succeed(listener: WifiP2pManager.ActionListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onSuccess() }
    }

    /**
     * None of these overrides record peers or requests; the service found is injected through the
     * channel's response listener in connectTablet.
     */
    @Implementation
    fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    fun stopPeerDiscovery(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    fun discoverServices(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    fun addServiceRequest(channel: WifiP2pManager.Channel, request: WifiP2pServiceRequest, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    fun clearServiceRequests(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)
}

/**
 * Transfers with a GSFLog tablet over Wi-Fi Direct, from the Lite home's buttons. The tablet is the
 * stand-in GsfLogDevice: it answers the phone's "GSF" datagram and works on the phone's FTP server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoopbackNetworks::class, ShadowWifiP2pDiscovery::class])
class GsfLogTransferTest {
    /**
     * In Kotlin the rule needs the getter target for JUnit to find it; the folder is deleted after
     * each test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val tablet = GsfLogDevice()

    /** The export folder the phone sends from (SendToGSFLOG). */
    private fun exportFolder() = File(StorageManager.exportEndPath).apply { mkdirs() }

    /** Waits for [value] while the app runs; a failure on the [tablet]'s side ends the wait with it. */
    private fun <T> waitFor(what: String, tablet: Future<*>? = null, value: () -> T?): T {
        // Polls for up to 60 s of wall time. Each round drains the main looper and then sleeps 50
        // ms, so the tablet's thread can progress.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            value()?.let { return it }
            // Once the tablet task is done, get() rethrows its exception and ends the wait with
            // the tablet's failure instead of a timeout; after a normal finish it returns and the
            // polling goes on.
            if (tablet?.isDone == true) tablet.get()
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /**
     * The tablet task must have finished as well as the condition holding, so both sides' final
     * states are checked together; true is the non-null value that ends the wait.
     */
    private fun waitUntil(what: String, tablet: Future<*>, condition: () -> Boolean) =
        waitFor(what, tablet) { if (tablet.isDone && condition()) true else null }

    /** The tablet's side, run while the app runs. */
    private fun <T> onTablet(work: () -> T) = FutureTask(work).also { Thread(it).apply { isDaemon = true }.start() }

    /** A home button, then a button of the dialog it opens; returns the screen started. */
    private fun open(home: Activity, homeButton: Int, dialogButton: Int): AppCompatActivity {
        home.findViewById<View>(homeButton).performClick()
        ShadowLooper.idleMainLooper()
        // The dialog exists only after the looper has run the home button's click.
        ShadowDialog.getLatestDialog().findViewById<View>(dialogButton).performClick()
        return AppLauncher.follow(home) as AppCompatActivity
    }

    /** The file rows SendData shows. */
    private fun rows(screen: Activity): List<View> {
        val list = screen.findViewById<ListView>(R.id.lst2download_ftp)
        // The ListView has no children until populateItems builds its rows from the adapter.
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Throws if no row carries that title.
     */
    private fun row(screen: Activity, title: String) = rows(screen).first { it.findViewById<TextView>(R.id.item_name).text == title }

    private fun titles(screen: Activity) = rows(screen).map { it.findViewById<TextView>(R.id.item_name).text.toString() }

    /**
     * The tablet is found by the _gsflog service discovery, chosen in the devices dialog, and the
     * phone joins its group.
     */
    private fun connectTablet(name: String = tablet.name) {
        // lastOrNull takes the most recently registered WifiDirectClient for the connection-change
        // action.
        val client = waitFor("Wi-Fi Direct search") {
            shadowOf(app).getReceiversForIntent(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
                .filterIsInstance<WifiDirectClient>().lastOrNull()
        }
        // The client's private channel is read by reflection to reach the listener the app set on
        // it.
        val channel = WifiDirectClient::class.java.getDeclaredField("_channel")
            .apply { isAccessible = true }.get(client) as WifiP2pManager.Channel
        // Waits until the app has set the channel's DNS-SD service response listener.
        val services = waitFor("service discovery") {
            WifiP2pManager.Channel::class.java.getDeclaredField("mDnsSdServRspListener")
                .apply { isAccessible = true }.get(channel) as WifiP2pManager.DnsSdServiceResponseListener?
        }
        // Calls the listener the way the platform would for a found service, with this instance
        // name, the _gsflog registration type and a device.
        services.onDnsSdServiceAvailable(name, "_gsflog._tcp.local.",
            WifiP2pDevice().apply { deviceName = "Android_7"; deviceAddress = "02:00:00:00:00:07" })
        ShadowLooper.idleMainLooper()
        val devices = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals(name, devices.adapter.getItem(0).toString())
        // Picking row 0 chooses the tablet the dialog lists first.
        devices.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()

        val manager = app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // A formed group whose owner is loopback lets the phone reach the tablet's side on this
        // machine.
        shadowOf(manager).setConnectionInfo(channel,
            WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getLoopbackAddress() })
        // The broadcast makes the registered client react to the connection info set above.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun sendToGsfLogServesTheCheckedFilesTheTabletPulls() {
        val export = exportFolder()
        val served = mapOf("area.geogsf" to export, "2026_12_16_Press_7.gsflogdb" to export,
            "north.basemap" to File(StorageManager.mapPath))
            .mapValues { (name, dir) -> Random.nextBytes(20_000).also { File(dir, name).writeBytes(it) } }
        File(export, "manual.pdf").writeBytes(Random.nextBytes(100))
        val screen = open(AppLauncher.start(), R.id.btn_android_sent, R.id.send_gsflog_btn)
        served.keys.forEach { row(screen, it).performClick() }

        val pulled = folder.newFolder("tablet")
        val pull = onTablet {
            // another device on the group, with any other account, is refused
            val stranger = FTPClient().apply { connect(tablet.awaitPhone(51234), 2121) }
            assertFalse(stranger.login("guest", "guest"))
            stranger.disconnect()
            tablet.pullAll(pulled)
        }
        // Send is clicked only after the tablet's thread has started.
        screen.findViewById<View>(R.id.btn_send).performClick()
        connectTablet()
        waitUntil("transfer completed", pull) { screen.supportActionBar?.title == screen.getString(R.string.transfer_completed) }

        // The pulled names must equal the checked files exactly, with nothing missing and nothing
        // extra.
        assertEquals(served.keys, pull.get().toSet())
        served.forEach { (name, bytes) -> assertArrayEquals(name, bytes, File(pulled, name).readBytes()) }
    }

    @Test
    fun transferErrorReportedByTheTabletReachesTheUserWithItsMessage() {
        File(exportFolder(), "area.geogsf").writeBytes(Random.nextBytes(100))
        val screen = open(AppLauncher.start(), R.id.btn_android_sent, R.id.send_gsflog_btn)
        row(screen, "area.geogsf").performClick()

        // an exception left to the thread would end the app on a device
        val unhandled = mutableListOf<Throwable>()
        val deviceHandler = Thread.currentThread().uncaughtExceptionHandler
        // The thread's handler is swapped to collect exceptions and is restored after the report.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> unhandled.add(e) }

        val report = onTablet { tablet.reportError("Storage full") }
        screen.findViewById<View>(R.id.btn_send).performClick()
        connectTablet()
        // Waits for a dialog that is showing, whose message is the tablet's own text, once the
        // report task is done.
        val dialog = waitFor("error shown", report) {
            ShadowDialog.getLatestDialog()?.takeIf {
                report.isDone && it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == "Storage full"
            }
        }
        report.get()
        ShadowLooper.idleMainLooper()
        Thread.currentThread().uncaughtExceptionHandler = deviceHandler
        // After the error the action bar title is empty rather than the completed text.
        assertEquals("", screen.supportActionBar?.title)
        assertEquals(emptyList<Throwable>(), unhandled)
        dialog.dismiss()
    }

    @Test
    fun filterShowsTheChosenFormatsAndLongPressDeletesAFile() {
        val export = exportFolder()
        listOf("area.geogsf", "manual.pdf", "notes.pdf").forEach { File(export, it).writeBytes(Random.nextBytes(100)) }
        val screen = open(AppLauncher.start(), R.id.btn_android_sent, R.id.send_gsflog_btn)

        // the filter dialog lists one format a row; unticking pdf hides the pdf files
        val all = titles(screen)
        screen.findViewById<View>(R.id.btn_filter).performClick()
        ShadowLooper.idleMainLooper()
        val formats = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.filter_list)
        // A RecyclerView creates its child views only when laid out: the width is 800 exactly and
        // the height at most 2000, and layout then uses the measured height.
        formats.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        formats.layout(0, 0, 800, formats.measuredHeight)
        (0 until formats.childCount).map { formats.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.item_text).text == "pdf" }.performClick()
        // The expected list keeps the original order with the pdf titles removed.
        assertEquals(all.filterNot { it.endsWith(".pdf") }, titles(screen))

        // a long press asks, then deletes the file
        row(screen, "area.geogsf").performLongClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(File(export, "area.geogsf").exists())
        // The list is refreshed without the deleted file.
        assertEquals(all - "area.geogsf", titles(screen))
    }

    /** A GSFLog tablet's data.gpkg: the map library's geopackage holding one tracklog of [machine]. */
    private fun tabletGeopackage(machine: String): File {
        // Builds the tablet's data by pointing the map library's singletons at a separate folder,
        // and restores the phone's machine name, tracklog flag and geopackage path afterwards.
        val tabletFolder = folder.newFolder("tablet-maps")
        val own = TracklogManager.machineName to TracklogManager.useTracklog
        TracklogManager.machineName = machine
        GeopackageManager.initialize(tabletFolder.path, app)
        TracklogManager.useTracklog = true
        val now = System.currentTimeMillis()
        repeat(6) { i ->
            TracklogManager.addPoint(Location("gps").apply {
                // Six points, 0.0001 degrees further north each and 10 s apart, starting ten
                // minutes before now.
                latitude = 46.8 + i * 0.0001; longitude = -71.2; time = now - 600_000 + i * 10_000L
            })
        }
        // initialize runs after the points are added and before the phone's settings are restored.
        TracklogManager.initialize()
        // back to the phone's own geopackage
        TracklogManager.machineName = own.first
        TracklogManager.useTracklog = own.second
        GeopackageManager.initialize(GsfMap.mapStoragePath, app)
        return File(tabletFolder, "data.gpkg")
    }

    /**
     * Counts the OTHER_TRACKLINE rows of one machine with a parameterised query; use closes the
     * cursor.
     */
    private fun otherTracklines(machine: String) = GeopackageManager.otherTracklineFeatureTable.featureDao.db
        .rawQuery("SELECT COUNT(*) FROM OTHER_TRACKLINE WHERE MACHINE = ?", arrayOf(machine))
        .use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun receiveFromGsfLogStoresPushedFilesWhereResultsReadThemAndImportsTheTracks() {
        val home = AppLauncher.start()
        val tracks = tabletGeopackage("Tab-7")
        val results = folder.newFile("2026_12_16_Press_7.gsflogdb").apply { writeBytes(Random.nextBytes(20_000)) }
        // The tablet pushes its geopackage and a results file once the phone is connected.
        val push = onTablet { tablet.push(listOf(tracks, results)) }
        val screen = open(home, R.id.btn_android_reception, R.id.gsflog_btn)
        connectTablet()
        waitUntil("tracks imported", push) {
            // Completion needs the completed title, at least one imported trackline for Tab-7, and
            // the push task finished.
            screen.supportActionBar?.title == screen.getString(R.string.transfer_completed) && otherTracklines("Tab-7") > 0
        }
        push.get()

        // The results file must land under exportPath, with the same name and the same bytes.
        assertArrayEquals(results.readBytes(), File(StorageManager.exportPath, results.name).readBytes())
        // The six pushed points import as a single trackline row.
        assertEquals(1, otherTracklines("Tab-7"))
    }

    @Test
    fun supervisorApproachingEndsOnTheTabletsAcknowledge() {
        val home = AppLauncher.start()
        // The tablet starts waiting for the notice before the phone sends it.
        val acknowledge = onTablet { tablet.acknowledgeSupervisor() }
        home.findViewById<View>(R.id.btn_send_supervisor_approaching).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_gsflog).performClick()
        val screen = AppLauncher.follow(home)!!
        connectTablet()
        // Ends once the status label shows the acknowledge text and the tablet task is done.
        waitUntil("acknowledged", acknowledge) {
            screen.findViewById<TextView>(R.id.txt_status).text == screen.getString(R.string.acknowledge_received)
        }
        acknowledge.get()
        // The acknowledged image is shown once the acknowledge has arrived.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.image_view_acknowledged).visibility)
    }
}
