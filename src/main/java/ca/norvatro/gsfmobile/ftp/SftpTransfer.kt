/*
 * Moves files between the device and an SFTP server. Every public operation goes through
 * connectAndUse, which reads the connection settings (a settings text or the app settings), logs
 * on, points remotePath at the settings' folder, runs a block on the client, then logs off and
 * disposes it whatever the outcome, so each client serves one session. Inside a block the same
 * client carries state from step to step: remotePath, remoteFile and localFile are set before each
 * listDirectory, makeDirectory, upload or download, so later steps act relative to the path
 * earlier ones left. Transfer progress reaches the caller's callback through event listeners added
 * to the client.
 */
package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.Encryption
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.DirEntry
import torrinor.DirEntryList
import torrinor.Sftp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Paths
import kotlin.jvm.internal.Ref

class SftpTransfer {
    companion object {
        // UPLOADS //////////////////////////////////////////////////////////////////
        suspend fun uploadGSFMobileFilesAsync(
            ftpSettings: String?,
            files: List<String>,
            callback: (progress: Int) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                Sftp().connectAndUse(ftpSettings) {
                    // GSFMobile is made at the root first, because the user's folder below is
                    // created inside /GSFMobile and the upload then targets GSFMobile/<user>.
                    createFolderIfNotExists("", "GSFMobile", this)
                    // The portal user is lowercased both here and in the upload path so that both
                    // name the same folder, e.g. user "AbC" gives /GSFMobile/abc.
                    createFolderIfNotExists(
                        "/GSFMobile",
                        AppSettings.instance.portalUser.lowercase(),
                        this
                    )
                    uploadFiles(
                        files,
                        callback,
                        "GSFMobile/" + AppSettings.instance.portalUser.lowercase()
                    )
                }
            }
        }

        suspend fun uploadFilesAsync(
            ftpSettings: String?,
            files: List<String>,
            callback:(Int) -> Unit,
        ) {
            // No remoteFolder is passed, so the files land in the settings' folder where
            // connectAndUse left remotePath.
            SftpTransfer.connectAndUse(Sftp(), ftpSettings) { sftp->
                SftpTransfer.uploadFiles(sftp,files,callback)
            }
        }

        /**
         * Upload file to the GSFMobile folder
         */
        suspend fun  uploadGSFMobileDeviceFileAsync(
            ftpSettings: String,
            file:String,
            callback:(Int) -> Unit
        ) {
            // Only the GSFMobile folder is ensured; the upload path with its trailing slash gives
            // remotePath "/GSFMobile/".
            SftpTransfer.connectAndUse(Sftp(),ftpSettings) { sftp->
                SftpTransfer.createFolderIfNotExists("", "GSFMobile", sftp)
                SftpTransfer.uploadFiles(sftp,
                    listOf(file),
                    callback,
                    "GSFMobile/")
            }
        }

        suspend fun getFilesOnSFTPAsync(
                ftpSettings: String?,
        ): DirEntryList {
            // listFiles lists the current remotePath, which here is the folder named in the
            // settings.
            return SftpTransfer.connectAndUse(Sftp(), ftpSettings) {
                listFiles(this)
            }
        }

        suspend fun getFilesOnSftpAsync(folder:String):DirEntryList
        {
            try {
                // Null settings take the ftp values of AppSettings.
                return SftpTransfer.connectAndUse(Sftp(),null) { sftp->
                        sftp.remotePath = folder
                        sftp.listDirectory()
                        val dirList = sftp.dirList
                        return@connectAndUse dirList
                    }
            }
            catch (e:Exception)
            {
                // Any failure, a failed logon included, is reported as FtpCloudCredentialNotSet
                // when no portal user is set; otherwise it propagates unchanged.
                if(AppSettings.instance.portalUser=="")throw FtpCloudCredentialNotSet()
                throw e
            }
        }

        /**
         * Lists each folder in turn on one connection and joins the entries in the order of
         * folders; duplicates are kept and an empty list gives an empty result.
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
                        // A failed listing becomes FtpListFilesException, which the outer catch
                        // rethrows unless the portal user is empty.
                        throw FtpListFilesException()
                    }
               }}
            catch (e:Exception)
            {
                if(AppSettings.instance.portalUser=="")throw FtpCloudCredentialNotSet()
                throw e
            }
        }

        /**
         * Lists whatever remotePath the client currently has; any failure is rethrown as
         * FtpListFilesException.
         */
        suspend fun listFiles(sftp: Sftp): DirEntryList {
            try {
                sftp.listDirectory()
                return sftp.dirList
            } catch (e: Exception) {
                throw FtpListFilesException()
            }
        }

