package ca.norvatro.gsfmobile.settings

import androidx.preference.EditTextPreference

/**
 * Listener given to setOnBindEditTextListener, called with the dialog's EditText when it is bound
 * so the preference can set up the field.
 */
interface BindEditTextListener : EditTextPreference.OnBindEditTextListener
