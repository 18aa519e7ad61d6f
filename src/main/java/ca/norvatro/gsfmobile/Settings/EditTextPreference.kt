/*
 * Base text preference that selects all text once its edit field is bound. It also applies any
 * input type flags a subclass lists.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class EditTextPreference(context: Context, attrs: AttributeSet?): androidx.preference.EditTextPreference(context, attrs) {
    constructor(context: Context): this(context, null)

    init {
        setOnBindEditTextListener { editText ->
            initializeEditText(editText)
        }
    }

    private fun initializeEditText(editText: EditText) {
        CoroutineScope(Dispatchers.Main).launch {
            // The short delay defers the selection until after this bind callback has returned.
            delay(1)
            editText.selectAll()
        }
        val types = getInputTypes()
        if (types.any()) {
            // Summing acts as a bitwise OR only when the flags share no bits. For example,
            // TYPE_CLASS_NUMBER 2 plus TYPE_NUMBER_FLAG_DECIMAL 8192 gives 8194.
            editText.inputType = types.sum()
        }
    }

    protected open fun getInputTypes(): List<Int> {
        return listOf()
    }
}
