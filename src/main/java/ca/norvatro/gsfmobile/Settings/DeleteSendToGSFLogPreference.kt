/*
 * Settings row with a fixed, localized title that opens DeleteSendToGSFLogDialog when tapped. It
 * keeps no value of its own and leaves the rest to the dialog.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.ui.DeleteSendToGSFLogDialog

class DeleteSendToGSFLogPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    constructor(context: Context): this(context, null)

    override fun getTitle(): CharSequence {
        return context.getString(R.string.supprimer_les_donn_es_envoy_es_gsflog)
    }

    override fun onClick() {
        DeleteSendToGSFLogDialog(context).show()
    }
}
