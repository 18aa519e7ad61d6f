/*
 * Shows progress while a supervisor-approaching message is sent. onCreate builds a
 * LanTransferMessage with a callback and runs it on its own thread, and onDestroy calls stop on
 * it. The callback reports back through showStatus, onError and onCancelled, and each UI change is
 * posted to the main thread through lifecycleScope. A status equal to the acknowledge_received
 * string swaps the progress indicator for the acknowledged image. Activity results are passed on
 * to ActivityHelper.callBack.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.transfer.ActivityHelper
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback
import ca.norvatro.gsfmobile.transfer.Windows.LanTransferMessage
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SupervisorApproachingGsfNavActivity : AppCompatActivity() {

    lateinit var _txtStatus: TextView

    lateinit var _circularProgress: CircularProgressIndicator

    lateinit var _imgAcknowledge: ImageView

    lateinit var _txtError: TextView

    private lateinit var _lanTransferMessage: LanTransferMessage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.supervisor_approaching)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The layout must be set before the findViewById lookups below, which would otherwise find
        // no views for the lateinit fields.
        setContentView(R.layout.activity_supervisor_approaching)

        _txtStatus = findViewById(R.id.txt_status)
        _txtError = findViewById(R.id.txt_error)
        _circularProgress = findViewById(R.id.circular_progress)
        _imgAcknowledge = findViewById(R.id.image_view_acknowledged)

        // The message is given the same string that is used as the screen title.
        _lanTransferMessage = LanTransferMessage(
            this,
            getString(R.string.supervisor_approaching),
            object : ITransferSendCallback {

                override fun showStatus(status: String) {
                    // Posting through lifecycleScope keeps view updates on the main thread, and
                    // updates are dropped once the activity is destroyed and the scope is
                    // cancelled.
                    lifecycleScope.launch(Dispatchers.Main) {
                        _txtStatus.text = status

                        // This is an exact match against the localized string, so any other status
                        // text leaves the spinner running and the image hidden.
                        if (status == getString(R.string.acknowledge_received)) {
                            _imgAcknowledge.visibility = View.VISIBLE;
                            _circularProgress.visibility = View.GONE;
                        }
                    }
                }

                override fun onFinish() {

                }

                override fun onFileSent(file: String) {

                }

                // A cancelled transfer closes this screen.
                override fun onCancelled() {
                    finish()
                }

                // The message and stopExecution flag are not read here: any error hides the
                // status, spinner and image and shows only the fixed error view.
                override fun onError(error: String?, stopExecution: Boolean?) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        _txtStatus.visibility = View.GONE;
                        _imgAcknowledge.visibility = View.GONE;
                        _circularProgress.visibility = View.GONE;
                        _txtError.visibility = View.VISIBLE;
                    }
                }
            })

        // The field is assigned before the thread starts because onDestroy relies on it being
        // initialized.
        Thread(_lanTransferMessage).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls stop on the transfer that was started in onCreate when the screen is torn down.
        _lanTransferMessage.stop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreate behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ActivityHelper.callBack(requestCode, resultCode, data)
    }
}
