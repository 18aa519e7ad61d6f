package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.DirEntry
import torrinor.Sftp

/**
 * Lists every folder over one connection and joins the entries in the order the folders are given.
 */
suspend fun getFilesOnSftpAsync(folders:List<String>):List<DirEntry>
{
    try {
        return SftpTransfer.connectAndUse(Sftp(),null) { sftp->
            try {
                val folderTemp = ArrayList<DirEntry>()
                for (folder in folders) {
                    sftp.remotePath = folder
                    sftp.listDirectory()
                    val dirList = sftp.dirList
                    folderTemp.addAll(dirList)
                }
                return@connectAndUse folderTemp
            }
            catch (e:Exception)
            {
                println("error: ${e.message}")
                e.toString()
                // A listing failure in any folder becomes FtpListFilesException. The outer catch
                // then swaps it for the credential error only when the portal user is empty.
                throw FtpListFilesException()
            }
       }}
    catch (e:Exception)
    {
        if(AppSettings.instance.portalUser=="")throw FtpCloudCredentialNotSet()
        throw e
    }
}
