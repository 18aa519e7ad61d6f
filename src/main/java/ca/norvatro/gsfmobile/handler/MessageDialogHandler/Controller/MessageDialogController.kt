/*
 * Gives a single static entry point for message dialogs. The companion implements
 * IMessageDialogActions and forwards every call to a replaceable implementation, which starts as
 * MessageDialog's companion. After setNewInstance swaps that target, every later show or showAsync
 * call goes to the new implementation.
 */
package ca.norvatro.gsfmobile.handler.MessageDialogHandler.Controller

import android.content.Context
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface.IMessageDialogActions
import ca.norvatro.gsfmobile.log.MessageDialog

class MessageDialogController
{
    companion object : IMessageDialogActions
    {
        private var instance : IMessageDialogActions = MessageDialog.Companion

        // The new target takes effect for every call made afterwards, everywhere in the process.
        fun setNewInstance(pointer : IMessageDialogActions)
        {
            instance = pointer
        }

        // An override inherits the default arguments of IMessageDialogActions.show. Callers of
        // this companion therefore get the OK label and the null negative label and listener when
        // they leave them out.
        override fun show(context: Context,
                          message: String,
                          title: String,
                          positiveLabel: String,
                          negativeLabel: String?,
                          resultListener: ((Boolean) -> Unit)?)
        {
            instance.show(context, message, title, positiveLabel, negativeLabel, resultListener)
        }

        override suspend fun showAsync(context: Context,
                                       message: String,
                                       title: String,
                                       positiveLabel: String,
                                       negativeLabel: String?) : Boolean
        {
            // Suspends until the current implementation returns its Boolean.
            return instance.showAsync(context, message, title, positiveLabel, negativeLabel)
        }
    }
}
