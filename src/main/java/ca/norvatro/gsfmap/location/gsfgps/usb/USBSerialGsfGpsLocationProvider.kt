/*
 * Ties a USB serial foreground service to listener registration. Each register call stores the
 * listeners through the base provider and then starts the service. Each unregister call removes
 * them and then stops the service.
 */
package ca.norvatro.gsfmap.location.gsfgps.usb

import android.location.LocationListener
import ca.norvatro.gsfmap.location.Satellite
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsLocationProvider

class USBSerialGsfGpsLocationProvider : GsfGpsLocationProvider() {
    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        super.registerListeners(
            locationListener,
            satellitesListener,
            pdopListener,
            eheListener,
            nameListener,
            resetDataListener
        )
        // The service is started only after the base class has stored the listeners.
        USBSerialGsfGpsService.start()
    }

    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        super.unregisterListeners(
            locationListener,
            satellitesListener,
            pdopListener,
            eheListener,
            nameListener,
            resetDataListener
        )
        // Each unregister stops the service, which ends its reconnect loop.
        USBSerialGsfGpsService.stop()
    }
}
