/*
 * Hosts the settings screen and imports a configuration file returned by the selection screen
 * under request code 72. onCreate attaches LiteSettingsFragment under the tag "settingsFrag", and
 * onActivityResult later looks it up by that tag, so the two must keep using the same string.
 * After a successful result, a coroutine on lifecycleScope imports the FTP configuration, creates
 * the password file, then refreshes the "ConfigCloud" preference so the screen shows the new
 * values. Any failure in that chain is shown in a dialog and logged instead of crashing.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.settings.CloudConfigPreference
import ca.norvatro.gsfmobile.settings.LoadPwd
import kotlinx.coroutines.launch

class LiteSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_lite_activity)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one under the same tag.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, LiteSettingsFragment(), "settingsFrag")
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.settings)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 72: result of the configuration file selection
        if (requestCode == 72 && resultCode == RESULT_OK) {
            val filePath =
                data!!.getStringExtra("KEY_FILE_PATH")
            lifecycleScope.launch {
                try {
                    // A null path skips the import, so nothing changes and no dialog appears.
                    filePath?.let {
                        val loadPwd = LoadPwd(this@LiteSettingsActivity, it)
                        // Import runs before the password file is created; if either step throws,
                        // the refresh below is skipped and the catch shows the error.
                        loadPwd.importFtpConfig()
                        loadPwd.createPwdFile()

                        // If no fragment carries the tag, the cast throws and the catch block
                        // reports it like a download error.
                        val settingsFragment =
                            supportFragmentManager.findFragmentByTag("settingsFrag")
                                    as LiteSettingsFragment

                        val ftpConfig = settingsFragment.findPreference<CloudConfigPreference>("ConfigCloud")
                        ftpConfig?.let {
                            it.refresh()
                        }
                    }
                } catch (e: Throwable) {
                    ExceptionManager.showMessageDialogAndLogException(
                        this@LiteSettingsActivity,
                        getString(R.string.download_error),
                        e,
                        title.toString()
                    )
                }
            }
        }
    }

    /**
     * Every menu item, including the up arrow, acts as back, and the method always reports the
     * item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }
}
