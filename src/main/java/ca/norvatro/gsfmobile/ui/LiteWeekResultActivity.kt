/*
 * Shows a ResultFragment in the main container with an up arrow; every menu item, including up,
 * acts as back and is reported as handled.
 */
package ca.norvatro.gsfmobile.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsfmobile.R

class LiteWeekResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_week_summary)

        // Added only on first creation, since the fragment manager restores it after recreation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main, ResultFragment(), "resultFrag")
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }
}
