/*
 * Turns NMEA sentence lines into callbacks on the location provider. Satellites from GSV lines and
 * fix-satellite IDs from GSA lines build up across calls until a GGA line arrives. The GGA line
 * then sends the combined satellite list, empties both buffers and reports a Location stamped with
 * the epoch that the last RMC line produced. Because the epoch is cleared after every GGA, a
 * position is only reported when an RMC line came before the GGA line in the same cycle. GSA lines
 * also report PDOP and GST lines report a horizontal error estimate, and any exception from a line
 * is logged at verbose level and dropped.
 */
package ca.norvatro.gsfmap.location.gsfgps

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import ca.norvatro.gsfmap.location.Satellite
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.pow
import kotlin.math.sqrt
import net.samystudio.rxlocationmanager.nmea.GGA
import net.samystudio.rxlocationmanager.nmea.GSA
import net.samystudio.rxlocationmanager.nmea.RMC

class NmeaParser(internal val locationProvider: GsfGpsLocationProvider) {
    private val satellitesInView = ArrayList<GSV.Satellite>()
    private val satellitesIDsUserForFix = mutableListOf<Int>()
    private var epoch: Long? = null

    fun parseLine(line: String) {
        try {
            when {
                line.startsWith("\$GNGGA") -> parseGGA(line)
                // Any talker prefix matches here, not only GN, and so does a line with GSV
                // anywhere in it, because this test runs before the GSA, RMC and GST checks.
                line.contains("GSV") -> parseGSV(line)
                line.startsWith("\$GNGSA") -> parseGSA(line)
                line.startsWith("\$GNRMC") -> parseRMC(line)
                line.startsWith("\$GNGST") -> parseGST(line)
            }
        } catch (e: Exception) {
            Log.v("GSFMAP", e.message, e)
        }
    }

    private fun parseGGA(line: String) {
        try {
            // A satellite is marked as used when its nmeaId appears in any GSA line since the last
            // GGA, and a missing SNR is reported as 0.
            val satellitesInView = satellitesInView.map { gsvSat ->
                Satellite(
                    gsvSat.id,
                    gsvSat.constellation,
                    satellitesIDsUserForFix.contains(gsvSat.nmeaId),
                    gsvSat.snr?.toFloat() ?: 0f,
                    gsvSat.elevationInDegrees.toFloat(),
                    gsvSat.azimuthInDegrees.toFloat()
                )
            }
            locationProvider._satellitesListener?.let {
                // The same satellite can arrive more than once; only the first entry per
                // constellation and id is kept (GLONASS ids are remapped onto 1..24, as GPS ids).
                val satellitesInViewFiltered = satellitesInView.distinctBy { sw -> sw.constellation to sw.id }
                it(satellitesInViewFiltered)
            }
            // The buffers are emptied before GGA parsing, so they start over even when this line
            // then throws or has no fix.
            this.satellitesInView.clear()
            this.satellitesIDsUserForFix.clear()
            val gga = GGA(line)
            // Returning here still runs the finally block, so the epoch from this cycle is dropped
            // too.
            if (gga.quality == GGA.Quality.FIX_NOT_AVAILABLE) return
            val latitude = gga.latitude
            val longitude = gga.longitude
            val epoch = epoch
            // The epoch is null unless an RMC line was parsed since the last GGA, and in that case
            // no location is sent.
            if (latitude != null && longitude != null && epoch != null) {
                val location = Location("GSFGPS").apply {
                    this.latitude = latitude
                    this.longitude = longitude
                    time = epoch
                    extras = Bundle().apply {
                        putInt("satellites", gga.satelliteCount)
                    }
                    gga.altitude?.let { altitude = it }
                }

                locationProvider._locationListener?.onLocationChanged(location)
            }
        } finally {
            // Clearing here stops an old RMC time from stamping a later fix.
            epoch = null
        }
    }

    private fun parseGSV(line: String) {
        val gsv = GSV(line)
        satellitesInView.addAll(gsv.satellites)
    }

    private fun parseGSA(line: String) {
        val gsa = GSA(line)
        // IDs from several GSA lines add up until the next GGA clears them, and empty slots are
        // left out.
        satellitesIDsUserForFix.addAll(
            listOfNotNull(
                gsa.satellite1,
                gsa.satellite2,
                gsa.satellite3,
                gsa.satellite4,
                gsa.satellite5,
                gsa.satellite6,
                gsa.satellite7,
                gsa.satellite8,
                gsa.satellite9,
                gsa.satellite10,
                gsa.satellite11,
                gsa.satellite12
            )
        )
        // Sent on every GSA line, even when the PDOP is null.
        locationProvider._pdopListener?.invoke(gsa.positionDilutionOfPrecision)
    }

    private fun parseRMC(line: String) {
        val rmc = RMC(line)
        // The time field is hhmmss with optional fractions, so "123519.50" gives 12, 35 and 19.5
        // seconds, which is 500 ms.
        val hours = rmc.time.substring(0..1).toInt()
        val minutes = rmc.time.substring(2..3).toInt()
        val seconds = rmc.time.substring(4).toDouble()
        val msec = (seconds - seconds.toInt()) * 1000
        val date = rmc.date.substring(0..1).toInt()
        val month = rmc.date.substring(2..3).toInt()
        // The two-digit year is always placed in the 2000s.
        val year = rmc.date.substring(4..5).toInt() + 2000
        // Every field is overwritten on a UTC calendar, so the current time does not leak in, and
        // the month is shifted because Calendar months start at 0.
        epoch = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("UTC"))).apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, date)
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, seconds.toInt())
            set(Calendar.MILLISECOND, msec.toInt())
        }.timeInMillis
    }

    private fun parseGST(line: String) {
        val gst = GST(line)
        // Horizontal error estimate from the latitude and longitude standard deviations
        val standardDeviationHorizontal =
            sqrt(gst.stdLat.pow(2.0) + gst.stdLong.pow(2.0))
        // For example, deviations of 3 and 4 give an estimate of 5.
        locationProvider._eheListener?.invoke(standardDeviationHorizontal)
    }
}
