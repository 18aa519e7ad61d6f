// Stand-in for rxlocationmanager-nmea's Nmea (library not served here): an NMEA 0183 sentence split into its
// comma-separated fields. "$GNGST,201317.00,4.10*6B" gives data [GNGST, 201317.00, 4.10]: the leading '$' and the
// checksum are taken off. When throwIfContentInvalid is set, a wrong checksum or a field failing one of the
// sentence's token validators throws IllegalArgumentException.
package net.samystudio.rxlocationmanager.nmea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Nmea {
    private final List<String> data;

    public Nmea(String message) {
        this(message, true);
    }

    public Nmea(String message, boolean throwIfContentInvalid) {
        String body = message.trim();
        if (body.startsWith("$") || body.startsWith("!"))
            body = body.substring(1);
        int star = body.lastIndexOf('*');
        if (star >= 0) {
            String checksum = body.substring(star + 1);
            body = body.substring(0, star);
            if (throwIfContentInvalid && !checksum.isEmpty() && !checksumMatches(body, checksum))
                throw new IllegalArgumentException("NMEA checksum mismatch: " + message);
        }
        data = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(body.split(",", -1))));
        if (throwIfContentInvalid) {
            for (TokenValidator validator : getTokenValidators()) {
                if (!validator.isValid(data))
                    throw new IllegalArgumentException("Invalid NMEA field " + validator.getIndex() + ": " + message);
            }
        }
    }

    private static boolean checksumMatches(String body, String checksum) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
            sum ^= body.charAt(i);
        try {
            return Integer.parseInt(checksum.trim(), 16) == sum;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The fields of the sentence; index 0 is the address (talker and sentence type). */
    public List<String> getData() {
        return data;
    }

    public abstract TokenValidator[] getTokenValidators();

    /** The field at index, or "" past the end. */
    protected String field(int index) {
        return index < data.size() ? data.get(index) : "";
    }

    protected Integer intOrNull(int index) {
        String s = field(index).trim();
        if (s.isEmpty())
            return null;
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Double doubleOrNull(int index) {
        String s = field(index).trim();
        if (s.isEmpty())
            return null;
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Degrees from an NMEA (d)ddmm.mmmm field and its hemisphere letter: "4916.45","N" gives 49.274166...;
     * S and W are negative. Empty fields give null.
     */
    protected Double coordinateOrNull(int valueIndex, int hemisphereIndex) {
        Double value = doubleOrNull(valueIndex);
        if (value == null)
            return null;
        double degrees = Math.floor(value / 100);
        double result = degrees + (value - degrees * 100) / 60;
        String hemisphere = field(hemisphereIndex).trim();
        if (hemisphere.equals("S") || hemisphere.equals("W"))
            result = -result;
        return result;
    }
}
