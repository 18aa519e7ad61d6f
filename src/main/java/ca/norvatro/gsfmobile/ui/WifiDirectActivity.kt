package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.ReceivedListAdapter
import ca.norvatro.gsfmobile.ftp.FileTransfer
import ca.norvatro.gsfmobile.ftp.FileTransferDownload
import ca.norvatro.gsfmobile.ftp.FtpTransfer
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.handler.Transfers.Controllers.WifiP2PController
import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.LogManager
import ca.norvatro.gsfmobile.settings.UpdateManager
import ca.norvatro.gsfmobile.wifi.WifiDirectHost
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

//Hosts a Wi-Fi Direct group, receives files from a connected device over ftp and lists them
//Selecting a received file opens it in ShowResult
class WifiDirectActivity : AppCompatActivity() {
    /**
     * Status text view looked up in setViewVariables; it is nullable because it can only be found
     * after setContentView has run.
     */
    private var _currentTransferStatusMsg: TextView? = null
    lateinit var _adapter: ReceivedListAdapter
    /**
     * Created only in setWifiElements, and only when Wi-Fi is enabled, so onStart and onDestroy
     * check isInitialized before touching it.
     */
    lateinit var _wifiDirectHost: WifiDirectHost
    lateinit var _progressBar: ProgressBar
    private val multicastLockName = "GSFMobile"
    /**
     * Acquired in setWifiElements and held until onDestroy releases it; it stays null if Wi-Fi was
     * off for the whole life of the activity.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private lateinit var _wifiManager:WifiManager
    /**
     * Backing list handed to the adapter; transferWithDevice only appends to it inside
     * runOnUiThread and then tells the adapter to redraw.
     */
    var _receivedList=ArrayList<String>()

