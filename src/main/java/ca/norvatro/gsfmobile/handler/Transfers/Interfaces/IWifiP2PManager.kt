/*
 * Defines the Wi-Fi Direct operations that WifiP2PController forwards, so any class implementing
 * it can be swapped in through setInstanceTo. The cleanup and service registration calls are
 * suspend functions that take a nullable manager and channel. Starting discovery and renaming the
 * device are plain functions that take non-null ones.
 */
package ca.norvatro.gsfmobile.handler.Transfers.Interfaces

import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import ca.norvatro.gsfmobile.settings.AppSettings
import java.util.Timer

interface IWifiP2PManager {
    suspend fun removeGroup(wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?)
    suspend fun clearLocalServices(wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?)
    suspend fun addLocalServices(serviceInfo: WifiP2pDnsSdServiceInfo?, channel: WifiP2pManager.Channel?, wifiP2pManager: WifiP2pManager?)
    fun activatePeerDiscovery(
        suspendPeerDiscovery: Boolean,
        wifiManager: WifiManager,
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        peerDiscoveryTimer: Timer?
    )
    fun refreshWifiDirectDeviceName(
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        appSettings: AppSettings
    )
    fun setUpServiceInfoObject(appSettings: AppSettings): WifiP2pDnsSdServiceInfo?
    suspend fun deactivatePeerDiscovery(suspendPeerDiscovery: Timer?, wifiP2pManager: WifiP2pManager?, channel: WifiP2pManager.Channel?) : Boolean
    fun setInstanceTo(pointer: IWifiP2PManager)
}
