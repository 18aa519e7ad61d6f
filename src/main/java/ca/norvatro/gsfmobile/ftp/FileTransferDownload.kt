/*
 * Holds a download's size and, once setDownloadCompleted reports it, its local path. The
 * completion callback runs at most once. If the download has already finished when the callback is
 * registered, it runs immediately. move renames the file and updates the path only when the rename
 * succeeds.
 */
package ca.norvatro.gsfmobile.ftp

import java.io.File

class FileTransferDownload(
    fileName: String,
    val fileSize: Long
) : FileTransfer(fileName) {

    var localFilePath: String? = null
        private set
    private var _downloadCompletedListener: (suspend (FileTransferDownload) -> Unit)? = null
    private var _isDownloadCompleted = false

    suspend fun setDownloadCompleted(localFilePath: String) {
        if (_isDownloadCompleted)
            return

        _isDownloadCompleted = true
        this.localFilePath = localFilePath
        _downloadCompletedListener?.invoke(this)
    }
    /**
     * Does nothing until a local path has been set.
     */
    fun move(targetPath: String) {
        if (localFilePath == null)
            return

        val movedFile = File(localFilePath!!)
        val dst = File(targetPath)
        if (movedFile.renameTo(dst))
            localFilePath = targetPath
    }

    suspend fun registerDownloadCompletedListener(listener: suspend (FileTransferDownload) -> Unit) {
        if (_isDownloadCompleted)
            listener(this)
        else
            _downloadCompletedListener = listener
    }
}
