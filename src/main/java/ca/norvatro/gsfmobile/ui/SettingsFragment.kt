package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.get
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.LoadPwd
import ca.norvatro.gsfmobile.settings.LockSettingsView
import ca.norvatro.gsfmobile.settings.UpgradeLicense
import kotlinx.coroutines.launch

/**
 * Defines the "Settings" screen (Preference Fragment).
 *
 * This fragment displays app settings and provides specific handlers for:
 * 1. Lock functionality.
 * 2. File import (FTP configuration file).
 * 3. License-specific UI visibility (e.g., hiding location settings for "My Mode").
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * onActivityResult acts only on results that carry this request code. Any other code is passed
     * to super and ignored here.
     */
    companion object {
        const val SCAN_CODE_FTP_CONFIG_FILE_REQUEST_CODE =
            72
    }

    // Reference to the custom preference that manages the Lock state.
    private lateinit var lockSettingsView: LockSettingsView

    // List of preference keys that should remain enabled when the lock state is active.
    private val filterElementList = arrayListOf(
        "username",
        "protect",
        "displayUnit",
        "decimalHour",
        "FirstDayOfWeek",
        "daySpan",
        "basemap",
        "overlay",
        "geopdf",
        "tiles",
        "mapAutoPanOrientation",
        "locationProviderType",
        "generate_wifi_file",
        "show_license",
        "splashtop",
        "myLicense",
        "version_preference",
        "update_check"
    )

    /**
     * Loads the preferences XML resource and initializes component logic.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
       // Load preferences from XML (root_preferences.xml)
       setPreferencesFromResource(R.xml.root_preferences, rootKey)
       // Initialize dynamic logic based on settings
       setupPreferences()
       // This requires the XML to define "protect" as a LockSettingsView. Otherwise the !! or the
       // cast throws and the screen fails to open.
       checkLockState()
    }

    /**
     * Receives the path of an FTP configuration file and imports it.
     * Errors are shown in a dialog and logged.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick, or a result with a different request code, does nothing.
        if (requestCode == SCAN_CODE_FTP_CONFIG_FILE_REQUEST_CODE &&
            resultCode == Activity.RESULT_OK) {

            // 1. Get the returned file path
            val filePath: String? = data!!.getStringExtra("KEY_FILE_PATH")

            // The coroutine is tied to the fragment's lifecycle, so it is cancelled if the
            // fragment is destroyed.
            lifecycleScope.launch {
                try {
                    // 2. Import the FTP configuration and create the password file
                    if(filePath != null) {
                        // A null path skips the import silently, with no dialog.
                        val loadPwd = LoadPwd(requireContext(), filePath)
                        loadPwd.importFtpConfig()
                        // This runs only if importFtpConfig returned normally. A throw skips
                        // password file creation and goes to the dialog.
                        loadPwd.createPwdFile()
                    }
                } catch (e: Throwable) {
                    // Any failure from construction, import or file creation is shown with the
                    // download_error text and logged under the settings title.
                    ExceptionManager.showMessageDialogAndLogException(
                        requireContext(),
                        getString(R.string.download_error),
                        e,
                        getString(R.string.settings)
                    )
                }
            }
        }
    }

    /**
     * Adjusts preference visibility based on the "My Mode" license status.
     * Shows the license preference and hides units and location settings
     * when the "My Mode" license is active.
     */

    private fun setupPreferences() {
        // When true, the upgrade preference is shown and the units and location settings are
        // hidden. When false, the reverse.
        val myLicenseKey = AppSettings.instance.myLicense
        // ค้นหา Preferences จาก findPreference โดยตรง
        findPreference<UpgradeLicense>("myLicense")?.isVisible = myLicenseKey
        findPreference<ListPreference>("displayUnit")?.isVisible = !myLicenseKey
        // ค้นหา Category key ของคุณ
        preferenceScreen.findPreference<PreferenceCategory>("locationSettings")?.isVisible = !myLicenseKey
    }


    /**
     * Configures the [LockSettingsView] listener to manage UI state transitions when the
     * app is locked or unlocked. Disables controls if local lock is active.
     */
    private fun checkLockState() {

        // 1. ค้นหาอ็อบเจกต์ของคุณจากระบบ Jetpack Preference
        lockSettingsView = findPreference<Preference>("protect")!! as LockSettingsView

        // 2. สั่งให้โหลดค่าสถานะการล็อกปัจจุบัน
        lockSettingsView.loadCurrentState()

        // 3. ติดตั้งระบบลิสเตนเนอร์ ให้ดักฟังการเปลี่ยนสถานะการล็อก
        lockSettingsView.lockStateChangeListener = object : LockSettingsView.LockStateChangeListener {

            override fun onLockStateChanged(isLocked: Boolean) {
                if (isLocked) {
                    disablePreferences()
                } else {
                    enablePreferences()
                }
            }
        }

        // 4. ระบบเช็คสถานะตอนแรกเปิดหน้าจอ
        if (lockSettingsView.isLockActive()) {
            // The listener only reports later changes, so the current lock state is applied once
            // here when the screen opens.
            disablePreferences()
        } else {
            enablePreferences()
        }
    }

    /**
     * Disables preference elements that are not in the [filterElementList].
     * Used when the application-wide lock state is active.
     */
    private fun disablePreferences() {
        val preferenceScreen: PreferenceScreen = preferenceScreen
        val preferenceCount: Int = preferenceScreen.preferenceCount
        for (i in 0 until preferenceCount) {
            // Only top-level preferences and the direct children of top-level categories are
            // toggled. Anything nested deeper keeps its current enabled state.
            val preference: Preference = preferenceScreen[i]
            // Categories themselves are never disabled. Disabling a group would also grey out its
            // allow-listed children.
            if (preference is PreferenceCategory) {
                val childCount: Int = preference.preferenceCount
                for (j in 0 until childCount) {
                    val childPreference: Preference = preference[j]
                    val key: String? = childPreference.key
                    // A child with no key gives contains(null) == false, so it is disabled while
                    // locked.
                    childPreference.isEnabled = filterElementList.contains(key)
                }
            } else {
                val key: String? = preference.key
                preference.isEnabled = filterElementList.contains(key)
            }
        }
    }

    /**
     * Re-enables all preference elements.
     * Used when the application-wide lock state is cleared.
     */
    private fun enablePreferences() {
        // Unlocking enables every preference at the same depth as disablePreferences, ignoring
        // filterElementList.
        val preferenceScreen: PreferenceScreen = preferenceScreen
        val preferenceCount: Int = preferenceScreen.preferenceCount
        for (i in 0 until preferenceCount) {
            val preference: Preference = preferenceScreen[i]
            if (preference is PreferenceCategory) {
                val childCount: Int = preference.preferenceCount
                for (j in 0 until childCount) {
                    val childPreference: Preference = preference[j]
                    childPreference.isEnabled = true
                }
            } else {
                preference.isEnabled = true
            }
        }
    }
}
