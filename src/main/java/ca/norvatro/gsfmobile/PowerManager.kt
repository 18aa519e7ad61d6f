/*
 * Reports whether the battery saver's location mode limits location in any way.
 */
package ca.norvatro.gsfmobile

import android.content.Context

class PowerManager {
    companion object {
        fun isGPSPowerSavingOn(context: Context): Boolean {
            // Fully qualified because this class shares the simple name PowerManager.
            val powerManager = context.getSystemService(android.os.PowerManager::class.java)

            // Any other mode, such as LOCATION_MODE_NO_CHANGE, gives false.
            return listOf(
                android.os.PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF,
                android.os.PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF,
                android.os.PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF,
                android.os.PowerManager.LOCATION_MODE_FOREGROUND_ONLY)
                .contains(powerManager.locationPowerSaveMode)
        }
    }
}