        suspend fun listFilesInFolder(sftp: Sftp, folder: String): DirEntryList {
            try {
                // remotePath stays on folder afterwards, so later calls on the same client work
                // relative to it.
                sftp.remotePath = folder
                sftp.listDirectory()
                return sftp.dirList
            } catch (e: Exception) {
                println("error: ${e.message}")
                e.toString()
                throw FtpListFilesException()
            }
        }

        suspend fun downloadFile(localFilePath: String, remoteDirectory: String, remoteFileName: String) {
            // No settings text is passed, so the connection comes from AppSettings.
            SftpTransfer.connectAndUse(Sftp()) {
                downloadFileBlock(localFilePath, remoteDirectory, remoteFileName)
            }
        }

        /**
         * ftpClient must already be logged on, since the remote file's size is read before the
         * transfer starts.
         */
        suspend fun downloadFileAsync(
                ftpClient: Sftp,
                file: DownloadSftpFile,
                localPath: String,
                callback: (percent: Int) -> Boolean,
        ) {
            ftpClient.isOverwrite = true
            // The remote path joins the app's ftp folder, file.folder and the file's name, e.g.
            // "out", "jobs", "a.csv" gives out/jobs/a.csv, then made absolute.
            val path = Paths.get(AppSettings.getInstance().ftpFolder, file.folder, file.file.fileName)

            ftpClient.remoteFile = path.toAbsolutePath().toString()
            val size = ftpClient.fileAttributes.size.toDouble()
            // lastPercent starts at -1, below any percentage, and is handed to the listener
            // together with the total size taken before the download.
            val lastPercent = Ref.IntRef().apply { element = -1 }

            ftpClient.addSftpEventListener(DownloadFileAsyncListener(size, lastPercent, callback))
            ftpClient.localFile = localPath
            ftpClient.download()
        }

        suspend fun downloadSftpAsync(
                files: DownloadSftpFile,
                localPath: String,
                callback: (percent: Int) -> Boolean,
        ) {
            // The client is logged on with the AppSettings connection before downloadFileAsync
            // reads its file attributes.
            SftpTransfer.connectAndUse(Sftp()) {
                downloadSftpAsyncBlock(this, files, localPath, callback)
            }
        }

        suspend fun downloadSftpAsyncBlock(
                sftp: Sftp,
                files: DownloadSftpFile,
                localPath: String,
                callback: (percent: Int) -> Boolean,
        ) {
            downloadFileAsync(sftp, files, localPath, callback)
        }

        // CONNECTION ///////////////////////////////////////////////////////////////

        /**
         * Logs on with the connection settings, runs block on the connected client (as receiver
         * and as argument) and logs off whatever the outcome. ftpSettings is a settings text as
         * written in a .pwd file (address, port, user, encoded password, folder, client name, one
         * per line); null takes the ftp* settings of AppSettings. The remote path starts at the
         * settings' folder.
         */
        suspend fun <T> connectAndUse(
            sftp: Sftp,
            ftpSettings: String? = null,
            block: suspend Sftp.(Sftp) -> T
        ): T = withContext(Dispatchers.IO) {
            // The settings are parsed before the try, so a malformed settings text throws before
            // any logon is tried.
            val settings = readFtpSettings(ftpSettings)
            try {
                sftp.sshUser = settings.user
                sftp.sshPassword = settings.password
                sftp.SSHLogon(settings.address, settings.port)
                // Set after logon so every block starts in the settings' folder.
                sftp.remotePath = settings.folder
                sftp.block(sftp)
            } finally {
                // The inner finally disposes the client even when SSHLogoff throws; the
                // isConnected check skips logoff when SSHLogon failed.
                try {
                    if (sftp.isConnected) sftp.SSHLogoff()
                } finally {
                    sftp.dispose()
                }
            }
        }

