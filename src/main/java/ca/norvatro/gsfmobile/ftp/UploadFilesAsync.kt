package ca.norvatro.gsfmobile.ftp

import torrinor.Sftp

suspend fun uploadFilesAsync(
    ftpSettings: String,
    files: List<String>,
    callback:(Int) -> Unit,
) {
    // All files upload over one connection opened with ftpSettings.
    SftpTransfer.connectAndUse(Sftp(), ftpSettings) { sftp->
        SftpTransfer.uploadFiles(sftp,files,callback)
    }
}
