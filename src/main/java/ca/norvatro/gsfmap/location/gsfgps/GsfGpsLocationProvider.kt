/*
 * Base provider that stores one set of six callbacks for subclasses in the module to invoke.
 * registerListeners fills every slot, and unregisterListeners empties every slot. Subclasses must
 * null-check each slot before calling it, since any may be cleared.
 */
package ca.norvatro.gsfmap.location.gsfgps

import android.location.LocationListener
import ca.norvatro.gsfmap.location.ILocationProvider
import ca.norvatro.gsfmap.location.Satellite

abstract class GsfGpsLocationProvider: ILocationProvider {
    /**
     * Null until registerListeners runs and again after unregisterListeners; internal so module
     * code can fire it.
     */
    internal var _locationListener: LocationListener? = null
    internal var _satellitesListener: ((List<Satellite>) -> Unit)? = null
    internal var _pdopListener: ((Double?) -> Unit)? = null
    internal var _eheListener: ((Double?) -> Unit)? = null
    internal var _nameListener: ((String?) -> Unit)? = null
    internal var _resetDataListener: (() -> Unit)? = null
    /**
     * Overwrites any previously registered set; only one set of listeners is held at a time.
     */
    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit,
    ) {
        _locationListener = locationListener
        _satellitesListener = satellitesListener
        _pdopListener = pdopListener
        _eheListener = eheListener
        _nameListener = nameListener
        _resetDataListener = resetDataListener
    }

    /**
     * Clears all six slots without comparing the passed listeners to the stored ones, so any
     * arguments unregister the current set.
     */
    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit,
    ) {
        _locationListener = null
        _satellitesListener = null
        _pdopListener = null
        _eheListener = null
        _nameListener = null
        _resetDataListener = null
    }
}
