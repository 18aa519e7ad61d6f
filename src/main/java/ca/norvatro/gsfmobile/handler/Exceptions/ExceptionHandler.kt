/*
 * Runs a suspending block and turns any Exception it throws into a message dialog, so callers
 * don't need their own try/catch. Known cloud-portal and FTP failures each show a fixed localized
 * message. ApplicationException shows its own text. FtpConnectionException and any other
 * unexpected Exception also go through ExceptionManager, which logs them as well as showing the
 * dialog. Coroutine cancellation is dropped silently, and no caught exception is rethrown, so the
 * call returns normally after a failure.
 */
package ca.norvatro.gsfmobile.handler.Exceptions

import android.content.Context
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.ftp.FtpAllFilesAlreadyDownloadedException
import ca.norvatro.gsfmobile.ftp.FtpCloudCredentialNotSet
import ca.norvatro.gsfmobile.ftp.FtpConnectionException
import ca.norvatro.gsfmobile.ftp.FtpFolderException
import ca.norvatro.gsfmobile.ftp.FtpListFilesException
import ca.norvatro.gsfmobile.ftp.FtpLoginException
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface.IMessageDialogActions
import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

class ExceptionHandler {
    companion object {
        /**
         * Only Exception subtypes are caught, so an Error thrown by the block still reaches the
         * caller.
         */
        suspend fun executeWithExceptionHandling(
            title: String,
            ctx: Context,
            block: suspend () -> Unit
        ) {
            // Catch clauses are tried top to bottom and only the first match runs. A new, more
            // specific exception type must be placed above the final Exception clause, or that
            // clause will handle it.
            try {
                block()
            } catch (e: CloudConnectionAndDownload.UserForbiddenException) {
                MessageDialog.show(ctx, ctx.getString(R.string.l_usager_s_n_a_pas_les_droits_n_cessaires_sur_le_portail_gsf), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: CloudConnectionAndDownload.InvalidCredentialsException) {
                MessageDialog.show(ctx, ctx.getString(R.string.invalid_credentials), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: CloudConnectionAndDownload.UnableToConnectException) {
                MessageDialog.show(ctx, ctx.getString(R.string.impossible_de_se_connecter_au_portail_gsf), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: FtpConnectionException) {
                // Unlike the sibling FTP branches, this one also records the exception itself
                // rather than only showing text.
                ExceptionManager.showMessageDialogAndLogException(ctx, ctx.getString(R.string.ftp_unable_connect), e, ctx.getString(R.string.ftp_transfer))
            } catch (e: FtpLoginException) {
                // This is the only branch that uses the caller's title. The others use fixed
                // titles.
                MessageDialog.show(ctx, ctx.getString(R.string.ftp_unable_login), title, ctx.getString(R.string.close))
            } catch (e: FtpFolderException) {
                MessageDialog.show(ctx, ctx.getString(R.string.ftp_unable_find_folder), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: FtpListFilesException) {
                MessageDialog.show(ctx, ctx.getString(R.string.ftp_unable_list_files), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: ApplicationException) {
                // The dialog shows the exception's own message instead of a resource string.
                MessageDialog.show(ctx, e.message!!, ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: FileNotFoundException) {
                MessageDialog.show(ctx, ctx.getString(R.string.file_not_found), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            } catch (e: FtpCloudCredentialNotSet) {
                // Here the unable-to-connect string is the dialog title, and the
                // missing-configuration text is the body.
                MessageDialog.show(ctx, ctx.getString(R.string.ftp_no_config), ctx.getString(R.string.ftp_unable_connect), ctx.getString(R.string.close))
            } catch (e: FtpAllFilesAlreadyDownloadedException) {
                MessageDialog.show(ctx, ctx.getString(R.string.all_files_selected_are_already_downloaded), ctx.getString(R.string.cancel_operation), ctx.getString(R.string.close))
            } catch (e: Exception) {
                // This catch-all sits last, so it only sees exceptions no earlier clause matched.
                if (e !is CancellationException) { // Cancellation is not reported
                    ExceptionManager.showMessageDialogAndLogException(ctx, ctx.getString(R.string.transfer_error), e, ctx.getString(R.string.ftp_transfer))
                }
            }
        }
    }
}
