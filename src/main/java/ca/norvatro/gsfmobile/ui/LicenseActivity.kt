/*
 * Asks for a four-part licence key, joins the parts into one dashed key and activates it on the
 * licence server in lifecycleScope. A successful activation turns off the Lite flag in AppSettings
 * and moves to MainActivity. A refusal from the server is mapped to its own title and message by
 * showServerError, and any other failure is reported as a network problem. The Next button stays
 * disabled while a request is running.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmobile.LiteActivity
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.databinding.ActivityLicenseBinding
import ca.norvatro.gsfmobile.license.License
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings

import com.zallavik.model.exceptions.ZallaVikServerException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The licence screen: the key is typed in four fields and activated with Next. The answer is
 * shown in a MessageDialog; "open Lite" opens LiteActivity instead.
 */
class LicenseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLicenseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The root view is padded by the system bar insets, so edge-to-edge content stays clear of
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        binding.btnNext.setOnClickListener { activateLicense() }

        binding.lblOpenLite.setOnClickListener {
            startActivity(Intent(this, LiteActivity::class.java))
            finish()
        }
    }

    private fun activateLicense() {
        val fields = listOf(binding.txtLicence1, binding.txtLicence2, binding.txtLicence3, binding.txtLicence4)
        // Spaces around each part are trimmed, so a field holding only spaces counts as empty.
        val parts = fields.map { it.text.toString().trim() }

        // Every one of the four fields must be filled before anything is sent.
        if (parts.any { it.isEmpty() }) {
            MessageDialog.show(
                this,
                getString(R.string.fields_can_t_be_empty),
                getString(R.string.error),
                getString(R.string.close)
            )
            return
        }

        // For example, "AB12", "CD34", "EF56" and "GH78" give "AB12-CD34-EF56-GH78".
        val key = parts.joinToString("-")
        // Disabling Next keeps a second tap from starting another activation while this one runs.
        binding.btnNext.isEnabled = false

        // Activation asks the licence server, so it runs off the main thread.
        lifecycleScope.launch {
            try {
                val active = withContext(Dispatchers.IO) { License.activateLicense(key) }
                if (active) {
                    // An activated licence leaves the Lite mode.
                    AppSettings.instance.myLicense = false
                    startActivity(Intent(this@LicenseActivity, MainActivity::class.java))
                    finish()
                } else {
                    MessageDialog.show(
                        this@LicenseActivity,
                        getString(R.string.licence_inactive_message),
                        getString(R.string.license_not_active),
                        getString(R.string.close)
                    )
                }
            } catch (ex: ZallaVikServerException) {
                showServerError(ex)
            } catch (ex: Exception) {
                // Any other failure is shown as a missing network connection, whatever its actual
                // cause.
                MessageDialog.show(
                    this@LicenseActivity,
                    getString(R.string.need_network_connection),
                    getString(R.string.error),
                    getString(R.string.close)
                )
            } finally {
                // Next is enabled again after every outcome, including a success that is about to
                // finish the activity.
                binding.btnNext.isEnabled = true
            }
        }
    }

    /**
     * The server's refusal, shown with the same titles and messages as SplashScreen.
     */
    private fun showServerError(ex: ZallaVikServerException) {
        // A server error with no code goes to the else branch.
        val code = ex.serverError?.code
        val titre: String
        val message: String
        when (code) {
            "license_activated_max_times" -> {
                titre = getString(R.string.license_activated_max_times)
                message = getString(R.string.licence_activated_max_message)
            }

            "license_not_active" -> {
                titre = getString(R.string.license_not_active)
                message = getString(R.string.licence_inactive_message)
            }

            "trial_expired" -> {
                titre = getString(R.string.trial_expired)
                message = getString(R.string.trial_expired_message)
            }

            "license_not_found" -> {
                titre = getString(R.string.license_not_found)
                message = getString(R.string.check_license_number)
            }

            else -> {
                // An unknown code is shown as the title itself, with a generic request to contact
                // support.
                titre = code ?: getString(R.string.error)
                message = getString(R.string.please_contact_us)
            }
        }
        MessageDialog.show(this, message, titre, getString(R.string.close))
    }
}
