/*
 * Declares a suspending lookup that returns a folder's FTPFile entries.
 */
package ca.norvatro.gsfmobile.handler.FtpActions.Get.Interface

import org.apache.commons.net.ftp.FTPFile

interface IGetFtpActions {
    suspend fun getFilesOnGsfFtpAsync(folder: String): Array<FTPFile>
}
