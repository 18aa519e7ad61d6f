/*
 * Checks under Robolectric that tapping the settings tab's lock preference and entering a password
 * turns the lock on. While it is on, ManageLists is disabled but username stays enabled, and the
 * SHA-256 hex digest of the password is stored under password_key in the default shared
 * preferences. openSettings hosts a fresh SettingsFragment, and tapLock drives the lock's password
 * dialog. The lock must still show as checked in a second fragment. While locked, a wrong password
 * leaves it on and the stored one turns it off.
 */
package ca.norvatro.gsfmobile.settings

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LockSettingsTest {

    /** The settings tab's fragment, hosted as the navigation host hosts it (see SettingsTest). */
    private fun openSettings(): SettingsFragment {
        AppLauncher.grantPermissions()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Idling the main looper lets work posted during the commit run before the tests look up
        // preferences.
        ShadowLooper.idleMainLooper()
        return fragment
    }

    /** Taps the lock box, types the password in its dialog and confirms. */
    private fun tapLock(fragment: SettingsFragment, password: String) {
        // The click opens the password dialog, which is then fetched as the latest dialog shown,
        // so it must come before getLatestDialog.
        fragment.findPreference<Preference>("protect")!!.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_pwd_setting).setText(password)
        dialog.findViewById<android.view.View>(R.id.btn_confirm_pwd_setting).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun locked(fragment: SettingsFragment) =
        fragment.findPreference<LockSettingsView>("protect")!!.isLockActive()

    private fun manageListsEnabled(fragment: SettingsFragment) =
        fragment.findPreference<Preference>("ManageLists")!!.isEnabled

    @Test
    fun lockingKeepsOnlyTheListedPreferencesAndHoldsWhenReopened() {
        val fragment = openSettings()
        tapLock(fragment, "s3cret")
        assertTrue(locked(fragment))
        assertFalse(manageListsEnabled(fragment))
        assertTrue(fragment.findPreference<Preference>("username")!!.isEnabled)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The expected value is built as two lowercase hex digits per digest byte, so byte 0x0a
        // becomes "0a".
        val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest("s3cret".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(sha256, prefs.getString("password_key", null))

        // A second, separate fragment must show the lock as checked, so the lock is not held only
        // in the first fragment's preference objects.
        val reopened = openSettings()
        assertTrue(reopened.findPreference<LockSettingsView>("protect")!!.isChecked)
        assertFalse(manageListsEnabled(reopened))
    }

    @Test
    fun wrongPasswordKeepsItLockedAndTheRightOneUnlocks() {
        val fragment = openSettings()
        tapLock(fragment, "s3cret")

        // Tapping while locked tests the typed password against the stored one; "guess" differs
        // from it.
        tapLock(fragment, "guess")
        assertTrue(locked(fragment))
        assertTrue(fragment.findPreference<LockSettingsView>("protect")!!.isChecked)
        assertFalse(manageListsEnabled(fragment))

        tapLock(fragment, "s3cret")
        assertFalse(locked(fragment))
        assertTrue(manageListsEnabled(fragment))
    }
}
