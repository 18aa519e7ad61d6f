/*
 * Logs, then suspends on SendData's device dialog and returns the WifiP2pDevice it yields.
 */
package ca.norvatro.gsfmobile.ui

import android.net.wifi.p2p.WifiP2pDevice
import android.util.Log

class DeviceChooserStep(private val sendData: SendData) {
    suspend operator fun invoke():WifiP2pDevice {
        Log.i("GSFLOG", "showing devices dialog devices")
        return sendData.showDevicesDialog()
    }
}
