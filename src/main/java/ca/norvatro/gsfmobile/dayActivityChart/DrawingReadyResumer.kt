package ca.norvatro.gsfmobile.dayActivityChart

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Custom drawing ready action.
 */
internal class DrawingReadyResumer(
    private val continuation: CancellableContinuation<Unit>,
) : () -> Unit {

    /**
     * Calling this function resumes the coroutine, if it is still active.
     */
    override fun invoke() {
        // Resuming a continuation that was already resumed throws IllegalStateException. The
        // isActive check also skips the resume after cancellation.
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
