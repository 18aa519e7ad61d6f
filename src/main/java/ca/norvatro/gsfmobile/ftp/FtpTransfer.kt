package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.dataClass.DownloadFtpFile
import ca.norvatro.gsfmobile.handler.FtpActions.Get.Interface.IGetFtpActions
import ca.norvatro.gsfmobile.settings.AppSettings
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply

/**
 * FTP client of the app. It talks to two kinds of servers: the GSF FTP server (updates), whose
 * address and account come from the ftp settings, and the FTP server of another device reached
 * over Wi-Fi Direct, which listens on [DEVICE_FTP_PORT].
 */
object FtpTransfer : IGetFtpActions {
    private const val DEVICE_FTP_PORT = 2121
    private const val DEVICE_FTP_USER = "GSF"
    private const val DEVICE_FTP_PASSWORD = "GSF"
    // Tells the device's server that every file was taken
    private const val TRANSFER_COMPLETED_COMMAND = "GSF"
    private const val CONNECT_TIMEOUT = 10000
    private const val BUFFER_SIZE = 64 * 1024

    // <editor-fold desc="GSF FTP server">
    override suspend fun getFilesOnGsfFtpAsync(folder: String): Array<FTPFile> = withContext(Dispatchers.IO) {
        useGsfFtp { client ->
            changeFolder(client, folder)
            listFiles(client)
        }
    }

    /**
     * Downloads [ftpFile] of [folder] to [localPath]. [progress] gets the bytes received and the
     * file size, on the main thread.
     */
    suspend fun downloadFileOnGsfFtpAsync(
        folder: String,
        ftpFile: FTPFile,
        localPath: String,
        progress: (progressSize: Int, totalSize: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        useGsfFtp { client ->
            changeFolder(client, folder)
            retrieveFile(client, ftpFile.name, ftpFile.size, localPath) { done, total ->
                withContext(Dispatchers.Main) { progress(done.toInt(), total.toInt()) }
            }
        }
    }

    private suspend fun <T> useGsfFtp(block: suspend (FTPClient) -> T): T {
        val settings = AppSettings.instance
        if (settings.ftpAddress.isBlank())
            throw FtpCloudCredentialNotSet()

        val client = connect(settings.ftpAddress, settings.ftpPort, settings.ftpUser, settings.ftpPassword, settings.ftpActiveMode)
        try {
            return block(client)
        } finally {
            close(client)
        }
    }
    // </editor-fold>

    // <editor-fold desc="Device FTP server">
    /**
     * Downloads every file served by the device at [ipAddress] into [localPath]. Each file is
     * emitted to [collector] before its download starts, so the collector can register for its
     * completion. Files already downloaded with the same size are skipped.
     */
    suspend fun downloadFilesWithFlow(
        ipAddress: String,
        localPath: String,
        collector: FlowCollector<FileTransferDownload>
    ) {
        // Only the network work moves to the IO dispatcher; emit stays in the collector's context.
        val client = withContext(Dispatchers.IO) {
            connect(ipAddress, DEVICE_FTP_PORT, DEVICE_FTP_USER, DEVICE_FTP_PASSWORD, false)
        }
        try {
            val files = withContext(Dispatchers.IO) { listFiles(client) }
                .filter { it.isFile }
                .map { DownloadFtpFile(it, "/", !TransferManager.hasFileAlreadyBeenDownloaded(it.name, it.size)) }

            for (file in files.filter { it.checked }) {
                val transfer = FileTransferDownload(file.file.name, file.file.size)
                collector.emit(transfer)

                val localDir = Paths.get(localPath).toAbsolutePath().normalize()
                val localFile = localDir.resolve(file.file.name).normalize()
                val localFilePath = localFile.toString()
                try {
                    if (localFile.parent != localDir)
                        throw IOException("Invalid file name: ${file.file.name}")
                    withContext(Dispatchers.IO) {
                        retrieveFile(client, file.file.name, file.file.size, localFilePath) { done, total ->
                            if (total > 0)
                                transfer.setProgress((done * 100 / total).toInt())
                        }
                    }
                } catch (e: Exception) {
                    transfer.setException(e)
                    throw e
                }
                transfer.setDownloadCompleted(localFilePath)
            }
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { close(client) }
        }
    }

    /**
     * Sends the transfer completed command to the device at [ipAddress]. Its server ends the
     * transfer when this session disconnects.
     */
    suspend fun sendTransferCompletedCommand(ipAddress: String) = withContext(Dispatchers.IO) {
        val client = connect(ipAddress, DEVICE_FTP_PORT, DEVICE_FTP_USER, DEVICE_FTP_PASSWORD, false)
        try {
            client.sendCommand(TRANSFER_COMPLETED_COMMAND)
        } finally {
            close(client)
        }
    }
    // </editor-fold>

    // <editor-fold desc="FTP client">
    private fun connect(address: String, port: Int, user: String, password: String, activeMode: Boolean): FTPClient {
        val client = FTPClient()
        client.connectTimeout = CONNECT_TIMEOUT
        try {
            client.connect(address, port)
            if (!FTPReply.isPositiveCompletion(client.replyCode))
                throw IOException("FTP server refused the connection: ${client.replyString}")
        } catch (e: IOException) {
            close(client)
            throw FtpConnectionException()
        }

        try {
            if (!client.login(user, password)) {
                close(client)
                throw FtpLoginException()
            }
            client.setFileType(FTP.BINARY_FILE_TYPE)
            if (activeMode)
                client.enterLocalActiveMode()
            else
                client.enterLocalPassiveMode()
        } catch (e: IOException) {
            close(client)
            throw FtpConnectionException()
        }
        return client
    }

    private fun changeFolder(client: FTPClient, folder: String) {
        try {
            if (!client.changeWorkingDirectory(folder))
                throw FtpFolderException()
        } catch (e: IOException) {
            throw FtpFolderException()
        }
    }

    private fun listFiles(client: FTPClient): Array<FTPFile> {
        try {
            return client.listFiles()
        } catch (e: IOException) {
            throw FtpListFilesException()
        }
    }

    /**
     * Copies [remoteName] of the current folder to [localFilePath], replacing any file there.
     * [progress] is called each time the received percentage changes.
     */
    private suspend fun retrieveFile(
        client: FTPClient,
        remoteName: String,
        size: Long,
        localFilePath: String,
        progress: suspend (done: Long, total: Long) -> Unit
    ) {
        val input = client.retrieveFileStream(remoteName)
            ?: throw FileNotFoundException("$remoteName: ${client.replyString}")

        var done = 0L
        var lastPercent = -1L
        input.use {
            FileOutputStream(File(localFilePath)).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                var length = input.read(buffer)
                while (length >= 0) {
                    output.write(buffer, 0, length)
                    done += length
                    val percent = if (size > 0) done * 100 / size else 100L
                    if (percent != lastPercent) {
                        lastPercent = percent
                        progress(done, size)
                    }
                    length = input.read(buffer)
                }
            }
        }

        if (!client.completePendingCommand())
            throw IOException("Download of $remoteName failed: ${client.replyString}")
    }

    private fun close(client: FTPClient) {
        if (!client.isConnected)
            return

        try {
            client.logout()
        } catch (_: IOException) {
        }
        try {
            client.disconnect()
        } catch (_: IOException) {
        }
    }
    // </editor-fold>
}
