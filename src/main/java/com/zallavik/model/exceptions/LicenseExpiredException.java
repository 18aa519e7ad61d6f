/*
 * Signals an expired license and always carries the fixed message shown.
 */
package com.zallavik.model.exceptions;

public class LicenseExpiredException extends ZallaVikException {

    public LicenseExpiredException() {
        super("License has expired");
    }

}
