/*
 * Offers the update-dialog call as a static-style entry point. The companion object implements
 * IUpdateManagerMessages itself and forwards each call to a replaceable instance. Callers can
 * therefore go through AUpdateManagerMessages directly while the implementation behind it is
 * swapped.
 */
package ca.norvatro.gsfmobile.handler.AsyncMessages.Abstraction

import android.content.Context
import android.icu.util.VersionInfo
import ca.norvatro.gsfmobile.handler.AsyncMessages.Interface.IUpdateManagerMessages
import ca.norvatro.gsfmobile.handler.AsyncMessages.UpdateManagerMessages
import kotlinx.coroutines.MainCoroutineDispatcher

abstract class AUpdateManagerMessages : IUpdateManagerMessages {

    companion object : IUpdateManagerMessages {
        /**
         * Starts as UpdateManagerMessages; the companion reads this field at the moment of each
         * call.
         */
        private var instance: IUpdateManagerMessages = UpdateManagerMessages()

        /**
         * Replaces the delegate for every call made after this one.
         */
        fun setNewInstance(handler: IUpdateManagerMessages) {
            instance = handler
        }

        override suspend fun resultOfMessageDialogOfGsflogUpdates(
            fileVersion: VersionInfo,
            main: MainCoroutineDispatcher,
            context: Context
        ): Boolean {
            return instance.resultOfMessageDialogOfGsflogUpdates(fileVersion, main, context)
        }

    }

}
