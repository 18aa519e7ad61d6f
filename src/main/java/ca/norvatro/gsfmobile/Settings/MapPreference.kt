/*
 * Offers the basemap files that MvtManager finds as a choice list, leaving out whichever one is
 * the current overlay. The list is built at construction and rebuilt on overlay changes, but only
 * between onAttached and onDetached, where the listener is registered and removed.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import androidx.preference.ListPreference
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmobile.R

class MapPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs) {
    init {
        initialize()
    }

    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        AppSettings.getInstance()

        // The selectable maps exclude the current overlay
        if (key == "overlay")
            refreshEntries()
    }

    override fun onAttached() {
        super.onAttached()

        AppSettings.getInstance().registerSettingsChangedListener(_settingsChangedListener)
    }

    override fun onDetached() {
        super.onDetached()

        AppSettings.getInstance().unregisterSettingsChangedListener(_settingsChangedListener)
    }

    private fun initialize() {
        // The summary shows the stored value, or the empty-map label when the key has no value
        // yet.
        summaryProvider = SummaryProvider<ListPreference> {
            _ -> preferenceManager.sharedPreferences!!.getString(key, context.getString(R.string.default_emptyMap))
        }

        refreshEntries()
    }

    private fun refreshEntries() {
        val basemaps = MvtManager.getBasemapsInFolder().filter { it != AppSettings.getInstance().overlay }
        // Display names drop the extension, so "lakes.basemap" is listed as "lakes".
        val basemapNames = basemaps.map { it.replace(".basemap", "") }

        // First entry stands for "no map"
        entries = arrayOf(context.getString(R.string.default_emptyMap)) + basemapNames
        // Values pair with entries by index, so choosing the empty-map label stores an empty
        // string.
        entryValues = arrayOf("") + basemaps
        notifyChanged()
    }
}
