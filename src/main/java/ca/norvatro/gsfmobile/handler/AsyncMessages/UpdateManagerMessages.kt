/*
 * Shows the update-available dialog for a given gsflog file version and suspends until the dialog
 * answers, then returns its Boolean to the caller. The work switches to Dispatchers.Main, builds
 * the message, title and button labels from string resources, and hands them to
 * MessageDialog.showAsync.
 */
package ca.norvatro.gsfmobile.handler.AsyncMessages

import android.content.Context
import android.icu.util.VersionInfo
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.AsyncMessages.Abstraction.AUpdateManagerMessages
import ca.norvatro.gsfmobile.log.MessageDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.withContext

class UpdateManagerMessages : AUpdateManagerMessages() {

    override suspend fun resultOfMessageDialogOfGsflogUpdates(fileVersion: VersionInfo, main: MainCoroutineDispatcher, context: Context): Boolean =
        withContext(Dispatchers.Main) {
            val gsfString = "${fileVersion.major}.${fileVersion.minor}.${fileVersion.milli}"
            val msg = context.getString(R.string.update_available, gsfString)
            val title = context.getString(R.string.update)
            val positiveButton = context.getString(R.string.update_action)
            val negativeButton = context.getString(R.string.cancel)
            // The Boolean from showAsync becomes the result of withContext, and so of this method.
            MessageDialog.showAsync(
                context,
                msg,
                title,
                positiveButton,
                negativeButton
            )
        }

}
