/*
 * Builds the settings screen from root_preferences and adjusts it by license and lock state.
 * onCreatePreferences first applies the myLicense visibility rules, then checkLockState reads the
 * current lock from the "protect" preference, registers a listener for later changes and applies
 * the state it read. While the lock is active, every preference outside filterElementList is
 * disabled; unlocking enables everything again.
 */
package ca.norvatro.gsfmobile.ui

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.LockSettingsView
import ca.norvatro.gsfmobile.settings.UpgradeLicense

class LiteSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var lockSettingsView: LockSettingsView
    /**
     * Keys that stay enabled while locked; "protect" is listed so the lock itself can still be
     * switched off.
     */
    private val filterElementList = arrayListOf(
        "username",
        "protect",
        "displayUnit",
        "decimalHour",
        "FirstDayOfWeek",
        "daySpan",
        "basemap",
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

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        setupPreferences()
        checkLockState()
    }

    private fun setupPreferences() {
        // With myLicense true, "myLicense" is shown while "displayUnit" and the "locationSettings"
        // category are hidden; false reverses all three.
        val bLoaderPermission: UpgradeLicense? = findPreference("myLicense")
        bLoaderPermission?.isVisible = AppSettings.getInstance().myLicense

        val units: ListPreference? = findPreference("displayUnit")
        units?.isVisible = !AppSettings.getInstance().myLicense

        val locationCategory = preferenceScreen.findPreference<PreferenceCategory>("locationSettings")
        locationCategory?.isVisible = !AppSettings.getInstance().myLicense
    }

    fun checkLockState() {
        // Requires a "protect" preference of type LockSettingsView in the XML; otherwise the
        // non-null assertion throws. Each call replaces the previous listener.
        lockSettingsView = findPreference("protect")!!
        lockSettingsView.loadCurrentState()

        lockSettingsView.lockStateChangeListener = object : LockSettingsView.LockStateChangeListener {
            override fun onLockStateChanged(isLocked: Boolean) {
                if (isLocked) {
                    disablePreferences()
                } else {
                    enablePreferences()
                }
            }
        }
        // The listener handles later changes; this applies the state just loaded.
        if (lockSettingsView.isLockActive()) {
            disablePreferences()
        } else {
            enablePreferences()
        }
    }

    private fun disablePreferences() {
        val preferenceScreen = preferenceScreen
        // Only two levels are visited: top-level items and the direct children of a top-level
        // category. For example, "basemap" stays enabled, while any key not in the list is
        // disabled; the category item itself keeps its own enabled flag.
        for (i in 0 until preferenceScreen.preferenceCount) {
            val preference = preferenceScreen.getPreference(i)
            when (preference) {
                is PreferenceCategory -> {
                    for (j in 0 until preference.preferenceCount) {
                        val childPreference = preference.getPreference(j)
                        childPreference.isEnabled = childPreference.key in filterElementList
                    }
                }
                else -> {
                    // A preference without a key is not in the list, so it is disabled.
                    preference.isEnabled = preference.key in filterElementList
                }
            }
        }
    }

    /**
     * Walks the same two levels as disablePreferences and enables every item, whatever the list
     * says.
     */
    private fun enablePreferences() {
        val preferenceScreen = preferenceScreen
        for (i in 0 until preferenceScreen.preferenceCount) {
            val preference = preferenceScreen.getPreference(i)
            when (preference) {
                is PreferenceCategory -> {
                    for (j in 0 until preference.preferenceCount) {
                        val childPreference = preference.getPreference(j)
                        childPreference.isEnabled = true
                    }
                }
                else -> {
                    preference.isEnabled = true
                }
            }
        }
    }
}
