/*
 * A preference with a fixed title that starts ListActivity from its own context when tapped.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.ui.ListActivity

/** Preference that opens the list management screen (ListActivity) when tapped.
 */
class ManageListsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null): Preference(context, attrs) {

    override fun onClick() {
        super.onClick()
        val intent = Intent(context, ListActivity::class.java)
        context.startActivity(intent)
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.manage_lists)
    }

    /**
     * The key is hard-coded, so it stays the same whatever key the layout XML gives.
     */
    override fun getKey(): String {
        return "ManageLists"
    }
}
