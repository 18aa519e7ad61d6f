package ca.norvatro.gsfmobile.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.os.OperationCanceledException
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.SendListAdapter
import ca.norvatro.gsfmobile.dataClass.File2Send
import ca.norvatro.gsfmobile.ftp.FtpServer
import ca.norvatro.gsfmobile.handler.Dialogs.Cloud.ViewCloudDownloadHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.Interface.IReceiveActions
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.handler.Lists.Filters.FilterListHandler
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface.IMessageDialogActions
import ca.norvatro.gsfmobile.handler.Transfers.Controllers.WifiP2PController
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.transfer.Windows.WindowsTransferSendActivity
import ca.norvatro.gsfmobile.wifi.WifiDirectClient

import com.google.android.material.button.MaterialButton

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lets the user pick exported or map files and send them to a nearby device. A click on the send
 * button, or a "path" extra, fills list2send; startTransferByType then either hands the absolute
 * paths to WindowsTransferSendActivity or runs startTransfer. startTransfer shows a peer dialog,
 * connects over Wi-Fi Direct, runs the FTP server and sends UDP broadcasts until the server
 * reports the end. _isRunning, list2send and the two file lists are shared by these steps, and
 * stopTransferAsync resets them.
 */
class SendData : AppCompatActivity(), SendListAdapter.SendAdapterInterface, IReceiveActions {
    /**
     * Keeps the sendBroadcast loop alive. startTransfer sets it to true and stopTransferAsync sets
     * it to false.
     */
    private var _isRunning = false
    private lateinit var _sentFileAdapter: SendListAdapter
    private var _supportedExtensions: List<String>? = null
    private lateinit var _ftpServer: FtpServer
    /**
     * Read from the "sendToGsfNav" extra. It makes startTransferByType hand off to
     * WindowsTransferSendActivity instead of running the Wi-Fi Direct and FTP transfer.
     */
    private var _sendToGsfNav: Boolean = false
    internal lateinit var _wifiDirectClient: WifiDirectClient
    private lateinit var wifi: WifiManager
    private lateinit var pathGSFMaps: String
    /**
     * Holds file titles, not paths. It is reassigned on every send click or by the "path" extra,
     * and must be set before startTransferByType reads it.
     */
    internal lateinit var list2send: ArrayList<String>
    private var cloudDownloadHandler: ViewCloudDownloadHandler? = null
    internal lateinit var progressBarSend: ProgressBar
    internal lateinit var btnSend: MaterialButton
    private lateinit var btnFilter: MaterialButton
    /**
     * Set only when the "path" extra is present; it is deleted in startTransfer's finally block.
     */
    private lateinit var fileFromMap: File
    private var isFileFromMap = false


