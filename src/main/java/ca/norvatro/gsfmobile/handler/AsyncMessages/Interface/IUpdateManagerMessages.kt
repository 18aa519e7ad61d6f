package ca.norvatro.gsfmobile.handler.AsyncMessages.Interface

import android.content.Context
import android.icu.util.VersionInfo
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Contract for showing the gsflog update dialog and returning its Boolean answer.
 */
interface IUpdateManagerMessages {

    /**
     * Manage the result of the message dialog for updating gsflog
     *
     */

    suspend fun resultOfMessageDialogOfGsflogUpdates(
        fileVersion: VersionInfo,
        main: MainCoroutineDispatcher,
        context: Context
    ): Boolean
}
