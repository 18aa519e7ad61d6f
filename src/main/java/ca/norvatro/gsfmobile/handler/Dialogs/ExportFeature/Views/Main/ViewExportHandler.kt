/*
 * Shows a dialog that offers four actions on a list of map features: save them to a file, send
 * them, share them through the system, or cancel. Building the object also builds the dialog,
 * binds its buttons and shows it, so construction alone puts it on screen. Save and share both
 * close the dialog, wait in a coroutine for the user to pick a name and file type, and write the
 * features through saveFeatures. Save then confirms with a toast. Share hands the written file to
 * ShareHandler, zipping first when more than one file was written. Cancelling the picker ends
 * quietly, and any other exception is reported through ExceptionManager.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views.Main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geogsf.GeoGsfManager.Companion.GeoGsfFeatureTableDefinition
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.GPX
import ca.norvatro.gsfmobile.dataClass.KML
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions.ShareHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.SaveFeaturesDialogFragment
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views.ViewSendHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.log.ExceptionManager
import com.google.android.material.button.MaterialButton
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mil.nga.sf.GeometryType

/**
 * Save and share cast ctx to AppCompatActivity before showing the picker. If ctx is anything else,
 * the cast fails inside their try blocks and shows up as an error dialog.
 */
class ViewExportHandler(context: Context, features : List<GeopackageFeature>) : AppCompatActivity(),
    ViewActions {
    private val exportDialogLayout = R.layout.dialog_export_features_alt
    private val ctx = context
    private val selectedFeatures = features

    /**
     * Assigned only in setupView, so every other member depends on setupView having run first.
     */
    private lateinit var dialogExport: AlertDialog
    override lateinit var view: View

    private lateinit var btnSaveUnder: MaterialButton
    private lateinit var btnSend: MaterialButton
    private lateinit var btnShare: MaterialButton
    private lateinit var btnCancel: MaterialButton

    private val shareHandler = ShareHandler()
    /**
     * Stays null until Send is first pressed, then is reused by later presses.
     */
    private var dialogSendHandler : ViewSendHandler? = null

    /**
     * The order matters because the fields are lateinit. setupView assigns view and dialogExport,
     * setButtonsReferences reads view, and the listeners need the buttons. Reordering these calls
     * throws UninitializedPropertyAccessException.
     */
    init {
        setupView(ctx)
        setButtonsReferences()
        setViewActions(view)
        displayOverlay()
    }


    override fun displayOverlay() {
        dialogExport.show()
    }

    override fun closeOverlay() {
        dialogExport.dismiss()
    }


    override fun setViewActions(view: View?) {
        btnSaveUnder.setOnClickListener { handleSaveAction() }
        btnSend.setOnClickListener { handleSendAction() }
        btnShare.setOnClickListener { handleShareAction() }
        btnCancel.setOnClickListener { closeOverlay() }
    }

    private fun handleSaveAction() {
        // The export dialog is dismissed before the picker opens, so the two are never on screen
        // together.
        closeOverlay()
        lifecycleScope.launch {
            try {
                val result = SaveFeaturesDialogFragment.showAsync(ctx as AppCompatActivity)
                // Only the first feature's geometry type is read, and it decides the output format
                // for the whole list. An empty list makes first() throw NoSuchElementException,
                // which lands in the generic catch below.
                val geometryTypes = selectedFeatures.first().geometry.geometryType

                saveFeatures(result, geometryTypes)
                Toast.makeText(ctx, ctx.getString(R.string.saved), Toast.LENGTH_LONG).show()
            } catch (e: CancellationException) {
                // Cancelled: nothing to do
            }
            catch (e: Exception) {
                // Exceptions without a message fall back to a generic localized text, so the
                // dialog never shows an empty body.
                val msg = e.message ?: ctx.getString(R.string.unexpected_internal_error)
                ExceptionManager.showMessageDialogAndLogException(ctx, msg, e, ctx.getString(R.string.error))
            }
        }
    }


    private fun handleSendAction() {
        if(dialogSendHandler == null){
            // The send handler gets the same feature list that this dialog received.
            dialogSendHandler = ViewSendHandler(ctx, selectedFeatures)
        }

        // The send overlay is shown before this dialog is dismissed.
        dialogSendHandler?.displayOverlay()
        closeOverlay()
    }


    private fun handleShareAction() {
        closeOverlay()
        lifecycleScope.launch {
            try {
                val result = SaveFeaturesDialogFragment.showAsync(ctx as AppCompatActivity)
                val geometryTypes = selectedFeatures.first().geometry.geometryType
                var fileName = result.name

                val filePaths = saveFeatures(result, geometryTypes)
                // Only the GPX branch for non-point geometry can return several paths, one per
                // feature. For example, three line features give three paths, which are zipped
                // into one archive and shared as "zip".
                if (filePaths.size > 1) {
                    // The archive gets a unique name built from the chosen name in the export
                    // folder, so it does not overwrite an earlier export.
                    val zipName = StorageManager.getUniqueOutputName(File(StorageManager.exportPath), result.name, "zip")
                    val zipFilePath = Paths.get(StorageManager.exportPath, zipName).toAbsolutePath().toString()

                    zipFiles(filePaths, zipFilePath)
                    shareHandler.shareContent(File(zipFilePath), ctx, "File", "zip")
                }
                else {
                    // Every other case writes exactly one file, so single() returns it. The
                    // picker's extension is passed along as the share type.
                    shareHandler.shareContent(File(filePaths.single()), ctx, "File", result.fileType.extension)
                }
            } catch (e: CancellationException) {
                // Cancelled: nothing to do
            }
            catch (e: Exception) {
                val msg = e.message ?: ctx.getString(R.string.unexpected_internal_error)
                ExceptionManager.showMessageDialogAndLogException(ctx, msg, e, ctx.getString(R.string.error))
            }
        }
    }


    /**
     * Runs on the IO dispatcher so the file copying stays off the main thread. Each input becomes
     * one flat entry named after its file name only, and use closes both streams even if a copy
     * fails partway.
     */
    suspend fun zipFiles(inputFilePaths: List<String>, zipOutputPath: String) {
        withContext(Dispatchers.IO) {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipOutputPath))).use { zipOutputStream ->
                inputFilePaths.forEach { filePath ->
                    val inputFile = File(filePath)

                    FileInputStream(inputFile).use { inputStream ->
                        val zipEntry = ZipEntry(inputFile.name)
                        // Each entry must be opened, filled and closed in this order before the
                        // next putNextEntry call.
                        zipOutputStream.putNextEntry(zipEntry)
                        inputStream.copyTo(zipOutputStream)
                        zipOutputStream.closeEntry()
                    }
                }
            }
        }
    }



    /**
     * Writes the features in the format chosen in the picker and returns the absolute path of
     * every file written, in the order they were written. The geometryTypes argument selects the
     * branch inside the GPX and KML cases.
     */
    private suspend fun saveFeatures(saveFeatureResult: SaveFeaturesDialogFragment.DialogResult, geometryTypes: GeometryType?) : MutableList<String>{
        val savedPaths = ArrayList<String>()

        when(saveFeatureResult.fileType) {
            SaveFeaturesDialogFragment.FileType.GSFMobile -> {
                // getUniqueOutputName is asked for a name inside the export folder so that an
                // existing file there is not reused.
                val destinationFileName = StorageManager.getUniqueOutputName(
                    File(StorageManager.exportPath),
                    saveFeatureResult.name,
                    saveFeatureResult.fileType.extension
                )
                val destinationFullPath =
                    Paths.get(StorageManager.exportPath, destinationFileName).toAbsolutePath().toString()

                GeoGsfManager.exportFeatures(
                    ctx,
                    selectedFeatures,
                    GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(selectedFeatures.first().featureTable),
                    destinationFullPath
                )
                savedPaths.add(destinationFullPath)
            }

            SaveFeaturesDialogFragment.FileType.GPX -> {
                // Points are written together as waypoints into a single file. Any other geometry
                // gets one file per feature.
                if (geometryTypes == GeometryType.POINT) {
                    val destinationFileName = StorageManager.getUniqueOutputName(File(StorageManager.exportPath), saveFeatureResult.name, saveFeatureResult.fileType.extension)
                    val destinationFullPath = Paths.get(StorageManager.exportPath, destinationFileName).toAbsolutePath().toString()


                    GPX.exportWaypoints(destinationFullPath, selectedFeatures)
                    savedPaths.add(destinationFullPath)
                }
                else {
                    for (feature in selectedFeatures) {
                        // The file name is the chosen name plus the feature's Label, sanitized.
                        // For example, "trip" with labels A and B gives names from "trip_A" and
                        // "trip_B". A missing Label contributes the text "null".
                        val newName = StorageManager.sanitizeFileName(saveFeatureResult.name + "_" + feature.attributes["Label"])
                        val destinationFileName = StorageManager.getUniqueOutputName(File(StorageManager.exportPath), newName, saveFeatureResult.fileType.extension)
                        val destinationFullPath = Paths.get(StorageManager.exportPath, destinationFileName).toAbsolutePath().toString()

                        GPX.exportPolylineOrPolygon(destinationFullPath, feature)
                        savedPaths.add(destinationFullPath)
                    }
                }
            }

            SaveFeaturesDialogFragment.FileType.KML -> {
                val destinationFileName = StorageManager.getUniqueOutputName(File(StorageManager.exportPath), saveFeatureResult.name, saveFeatureResult.fileType.extension)
                val destinationFullPath = Paths.get(StorageManager.exportPath, destinationFileName).toAbsolutePath().toString()

                // KML supports only point, line string and polygon. Any other type, such as
                // MULTIPOINT, throws before its path is added, and the caller reports it as an
                // error.
                when(geometryTypes) {
                    GeometryType.POINT -> { KML.exportWaypoints(destinationFullPath, selectedFeatures) }
                    GeometryType.LINESTRING -> { KML.exportPolylines(destinationFullPath, selectedFeatures) }
                    GeometryType.POLYGON -> { KML.exportPolygons(destinationFullPath, selectedFeatures) }
                    else -> throw UnsupportedOperationException()
                }
                savedPaths.add(destinationFullPath)
            }


        }

        return savedPaths
    }


    /**
     * Requires view to be inflated already. The IDs must exist in dialog_export_features_alt, or
     * the lateinit assignment fails.
     */
    private fun setButtonsReferences(){
        btnSaveUnder = view.findViewById(R.id.btn_save_export)
        btnSend = view.findViewById(R.id.btn_send_export)
        btnShare = view.findViewById(R.id.btn_share_export)
        btnCancel = view.findViewById(R.id.btn_cancel_export)
    }

    private fun setupView(ctx: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
        view = View.inflate(ctx, exportDialogLayout, null)
        builder.setView(view)
        dialogExport = builder.create()
        // The window background is made transparent so that only the inflated layout's own
        // background shows around the content.
        dialogExport.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The same view is set both on the builder and on the created dialog.
        dialogExport.setView(view)
    }


}
