package ca.norvatro.gsfmobile.ftp

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.AppLauncher.waitUntil
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload
import ca.norvatro.gsfmobile.standin.PortalServer
import ca.norvatro.gsfmobile.ui.LiteSettingsActivity
import ca.norvatro.gsfmobile.ui.LiteSettingsFragment
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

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

    /** Opens the cloud send from the home screen's send button and sends every machine's files. */
    private fun cloudUpload(home: Activity) {
        onWifi(home)
        home.findViewById<View>(R.id.btn_android_sent).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.send_cloud_btn).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_send).performClick()
    }

    private fun awaitMessage(home: Activity, message: String) =
        waitUntil("message \"$message\"") { message in AppLauncher.visibleTexts(home) }

    /** [name] dated [daysAgo] (then [monthsAgo] more) before today on the app's clock. */
    private fun dated(daysAgo: Long, name: String, monthsAgo: Long = 0): String {
        val today = java.time.Instant.ofEpochMilli(android.icu.util.Calendar.getInstance().timeInMillis)
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        return today.minusDays(daysAgo).minusMonths(monthsAgo).format(java.time.format.DateTimeFormatter.ofPattern("yyyy_MM_dd")) + "_" + name
    }

    /** A small SQLite file, as a .geogsf export is. */
    private fun sqliteFile(): ByteArray {
        val file = File(folder.newFolder(), "f")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.execSQL("CREATE TABLE features (id INTEGER)") }
        return file.readBytes()
    }

    @Test
    @Config(shadows = [ShadowDeviceFile::class], instrumentedPackages = ["ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload"])
    fun cloudUploadSendsNewAndLargerFilesSkipsEqualOnesAndCleansUpOldOnes() {
        val old = dated(40, "Excavator.geogsf")
        val monthOld = dated(30, "Excavator.geogsf", monthsAgo = 1)
        val recent = dated(2, "Excavator.geogsf")
        val same = dated(3, "Excavator.geogsf")
        val grown = dated(4, "Excavator.geogsf")
        val export = dated(1, "Loader_export.geogsf")
        val local = mapOf(old to Random.nextBytes(3000), recent to Random.nextBytes(2000), same to Random.nextBytes(1500),
            grown to Random.nextBytes(2500), monthOld to Random.nextBytes(500), export to sqliteFile())
        val onServer = mapOf(same to Random.nextBytes(1500), grown to Random.nextBytes(1000))
        serve(onServer)
        startPortal()
        val home = AppLauncher.start()
        local.forEach { (name, bytes) -> File(StorageManager.exportPath, name).writeBytes(bytes) }

        cloudUpload(home)
        awaitMessage(home, home.getString(R.string.operation_completed))

        for (name in listOf(old, recent, grown)) assertArrayEquals(name, local[name], File(folder.root, name).readBytes())
        // the file of equal size stays as it was on the server; the export goes as a .gsfmobile with its Metadata table
        assertArrayEquals(onServer[same], File(folder.root, same).readBytes())
        val sentExport = File(folder.root, export.removeSuffix(".geogsf") + ".gsfmobile")
        SQLiteDatabase.openDatabase(sentExport.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM Metadata WHERE `key` = 'Email'", null).use {
                assertTrue(it.moveToFirst()); assertEquals(PORTAL_USER, it.getString(0))
            }
        }
        // sent files older than 30 days are deleted from the phone, newer ones kept
        assertFalse(File(StorageManager.exportPath, old).exists())
        assertFalse(File(StorageManager.exportPath, monthOld).exists())
        assertTrue(File(StorageManager.exportPath, recent).exists())
    }

    @Test
    fun cloudDownloadWithoutServerMetadataDropsTheLocalCopyAndAWrongPortalLoginIsReported() {
        serve(mapOf("Cartes/zone1.basemap" to Random.nextBytes(500), "Cartes/zone2.basemap" to Random.nextBytes(700)))
        File(folder.root, "Listes").mkdir()
        startPortal()
        val home = AppLauncher.start()
        // an earlier copy of the metadata, allowing zone1 only
        val stale = File(PortailMetadataManager.LOCAL_PATH).apply { writeBytes(metadataAllowingSector1("zone1" to 1, "zone2" to 2)) }

        val list = openCloudDownload(home)
        assertFalse(stale.exists())
        assertEquals(listOf("zone1.basemap", "zone2.basemap"), names(list))

        list.adapter.getView(1, null, list).performClick()
        AppSettings.instance.portalPassword = "not-the-password"
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        awaitMessage(home, home.getString(R.string.invalid_credentials))
        assertFalse(File(StorageManager.mapPath, "zone2.basemap").exists())
    }

    /** The messages of every dialog shown so far, in order. */
    private fun dialogMessages() = ShadowDialog.getShownDialogs()
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString()?.ifEmpty { null } }

    @Test
    fun cloudConfigurationRefusesWrongCredentialsAndEndsOnTheBlankKey() {
        val server = serve(emptyMap())
        AppSettings.instance.portalUser = ""
        startPortal()
        val home = AppLauncher.start()
        home.findViewById<View>(R.id.btn_settings).performClick()
        val settings = Robolectric.buildActivity(LiteSettingsActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        onWifi(settings)
        val fragment = settings.supportFragmentManager.findFragmentByTag("settingsFrag") as LiteSettingsFragment
        fun logIn(password: String) {
            fragment.findPreference<Preference>("ConfigCloud")!!.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.txt_login_username).setText(PORTAL_USER)
            dialog.findViewById<EditText>(R.id.txt_login_password).setText(password)
            dialog.findViewById<View>(R.id.btn_ok).performClick()
        }

        logIn("not-the-password")
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.invalid_credentials) }
        assertEquals("", AppSettings.instance.portalUser)

        // the portal's settings text can't be decoded (Encryption's key is blank): the ftp settings
        // stay as they were, and the device file can't be sent with it
        logIn(PORTAL_PASSWORD)
        waitUntil("blank-key failure") { dialogMessages().size >= 2 }
        assertEquals(listOf(settings.getString(R.string.ftp_config_file_format_invalid), "Wrong key size"), dialogMessages())
        assertEquals(PORTAL_USER, AppSettings.instance.portalUser)
        assertEquals(server.port, AppSettings.instance.ftpPort)
        assertEquals(listOf("POST /api/Auth/login", "POST /api/Auth/login", "GET /api/Auth/getPWD"), portal!!.requests)
    }
}
