package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.Sftp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SftpTransfer {
    companion object {
        // UPLOADS //////////////////////////////////////////////////////////////////
        suspend fun uploadGSFMobileFilesAsync(
            ftpSettings: String,
            files: List<String>,
            callback: (progress: Int) -> Unit
        ) {
            // Runs on the IO dispatcher so the connection and upload do not block the calling
            // thread.
            withContext(Dispatchers.IO) {
                Sftp().connectAndUse(ftpSettings) {
                    createFolderIfNotExists("", "GSFMobile", this)
                    // The user folder sits under GSFMobile, so it is created second. Its
                    // lowercased name must match the upload path below.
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
    }
}
