/*
 * Makes an MVT data source that keeps only tracklog features from other machines, filtered through
 * the decode filter set in init. The filter returns false to drop a feature in four cases: display
 * of other machines is switched off, the feature is this machine's own, it started before the
 * display window, or its machine is on the hidden list. A listener registered with
 * OtherMachinesTracklogManager triggers a refresh whenever those settings change, so the filter
 * runs again. onDestroy removes that listener.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context

import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager

class MachinesMvtDataSource(
  context: Context,
  databasePath: String,
  currentMachineID: String
) : MvtDataSource(context, databasePath) {

  private val _propertiesChangedListener: () -> Unit

  init {
    // The label lets returns inside the tag loop reject a feature straight away, without finishing
    // the loop.
    decodeFilter = setDecodeFilter@{ layer, feature ->

      if (!OtherMachinesTracklogManager.showOtherMachinesTracklog) {
        false
      }
      else {
        // compare tags (key-value attributes) to the filter
        var machineName: String = ""
        var machineID: String = ""

        var filterDate: Long? = null

        // Tags alternate key and value indices, so pair i reads its key from tag 2i in the layer's
        // keys and its value from tag 2i+1 in the layer's values. With 5 tags the loop covers 2
        // pairs, and the odd last tag is ignored.
        for (i in 0 until feature.tagsCount/2) {

          when (layer.getKeys(feature.getTags(i*2))) {
            "machine_id" -> {
              machineID = layer.getValues(feature.getTags((i*2)+1)).stringValue
              if (machineID == currentMachineID) {
                // don't display tracklog entries for this machine
                return@setDecodeFilter false
              }
            }
            "machine_name" -> {
              machineName = layer.getValues(feature.getTags((i*2)+1)).stringValue
            }
            "start_timestamp_millis" -> {
              val prop = layer.getValues(feature.getTags((i * 2)+1))

              // default to the current UTC time
              val now = LocationManager.currentLocation?.time
                ?: System.currentTimeMillis()

              // 86400000 milliseconds per day
              filterDate = now - (OtherMachinesTracklogManager.daysToDisplay * 86400000L)

              // With daysToDisplay = 3 the cutoff is now − 259,200,000 ms, and a feature whose
              // start timestamp falls before that is dropped.
              if (prop.uintValue < filterDate) {
                return@setDecodeFilter false
              }
            }
          } // key switch
        } // for key/value pairs

        // A feature that lacks machine_name or machine_id gets here with an empty string for the
        // missing part.
        val uniqueID = OtherMachinesTracklogManager.Companion.MachineEntry.getUniqueID(machineName, machineID)
        val isHidden = OtherMachinesTracklogManager.machineUniqueIDsToHide.contains(uniqueID)

        !isHidden
      }
    }

    // The lambda is kept in a field so that onDestroy can unregister the same instance.
    _propertiesChangedListener = {
      triggerRefreshListeners()
    }
    OtherMachinesTracklogManager.registerPropertiesChangedListener(_propertiesChangedListener)
  }

  override fun onDestroy() {
    super.onDestroy()

    OtherMachinesTracklogManager.unregisterPropertiesChangedListener(_propertiesChangedListener)
  }
}
