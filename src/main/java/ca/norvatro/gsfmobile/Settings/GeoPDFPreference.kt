/*
 * List preference offering the GeoPDF files returned by MvtManager, plus a first entry meaning
 * none whose stored value is an empty string.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmobile.R

class GeoPDFPreference(context: Context, attrs: AttributeSet?): ListPreference(context, attrs) {
    constructor(context: Context): this(context, null)

    init {
        initialize()
    }

    private fun initialize() {
        summaryProvider = SummaryProvider<ListPreference> {
            // The summary is computed when shown, so by then the preference must be attached to a
            // manager that has shared preferences.
            val prefs = preferenceManager.sharedPreferences!!
            prefs.getString(key, context.getString(R.string.aucun_geopdf))
        }

        try {
            val geoPdfInFolder = MvtManager.getGeoPDFInFolder().toTypedArray()
            // For example, files a.pdf and b.pdf give the entries [none label, a.pdf, b.pdf] and
            // the values ["", a.pdf, b.pdf].
            entries = arrayOf(context.getString(R.string.aucun_geopdf)) + geoPdfInFolder
            entryValues = arrayOf("") + geoPdfInFolder
        }
        catch (e: Exception) {
            // Entries stay unset when the list can't be built
        }
    }
}
