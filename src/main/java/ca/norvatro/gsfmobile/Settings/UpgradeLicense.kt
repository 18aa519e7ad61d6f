/*
 * A settings entry with a fixed title and key that asks for confirmation through MessageDialog
 * when clicked, and opens LicenseActivity only if the user answers yes.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.ui.LicenseActivity

class UpgradeLicense @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    override fun getTitle() = context.getString(R.string.upgradeLicense)
    override fun isEnabled() = super.isEnabled()
    override fun getKey() = "myLicense"

    override fun onClick() {
        super.onClick()

        // Keeps a reference to the preference so the dialog callback can reach its context after
        // onClick has returned.
        val license = this
        MessageDialog.show(
            context,
            context.getString(R.string.sure_to_upgrade), context.getString(R.string.upgradeLicense),
            context.getString(R.string.yes), context.getString(R.string.no)) { b: Any ->
                if (b as Boolean)
                    // Runs only when the dialog callback reports true, the yes answer; any other
                    // answer leaves the settings screen as it is.
                    license.context.startActivity(Intent(
                        license.context,
                        LicenseActivity::class.java))
            }

    }

}
