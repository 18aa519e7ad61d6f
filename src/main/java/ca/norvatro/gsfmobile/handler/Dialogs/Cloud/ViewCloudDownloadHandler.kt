/*
 * Lets the user browse files on an SFTP server under /Listes and /Cartes and download the checked
 * ones into local storage, inside one dialog. The init block checks the network, builds the dialog
 * and wires the back callback and listeners. callCloudDownloadViewBuilder then shows the dialog
 * and launches a coroutine that lists the server, fills getSftpFile and narrows basemaps by device
 * metadata. The confirm button launches a second coroutine that authenticates, downloads each
 * checked entry and copies map files into SendToGSFLOG. Both coroutines share getSftpFile, the
 * cancelled flag and downloadJob with the cancel and back paths, which reset them.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.Cloud

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.DownloadSftpListAdapter
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.ftp.FtpAllFilesAlreadyDownloadedException
import ca.norvatro.gsfmobile.ftp.PortailMetadataManager
import ca.norvatro.gsfmobile.ftp.PortailMetadataManager.Companion.getCorrespondingDevice
import ca.norvatro.gsfmobile.ftp.PortailMetadataManager.Companion.Metadata
import ca.norvatro.gsfmobile.ftp.SftpTransfer
import ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.Interface.IReceiveActions
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.handler.Exceptions.ExceptionHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload

import com.google.android.material.button.MaterialButton

import torrinor.DirEntry

import java.io.File
import java.nio.file.Paths

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything is set up in init from the passed context, which must also be a LifecycleOwner
 * because init casts it to one.
 */
