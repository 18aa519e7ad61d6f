/*
 * Fills the GPS name, satellite count, PDOP and EHE labels from one fix. A missing value is shown
 * as "-" or replaced by a fallback.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings

class FixDataLabelsUpdate(private val fragment: MapFragment, private val fixData: LocationManager.Companion.FixData) {
    fun update() {

        // The fallback name comes from the configured provider type; all three GsfGPS variants
        // share one label.
        val gpsName = when (AppSettings.instance.locationProviderType) {
            LocationProviderType.GsfGPS, LocationProviderType.GsfGPS_USB, LocationProviderType.GsfGPS_BLE -> {
                fragment.getString(R.string.gsfgps)
            }
            LocationProviderType.Internal -> {
                fragment.getString(R.string.internal)
            }
        }
        // A provider name carried by the fix takes precedence over the setting-based name.
        fragment.lblGpsName.text = fixData.providerName ?: gpsName

        // Only satellites flagged as used count, so an empty list shows "0 sat.".
        val usedSats = fixData.satellites.count { it.usedInFix }
        fragment.lblSat.text = "$usedSats sat."

        val pdopStr = fixData.pdop ?: "-"
        fragment.lblPdop.text = "PDOP : $pdopStr"

        // EHE is rounded to one decimal, so 2.36 shows "2.4".
        val ehe = fixData.ehe?.let { "%.1f".format(it) } ?: "-"
        fragment.lblEHE.text = "EHE : $ehe"
    }

}
