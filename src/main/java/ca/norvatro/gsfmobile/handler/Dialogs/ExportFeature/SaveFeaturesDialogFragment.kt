/*
 * Presents a save-as dialog where the user picks an export format and a file name. It reports the
 * choice through callbacks or, via showAsync, as a suspending result. The dialog is built in
 * onCreateDialog, which then calls onViewCreated by hand to bind the radio group and name field,
 * prefill a timestamped default name and wire the two buttons. Saving validates the name, passes a
 * DialogResult to onResultListener and dismisses. The cancel button, back or an outside touch
 * reach onCancelListener instead.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.settings.AppSettings

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class SaveFeaturesDialogFragment(private val onResultListener: (DialogResult) -> Unit = {},
                                 private val onCancelListener: () -> Unit = {}): DialogFragment(){
    private lateinit var radioBtnGrp: RadioGroup
    private lateinit var layoutFileName: TextInputLayout
    private lateinit var txtFileName: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true
        // A dialog restored after the activity was recreated has lost its caller, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        val inflater = requireActivity().layoutInflater

        val view: View = inflater.inflate(ca.norvatro.gsfmobile.R.layout.dialog_save_as, null, false)
        builder.setView(view)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // A fragment that supplies its UI only through onCreateDialog has no content view, so the
        // framework does not call onViewCreated; calling it here binds the fields before any
        // button can be pressed.
        onViewCreated(view, null)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        radioBtnGrp = view.findViewById(ca.norvatro.gsfmobile.R.id.file_type_selections)
        layoutFileName = view.findViewById(ca.norvatro.gsfmobile.R.id.layout_file_name)
        txtFileName = view.findViewById(ca.norvatro.gsfmobile.R.id.txt_file_name)

        // The default name is the local time as yyyy_MM_dd_HHmmss, then the configured username,
        // then _export; it carries no extension.
        val defaultName = "${LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss")
        )}_${AppSettings.instance.username}_export"
        txtFileName.setText(defaultName)

        view.findViewById<Button>(ca.norvatro.gsfmobile.R.id.btn_save_under)
            .setOnClickListener { btnSaveOnClick() }
        view.findViewById<Button>(ca.norvatro.gsfmobile.R.id.btn_cancel_save_under)
            .setOnClickListener {
                // Dismissing, unlike cancelling, does not trigger onCancel, so the cancel button
                // calls the listener itself and it runs once.
                onCancelListener()
                dismiss()
            }
    }


    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener()
    }

    private fun btnSaveOnClick() {
        try {
            // Clearing the old error first means a corrected name shows no stale message; a failed
            // check sets a new error and keeps the dialog open.
            layoutFileName.error = null
            validateFileName()

            val fileName = txtFileName.text.toString()
            val fileType = getSelectedFileType()
            // The name goes out without an extension; fileType carries it.
            onResultListener(DialogResult(fileName, fileType))
            dismiss()

        } catch (ex: ApplicationException) {
            layoutFileName.error = ex.message
        }
    }

    private fun getSelectedFileType(): FileType {
        return when (radioBtnGrp.checkedRadioButtonId) {
            ca.norvatro.gsfmobile.R.id.radio_gsfmobile -> {
                FileType.GSFMobile
            }
            ca.norvatro.gsfmobile.R.id.radio_gpx -> {
                FileType.GPX
            }
            ca.norvatro.gsfmobile.R.id.radio_kml -> {
                FileType.KML
            }
            else -> {
                // Any other id, including -1 when no radio is checked, throws this, which
                // btnSaveOnClick does not catch.
                throw UnsupportedOperationException()
            }
        }
    }

    @Throws(ApplicationException::class)
    private fun validateFileName() {
        if (txtFileName.text.isNullOrBlank()) {
            val message = requireContext()
                .getString(ca.norvatro.gsfmobile.R.string.vous_devez_sp_cifier_le_nom_du_fichier)
            throw ApplicationException(message)
        }

        // The check runs on the full name with the selected extension: a:b with GPX becomes
        // a:b.gpx, whose colon matches and rejects it. The set is backslash, slash, colon, star,
        // question mark, double quote, angle brackets and pipe.
        val file = "${txtFileName.text}.${getSelectedFileType().extension}"
        val regex = "[\\\\/:*?\"<>|]".toRegex()
        if (regex.containsMatchIn(file)) {
            val message = requireContext()
                .getString(ca.norvatro.gsfmobile.R.string.le_nom_du_fichier_contient_des_caract_res_invalides)
            throw ApplicationException(message)
        }
    }

    enum class FileType(val extension: String) {
        GSFMobile("gsfmobile"),
        GPX("gpx"),
        KML("kml")
    }

    data class DialogResult(val name: String, val fileType: FileType)

    companion object {
        /**
         * Suspends until the user saves, then returns the name and type. The cancel button, back
         * or a touch outside cancels the coroutine, so the caller gets a CancellationException
         * instead of a result.
         */
        suspend fun showAsync(activity: AppCompatActivity): DialogResult {
            // Dismiss after a save does not count as a cancel, so each path either resumes or
            // cancels the continuation exactly once.
            return suspendCancellableCoroutine {
                SaveFeaturesDialogFragment(
                    onResultListener =  { dialogResult ->
                        it.resume(dialogResult)
                    },
                    onCancelListener = {
                        it.cancel()
                    }).show(activity.supportFragmentManager.beginTransaction(), "")
            }
        }
    }
}
