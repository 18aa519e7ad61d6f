package ca.norvatro.gsfmobile.ftp

import torrinor.DirEntryList
import torrinor.Sftp

suspend fun listFilesInFolder(sftp: Sftp, folder: String): DirEntryList {
    try {
        // remotePath is still set to folder on sftp after this returns.
        sftp.remotePath = folder
        sftp.listDirectory()
        return sftp.dirList
    } catch (e: Exception) {
        // The message is printed because FtpListFilesException does not carry it.
        println("error: ${e.message}")
        e.toString()
        throw FtpListFilesException()
    }
}
