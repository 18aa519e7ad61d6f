/*
 * Couples the base GSF GPS provider's listener registration to the Bluetooth GSF GPS service, so
 * registering listeners starts the service and unregistering them stops it.
 */
package ca.norvatro.gsfmap.location.gsfgps.bluetooth

import android.location.LocationListener
import ca.norvatro.gsfmap.location.Satellite
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsLocationProvider

class BluetoothGsfGpsLocationProvider : GsfGpsLocationProvider() {
    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (pdop: Double?) -> Unit,
        eheListener: (ehe: Double?) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        super.registerListeners(locationListener, satellitesListener, pdopListener, eheListener, nameListener, resetDataListener)
        // Runs after the base registration, so the listeners are already in place when the service
        // starts.
        BluetoothGsfGpsService.start()
    }

    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (pdop: Double?) -> Unit,
        eheListener: (ehe: Double?) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        super.unregisterListeners(locationListener, satellitesListener, pdopListener, eheListener, nameListener, resetDataListener)
        // Each unregister call stops the service, pairing with the start in registerListeners
        // after the base class has removed the listeners.
        BluetoothGsfGpsService.stop()
    }
}
