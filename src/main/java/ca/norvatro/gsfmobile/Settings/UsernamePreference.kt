/*
 * An edit-text preference that checks a new username before it is stored: it refuses empty input,
 * and any character other than an ASCII letter, digit, hyphen or underscore, with a dialog, and
 * returning false keeps the previous value.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.EditTextPreference

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.MessageDialog

class UsernamePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditTextPreference(context, attrs) {

    init {

        this.onPreferenceChangeListener = OnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().length <= 0) {
                MessageDialog.show(context, context.getString(R.string.username_cant_be_empty), "")
                false

            } else {

                // The first bad character is quoted in the message, so for "ab c" the dialog names
                // the space.
                if( isInvalidChar(newValue.toString()) != null ) {
                    MessageDialog.show(
                        context, context.getString(R.string.machine_name_invalid_character) + "\n'" + isInvalidChar(newValue.toString()) + "'",
                        context.getString(R.string.username))
                    false

                } else true
            }

        }

    }

    /**
     * Scans from left to right and returns the first character not found in validChars, or null
     * when every character passes.
     */
    private fun isInvalidChar(str: String): Char?
    {
        val validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-_"

        for(ch in str)
            if( !validChars.contains(ch) )
                return ch

        return null
    }

}
