/*
 * Finds nearby peers over Wi-Fi Direct, names the ones that advertise a DNS-SD service type
 * starting with "_gsflog", and connects to a chosen peer. findAvailableDevices registers the
 * object as a broadcast receiver and starts a timer that reruns service discovery every 10
 * seconds. Peer broadcasts and service responses both add to one shared device list, guarded by
 * synchronizing on it, and the peers listener is handed that live list after each change.
 * connectToDeviceAsync waits until a connection broadcast reports a group owner address. stop
 * unregisters the receiver, halts discovery and removes any current group.
 */
package ca.norvatro.gsfmobile.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.OperationCanceledException
import android.util.Log

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings

import java.net.NetworkInterface
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
class WifiDirectClient(private val _context: ContextWrapper) : BroadcastReceiver() {

    companion object {
        /**
         * Timeout in milliseconds (10 seconds) for connectToDeviceAsync, after which it returns
         * null.
         */
        private const val OPERATION_TIMEOUT = 10000L
    }

    /**
     * Receives the shared mutable device list itself, not a copy, after every change; it is
     * invoked while the list's lock is held.
     */
    private var _onPeersChangedListener: ((Collection<WifiP2pDevice>) -> Any)? = null

    fun setOnPeersChangedListener(listener: ((Collection<WifiP2pDevice>) -> Any)?) {
        _onPeersChangedListener = listener
    }

    private val _wifiP2pManager =
        _context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    private var _peerDiscoveryTimer: Timer? = null
    /**
     * The channel is bound to the main looper, so the manager's listener callbacks run on the main
     * thread.
     */
    private val _channel = _wifiP2pManager.initialize(_context, _context.mainLooper, null)
    private val _devices: MutableList<WifiP2pDevice> = mutableListOf()
    /**
     * Set only while connectToDeviceAsync waits; the connection broadcast handler calls it when a
     * group owner address is known.
     */
    private var _onConnectedListener: (() -> Any)? = null

    /**
     * Asks for the current group and reports false with a message when a group already exists, or
     * true when there is none.
     */
    fun checkWifiP2pState(onResult: (Boolean, String) -> Unit) {
        if (_wifiP2pManager == null)
            return onResult(
                false,
                _context.getString(R.string.dirrect_wifi_service_impossible)
            )

        _wifiP2pManager.requestGroupInfo(
            _channel
        ) { p0 ->
            if (p0 != null) {
                onResult(
                    false,
                    _context.getString(R.string.transfer_service_gsflog_unavailable)
                )
            } else {
                onResult(true, "Wi-Fi Direct is available.")
            }
        }
    }

