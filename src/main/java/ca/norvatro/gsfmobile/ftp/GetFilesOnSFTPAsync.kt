package ca.norvatro.gsfmobile.ftp

import torrinor.DirEntryList
import torrinor.Sftp

suspend fun getFilesOnSFTPAsync(
        ftpSettings: String,
): DirEntryList {
    // ftpSettings is passed to connectAndUse, and the block's listing becomes the return value.
    return SftpTransfer.connectAndUse(Sftp(), ftpSettings) {
        listFiles(this)
    }
}
