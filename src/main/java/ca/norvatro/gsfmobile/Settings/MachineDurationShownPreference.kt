/*
 * Edits how many days other machines' tracklogs stay visible, as a numeric text preference bounded
 * to 1 through 30. The field starts from AppSettings, and an accepted value is pushed to both
 * AppSettings and OtherMachinesTracklogManager before it is persisted.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager

class MachineDurationShownPreference @JvmOverloads constructor(context: Context,attrs:AttributeSet?=null): EditTextPreference(context,attrs) {
    private val AMOUNT_OF_DAYS_MAX=30L

    init{
        initialize()
    }

    private fun initialize(){
        summaryProvider = SummaryProvider<Preference>{
            preference->preferenceManager.sharedPreferences?.getString(key,"")
        }
        try{
            text=AppSettings.instance.otherMachineVisibleDaySpan.toString()
            setOnBindEditTextListener { editText ->
                editText.inputType=InputType.TYPE_CLASS_NUMBER
            }
            setOnPreferenceChangeListener { _, newValue ->
                // Empty or out-of-int-range input is rejected instead of crashing
                val parsedInt=newValue.toString().toIntOrNull() ?: return@setOnPreferenceChangeListener false
                // The check runs on Long: for example "45" parses to 45, falls outside 1..30, so
                // false is returned and nothing is stored or applied.
                if((1L..AMOUNT_OF_DAYS_MAX).contains(parsedInt.toLong())) {
                    AppSettings.instance.otherMachineVisibleDaySpan = parsedInt
                    OtherMachinesTracklogManager.daysToDisplay = parsedInt
                    true
                } else false
            }
        } catch(_: Exception){

        }
    }
}
