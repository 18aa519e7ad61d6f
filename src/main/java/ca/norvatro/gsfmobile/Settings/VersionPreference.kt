/*
 * A settings entry that shows a fixed version string and a date label built from a fixed
 * millisecond timestamp, and on click starts an update check only if the active network uses Wi-Fi
 * or cellular.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AttributeSet
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import ca.norvatro.gsfmobile.R

import java.util.Calendar

import kotlinx.coroutines.launch

class VersionPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    override fun getTitle() = context.getString(R.string.version)
    override fun getSummary() = "1.2.14" + "\n" + Date.getDateDisplayLabel(
        Calendar.getInstance().also { it.timeInMillis = 1764190780609L })

    override fun onClick() {
        super.onClick()

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // A null result, as when no network is active, sends control to the toast below.
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        // An Ethernet-only link also gets the toast. The check runs in the hosting activity's
        // lifecycleScope, so the context must be an AppCompatActivity and the check is cancelled
        // when that activity is destroyed.
        if( capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) )
            (context as AppCompatActivity).lifecycleScope.launch { UpdateManager.checkForUpdatesOnFTP(context) }
        else
            Toast.makeText(context, context.getString(R.string.need_network_connection), Toast.LENGTH_LONG).show()

    }

}
