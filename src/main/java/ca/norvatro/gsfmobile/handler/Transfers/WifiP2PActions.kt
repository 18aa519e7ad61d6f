/*
 * Implements IWifiP2PManager over Android's WifiP2pManager: removing groups, clearing and adding
 * local DNS-SD services, starting and stopping periodic peer discovery, renaming the device and
 * building the advertised service info. Callback-based framework calls become suspend functions
 * whose coroutine resumes from the ActionListener, either normally or with an exception. Peer
 * discovery runs on a caller-supplied Timer that deactivatePeerDiscovery later cancels, so both
 * calls need the same Timer to stop the repeated discovery. The advertised service and the device
 * name both derive from WifiP2PController.nameHostFormat and the current username.
 */
package ca.norvatro.gsfmobile.handler.Transfers

import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.util.Log

import ca.norvatro.gsfmobile.handler.Transfers.Controllers.WifiP2PController
import ca.norvatro.gsfmobile.handler.Transfers.Interfaces.IWifiP2PManager
import ca.norvatro.gsfmobile.settings.AppSettings

import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.suspendCancellableCoroutine

class WifiP2PActions : IWifiP2PManager {
    /**
     * Suspends until the framework reports back; failure resumes the same way as success, so
     * callers carry on whether or not a group existed.
     */
    override suspend fun removeGroup(wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?) {
        suspendCoroutine { continuation ->
            wifiP2pManager!!.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(reason: Int) {
                    continuation.resume(Unit)
                }
            })
        }
    }

    override suspend fun clearLocalServices(
        wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?
    ) {
        suspendCoroutine { continuation ->
            try {
                wifiP2pManager!!.clearLocalServices(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onFailure(reason: Int) {
                        // Turns the framework's numeric reason into readable text for the
                        // exception message, e.g. BUSY becomes Framework busy.
                        val reasonString = when (reason) {
                            WifiP2pManager.P2P_UNSUPPORTED -> "P2P unsupported"
                            WifiP2pManager.ERROR -> "Internal error"
                            WifiP2pManager.BUSY -> "Framework busy"
                            else -> "Unknown error: $reason"
                        }
                        continuation.resumeWithException(Exception("Failed to clear local services: $reasonString"))
                    }
                })
            } catch (e: Exception) {
                // Covers a throw before the listener is registered, such as a null manager hitting
                // !!, so the caller sees it as an exception from the suspend call.
                continuation.resumeWithException(e)
            }
        }
    }

    override suspend fun addLocalServices(
        serviceInfo: WifiP2pDnsSdServiceInfo?,
        channel: WifiP2pManager.Channel?,
        wifiP2pManager: WifiP2pManager?
    ) {
        suspendCoroutine { continuation ->
            try {
                wifiP2pManager!!.addLocalService(channel, serviceInfo, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onFailure(reason: Int) {
                        // Unlike clearLocalServices, the raw numeric reason goes into the message.
                        continuation.resumeWithException(Exception("Failed to add local service: $reason"))
                    }
                })
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
    }

    override fun activatePeerDiscovery (
        suspendPeerDiscovery: Boolean,
        wifiManager: WifiManager,
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        peerDiscoveryTimer: Timer?
    ) {
        // Runs once immediately and then every 10,000 ms on the timer's thread; each run turns
        // Wi-Fi on and restarts discovery, with listener results and exceptions ignored.
        peerDiscoveryTimer!!.schedule(object : TimerTask() {
            override fun run() {
                try {
                    // The flag is captured when the task is scheduled, so when true the task
                    // cancels itself on its first run without discovering.
                    if (suspendPeerDiscovery) {
                        this.cancel()
                    } else {

                        wifiManager.isWifiEnabled = true

                        Log.d("WifiDirectHost", "discoverPeers")
                        wifiP2pManager.discoverPeers(channel, object :
                            WifiP2pManager.ActionListener {
                            override fun onSuccess() {
                            }

                            override fun onFailure(reason: Int) {
                            }
                        })
                    }
                } catch (ignored: Exception) {
                }
            }
            // Update the discovered peers at set intervals
        }, 0, 10000)
    }

    override fun refreshWifiDirectDeviceName(
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        appSettings: AppSettings
    ) {
        try {
            // setDeviceName is hidden from the public API, so it is reached by reflection
            var setDeviceName = wifiP2pManager.javaClass.getMethod(
                "setDeviceName",
                channel.javaClass,
                String::class.java,
                WifiP2pManager.ActionListener::class.java
            )
            setDeviceName.isAccessible = true

            // The new device name is nameHostFormat followed by the username held by
            // AppSettings.instance; listener outcomes and any reflection or invocation exception
            // are discarded, leaving the name as it was on failure.
            setDeviceName.invoke(
                wifiP2pManager,
                channel,
                WifiP2PController.nameHostFormat + AppSettings.instance.username,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                    }

                    override fun onFailure(reason: Int) {
                    }
                })
        } catch (e: Exception) {
        }
    }

    /**
     * The TXT record uses a LinkedHashMap so keys keep insertion order; the instance name shares
     * the nameHostFormat-plus-username form used for the device name, and the service type is
     * _gsflog._tcp.
     */
    override fun setUpServiceInfoObject(appSettings: AppSettings): WifiP2pDnsSdServiceInfo {
        val record: MutableMap<String, String> = LinkedHashMap()
        record["listenport"] = "12345"
        record["buddyname"] =
            "GSFMOBILE-" + AppSettings.instance.username
        record["available"] = "visible"

        return WifiP2pDnsSdServiceInfo.newInstance(
            WifiP2PController.nameHostFormat + AppSettings.instance.username,
            "_gsflog._tcp",
            record
        )
    }

    override fun setInstanceTo(pointer: IWifiP2PManager) {}

    override suspend fun deactivatePeerDiscovery(
        suspendPeerDiscovery: Timer?,
        wifiP2pManager: WifiP2pManager?,
        channel: WifiP2pManager.Channel?
    ): Boolean {
        // The timer is cancelled before stopping discovery so no scheduled run can start discovery
        // again afterwards; the result reports whether the framework accepted the stop request.
        return suspendCancellableCoroutine { continuation ->
                suspendPeerDiscovery!!.cancel()
                wifiP2pManager!!.stopPeerDiscovery(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        continuation.resume(true)
                    }

                    override fun onFailure(reason: Int) {
                        continuation.resume(false)
                    }
                })
        }
    }
}
