/*
 * Performs the real Android calls behind the intent wrapper: each method applies one operation to
 * the given Intent or Context, and setIntent always builds a new ACTION_VIEW intent.
 */
package ca.norvatro.gsfmobile.handler.Intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import ca.norvatro.gsfmobile.handler.Intents.Wrapper.AbstractIntentHandler

class IntentHandler : AbstractIntentHandler() {
    override fun setDataAndType(uri: Uri?, type: String, intent: Intent) {
        intent.setDataAndType(uri, type)
    }

    override fun addFlags(intentValue: Int, intent: Intent) {
        intent.addFlags(intentValue)
    }

    override fun startIntent(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    override fun setIntent(value: String): Intent {
        return Intent(Intent.ACTION_VIEW)
    }
}
