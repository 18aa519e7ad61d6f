/*
 * Hides the send progress bar with GONE, so it also takes no layout space.
 */
package ca.norvatro.gsfmobile.ui

import android.view.View

internal class HideSendProgress(private val sendData: SendData) {
    fun run() {
        sendData.progressBarSend.visibility = View.GONE
    }
}
