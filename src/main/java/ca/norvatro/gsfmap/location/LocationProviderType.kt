/*
 * Lists location sources with integer codes; fromInt throws NoSuchElementException for unknown
 * codes.
 */
package ca.norvatro.gsfmap.location

enum class LocationProviderType(val value: Int) {
    Internal(0),
    GsfGPS(1),
    GsfGPS_USB(2),
    GsfGPS_BLE(3);

    companion object {
        fun fromInt(value: Int) = LocationProviderType.entries.first { it.value == value }
    }
}
