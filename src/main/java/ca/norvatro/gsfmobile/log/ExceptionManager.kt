package ca.norvatro.gsfmobile.log

import android.content.Context
import ca.norvatro.gsfmobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Logs the exceptions of the application and shows them to the user.
 */
class ExceptionManager {
    companion object {
        /**
         * Logs every exception that no code caught before the process ends.
         */
        fun initialize() {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                logException("Uncaught exception in ${thread.name}", e)
                previous?.uncaughtException(thread, e)
            }
        }

        fun logException(e: Throwable) {
            logException(e.javaClass.simpleName, e)
        }

        fun logException(message: String, e: Throwable) {
            LogManager.logException(message, e)
        }

        /**
         * Logs the exception and shows the message, or the exception's own when the message is
         * empty, under the title.
         */
        fun showMessageDialogAndLogException(context: Context, message: String, e: Throwable, title: String) {
            logException(message.ifEmpty { title }, e)
            MessageDialog.show(context, message.ifEmpty { e.message ?: e.toString() }, title)
        }

        /**
         * Launches the block in the scope. An exception it throws is logged and shown, except a
         * cancellation, which ends the block silently.
         */
        fun launchWithExceptionHandling(scope: CoroutineScope, context: Context, block: suspend CoroutineScope.() -> Unit): Job =
            scope.launch {
                try {
                    block()
                } catch (e: Exception) {
                    if (e !is CancellationException) {
                        showMessageDialogAndLogException(context, "", e, context.getString(R.string.error))
                    }
                }
            }

        @JvmName("launchInScopeWithExceptionHandling")
        fun CoroutineScope.launchWithExceptionHandling(context: Context, block: suspend CoroutineScope.() -> Unit): Job =
            launchWithExceptionHandling(this, context, block)
    }
}
