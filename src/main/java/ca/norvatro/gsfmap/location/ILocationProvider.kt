/*
 * Contract for a position source. Registering attaches a location listener plus callbacks for
 * satellites, PDOP, EHE, name and data reset. Unregistering takes the same set back.
 */
package ca.norvatro.gsfmap.location

import android.location.LocationListener

interface ILocationProvider {
    fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit)

    /**
     * Callers should pass the same instances given to registerListeners, since implementations can
     * remove listeners by reference.
     */
    fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit)
}
