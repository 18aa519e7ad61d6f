package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import torrinor.Sftp

suspend fun downloadSftpAsyncBlock(
        sftp: Sftp,
        files: DownloadSftpFile,
        localPath: String,
        callback: (percent: Int) -> Boolean,
) {
    // sftp must already be connected by the caller, as in downloadSftpAsync.
    downloadFileAsync(sftp, files, localPath, callback)
}
