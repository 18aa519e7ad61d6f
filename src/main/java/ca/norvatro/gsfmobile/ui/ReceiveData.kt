/*
 * Runs an Android screen that receives files from another device over Wi-Fi Direct and FTP and
 * lists what arrived. onCreate checks that Wi-Fi is on, then initialize wires the list and calls
 * startTransfer. startTransfer shows a device picker while discovery runs, starts the FTP receive
 * and the connection side by side, broadcasts UDP packets while _isRunning is true, and waits for
 * the FTP side to report completion. Server callbacks append names to _receivedList, which tapping
 * opens in ShowResult. A general failure starts the whole cycle again, and the server and client
 * are stopped after every attempt.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.os.Handler
import android.os.OperationCanceledException
import android.util.Log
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

import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.ReceivedListAdapter
import ca.norvatro.gsfmobile.dataClass.ZippedFiles
import ca.norvatro.gsfmobile.ftp.FtpServer
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.wifi.WifiDirectClient

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ReceiveData : AppCompatActivity() {

    /**
     * Backing list for _filesReceivedAdapter; emptied at the start of each FTP receive and
     * appended on the main thread once per received file.
     */
    private val _receivedList = ArrayList<String>()

    private lateinit var _wifiDirectClient: WifiDirectClient
    private lateinit var _ftpServer: FtpServer
    private lateinit var _filesReceivedAdapter: ReceivedListAdapter

    /**
     * Deferred of the running FTP receive; set only after a device is chosen and awaited at the
     * end of startTransfer.
     */
    var connectionResult: Deferred<Unit>? = null

    /**
     * Drives the loop in sendBroadcast; set true when a transfer starts and false in its finally
     * block and in stopTransfer, so the loop ends after its current pass.
     */
    private var _isRunning = false

    /**
     * Device picked in the dialog; null when the chosen row had no item.
     */
    var device: WifiP2pDevice? = null

    lateinit var waitingMessage: TextView
    lateinit var receiveProgressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_receive_data)
        supportActionBar?.title = getString(R.string.searching)

        waitingMessage = findViewById(R.id.waiting_string)
        receiveProgressBar = findViewById(R.id.progressBar_received)

        val wifiManager = this.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Only with Wi-Fi on are the lateinit server, client and adapter set up; otherwise the
        // screen just shows the toast.
        if (wifiManager.isWifiEnabled) {
            initialize()
        } else {
            Toast.makeText(this, getString(R.string.need_network_activated), Toast.LENGTH_LONG).show()
        }
    }

    private fun initialize() {
        _ftpServer = FtpServer.create(this)
        _wifiDirectClient = WifiDirectClient(this)

        val lstReceived = findViewById<ListView>(R.id.lstReceived)

        _filesReceivedAdapter =
            ReceivedListAdapter(this, _receivedList)

        lstReceived.adapter = _filesReceivedAdapter

        // A .logpkg entry opens ShowResult with the package path and the last .gsflog name inside
        // it; a .gsflogdb entry passes its own name; rows with other endings open nothing.
        lstReceived.setOnItemClickListener { _, _, i, _ ->
            val item = _filesReceivedAdapter.getItem(i)
            Log.d("GSFLOG", item.toString())

            val intent = Intent(this, ShowResult::class.java)
            if (item.toString().endsWith("logpkg")) {

                val zippedFiles = unzipFile(File(Paths.get(StorageManager.exportPath, item.toString()).toAbsolutePath().toString()))
                intent.putExtra(
                    "path",
                    Paths.get(StorageManager.exportPath, item.toString()).toAbsolutePath().toString(),
                )
                // Takes the last matching entry, e.g. a package holding a.gsflog then b.gsflog
                // sends "b".
                intent.putExtra("name", zippedFiles[zippedFiles.size - 1].name)
                startActivity(intent)
            } else if (item.toString().endsWith("gsflogdb")) {
                intent.putExtra(
                    "path",
                    Paths.get(StorageManager.exportPath, item.toString()).toAbsolutePath().toString(),
                )
                intent.putExtra("name", item.toString())
                startActivity(intent)
            }
        }
        startTransfer()
    }

    /**
     * Scans the zip's entry names without extracting anything and keeps only .gsflog entries,
     * recording the zip path, base name and extension, e.g. "run1.gsflog" gives ("…/pkg.logpkg",
     * "run1", "gsflog").
     */
    private fun unzipFile(zipFile: File): ArrayList<ZippedFiles> {
        val results = arrayListOf<ZippedFiles>()
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zipInputStream ->
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                // This File is built only to split the entry name; nothing is written to it, and a
                // folder prefix in the entry name drops out of .name.
                val unzippedFile = File(Paths.get(StorageManager.exportPath, zipFile.name).toAbsolutePath().toString(), zipEntry.name)

                if (unzippedFile.name.endsWith(".gsflog")) {
                    results.add(
                        ZippedFiles(
                            zipFile.path.toString(),
                            unzippedFile.nameWithoutExtension,
                            unzippedFile.extension,
                        )
                    )
                }
                zipEntry = zipInputStream.nextEntry
            }
        }
        return results
    }


    private fun startTransfer(): Job {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Log.e("GSFLOG", "transfer failed", throwable)
        }
        // Launched in lifecycleScope, so the whole transfer, including its child coroutines, is
        // cancelled with the activity.
        return lifecycleScope.launch(exceptionHandler) {
            var restart = false
            try {
                _isRunning = true
                supportActionBar?.title = getString(R.string.searching)
                receiveProgressBar.visibility = View.VISIBLE
                // The dialog runs as a child coroutine while discovery starts; its listener fills
                // the list as peers arrive.
                val receiverDevice = async { showDevicesDialog() }
                Log.i("GSFLOG", "finding devices")
                _wifiDirectClient.findAvailableDevices()
                // A dismissal without a choice cancels the dialog with OperationCanceledException,
                // which is handled by the first two catch blocks below; those only clear the title
                // and do not restart.
                device = receiverDevice.await()
                Log.i("GSFLOG", "chose device")
                device?.let {

                    // The FTP receive starts before connecting, so the server is already listening
                    // when the peer connects.
                    connectionResult = async { startFtpServerAndWaitForCompletion() }

                    // Prefix removed for display only, e.g. "GSFLOG-Unit7" shows as "Unit7".
                    val deviceName = it.deviceName.replace("GSFLOG-", "")

                    Log.i("GSFLOG", "Connexion à " + it.deviceName)
                    supportActionBar?.title = getString(R.string.connecting) + " " + deviceName

                    _wifiDirectClient.connectToDeviceAsync(it)

                    supportActionBar?.title = getString(R.string.connected) + " " + deviceName
                    Log.i("GSFLOG", "Connecté à " + it.deviceName)

                    // After 3 seconds the waiting message appears only if the title still starts
                    // with the connected text, i.e. the FTP connected callback has not yet
                    // replaced it and no error has cleared it.
                    Handler().postDelayed(
                        {
                            if ((supportActionBar?.title as String)
                                .startsWith(getString(R.string.connected))
                            ) {
                                waitingMessage.visibility = View.VISIBLE
                            }
                        }, 3000
                    )



                    // The broadcast runs as a child of this coroutine, so it ends with it as well
                    // as when _isRunning turns false.
                    sendBroadcast(this)

                    // Suspends until the FTP completion callback resumes it or the error callback
                    // cancels it.
                    connectionResult!!.await()
                    supportActionBar?.title = getString(R.string.transfer_completed)
                } ?: run { Log.i("GSFLOG", "device == null") }
            } catch (e: OperationCanceledException) {
                supportActionBar?.title = ""
            } catch (e: CancellationException) {
                supportActionBar?.title = ""
            } catch (e: Exception) {
                // Any other failure stops the client and server, shows the message and sets the
                // restart flag.
                stopTransfer()
                Log.e("GSFLOG", "error", e)
                Toast.makeText(this@ReceiveData, e.message, Toast.LENGTH_LONG).show()
                supportActionBar?.title = ""

                // when connexion fail -> restart transfer
                restart = true
            } finally {
                // Runs after success, cancellation and failure alike, so both components are
                // stopped before any restart.
                _isRunning = false
                _ftpServer.stop()
                _wifiDirectClient.stop()
            }
            // The restart launches a fresh coroutine that goes back to device selection.
            if (restart) startTransfer()
        }
    }

    /**
     * Repeats a UDP broadcast on every local address of the Wi-Fi client until _isRunning is false
     * or the coroutine is cancelled.
     */
    private fun sendBroadcast(scope: CoroutineScope) = scope.launch(Dispatchers.IO) {
        val ipAddresses = _wifiDirectClient.getLocalIPAddresses()
        while (_isRunning) {
            ipAddresses.forEach {
                // A new socket is opened per address per pass and always closed in the finally
                // block.
                val udpSocket = DatagramSocket()
                try {
                    val broadcastAddress = byteArrayOf(it[0], it[1], it[2], 255.toByte())
                    Log.i("GSFLOG", "Sending broadcast to ${broadcastAddress.map { it.toUByte() }.joinToString(".")}")
                    udpSocket.broadcast = true

                    // Payload is the three ASCII bytes "GSF" sent to port 51234; a failed send is
                    // only logged and the loop goes on.
                    val data = "GSF".toByteArray()
                    val packet = DatagramPacket(
                        data,
                        data.size,
                        InetAddress.getByAddress(broadcastAddress),
                        51234
                    )

                    try {
                        udpSocket.send(packet)
                    } catch (e: Throwable) {
                        Log.e("catchSend", e.toString())
                    }
                } finally {
                    udpSocket.close()
                }
            }

            // One pass every 100 ms; delay is also where cancellation takes effect.
            delay(100)
        }
    }

    /**
     * Lets ArrayAdapter show the device name through toString.
     */
    class WifiP2pDeviceWrapper(val wifiP2pDevice: WifiP2pDevice) {
        override fun toString(): String {
            return wifiP2pDevice.deviceName
        }
    }

    /**
     * Suspends until the user taps a device, resuming with it; dismissing the dialog without a
     * choice cancels the wait and stops the transfer.
     */
    private suspend fun showDevicesDialog(): WifiP2pDevice? = suspendCancellableCoroutine { continuation ->
        val wifiManager = this.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        val dialogBuilder = AlertDialog.Builder(this)
        val adapter = object : ArrayAdapter<WifiP2pDeviceWrapper>(applicationContext, android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)

                // Names starting with GSFLOG get the strong text colour for the current night mode
                // and other devices a grey one.
                when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        if (!textView.text.toString().startsWith("GSFLOG")) {
                            textView.setTextColor(getColor(R.color.grey_light))
                        } else {
                            textView.setTextColor(getColor(R.color.white))
                        }
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        if (!textView.text.toString().startsWith("GSFLOG")) {
                            textView.setTextColor(getColor(R.color.grey))
                        } else {
                            textView.setTextColor(getColor(R.color.black))
                        }
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> textView.setTextColor(getColor(R.color.black))
                }

                return view
            }
        }

        dialogBuilder.setAdapter(
            adapter
        ) { dialog, which ->
            val item = adapter.getItem(which)
            val wifiP2pDevice = item?.wifiP2pDevice
            // Resuming before dismiss means the dismiss listener then finds the continuation
            // inactive and does nothing.
            continuation.resume(wifiP2pDevice)
            dialog.dismiss()
        }

        dialogBuilder.setOnDismissListener {
            // The isActive check separates a user dismissal from a dismissal after a choice or
            // from invokeOnCancellation.
            if (continuation.isActive) {
                continuation.cancel(OperationCanceledException())
                _wifiDirectClient.setOnPeersChangedListener(null)
                receiveProgressBar.visibility = View.GONE
                stopTransfer()
                supportActionBar?.title = getString(R.string.cancel_operation)
            }
        }

        dialogBuilder.setTitle(getString(R.string.searching_devices))

        val dialog = dialogBuilder.show()
        // If the waiting coroutine is cancelled elsewhere, the dialog is closed with it.
        continuation.invokeOnCancellation { dialog.dismiss() }

        // Each peer update replaces the whole list; sortedBy on a Boolean is stable and puts false
        // first, so [Phone, GSFLOG-A, GSFLOG-B] becomes [GSFLOG-A, GSFLOG-B, Phone].
        _wifiDirectClient.setOnPeersChangedListener { peerList ->
            try {
                adapter.clear()
                val deviceList = peerList
                    .filter { device -> device.deviceName != null }
                    .sortedBy { !it.deviceName.startsWith("GSFLOG", ignoreCase = true) }
                    .map { WifiP2pDeviceWrapper(it) }
                deviceList.forEach { Log.d("DeviceList", "Adding device: $it") }
                adapter.addAll(deviceList)
                adapter.notifyDataSetInvalidated()
            } catch (e: Exception) {
                Log.e("DeviceList", "Error updating device list", e)
                Toast.makeText(
                    this,
                    "An error occurred while updating the device list.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Registers all server callbacks, then starts receiving; completion resumes the suspension and
     * an error cancels it.
     */
    private suspend fun startFtpServerAndWaitForCompletion(): Unit = suspendCancellableCoroutine { continuation ->
        _receivedList.clear()
        _filesReceivedAdapter.notifyDataSetInvalidated()
        _ftpServer.setOnConnectedListener {
            // UI changes from server callbacks are launched on Dispatchers.Main.
            lifecycleScope.launch(Dispatchers.Main) {
                supportActionBar?.title = getString(R.string.data_transfer)
                receiveProgressBar.visibility = View.GONE
                waitingMessage.visibility = View.GONE
            }
        }

        // Holds the path of a received data.gpkg so it is imported only after the transfer
        // completes; a later copy replaces the earlier path.
        var dataGpkgToImport: String? = null
        _ftpServer.setOnFileReceivedListener { name ->
            if (name.equals("data.gpkg", ignoreCase = true))
                dataGpkgToImport = Paths.get(StorageManager.exportPath, name).toAbsolutePath().toString()

            lifecycleScope.launch(Dispatchers.Main) {
                // data.gpkg is listed under the tracks label rather than its file name.
                val fileName = if (name.equals(
                        "data.gpkg",
                        ignoreCase = true
                    )
                ) this@ReceiveData.getString(R.string.tracks) else name
                _receivedList.add(fileName)
                _filesReceivedAdapter.notifyDataSetInvalidated()
            }
            Log.i("GSFLOG", "onFileDownloaded:" + name)
        }
        _ftpServer.setOnErrorListener {
            // Cancelling with a new Exception ends the pending await in startTransfer with a
            // failure instead of a completion.
            continuation.cancel(Exception(it))
        }
        _ftpServer.setOnTransferCompletedListener {
            // The import runs on the main thread after completion; its errors are only logged and
            // do not change the transfer result.
            dataGpkgToImport?.let {
                lifecycleScope.launch(Dispatchers.Main) {
                    try {
                        OtherMachinesTracklogManager.importGeopackage(it)
                    } catch (e: Exception) {
                        ExceptionManager.logException(e)
                    }
                }
            }

            Log.i("GSFLOG", "onTransferCompleted")
            // Completes connectionResult, letting startTransfer set the completed title.
            continuation.resume(Unit)
        }
        _ftpServer.startReceive()
    }

    /**
     * Clears the running flag and title and stops client and server; an exception from either stop
     * is shown in a dialog.
     */
    fun stopTransfer() = lifecycleScope.launch {
        try {
            _isRunning = false
            supportActionBar?.title = ""
            _wifiDirectClient.stop()
            _ftpServer.stop()
        } catch (ex: Exception) {
            AlertDialog.Builder(this@ReceiveData)
                .setMessage(ex.message)
                .show()
        }
    }

    /**
     * Every menu item, including Up, is treated as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }
}