    fun findAvailableDevices() {
        // Each new search starts from an empty list, so peers from an earlier search are dropped.
        _devices.clear()

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        _context.registerReceiver(this, intentFilter)

        //Timer
        _peerDiscoveryTimer?.cancel()
        // Runs discoverService right away (delay 0) and then every 10000 ms on the timer's own
        // thread; any previous timer is cancelled first so only one keeps running.
        val timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                discoverService()
            }
        }, 0, 10000)
        _peerDiscoveryTimer = timer
    }

    /**
     * Runs on each timer tick. It re-registers the DNS-SD response listeners, then clears all
     * service requests; success and failure both go on to createGsflogServiceListener, so a fresh
     * request is added whatever the clear returns.
     */
    private fun discoverService() {
        _wifiP2pManager.setDnsSdResponseListeners(_channel, { instanceName, serviceType, device ->
            Log.i(
                "GSFLOG_TEST",
                "setDnsSdResponseListeners $instanceName $serviceType $device"
            )
            // Only responses whose service type starts with "_gsflog" are kept; all others are
            // just logged.
            if (serviceType.startsWith("_gsflog")) {
                synchronized(_devices) {
                    // Update the cached GSF peer name
                    AppSettings.instance.knownGSFDeviceNames =
                        AppSettings.instance.knownGSFDeviceNames.toMutableMap()
                            .apply {
                                // Maps the device's current name to the advertised instance name,
                                // so peers seen later through plain peer broadcasts can be renamed
                                // from this cache. The map is copied and assigned back so the
                                // settings property is set with the new map.
                                this[device.deviceName] = instanceName
                            }

                    //Here we are trying to update the device info if it was available in cache
                    device.deviceName = instanceName
                    // A new device is added already renamed. For a known one the cached entry with
                    // the same address is renamed in place instead.
                    if (!_devices.contains(device)) {
                        _devices.add(device)
                    } else {
                        val devFound = _devices.first { x -> x.deviceAddress == device.deviceAddress }
                        devFound.deviceName = instanceName
                    }
                    _onPeersChangedListener?.invoke(_devices)
                }
            }
        }) { fullDomainName, txtRecordMap, device ->
            Log.i(
                "GSFLOG_TEST",
                "setDnsSdResponseListeners2 $fullDomainName $txtRecordMap $device"
            )
        }
        // Clearing first keeps service requests from piling up across the 10-second timer ticks.
        _wifiP2pManager.clearServiceRequests(
            _channel,
            object : WifiP2pManager.ActionListener {
                override fun onFailure(p0: Int) {
                    Log.i(
                        "GSFLOG_TEST",
                        "clearServiceRequests onFailure $p0"
                    )
                    createGsflogServiceListener()
                }

                override fun onSuccess() {
                    Log.i(
                        "GSFLOG_TEST",
                        "clearServiceRequests onSuccess"
                    )
                    createGsflogServiceListener()
                }
            })
    }

    /**
     * Chains three calls, each started only from the previous one's success: add a DNS-SD request,
     * discover peers, then discover services. Any failure is only logged and ends the chain until
     * the next tick.
     */
    fun createGsflogServiceListener() {
        val serviceRequest = WifiP2pDnsSdServiceRequest.newInstance()
        _wifiP2pManager.addServiceRequest(
            _channel,
            serviceRequest,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.i(
                        "GSFLOG_TEST",
                        "addServiceRequest onSuccess"
                    )
                    _wifiP2pManager.discoverPeers(
                        _channel,
                        object : WifiP2pManager.ActionListener {
                            override fun onSuccess() {
                                _wifiP2pManager.discoverServices(
                                    _channel,
                                    object : WifiP2pManager.ActionListener {
                                        override fun onFailure(p0: Int) {
                                            Log.i(
                                                "GSFLOG_TEST",
                                                "discoverServices onFailure"
                                            )
                                        }

                                        override fun onSuccess() {
                                            Log.i(
                                                "GSFLOG_TEST",
                                                "discoverServices onSuccess"
                                            )
                                        }
                                    })
                            }

                            override fun onFailure(p0: Int) {
                                Log.i(
                                    "discoverPeer_GSFLOG_TEST",
                                    p0.toString()
                                )
                            }
                        })
                }

                override fun onFailure(p0: Int) {
                    Log.i(
                        "GSFLOG_TEST",
                        "addServiceRequest onFailure"
                    )
                }
            })
    }

    /**
     * Collects the raw address bytes of every non-loopback address on every interface. IPv4
     * addresses give 4 bytes and IPv6 addresses give 16.
     */
    fun getLocalIPAddresses(): List<ByteArray> {
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { intf ->
                Collections.list(
                    intf.inetAddresses
                ).filterNot { addr -> addr.isLoopbackAddress }
                    .map { addr -> addr.address }
            }
    }

    /**
     * Joins the bytes as unsigned decimals with dots between them. Bytes 1 and -56 give "1.200", a
     * 16-byte IPv6 array gives 16 numbers, and a null array gives the text "null".
     */
    fun getDottedDecimalIP(ipAddr: ByteArray?): String =
        ipAddr?.foldIndexed("") { index, str, octet ->
            "${if (index > 0) "$str." else ""}${signedToUnsigned(octet)}"
        } ?: "null"


    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                // Request available peers from the wifi p2p manager. This is an
                // asynchronous call and the calling activity is notified with a
                // callback on PeerListListener.onPeersAvailable()
                Log.i("GSFLOG", "WIFI_P2P_PEERS_CHANGED_ACTION")
                // Adds only peers whose address is not already in the list, so a device renamed by
                // discovery keeps its service name.
                _wifiP2pManager.requestPeers(_channel) { peers ->
                    synchronized(_devices) {
                        for (device: WifiP2pDevice in peers.deviceList)
                            if (_devices.none { dev -> dev.deviceAddress == device.deviceAddress }) {
                                Log.i("GSFLOG", "Peer : ${device.deviceName}")
                                // A name containing "GSF" is swapped for the cached service
                                // instance name when a non-empty one is stored for it.
                                if (device.deviceName.contains("GSF")) {
                                    // Patch the unmatched GSF name with localy cached name
                                    val macthingDevice =
                                        AppSettings.instance.knownGSFDeviceNames[device.deviceName]
                                    if (!macthingDevice.isNullOrEmpty())
                                        device.deviceName = macthingDevice
                                }
                                _devices.add(device)
                            }

                        _onPeersChangedListener?.invoke(_devices)
                    }
                }
            }

            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                Log.i("GSFLOG", "WIFI_P2P_CONNECTION_CHANGED_ACTION")
                // Only a non-null group owner address counts as connected; other connection
                // broadcasts are ignored.
                _wifiP2pManager.requestConnectionInfo(_channel) { info ->
                    // when the above asynchronous call has completed, the
                    // supplied callback is invoked. This is where we check if we have
                    // connected to the peer

                    if (info.groupOwnerAddress != null) {
                        _onConnectedListener?.invoke() // this will call our onSucess listener
                    }
                }
            }
        }
    }

    /**
     * Returns Unit once connected or null when OPERATION_TIMEOUT runs out. A failed state check or
     * a connect failure cancels the continuation with an exception carrying the message.
     */
    suspend fun connectToDeviceAsync(device: WifiP2pDevice) = withTimeoutOrNull(OPERATION_TIMEOUT) {
        suspendCancellableCoroutine<Unit> { suspendablecoroutine ->
            checkWifiP2pState { state, message ->
                if (!state) {
                    Log.e("WifiP2pManager", message)
                    suspendablecoroutine.cancel(Exception(message))
                } else {
                    // The listener clears itself before resuming, so a later connection broadcast
                    // cannot resume the same continuation a second time.
                    _onConnectedListener = {
                        _onConnectedListener = null
                        suspendablecoroutine.resume(Unit)
                    }

                    val config = WifiP2pConfig()
                    if (Build.VERSION.SDK_INT >= 30) {
                        // On API 30 and above a group owner intent of 0, the lowest on the 0 to 15
                        // scale, asks for the peer to become group owner.
                        config.groupOwnerIntent = 0
                    }
                    config.deviceAddress = device.deviceAddress
                    _wifiP2pManager.connect(
                        _channel,
                        config,
                        object : WifiP2pManager.ActionListener {
                            // Success here only means the request was accepted; completion comes
                            // later through the connection broadcast.
                            override fun onSuccess() {

                            }

                            override fun onFailure(p0: Int) {
                                // Maps the framework's failure codes to user-facing strings; any
                                // other code is reported with its number.
                                val errStr = when (p0) {
                                    WifiP2pManager.BUSY ->
                                        _context.getString(R.string.transfer_service_gsflog_unavailable)
                                    WifiP2pManager.P2P_UNSUPPORTED ->
                                        _context.getString(R.string.dirrect_wifi_service_impossible)
                                    WifiP2pManager.ERROR ->
                                        _context.getString(R.string.unexpected_internal_error)
                                    else -> {
                                        "Connection failed with reason: $p0"
                                    }
                                }
                                Log.e("WifiP2pManager", errStr)
                                suspendablecoroutine.cancel(Exception(errStr))
                            }
                        })
                }
            }
        }
    }

    /**
     * Each step is wrapped so a failure in one does not stop the rest. An unregister error, such
     * as the receiver never having been registered, is ignored.
     */
    suspend fun stop() {
        try {
            _context.unregisterReceiver(this)
        } catch (ex: Exception) {
        }

        try {
            stopPeerDiscovery()
        } catch (ex: OperationCanceledException) {
            // An OperationCanceledException while stopping discovery returns early, so group
            // removal is skipped.
            return;
        }

        try {
            removeGroupAsync()
        } catch (ex: OperationCanceledException) {
        }
    }

    suspend fun stopPeerDiscovery() {
        //stop timer
        _peerDiscoveryTimer?.cancel()
        // The boolean result of the stop call is not used here.
        stopPeerDiscoveryAsync()
    }

    /**
     * Turns the callback into a suspend call: true when discovery stopped, false when the
     * framework reported failure.
     */
    private suspend fun stopPeerDiscoveryAsync() =
        suspendCoroutine<Boolean> { suspendablecoroutine ->
            _wifiP2pManager.stopPeerDiscovery(_channel,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        suspendablecoroutine.resume(true)
                    }

                    override fun onFailure(p0Int: Int) {
                        suspendablecoroutine.resume(false)
                    }
                })
        }

    /**
     * Removes the current group if there is one. Every branch resumes with Unit, including a
     * failed removal, so callers never wait on a failure.
     */
    private suspend fun removeGroupAsync() =
        suspendCoroutine<Unit> { suspendablecoroutine ->
            _wifiP2pManager.requestGroupInfo(
                _channel,
                object : WifiP2pManager.GroupInfoListener {
                    override fun onGroupInfoAvailable(p0WifiP2pGroup: WifiP2pGroup?) {
                        if (p0WifiP2pGroup != null)
                            _wifiP2pManager.removeGroup(_channel,
                                object : WifiP2pManager.ActionListener {
                                    override fun onSuccess() {
                                        suspendablecoroutine.resume(Unit)
                                    }

                                    override fun onFailure(p0Int: Int) {
                                        suspendablecoroutine.resume(Unit)
                                    }
                                })
                        else
                            try {
                                suspendablecoroutine.resume(Unit)
                            } catch (ex: OperationCanceledException) {
                            }
                    }
                })
        }

    /**
     * Maps a signed byte to 0..255, for example -56 gives 200 and 5 stays 5.
     */
    private fun signedToUnsigned(signed: Byte) = signed.toInt().let { if (it < 0) it + 256 else it }
}
