/*
 * Provides a settings entry that deletes machine data older than a chosen day. Tapping it opens a
 * dialog, and the date button stores that day at midnight in _selectedDate and enables delete.
 * Delete launches btnDelete_OnClick on the context's lifecycleScope. That method scans the export
 * folder for dated .gsflogdb and compatible .geogsf files on the IO dispatcher, counts
 * other-machine tracks, and asks for confirmation through a suspending dialog. It then deletes,
 * reporting progress through a lambda returned by showProgressDialog, and shows a summary.
 */
package ca.norvatro.gsfmobile.settings

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import com.google.android.material.button.MaterialButton
import java.io.File
import java.time.LocalDateTime
import java.util.Calendar
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DeleteMachineDataPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Preference(context, attrs) {

    override fun getTitle() = context.getString(R.string.supprimer_les_donn_es_machines)

    /**
     * Holds the cutoff day at midnight, or null until the picker reports a date; only
     * btnDate_OnClick sets it, and btnDelete_OnClick reads it.
     */
    private var _selectedDate: Calendar? = null

    override fun onClick() {
        super.onClick()

        // Cleared on every open so a date picked in an earlier dialog cannot drive this deletion.
        _selectedDate = null

        val dialogs = context

        val dialogView = View.inflate(dialogs, R.layout.dialog_delete_data, null)

        val dialog = AlertDialog.Builder(dialogs)
            .setView(dialogView)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnCancel = dialogView.findViewById<MaterialButton>(R.id.btn_cancel)
        val btnDate = dialogView.findViewById<MaterialButton>(R.id.btn_date)
        val btnDelete = dialogView.findViewById<MaterialButton>(R.id.btn_delete)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnDate.setOnClickListener { btnDate_OnClick(btnDate, btnDelete) }

        btnDelete.setOnClickListener {
            // If the context is not a LifecycleOwner, the as? cast yields null and the tap does
            // nothing, leaving the dialog open.
            val owner = context as? LifecycleOwner
            owner
                ?.lifecycleScope
                ?.launch {
                    dialog.dismiss()
                    btnDelete_OnClick()
                }
        }

        dialog.show()
    }

    /**
     * Returns true only after deletion has run, and false when no date is set, nothing matches, or
     * the user declines.
     */
    suspend fun btnDelete_OnClick(): Boolean {
        val selectedDateCal = _selectedDate ?: return false
        val exportPath = StorageManager.getExportPath()
        val exportDir = File(exportPath)

        // Declare the progress handler variable here to allow it to be overwritten
        var updateProgress: (Int, Boolean) -> Unit
        // The scan dialog has max 100 and is immediately given 100, which makes it an
        // indeterminate bar with blank counter text while the IO scan runs.
        updateProgress = showProgressDialog(
            context,
            100,
            context.getString(R.string.querying_files)
        )
        updateProgress(100, false)

        // Calendar.MONTH is zero-based but LocalDateTime expects 1 to 12, so picking 7 November
        // gives MONTH 10, passed as 11. The time fields are all 0 because the picker stores
        // midnight.
        val selectedLocalDateTime = LocalDateTime.of(
            selectedDateCal.get(Calendar.YEAR),
            selectedDateCal.get(Calendar.MONTH) + 1,
            selectedDateCal.get(Calendar.DAY_OF_MONTH),
            selectedDateCal.get(Calendar.HOUR_OF_DAY),
            selectedDateCal.get(Calendar.MINUTE),
            selectedDateCal.get(Calendar.SECOND)
        )

        val (filesToDelete, trackCount) = withContext(Dispatchers.IO) {
            // listFiles returns null when the path is not a readable directory, and the ?: turns
            // that into an empty list rather than failing.
            val files = exportDir.listFiles { file: File ->
                when {
                    file.extension.equals("gsflogdb", ignoreCase = true) ->
                        isGsfLogDbFileBeforeDate(file, selectedDateCal)

                    // A .geogsf file must also pass the compatibility check before its filename
                    // date is considered.
                    file.extension.equals("geogsf", ignoreCase = true) &&
                            OtherMachinesTracklogManager.isGeogsfCompatible(file.path) ->
                        isGeoGsfFileBeforeDate(file, selectedDateCal)

                    else -> false
                }
            }?.toList() ?: emptyList()
            val trackCount = OtherMachinesTracklogManager
                .getTrackCountBeforeDate(selectedLocalDateTime)
            files to trackCount
        }
        // Passing completed = true dismisses the scan dialog before any follow-up dialog appears.
        updateProgress(100, true)

        // An empty file list and zero tracks end here with an informational dialog, and no
        // confirmation is requested.
        if (!filesToDelete.any() && trackCount == 0) {
            showSimpleDialog(
                context.getString(R.string.supprimer_les_donn_es_machines),
                context.getString(R.string.aucun_fichier_supprimer),
                context
            )
            return false
        }

        // Only categories with something to delete get a line, so the prompt can hold one or two
        // lines.
        val message = mutableListOf<String>()
        if (filesToDelete.any()) {
            message.add(
                context.getString(
                    R.string.file_delete_confirmation, filesToDelete.size
                )
            )
        }
        if (trackCount > 0) {
            message.add(
                context.getString(
                    R.string.track_delete_confirmation, trackCount
                )
            )
        }
        // Suspends until the user taps Delete (true), Cancel (false) or dismisses the dialog
        // (false).
        val confirm =
            showConfirmationDialog(
                context.getString(R.string.supprimer_les_donn_es_machines),
                message.joinToString("\n"),
                context
            )

        if (!confirm) return false

        // Re-initialize updateProgress for the deletion step
        updateProgress = showProgressDialog(
            context,
            filesToDelete.size,
            context.getString(R.string.supprimer_les_donn_es_machines)
        )

        // Deletion runs on IO, and each progress call switches to Main because the lambda touches
        // views. With 3 files the counter shows 1/3 and 2/3, then turns indeterminate at 3.
        withContext(Dispatchers.IO) {
            var done = 0
            // Process files one by one, reporting progress after each
            filesToDelete.forEach {
                // The Boolean result of delete is not checked, so done counts attempts.
                it.delete()
                done++
                // Switch to the main thread to update the UI
                withContext(Dispatchers.Main) { updateProgress(done, false) }
            }
            // Tracks are removed only after every listed file has been processed, using the same
            // cutoff used for counting.
            OtherMachinesTracklogManager.removeTracksBeforeDate(selectedLocalDateTime)

            // 100 reaches or exceeds max whenever there are 100 files or fewer, and completed =
            // true dismisses the dialog in every case.
            withContext(Dispatchers.Main) { updateProgress(100, true) }
        }

        // The summary mirrors the confirmation, listing only the non-empty categories with the
        // counts found during the scan.
        val finalMessage = mutableListOf<String>()
        if (filesToDelete.any()) {
            finalMessage.add(
                context.getString(
                    R.string.x_fichier_s_ont_t_supprim_s, filesToDelete.size
                )
            )
        }
        if (trackCount > 0) {
            finalMessage.add(
                context.getString(
                    R.string.traces_ont_ete_supprimes, trackCount
                )
            )
        }

        showSimpleDialog(
            context.getString(R.string.supprimer_les_donn_es_machines),
            finalMessage.joinToString("\n"),
            context
        )

        return true
    }

    /**
     * The picker opens on today's date. Choosing a date overwrites _selectedDate and the button
     * label, and enables delete.
     */
    private fun btnDate_OnClick(btnDate: MaterialButton, btnDelete: MaterialButton) {
        val dialogs = context
        val now = Calendar.getInstance()

        val datePickerDialog = DatePickerDialog(
            dialogs, { _, year, month, dayOfMonth ->
                // Store date at midnight
                val cal = Calendar.getInstance()
                // The picker's month is already zero-based and goes straight into Calendar. Only
                // the label adds 1, so 2025-11-07 stores month 10.
                cal.set(year, month, dayOfMonth, 0, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)

                _selectedDate = cal

                // Update button text to show selected date
                val selectedText = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                btnDate.text = selectedText

                //enable delete btn
                btnDelete.isEnabled = true
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
        )

        datePickerDialog.show()
    }

    /**
     * Names that do not match the whole pattern return false and are kept. Both dates are at
     * midnight and compared strictly, so with a cutoff of 2025-11-07 a 2025_11_06 file qualifies
     * but a 2025_11_07 file does not. Calendar is lenient by default, so an out-of-range month
     * such as 13 rolls into the next year.
     */
    fun isGsfLogDbFileBeforeDate(
        file: File,
        date: Calendar
    ): Boolean {
        // Extract date substring from filename
        // Assumes format: yyyy_MM_dd_*.gsflogdb
        // Example: 2025_11_07_123456.gsflogdb
        val regex = """(\d{4})_(\d{2})_(\d{2})_.*\.gsflogdb""".toRegex()
        val matchResult = regex.matchEntire(file.name) ?: return false

        val (year, month, day) = matchResult.destructured

        val fileCal = Calendar.getInstance().apply {
            set(year.toInt(), month.toInt() - 1, day.toInt(), 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

        return fileCal.before(date)
    }

    /**
     * Uses the same rules as isGsfLogDbFileBeforeDate but expects the .geogsf extension. Its
     * caller checks compatibility first.
     */
    fun isGeoGsfFileBeforeDate(file: File, date: Calendar): Boolean {
        // Extract date substring from filename
        // Assumes format: yyyy_MM_dd_*.geogsf
        // Example: 2025_11_07_123456.geogsf
        val regex = """(\d{4})_(\d{2})_(\d{2})_.*\.geogsf""".toRegex()
        val matchResult = regex.matchEntire(file.name) ?: return false

        val (year, month, day) = matchResult.destructured

        val fileCal = Calendar.getInstance().apply {
            set(year.toInt(), month.toInt() - 1, day.toInt(), 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

        return fileCal.before(date)
    }

    /**
     * Each exit path resumes the continuation exactly once. The cancel listener covers back
     * presses and outside taps, which would otherwise leave the caller suspended.
     */
    private suspend fun showConfirmationDialog(
        title: String, message: String, context: Context
    ): Boolean =
        suspendCancellableCoroutine { cont ->
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete) { _, _ -> cont.resume(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> cont.resume(false) }.setOnCancelListener { cont.resume(false) }.show()
        }

    /**
     * Shows the dialog and returns at once without waiting for the user to close it.
     */
    private fun showSimpleDialog(title: String, message: String, context: Context) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.close) { _, _ -> }
            .show()
    }

    /**
     * Shows a non-cancelable dialog and returns a closure that must be called on the main thread.
     * The closure sets the bar, switches to an indeterminate bar with blank text once progress
     * reaches max, and dismisses the dialog when completed is true. Padding values are raw pixels.
     */
    private fun showProgressDialog(
        context: Context, max: Int, status: String? = null
    ): (progress: Int, completed: Boolean) -> Unit {

        // Create dialog layout
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 40)
        }

        val tvStatus = TextView(context).apply {
            text = status
            textSize = 18f
            setPadding(0, 20, 0, 0)
        }

        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.isIndeterminate = false
        progressBar.max = max
        val tvProgressText = TextView(context).apply {
            text = "0/$max"
            textSize = 18f
            setPadding(0, 20, 0, 0)
        }

        layout.addView(tvStatus)
        layout.addView(progressBar)
        layout.addView(tvProgressText)

        // Build the dialog
        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()

        // With setCancelable(false) the only way to close the dialog is a call to the returned
        // lambda with completed = true.
        dialog.show()

        // Return a lambda function which updates the progress bar
        return { progress: Int, completed: Boolean ->
            progressBar.progress = progress

            // At or beyond max the count is hidden, for example 100 with max 100 during the scan.
            // Below max it shows "progress/max".
            if (progress >= max) {
                progressBar.isIndeterminate = true
                tvProgressText.text = ""
            } else {
                tvProgressText.text = "$progress/$max"
            }

            if (completed) {
                dialog.dismiss()
            }
        }
    }
}
