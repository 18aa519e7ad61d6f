/*
 * Drives the app's update check end to end against an UpdateFtpServer that serves files from a
 * temporary folder. serve writes APKs with random contents, starts the server and points
 * AppSettings at it. clickVersion then opens settings from the home screen and clicks a
 * preference. awaitDialog and awaitStartedActivity poll while idling the main looper between short
 * sleeps, because the FTP work runs off the main thread. Each test calls serve before clickVersion
 * so the settings hold the server's address when the check starts, and @After stops the server
 * that serve started last.
 */
package ca.norvatro.gsfmobile.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.standin.UpdateFtpServer
import ca.norvatro.gsfmobile.ui.LiteSettingsActivity
import ca.norvatro.gsfmobile.ui.LiteSettingsFragment
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Held only so stopServer can stop it; it stays null in a test that never calls serve.
     */
    private var server: UpdateFtpServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Puts apk files of [names] on the stand-in update server and points the ftp settings at it. */
    private fun serve(vararg names: String, password: String = "gsf"): Map<String, ByteArray> {
        // Each name gets 300 000 random bytes, returned so a test can compare a download byte for
        // byte with what was served.
        val files = names.associateWith { Random.nextBytes(300_000) }
        files.forEach { (name, bytes) -> File(folder.root, name).writeBytes(bytes) }
        val started = UpdateFtpServer(folder.root).start()
        server = started
        // User, address and port come from the started server. Only the password can be
        // overridden, which is how a refused login is produced.
        AppSettings.instance.apply {
            ftpAddress = started.address
            ftpPort = started.port
            ftpUser = started.user
            ftpPassword = password
        }
        return files
    }

    /** Starts the app, opens its settings from the home screen and clicks the item of [key]. */
    private fun clickVersion(key: String = "version_preference"): Activity {
        val home = AppLauncher.start()
        home.findViewById<View>(R.id.btn_settings).performClick()
        // Robolectric only records the intent the settings button starts, so the settings screen
        // is built and set up from that recorded intent.
        val settings = Robolectric.buildActivity(LiteSettingsActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        val fragment = settings.supportFragmentManager.findFragmentByTag("settingsFrag") as LiteSettingsFragment
        // Fails with a null-pointer error if the fragment has no preference under key.
        fragment.findPreference<androidx.preference.Preference>(key)!!.performClick()
        return settings
    }

    private fun awaitDialog(message: String): AlertDialog {
        val deadline = System.currentTimeMillis() + 15_000
        // Waits up to 15 s. Each pass runs pending main-thread work, then checks whether the
        // newest dialog is a showing AlertDialog whose message text equals message exactly.
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog is AlertDialog && dialog.isShowing &&
                dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() == message)
                return dialog
            Thread.sleep(20)
        }
        throw AssertionError("no dialog \"$message\"; last: ${ShadowDialog.getLatestDialog()}")
    }

    private fun awaitStartedActivity(activity: Activity): Intent {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            // nextStartedActivity takes the recorded intent off the list, so a second call would
            // not see the same one.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }

    @Test
    fun versionCheckOffersNewestApkDownloadsItAndStartsInstall() {
        val served = serve("GSF_Mobile_1.2.13.apk", "GSF_Mobile_1.2.14.apk", "GSF_Mobile_1.2.15.apk")
        // The newest APK is expected to land at this path. Package info for it is registered
        // before the check starts, so the app's archive read of the downloaded file is answered.
        val download = File(StorageManager.storagePath, "GSF_Mobile_1.2.15.apk")
        // what the package manager reads from the downloaded apk's manifest
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
            .setPackageArchiveInfo(download.absolutePath, PackageInfo().apply {
                packageName = "ca.norvatro.gsfmobile"
                @Suppress("DEPRECATION")
                versionCode = 37
            })

        val settings = clickVersion()
        // Three versions are served, and the dialog must name 1.2.15, the highest. Its positive
        // button starts the download.
        awaitDialog(settings.getString(R.string.update_available, "1.2.15"))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val install = awaitStartedActivity(settings)
        // Download and install are both checked: the file must hold the same bytes as served, and
        // the started intent must be a view intent with the APK MIME type pointing at that file.
        assertArrayEquals(served["GSF_Mobile_1.2.15.apk"], download.readBytes())
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().endsWith("GSF_Mobile_1.2.15.apk"))
    }

    @Test
    fun versionCheckWithNothingNewerSaysUpToDate() {
        // GsfLog 9.9.9 has a higher version but another name, so the test expects it to be ignored
        // and the two GSF_Mobile files not to count as newer.
        serve("GSF_Mobile_1.2.13.apk", "GSF_Mobile_1.2.14.apk", "GsfLog 9.9.9.apk")
        val settings = clickVersion()
        awaitDialog(settings.getString(R.string.up_to_date))
    }

    @Test
    fun refusedLoginEndsInUpdateSearchError() {
        serve("GSF_Mobile_1.2.15.apk", password = "wrong")
        val settings = clickVersion()
        awaitDialog(settings.getString(R.string.error_searching_updates))
        // orEmpty covers a storage folder for which listFiles returns null. No .apk may be left
        // behind after the failed login.
        assertTrue(File(StorageManager.storagePath).listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    @Test
    fun gsflogCheckOffersNewestGsflogApkAndDownloadsItForSending() {
        val served = serve("GsfLog 1.0.4.apk", "GsfLog 1.0.5.apk", "GSF_Mobile_1.2.15.apk")
        // update_check is the other preference, which looks at GsfLog files; the GSF_Mobile file
        // served beside them must not be offered.
        val settings = clickVersion("update_check")
        awaitDialog(settings.getString(R.string.update_available, "1.0.5"))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Unlike the app update, this download lands in the SendToGSFLOG folder under the export
        // path.
        val download = File(StorageManager.exportPath, "SendToGSFLOG/GsfLog 1.0.5.apk")
        // The loop ends when the latest dialog is a ProgressDialog that no longer shows, or after
        // 15 s; in the second case the byte comparison below reports the failure.
        val deadline = System.currentTimeMillis() + 15_000
        // the download ends when its progress dialog is dismissed
        while (ShadowDialog.getLatestDialog().let { it !is android.app.ProgressDialog || it.isShowing } &&
            System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertArrayEquals(served["GsfLog 1.0.5.apk"], download.readBytes())
    }
}
