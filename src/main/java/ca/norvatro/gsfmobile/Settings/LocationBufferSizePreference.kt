/*
 * A text-entry preference for the location buffer size, always stored as a float in meters but
 * shown and edited in the user's display unit. The summary provider formats meters or converts
 * them to feet. When the edit field opens in imperial mode, its text is converted to feet. The
 * change listener converts the entry back to meters, clamps it, and writes text itself.
 * getPersistedString and persistString map that text to a float preference. A displayUnit
 * listener, active only while attached, redraws the summary.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.content.SharedPreferences
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import androidx.preference.EditTextPreference
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationBufferSizePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null):
    EditTextPreference(context, attrs) {
    companion object {
        /**
         * This lower bound is in meters and is applied to every accepted entry, whatever the
         * display unit.
         */
        const val MINIMUM_BUFFER_SIZE_IN_METERS = 1.0f;
    }

    init {
        summaryProvider = SummaryProvider<LocationBufferSizePreference> {
            when (AppSettings.instance.displayUnit) {
                AppSettings.DisplayUnits.Metric -> context.getString(
                    R.string.m_format,
                    text?.toFloat()
                )
                AppSettings.DisplayUnits.Imperial -> context.getString(
                    R.string.ft_format,
                    Units.metersToFeet(text?.toFloat() ?: 0f)
                )
            }
        }

        // Empty or non-numeric entries are rejected, which keeps the stored value.
        onPreferenceChangeListener = OnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isEmpty()) {
                return@OnPreferenceChangeListener false
            }
            val value = newValue.toString().toFloatOrNull() ?: return@OnPreferenceChangeListener false
            // In imperial mode the entry is in feet and is converted to meters; in metric mode an
            // entry of 0.5 is clamped to 1.0.
            val newValueInMeters = if(AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Imperial) {
                Units.feetToMeters(value)
            } else {
                value
            }
            // Setting text persists the value in meters through persistString. Returning false
            // stops the framework from also saving the raw entry, which could be in feet.
            text = newValueInMeters.coerceAtLeast(MINIMUM_BUFFER_SIZE_IN_METERS).toString()
            false
        }

        setOnBindEditTextListener(object: BindEditTextListener {
            override fun onBindEditText(editText: EditText) {
                initializeEditText(editText)
            }
        })
    }

    private val _settingsChangedListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        // A displayUnit change calls notifyChanged, so the summary is reformatted in the new unit.
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            when(key) {
                "displayUnit" -> notifyChanged()
            }
        }
    }

    override fun onAttached() {
        super.onAttached()

        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
    }

    override fun onDetached() {
        super.onDetached()

        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
    }

    private fun initializeEditText(editText: EditText) {
        // Select the whole text after a short delay
        CoroutineScope(Dispatchers.Main).launch {
            // The one-millisecond suspension makes selectAll run in a later main-thread pass,
            // after this binding code, including the feet conversion below, has set the text.
            delay(1L)
            editText.selectAll()
        }

        editText.setSingleLine()
        // The flags are distinct bits, so their sum equals OR-ing them: decimal numbers are
        // allowed, but no sign.
        editText.inputType = listOf(
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_NUMBER_FLAG_DECIMAL
        ).sum()

        // The field starts with the stored meters text, so imperial mode shows it converted to
        // feet; null text counts as 0.
        if(AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Imperial){
            val sizeInMeters = editText.text?.toString()?.toFloat() ?: 0f
            editText.setText(Units.metersToFeet(sizeInMeters).toString())
        }
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // The value is saved as a float. The default string is parsed if given, otherwise
        // AppSettings.locationBufferSize is used.
        return getPersistedFloat(
            (defaultReturnValue?.toFloat() ?: AppSettings.instance.locationBufferSize)
        ).toString()
    }

    override fun persistString(value: String?): Boolean {
        // The text written by the change listener is parsed back to a float before saving.
        return persistFloat(value!!.toFloat())
    }
}
