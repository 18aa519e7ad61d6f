/*
 * Gives the rest of the app one fixed entry point for Wi-Fi Direct group, local service and peer
 * discovery operations, and lets the implementation behind it change at runtime. The companion
 * object implements IWifiP2PManager itself. Every method passes its arguments unchanged to
 * whatever _pointer holds and returns that implementation's result. _pointer starts as a
 * WifiP2PActions instance and changes only through setInstanceTo, so callers never need a
 * reference to the concrete class.
 */
package ca.norvatro.gsfmobile.handler.Transfers.Controllers

import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import ca.norvatro.gsfmobile.handler.Transfers.Interfaces.IWifiP2PManager
import ca.norvatro.gsfmobile.handler.Transfers.WifiP2PActions
import ca.norvatro.gsfmobile.settings.AppSettings
import java.util.Timer

//this singleton class delegates all actions to the currently set implementation
class WifiP2PController {
    companion object : IWifiP2PManager {
        val hostKeyword = "GSFMOBILE"
        /**
         * Built by adding a hyphen to hostKeyword, giving GSFMOBILE-, so the prefix stays in step
         * with the keyword if the keyword changes.
         */
        val nameHostFormat = "$hostKeyword-"
        private var _pointer : IWifiP2PManager = WifiP2PActions() //points to the implementation in use
        override suspend fun removeGroup(wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?) = _pointer.removeGroup(wifiP2pManager, channel)

        override suspend fun clearLocalServices(
            wifiP2pManager: WifiP2pManager?,
            channel: WifiP2pManager.Channel?
        ) = _pointer.clearLocalServices(wifiP2pManager, channel)

        override suspend fun addLocalServices(
            serviceInfo: WifiP2pDnsSdServiceInfo?,
            channel: WifiP2pManager.Channel?,
            wifiP2pManager: WifiP2pManager?
        ) = _pointer.addLocalServices(serviceInfo, channel, wifiP2pManager)

        override fun activatePeerDiscovery(
            suspendPeerDiscovery: Boolean,
            wifiManager: WifiManager,
            wifiP2pManager: WifiP2pManager,
            channel: WifiP2pManager.Channel,
            peerDiscoveryTimer: Timer?
        ) = _pointer.activatePeerDiscovery(
            suspendPeerDiscovery,
            wifiManager,
            wifiP2pManager,
            channel,
            peerDiscoveryTimer
        )

        override fun refreshWifiDirectDeviceName(
            wifiP2pManager: WifiP2pManager,
            channel: WifiP2pManager.Channel,
            appSettings: AppSettings
        ) = _pointer.refreshWifiDirectDeviceName(wifiP2pManager, channel, appSettings)

        override fun setUpServiceInfoObject(appSettings: AppSettings) = _pointer.setUpServiceInfoObject(appSettings)

        override suspend fun deactivatePeerDiscovery(
            suspendPeerDiscovery: Timer?,
            wifiP2pManager: WifiP2pManager?,
            channel: WifiP2pManager.Channel?
        ) = _pointer.deactivatePeerDiscovery(suspendPeerDiscovery, wifiP2pManager, channel)

        /**
         * _pointer is read again on every forwarded call, so all later calls reach the new
         * implementation, while suspend calls already under way finish on the old one.
         */
        override fun setInstanceTo(pointer: IWifiP2PManager) { //sets pointer
            _pointer = pointer
        }
    }
}
