package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.DirEntryList
import torrinor.Sftp

suspend fun getFilesOnSftpAsync(folder:String):DirEntryList
{
    try {
        return SftpTransfer.connectAndUse(Sftp(),null) { sftp->
                sftp.remotePath = folder
                sftp.listDirectory()
                val dirList = sftp.dirList
                return@connectAndUse dirList
            }
    }
    catch (e:Exception)
    {
        // Any failure is rethrown as a missing-credential error when the portal user is empty;
        // otherwise it is rethrown unchanged.
        if(AppSettings.instance.portalUser=="")throw FtpCloudCredentialNotSet()
        throw e
    }
}
