package ca.norvatro.gsfmobile.ftp

import torrinor.DirEntryList
import torrinor.Sftp

suspend fun listFiles(sftp: Sftp): DirEntryList {
    try {
        // Callers see only FtpListFilesException, whatever the underlying failure.
        sftp.listDirectory()
        return sftp.dirList
    } catch (e: Exception) {
        throw FtpListFilesException()
    }
}
