/*
 * A settings entry for choosing which Bluetooth LE device named with a "GSFGPS" prefix to use,
 * shown only while the location provider type is GsfGPS_BLE. Visibility is refreshed on attach and
 * then by a shared settings listener that is registered in onAttached and removed in onDetached. A
 * click starts a low-latency LE scan and opens a dialog whose list grows as matching devices are
 * found. Picking an entry saves its name to AppSettings.bleDeviceToUse and shows it as the
 * summary. The scan is stopped when the dialog is dismissed or cancelled.
 */
package ca.norvatro.gsfmobile.settings

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmobile.R
import java.util.Locale

class GpsDeviceToUsePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {
    /**
     * Only the "locationProviderType" key triggers a visibility refresh; changes to other keys are
     * ignored.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "locationProviderType" -> refreshVisibility()
        }
    }

    init {
        // The summary is read once at construction; after that it changes only when the user picks
        // a device in the dialog.
        summary = AppSettings.instance.bleDeviceToUse
    }
    private fun refreshVisibility() {
        isVisible = AppSettings.instance.locationProviderType == LocationProviderType.GsfGPS_BLE
    }

    override fun onAttached() {
        super.onAttached()

        // Visibility is recomputed on attach because the listener heard no changes while the
        // preference was detached.
        refreshVisibility()
        AppSettings.instance.registerSettingsChangedListener(settingsListener)
    }

    override fun onDetached() {
        super.onDetached()

        AppSettings.instance.unregisterSettingsChangedListener(settingsListener)
    }

    @SuppressLint("MissingPermission")
    override fun onClick() {
        super.onClick()

        val adapterInstance = BluetoothAdapter.getDefaultAdapter()

        // When Bluetooth is off, only a toast is shown, and neither the dialog nor the scan
        // starts.
        if (!adapterInstance.isEnabled) {
            Toast.makeText(
                context, context.getString(
                    R.string.vous_devez_activer_le_bluetooth_dans_les_param_tres_de_l_appareil
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val scanner = adapterInstance.bluetoothLeScanner
        val availableDevices = mutableListOf<String>()
        // The saved device goes in first, so it stays selectable even when it is not advertising;
        // an empty name means none is saved.
        if (AppSettings.instance.bleDeviceToUse.isNotEmpty()) {
            availableDevices.add(AppSettings.instance.bleDeviceToUse)
        }

        // The adapter wraps this same list, so the scan callback adds names to it and then calls
        // notifyDataSetChanged to update the dialog.
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, availableDevices)

        val settings =
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        @SuppressLint("MissingPermission", "NewApi")
        val scanCallback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                Toast.makeText(
                    context,
                    context.getString(R.string.unable_to_scan_for_gsfgps_devices_please_restart_the_android_device_to_fix_the_problem),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Devices without a name are skipped because matching is done by name only.
                if (result.device?.name == null) return

                Log.i("GSFNAV", "onScanResult : ${result.device.name}")

                // The name is uppercased, so "gsfgps-2" becomes "GSFGPS-2" and matches. Only pure
                // LE devices pass, and a name already in the list is skipped because the scanner
                // reports the same device many times.
                if (result.device.name.uppercase(Locale.getDefault())
                        .startsWith("GSFGPS")
                    && result.device?.type == BluetoothDevice.DEVICE_TYPE_LE
                    && !availableDevices.contains(result.device.name)
                ) {
                    availableDevices.add(result.device.name)
                    adapter.notifyDataSetChanged()
                }
            }
        }

        val dialog =
            AlertDialog.Builder(context).setTitle(R.string.appareil_gsfgps_a_utiliser)
                .setAdapter(adapter) { _, which ->
                    val deviceSelected = availableDevices[which]
                    this.summary = deviceSelected
                    AppSettings.instance.bleDeviceToUse = deviceSelected
                }
                .setNegativeButton(R.string.annuler) { _, _ -> scanner.stopScan(scanCallback) }.create()

        // Dismissal covers selection, back and outside taps, so the scan stops however the dialog
        // closes.
        dialog.setOnDismissListener {
            scanner.stopScan(scanCallback)
        }
        dialog.show()

        // Null filters deliver every advertisement, and onScanResult does all the filtering.
        scanner.startScan(null, settings, scanCallback)
    }

    /**
     * The title always comes from this string resource, whatever title the XML sets.
     */
    override fun getTitle(): CharSequence {
        return context.getString(R.string.appareil_gsfgps_a_utiliser)
    }
}
