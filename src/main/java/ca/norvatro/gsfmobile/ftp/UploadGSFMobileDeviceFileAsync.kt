package ca.norvatro.gsfmobile.ftp

import torrinor.Sftp

/**
 * Upload file to the GSFMobile folder
 */
suspend fun  uploadGSFMobileDeviceFileAsync(
    ftpSettings: String,
    file:String,
    callback:(Int) -> Unit
) {
    SftpTransfer.connectAndUse(Sftp(),ftpSettings) { sftp->
        SftpTransfer.createFolderIfNotExists("", "GSFMobile", sftp)
        SftpTransfer.uploadFiles(sftp,
            listOf(file),
            callback,
            "GSFMobile/")
    }
}
