/*
 * Parses one GSV sentence, which carries up to four satellite blocks of four fields each. Each
 * block is sliced out of the token list by getList, then passed to Satellite.fromIntValues. That
 * call turns it into a Satellite or null. The satellites property collects the non-null results.
 * Every field is computed lazily on first read.
 */
package ca.norvatro.gsfmap.location.gsfgps

import ca.norvatro.gsfmap.location.Constellation
import net.samystudio.rxlocationmanager.nmea.Nmea
import net.samystudio.rxlocationmanager.nmea.TokenValidator

class GSV(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    val time = data[1] as String

    /**
     * Returns four nulls when the sentence ends before this block, so fromIntValues yields null;
     * empty or non-numeric tokens map to null individually.
     */
    private val getList: (IntRange) -> List<Int?> = { r ->
        if (data.size <= r.endInclusive) {
            listOf(null, null, null, null)
        } else {
            data.slice(r).map { it.toIntOrNull() }
        }
    }

    val messageId: Int by lazy { (data[2] as String).toInt() }
    val totalMessage: Int by lazy { (data[1] as String).toInt() }
    val totalVisibleSv: Int? by lazy { (data[3] as String).toIntOrNull() }
    val constellation: Constellation by lazy { Constellation.fromTalkerId(data[0] as String) }
    val satellite1: Satellite? by lazy { Satellite.fromIntValues(constellation, getList(4..7)) }
    val satellite2: Satellite? by lazy { Satellite.fromIntValues(constellation, getList(8..11)) }
    val satellite3: Satellite? by lazy { Satellite.fromIntValues(constellation, getList(12..15)) }
    val satellite4: Satellite? by lazy { Satellite.fromIntValues(constellation, getList(16..19)) }
    /**
     * Recomputed on each read, but the four lazy satellites behind it are parsed once; missing
     * blocks drop out.
     */
    val satellites: List<Satellite> get() = listOfNotNull(satellite1, satellite2, satellite3, satellite4)
    override fun getTokenValidators(): Array<TokenValidator> = arrayOf()

    data class Satellite(
        val constellation: Constellation,
        val id: Int,
        val elevationInDegrees: Int,
        val azimuthInDegrees: Int,
        val snr: Int?,
        val nmeaId: Int
    ) {
        companion object {
            /**
             * A block needs id, elevation and azimuth; snr (index 3) may be null, as when the
             * satellite is not tracked.
             */
            fun fromIntValues(constellation: Constellation, values: List<Int?>): Satellite? {
                for (i in 0..2) {
                    if (values[i] == null) return null
                }
                var id = values[0]!!
                var parsedConstellation = constellation

                // Convert GPS IDs over 32 to SBAS
                if (parsedConstellation == Constellation.GPS) {
                    // For example, GPS id 33 becomes SBAS id 120.
                    if (id > 32) {
                        id += 87
                        parsedConstellation = Constellation.SBAS
                    }
                } else if (parsedConstellation == Constellation.GLONASS) {
                    // For example, GLONASS id 65 becomes 1.
                    id -= 64
                }
                // nmeaId keeps the unadjusted id from the sentence, while id holds the remapped
                // value.
                return Satellite(
                    parsedConstellation,
                    id,
                    values[1]!!,
                    values[2]!!,
                    values[3],
                    values[0]!!
                )
            }
        }
    }
}
