/*
 * A settings entry that, when tapped, opens a login dialog and uses the entered credentials to run
 * a cloud login and download through CloudConnectionAndDownload. The work runs only when a
 * cellular or Wi-Fi network is active, and it runs on the host's lifecycle coroutine scope. An
 * access token is fetched first and then used to get the PWD. Credentials are saved to AppSettings
 * only after both calls succeed, and then the PWD is converted and a new device file is sent. The
 * entry's summary is read from AppSettings.instance.clientNameFtp, and refresh re-applies it after
 * a successful login.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.log.ExceptionManager
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloudConfigPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs) {

    override fun onClick() {
        super.onClick()

        val builder = AlertDialog.Builder(context)
        val inflater = View.inflate(context, R.layout.dialog_login, null)
        builder.setView(inflater)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val txtLoginUserName = inflater.findViewById<TextInputEditText>(R.id.txt_login_username)
        val txtLoginPassword = inflater.findViewById<TextInputEditText>(R.id.txt_login_password)

        // Prefills the stored user and puts the "dev:" prefix back when portalDev is set, so the
        // parsing below gets the same flag back. For example, portalUser "alice" with portalDev
        // true shows "dev:alice".
        if (AppSettings.instance.portalUser.isNotEmpty()) {
            var username =
                if (AppSettings.instance.portalDev) "dev:${AppSettings.instance.portalUser}" else AppSettings.instance.portalUser
            txtLoginUserName.setText(username)
        }

        inflater.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            val userName = txtLoginUserName.text?.toString()
            val password = txtLoginPassword.text?.toString()

            // Blank fields only reveal an error label and keep the dialog open. The name is
            // checked before the password, so only one label appears per click.
            if (userName.isNullOrEmpty()) {
                dialog.findViewById<TextView>(R.id.empty_name)?.visibility = View.VISIBLE
                return@setOnClickListener
            } else if (password.isNullOrEmpty()) {
                dialog.findViewById<TextView>(R.id.empty_password)?.visibility = View.VISIBLE
                return@setOnClickListener
            }

            var dev = false
            var userNameToUse = userName
            // replaceFirst removes only the leading prefix: "dev:bob" gives dev = true and user
            // "bob", while "bob" stays as is with dev = false.
            if (userName.startsWith("dev:")) {
                dev = true
                userNameToUse = userName.replaceFirst("dev:", "")
            }

            val cm: ConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Capabilities are null when there is no active network, which sends the flow to the
            // else branch. Transports other than cellular and Wi-Fi are treated as no connection.
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if ((capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) || (capabilities != null && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ))
            ) {
                var cloudConnection = CloudConnectionAndDownload(userNameToUse, password, dev)
                (context as LifecycleOwner).lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                "${context.getString(R.string.connecting)}...",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // The PWD call needs the token, so this order is fixed. A failure in
                        // either call skips the AppSettings writes below, and the previously
                        // stored credentials are kept.
                        val accessToken = cloudConnection.getAccessToken()
                        val pwd = cloudConnection.getPWDLogin(accessToken)

                        AppSettings.instance.portalUser = userNameToUse
                        AppSettings.instance.portalPassword = password
                        AppSettings.instance.portalDev = dev

                        cloudConnection.convertPWD(context, pwd)
                        cloudConnection.sendNewDeviceFile(pwd)
                        withContext(Dispatchers.Main) {
                            // Runs on Main because it updates the preference shown in the list.
                            refresh()
                        }
                    } catch (ex: CloudConnectionAndDownload.UserForbiddenException) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                context.getString(R.string.l_usager_s_n_a_pas_les_droits_n_cessaires_sur_le_portail_gsf),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (ex: CloudConnectionAndDownload.UnableToConnectException) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                context.getString(R.string.impossible_de_se_connecter_au_portail_gsf),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (ex: CloudConnectionAndDownload.InvalidCredentialsException) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                context.getString(R.string.invalid_credentials),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (ex: ApplicationException) {
                        withContext(Dispatchers.Main) {
                            // Errors are matched in order: the three CloudConnectionAndDownload
                            // exceptions each get their own string, then ApplicationException
                            // shows its own message, and anything else goes to ExceptionManager
                            // with an empty message.
                            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
                        }
                    } catch (ex: Exception) {
                        ExceptionManager.showMessageDialogAndLogException(
                            context,
                            "",
                            ex,
                            context.getString(R.string.error)
                        )
                    }
                }
                // Dismisses the dialog right after the coroutine is launched, without waiting for
                // it. Results reach the user only through toasts or the error dialog.
                dialog.dismiss()
            } else {
                // With no usable network the dialog stays open, so the user can retry without
                // typing the fields again.
                Toast.makeText(
                    context,
                    context.getString(R.string.need_network_connection),
                    Toast.LENGTH_LONG
                ).show()

            }
        }

        inflater.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.ftp_settings)
    }

    override fun getKey(): String {
        // A fixed key replaces any key given in the XML attributes.
        return "ConfigCloud"
    }

    override fun getSummary(): CharSequence {
        // Any exception while reading clientNameFtp yields an empty summary, so the settings list
        // still renders.
        return try {
            AppSettings.instance.clientNameFtp
        } catch (e: Exception) {
            ""
        }
    }

    fun refresh() {
        // Passes the current getSummary value back to the summary setter, so the shown summary
        // picks up the clientNameFtp stored after login.
        summary = summary
    }
}
