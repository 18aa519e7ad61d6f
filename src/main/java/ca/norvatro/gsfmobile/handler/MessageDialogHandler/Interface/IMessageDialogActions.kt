/*
 * Defines the two ways to show a message dialog: a call that reports back through an optional
 * callback, and a suspending call that returns a Boolean.
 */
package ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface

import android.content.Context
import ca.norvatro.gsfmobile.R

interface IMessageDialogActions
{
    // The default positive label is resolved from R.string.ok using the context that is passed in.
    fun show(
        context: Context,
        message: String,
        title: String,
        positiveLabel: String = context.getString(R.string.ok),
        negativeLabel: String? = null,
        resultListener: ((Boolean) -> Unit)? = null
    )

    // Has no defaults, so callers must supply both labels. A null negative label is allowed.
    suspend fun showAsync(
        context: Context,
        message: String,
        title: String,
        positiveLabel: String,
        negativeLabel: String?
    ): Boolean
}
