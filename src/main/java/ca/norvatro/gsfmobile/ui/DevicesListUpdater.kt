/*
 * Rebuilds the device list adapter from each peer update. It clears the old entries, sorts devices
 * whose names start with GSFLOG first, wraps them and adds them. An empty collection leaves the
 * list empty.
 */
package ca.norvatro.gsfmobile.ui

import android.net.wifi.p2p.WifiP2pDevice
import android.widget.ArrayAdapter

internal class DevicesListUpdater(private val devicesAdapter: ArrayAdapter<ReceiveData.WifiP2pDeviceWrapper>) :
    (Collection<WifiP2pDevice>) -> Unit {
    override fun invoke(devices: Collection<WifiP2pDevice>) {
        devicesAdapter.clear()

        val wrappedDevices = devices.sortedWith(GsflogLastComparator()).map {
            ReceiveData.WifiP2pDeviceWrapper(it)
        }
        devicesAdapter.addAll(wrappedDevices)
        devicesAdapter.notifyDataSetInvalidated()
    }
}
