/*
 * Sets up process-wide singletons when the app process starts, and keeps several location,
 * Bluetooth and tracklog values in step with the stored settings. onCreate initializes the device
 * ID, then logging, settings, exception handling and the map, in that order. It then registers a
 * settings listener and pushes every current value through the refresh helpers once. Afterwards
 * the listener calls only the helper for the key that changed, so each helper is the single place
 * that copies one setting from AppSettings into its target.
 */
package ca.norvatro.gsfmobile

import android.content.SharedPreferences
import android.content.pm.PackageManager

import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.gsfgps.bluetooth.BLEGsfGpsServiceConfig
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import ca.norvatro.gsfmobile.license.DeviceID
import ca.norvatro.gsfmobile.license.License
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.LogManager
import ca.norvatro.gsfmobile.settings.AppSettings

class Application : android.app.Application() {

	/**
	 * Called when the AppSettings settings changed. Check each one of them and refresh configuration
	 */
	private val _onSettingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		// Check the location, BLE device and username settings.
		key?.let {
			// A null key is skipped by the let, and keys not listed here are ignored.
			when (key) {
				"locationProviderType" -> refreshLocationProviderType()
				"useLocationBuffer" -> refreshLocationBufferOnOff()
				"locationBufferSize" -> refreshLocationBufferSize()
				"bleDeviceToUse" -> refreshBLEDeviceToUse()
				"username" -> refreshTracklogDriverName()
				else -> {}
			}
		}
	}

	override fun onCreate() {
		super.onCreate()

		// This runs before the try, so it happens even if any step inside the try throws.
		DeviceID.initialize(this)

		try {
			val pInfo = packageManager.getPackageInfo(packageName, 0)
			// Get info from the AndroidManifest.xml
			val appVersion = pInfo.versionName.toString()
			val appName = getString(R.string.app_name)

			// Prepare all the singletons used by the application
			LogManager.initialize(appName, appVersion)
			// AppSettings must be initialized before the listener is registered and before the
			// refresh helpers read AppSettings.instance.
			AppSettings.initialize(applicationContext)
			ExceptionManager.initialize()
			GsfMap.initialize(applicationContext, StorageManager.mapPath)

			AppSettings.instance.registerSettingsChangedListener(_onSettingsChangedListener)

			// The listener only fires on later changes, so each value is applied here once at
			// startup.
			refreshLocationProviderType()
			refreshTracklogDriverName()
			refreshShowOtherMachinesTracklog()
			refreshLocationBufferOnOff()
			refreshLocationBufferSize()
			refreshBLEDeviceToUse()

			// License setup comes last, so an exception in any earlier step of this block skips
			// it; that exception is only printed.
			License.licenseInitialize(this)
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun refreshTracklogDriverName() {
		TracklogManager.driverName = AppSettings.instance.username
	}

	private fun refreshShowOtherMachinesTracklog() {
		// Unlike the other helpers, this one reads no setting and always sets the flag to true.
		OtherMachinesTracklogManager.showOtherMachinesTracklog = true
	}

	private fun refreshLocationProviderType() {
		LocationManager.locationProviderType = AppSettings.instance.locationProviderType
	}

	private fun refreshLocationBufferOnOff() {
		LocationManager.setBufferOnOff(AppSettings.instance.useLocationBuffer)
	}

	private fun refreshLocationBufferSize() {
		LocationManager.setBufferSize(AppSettings.instance.locationBufferSize)
	}

	private fun refreshBLEDeviceToUse() {
		BLEGsfGpsServiceConfig.deviceNameToUse = AppSettings.instance.bleDeviceToUse
	}
}
