// Stand-in for rxlocationmanager-nmea's RMC (library not served here): the recommended minimum sentence
// $--RMC,time,status,lat,N/S,lon,E/W,speed,course,date,magvar,E/W[,mode]*hh.
package net.samystudio.rxlocationmanager.nmea;

public class RMC extends Nmea {
    public RMC(String message) {
        super(message);
    }

    public RMC(String message, boolean throwIfContentInvalid) {
        super(message, throwIfContentInvalid);
    }

    @Override
    public TokenValidator[] getTokenValidators() {
        return new TokenValidator[] {
            new TokenValidator(0, s -> s.endsWith("RMC")),
            new TokenValidator(1, s -> s.matches("\\d{6}(\\.\\d*)?")),
            new TokenValidator(3, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(5, TokenValidator.NUMBER_OR_EMPTY),
            new TokenValidator(9, s -> s.matches("\\d{6}")),
        };
    }

    /** UTC time as hhmmss.ss. */
    public String getTime() {
        return field(1);
    }

    /** UTC date as ddmmyy. */
    public String getDate() {
        return field(9);
    }
}
