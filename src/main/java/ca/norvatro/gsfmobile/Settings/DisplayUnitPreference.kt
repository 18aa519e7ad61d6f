/*
 * List preference for the display unit that shows localized labels but stores the chosen
 * AppSettings.DisplayUnits constant as its int value. persistString and getPersistedString convert
 * between the enum name that ListPreference works with and that int.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import ca.norvatro.gsfmobile.R

class DisplayUnitPreference(context: Context, attrs: AttributeSet?): ListPreference(context, attrs) {
    constructor(context: Context): this(context, null)

    init {
        summaryProvider = SummaryProvider<ListPreference> {
            getLabel(AppSettings.instance.displayUnit)
        }

        // Entries and entryValues both follow the values() order, so index i pairs a label with
        // its enum name.
        entries = AppSettings.DisplayUnits.values().map { value ->
            getLabel(value)
        }.toTypedArray()

        entryValues = AppSettings.DisplayUnits.values().map { value ->
            value.toString()
        }.toTypedArray()
    }

    private fun getLabel(value: AppSettings.DisplayUnits): String {
        return when(value) {
            AppSettings.DisplayUnits.Metric -> context.getString(R.string.metric)
            AppSettings.DisplayUnits.Imperial -> context.getString(R.string.imperial)
        }
    }

    override fun persistString(value: String?): Boolean {
        if (value == null) {
            return false
        }
        // valueOf throws on a string that names no constant. For example, "Imperial" is stored as
        // Imperial.value.
        return persistInt(AppSettings.DisplayUnits.valueOf(value).value)
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        val value = getPersistedInt(AppSettings.DisplayUnits.Metric.value)
        return AppSettings.DisplayUnits.fromInt(value).toString()
    }
}
