/*
 * Tests receiving files over Wi-Fi Direct from GsfMobilePhone, a peer that serves files from a
 * temporary folder under an account name. receiveFromPhone opens the receiving screen from the
 * Lite home and makes the group look formed, through Robolectric's shadow WifiP2pManager and a
 * connection-changed broadcast. It then has the peer announce itself over UDP on every poll until
 * the caller's done condition holds. The tests check where the files landed and which commands the
 * peer received, and the peer is stopped after each test.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.AppLauncher.waitUntil
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.standin.GsfMobilePhone
import ca.norvatro.gsfmobile.wifi.WifiDirectHost
import java.io.File
import java.net.DatagramSocket
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Receive from another phone running this app: the stand-in GsfMobilePhone (stubs/).
 */
@RunWith(RobolectricTestRunner::class)
class WifiDirectReceiveTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Null until startPeer runs, so stopPeer also works for a test that failed before starting
     * one.
     */
    private var peer: GsfMobilePhone? = null

    @After
    fun stopPeer() {
        peer?.stop()
    }

    private fun startPeer(files: Map<String, ByteArray>, account: String = "GSF") {
        peer = GsfMobilePhone(folder.root, account).start(files)
    }

    /** Opens "receive from GSF Mobile" from the Lite home; the phone joins and announces itself until [done]. */
    private fun receiveFromPhone(done: (WifiDirectActivity) -> Boolean): WifiDirectActivity {
        val home = AppLauncher.start()
        home.findViewById<View>(R.id.btn_android_reception).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gsf_mobile_btn).performClick()
        val screen = Robolectric.buildActivity(WifiDirectActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        // the host starts on the IO dispatcher (advertising the service is beyond Robolectric's WifiP2pManager)
        val started = System.currentTimeMillis() + 1500
        waitUntil("host started") { System.currentTimeMillis() > started }

        // the phone joins the group
        val manager = screen.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // The shadow keeps connection info per channel, so the host's private _channel field is
        // read by reflection to set the info on the channel it actually uses.
        val channel = WifiDirectHost::class.java.getDeclaredField("_channel")
            .apply { isAccessible = true }.get(screen._wifiDirectHost) as WifiP2pManager.Channel
        shadowOf(manager).setConnectionInfo(channel, WifiP2pInfo().apply { groupFormed = true })
        screen.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
            WifiP2pManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)))

        // and announces its address until the app is done
        DatagramSocket().use { socket ->
            waitUntil("transfer ended") {
                peer!!.announce(socket)
                done(screen)
            }
        }
        return screen
    }

    @Test
    fun receiveFromPhoneDownloadsServedFilesProcessesThemAndEndsTransfer() {
        // Random contents of 200 000 and 50 000 bytes make any lost or reordered byte show in the
        // exact array comparisons.
        val served = mapOf("area.basemap" to Random.nextBytes(200_000), "manual.pdf" to Random.nextBytes(50_000))
        startPeer(served)
        receiveFromPhone { it.supportActionBar?.title == it.getString(R.string.transfer_completed) }

        // The .basemap file must land both in exportEndPath and in the map storage folder; the
        // .pdf goes to importPath.
        assertArrayEquals(served["area.basemap"], File(StorageManager.exportEndPath, "area.basemap").readBytes())
        assertArrayEquals(served["area.basemap"], File(GsfMap.mapStoragePath, "area.basemap").readBytes())
        assertArrayEquals(served["manual.pdf"], File(StorageManager.importPath, "manual.pdf").readBytes())
        // the transfer completed command comes after the last download
        assertTrue(peer!!.commands.lastIndexOf("GSF") > peer!!.commands.lastIndexOf("RETR"))
    }

    @Test
    fun refusedLoginReachesUserAsTransferError() {
        startPeer(mapOf("manual.pdf" to Random.nextBytes(1000)), account = "other")
        // Waits for a showing dialog titled with the transfer_error text.
        val screen = receiveFromPhone { screen ->
            val dialog = ShadowDialog.getLatestDialog()
            dialog != null && dialog.isShowing && screen.getString(R.string.transfer_error) ==
                dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
        }
        assertTrue(File(StorageManager.exportEndPath).listFiles().orEmpty().none { it.name == "manual.pdf" })
        // No RETR reached the peer, so the refused login ended the session before any download.
        assertTrue("RETR" !in peer!!.commands)
    }
}
