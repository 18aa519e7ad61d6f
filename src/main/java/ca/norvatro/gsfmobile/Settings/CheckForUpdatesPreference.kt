/*
 * A settings entry that starts an update check through UpdateManager on the hosting activity's
 * lifecycle scope when tapped with a cellular or Wi-Fi connection, and otherwise shows a long
 * toast asking for a network.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AttributeSet
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsfmobile.R
import kotlinx.coroutines.launch

class CheckForUpdatesPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {

    override fun getTitle(): CharSequence {
        return context.getString(R.string.download_gsflog)
    }

    /**
     * Unwraps the context chain until an AppCompatActivity is found, returning null when the chain
     * ends without one.
     */
    private fun findActivity(): AppCompatActivity? {
        var ctx: Context? = context
        while (ctx is ContextWrapper) {
            if (ctx is AppCompatActivity) return ctx
            ctx = ctx.baseContext
        }
        return null
    }

    override fun onClick() {
        super.onClick()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Only cellular and Wi-Fi transports count; with no active network the capabilities are
        // null and the toast branch runs.
        if ((capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) == true ||
            (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) == true) {
            // If no activity is found, the ?. call skips the launch and the tap does nothing; the
            // coroutine ends with the activity's lifecycle.
            findActivity()?.lifecycleScope?.launch {
                UpdateManager.checkForGsflogUpdatesOnFTP(context)
            }
        } else {
            Toast.makeText(
                context, context.getString(R.string.need_network_connection),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
