/*
 * Offers the names of the phone's paired Bluetooth devices as the choices of a list setting, and
 * shows the stored choice as its summary.
 */
package ca.norvatro.gsfmobile.settings

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference

class BluetoothPreference : ListPreference {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        // Set the summary provider for the ListPreference
        summaryProvider = Preference.SummaryProvider<ListPreference> {
            // The summary is read straight from shared preferences under this key, so it shows the
            // saved string, or nothing when no value is saved yet.
            val sharedPreferences = preferenceManager.sharedPreferences!!
            sharedPreferences.getString(key, "")
        }
        // Populate the preference entries and values with paired Bluetooth devices
        try {
            val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val bluetoothDevices: MutableMap<String, String> = mutableMapOf()
            // Keyed by name, so paired devices sharing a name give one entry; both arrays hold
            // names, so the saved value is a device name.
            for (device in bluetoothAdapter.bondedDevices) {
                bluetoothDevices[device.name] = device.address
            }
            entries = bluetoothDevices.keys.toTypedArray()
            entryValues = bluetoothDevices.keys.toTypedArray()
        } catch (ex: Exception) {
            entries = emptyArray<CharSequence>()
            entryValues = emptyArray<CharSequence>()
        }
    }
}
