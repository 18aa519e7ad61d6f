/*
 * Builds the dialog from its title, message and labels, and reports the user's choice through
 * positiveAction. showAsync turns that callback into a suspending result by running show on the
 * main thread.
 */
package ca.norvatro.gsfmobile.log

import android.content.Context
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface.IMessageDialogActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * A message shown in a dialog with a positive button and an optional negative one. The listener
 * gets true for the positive button and false for the negative one or a cancel.
 */
class MessageDialog {
    companion object : IMessageDialogActions {
        override fun show(
            context: Context,
            message: String,
            title: String,
            positiveLabel: String,
            negativeLabel: String?,
            positiveAction: ((Boolean) -> Unit)?
        ) {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel) { _, _ -> positiveAction?.invoke(true) }
                .setOnCancelListener { positiveAction?.invoke(false) }
            // With no negative label, the user can only accept the dialog or cancel it.
            if (negativeLabel != null) {
                builder.setNegativeButton(negativeLabel) { _, _ -> positiveAction?.invoke(false) }
            }
            builder.show()
        }

        override suspend fun showAsync(
            context: Context,
            message: String,
            title: String,
            positiveLabel: String,
            negativeLabel: String?
        ): Boolean = withContext(Dispatchers.Main) {
            // The coroutine waits until a button is pressed or the dialog is cancelled. The
            // isActive check means a choice that arrives after the caller's coroutine was
            // cancelled is ignored, and the dialog stays open until the user closes it.
            suspendCancellableCoroutine { continuation ->
                show(context, message, title, positiveLabel, negativeLabel) { result ->
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        }
    }
}