class ViewCloudDownloadHandler(activity: IReceiveActions, context: Context) : AppCompatActivity(),
    ViewActions {
    /**
     * Stays null when init found no usable network; callers reach it through
     * callCloudDownloadViewBuilder, which checks viewHasBeenIntialized first.
     */
    private var dialog: AlertDialog? = null
    override var view: View? = null
    /**
     * Master list of every listed server entry. The filtered views copy from it, and it is cleared
     * on cancel, back, listing error and at the end of a download.
     */
    private val getSftpFile: ArrayList<DownloadSftpFile> = ArrayList()
    /**
     * The instance handed to the adapter; radio changes clear and refill that same instance, so
     * the adapter sees the new rows.
     */
    private lateinit var filteredList: MutableList<DownloadSftpFile>
    private lateinit var  lstDownload: ListView
    private lateinit var radioGroup: RadioGroup
    private lateinit var progressBarImport: ProgressBar
    private lateinit var progressLabelImport: TextView
    private lateinit var btnConfirm: Button
    private lateinit var btnCancel: MaterialButton
    /**
     * Read by the progress callback in sftpDownload. The cancel button and back callback set it to
     * true, and each new download resets it to false.
     */
    private var cancelled = false
    /**
     * Holds whichever coroutine was launched last, the listing or the download, so the back
     * callback can cancel it.
     */
    private var downloadJob: Job? = null
    private lateinit var lifeCycleOwner: LifecycleOwner
    private lateinit var lifeCycleScope: LifecycleCoroutineScope
    /**
     * Set only after the dialog was built with a network present; callCloudDownloadViewBuilder
     * does nothing while it is false.
     */
    private var viewHasBeenIntialized = false
    private lateinit var progressCloudSpinner: ProgressBar
    /**
     * Built up front from the context and shown only after sftpDownload returns without throwing.
     */
    lateinit var downloadFinishedToast: Toast
    private lateinit var lblNoMapsCloud: TextView



    /**
     * Order matters here: buildDialogDownloadCloudView must run first because setCallBack,
     * setViewStates and setListners use the dialog and the views it looks up. lifeCycleOwner is
     * assigned after setListners, which works because the show listener reads it only when the
     * dialog is shown.
     */
    init {
        if (!viewHasBeenIntialized) {
            val networkCapabilities = getActiveNetworkCapabilities(context)
            downloadFinishedToast = Toast.makeText(
                context,
                context.getString(R.string.download_cloud_finished),
                Toast.LENGTH_LONG
            )

            if (isNetworkAvailable(networkCapabilities)) {
                buildDialogDownloadCloudView(context)

                val callback = setCallBack(dialog!!)

                setViewStates(view!!, callback)
                setListners(dialog!!, callback, context)

                // A context that is not a LifecycleOwner throws ClassCastException here.
                this.lifeCycleOwner = context as LifecycleOwner
                this.lifeCycleScope = lifeCycleOwner.lifecycleScope


                viewHasBeenIntialized = true
            }else{
                // No dialog is built on this path, so later calls to callCloudDownloadViewBuilder
                // are ignored.
                Toast.makeText(
                    context, context.getString(R.string.need_network_connection), Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Entry point. It hides the radio group until the listing has loaded, shows the dialog, then
     * starts the listing coroutine.
     */
    fun callCloudDownloadViewBuilder(context: Context){
        if(viewHasBeenIntialized) {
            radioGroup.visibility = View.GONE
            displayOverlay()
            cloudDownload(context)
        }
    }


    override fun displayOverlay() {
       dialog!!.show()
    }

    override fun closeOverlay() {
        dialog!!.dismiss()
    }

    override fun setViewActions(view: View?) {
    }


    /**
     * Runs in the lifecycle scope and is stored in downloadJob so the back callback can cancel the
     * listing.
     */
    private fun cloudDownload(context: Context){
        downloadJob = lifeCycleScope.launch {
            launchDownloadFromSftp(context)
        }
    }

    /**
     * Fetches metadata, lists both roots, sorts entries into getSftpFile, then keeps basemaps
     * whose name without extension matches an allowed basemap for this device, ignoring case. For
     * example, an allowed basemap "Nord" keeps "nord.basemap".
     */
    private suspend fun launchDownloadFromSftp(context: Context){
        ExceptionHandler.executeWithExceptionHandling("Download From SFTP", context) {
            try {
                PortailMetadataManager.downloadMetadata()
                val metadata = PortailMetadataManager.getMetadata()

                val dirEntries = getDataFromSftp()
                sortThroughData(dirEntries)
                createFilteredList()
                radioGroup.visibility = View.VISIBLE
                // Starts from basemaps only. If metadata is null or has no matching device, every
                // basemap stays in the list.
                filteredList = getSftpFile.filter { it.file.fileName.endsWith(".basemap") }.toMutableList()

                if (metadata != null) {
                     val device = metadata.getCorrespondingDevice()
                        if (device != null) {
                         val allowedBasemaps = metadata.getAllowedBasemaps(device)
                         filteredList = filteredList.filter { downloadSftpFile ->
                             val fileName = File(downloadSftpFile.file.fileName)
                                 .nameWithoutExtension // Remove the file extension
                             allowedBasemaps.any { basemap ->
                                 basemap.name.equals(fileName, ignoreCase = true)
                             } }.toMutableList()
                     }
                }

                // The adapter keeps a reference to filteredList, which radioGroupOnCheckedChange
                // later refills.
                val downloadFtpAdapter = initDownloadFtpAdapter(context, filteredList)

                lstDownload.adapter = downloadFtpAdapter

                // Also applies the current radio selection at once, which replaces this initial
                // basemap list.
                initRadioBtnGroup(context, filteredList, downloadFtpAdapter, metadata)

                // The spinner stays visible when the server returned nothing usable.
                if(getSftpFile.isNotEmpty()) {
                    progressCloudSpinner.visibility = View.GONE
                }
            } catch (ex: Exception) {
                // Reset the list and the dialog, then rethrow
                getSftpFile.clear()
                // Closes the dialog before rethrowing, so the error reaches
                // executeWithExceptionHandling with the overlay already gone.
                closeOverlay()
                throw ex
            }
        }
    }

    /**
     * Registers the listener and then runs it once for the checked button, so the list is filled
     * without a tap.
     */
    private fun initRadioBtnGroup(
        context: Context,
        filteredList: MutableList<DownloadSftpFile>,
        downloadFtpAdapter: DownloadSftpListAdapter,
        metadata: Metadata?
    ) {
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            radioGroupOnCheckedChange(group, checkedId, filteredList, downloadFtpAdapter, metadata, context)}

        radioGroupOnCheckedChange(radioGroup, radioGroup.checkedRadioButtonId, filteredList, downloadFtpAdapter, metadata, context)
    }

    private fun radioGroupOnCheckedChange(
        group: RadioGroup,
        checkedId: Int,
        filteredList: MutableList<DownloadSftpFile>,
        downloadFtpAdapter: DownloadSftpListAdapter,
        metadata: Metadata?,
        context: Context
    ) {
        // Requires a checked button: checkedId must belong to a RadioButton inside the group for
        // this cast.
        val radio: RadioButton = group.findViewById<View>(checkedId) as RadioButton

        // Clears the adapter's own list instance rather than replacing it, so the adapter keeps
        // working on the same rows object.
        filteredList.clear() // clear to refresh data in list
        downloadFtpAdapter.notifyDataSetChanged()
        // Chooses rows by the button label. The map label uses FilesHandler with the metadata, and
        // the other labels filter by extension; for example, the tiles label keeps only names
        // ending in ".tiles". Any other label shows every entry.
        val mutableList: MutableList<DownloadSftpFile> = when (radio.text) {
            context.getString(R.string.map) -> FilesHandler.getFilteredDownloadSftpFileMutableList(metadata,getSftpFile)

            context.getString(R.string.tiles) -> getSftpFile.filter { it.file.fileName.endsWith(".tiles") }.toMutableList()
            context.getString(R.string.liste) -> getSftpFile.filter { it.file.fileName.endsWith(".list") }.toMutableList()
            "Geopdf" -> getSftpFile.filter { it.file.fileName.endsWith(".geopdf") }.toMutableList()
            else -> getSftpFile.toMutableList()
        }
        filteredList.addAll(mutableList)
        // The no-maps label appears only on the map tab, when metadata exists and nothing passed
        // the filter.
        lblNoMapsCloud.visibility = if (filteredList.isEmpty() && metadata != null && radio.text == context.getString(R.string.map)) View.VISIBLE else View.GONE

        for (file in filteredList) {
            println(file.file.fileName.toString())
        }
        // A second notify after the refill makes the adapter show the new rows.
        downloadFtpAdapter.notifyDataSetChanged()
    }

    private fun initDownloadFtpAdapter(
        context: Context,
        filteredList: MutableList<DownloadSftpFile>
    ): DownloadSftpListAdapter {
        return DownloadSftpListAdapter(
            context, filteredList, true
        )
    }

    private fun createFilteredList() {
        filteredList = getSftpFile.filter { it.file.fileName.endsWith(".basemap") }.toMutableList()
    }

    /**
     * Entries are handled in name order. The suffix checks run before isDir, so any entry whose
     * name ends in "list", "basemap", "tiles" or "geopdf" is treated as a file, and entries
     * matching nothing are dropped. A directory such as "Est" is listed one level down under
     * "/Cartes/Est", and each child is added without checking its extension.
     */
    private suspend fun sortThroughData(dirEntries: List<DirEntry>) {

        dirEntries.sortedBy { file -> file.fileName }.forEach {
            when {
                it.fileName.endsWith("list") -> {
                    // Add list
                    getSftpFile.add(
                        DownloadSftpFile(
                            it, "/Listes", false
                        )
                    )
                }

                it.fileName.endsWith("basemap") || it.fileName.endsWith("tiles") || it.fileName.endsWith("geopdf") -> {
                    // Add map file
                    getSftpFile.add(DownloadSftpFile(it, "/Cartes", false)
                    )

                }

                it.isDir -> {
                    // Iterate over map folder
                    val folderDownloadList = SftpTransfer.getFilesOnSftpAsync("/Cartes/" + it.fileName)

                    folderDownloadList.forEach { file ->
                        getSftpFile.add(
                            DownloadSftpFile(file, "/Cartes/" + it.fileName,false)
                        )
                    }
                }
            }
        }
    }

    /**
     * Lists both roots in one call; sortThroughData assigns each entry its remote folder.
     */
    private suspend fun getDataFromSftp(): List<DirEntry> {
        return SftpTransfer.getFilesOnSftpAsync(listOf("/Listes", "/Cartes"))
    }
    /**
     * The back callback is registered when the dialog shows and removed when it is dismissed, so
     * it is only active while the dialog is open.
     */
    private fun setListners(dialog: AlertDialog,callback: OnBackPressedCallback, context: Context ) {

        dialog.setOnShowListener() {
            dialog.onBackPressedDispatcher.addCallback(lifeCycleOwner, callback)
        }

        dialog.setOnDismissListener() {

            callback.remove()
        }

        btnCancel.setOnClickListener {

            // The progress callback in sftpDownload returns this flag
            cancelled = true
            // Reuses the back callback's reset, which cancels downloadJob and dismisses the
            // dialog.
            callback.handleOnBackPressed()
            getSftpFile.clear()
        }

        btnConfirm.setOnClickListener{
            launchDownloadActions(callback, context)
        }
    }

    /**
     * Takes the checked entries before launching. With nothing checked, all() on the empty list is
     * true, so FtpAllFilesAlreadyDownloadedException is thrown.
     */
    private fun launchDownloadActions(callback: OnBackPressedCallback, context: Context) {
        val downloadList = getSftpFile.filter { it.checked }

        downloadJob = lifeCycleScope.launch {
            try {
                // Cleared so a cancel from a previous run does not stop this transfer at once.
                cancelled = false

                progressBarImport.visibility = View.VISIBLE
                progressLabelImport.visibility = View.VISIBLE
                btnConfirm.visibility = View.GONE
                ExceptionHandler.executeWithExceptionHandling("Download", context) {
                    withContext(Dispatchers.IO) {
                        // Credentials come from AppSettings. Token, login and device file are
                        // requested in that order, because each step uses the previous result.
                        val autoConfig = CloudConnectionAndDownload(AppSettings.instance.portalUser, AppSettings.instance.portalPassword)

                        // Skips authentication and download only when every checked file already
                        // exists locally with the server's size.
                        if (downloadList.all { file -> isFileDownloaded(file) }) {
                            throw FtpAllFilesAlreadyDownloadedException()
                        } else {
                                val accessToken = autoConfig.getAccessToken()
                                val pwdLogin = autoConfig.getPWDLogin(accessToken)
                                autoConfig.sendNewDeviceFile(pwdLogin)

                        }

                        sftpDownload(downloadList)

                        downloadFinishedToast.show()
                    }

                }
            } finally {
                getSftpFile.clear()
                btnCancel.setOnClickListener(null)
                callback.remove()
                dialog?.dismiss()
                downloadJob?.let {
                    if (it.isActive) {
                        it.cancel()
                    }
                }
            }
        }
    }

    /**
     * Downloads one file at a time and updates the label on Main. Map types go to mapPath, and
     * everything else goes to exportPath/SendToGSFLOG. For example, "a.basemap" lands in
     * mapPath/a.basemap and is then copied to exportPath/SendToGSFLOG/a.basemap.
     */
    suspend fun sftpDownload(downloadList: List<DownloadSftpFile>) {
            downloadList.forEach { value ->
                withContext(Dispatchers.Main) {
                    progressLabelImport.text = value.file.fileName.toString()
                }
                val filePath :String

                if (value.file.fileName.endsWith("basemap") || value.file.fileName.endsWith("tiles") ||value.file.fileName.endsWith("geopdf")) {
                    filePath = Paths.get(StorageManager.mapPath,value.file.fileName).toAbsolutePath().toString()
                } else {
                    filePath = Paths.get(StorageManager.exportPath, "SendToGSFLOG",value.file.fileName).toAbsolutePath().toString()
                }

                SftpTransfer.downloadSftpAsync(value, filePath) { percentComplete ->

                    progressBarImport.progress = percentComplete
                    // This value is the lambda's result and is handed back to downloadSftpAsync on
                    // each progress update.
                    cancelled

                }
                if(value.file.fileName.endsWith("basemap") || value.file.fileName.endsWith("tiles") ||value.file.fileName.endsWith("geopdf")) {
                    val mapFile = File(Paths.get(StorageManager.mapPath,value.file.fileName).toAbsolutePath().toString())

                    val sendToGsflogFile = File(Paths.get(StorageManager.exportPath, "SendToGSFLOG",value.file.fileName).toAbsolutePath().toString())

                    // copyTo with overwrite false throws when the target exists, so an existing
                    // copy is deleted before copying.
                    if(!sendToGsflogFile.exists()){
                        mapFile.copyTo(sendToGsflogFile, overwrite = false)
                    }else {
                        sendToGsflogFile.delete()
                        mapFile.copyTo(sendToGsflogFile, overwrite = false)

                    }
                }
            }
       }

    /**
     * Checks the SendToGSFLOG path for every type, since map files are copied there too. A match
     * needs the file to exist and its length to equal the server size; for example, 1000 local
     * bytes against 1024 on the server gives false.
     */
    fun isFileDownloaded(item: DownloadSftpFile): Boolean {
        val downloadPath: String = Paths.get(StorageManager.exportPath, "SendToGSFLOG", item.file.fileName).toAbsolutePath().toString()

        val destFile = File(downloadPath)
        if(!destFile.exists()){
            return false
        }else{

            val checkSizeFile = destFile.length() == item.file.fileSize


            return checkSizeFile
        }
    }

    private fun setViewStates(view: View, callback: OnBackPressedCallback) {

        // Make the view focusable so its key listener receives the back key
        view.isFocusableInTouchMode = true
        view.requestFocus()

        // Reacts only on ACTION_UP, so one press triggers the callback once, and returns true to
        // consume the key.
        view.setOnKeyListener(View.OnKeyListener() { v: View, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                callback.handleOnBackPressed()
                return@OnKeyListener true
            }
            false
        })

    }

    /**
     * Shared by back presses and the cancel button. It sets cancelled, cancels downloadJob,
     * dismisses the dialog (whose dismiss listener removes this callback), resets the progress
     * views and confirm button, and clears the list.
     */
    private fun setCallBack(dialog: AlertDialog): OnBackPressedCallback {
        // Create a callback to catch back press action
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancelled = true
                downloadJob?.cancel()
                dialog.dismiss()
                if (isEnabled) {
                    // Disable callback so the back action behaves normally
                    isEnabled = false
                }
                if (progressBarImport.visibility == View.VISIBLE) {
                    progressBarImport.visibility = View.GONE
                    progressBarImport.progress = 0
                }
                progressLabelImport.text = ""
                progressLabelImport.visibility = View.GONE
                if (btnConfirm.visibility != View.VISIBLE) {
                    btnConfirm.visibility = View.VISIBLE
                }
                getSftpFile.clear()
            }
        }
        return callback
    }

    /**
     * Only cellular or Wi-Fi transports count. Null capabilities, or any other transport, give
     * false.
     */
    private fun isNetworkAvailable(networkCapabilities: NetworkCapabilities?): Boolean {
        return networkCapabilities?.let { capabilities ->
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } ?: false
    }

    /**
     * The result may be null; isNetworkAvailable treats null as no network.
     */
    private fun getActiveNetworkCapabilities(context: Context): NetworkCapabilities? {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network? = connectivityManager.activeNetwork
        return connectivityManager.getNetworkCapabilities(activeNetwork)
    }

    /**
     * The dialog is not cancelable, so back and outside taps do not dismiss it by themselves; the
     * callback and the cancel button handle closing.
     */
    private fun buildDialogDownloadCloudView(context: Context) {

            val dialogBuilder = AlertDialog.Builder(context)
            val layout = R.layout.dialog_download_cloud

            view = View.inflate(context, layout, null)
            dialogBuilder.setView(view)

            dialog = dialogBuilder.create()
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.setCancelable(false)
            setDialogElementReferences(view!!)
            // The radio group is hidden until the listing has filled getSftpFile.
            radioGroup.visibility = View.GONE
    }

    /**
     * Looks up the views from dialog_download_cloud. This must run before any lateinit view field
     * is read.
     */
    private fun setDialogElementReferences(view: View) {
        lstDownload = view.findViewById(R.id.lst2download_ftp)
        radioGroup = view.findViewById(R.id.radio_group)
        progressBarImport = view.findViewById(R.id.progress_bar)
        progressLabelImport = view.findViewById(R.id.lbl_progress_status)
        btnConfirm = view.findViewById(R.id.btn_ok)
        btnCancel = view.findViewById(R.id.btn_cancel)
        this.progressCloudSpinner = view.findViewById(R.id.progress_cloud_import)
        this.lblNoMapsCloud = view.findViewById(R.id.lbl_no_maps_cloud)
    }


}
