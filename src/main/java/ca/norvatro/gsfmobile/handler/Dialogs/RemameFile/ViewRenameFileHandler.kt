/*
 * Asks whether to rename an export file, then runs the export and reports the outcome through
 * onRenameCompleted. When renameActionCompleted is false, construction builds a yes/no dialog,
 * attaches both buttons and shows it on the activity's UI thread. Yes opens a second dialog with a
 * text field prefilled with the current name. Confirming there builds a path under
 * StorageManager.exportPath, exports if a feature table was given, dismisses the export dialog and
 * reports true with the new name and path. Cancelling the second dialog reopens the question, and
 * No exports to the original path before reporting false.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.RemameFile

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.CreateGeoFile
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions.SaveToHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ViewRenameFileHandler(
    context: Context?,
    outputFileName: String,
    dialogExport: AlertDialog,
    outputPath: String,
    geoFile: CreateGeoFile?,
    geoFileType: String?,
    geoGsfFeatureTable: GeoGsfManager.Companion.GeoGsfFeatureTableDefinition?,
    geoGsfListToExport: MutableList<Feature>?,
    renameActionCompleted: Boolean,
    private val onRenameCompleted: (isRename: Boolean, outputFileName: String?, outputPath: String?) -> Unit
) : ViewActions {

    /**
     * This stays null because the handler builds its dialogs from builders and inflates no layout
     * of its own.
     */
    override val view: View? = null


    // Setup dialog Texts
    private var dialogRenameAskTxt = context!!.getString(R.string.rename_file_question)
    private var confirmBtnTxt =  context!!.getString(R.string.yes)
    private var cancelBtnTxt = context!!.getString(R.string.no)
    private var renameDialogTitle = context!!.getString(R.string.rename_dialog_title)
    private var renameDialogTxt = context!!.getString(R.string.enter_new_file_name)


    private lateinit var dialogRenameFileRequest: AlertDialog.Builder
    /**
     * This is set from whether a feature table was passed; when it is false, both choices skip the
     * export and only dismiss and report.
     */
    private var geoGsfManagerIsUsed: Boolean = true


    init {
        // When this is true, nothing is built or shown, and onRenameCompleted is never called from
        // this class.
        if(!renameActionCompleted){
            geoGsfManagerIsUsed = geoGsfFeatureTable != null
            setDialogViews(context!!, outputFileName, outputPath, geoFile, geoFileType, dialogExport, geoGsfFeatureTable, geoGsfListToExport)
        }
    }

    private fun setPositiveButton(ctx: Context, outputFileName: String, geoFile: CreateGeoFile?,
                                  geoFileType: String?, dialogExport: AlertDialog,
                                  geoGsfFeatureTable: GeoGsfManager.Companion.GeoGsfFeatureTableDefinition?,
                                  geoGsfListToExport: MutableList<Feature>?
                                  ) {

        dialogRenameFileRequest.setPositiveButton(confirmBtnTxt) { _, _ ->
            val inputRenamedFile = EditText(ctx)
            inputRenamedFile.setText(outputFileName)
            AlertDialog.Builder(ctx)
                .setTitle(renameDialogTxt)
                .setView(inputRenamedFile)
                .setPositiveButton(confirmBtnTxt) { _, _ ->
                    val newFileName = inputRenamedFile.text.toString()
                    // For example, an exportPath of /x and a typed name of a.gsf give /x/a.gsf;
                    // the name is used as typed, with no extension added.
                    val newOutputPath =
                        Paths.get(StorageManager.exportPath, newFileName).toAbsolutePath()
                            .toString()
                    // The export runs on the Main dispatcher, so the dismissal and the callback
                    // follow only after the export call has returned.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (geoGsfManagerIsUsed) {
                            SaveToHandler.exportFeaturesManager(geoGsfListToExport, geoGsfFeatureTable, ctx, newOutputPath, geoFile, geoFileType)
                        }
                        dialogExport.dismiss()
                        onRenameCompleted(true, newFileName, newOutputPath)
                    }

                }
                .setNegativeButton(cancelBtnTxt) { dialogRename, _ ->
                    dialogRename.dismiss()
                    // The builder creates a fresh yes/no dialog, so the user can choose again.
                    dialogRenameFileRequest.show()
                }
                .show()
        }
    }

    private fun setNegativeButton(ctx: Context, outputPath: String, geoFile: CreateGeoFile?,
                                  geoFileType: String?, dialogExport: AlertDialog,
                                  geoGsfFeatureTable: GeoGsfManager.Companion.GeoGsfFeatureTableDefinition?,
                                  geoGsfListToExport: MutableList<Feature>?) {

        dialogRenameFileRequest.setNegativeButton(cancelBtnTxt) { _, _ ->
            if (geoGsfManagerIsUsed) {
                CoroutineScope(Dispatchers.Main).launch {
        if (geoGsfManagerIsUsed) {
            SaveToHandler.exportFeaturesManager(geoGsfListToExport, geoGsfFeatureTable, ctx, outputPath, geoFile, geoFileType)
        }
        dialogExport.dismiss()
        // A false flag with a null name tells the caller that the original outputPath was kept.
        onRenameCompleted(false, null, outputPath)
    }
} else {
            // Without a feature table, the dialog is dismissed and the result reported at once,
            // with no coroutine.
            dialogExport.dismiss()
            onRenameCompleted(false, null, outputPath)
}
        }
    }

    /**
     * These are left empty because the dialogs are shown during construction and dismissed by
     * their own buttons, not through these overrides.
     */
    override fun closeOverlay() {

    }

    override fun displayOverlay() {

    }

    override fun setViewActions(view: View?) {

    }

    private fun setDialogViews(ctx: Context, outputFileName: String, outputPath: String,
                               geoFile: CreateGeoFile?, geoFileType: String?,
                               dialogExport: AlertDialog,
                               geoGsfFeatureTable: GeoGsfManager.Companion.GeoGsfFeatureTableDefinition?,
                               geoGsfListToExport: MutableList<Feature>?) {

        // The builder is kept in a field so that the second dialog's cancel button can show the
        // question again.
        dialogRenameFileRequest = AlertDialog.Builder(ctx).apply {
            setTitle(renameDialogTitle)
            setMessage(dialogRenameAskTxt)

        }

        // The buttons are attached before show because the builder copies its settings into each
        // dialog it creates.
        setPositiveButton(ctx, outputFileName, geoFile, geoFileType, dialogExport, geoGsfFeatureTable, geoGsfListToExport)
        setNegativeButton(ctx, outputPath, geoFile, geoFileType, dialogExport, geoGsfFeatureTable, geoGsfListToExport)

        (ctx as Activity).runOnUiThread {
            dialogRenameFileRequest.show()
        }
    }


}
