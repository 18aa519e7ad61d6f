/*
 * Maps a GNSS talker ID to its constellation by its first two characters.
 */
package ca.norvatro.gsfmap.location

enum class Constellation {
    GPS, // USA
    GLONASS, // Russia
    BEIDOU, // China
    GALILEO, // EU
    SBAS,
    UNKNOWN;

    companion object {
        fun fromTalkerId(talkerId: String): Constellation {
            if (talkerId.length < 2) {
                return UNKNOWN;
            }

            // Only the first two characters count, so "GPGSA" gives GPS. Any other prefix gives
            // UNKNOWN.
            return when (talkerId.slice(0..1)) {
                "GP" -> GPS
                "GL" -> GLONASS
                "GA" -> GALILEO
                "GB" -> BEIDOU
                else -> UNKNOWN
            }
        }
    }
}
