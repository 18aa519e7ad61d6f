/*
 * List preference for the first day of the week that shows localized day names but stores the
 * chosen AppSettings.DayOfWeek constant as its int value. persistString and getPersistedString
 * translate between the enum name used by ListPreference and that int.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import ca.norvatro.gsfmobile.R

class FirstWeekDayPreference(context: Context, attrs: AttributeSet?): ListPreference(context, attrs) {
    constructor(context: Context): this(context, null)

    init {
        // The summary reads AppSettings.instance.firstDayOfWeek each time it is shown, not the
        // string held by this preference.
        summaryProvider = SummaryProvider<ListPreference> {
            getLabel(AppSettings.instance.firstDayOfWeek)
        }

        entries = AppSettings.DayOfWeek.values().map { value ->
            getLabel(value)
        }.toTypedArray()

        entryValues = AppSettings.DayOfWeek.values().map { value ->
            value.toString()
        }.toTypedArray()
    }

    private fun getLabel(dayOfWeek: AppSettings.DayOfWeek): String {
        // This when must cover every DayOfWeek constant, so a new constant needs a label here
        // before the code compiles.
        return when(dayOfWeek) {
            AppSettings.DayOfWeek.Monday -> context.getString(R.string.lundi)
            AppSettings.DayOfWeek.Tuesday -> context.getString(R.string.mardi)
            AppSettings.DayOfWeek.Wednesday -> context.getString(R.string.mercredi)
            AppSettings.DayOfWeek.Thursday -> context.getString(R.string.jeudi)
            AppSettings.DayOfWeek.Friday -> context.getString(R.string.vendredi)
            AppSettings.DayOfWeek.Saturday -> context.getString(R.string.samedi)
            AppSettings.DayOfWeek.Sunday -> context.getString(R.string.dimanche)
        }
    }

    override fun persistString(value: String?): Boolean {
        // A null value is not saved, and the call reports false.
        if (value == null) {
            return false
        }
        return persistInt(AppSettings.DayOfWeek.valueOf(value).value)
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // When nothing is stored, Monday.value is read back, so the list starts on Monday.
        val value = getPersistedInt(AppSettings.DayOfWeek.Monday.value)
        return AppSettings.DayOfWeek.fromInt(value).toString()
    }
}
