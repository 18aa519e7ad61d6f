/*
 * Shows the current receiver name, the position in decimal degrees and in DMS, used/total
 * satellite counts per constellation, and a polar sky plot of every reported satellite. onCreate
 * binds all views first, because both listeners write into them. It then registers the two
 * listeners with LocationManager and calls each once with the manager's current values, so the
 * screen is filled before the first live update arrives. onDestroy unregisters the same two lambda
 * instances.
 */
package ca.norvatro.gsfmobile.ui

import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import ca.norvatro.gsfmap.location.Constellation
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.location.Satellite
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Functions.Coordinates.MesureConvertions
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.skyView.PolarView
import ca.norvatro.gsfmobile.skyView.SatelliteInfo

class SkyView : AppCompatActivity() {

    /**
     * Set once in onCreate from the settings, then replaced by the provider name on every fix
     * update.
     */
    private lateinit var receiverName: TextView
    private lateinit var infoGnss: TextView
    /**
     * Each of these four fields shows "used/total" for one constellation, for example "5/8" for
     * GPS.
     */
    private lateinit var GPSTx: TextView
    private lateinit var GLOTx: TextView
    private lateinit var GALTx: TextView
    private lateinit var BEDTx: TextView

    private lateinit var labelLatTxt: TextView
    private lateinit var labelLongTxt: TextView

    private lateinit var latCorrTxt: TextView
    private lateinit var longCorrTxt: TextView

    private lateinit var latDmsTxt: TextView
    private lateinit var longDmsTxt: TextView


