/*
 * Shows a long toast with the wrong-path message, using sendData as the context. It must run on
 * the main thread.
 */
package ca.norvatro.gsfmobile.ui

import android.widget.Toast

import ca.norvatro.gsfmobile.R

internal class WrongPathToast(private val sendData: SendData) {
    fun run() {
        Toast.makeText(
            sendData,
            sendData.getString(R.string.wrong_path_file), Toast.LENGTH_LONG
        ).show()
    }
}
