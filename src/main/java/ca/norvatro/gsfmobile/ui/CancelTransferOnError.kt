/*
 * Turns an error message into cancellation of the waiting coroutine, wrapping the text in an
 * Exception.
 */
package ca.norvatro.gsfmobile.ui

import kotlinx.coroutines.CancellableContinuation

class CancelTransferOnError(private val continuation: CancellableContinuation<Unit>) :
    (String) -> Any {
    override fun invoke(e: String): Any = continuation.cancel(Exception(e))
}