    /**
     * Resolved to an absolute path in onCreate; startTransferByType joins titles onto it.
     */
    internal lateinit var path: String  //path of the SendToGSFLOG export folder
    /**
     * The send button reads the checked flags from this list, not from the displayed one.
     */
    internal val _allExportableFilesList: ArrayList<File2Send> = ArrayList() //Contains all the files without filter
    private val _filesDisplayedList: ArrayList<File2Send> =
        ArrayList() //Contains the displayed files, filtered if needed and sorted

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_export_gsflog)
        val dialogView: View = findViewById(R.id.dialog_export_log_root)

        // Create the AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.send_files))
        // When this extra is absent the list stays null and getFiles shows every extension.
        _supportedExtensions = intent.getStringArrayListExtra("extensions")?.toList()
        _sendToGsfNav = intent.getBooleanExtra("sendToGsfNav", false)
        path = Paths.get(StorageManager.exportPath, "SendToGSFLOG").toString()
        path = Paths.get(path).toAbsolutePath().toString()
        pathGSFMaps = Paths.get(StorageManager.mapPath).toAbsolutePath().toString()
        _ftpServer = FtpServer.create(this)
        _wifiDirectClient = WifiDirectClient(this)
        wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val listView = findViewById<ListView>(R.id.lst2download_ftp)
        // The adapter shows _filesDisplayedList but also receives the unfiltered list, so check
        // state can live on the shared File2Send objects.
        _sentFileAdapter =
            SendListAdapter(
                this,
                _filesDisplayedList,
                true,
                this,
                _allExportableFilesList
            )
        listView.adapter = _sentFileAdapter
        progressBarSend = findViewById(R.id.progress_cloud_import)
        progressBarSend.visibility = View.GONE
        btnFilter = findViewById(R.id.btn_filter)
        btnSend = findViewById(R.id.btn_send)
        // Checks the Wi-Fi state first, then collects the checked titles and validates them,
        // copies the files, and starts the transfer.
        btnSend.setOnClickListener {
            val wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled) {
                var equip = 0
                var oper = 0
                var work = 0
                list2send = ArrayList()
                for (file in _allExportableFilesList) {
                    if (file.checked) {
                        // Counts list kinds by title prefix. For example, "operator_a" and
                        // "operateur_b" both checked give oper = 2, so the send is refused below.
                        // Titles matching no prefix are not counted but are still sent.
                        if (file.title.startsWith("operator") || file.title.startsWith("operateur")) {
                            oper++
                        } else if (file.title.startsWith("worksite") || file.title.startsWith("chantier")) {
                            work++
                        } else if (file.title.startsWith("event") || file.title.startsWith("type_travail")) {
                            equip++
                        }
                        list2send.add(file.title)
                    }
                }
                // With nothing checked, a message is shown and no transfer starts.
                if (list2send.isEmpty()) {
                    MessageDialog.show(
                        this,
                        getString(R.string.no_select_item),
                        getString(R.string.unable_send)
                    )
                    return@setOnClickListener
                }
                // At most one list of each kind may be sent in one transfer.
                if (equip > 1 || oper > 1 || work > 1) {
                    MessageDialog.show(
                        this,
                        getString(R.string.imposible_send_list),
                        getString(R.string.Too_many_lists_checked)
                    )
                    return@setOnClickListener
                }
                // Copies each selected title into the file that FilesHandler.getDownloadFile
                // returns for it, before any connection is made.
                for (l2w in list2send) {
                    val filetoWrite = FilesHandler.getDownloadFile(l2w)
                    FilesHandler.copyFileInto(l2w, filetoWrite)
                }

                startTransferByType()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.need_network_activated),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // A "path" extra sends that single file at once and skips building the file list. The file
        // is deleted when the transfer ends.
        val path1 = intent.getStringExtra("path")
        if (path1 != null) {
            isFileFromMap = true
            list2send = ArrayList()
            val path = Paths.get(path1)
            val filePath = path.toAbsolutePath().toString()
            fileFromMap = File(filePath)
            val fileName = fileFromMap.name
            val mapFilePath = fileFromMap.path
            val bytes = fileFromMap.length()
            val fileSize = bytes.toFloat()
            val file2send = File2Send(fileName, mapFilePath, fileSize, true)
            // Only the title reaches list2send; the map file's folder is not kept in it.
            list2send.add(file2send.title)
            startTransferByType()
        } else {
            // getFiles fills the displayed list, and that list is then copied into the unfiltered
            // list.
            getFiles()
            initializeAllExportableElementsInList()
        }
    }

    /**
     * This method adds every displayed file to _allExportableFilesList
     */
    internal fun initializeAllExportableElementsInList() {
        // Appends without clearing first, so each call adds the displayed files again.
        for (file2Send in _filesDisplayedList) {
            _allExportableFilesList.add(file2Send)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Request code 25 matches the chooser started in onOptionsItemSelected. A multiple
        // selection arrives in clipData and a single one in data.
        if (requestCode == 25 && resultCode == Activity.RESULT_OK && resultData != null) {
            val items = resultData.clipData
            if (items != null)
                for (i in 0..<items.itemCount)
                    copyFile(items.getItemAt(i).uri)
            else
                resultData.data?.let { copyFile(it) }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.send_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs on IO. Every 100 ms while _isRunning is true, it sends the bytes "GSF" to UDP port
     * 51234 at the .255 address of each local address. The address list is read once, before the
     * loop starts.
     */
    private fun sendBroadcast(scope: CoroutineScope) = scope.launch(Dispatchers.IO) {
        val localIPAddresses = _wifiDirectClient.getLocalIPAddresses()
        while (_isRunning) {
            localIPAddresses.forEach { localIpAddress ->
                DatagramSocket().use { socket ->
                    val networkIP = localIpAddress.copyOf(4)
                    networkIP[3] = (255).toByte()
                    // Bytes are signed, so toUByte makes -64 print as 192 in the logged dotted
                    // address.
                    val hexIp = networkIP.joinToString(".") { it.toUByte().toString() }
                    Log.i("GSFLOG", "Sending broadcast to $hexIp")
                    socket.broadcast = true
                    val data: ByteArray = "GSF".toByteArray()
                    val gsfAnswer = DatagramPacket(
                        data,
                        data.size,
                        InetAddress.getByAddress(networkIP),
                        51234
                    )
                    // A failed send is only logged, so the loop keeps going for the other
                    // addresses and the next round.
                    try {
                        socket.send(gsfAnswer)
                    } catch (e: Throwable) {
                        Log.e("catchSend", e.toString())
                    }
                }
            }
            delay(100)
        }
    }

    /**
     * ArrayAdapter shows toString(), so each row displays the device name.
     */
    private class WifiP2pDeviceWrapper(val wifiP2pDevice: WifiP2pDevice) {
        override fun toString(): String {
            return wifiP2pDevice.deviceName
        }
    }

    /**
     * Displays a dialog to select a Wi-Fi P2P device.
     *
     * @return The selected [WifiP2pDevice].
     */
    internal suspend fun showDevicesDialog(): WifiP2pDevice =
        suspendCancellableCoroutine { continuation ->
            val wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Wi-Fi is switched on if it is off, since peer discovery needs it.
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
            // Create a dialog to display the list of devices
            val builder = AlertDialog.Builder(this)
            val context: Context = applicationContext
            val adapter = object : ArrayAdapter<WifiP2pDeviceWrapper?>(
                context,
                android.R.layout.simple_list_item_1
            ) {
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getView(position, convertView, parent)
                    val tv = view.findViewById<View?>(android.R.id.text1) as TextView
                    // Names starting with "GSFLOG" or WifiP2PController.hostKeyword get the strong
                    // text color for the current night mode, and all other names are greyed. When
                    // the mode is undefined, every row is black.
                    val nightModeFlags = context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK
                    when (nightModeFlags) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                            if (!tv.text.startsWith("GSFLOG") && !tv.text.startsWith(
                                    WifiP2PController.hostKeyword
                                )
                            ) {
                                tv.setTextColor(getColor(R.color.grey))
                            } else {
                                tv.setTextColor(getColor(R.color.black))
                            }
                        }

                        Configuration.UI_MODE_NIGHT_YES -> {
                            if (!tv.text.startsWith("GSFLOG") && !tv.text.startsWith(
                                    WifiP2PController.hostKeyword
                                )
                            ) {
                                tv.setTextColor(getColor(R.color.grey_light))
                            } else {
                                tv.setTextColor(getColor(R.color.white))
                            }
                        }

                        Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                            tv.setTextColor(getColor(R.color.black))
                        }
                    }
                    return view
                }
            }
            // Picking a row resumes the caller with that device. The dialog then dismisses, but by
            // then the continuation is no longer active, so the dismiss listener does nothing.
            builder.setAdapter(adapter) { _, which ->
                val selectedDevice = adapter.getItem(which)?.wifiP2pDevice
                continuation.resume(selectedDevice!!, onCancellation = {
                    adapter.getItem(which)
                })
            }
            // Closing the dialog without a pick fails the call with OperationCanceledException.
            // startTransfer catches it and only clears the title.
            builder.setOnDismissListener {
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        OperationCanceledException(
                            this.getString(
                                R.string.no_device_selected
                            )
                        )
                    )
                }
            }
            builder.setTitle(getString(R.string.searching_devices))
            val dialog = builder.show()
            // If the waiting coroutine is cancelled, the dialog is closed as well.
            continuation.invokeOnCancellation { dialog.dismiss() }
            // Register a listener to update the adapter when the list of devices changes
            _wifiDirectClient.setOnPeersChangedListener { devices ->
                adapter.clear()
                // Each peer update clears the adapter and refills it, so the list always shows the
                // latest peer set.
                devices.forEach { adapter.add(WifiP2pDeviceWrapper(it)) }
            }
        }

    private fun startTransferByType() {
        // For the Windows path, each title is resolved under the export folder: "a.csv" becomes
        // <path>/a.csv. The activity then finishes, and no Wi-Fi Direct transfer is run here.
        if (_sendToGsfNav) {
            val intent = Intent(this, WindowsTransferSendActivity::class.java)
            val listOfFiles = ArrayList<String>()
            for (l2w in list2send) {
                var path = Paths.get(this.path, l2w)
                val filePath = path.toAbsolutePath().toString()
                listOfFiles.add(filePath)
            }
            intent.putStringArrayListExtra("listOfFiles", listOfFiles)
            startActivity(intent)
            finish()
        } else {
            startTransfer()
        }
    }

    // The server's outcome is awaited from a child coroutine: its failure is shown by the catch
    // below, and the empty handler keeps it from also reaching the thread (as in ReceiveData).
    private fun startTransfer() = ExceptionManager.launchWithExceptionHandling(lifecycleScope + CoroutineExceptionHandler { _, _ -> }, this) {
        try {
            // Must be true before sendBroadcast is launched, or its loop would exit at once.
            _isRunning = true
            btnSend.isEnabled = false
            if (!wifi.isWifiEnabled) {
                wifi.isWifiEnabled = true
            }
            progressBarSend.visibility = View.VISIBLE
            supportActionBar?.setTitle(getString(R.string.searching))
            // The device dialog runs as a child coroutine. await suspends until a device is picked
            // or the dialog fails with a cancellation.
            val device = async { showDevicesDialog() }
            Log.i("GSFLOG", "finding devices")
            _wifiDirectClient.findAvailableDevices()
            val result = device.await()
            Log.i("GSFLOG", "chose device")
            result?.let { device ->
                val result = async { startFtpServerAndWaitForCompletion(list2send) }
                Log.i("GSFLOG", "Connexion à ${device.deviceName}")
                supportActionBar?.setTitle(
                    "${getString(R.string.connecting)} ${
                        device.deviceName.replace(
                            "GSFLOG-",
                            ""
                        )
                    }"
                )
                _wifiDirectClient.connectToDeviceAsync(device)
                supportActionBar?.setTitle(
                    "${getString(R.string.connected)} ${
                        device.deviceName.replace(
                            "GSFLOG-",
                            ""
                        )
                    }"
                )
                Log.i("GSFLOG", "Connecté à ${device.deviceName}")
                // The broadcast runs as a child of this coroutine until the finally block's
                // stopTransfer clears _isRunning.
                sendBroadcast(this)
                // Suspends until the server reports completion, or rethrows its error into the
                // catch blocks below.
                result.await()

                supportActionBar?.setTitle(getString(R.string.transfer_completed))
                progressBarSend.visibility = View.GONE
                MessageDialog.show(
                    this@SendData,
                    "",
                    getString(R.string.transfer_completed),
                    getString(R.string.ok)
                )
                // The button is re-enabled only on this successful path.
                btnSend.isEnabled = true
            } ?: Log.i("GSFLOG", "device == null")
        } catch (e: OperationCanceledException) {
            supportActionBar?.setTitle("")
        } catch (e: CancellationException) {
            supportActionBar?.setTitle("")
        } catch (e: Exception) {
            Log.e("GSFLOG", "error", e)
            val builder = AlertDialog.Builder(this@SendData)
            builder.setMessage(e.message)
            builder.show()
            supportActionBar?.setTitle("")
        } finally {
            if (isFileFromMap) {
                fileFromMap.delete()
            }
            stopTransfer()
        }
    }

    private fun stopTransfer() = lifecycleScope.launch {
        stopTransferAsync()
    }

    private suspend fun stopTransferAsync() {
        // Cleared first so the broadcast loop ends at its next check. Each stop has its own try,
        // so a failing FTP stop still lets the Wi-Fi Direct client stop. Their exceptions are
        // ignored.
        _isRunning = false
        try {
            _ftpServer.stop()
        } catch (e: Exception) {
        }
        try {
            _wifiDirectClient.stop()
        } catch (e: Exception) {
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    internal fun getFiles() {
        // Rebuilds the displayed list from disk each time. The unfiltered list is not touched
        // here.
        _filesDisplayedList.clear()
        val filesToSendMaps: List<File2Send> = FilesHandler.getFilesFromFolderWithFilters(
            pathGSFMaps,
            FilesHandler.filtersForSendActivityGSFMaps
        )
        val files2Send: List<File2Send> = FilesHandler.getFilesFromFolderWithFilters(
            path,
            FilesHandler.filtersForSendActivity
        )
        // A map file whose title also exists in the export folder is dropped, so the export
        // folder's copy wins.
        val uniqueMaps = filesToSendMaps.filter { file -> files2Send.none { it.title == file.title } }
        val combinedList = files2Send + uniqueMaps

        // Remove duplicates based on title
        val uniqueFilesByTitle = combinedList.distinctBy { it.title }

        // The extension check ignores case, so "CSV" matches "csv". A null extension list leaves
        // every file in.
        val filteredFiles = _supportedExtensions?.run {
            uniqueFilesByTitle.filter { file ->
                any { it.equals(File(file.path).extension, ignoreCase = true) }
            }
        } ?: uniqueFilesByTitle
        // sort by title
        _filesDisplayedList.addAll(filteredFiles.sortedBy { it.title })

        // Grouping uses the already filtered and sorted list, so the filter choices only cover the
        // files that are shown.
        val filesByExtension = FilesHandler.groupFilesByFormatType(_filesDisplayedList)
        updateUIWithGroupedFiles(filesByExtension)
        _sentFileAdapter.notifyDataSetChanged()
    }

    private fun updateUIWithGroupedFiles(filesByExtension: Map<String, List<File2Send>>) {
        // A new handler is built on every getFiles call, and the instance is not kept.
        FilterListHandler(
            this,
            filesByExtension,
            _filesDisplayedList,
            _sentFileAdapter,
            btnFilter
        )

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun copyFile(uri: Uri) {
        // The progress bar is shown before the copy starts; the copy runs in lifecycleScope.
        progressBarSend.visibility = View.VISIBLE
        lifecycleScope.launch {
            copyFileTask(uri, this@SendData)
        }
    }

    /**
     * Registers every listener before startSend, so no callback can arrive before its handler
     * exists.
     */
    internal suspend fun startFtpServerAndWaitForCompletion(list2send: ArrayList<String>) {
        // Suspends until the server reports completion or an error. Completion without any
        // file sent or received is reported as an error.
        suspendCancellableCoroutine<String> { continuation -> // Start the FTP server and wait for the callbacks
            _ftpServer.setOnConnectedListener {
                lifecycleScope.launch(Dispatchers.Main) {
                    onFtpConnected(this@SendData)
                }
            }

            // Holds the last file name sent or received. If it is still null at completion, the
            // transfer counts as failed.
            var currentFile: String? = null

            // Register a listener to be notified when a file is uploaded
            _ftpServer.setOnFileSentListener { fileName ->
                currentFile = fileName
                Log.i("GSFLOG", "onFileUploaded:$fileName")
                // Each sent-file callback is passed to the main thread in order.
                lifecycleScope.launch(Dispatchers.Main) {
                    onFileSent()
                }
            }

            // Register a listener to be notified when a file is received
            _ftpServer.setOnFileReceivedListener { file ->
                currentFile = file
            }

            // Register a listener to be notified when an error occurs
            _ftpServer.setOnErrorListener { message ->
                Log.e("FtpServer", "Error: $message")
                // The isActive guard keeps an error arriving after completion, or a second error,
                // from resuming the continuation twice.
                if (continuation.isActive) {
                    continuation.resumeWithException(Exception(message))
                }
            }

            // Register a listener to be notified when the transfer is completed
            _ftpServer.setOnTransferCompletedListener {
                Log.i("GSFLOG", "Transfer completed")
                // Resumes with the last file name. If the coroutine was already cancelled, the
                // server is stopped instead.
                currentFile?.run {
                    continuation.resume(this, onCancellation = {
                        _ftpServer.stop()
                    })
                } ?: continuation.resumeWithException(Exception(getString(R.string.exception_send_complete)))
            }

            // A copy of the list is passed, so later changes to list2send do not affect this send.
            _ftpServer.startSend(list2send.toList())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens a multi-select picker for any type of file; its result returns through
        // onActivityResult with code 25.
        if (item.itemId == R.id.action_choose_folder) {
            val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            val chooser = Intent.createChooser(intent, "Choose a file")
            startActivityForResult(chooser, 25)
            return true
        } else {
            // Any other item, including the up arrow, stops a running transfer before going back.
            stopTransfer()
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dataReceiveGsfLog() {
        // do nothing
    }

    override fun dataReceiveGsfMobile() {
        // do nothing
    }

    override fun dataReceiveWindows() {
        // do nothing
    }

    override fun dataReceiveCloud() {
        // The handler is created on the first call and reused afterwards.
        if (cloudDownloadHandler == null) {
            cloudDownloadHandler = ViewCloudDownloadHandler(this, this)
        }
        cloudDownloadHandler?.callCloudDownloadViewBuilder(this)
    }

    override fun onLongClick(position: Int) {

        // The position indexes the displayed (filtered and sorted) list, not the unfiltered one.
        val file = File(_filesDisplayedList[position].path)

        val deleteListDialog = android.app.AlertDialog.Builder(this)
        deleteListDialog.setMessage(getString(R.string.sure_to_delete_item))
        deleteListDialog.setPositiveButton(
            getString(R.string.yes)
        ) { _, _ ->
            Toast.makeText(
                this,
                getString(R.string.delete_list),
                Toast.LENGTH_SHORT
            ).show()
            file.delete()
            // Matches by File equality on the path, so the entry leaves the full list. getFiles
            // never adds items back to the full list, so the removal stays after the rebuild.
            _allExportableFilesList.removeAll { File(it.path) == file }
            getFiles()
        }
        deleteListDialog.setNegativeButton(
            getString(R.string.no)
        ) { _, _ ->
        }
        val alertDialog = deleteListDialog.create()
        alertDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // lifecycleScope is already cancelled at destroy, so a separate Main scope is used to run
        // the suspend cleanup.
        CoroutineScope(Dispatchers.Main).launch { stopTransferAsync() }
    }
}

/**
 * Runs as the body of copyFile's coroutine, with the uri the picker returned.
 */
private suspend fun copyFileTask(uri: Uri, sendData: SendData) = CopyFileIoBlock(uri, sendData).run()

/**
 * Called on the main thread when the FTP server reports a connection.
 */
private fun onFtpConnected(sendData: SendData) = TransferTitleUpdate(sendData)()

/**
 * Called on the main thread after every file-sent callback.
 */
private fun onFileSent() = NoOpTransferStep()()
