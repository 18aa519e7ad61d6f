// Stand-in for rxlocationmanager-nmea's GGA (library not served here): the fix data sentence
// $--GGA,time,lat,N/S,lon,E/W,quality,satellites,hdop,altitude,M,separation,M,age,station*hh.
package net.samystudio.rxlocationmanager.nmea;

public class GGA extends Nmea {
    public enum Quality {
        FIX_NOT_AVAILABLE, GPS_FIX, DIFFERENTIAL_GPS_FIX, PPS_FIX, REAL_TIME_KINEMATIC, FLOAT_RTK, ESTIMATED,
        MANUAL_INPUT, SIMULATION;

        static Quality fromCode(Integer code) {
            if (code == null || code < 0 || code >= values().length)
                return FIX_NOT_AVAILABLE;
            return values()[code];
        }
    }

    public GGA(String message) {
        super(message);
    }

    public GGA(String message, boolean throwIfContentInvalid) {
        super(message, throwIfContentInvalid);
    }

    @Override
    public TokenValidator[] getTokenValidators() {
        return new TokenValidator[] {
            new TokenValidator(0, s -> s.endsWith("GGA")),
            new TokenValidator(2, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(4, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(6, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(7, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(9, TokenValidator.NUMBER_OR_EMPTY),
        };
    }

    public Double getLatitude() {
        return coordinateOrNull(2, 3);
    }

    public Double getLongitude() {
        return coordinateOrNull(4, 5);
    }

    public Quality getQuality() {
        return Quality.fromCode(intOrNull(6));
    }

    /** Satellites in use; an empty field gives 0. */
    public int getSatelliteCount() {
        Integer count = intOrNull(7);
        return count == null ? 0 : count;
    }

    /** Altitude above mean sea level, in meters. */
    public Double getAltitude() {
        return doubleOrNull(9);
    }
}
