/*
 * Lets the user pick the map autopan orientation from every AppSettings.MapOrientation value, with
 * localized labels. The choice is stored as the enum's integer value, not its name.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import ca.norvatro.gsfmobile.R

/** Preference for picking the map autopan orientation setting.
 */
class MapOrientationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null): ListPreference(context, attrs ) {
    init {
        summaryProvider= SummaryProvider<ListPreference> {
            getLabel(AppSettings.instance.mapAutoPanOrientation)
        }
        entries= AppSettings.MapOrientation.values().map({getLabel(it)}).toTypedArray()
        entryValues= AppSettings.MapOrientation.values().map({it.toString()}).toTypedArray()
    }

    /** Gets the string label of an orientation to display.
     */
    private fun getLabel(value:AppSettings.MapOrientation):String{
        return when(value){
            AppSettings.MapOrientation.NorthUp->context.getString(R.string.north_up)
            AppSettings.MapOrientation.DirectionUp->context.getString(R.string.direction_up)
        }
    }

    override fun persistString(value: String?):Boolean{
        if(value==null){
            return false
        }
        // valueOf turns the entry value, which is the enum name, back into the constant, and
        // persistInt stores that constant's value field.
        return persistInt(AppSettings.MapOrientation.valueOf(value).value)
    }

    override fun getPersistedString(defaultReturnValue: String?):String{
        // NorthUp's integer is the default when nothing is stored. The integer is then turned back
        // into the enum name so it matches entryValues.
        val persistedId=getPersistedInt(AppSettings.MapOrientation.NorthUp.value)
        return AppSettings.MapOrientation.fromInt(persistedId).toString()
    }

}
