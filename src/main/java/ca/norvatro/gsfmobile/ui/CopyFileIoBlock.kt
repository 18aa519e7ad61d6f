/*
 * Runs CopyFileWorker on the IO dispatcher, so the caller suspends while the copy happens off the
 * main thread.
 */
package ca.norvatro.gsfmobile.ui

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CopyFileIoBlock(private val uri: Uri, private val sendData: SendData) {
    suspend fun run(): Unit = withContext(Dispatchers.IO) {
        CopyFileWorker(uri, sendData).run()
    }
}
