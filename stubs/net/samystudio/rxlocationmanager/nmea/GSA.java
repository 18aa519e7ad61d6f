// Stand-in for rxlocationmanager-nmea's GSA (library not served here): the DOP and active satellites sentence
// $--GSA,mode,fixType,sv1,...,sv12,pdop,hdop,vdop[,systemId]*hh.
package net.samystudio.rxlocationmanager.nmea;

public class GSA extends Nmea {
    public GSA(String message) {
        super(message);
    }

    public GSA(String message, boolean throwIfContentInvalid) {
        super(message, throwIfContentInvalid);
    }

    @Override
    public TokenValidator[] getTokenValidators() {
        TokenValidator[] validators = new TokenValidator[17];
        validators[0] = new TokenValidator(0, s -> s.endsWith("GSA"));
        // fix type, the 12 satellite ids and the three DOP values
        for (int i = 2; i <= 17; i++)
            validators[i - 1] = new TokenValidator(i, TokenValidator.NUMBER_OR_EMPTY);
        return validators;
    }

    public Integer getSatellite1() { return intOrNull(3); }
    public Integer getSatellite2() { return intOrNull(4); }
    public Integer getSatellite3() { return intOrNull(5); }
    public Integer getSatellite4() { return intOrNull(6); }
    public Integer getSatellite5() { return intOrNull(7); }
    public Integer getSatellite6() { return intOrNull(8); }
    public Integer getSatellite7() { return intOrNull(9); }
    public Integer getSatellite8() { return intOrNull(10); }
    public Integer getSatellite9() { return intOrNull(11); }
    public Integer getSatellite10() { return intOrNull(12); }
    public Integer getSatellite11() { return intOrNull(13); }
    public Integer getSatellite12() { return intOrNull(14); }

    public Double getPositionDilutionOfPrecision() {
        return doubleOrNull(15);
    }
}
