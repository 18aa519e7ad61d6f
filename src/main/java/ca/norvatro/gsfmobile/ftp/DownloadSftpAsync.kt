package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import torrinor.Sftp

suspend fun downloadSftpAsync(
        files: DownloadSftpFile,
        localPath: String,
        callback: (percent: Int) -> Boolean,
) {
    // The connection is opened here and exists only for this single download.
    SftpTransfer.connectAndUse(Sftp()) {
        downloadSftpAsyncBlock(this, files, localPath, callback)
    }
}