    /**
     * Receives one SatelliteInfo per reported satellite on each fix update and draws them.
     */
    lateinit var polarView: PolarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_sky_view)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.sky_view)


        receiverName = this.findViewById(R.id.GPSName)
        infoGnss = this.findViewById(R.id.SatNbr)

        polarView = this.findViewById(R.id.polarView)

        GPSTx = this.findViewById(R.id.GPSNbr)
        GLOTx = this.findViewById(R.id.GLONbr)
        GALTx = this.findViewById(R.id.GALNbr)
        BEDTx = this.findViewById(R.id.BEDNbr)

        labelLatTxt = this.findViewById(R.id.labelTxtLat)
        labelLongTxt = this.findViewById(R.id.labelTxtLong)

        latCorrTxt = this.findViewById(R.id.TxtLat)
        longCorrTxt = this.findViewById(R.id.TxtLong)

        latDmsTxt = this.findViewById(R.id.TxtLatDMS)
        longDmsTxt = this.findViewById(R.id.TxtLongDMS)


        // Init receiver name
        val type = AppSettings.getInstance().locationProviderType

        // The when is exhaustive over LocationProviderType, and all three GsfGPS variants map to
        // the same string.
        receiverName.text = when(type) {
            LocationProviderType.Internal -> getString(R.string.internal)
            LocationProviderType.GsfGPS -> getString(R.string.gsfgps)
            LocationProviderType.GsfGPS_USB -> getString(R.string.gsfgps)
            LocationProviderType.GsfGPS_BLE -> getString(R.string.gsfgps)
        }

        // Registered only after every findViewById above, since the callbacks write straight into
        // those views.
        LocationManager.registerLocationChangedListener(_locationChangedListener)
        LocationManager.registerFixDataChangedListener(_fixDataChangedListener)

        // With no known location yet, the position fields keep their layout text until the first
        // callback.
        val lastLocation = LocationManager.currentLocation
        if(lastLocation != null)
            _locationChangedListener(lastLocation)

        // The FixData is built from the manager's current values, so the counts and the sky plot
        // are drawn at once instead of waiting for the next fix.
        _fixDataChangedListener(
            LocationManager.Companion.FixData(
                LocationManager.currentLocationProviderName,
                LocationManager.currentSatellites,
                LocationManager.currentPDOP,
                LocationManager.currentEHE
            )
        )
    }


    /**
     * Passing the same val lambdas that were registered lets the manager find and remove them, so
     * it stops writing into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        LocationManager.unregisterFixDataChangedListener(_fixDataChangedListener)
    }



    /**
     * Every menu item, including the Up arrow, goes back, and the method returns false whatever
     * the item is.
     */
    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Retour au Menu
        onBackPressed()


        super.onOptionsItemSelected(item)
        return false
    }


    /**
     * A null location is ignored, so the last shown position stays on screen.
     */
    private val _locationChangedListener: (Location?) -> Unit = { location ->
        if(location != null) {
            // This localized string is handed to convertToDMS for both axes.
            val western = getString(R.string.Ouest)

            // Affichage latitude en degrés et Longitude en degrés
            labelLatTxt.text = "${getString(R.string.latitude)}: "
            labelLongTxt.text = "${getString(R.string.longitude)}: "

            val latCorr = location.latitude
            val longCorr = location.longitude

            // The value is fixed at six decimals, so 45.5017 shows as "45.501700". Only the
            // latitude values get three leading spaces.
            val latCorrString = "%.6f".format(latCorr)
            latCorrTxt.text = "   $latCorrString"

            val longCorrString = "%.6f".format(longCorr)
            longCorrTxt.text = longCorrString

            // Affichage des Coordonnées en DMS
            val latDMS = MesureConvertions.convertToDMS(latCorr, "latitude", western)
            latDmsTxt.text = "   $latDMS"

            val longDMS = MesureConvertions.convertToDMS(longCorr, "longitude", western)
            longDmsTxt.text = longDMS
        }
    }

    /**
     * Runs on every fix update and rebuilds all counts and the whole sky plot from it.satellites.
     */
    private val _fixDataChangedListener: (LocationManager.Companion.FixData) -> Unit = {
        val nameDefault = when(AppSettings.getInstance().locationProviderType) {
            LocationProviderType.Internal -> getString(R.string.internal)
            LocationProviderType.GsfGPS -> getString(R.string.gsfgps)
            LocationProviderType.GsfGPS_USB -> getString(R.string.gsfgps)
            LocationProviderType.GsfGPS_BLE -> getString(R.string.gsfgps)
        }

        receiverName.text = it.providerName ?: nameDefault

        // Info GNSS
        val nbTracked = it.satellites.count{sat -> sat.usedInFix}
        infoGnss.text = "$nbTracked/${it.satellites.size} sat.       PDOP: ${it.pdop}"


        val GpsSatList = it.satellites.filter { sat : Satellite -> sat.constellation == Constellation.GPS }
        val nbTrackedGPS = GpsSatList.count { sat -> sat.usedInFix }
        GPSTx.text = "%s/%s".format(nbTrackedGPS, GpsSatList.size)

        val GloSatList = it.satellites.filter { sat : Satellite -> sat.constellation == Constellation.GLONASS }
        val nbTrackedGLO = GloSatList.count { sat -> sat.usedInFix }
        GLOTx.text = "%s/%s".format(nbTrackedGLO, GloSatList.size)

        val GalSatList = it.satellites.filter { sat : Satellite -> sat.constellation == Constellation.GALILEO }
        val nbTrackedGAL = GalSatList.count { sat -> sat.usedInFix }
        GALTx.text = "%s/%s".format(nbTrackedGAL, GalSatList.size)

        val BeiSatList = it.satellites.filter { sat : Satellite -> sat.constellation == Constellation.BEIDOU }
        val nbTrackedBEI = BeiSatList.count { sat -> sat.usedInFix }
        BEDTx.text = "%s/%s".format(nbTrackedBEI, BeiSatList.size)


        val satsInfo = ArrayList<SatelliteInfo>()

        for (sat: Satellite in it.satellites) {
            // Prefixes the id with a constellation tag, so GPS id 12 becomes "GP12" and an UNKNOWN
            // satellite keeps its bare number.
            var satId = when(sat.constellation) {
                Constellation.GPS -> "GP${sat.id}"
                Constellation.GLONASS -> "GL${sat.id}"
                Constellation.GALILEO -> "GA${sat.id}"
                Constellation.BEIDOU -> "BE${sat.id}"
                Constellation.SBAS -> "SBAS${sat.id}"
                Constellation.UNKNOWN -> sat.id.toString()
            }

            // Elevation and azimuth are cut to whole degrees by toInt, and an SBAS satellite is
            // always passed as used, whatever its usedInFix value.
            satsInfo.add(
                SatelliteInfo(
                satId,
                sat.elevation.toInt(),
                sat.azimuth.toInt(),
                sat.usedInFix || sat.constellation == Constellation.SBAS
                )
            )
        }

        polarView.setData(satsInfo)
        polarView.invalidate() // Refresh canvas
    }
}
