/*
 * Forwards requests for the FTPFile listing of a folder to one swappable IGetFtpActions
 * implementation, FtpTransfer at first, which setNewInstance replaces for every later caller.
 */
package ca.norvatro.gsfmobile.handler.FtpActions.Get.Controller

import ca.norvatro.gsfmobile.ftp.FtpTransfer
import ca.norvatro.gsfmobile.handler.FtpActions.Get.Interface.IGetFtpActions
import org.apache.commons.net.ftp.FTPFile

class GetFilesController {
    companion object : IGetFtpActions {
        private var instance: IGetFtpActions = FtpTransfer

        fun setNewInstance(pointer: IGetFtpActions) {
            this.instance = pointer
        }

        override suspend fun getFilesOnGsfFtpAsync(folder: String): Array<FTPFile> {
            return instance.getFilesOnGsfFtpAsync(folder)
        }
    }
}
