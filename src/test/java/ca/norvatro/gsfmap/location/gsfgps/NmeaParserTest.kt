package ca.norvatro.gsfmap.location.gsfgps

import android.location.Location
import android.location.LocationListener
import ca.norvatro.gsfmap.location.Constellation
import ca.norvatro.gsfmap.location.LocationManager.Companion.satelliteCount
import ca.norvatro.gsfmap.location.Satellite
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {
    private val locations = mutableListOf<Location>()
    private var satellites: List<Satellite> = listOf()
    private var pdop: Double? = null
    private var ehe: Double? = null

    /** A receiver's lines handed to the parser as the GPS services do, with the listeners LocationManager registers. */
    private fun receive(vararg lines: String) {
        val provider = object : GsfGpsLocationProvider() {}
        provider.registerListeners(
            LocationListener { locations.add(it) }, { satellites = it }, { pdop = it }, { ehe = it }, {}, {})
        val parser = NmeaParser(provider)
        lines.forEach { parser.parseLine(it) }
    }

    @Test
    fun receiverSentencesGiveTheFixValues() {
        receive(
            "\$GNRMC,201317.00,A,4549.12345,N,07330.54321,W,0.012,,150624,,,A*76",
            "\$GNGGA,201317.00,4549.12345,N,07330.54321,W,1,09,0.85,123.4,M,-32.1,M,,*70",
            "\$GNGSA,A,3,02,05,13,15,18,,,,,,,,1.52,0.85,1.26,1*07",
            "\$GNGSA,A,3,70,71,,,,,,,,,,,1.52,0.85,1.26,2*0D",
            "\$GPGSV,2,1,06,02,45,123,40,05,30,210,38,13,62,047,44,15,12,300,,1*69",
            "\$GPGSV,2,2,06,18,25,088,35,46,33,199,30,1*6A",
            "\$GLGSV,1,1,02,70,40,060,36,71,21,140,29,1*71",
            "\$GNGST,201317.00,4.10,4.34,3.73,94.13,4.09,4.25,4.27*4E",
            "\$GNRMC,201318.00,A,4549.12350,N,07330.54320,W,0.010,,150624,,,A*7E",
            "\$GNGGA,201318.00,4549.12350,N,07330.54320,W,1,09,0.85,123.6,M,-32.1,M,,*78",
        )

        assertEquals(2, locations.size)
        with(locations[0]) {
            assertEquals(45 + 49.12345 / 60, latitude, 1e-9)
            assertEquals(-(73 + 30.54321 / 60), longitude, 1e-9)
            assertEquals(123.4, altitude, 1e-9)
            assertEquals(9, satelliteCount)
            assertEquals(Instant.parse("2024-06-15T20:13:17Z").toEpochMilli(), time)
        }
        assertEquals(Instant.parse("2024-06-15T20:13:18Z").toEpochMilli(), locations[1].time)
        assertEquals(1.52, pdop!!, 1e-9)
        assertEquals(Math.hypot(4.09, 4.25), ehe!!, 1e-9)
        // the satellites in view of the first cycle, published when the next GGA closes it
        assertEquals(
            listOf("GPS 2 true 40", "GPS 5 true 38", "GPS 13 true 44", "GPS 15 true 0", "GPS 18 true 35",
                "SBAS 133 false 30", "GLONASS 6 true 36", "GLONASS 7 true 29"),
            satellites.map { "${it.constellation} ${it.id} ${it.usedInFix} ${it.quality.toInt()}" })
        assertEquals(Constellation.GPS, satellites.first { it.id == 13 }.constellation)
        assertEquals(62f, satellites.first { it.id == 13 }.elevation)
        assertEquals(47f, satellites.first { it.id == 13 }.azimuth)
    }

    @Test
    fun noFixAndBadSentencesGiveNoLocation() {
        receive(
            // no fix yet: GGA with quality 0
            "\$GNRMC,201317.00,V,,,,,,,150624,,,N*61",
            "\$GNGGA,201317.00,,,,,0,00,99.99,,,,,,*7E",
            // a GGA with a damaged checksum
            "\$GNRMC,201318.00,A,4549.12350,N,07330.54320,W,0.010,,150624,,,A*7E",
            "\$GNGGA,201318.00,4549.12350,N,07330.54320,W,1,09,0.85,123.6,M,-32.1,M,,*00",
            // a fix whose RMC time was lost: the GGA after the damaged one has no time to carry
            "\$GNGGA,201319.00,4549.12350,N,07330.54320,W,1,09,0.85,123.6,M,-32.1,M,,*79",
        )
        assertEquals(0, locations.size)
    }

    @Test
    fun aGlonassSatelliteSharingItsNumberWithAGpsOneIsKept() {
        fun nmea(body: String) = "$" + body + "*" + "%02X".format(body.fold(0) { c, ch -> c xor ch.code })
        receive(
            nmea("GPGSV,1,1,01,06,45,123,40"),
            nmea("GLGSV,1,1,01,70,40,060,36"), // GLONASS slot 6
            nmea("GNGGA,201317.00,,,,,0,00,99.99,,,,,,"),
        )
        assertEquals(listOf("GPS 6", "GLONASS 6"), satellites.map { "${it.constellation} ${it.id}" })
    }
}
