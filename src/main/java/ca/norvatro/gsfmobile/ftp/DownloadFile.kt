package ca.norvatro.gsfmobile.ftp

import torrinor.Sftp

suspend fun downloadFile(localFilePath: String, remoteDirectory: String, remoteFileName: String) {
    // Each call opens its own Sftp client through SftpTransfer.connectAndUse, with
    // downloadFileBlock run inside.
    SftpTransfer.connectAndUse(Sftp()) {
        downloadFileBlock(localFilePath, remoteDirectory, remoteFileName)
    }
}
