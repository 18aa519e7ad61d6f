/*
 * Builds an export dialog for a list of GeoPackage features and runs the export that the user
 * picks. The init block inflates the layout, binds the widgets, wires the listeners and then shows
 * the dialog, in that order, because each step uses what the step before it set. The GSF log and
 * GSFNAV buttons share exportFeatures, which can buffer the geometries, writes one geogsf file and
 * hands its path to the SendData activity. The cloud button needs Wi-Fi or cellular; it writes one
 * file per feature, checks the portal account and uploads the files over SFTP behind a progress
 * dialog.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.MemoryFeature
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.ftp.SftpTransfer
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload
import ca.norvatro.gsfmobile.ui.SendData

import com.google.android.material.button.MaterialButton

import java.io.File
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class that handle the exportation option view.
 * @property view view
 * @property ctx Context
 * @property _features list of GeopackageFeature
 * @constructor
 */
class ViewSendHandler(context: Context, features: List<GeopackageFeature>): AppCompatActivity(), ViewActions
{
    // Context used for inflating, resources, dialogs, toasts and starting SendData.
    private val ctx: Context
    // The features passed at construction; every button exports this same list.
    private val _features: List<GeopackageFeature>

    // These widgets are bound from view by setupButtons and setupCheckboxes, so they must not be
    // touched before setupView has run.
    private lateinit var btnGsflog: MaterialButton
    private lateinit var btnGsfMobile: MaterialButton
    private lateinit var btnGSFNAV: MaterialButton
    private lateinit var btnCloud: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var bufferCheckbox: CheckBox
    private lateinit var distBuffer: EditText
    private lateinit var lblUnit: TextView

    // Dialog created by setupView that hosts view.
    private lateinit var dialogSendTo: AlertDialog
    override lateinit var view: View

    // Resource ids of the layout and its widgets, read in setupView, setupButtons and
    // setupCheckboxes.
    private val layoutSendToRef = R.layout.dialog_export_send_to
    private val btnGsfLogRef = R.id.btn_gsflog_export
    private val btnGsfMobileRef = R.id.btn_gsfmobile_export
    private val btnGSFNAVRef = R.id.btn_gsfnav_export
    private val btnCloudRef = R.id.btn_cloud_export
    private val btnCancelRef = R.id.btn_cancel_export
    private val bufferCheckboxRef = R.id.checkBuffer

    init
    {
        ctx = context
        _features = features

        // setupView must come first: it assigns view, which both setup methods read, and
        // setViewActions needs the bound widgets.
        setupView(ctx)
        setupButtons()
        setupCheckboxes()
        setViewActions(view)

        // The dialog shows itself as soon as it is built, so the caller never calls
        // displayOverlay.
        displayOverlay()
    }

    /**
     * Show the exportation option view.
     */
    override fun displayOverlay()
    {
        dialogSendTo.show()
    }

    /**
     * Close the exportation option view.
     */
    override fun closeOverlay()
    {
        dialogSendTo.dismiss()
    }

