/*
 * Exposes the intent operations through a companion object that forwards each call to one shared
 * IIntentHandler, an IntentHandler at first, so callers go through AbstractIntentHandler without
 * holding an instance.
 */
package ca.norvatro.gsfmobile.handler.Intents.Wrapper

import android.content.Context
import android.content.Intent
import android.net.Uri
import ca.norvatro.gsfmobile.handler.Intents.IntentHandler
import ca.norvatro.gsfmobile.handler.Intents.Interface.IIntentHandler

abstract class AbstractIntentHandler: IIntentHandler {
    companion object: IIntentHandler {
        private var instance: IIntentHandler = IntentHandler()

        /**
         * Swaps the shared target; every later call through the companion, from any caller,
         * reaches the new handler until it is swapped again.
         */
        fun setNewInstance(intentHandler: IIntentHandler) {
            this.instance = intentHandler
        }

        override fun setDataAndType(uri: Uri?, type: String, intent: Intent) {
            return instance.setDataAndType(uri, type, intent)
        }

        override fun addFlags(intentValue: Int, intent: Intent) {
            return instance.addFlags(intentValue, intent)
        }

        override fun startIntent(context: Context, intent: Intent) {
            return instance.startIntent(context, intent)
        }

        override fun setIntent(value: String): Intent {
            return instance.setIntent(value)
        }
    }
}
