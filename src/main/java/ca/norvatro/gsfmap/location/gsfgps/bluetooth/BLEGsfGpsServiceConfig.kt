/*
 * Process-wide mutable device name for the BLE service, shared through the companion object.
 */
package ca.norvatro.gsfmap.location.gsfgps.bluetooth

class BLEGsfGpsServiceConfig {
    companion object {
        var deviceNameToUse: String = ""
    }
}
