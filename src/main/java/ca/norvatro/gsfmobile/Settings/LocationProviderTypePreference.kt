/*
 * Offers three location provider types as a list with localized labels, and stores the choice as
 * an integer rather than as text. Entry values are enum names: persistString maps the chosen name
 * to its int with valueOf(...).value, and getPersistedString maps the stored int back to a name
 * with fromInt, defaulting to Internal's value. The summary is read from AppSettings.instance
 * rather than from this preference.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmobile.R

// Provide an entry for the user to set the location provider type property in AppSettings.
class LocationProviderTypePreference @JvmOverloads constructor(context:Context, attrs: AttributeSet? = null)
  : ListPreference(context, attrs) {

  init {
    summaryProvider = Preference.SummaryProvider<ListPreference> { getLabel(AppSettings.instance.locationProviderType) }

    val entries = listOf(
      LocationProviderType.Internal,
      LocationProviderType.GsfGPS,
      LocationProviderType.GsfGPS_BLE,
    )

    this.entries = entries.map {getLabel(it) }.toTypedArray()
    entryValues = entries.map { it.toString() }.toTypedArray()
  }

  private fun getLabel(value: LocationProviderType): String {
    return when(value) {
        LocationProviderType.Internal -> {
            context.getString(R.string.internal)
        }

        LocationProviderType.GsfGPS -> {
            context.getString(R.string.gsfgps)
        }

        // USB is not offered in the list but still needs a branch so the when stays exhaustive,
        // and it reuses the GsfGPS label.
        LocationProviderType.GsfGPS_USB -> {
            context.getString(R.string.gsfgps)
        }

        LocationProviderType.GsfGPS_BLE -> {
            context.getString(R.string.gsfgps_5000)
        }
    }
  }

  override fun persistString(value: String?): Boolean {
    if(value == null)
      return false

    return persistInt(LocationProviderType.valueOf(value).value)
  }

  override fun getPersistedString(defaultReturnValue: String?): String {
    val persistedLocationType = getPersistedInt(LocationProviderType.Internal.value)
    return LocationProviderType.fromInt(persistedLocationType).toString()
  }
}
