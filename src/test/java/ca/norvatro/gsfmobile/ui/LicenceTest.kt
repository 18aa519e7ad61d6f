/*
 * Tests the licence flow under Robolectric. Each test builds a screen, acts on its views as a user
 * would, then checks the dialog shown, the texts visible and the activity started next. Dialogs
 * are found through ShadowDialog's latest dialog. Clicks are followed by idling the main looper so
 * posted work runs before the assertions. Activation answers from another thread, so the typed-key
 * test polls with awaitDialog. The empty-field test expects its error dialog at once, without
 * waiting.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.LiteActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.databinding.ActivityLicenseBinding
import ca.norvatro.gsfmobile.settings.UpgradeLicense
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * Application context used both to write preferences and to resolve the expected resource
     * strings.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Yields null when no dialog was shown or the latest one is no longer showing. The cast throws
     * if the latest dialog is not an AlertDialog.
     */
    private fun openDialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun clickPositive(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs work posted by the click, such as starting an activity, so the caller can assert on
        // it right away.
        ShadowLooper.idleMainLooper()
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees the next
     * start. It yields null when nothing was started.
     */
    private fun startedClass(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun licenceScreen(): Pair<LicenseActivity, ActivityLicenseBinding> {
        AppLauncher.grantPermissions()
        // setup() takes the activity through create, start and resume; binding to the view with id
        // main gives the tests named access to the key fields.
        val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        return screen to ActivityLicenseBinding.bind(screen.findViewById(R.id.main))
    }

    /** Activation runs on an IO thread and answers on the main looper: wait for its dialog. */
    private fun awaitDialog(): AlertDialog {
        // Ten-second wall-clock deadline. Each pass idles the main looper so the IO thread's
        // posted answer can run, then sleeps 10 ms. Timing out throws an AssertionError so the
        // test fails with a message.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            openDialog()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no dialog shown")
    }

    @Test
    fun startWithoutLiteRefusesLicenceAndOpensLicenceScreen() {
        // commit() writes synchronously, so the value is stored before AppLauncher.start runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("myLicense", false).commit()
        val splash = AppLauncher.start()

        val dialog = openDialog()!!
        assertTrue(AppLauncher.visibleTexts(splash).contains(app.getString(R.string.license_not_active)))
        clickPositive(dialog)
        assertEquals(LicenseActivity::class.java, AppLauncher.follow(splash)?.javaClass)
    }

    @Test
    fun typedKeyIsRefusedAndTheRefusalShown() {
        val (screen, views) = licenceScreen()
        // All four parts are filled, so the key passes the empty-field check and reaches
        // activation, where it is refused.
        views.txtLicence1.setText("AB12")
        views.txtLicence2.setText("CD34")
        views.txtLicence3.setText("EF56")
        views.txtLicence4.setText("GH78")
        views.btnNext.performClick()

        awaitDialog()
        val texts = AppLauncher.visibleTexts(screen)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.license_not_found)))
        assertTrue(texts.contains(app.getString(R.string.check_license_number)))
        // After the refusal the button stays enabled for another try, and no activity is started.
        assertTrue(views.btnNext.isEnabled)
        assertEquals(null, startedClass(screen))
    }

    @Test
    fun emptyKeyPartIsReportedWithoutActivating() {
        val (screen, views) = licenceScreen()
        views.txtLicence1.setText("AB12")
        views.txtLicence2.setText("CD34")
        views.txtLicence3.setText("EF56")
        // The fourth part is left empty.
        views.btnNext.performClick()

        // Checked without awaitDialog: the empty-field error is shown on the click itself.
        assertTrue(openDialog() != null)
        val texts = AppLauncher.visibleTexts(screen)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.fields_can_t_be_empty)))
        assertTrue(texts.contains(app.getString(R.string.error)))
        assertTrue(views.btnNext.isEnabled)
    }

    @Test
    fun openLiteTextOpensLite() {
        val (screen, views) = licenceScreen()
        views.lblOpenLite.performClick()
        assertEquals(LiteActivity::class.java.name, startedClass(screen))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun upgradeLicensePreferenceOpensLicenceScreen() {
        AppLauncher.grantPermissions()
        val settings = Robolectric.buildActivity(LiteSettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentByTag("settingsFrag") as LiteSettingsFragment
        // Same preference key, "myLicense", as the boolean written in the first test.
        val upgrade = fragment.findPreference<UpgradeLicense>("myLicense")!!
        assertTrue(upgrade.isVisible)
        upgrade.performClick()

        // A confirmation dialog comes first; its positive button starts the licence screen.
        clickPositive(openDialog()!!)
        assertEquals(LicenseActivity::class.java.name, startedClass(settings))
    }
}
