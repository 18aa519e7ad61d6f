package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.geogsf.GeoGsfManager.Companion.GeoGsfFeatureTableDefinition
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.CreateGeoFile
import ca.norvatro.gsfmobile.handler.Dialogs.RemameFile.ViewRenameFileHandler
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.settings.AppSettings
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One instance keeps fileName, filePath and renameActionCompleted across every call. A second
 * saveFilesUnder run on the same instance therefore skips the rename window and reuses the earlier
 * name.
 */
class SaveUnderFormatHandler : AppCompatActivity() {
    // VIEW MANAGER BEING CREATED
    private var viewRenameWindow: ViewRenameFileHandler? = null

    // PROPERTIES
    private var fileName = ""
    /**
     * This is lateinit, so getFilePath throws UninitializedPropertyAccessException if no export
     * has set it yet.
     */
    private lateinit var filePath: String
    /**
     * Only the first exported feature opens the rename window. Every later feature in the loop
     * goes straight to exportFeaturesManager at filePath.
     */
    private var renameActionCompleted = false

    // FUNCTIONS
    /**
     * Handles the exporting of features to different file formats based on the specified format.
     *
     * Each feature is processed according to the chosen export format, including any
     * required dialogs for renaming the output file.
     *
     * @param format The desired export format. Supported formats are "gsfmobile", "gpx", and "kml".
     * @param features The features to export.
     * @param dialog A dialog window used for displaying UI elements during the export process.
     * @param ctx The context, typically the activity or fragment from which this function is called.
     *
     * @throws Exception If an error occurs during a KML export.
     *
     * @sample
     * saveFilesUnder("kml", selectedFeatures, dialog, context)
     */
    suspend fun saveFilesUnder(
        format: String,
        features: List<Feature>,
        dialog: AlertDialog,
        ctx: Context
    ) {
        // PROCESS EACH FEATURE INDIVIDUALLY
        for (entry in features) {

            // DISPATCH ON THE EXPORT FORMAT
            when (format.lowercase(Locale.getDefault())) {
                "gsfmobile" -> exportInGsfMobile(
                    ctx,
                    entry,
                    dialog,
                )
                "gpx" -> exportInGpx(
                    entry,
                    ctx,
                    dialog
                )
                "kml" -> exportInKML(
                    entry,
                    ctx,
                    dialog
                )
                else -> println("Unknown format: $format")
            }
        }
    }

    /**
     * Exports a feature to the GSF Mobile format, prompting the user to rename the file
     * if no rename has been completed yet.
     *
     * This function generates a file name if none is set and exports the feature data
     * to the export path. Errors are reported in a message dialog.
     *
     * @param ctx The context in which this function is called, typically the activity or fragment.
     * @param feature The feature to be exported.
     * @param dialog A dialog window used in the export process for file renaming.
     */
    private suspend fun exportInGsfMobile(
        ctx: Context,
        feature: Feature,
        dialog: AlertDialog,
    ) {
        // Errors here, including a ClassCastException from a feature that is not a
        // GeopackageFeature, are shown in a dialog. They are not thrown to saveFilesUnder, so the
        // loop goes on with the next feature.
        try {
            // SET FILE NAME AND PATH
            fileName = fileName.ifEmpty {
                "${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))}_${AppSettings.instance.username}_export.gsfmobile"
            }
            // The name is only generated while it is empty. A name chosen in the rename window
            // therefore stays in use for all later features. The timestamp part has 17 characters
            // (4+1+2+1+2+1+6), followed by "_", the username and "_export.gsfmobile".
            filePath = Paths.get(StorageManager.exportPath, fileName).toAbsolutePath().toString()

            val featureTableTemplate = GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable((feature as GeopackageFeature).featureTable)

            // EXPORT CURRENT LAYER WITH THE NEW NAME
            val features: MutableList<Feature> = listOf(feature).toMutableList()
            // This branch never calls exportFeaturesManager itself. The first feature, its
            // template and the path are handed to the rename window instead.
            if(!renameActionCompleted) {
                // This suspends the export until the window's callback runs. If the callback is
                // never called, the coroutine and the loop stay suspended.
                suspendCoroutine { continuation ->
                    // SHOW RENAME WINDOW
                    viewRenameWindow = ViewRenameFileHandler(
                        ctx,
                        fileName,
                        dialog,
                        filePath,
                        null,
                        "gsfmobile",
                        featureTableTemplate,
                        features,
                        renameActionCompleted
                    ) { success: Boolean, newExportName: String?, newExportPath: String?  ->
                        // REVISIT: DATA FLOW (STANDARDIZE AND TRACE THE WAY STUFF WORKS)
                        renameActionCompleted = true
                        // A null name or path leaves the generated default in place.
                        newExportName?.let { fileName = it }
                        newExportPath?.let { filePath = it }

                        // The callback must resume only once. A second resume on this continuation
                        // throws IllegalStateException.
                        continuation.resume(Unit)
                    }
                }
            } else {
                // The empty last argument is the format passed for gsfmobile here, where "gpx" and
                // "kml" are passed in the other branches.
                SaveToHandler.exportFeaturesManager(features, featureTableTemplate, ctx, filePath, null, "")
            }
        } catch (e: Exception) {
            // The dialog is shown on the main thread because this suspend function may be running
            // on another dispatcher.
            withContext(Dispatchers.Main) {
                ExceptionManager.showMessageDialogAndLogException(
                    ctx,
                    "Export error",
                    e,
                    ctx.getString(R.string.error)
                )
            }
        }
    }

