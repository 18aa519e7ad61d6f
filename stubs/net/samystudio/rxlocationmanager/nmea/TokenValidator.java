// Stand-in for rxlocationmanager-nmea's TokenValidator (library not served here): a check on one comma-separated
// field of an NMEA sentence, by index (0 is the address field, e.g. "GNGGA").
package net.samystudio.rxlocationmanager.nmea;

import java.util.function.Predicate;

public class TokenValidator {
    private final int index;
    private final Predicate<String> validator;

    public TokenValidator(int index, Predicate<String> validator) {
        this.index = index;
        this.validator = validator;
    }

    public int getIndex() {
        return index;
    }

    /** True when the field is present and passes the check. */
    public boolean isValid(java.util.List<String> data) {
        return index < data.size() && validator.test(data.get(index));
    }

    static final Predicate<String> ANY = s -> true;
    static final Predicate<String> NUMBER_OR_EMPTY = s -> s.isEmpty() || isNumber(s);

    static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
