package ca.norvatro.gsfmobile.handler.Dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmobile.R
import com.google.android.material.button.MaterialButton

/**
 * A dialog box with a progress bar and a button to cancel the operation.
 * Call updateProgress() to update the progress bar as the operation progresses
 */
class CancellableProgressDialog(context: Context, title: String) : AlertDialog(context) {

    /**
     * Set only by the cancel button. updateProgress returns it so the running operation can stop.
     */
    private var isCancelled = false

    private val titleView : TextView
    private val progressBar : ProgressBar
    private val progressText : TextView

    init {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_cancellable_progress, null)

        titleView = layout.findViewById(R.id.title)
        titleView.text = title
        progressBar = layout.findViewById(R.id.progress_bar)
        progressText = layout.findViewById(R.id.progress_label)

        val cancelButton = layout.findViewById<View>(R.id.btn_cancel) as MaterialButton
        cancelButton.setOnClickListener {
            isCancelled = true
            dismiss()
        }

        setView(layout)
        // Back and outside touches cannot dismiss the dialog, so the cancel button is the only way
        // to close it and set isCancelled.
        setCancelable(false)
    }

    /**
     * Set the title of the dialog box
     */
    fun setTitle(title: String) {
        titleView.text = title
    }

    override fun show() {
        super.show()

        // set the background of the dialog window to transparent
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Update the dialog progress by setting the progressBar to 'progress' out of 'maxProgress'
     * @return true if the user cancelled
     */
    fun updateProgress(progress : Int, maxProgress : Int) : Boolean {
        // run the UI stuff on the app Main thread
        val mainThread = Handler(Looper.getMainLooper())
        // Posted to the main looper so updateProgress can be called from a worker thread. The
        // returned flag is read at the time of the call, not after this post runs.
        mainThread.post {
            // Once progress reaches or passes maxProgress, the bar becomes indeterminate. For
            // example, 10 of 10 shows an indeterminate bar.
            progressBar.isIndeterminate = progress >= maxProgress
            progressBar.max = maxProgress
            progressBar.progress = progress

            // For example, 3 of 10 is shown as "3 / 10".
            progressText.text = "$progress / $maxProgress"
        }
        return isCancelled
    }
}
