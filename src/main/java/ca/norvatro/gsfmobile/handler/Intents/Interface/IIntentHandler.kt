/*
 * Lists the Intent operations (creating, setting data and type, adding flags, starting) so their
 * implementation can be swapped.
 */
package ca.norvatro.gsfmobile.handler.Intents.Interface

import android.content.Context
import android.content.Intent
import android.net.Uri

interface IIntentHandler {
    fun setDataAndType(uri: Uri?, type: String, intent: Intent)
    fun addFlags(intentValue: Int, intent: Intent)
    fun startIntent(context: Context, intent: Intent)
    fun setIntent(value: String): Intent
}
