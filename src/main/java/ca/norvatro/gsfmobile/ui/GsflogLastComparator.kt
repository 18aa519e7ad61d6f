package ca.norvatro.gsfmobile.ui

import android.net.wifi.p2p.WifiP2pDevice

import kotlin.comparisons.compareValues

/**
 * For a name not starting with GSFLOG, isFirstNot gives true, and false sorts before true. So
 * GSFLOG devices come first, and the stable sort keeps each group's order.
 */
internal class GsflogLastComparator : Comparator<WifiP2pDevice> {
    override fun compare(device1: WifiP2pDevice, device2: WifiP2pDevice): Int {
        fun isFirstNot(d: WifiP2pDevice) = !d.deviceName.startsWith("GSFLOG")
        return compareValues(isFirstNot(device1), isFirstNot(device2))
    }
}
