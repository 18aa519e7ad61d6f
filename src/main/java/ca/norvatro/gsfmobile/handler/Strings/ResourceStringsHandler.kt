/*
 * Resolves an Android string resource ID to its text through the given context.
 */
package ca.norvatro.gsfmobile.handler.Strings

import android.content.Context

class ResourceStringsHandler {
    companion object {

        fun buildStringWith(context: Context, resourceID: Int): String {
            return context.getString(resourceID)
        }
    }
}
