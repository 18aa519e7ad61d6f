/*
 * Feeds the device's own GPS through Android's LocationManager into the ILocationProvider
 * callbacks, using one shared instance. registerListeners does three things: it requests location
 * fixes, installs a GnssStatus callback that turns each status into a Satellite list, and adds an
 * NMEA listener that reads PDOP from GSA sentences. Each satellite list is stored in
 * LocationManager.currentSatellites before it goes to the caller. The status callback and the NMEA
 * listener are kept in fields so unregisterListeners can hand the same objects back to the system.
 */
package ca.norvatro.gsfmap.location

import android.location.GnssStatus
import android.location.LocationListener
import android.location.OnNmeaMessageListener
import android.os.Handler
import android.os.Looper
import ca.norvatro.gsfmap.GsfMap
import net.samystudio.rxlocationmanager.nmea.GSA

/**
 * wraps the builtin android GPS - obtains data from the standard LocationManager
 */
class InternalGPSProvider private constructor(): ILocationProvider
{
    companion object
    {
        // The constructor is private, so every caller shares this object and its stored callback
        // fields.
        val instance: InternalGPSProvider = InternalGPSProvider()
    }

    // Overwritten on each registerListeners call, so it holds only the newest callback, which
    // unregisterListeners removes.
    private var _gnssStatusCallback: GnssStatus.Callback? = null
    private var _nmeaListener: OnNmeaMessageListener? = null

    // Resolved on first use, so GsfMap.applicationContext must already be set when any method here
    // runs.
    private val androidLocationManager: android.location.LocationManager by lazy {
        GsfMap.applicationContext.getSystemService(android.location.LocationManager::class.java)
    }

    fun isLocationEnabled(): Boolean
    {
        return androidLocationManager.isLocationEnabled
    }

    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit)
    {
        // Requests GPS fixes at a minimum interval of 1000 ms. This overload delivers on the
        // calling thread's Looper and needs location permission.
        androidLocationManager.requestLocationUpdates(
            android.location.LocationManager.GPS_PROVIDER,
            1000,
            -1F,
            locationListener)

        val gnssStatusCallback = object: GnssStatus.Callback()
        {
            override fun onSatelliteStatusChanged(status: GnssStatus)
            {
                // Builds a fresh list per status with one entry per index, e.g. a satelliteCount
                // of 12 yields 12 Satellite objects.
                val satellites = mutableListOf<Satellite>().apply {
                    for (i in 0 until status.satelliteCount)
                    {
                        val svid: Int = status.getSvid(i)
                        // Android constellation codes not listed here, such as QZSS or IRNSS,
                        // become UNKNOWN.
                        val constellation: Constellation = when(status.getConstellationType(i))
                        {
                            GnssStatus.CONSTELLATION_BEIDOU -> Constellation.BEIDOU
                            GnssStatus.CONSTELLATION_GALILEO -> Constellation.GALILEO
                            GnssStatus.CONSTELLATION_GLONASS -> Constellation.GLONASS
                            GnssStatus.CONSTELLATION_GPS -> Constellation.GPS
                            GnssStatus.CONSTELLATION_SBAS -> Constellation.SBAS
                            else -> Constellation.UNKNOWN
                        }
                        val usedInFix: Boolean = status.usedInFix(i)
                        // Carrier-to-noise density in dB-Hz.
                        val cn0DbHz: Float = status.getCn0DbHz(i)
                        val elevationDegrees: Float = status.getElevationDegrees(i)
                        val aximuthDegrees: Float = status.getAzimuthDegrees(i)
                        this.add(
                            Satellite(
                                svid,
                                constellation,
                                usedInFix,
                                cn0DbHz,
                                elevationDegrees,
                                aximuthDegrees))
                    }
                }
                // The shared snapshot is published before the listener runs, so a listener reading
                // currentSatellites sees this same list.
                LocationManager.currentSatellites = satellites

                satellitesListener(satellites)
            }
        }

        // A main-looper Handler makes status callbacks run on the UI thread.
        androidLocationManager.registerGnssStatusCallback(gnssStatusCallback, Handler(Looper.getMainLooper()))
        _gnssStatusCallback = gnssStatusCallback

        val nmeaListener = object : OnNmeaMessageListener {
            override fun onNmeaMessage(message: String?, timestamp: Long)
            {
                // A cheap text filter: null, empty or non-GSA sentences return without calling
                // pdopListener.
                if (message.isNullOrEmpty() || !message.contains("GSA")) return

                // The parser can throw on a malformed sentence. It is swallowed so one bad line
                // skips only that PDOP update.
                try {
                    val gsa = GSA(message)
                    pdopListener(gsa.positionDilutionOfPrecision)
                } catch (_: Exception) {
                    // ignore
                }
            }
        }

        androidLocationManager.addNmeaListener(nmeaListener, Handler(Looper.getMainLooper()))
        _nmeaListener = nmeaListener
        // Reports no receiver name right after registering.
        nameListener(null)
    }

    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (List<Satellite>) -> Unit,
        pdopListener: (Double?) -> Unit,
        eheListener: (Double?) -> Unit,
        nameListener: (String?) -> Unit,
        resetDataListener: () -> Unit)
    {
        // Removal matches by reference, so this must be the same listener object that was
        // registered.
        androidLocationManager.removeUpdates(locationListener)

        // Null-safe, so nothing is removed if registerListeners never ran.
        _gnssStatusCallback?.let { androidLocationManager.unregisterGnssStatusCallback(it) }
        _nmeaListener?.let { androidLocationManager.removeNmeaListener(it) }
    }
}
