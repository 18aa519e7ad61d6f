/*
 * Handles the device dialog closing without a selection. While the continuation is still active,
 * it cancels it with OperationCanceledException, stops listening for peer changes, hides the
 * progress bar, shows the cancel title and re-enables the send button.
 */
package ca.norvatro.gsfmobile.ui

import android.content.DialogInterface
import android.net.wifi.p2p.WifiP2pDevice
import android.os.OperationCanceledException
import android.view.View

import ca.norvatro.gsfmobile.R

import kotlinx.coroutines.CancellableContinuation

internal class DevicesDialogDismissListener(
    private val continuation: CancellableContinuation<WifiP2pDevice?>,
    private val sendData: SendData,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (continuation.isActive) {
            continuation.cancel(OperationCanceledException())
            sendData._wifiDirectClient.setOnPeersChangedListener(null)
            sendData.progressBarSend.visibility = View.GONE
            sendData.supportActionBar?.title = sendData.getString(R.string.cancel_operation)
            sendData.btnSend.isEnabled = true
        }
    }
}
