/*
 * Handles a tap on a device in the selection dialog. It resumes the waiting coroutine with the
 * WifiP2pDevice at the tapped index, or null if there is no wrapper. Because the continuation is
 * resumed before dismissing, DevicesDialogDismissListener finds it inactive and skips its cancel
 * path.
 */
package ca.norvatro.gsfmobile.ui

import android.content.DialogInterface
import android.net.wifi.p2p.WifiP2pDevice
import android.widget.ArrayAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class DeviceSelectListener(
    private val devicesAdapter: ArrayAdapter<ReceiveData.WifiP2pDeviceWrapper>,
    private val continuation: CancellableContinuation<WifiP2pDevice?>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        continuation.resume(devicesAdapter.getItem(whichButton)?.wifiP2pDevice)
        dialog.dismiss()
    }
}
