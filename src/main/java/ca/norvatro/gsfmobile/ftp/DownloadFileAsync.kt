package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.Sftp
import java.nio.file.Paths
import kotlin.jvm.internal.Ref

suspend fun downloadFileAsync(
        ftpClient: Sftp,
        file: DownloadSftpFile,
        localPath: String,
        callback: (percent: Int) -> Boolean,
) {
    // An existing file at localPath is replaced, not appended to.
    ftpClient.overwrite = true
    val path = Paths.get(AppSettings.getInstance().ftpFolder, file.folder, file.file.fileName)

    ftpClient.remoteFile = path.toAbsolutePath().toString()
    // The size is read before the download starts because the listener needs it to compute
    // percentages.
    val size = ftpClient.fileAttributes.size.toDouble()
    // Starting at -1 makes sure the first event, even at 0%, reaches the callback.
    val lastPercent = Ref.IntRef().apply { element = -1 }

    ftpClient.addSftpEventListener(DownloadFileAsyncListener(size, lastPercent, callback))
    ftpClient.localFile = localPath
    ftpClient.download()
}
