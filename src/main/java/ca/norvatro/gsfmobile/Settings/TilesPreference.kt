/*
 * Builds a list preference whose choices are a default label followed by the tile names that
 * MvtManager reports, and whose summary shows the stored tile or that label.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference
import androidx.preference.Preference

import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmobile.R

class TilesPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs) {

    init { initialize() }

    private fun initialize() {
        this.summaryProvider = Preference.SummaryProvider<ListPreference> {
            // An unset key falls back to the default tile label, so the summary is never blank.
            val sharedPreferences = preferenceManager.sharedPreferences!!
            sharedPreferences.getString(key, context.getString(R.string.default_emptyTile))
        }

        try {
            val tiles = MvtManager.getTilesInFolder().toTypedArray()
            // Both arrays get their extra first item in the same position, so index 0 pairs the
            // default label with an empty value and every tile name is also its own value.
            this.entries = (arrayOf(context.getString(R.string.default_emptyTile)) + tiles)
            this.entryValues = (arrayOf("") + tiles)
        } catch (e: Exception) { } // Entries stay unset when the tiles can't be listed
    }

}
