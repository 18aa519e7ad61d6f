package ca.norvatro.gsfmobile.ftp

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ListView
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload
import ca.norvatro.gsfmobile.standin.PortalServer
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Cloud download, upload and configuration against the SFTP server stand-in (SftpStandinServer)
 * and the portal stand-in (PortalServer, reached under its own host names through a JVM host-name
 * mapping and its trusted test certificate).
 *
 * Every test begins behind the SFTP component's licence check, whose stand-in always refuses: the
 * test's @Config puts ShadowRuntimeKey in its place. The download and upload tests also begin behind
 * the device-file upload to the portal's server (ShadowDeviceFile): it connects with the settings
 * text the portal sends, whose password only Encryption's key (blank in the sources) decodes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CloudTest.ShadowRuntimeKey::class], instrumentedPackages = ["NorviNix"])
class CloudTest {
    @Implements(value = NorviNix.aD::class, isInAndroidSdk = false)
    class ShadowRuntimeKey {
        companion object {
            @JvmStatic
            @Implementation
            fun checkRuntimeKey(product: Int, component: Class<*>, runtimeLicense: String?) {
            }
        }
    }

    @Implements(value = CloudConnectionAndDownload::class, isInAndroidSdk = false)
    class ShadowDeviceFile {
        @Implementation
        fun sendNewDeviceFile(pwd: String, continuation: Continuation<Unit>): Any = Unit
    }

    companion object {
        private const val PORTAL_USER = "tech@example.com"
        private const val PORTAL_PASSWORD = "portal-pw"

        @BeforeClass
        @JvmStatic
        fun reachPortal() {
            val hosts = File.createTempFile("hosts", ".txt").apply { deleteOnExit() }
            System.setProperty("jdk.net.hosts.file", PortalServer.hostsFile(hosts).path)
            System.setProperty("javax.net.ssl.trustStore", PortalServer.keyStoreFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PortalServer.STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    @get:Rule
    val folder = TemporaryFolder()
    private var sftp: SftpStandinServer? = null
    private var portal: PortalServer? = null

    @After
    fun stopServers() {
        sftp?.stop()
        portal?.stop()
    }

    /** Puts [files] (path under the server's root -> content) on the SFTP stand-in and points the ftp settings at it. */
    private fun serve(files: Map<String, ByteArray>): SftpStandinServer {
        files.forEach { (path, bytes) -> File(folder.root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        val server = SftpStandinServer(folder.root).start()
        sftp = server
        AppSettings.instance.apply {
            ftpAddress = server.address
            ftpPort = server.port
            ftpUser = server.user
            ftpPassword = server.password
            ftpFolder = ""
            portalUser = PORTAL_USER
            portalPassword = PORTAL_PASSWORD
        }
        return server
    }

    private fun startPortal(): PortalServer {
        val text = "127.0.0.1\n${sftp!!.port}\n${sftp!!.user}\nENCODED==\n/\nCloud client"
        return PortalServer(PORTAL_USER, PORTAL_PASSWORD, text).start().also { portal = it }
    }

    /** The phone is on Wi-Fi, as the cloud screens ask. */
    private fun onWifi(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** A portal metadata file allowing the basemaps of sector 1 to the device of PORTAL_USER. */
    private fun metadataAllowingSector1(vararg basemaps: Pair<String, Int>): ByteArray {
        val file = File(folder.newFolder(), "portail.metadata")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Sectors (ID INTEGER, Name TEXT)")
            db.execSQL("CREATE TABLE Categories (ID INTEGER, Name TEXT)")
            db.execSQL("CREATE TABLE Basemaps (Name TEXT, Type TEXT, CategoryID INTEGER, SectorID INTEGER)")
            db.execSQL("CREATE TABLE SectorsDevices (SectorID INTEGER, DeviceEmail TEXT)")
            db.execSQL("CREATE TABLE Devices (Email TEXT, Name TEXT)")
            db.execSQL("INSERT INTO Sectors VALUES (1, 'North'), (2, 'South')")
            for ((name, sector) in basemaps)
                db.execSQL("INSERT INTO Basemaps VALUES (?, 'Vector', 0, ?)", arrayOf(name, sector))
            db.execSQL("INSERT INTO SectorsDevices VALUES (1, ?)", arrayOf(PORTAL_USER))
            db.execSQL("INSERT INTO Devices VALUES (?, 'Field phone')", arrayOf(PORTAL_USER))
        }
        return file.readBytes()
    }

    /** Opens the cloud download from the home screen's receive button; returns the list once filled. */
    private fun openCloudDownload(home: Activity): ListView {
        onWifi(home)
        home.findViewById<View>(R.id.btn_android_reception).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.receive_cloud_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.lst2download_ftp)
        waitUntil("cloud listing") { dialog.findViewById<View>(R.id.radio_group).visibility == View.VISIBLE }
        return list
    }

    private fun names(list: ListView) =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as DownloadSftpFile).file.fileName }

    @Test
    @Config(shadows = [ShadowDeviceFile::class], instrumentedPackages = ["ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload"])
    fun cloudDownloadListsAllowedMapsAndListsAndFetchesTheChosenOnes() {
        val map = Random.nextBytes(120_000)
        val crewList = "Alice\nBob\n".toByteArray()
        serve(mapOf(
            "Cartes/zone1.basemap" to map,
            "Cartes/zone2.basemap" to Random.nextBytes(1000),
            "Listes/operator_crew.list" to crewList,
            "portail.metadata" to metadataAllowingSector1("zone1" to 1, "zone2" to 2)))
        startPortal()
        val home = AppLauncher.start()
        val list = openCloudDownload(home)
        val dialog = ShadowDialog.getLatestDialog()

        // the device may have zone1 only; the lists tab shows the list, without its type prefix
        assertEquals(listOf("zone1.basemap"), names(list))
        list.adapter.getView(0, null, list).performClick()
        dialog.findViewById<View>(R.id.radio_button_list).performClick()
        assertEquals(listOf("operator_crew.list"), names(list))
        list.adapter.getView(0, null, list).performClick()

        dialog.findViewById<View>(R.id.btn_ok).performClick()
        val mapFile = File(StorageManager.mapPath, "zone1.basemap")
        val listFile = File(StorageManager.exportPath, "SendToGSFLOG/operator_crew.list")
        waitUntil("download") { !dialog.isShowing }
        assertArrayEquals(map, mapFile.readBytes())
        assertArrayEquals(map, File(StorageManager.exportPath, "SendToGSFLOG/zone1.basemap").readBytes())
        assertArrayEquals(crewList, listFile.readBytes())
        assertFalse(File(StorageManager.mapPath, "zone2.basemap").exists())
        assertEquals(listOf("POST /api/Auth/login", "GET /api/Auth/getPWD"), portal!!.requests)
    }
}
