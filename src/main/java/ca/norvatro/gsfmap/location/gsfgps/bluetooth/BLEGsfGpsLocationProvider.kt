/*
 * Bluetooth LE variant of GsfGpsLocationProvider that ties BLEGsfGpsService to listener
 * registration. Registering passes all listeners to the superclass and then starts the service.
 * Unregistering passes them to the superclass and then stops it.
 */
package ca.norvatro.gsfmap.location.gsfgps.bluetooth

import android.location.LocationListener
import ca.norvatro.gsfmap.location.Satellite
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsLocationProvider

class BLEGsfGpsLocationProvider : GsfGpsLocationProvider() {

    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit,
    ) {
        // Runs before the service starts, so the superclass has the listeners before the service
        // is running.
        super.registerListeners(
            locationListener,
            satellitesListener,
            pdopListener,
            eheListener,
            nameListener,
            resetDataListener
        )
        BLEGsfGpsService.start()
    }

    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit,
    ) {
        super.unregisterListeners(
            locationListener,
            satellitesListener,
            pdopListener,
            eheListener,
            nameListener,
            resetDataListener
        )
        // Stops the service on every unregister call, since this class keeps no count of
        // registrations.
        BLEGsfGpsService.stop()
    }

}
