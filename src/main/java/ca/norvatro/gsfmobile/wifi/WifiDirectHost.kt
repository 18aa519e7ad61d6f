/*
 * Runs this device as a Wi-Fi Direct host. Construction opens a P2P channel, names the device from
 * the app settings and registers for P2P broadcasts. start() removes any existing group,
 * advertises a DNS-SD local service and begins peer discovery. stop() retries ending discovery and
 * then removes the group. WifiP2PController does the P2P calls using the shared channel. A
 * companion flag and listener list let suspendPeerDiscovery() halt discovery on every live
 * instance for up to five minutes. destroy() undoes the registrations made in init.
 */
package ca.norvatro.gsfmobile.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.util.Log

import ca.norvatro.gsfmobile.handler.Transfers.Controllers.WifiP2PController
import ca.norvatro.gsfmobile.settings.AppSettings

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class WifiDirectHost(val context: Context, private val _wifiManager: WifiManager) : BroadcastReceiver() {
    // <editor-fold desc="Variables">
    private var _initializationCompleted: Boolean

    /**
     * Created in init and passed to every WifiP2PController call; the !! dereferences below assume
     * init has set it.
     */
    private var _channel: WifiP2pManager.Channel? = null

    private val _wifiP2pManager: WifiP2pManager =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager

    private var _isStarted: Boolean = false
    private var _peerDiscoveryTimer: Timer? = null

    /**
     * Only a change to the "username" key renames the device; other keys are ignored.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "username" -> refreshWifiDirectDeviceName()
        }
    }

    /**
     * Invoked when a connection broadcast reports a formed group; its return value is discarded.
     */
    private var _clientConnectedListener: (() -> Any)? = null

    fun setClientConnectedListener(listener: (() -> Any)?) {
        _clientConnectedListener = listener
    }

    /**
     * Stored as a val, so the same lambda instance is registered in init and removed by reference
     * in destroy(). Both callbacks are empty and any exception is swallowed, so a failed stop is
     * silent.
     */
    private val _suspendPeerDiscoveryListener: () -> Unit = {
        try {
            _wifiP2pManager.stopPeerDiscovery(_channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {}
                override fun onFailure(p0: Int) {}
            })
        } catch (e: Exception) {}
    }
    // </editor-fold>

    companion object {
        /**
         * Lives in the companion, so this flag is shared by all instances, and instance methods
         * write it as well.
         */
        private var _suspendPeerDiscovery = false
        private val _suspendPeerDiscoveryListeners = mutableListOf<() -> Unit>()

        /**
         * Stops discovery on each registered instance, then sets the flag and schedules a new
         * Timer to clear it after 5 * 60 * 1000 = 300000 ms, five minutes. resumePeerDiscovery
         * clears it sooner, but the pending timer still fires.
         */
        fun suspendPeerDiscovery() {
            Log.i("WifiDirectHost", "suspendPeerDiscovery")
            for (listener in _suspendPeerDiscoveryListeners) {
                listener()
            }
            _suspendPeerDiscovery = true
            Timer().schedule(object: TimerTask() {
                override fun run() {
                    _suspendPeerDiscovery = false
                }
            }, 5 * 60 * 1000)
        }

        fun resumePeerDiscovery() {
            Log.i("WifiDirectHost", "resumePeerDiscovery")
            _suspendPeerDiscovery = false
        }

        private fun registerSuspendPeerDiscoveryListener(listener: () -> Unit) {
            _suspendPeerDiscoveryListeners.add(listener)
        }

        private fun unregisterSuspendPeerDiscoveryListener(listener: () -> Unit) {
            if (_suspendPeerDiscoveryListeners.contains(listener)) {
                _suspendPeerDiscoveryListeners.remove(listener)
            }
        }
    }

    // <editor-fold desc="Initialization">
    init {
        _initializationCompleted = false

        // Created before refreshWifiDirectDeviceName below, which dereferences the channel with
        // !!.
        _channel = _wifiP2pManager.initialize(context, context.mainLooper, null)

        // Add a settings changed listener to get notified when settings change, especially the user's name
        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)

        // Initialize the name of the WiFi Direct Service
        refreshWifiDirectDeviceName()

        // Register this BroadcastReceiver to receive notifications for WiFi P2P events
        context.registerReceiver(this, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        })

        // Adds this instance to the static list, which keeps a reference to it until destroy()
        // removes it.
        registerSuspendPeerDiscoveryListener(_suspendPeerDiscoveryListener)
    }

    /**
     * Must be called once the host is no longer needed; otherwise the receiver stays registered
     * with the context and the static list keeps this instance alive.
     */
    fun destroy() {
        context.unregisterReceiver(this)
        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
        unregisterSuspendPeerDiscoveryListener(_suspendPeerDiscoveryListener)
    }
    // </editor-fold>

    // <editor-fold desc="Methods">
    private suspend fun removeCurrentGroupIfNeeded() {
        WifiP2PController.removeGroup(_wifiP2pManager, _channel!!)
    }

    private suspend fun clearLocalServices() {
        WifiP2PController.clearLocalServices(_wifiP2pManager, _channel!!)
    }

    private suspend fun addLocalService(serviceInfo: WifiP2pDnsSdServiceInfo?) {
        WifiP2PController.addLocalServices(serviceInfo, _channel!!, _wifiP2pManager)
    }

    private fun startPeerDiscovery() {
        _peerDiscoveryTimer = Timer()
        // Writes the shared companion flag, so starting any host ends a suspension requested
        // through suspendPeerDiscovery(). The controller receives the current value, false, as a
        // plain Boolean.
        _suspendPeerDiscovery = false
        WifiP2PController.activatePeerDiscovery(_suspendPeerDiscovery, _wifiManager, _wifiP2pManager, _channel!!, _peerDiscoveryTimer)
    }

    private suspend fun stopPeerDiscovery(): Boolean {
        // Sets the shared flag before asking the controller to end discovery; the returned result
        // tells stop() whether to retry.
        _suspendPeerDiscovery = true
        // The !! on the timer requires startPeerDiscovery to have run first.
        return WifiP2PController.deactivatePeerDiscovery(_peerDiscoveryTimer!!, _wifiP2pManager, _channel!!)
    }

    private fun refreshWifiDirectDeviceName() {
        WifiP2PController.refreshWifiDirectDeviceName(_wifiP2pManager, _channel!!, AppSettings.instance)
    }

    private suspend fun startWifiDirectService() {
        val serviceInfo = WifiP2PController.setUpServiceInfoObject(AppSettings.instance)

        // On the first start nothing has been added yet, so clearing is skipped. Later starts
        // remove the previous service before adding one built from the current settings.
        if (_initializationCompleted) {
            clearLocalServices()
        }
        addLocalService(serviceInfo)
    }

    /**
     * The old group is removed before the service is advertised. The completion flag is set only
     * after every step returns, so an exception part way leaves it unchanged.
     */
    suspend fun start() {
        _isStarted = true
        removeCurrentGroupIfNeeded()
        startWifiDirectService()
        startPeerDiscovery()
        _initializationCompleted = true
    }

    suspend fun stop() {
        _isStarted = false
        // Retries every 500 ms for at most 10 s, roughly 20 attempts. On timeout the loop is
        // abandoned, and the group is removed anyway.
        withTimeoutOrNull(10_000L) {
            while(!stopPeerDiscovery()) {
                delay(500L)
            }
        }
        removeCurrentGroupIfNeeded()
    }
    // </editor-fold>

    // <editor-fold desc="onReceive">
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action, which matches no branch.
        when(intent?.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra defaults to -1 and is logged as inactive.
                when(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)) {
                    WifiP2pManager.WIFI_P2P_STATE_ENABLED -> {
                        Log.v("FIELDAPP.WifiDirectHost", "WiFi P2P is active")
                    } else -> {
                    Log.v("FIELDAPP.WifiDirectHost", "WiFi P2P isn't active")
                }
                }
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                Log.v("FIELDAPP.WifiDirectHost", "New peers detected. Requesting peers list...")
                // The returned peer list is only logged; nothing is stored.
                _wifiP2pManager.requestPeers(_channel) { value ->
                    if (!value.deviceList.isEmpty()) {
                        Log.v("FIELDAPP.WifiDirectHost", "Peers detected:")
                        for (device in value.deviceList) {
                            Log.v("FIELDAPP.WifiDirectHost", "\tDevice Name: ${device.deviceName}")
                            Log.v("FIELDAPP.WifiDirectHost", "\tDevice Address: ${device.deviceAddress}")
                        }
                    } else {
                        Log.v("FIELDAPP.WifiDirectHost", "No peers detected")
                    }
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                Log.v("FIELDAPP.WifiDirectHost","WIFI_P2P_CONNECTION_CHANGED_ACTION")
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)

                // The client listener is reached only when the network is connected and the group
                // is formed; a disconnect is only logged.
                if (networkInfo != null && networkInfo.isConnected) {
                    Log.v("FIELDAPP.WifiDirectHost","New device is connected")
                    _wifiP2pManager.requestConnectionInfo(_channel) { info ->
                        if (info.groupFormed) {
                            Log.v("FIELDAPP.WifiDirectHost","groupFormed")
                            _clientConnectedListener?.invoke()
                        }
                    }
                } else {
                    Log.v("FIELDAPP.WifiDirectHost","The server device has been disconnected")
                }
            }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                Log.v("FIELDAPP.WifiDirectHost", "This device name: ${device?.deviceName}")
                Log.v("FIELDAPP.WifiDirectHost", "This device address: ${device?.deviceAddress ?: null}")
            }
        }

    }
    // </editor-fold>
}
