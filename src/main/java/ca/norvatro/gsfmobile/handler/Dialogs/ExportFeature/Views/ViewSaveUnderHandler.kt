/*
 * Shows a save-as dialog as soon as it is constructed, where the user picks an export format with
 * radio buttons and types a file name prefilled from the current time and username. The
 * constructor inflates the layout first, then finds the buttons, radio group and text field in it,
 * wires their listeners and shows the dialog. Saving validates the name against the chosen format
 * and the export folder before any work starts. Callers read the outcome through simple getters
 * for active state, cancellation, chosen extension and exported path.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions.SaveUnderFormatHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.settings.AppSettings

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

class ViewSaveUnderHandler(context: Context, private val features: List<Feature>)
    : AppCompatActivity(), ViewActions {

    private lateinit var dialogSaveUnder: AlertDialog
    override lateinit var view: View
    private lateinit var btnSave: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var radioBtnGrp : RadioGroup
    private lateinit var layoutFileName: TextInputLayout
    private lateinit var txtFileName: TextInputEditText
    private val saveUnderDialog: Int = R.layout.dialog_save_as
    private val btnSaveRef = R.id.btn_save_under
    private val btnCancelRef = R.id.btn_cancel_save_under
    private val radioBtnFileTypeSelectionGrpRef = R.id.file_type_selections
    /**
     * True from displayOverlay until closeOverlay.
     */
    private var isActive = false
    private val ctx = context
    /**
     * Set only by the cancel button, and reset to false each time the dialog is shown.
     */
    private var wasCanceled = false
    private val saveUnderFormatHandler = SaveUnderFormatHandler()


    /**
     * Defaults to GSFMobile and changes only when the radio group reports a check change.
     */
    private var selectedFileType : SelectedFileType = SelectedFileType.GSFMobile


    /**
     * Each extension is appended after a dot to the typed name when the name is validated.
     */
    enum class SelectedFileType(val extension: String){
        GSFMobile("gsfmobile"),
        GPX("gpx"),
        KML("kml")
    }


    /**
     * Order matters: setupView assigns the lateinit view that the later setup calls read from, and
     * setViewActions needs the buttons found by setupButtons; the dialog is shown last.
     */
    init {
        setupView(context)
        setupButtons()
        setupRadioGroup()
        setupTextView()
        setViewActions(view)
        displayOverlay()
    }

    private val dirRequest: ActivityResultLauncher<Uri?> = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        it
            ?.also { uri ->
                contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            ?.let {
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT)
                    .show()
            }
    }

    override fun displayOverlay() {
        wasCanceled = false
        dialogSaveUnder.show()
        isActive = true
    }

    override fun closeOverlay() {
        dialogSaveUnder.dismiss()
        isActive = false
    }

    override fun setViewActions(view: View?) {
        btnSave.setOnClickListener{
            saveExportAction(ctx)
        }

        btnCancel.setOnClickListener{
            wasCanceled = true
            closeOverlay()
        }
    }


    fun getFilePathExported():String{ return saveUnderFormatHandler.getFilePath() }

    fun getActiveStatus(): Boolean{ return isActive }

    fun getCurrentSelection(): String{ return selectedFileType.extension }

    fun wasCanceled(): Boolean{ return wasCanceled }

    /**
     * Validation runs synchronously before the coroutine starts, and any ApplicationException
     * message is shown on the name field and ends the save.
     */
    private fun saveExportAction(ctx: Context) {
        // TODO implement export action here
        try {
            // Cleared first so an error from an earlier attempt doesn't linger once the name
            // passes.
            layoutFileName.error = null
            validateFileName()
        } catch (e: ApplicationException) {
            layoutFileName.error = e.message
            return
        }

        lifecycleScope.launch {
            when (selectedFileType) {
                SelectedFileType.GSFMobile -> {
                    TODO()
                }
                SelectedFileType.GPX -> {
                    TODO()
                }
                SelectedFileType.KML -> {
                    TODO()
                }
            }
        }

    }

    private fun setupButtons(){
        btnSave = view.findViewById<MaterialButton>(btnSaveRef)
        btnCancel = view.findViewById<MaterialButton>(btnCancelRef)
        radioBtnGrp = view.findViewById(radioBtnFileTypeSelectionGrpRef)
    }

    private fun setupView(ctx: Context){
        // The builder is used to create the dialog layout
        val builder = AlertDialog.Builder(ctx)
        // Access the dialogue template
        view = View.inflate(ctx,saveUnderDialog,null)
        // set the dialogue view
        builder.setView(view)
        // create the dialogue
        dialogSaveUnder = builder.create()
        // Make the dialogue background transparent
        dialogSaveUnder.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialogSaveUnder.setView(view)
    }



    private fun setupTextView() {
        layoutFileName = view.findViewById(R.id.layout_file_name)
        txtFileName = view.findViewById(R.id.txt_file_name)

        // The field holds <year>_<month>_<day>_<hourminutesecond>_<username>_export with no
        // extension, since the extension is only added during validation.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))
        val username = AppSettings.instance.username
        val prefilledName = "${now}_${username}_export"

        txtFileName.setText(prefilledName)
    }



    private fun setupRadioGroup() {
        // The listener's arguments are ignored, and the checked id is reread from the group.
        radioBtnGrp.setOnCheckedChangeListener { _, _ ->
            selectedFileType = getSelectedFileType()
        }
    }

    /**
     * Maps the checked button id to a format; with no button checked the id is -1 and this throws
     * UnsupportedOperationException rather than ApplicationException.
     */
    private fun getSelectedFileType(): SelectedFileType {
        return when (radioBtnGrp.checkedRadioButtonId) {
            R.id.radio_gsfmobile -> SelectedFileType.GSFMobile
            R.id.radio_gpx       -> SelectedFileType.GPX
            R.id.radio_kml       -> SelectedFileType.KML
            else                 -> throw UnsupportedOperationException()
        }
    }

    /**
     * Checks in order that the text is not blank, that the name plus extension has no backslash,
     * slash, colon, asterisk, question mark, double quote, angle bracket or pipe, and that no file
     * of that name exists in StorageManager.exportPath; each failure throws ApplicationException
     * with a localized message.
     */
    private fun validateFileName() {
        if (txtFileName.text.isNullOrBlank()) {
            throw ApplicationException(ctx.getString(R.string.vous_devez_sp_cifier_le_nom_du_fichier))
        }

        // Uses the radio group's current check rather than selectedFileType, e.g. "trip" with GPX
        // checked gives "trip.gpx".
        val finalName = "${txtFileName.text}.${getSelectedFileType().extension}"

        if (Regex("[\\\\/:*?\"<>|]").containsMatchIn(finalName)) {
            throw ApplicationException(ctx.getString(R.string.le_nom_du_fichier_contient_des_caract_res_invalides))
        }

        // The candidate name is resolved under the export directory, so "trip.gpx" fails if that
        // folder already holds a file of the same name.
        val fullPath = Paths.get(StorageManager.exportPath, finalName).toAbsolutePath().toString()
        if (File(fullPath).exists()) {
            throw ApplicationException(ctx.getString(R.string.un_fichier_du_m_me_nom_existe_d_j))
        }
    }



}
