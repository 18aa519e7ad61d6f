/*
 * Moves FTP connection settings between AppSettings and a six-line text form: address, port, user,
 * encoded password, folder and client name. importFtpConfig parses the text passed to the
 * constructor, stores each value and shows a toast naming the client. createPwdFile writes the
 * current settings back in that layout. Both methods report any exception through an
 * ExceptionManager dialog.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.widget.Toast
import ca.norvatro.gsfmobile.Encryption
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.LogManager
import java.io.File
import java.nio.file.Paths
import java.util.logging.Level

class LoadPwd(val context: Context, val data: String) {
    fun importFtpConfig() {
        try {
            // CRLF is tried first, and LF is used if CRLF splitting leaves only one element.
            var elements = data.split("\r\n")
            if (elements.size <= 1) {
                elements = data.split("\n")
            }
            // Single-line input is logged and replaced by an empty list, so elements[0] throws and
            // the catch shows the invalid-format dialog.
            if (elements.size <= 1) {
                LogManager.logMessage(data, Level.WARNING)
                elements = listOf()
            }

            val ftpAddress = elements[0]
            // A non-numeric port throws NumberFormatException, and fewer than six lines throws an
            // index error; both land in the catch.
            val ftpPort = elements[1].toInt()
            val ftpUser = elements[2]
            // The password is decoded here and stored decoded in settings.
            val ftpPassword = Encryption.decodeString(elements[3])
            val ftpFolder = elements[4]
            // Lines after the sixth are ignored.
            val cltName = elements[5]

            // All parsing finishes before any assignment, so bad input leaves every setting
            // unchanged.
            AppSettings.instance.ftpAddress = ftpAddress
            AppSettings.instance.ftpPort = ftpPort
            AppSettings.instance.ftpUser = ftpUser
            AppSettings.instance.ftpPassword = ftpPassword
            AppSettings.instance.ftpFolder = ftpFolder
            AppSettings.instance.clientNameFtp = cltName

            Toast.makeText(
                context,
                "${context.getString(R.string.imported_config)}\n" +
                        cltName, Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            ExceptionManager.showMessageDialogAndLogException(
                context,
                context.getString(R.string.ftp_config_file_format_invalid),
                e, context.getString(R.string.settings)
            )
        }
    }

    /**
     * Writes the six settings to "<clientNameFtp>.pwd", one per line, in the same order and
     * with the password encoded as importFtpConfig reads them.
     */
    fun createPwdFile() {
        try {
            val filePath = Paths.get(
                StorageManager.storagePath,
                AppSettings.instance.clientNameFtp + ".pwd"
            )
            val fileAbsolutePath: String = filePath.toAbsolutePath().toString()
            // No newline follows the client name, so splitting this text gives exactly six
            // elements on import. writeText replaces any existing file.
            File(fileAbsolutePath).writeText(
                "${AppSettings.instance.ftpAddress}\n" +
                        "${AppSettings.instance.ftpPort}\n" +
                        "${AppSettings.instance.ftpUser}\n" +
                        "${Encryption.encodeString(AppSettings.instance.ftpPassword)}\n" +
                        "${AppSettings.instance.ftpFolder}\n" +
                        "${AppSettings.instance.clientNameFtp}"
            )
        } catch (e: Exception) {
            // The exception's own message is shown when it has one, otherwise the generic format
            // message.
            ExceptionManager.showMessageDialogAndLogException(
                context, e.message ?: context.getString(
                    R.string.ftp_config_file_format_invalid
                ), e, context.getString(
                    R.string.settings
                )
            )
        }
    }
}
