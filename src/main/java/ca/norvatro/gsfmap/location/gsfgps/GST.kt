/*
 * Parses a GST sentence and exposes two of its fields as doubles, read lazily on first access
 * rather than when the object is built.
 */
package ca.norvatro.gsfmap.location.gsfgps

import net.samystudio.rxlocationmanager.nmea.Nmea
import net.samystudio.rxlocationmanager.nmea.TokenValidator

//$GNGST,201317.00,4.10,4.34,3.73,94.13,4.09,4.25,4.27*6B
class GST(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    val stdLat by lazy{ (data[6] as String).toDouble()}
    val stdLong by lazy{ (data[7] as String).toDouble()}

    override fun getTokenValidators(): Array<TokenValidator> = arrayOf()
}
