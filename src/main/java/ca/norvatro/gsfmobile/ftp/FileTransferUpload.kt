/*
 * Names the transfer after the last segment of LocalFilePath; for example, "/data/a/report.csv"
 * gives "report.csv". setFileReady shows full, determinate progress and then releases
 * waitForFileReady, which resumes at once if the file was already ready.
 */
package ca.norvatro.gsfmobile.ftp

import java.io.File

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class FileTransferUpload(
    val LocalFilePath: String
) : FileTransfer(File(LocalFilePath).name) {

    private var _isFileReady: Boolean = false
    private var _fileReadyListener: (() -> Unit)? = null

    suspend fun setFileReady() {
        if (_isFileReady)
            return

        setIsIndeterminate(false)
        setProgress(100)
        _isFileReady = true
        _fileReadyListener?.invoke()
    }

    private fun registerFileReadyListener(listener: () -> Unit) {
        if (_isFileReady)
            listener()
        else
            _fileReadyListener = listener
    }
    suspend fun waitForFileReady() = suspendCancellableCoroutine {
        registerFileReadyListener { it.resume(Unit) }
    }
}