        /**
         * The extension compiles to the same JVM signature as the function above (Sftp as first
         * parameter), so it needs its own JVM name.
         */
        @JvmName("connectAndUseOn")
        suspend fun <T> Sftp.connectAndUse(
            ftpSettings: String?,
            block: suspend Sftp.(Sftp) -> T
        ): T = connectAndUse(this, ftpSettings, block)

        /**
         * password is held already decoded, ready for sshPassword.
         */
        private class FtpSettings(
            val address: String,
            val port: Int,
            val user: String,
            val password: String,
            val folder: String
        )

        private fun readFtpSettings(ftpSettings: String?): FtpSettings {
            if (ftpSettings == null) {
                val appSettings = AppSettings.instance
                return FtpSettings(
                    appSettings.ftpAddress,
                    appSettings.ftpPort,
                    appSettings.ftpUser,
                    appSettings.ftpPassword,
                    appSettings.ftpFolder
                )
            }
            // Same layout and line endings as LoadPwd.importFtpConfig reads.
            var elements = ftpSettings.split("\r\n")
            // A text without CRLF splits into one element, so it is split again on LF, e.g.
            // "host\n22\nuser\npw" gives four lines.
            if (elements.size <= 1) {
                elements = ftpSettings.split("\n")
            }
            // At least four lines are needed; a missing fifth line gives an empty folder, and a
            // non-numeric port line throws NumberFormatException.
            return FtpSettings(
                elements[0],
                elements[1].toInt(),
                elements[2],
                Encryption.decodeString(elements[3]),
                elements.getOrElse(4) { "" }
            )
        }

        // FOLDERS AND FILES ////////////////////////////////////////////////////////

        /**
         * Creates folderName inside path unless a folder of that name is already listed there. An
         * empty path is the server's root. remotePath is left on path.
         */
        fun createFolderIfNotExists(path: String, folderName: String, sftp: Sftp) {
            sftp.remotePath = path.ifEmpty { "/" }
            sftp.listDirectory()
            // Only a directory with exactly this name counts, compared case-sensitively; a plain
            // file of that name does not stop makeDirectory.
            if (sftp.dirList.none { it.isDir && it.fileName == folderName }) {
                // The folder is created relative to path, where remotePath was just set.
                sftp.makeDirectory(folderName)
            }
        }

        /**
         * Uploads every file under its own name, replacing what is there. A non-empty remoteFolder
         * is taken from the server's root; otherwise the files go into the current remotePath.
         * callback gets the overall percentage of all files together, each time it rises.
         */
        fun uploadFiles(
            sftp: Sftp,
            files: List<String>,
            callback: (Int) -> Unit,
            remoteFolder: String = ""
        ) {
            if (remoteFolder.isNotEmpty()) {
                // remoteFolder is taken from the root, e.g. "GSFMobile/abc" gives
                // "/GSFMobile/abc".
                sftp.remotePath = "/" + remoteFolder
            }
            // File.length gives 0 for a missing local file, so such a file adds nothing to the
            // total.
            val totalSize = files.sumOf { File(it).length() }
            val listener = UploadProgressListener(
                mutableMapOf(),
                Ref.LongRef(),
                totalSize,
                Ref.IntRef(),
                callback
            )
            sftp.addSftpEventListener(listener)
            try {
                sftp.isOverwrite = true
                for (file in files) {
                    sftp.localFile = file
                    // Only the base name is used, e.g. "/sdcard/a/log.txt" uploads as "log.txt";
                    // two local files with the same name write to the same remote file.
                    sftp.remoteFile = File(file).name
                    sftp.upload()
                }
            } finally {
                // Removing the listener in finally keeps a reused client from reporting later
                // transfers to this callback.
                sftp.removeSftpEventListener(listener)
            }
        }

        @JvmName("uploadFilesOn")
        fun Sftp.uploadFiles(
            files: List<String>,
            callback: (Int) -> Unit,
            remoteFolder: String = ""
        ) = uploadFiles(this, files, callback, remoteFolder)

        /**
         * Downloads remoteDirectory/remoteFileName to localFilePath, replacing a file already
         * there. A missing remote file raises TorriNorException with "FileNotFound" in its
         * message, and leaves the local file untouched.
         */
        fun Sftp.downloadFileBlock(localFilePath: String, remoteDirectory: String, remoteFileName: String) {
            isOverwrite = true
            remotePath = remoteDirectory
            remoteFile = remoteFileName
            localFile = localFilePath
            download()
        }
    }
}
