/*
 * Logs, then passes SendData's own list2send to startFtpServerAndWaitForCompletion, suspending
 * until that call returns.
 */
package ca.norvatro.gsfmobile.ui

import android.util.Log

class ConnectionResultAction(private val sendData: SendData) {
    suspend operator fun invoke() {
        Log.i("GSFLOG", "startFtpServerAndWaitForCompletion device")
        sendData.startFtpServerAndWaitForCompletion(sendData.list2send)
    }
}