    /**
     * Set the different actions of the exportation option view.
     *
     * @param view
     */
    override fun setViewActions(view: View?)
    {
        // The GSF log and GSF Mobile buttons both run exportToGsfLog, so they give the same
        // result.
        btnGsflog.setOnClickListener{
            exportToGsfLog(_features)
        }

        btnGsfMobile.setOnClickListener {
            exportToGsfLog(_features)
        }

        btnGSFNAV.setOnClickListener{
            exportToGSFNAV(_features)
        }

        btnCloud.setOnClickListener {
            exportToCloudAction(_features)
        }

        btnCancel.setOnClickListener {
            closeOverlay()
        }

        // The buffer fields start in the state the layout gives them, until the box is first
        // toggled.
        bufferCheckbox.setOnCheckedChangeListener { _, isChecked ->
            // Show the buffer distance only when the buffer is requested
            when(isChecked)
            {
                true ->
                {
                    distBuffer.visibility = View.VISIBLE
                    lblUnit.visibility = View.VISIBLE
                }
                false ->
                {
                    distBuffer.visibility = View.GONE
                    lblUnit.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Handle the exportation features to SendData activity.
     *
     * @param features list of GeopackageFeature
     */
    private fun exportToGsfLog(features: List<GeopackageFeature>) {
        lifecycleScope.launch {
            try {
                // A null result means the buffer distance was rejected, so the coroutine stops
                // here and the dialog stays open for the user to correct it.
                val path: String? = exportFeatures(features) ?: return@launch

                val intent = Intent(ctx, SendData::class.java)
                val args = Bundle()
                args.putString("path", path)
                intent.putExtras(args)
                // The geogsf path travels to SendData as the "path" extra.
                ctx.startActivity(intent)

                // Close the export panel
                closeOverlay()
            } catch (exception: Exception) {
                // Any failure, including an empty feature list, lands here; the message falls back
                // to a generic string when the exception carries none, and the dialog stays open.
                ExceptionManager.showMessageDialogAndLogException(
                    ctx,
                    exception.message ?: ctx.getString(R.string.unexpected_internal_error),
                    exception,
                    ctx.getString(R.string.error)
                )
            }
        }
    }

    /**
     * Handle the exportation features to SendData activity.
     *
     * @param features list of GeopackageFeature
     */
    private fun exportToGSFNAV(features: List<GeopackageFeature>)
    {
        lifecycleScope.launch {
            try
            {
                // Same flow as exportToGsfLog, but SendData also gets sendToGsfNav set to true.
                val path: String? = exportFeatures(features) ?: return@launch

                val intent = Intent(ctx, SendData::class.java)
                val args = Bundle()
                args.putString("path", path)
                args.putBoolean("sendToGsfNav", true)
                intent.putExtras(args)
                ctx.startActivity(intent)

                // Close the export panel
                closeOverlay()
            }
            catch(exception: Exception)
            {
                ExceptionManager.showMessageDialogAndLogException(
                    ctx,
                    exception.message ?: ctx.getString(R.string.unexpected_internal_error),
                    exception,
                    ctx.getString(R.string.error)
                )
            }
        }
    }

    /**
     * Export features into gsflog file.
     *
     * @param features list of GeopackageFeature to export
     */
    private suspend fun exportFeatures(features: List<GeopackageFeature>): String? {
        // Validate there is a buffer distance
        if (bufferCheckbox.isChecked) {
            // Blank or non-numeric text gives null, so "abc", "" and "-5" are all rejected below,
            // as is 0.
            val distance = distBuffer.text.toString().toDoubleOrNull()

            if (distance == null || distance <= 0) {
                // Display error
                distBuffer.background = ResourcesCompat.getDrawable(ctx.resources, R.drawable.empty_edittext, null)
                // The field gets an error background, and the null return tells the callers to
                // stop without writing a file.
                return null
            }
        }

        // Without a buffer the original features are exported unchanged.
        val exportedFeatures = if (bufferCheckbox.isChecked) {
            // Need to increase the buffer around the features
            var buffer = distBuffer.text.toString().toDouble()

            // Check if we need to convert the buffer
            if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Imperial) {
                // Convert the feet to meters
                buffer /= 3.28084
            }

            // Each geometry goes to Web Mercator before buffering so the distance, in metres, is
            // applied in that projection, and then back to WGS84. For example, 10 feet in imperial
            // mode becomes 10 / 3.28084 ≈ 3.048 metres. Each result is wrapped in a MemoryFeature
            // that keeps the source attributes and layer name.
            features.map { feature ->
                val projectedGeometry = Geometry.wgs84ToWebMercator(feature.geometry)
                val bufferedGeometry = Geometry.buffer(projectedGeometry, buffer)
                val geometry = Geometry.webMercatorToWgs84(bufferedGeometry) as mil.nga.sf.Geometry

                MemoryFeature(geometry, feature.attributes, feature.layerName)
            }
        } else {
            features
        }

        // Get the file path to export
        var output = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss")) + "_" + AppSettings.instance.username + "_"
        // Only the first feature's Label is appended; a present but null value adds nothing. An
        // empty list throws here, and the caller's catch handles it.
        if (features[0].attributes.containsKey("Label")) {
            output += features[0].attributes["Label"] ?: ""
        }

        // The name is sanitized before it is used as a file name.
        output = StorageManager.sanitizeFileName(output)

        val exportDirectory = File(Paths.get(StorageManager.exportPath, "SendToGSFLOG").toAbsolutePath().toString())
        // getUniqueOutputName gets the target directory, the base name and the geogsf extension,
        // and its result becomes the file name.
        val uniqueOutput = StorageManager.getUniqueOutputName(exportDirectory, output, "geogsf")

        val path = Paths.get(StorageManager.exportPath, "SendToGSFLOG", uniqueOutput).toAbsolutePath().toString()
        // The table definition is taken from the first feature's table even when the exported
        // features are buffered MemoryFeatures, so all features are written with that one table's
        // schema.
        val definition = GeoGsfManager.Companion.GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(features[0].featureTable)

        // Export the features
        GeoGsfManager.exportFeatures(ctx, exportedFeatures, definition, path)

        // The absolute path under exportPath/SendToGSFLOG is what the callers pass to SendData.
        return path
    }

    /**
     * Handle the exportation features to the cloud
     *
     * @param features list of feature to export
     */
    private fun exportToCloudAction(features:List<Feature>)
    {
        // Runs on the main thread because it creates and updates dialogs and toasts.
        lifecycleScope.launch(Dispatchers.Main)
        {
            val connManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = connManager.activeNetwork
            // This is null when there is no active network or its capabilities are unknown.
            val actNw = connManager.getNetworkCapabilities(networkCapabilities)

            // Validate there is an internet connection
            if((actNw != null && actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                || (actNw != null && actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
            {
                var progressBar: ProgressDialog? = null
                try
                {
                    // Export the geogsf files
                    val exportedFiles = ArrayList<String>()
                    for (feature in features) {
                        // The cast assumes each item is a GeopackageFeature; any other type throws
                        // ClassCastException, which the generic catch reports as an export error.
                        val table = (feature as GeopackageFeature).featureTable
                        val featureDef = GeoGsfManager.Companion.GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(table)

                        // Set the name of the output file
                        var output = ""
                        // The suffix names the source table; a table not among the four known ones
                        // gets no suffix.
                        output = when(table) {
                            GeopackageManager.tracklogFeatureTable -> "_tracklog"
                            GeopackageManager.waypointFeatureTable -> "_waypoint"
                            GeopackageManager.polylineFeatureTable -> "_line"
                            GeopackageManager.polygonFeatureTable -> "_polyg"
                            else -> ""
                        }

                        // Add the date time and username at the beginning of the output
                        output = LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss")
                        ) + "_" + AppSettings.instance.username.replace(".", "_") + output

                        // A waypoint feature exported by user "a.b" gives
                        // "<timestamp>_a_b_waypoint_export.gsfmobile", with dots in the username
                        // turned into underscores.
                        var intExportPath =
                            Paths.get(StorageManager.exportPath, output + "_export.gsfmobile").toAbsolutePath()
                                .toString()
                        // Features of the same table exported within the same second get a counter
                        var copy = 0
                        // The collision check uses only the paths made during this click; a second
                        // waypoint in the same second becomes "..._waypoint_1_export.gsfmobile", a
                        // third "..._2_export...".
                        while (exportedFiles.contains(intExportPath)) {
                            copy++
                            intExportPath =
                                Paths.get(StorageManager.exportPath, output + "_" + copy + "_export.gsfmobile").toAbsolutePath()
                                    .toString()
                        }

                        // Each feature becomes its own file, so N features give N files.
                        GeoGsfManager.exportFeatures(
                            ctx,
                            listOf(feature),
                            featureDef,
                            intExportPath
                        )

                        // The path is recorded after the write, both for the collision check and
                        // as the upload list.
                        exportedFiles.add(intExportPath)
                    }

                    // Set a progress dialog
                    progressBar = ProgressDialog(ctx)
                    progressBar.setTitle(ctx.getString(R.string.ftp_transfer))
                    progressBar.max = 100
                    progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    progressBar.setCancelable(false)
                    // It stays indeterminate until the first progress callback, which then shows
                    // 0–100.
                    progressBar.isIndeterminate = true
                    progressBar.show()

                    // Validate the user rights
                    val postDownload =
                        CloudConnectionAndDownload(
                            AppSettings.instance.portalUser,
                            AppSettings.instance.portalPassword
                        )
                    // The access token, the login name and the device file are requested in this
                    // order, each call using the one before it. The credential and connection
                    // exceptions caught below come from these calls, before any upload starts.
                    val tokken = postDownload.getAccessToken()
                    val userName = postDownload.getPWDLogin(tokken)
                    postDownload.sendNewDeviceFile(userName)

                    // Upload the files
                    try {
                        // The callback makes the bar determinate and writes each reported
                        // percentage into it.
                        SftpTransfer.uploadGSFMobileFilesAsync(null, exportedFiles) { progress ->
                            progressBar.isIndeterminate = false
                            progressBar.progress = progress
                        }
                    } finally {
                        // Close the progress dialog
                        progressBar.dismiss()
                    }

                    // Display a toast with transfer complete
                    Toast.makeText(
                        ctx,
                        ctx.getString(R.string.transfer_completed),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (exception: CloudConnectionAndDownload.UserForbiddenException) {
                    // Each known portal failure gets its own message, and none of them is logged.
                    MessageDialog.show(
                        ctx,
                        ctx.getString(R.string.l_usager_s_n_a_pas_les_droits_n_cessaires_sur_le_portail_gsf),
                        ctx.getString(R.string.ftp_transfer),
                        ctx.getString(R.string.close)
                    )

                    progressBar?.dismiss()
                } catch (exception: CloudConnectionAndDownload.InvalidCredentialsException) {
                    MessageDialog.show(
                        ctx,
                        ctx.getString(R.string.invalid_credentials),
                        ctx.getString(R.string.ftp_transfer),
                        ctx.getString(R.string.close)
                    )

                    progressBar?.dismiss()
                } catch (exception: CloudConnectionAndDownload.UnableToConnectException) {
                    MessageDialog.show(
                        ctx,
                        ctx.getString(R.string.impossible_de_se_connecter_au_portail_gsf),
                        ctx.getString(R.string.ftp_transfer),
                        ctx.getString(R.string.close)
                    )

                    progressBar?.dismiss()
                } catch (exception: Exception) {
                    // Any other failure, such as a file write or SFTP error, is shown with a fixed
                    // export error string and logged.
                    ExceptionManager.showMessageDialogAndLogException(
                        ctx,
                        ctx.getString(R.string.erreur_lors_de_l_exportation),
                        exception,
                        ctx.getString(R.string.error)
                    )

                    progressBar?.dismiss()
                }
                finally {
                    // The dialog closes after every attempt, whether it succeeded or failed, but
                    // not when the network check fails.
                    closeOverlay()
                }
            }
            else
            {
                // With no usable network nothing is written to disk and the dialog stays open.
                MessageDialog.show(
                    ctx,
                    ctx.getString(R.string.need_network_connection),
                    ctx.getString(R.string.unableToConnectToNetwork),
                    ctx.getString(R.string.close)
                )
            }
        }
    }

    /**
     * Set buttons references
     */
    private fun setupButtons()
    {
        // These lookups need view to be inflated already, and each id must exist in the layout or
        // the lateinit field gets null.
        btnGsflog = view.findViewById(btnGsfLogRef)
        btnGsfMobile = view.findViewById(btnGsfMobileRef)
        btnGSFNAV = view.findViewById(btnGSFNAVRef)
        btnCloud = view.findViewById(btnCloudRef)
        btnCancel = view.findViewById(btnCancelRef)
    }

    /**
     * Set checkBoxList
     */
    private fun setupCheckboxes()
    {
        bufferCheckbox = view.findViewById(bufferCheckboxRef)
        distBuffer = view.findViewById(R.id.buffer_dist)
        lblUnit = view.findViewById(R.id.lbl_unit)

        // The unit label follows the display unit setting, which also decides whether
        // exportFeatures converts feet to metres.
        when(AppSettings.instance.displayUnit)
        {
            AppSettings.DisplayUnits.Metric -> lblUnit.setText(R.string.m)
            AppSettings.DisplayUnits.Imperial -> lblUnit.setText(R.string.pi)
        }
    }

    /**
     * Set the exportation option view
     *
     * @param ctx
     */
    private fun setupView(ctx: Context)
    {
        val builder = AlertDialog.Builder(ctx)
        // The layout is inflated without a parent because the dialog becomes its parent through
        // setView.
        view = View.inflate(ctx, layoutSendToRef, null)
        builder.setView(view)
        dialogSendTo = builder.create()
        // The dialog window is made transparent so only the layout's own background shows.
        dialogSendTo.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogSendTo.setView(view)
    }
}