    /**
     * Exports a feature to GPX format and manages file renaming through a dialog if necessary.
     *
     * This method generates a file name based on the timestamp, username and feature label if none is set,
     * and prompts the user for a new file name if no rename has been completed yet. Errors are
     * reported in a message dialog.
     *
     * @param feature The feature to be exported.
     * @param ctx Context of the application.
     * @param dialog AlertDialog used for user interaction during the export process.
     */
    private suspend fun exportInGpx(
        feature: Feature,
        ctx: Context,
        dialog: AlertDialog,
    ) {
        // A null attribute map or missing "Label" becomes the text "null" in the generated name.
        try {
            // SET FILE NAME AND DEFAULT PATH
            fileName = fileName.ifEmpty {
                "${
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))
                }_${AppSettings.instance.username}_${feature.attributes?.get("Label")}.gpx"
            }
            filePath = Paths.get(StorageManager.exportPath, fileName).toAbsolutePath().toString()

            val featureTableTemplate = GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable((feature as GeopackageFeature).featureTable)

            // GENERATE THE XML FILE BASED ON THE SELECTED FORMAT
            val features: MutableList<Feature> = listOf(feature).map { it as GeopackageFeature }.toMutableList()
            // The GPX content is built before the rename check, so it exists for both the window
            // and the direct export.
            val xmlFile = CreateGeoFile(ctx, features)

            if(!renameActionCompleted) {
                suspendCoroutine { continuation ->
                    // SHOW RENAME WINDOW
                    viewRenameWindow = ViewRenameFileHandler(
                        ctx,
                        fileName,
                        dialog,
                        filePath,
                        xmlFile,
                        "gpx",
                        featureTableTemplate,
                        features,
                        renameActionCompleted
                    ) { success: Boolean, newExportName: String?, newExportPath: String?  ->
                        // REVISIT: DATA FLOW (STANDARDIZE AND TRACE THE WAY STUFF WORKS)
                        renameActionCompleted = true
                        newExportName?.let { fileName = it }
                        newExportPath?.let { filePath = it }

                        continuation.resume(Unit)
                    }
                }
            } else {
                SaveToHandler.exportFeaturesManager(
                    features,
                    featureTableTemplate,
                    ctx,
                    filePath,
                    xmlFile,
                    "gpx"
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ExceptionManager.showMessageDialogAndLogException(
                    ctx,
                    "Export error",
                    e,
                    ctx.getString(R.string.error)
                )
            }
        }
    }


    /**
     * Unlike the other formats, there is no try/catch here. A failed cast or export exception
     * propagates to saveFilesUnder and ends the loop.
     */
    private suspend fun exportInKML(
        feature: Feature,
        ctx: Context,
        dialog: AlertDialog,
        ) {
        // BUILD THE TABLE DEFINITION FROM THE FEATURE TABLE
        val ft = (feature as GeopackageFeature).featureTable
        val geoGsfTemplateFatureTable = GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(ft)

        val features: MutableList<Feature> = listOf(feature).map { it as GeopackageFeature }.toMutableList()

        val xmlFile = CreateGeoFile(ctx, features)

        // The list is built from a single feature, so its size is 1 here.
        if (features.size == 1) {
            fileName = "${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))}_${AppSettings.instance.username}_${feature.attributes?.get("Label")}.kml"

        } else {
            fileName = "${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))}_${AppSettings.instance.username}_export.kml"
        }


        // fileName is overwritten on every call. A name returned by the rename window therefore
        // does not carry over to the next KML feature's filePath.
        filePath = Paths.get(StorageManager.exportPath, fileName).toAbsolutePath().toString()

        // EXPORT CURRENT LAYER WITH THE NEW NAME
        if(!renameActionCompleted) {
                suspendCoroutine { continuation ->
                // SHOW RENAME WINDOW
                viewRenameWindow = ViewRenameFileHandler(
                    ctx,
                    fileName,
                    dialog,
                    filePath,
                    xmlFile,
                    "kml",
                    geoGsfTemplateFatureTable,
                    features,
                    renameActionCompleted
                ) { success: Boolean, newExportName: String?, newExportPath: String?  ->
                    renameActionCompleted = true
                    newExportName?.let { fileName = it }
                    newExportPath?.let { filePath = it }

                    continuation.resume(Unit)
                }
            }
        } else {
            SaveToHandler.exportFeaturesManager(
                features,
                geoGsfTemplateFatureTable,
                ctx,
                filePath,
                xmlFile,
                "kml"
            )
        }
    }

    // GETTERS
    /**
     * Retrieves the file name of the exported file.
     *
     * This function provides access to the name of the file that has been exported,
     * including its extension. The file name reflects the name at the time of export,
     * which may have been modified during the process.
     *
     * @return The name of the exported file as a string.
     */
    public fun getFileName(): String {
        // This returns "" until an export has set a name.
        return fileName
    }

    /**
     * Retrieves the file path of the exported file.
     *
     * This function provides access to the path where the exported file is stored,
     * including the directory and file name. The path reflects the location at the time of export,
     * which may have been modified during the process.
     *
     * @return The file path of the exported file as a string.
     */
    public fun getFilePath(): String {
        return filePath
    }
}
