/*
 * Tracks one transfer's progress, failure and completion, and reports each change through a single
 * progress callback on the main dispatcher. setProgress and setIsIndeterminate notify only when
 * the value actually changes. setException stores the error, notifies, then calls setCompleted.
 * setCompleted sets IsCompleted under the object lock and fires the completion listener.
 * waitForCompletion suspends until that happens, or resumes at once if the transfer is already
 * complete.
 */
package ca.norvatro.gsfmobile.ftp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

abstract class FileTransfer(val fileName: String) {

    val MaxProgress = 100
    var IsIndeterminate = false
    var CurrentProgressPercent = 0

    var Exception: Throwable? = null
    var IsCompleted = false

    suspend fun setProgress(percent: Int) {
        if (CurrentProgressPercent != percent) {
            CurrentProgressPercent = percent
            withContext(Dispatchers.Main) { onProgressChanged() }
        }
    }
    suspend fun setIsIndeterminate(isIndeterminate: Boolean) {
        if (IsIndeterminate != isIndeterminate) {
            IsIndeterminate = isIndeterminate
            withContext(Dispatchers.Main) { onProgressChanged() }
        }
    }

    private var _completionListener: (() -> Unit)? = null
    suspend fun setCompleted() {
        if (IsCompleted)
            return

        // The flag and the listener are handled under the same lock as registerCompletionListener,
        // so a waiter either finds IsCompleted true or is resumed here; the listener runs on the
        // caller's thread, not Main.
        synchronized(this) {
            IsCompleted = true
            _completionListener?.invoke()
        }
        // Notify progress listeners on the main thread
        withContext(Dispatchers.Main) { onProgressChanged() }
    }
    suspend fun setException(exception: Throwable) {
        Exception = exception
        // Notify progress listeners on the main thread
        withContext(Dispatchers.Main) { onProgressChanged() }
        // Signal task completion
        setCompleted()
    }

    private var _progressChangedListener: (() -> Unit)? = null
    /**
     * Only one listener is held; registering again replaces the previous one.
     */
    fun registerProgressChangedListener(listener: () -> Unit) { _progressChangedListener = listener }
    private fun onProgressChanged() { _progressChangedListener?.invoke() }

    private fun registerCompletionListener(listener: () -> Unit) {
        synchronized(this) {
            if (IsCompleted)
                listener()
            else
                _completionListener = listener
        }
    }
    suspend fun waitForCompletion() = suspendCancellableCoroutine {
        registerCompletionListener { it.resume(Unit) }
    }
}