    //Scope for running tasks on the IO dispatcher
    private val _supervisorJob = SupervisorJob()
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, such as the listener
     * coroutine and the host start coroutine; onDestroy cancels it only after the host has
     * stopped.
     */
    val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)
    /**
     * Passed to the launches in startWifiDirectHost: it logs the failure, then moves to the main
     * thread to show a dialog; if the exception has no message, only the log entry is written.
     */
    private val _coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogManager.logException("WifiDirectService", exception)
            _coroutineScope.launch{
                withContext(Dispatchers.Main) {
                    exception.message?.let {
                        ExceptionManager.showMessageDialogAndLogException(this@WifiDirectActivity,
                            "Service error", exception, it)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by all instances; it is true only while
         * connectToGSFDevice runs and is cleared in its finally block.
         */
        private var _isTransferring = false
        val isTransferring: Boolean
            get() {
                return _isTransferring
            }

        /**
         * 5 * 60 * 1000 = 300000 ms, the limit withTimeout puts on the whole download, wait and
         * completion sequence in transferWithDevice.
         */
        private const val TRANSFER_TIMEOUT: Long = 5 * 60 * 1000 // 5 minutes
        /**
         * Local port that getAddressFromBroadcast binds to wait for one UDP packet from the peer.
         */
        private const val UDP_BROADCAST_PORT = 51234 //Port the udp broadcast is received on
    }

    /**
     * Drops the callback registered in startWifiDirectHost; connectToGSFDevice calls this at the
     * start of a transfer.
     */
    private fun suspendWifiDirectHost(){
        _wifiDirectHost.setClientConnectedListener(null)
    }
    //Creates the activity and the view
    //Loading in layout and set elements
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Any menu item, including the up arrow enabled in initialize, acts as back, and returning
        // true marks it handled.
        onBackPressed()
        return true
    }

    override fun onStart() {
        super.onStart()
        if (_wifiManager.isWifiEnabled) {
            // If Wi-Fi was off during onCreate but is on now, the host and list click actions were
            // never set up, so they are created here; the host is then started on every start.
            if (!::_wifiDirectHost.isInitialized) {
                setAdapterActions(findViewById(R.id.lstReceived))
                setWifiElements()
            }
            startWifiDirectHost()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the lock and destroys the host first, then stops the host on IO; cancelling the
        // supervisor job only on completion keeps that stop call from being cut short.
        multicastLock?.release()
        if (::_wifiDirectHost.isInitialized) {
            _wifiDirectHost.destroy()
        }

        _coroutineScope.launch {
            if (::_wifiDirectHost.isInitialized) {
                _wifiDirectHost.stop()
            }
        }.invokeOnCompletion {
            _supervisorJob.cancel()
        }
    }

    private fun initialize() {
        //Sets up the action bar
        val _actionBar = supportActionBar
        _actionBar?.setDisplayHomeAsUpEnabled(true)
        //Checks to see if the device is connect to a network
        _wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The layout and adapter are set up in both branches, so the list view and progress bar
        // exist even when Wi-Fi is off.
        val lstReceived = setViewElements()

        if (_wifiManager.isWifiEnabled) {
            setAdapterActions(lstReceived)
            setWifiElements()
        }
        else{
            //If there is no network connection display that there is no network connection and unable to activate it
            _progressBar.visibility=View.GONE
            supportActionBar?.setTitle(getString(R.string.unableToConnectToNetwork))
            //Alert the user that they need to activate network and cannot run the transfer via WiFi Direct
            Toast.makeText(this, getString(R.string.need_network_activated), Toast.LENGTH_LONG).show()
        }
    }

    private fun setWifiElements() {
        // Creates a new named lock on each call and acquires it straight away, so multicast
        // packets can reach this device while the activity lives.
        multicastLock = _wifiManager.createMulticastLock(multicastLockName).also {
            it.acquire()
        }
        _wifiDirectHost= WifiDirectHost(this, _wifiManager)
    }

    //Sets the View Elements. Including the actionbar title and the progress bar
    private fun setViewElements(): ListView {
        // setContentView must run before the findViewById calls below, or they would find no
        // views.
        setViewVariables()

        val lstReceived: ListView = findViewById(R.id.lstReceived)
        setAdapterView(lstReceived)
        return lstReceived
    }

    private fun setViewVariables() {
        //Loads in the layout
        setContentView(R.layout.activity_receive_data)
        val actionBar = supportActionBar
        actionBar?.setTitle(getString(R.string.searching))
        _currentTransferStatusMsg = findViewById(R.id.waiting_string)
        _progressBar = findViewById(R.id.progressBar_received)
    }
    //Attaches the received files adapter to the list view passed to it
    private fun setAdapterView(lstReceived: ListView) {
        _adapter = ReceivedListAdapter(this, _receivedList)
        lstReceived.adapter = _adapter
    }

    //Sets what happens to the view when each item is clicked after being sent
    private fun setAdapterActions(lstReceived: ListView) {
        // The item's string is used as a file name under StorageManager.exportPath. A name ending
        // in "logpkg" is unzipped, and the last extracted entry's name is sent as "name" next to
        // the package path. A name ending in "gsflogdb" sends its own name. Any other name does
        // nothing.
        lstReceived.setOnItemClickListener { parent, view, position, id ->
            val item=_adapter.getItem(position)
            Log.d("GSFLOG",item.toString())
            val intent = Intent(this, ShowResult::class.java)
            if(item.toString().endsWith("logpkg")) {
                val fileLocation = Paths.get(StorageManager.exportPath, item.toString())
                val arrayList = FilesHandler.unzipFile(File(fileLocation.toAbsolutePath().toString()))
                val path = Paths.get(StorageManager.exportPath, item.toString())
                intent.putExtra("path", path.toAbsolutePath().toString())
                intent.putExtra("name", arrayList[arrayList.size-1].name)
                startActivity(intent)
            }else if(item.toString().endsWith("gsflogdb")){
                val path = Paths.get(StorageManager.exportPath, item.toString())
                intent.putExtra("path", path.toAbsolutePath().toString())
                intent.putExtra("name", item.toString())
                startActivity(intent)
            }
        }
    }

    suspend fun downloadFilesOnFtp(ipAddress : String): Flow<FileTransferDownload> {
        // The flow is cold: nothing is downloaded until transferWithDevice collects it.
        // FtpTransfer then receives the collector and emits into it while saving to
        // StorageManager.exportEndPath.
        return flow {
            FtpTransfer.downloadFilesWithFlow(ipAddress, StorageManager.exportEndPath, this)
        }
    }


    //start the server thread on wifi direct.
    private fun startWifiDirectHost(): Job {
        //Sets up the server to listen for a client to connect successfully
        return _coroutineScope.launch(_coroutineExceptionHandler) {
            // The listener is registered before the host start is launched. When a client
            // connects, the completed title is shown after connectToGSFDevice returns, even if the
            // transfer failed, because that method catches its own exceptions.
            _wifiDirectHost.setClientConnectedListener {
                _coroutineScope.launch{
                    connectToGSFDevice()
                    runOnUiThread {
                        //Sets the action bar finished and changes status to complete
                        supportActionBar?.setTitle(getString(R.string.transfer_completed))
                        _progressBar.visibility = View.INVISIBLE
                    }
                }
            }
            _coroutineScope.launch(_coroutineExceptionHandler) {
                _wifiDirectHost.start()
                runOnUiThread {
                    supportActionBar?.setTitle(getString(R.string.wifi_transfer_listening))
                    _progressBar.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * The order is: set the flag, pause peer discovery, drop the connect listener, wait up to 5 s
     * for the peer's address, then transfer. Any exception resets Wi-Fi. The finally block always
     * clears the flag, resumes discovery and stops the host, whether or not an address arrived.
     */
    suspend fun connectToGSFDevice() {
        try{
            _isTransferring=true
            WifiDirectHost.suspendPeerDiscovery()
            suspendWifiDirectHost()
            LogManager.logMessage("Connected to device for wifi direct transfer", Level.INFO)
            val ipAddress = getAddressFromBroadcast()
            if(ipAddress!=null){
                transferWithDevice(ipAddress)
            }else{
                LogManager.logMessage("Udp broadcast listener timed out", Level.INFO)
            }
        }catch (e:Exception){
            ExceptionManager.logException("WifiDirectService.connectToGSFDevice", e)
            resetWifi()
        }
        finally {
            _isTransferring=false
            WifiDirectHost.resumePeerDiscovery()
            _wifiDirectHost.stop()
            // The 30 s delay job is cancelled right after launch, so coroutineScope returns at
            // once instead of waiting the 30 seconds.
            coroutineScope {
                val windowTimeoutJob = launch {
                    Log.i(WifiP2PController.hostKeyword, "waiting for window timeout ")
                    delay(30000)
                    Log.i(WifiP2PController.hostKeyword, "window timed out")
                    Log.i(WifiP2PController.hostKeyword, "force closing window")
                }
                Log.i(WifiP2PController.hostKeyword, "waitUntilWindowIsClosed")
                Log.i(WifiP2PController.hostKeyword, "cancelling window job")
                windowTimeoutJob.cancel()
                Log.i(WifiP2PController.hostKeyword, "window job closed")
            }
        }
    }

    /**
     * Turns Wi-Fi off, waits 5 s, then turns it on again, so the next connection starts from a
     * fresh radio state.
     */
    private suspend fun resetWifi() {
        LogManager.logMessage("Resetting wifi...", Level.INFO)
        _wifiManager.isWifiEnabled=false
        delay(5000)
        _wifiManager.isWifiEnabled=true
        LogManager.logMessage("Reset wifi", Level.INFO)
    }

    /**
     * Returns the sender's IP address string, or null on timeout or on any error; the packet's
     * content is ignored. socket.receive blocks and does not respond to coroutine cancellation, so
     * soTimeout is what actually ends the wait. Its SocketTimeoutException is caught below and
     * becomes null.
     */
    private suspend fun getAddressFromBroadcast() = withTimeoutOrNull(5000) {
        try {
            LogManager.logMessage("Listening for udp broadcast...", Level.INFO)
            DatagramSocket(UDP_BROADCAST_PORT, InetAddress.getByName("0.0.0.0")).use { socket ->
                socket.broadcast = true
                socket.soTimeout=5000
                val packet = DatagramPacket(ByteArray(512), 512)
                socket.receive(packet)
                LogManager.logMessage("Udp broadcast received. Address: ${packet.address.hostAddress}", Level.INFO)
                packet.address.hostAddress
            }
        } catch (e: Exception) {
            ExceptionManager.logException("WifiDirectService.getAddressFromBroadcast", e)
            null
        }
    }

    /**
     * Runs entirely on IO; UI changes go through runOnUiThread or Main.
     */
    private suspend fun transferWithDevice(deviceIpAddress: String): Unit = withContext(Dispatchers.IO) {
        var error: Exception? = null
        var receivedApkFile: FileTransferDownload? = null
        runOnUiThread {
            supportActionBar?.setTitle(getString(R.string.transfer_in_progress))
        }
        try {
            withTimeout(TRANSFER_TIMEOUT) {
                val executedTransfers = mutableListOf<FileTransfer>()
                downloadFilesOnFtp(deviceIpAddress).collect { transfer ->
                    if (transfer is FileTransferDownload) {
                        FilesHandler.processFileAfterDownload(transfer, this@WifiDirectActivity)
                    }
                    // Every emitted transfer is recorded here so its completion can be awaited
                    // after the flow ends; emitting does not mean the file has finished.
                    executedTransfers.add(transfer)
                    runOnUiThread {
                        //Adds the last file name to the list
                        _receivedList.add(transfer.fileName)
                        //Refreshes the list view
                        _adapter.notifyDataSetInvalidated()
                    }
                }
                //Waits for every received transfer to complete
                executedTransfers.forEach { transfer ->
                    LogManager.logMessage("Waiting for transfer ${transfer.fileName}", Level.INFO)
                    transfer.waitForCompletion()
                    LogManager.logMessage("Transfer finished ${transfer.fileName}", Level.INFO)
                }
                // A failed completion command is only logged, so it neither marks the transfer as
                // failed nor blocks the apk install.
                try {
                    FtpTransfer.sendTransferCompletedCommand(deviceIpAddress)
                } catch (e: Exception) {
                    ExceptionManager.logException("FtpTransfer.sendTransferCompletedCommand", e)
                }
                // This picks the first download whose name ends in "apk", ignoring case, for
                // example "Update.APK". It is assigned only if the whole timed block finished, so
                // after a timeout or error nothing is installed.
                receivedApkFile = executedTransfers.filterIsInstance<FileTransferDownload>().firstOrNull { it.fileName.endsWith("apk", true) }
            }
            runOnUiThread {
                supportActionBar?.setTitle(getString(R.string.transfer_completed))
            }
        } catch (e: CancellationException) {
            error = ApplicationException(getString(R.string.transfer_timeout))
        } catch (e: Exception) {
            error = e
        }
        error?.let {
            withContext(Dispatchers.Main) {
                ExceptionManager.showMessageDialogAndLogException(this@WifiDirectActivity,
                    it.message ?: "", it, getString(R.string.transfer_error))
            }
        }
        receivedApkFile?.let {
            Log.i("GSFMOBILE_TEST", "Installing apk ${it.fileName}")
            // localFilePath is asserted non-null; a null value would throw here, after the
            // transfer has already been marked completed.
            UpdateManager.installLocalApk(this@WifiDirectActivity, File(it.localFilePath!!))
        }
    }
}
