// Stand-in for the licensing library's com.zallavik.LicenseData: what a licence check answers,
// whether the licence is active, until when it is valid and the server's signature over it.
package com.zallavik;

import java.time.ZonedDateTime;

public class LicenseData {

    private final Boolean active;
    private final ZonedDateTime validityPeriod;
    private final String licenseSignature;

    public LicenseData(Boolean active, ZonedDateTime validityPeriod, String licenseSignature) {
        this.active = active;
        this.validityPeriod = validityPeriod;
        this.licenseSignature = licenseSignature;
    }

    public Boolean getActive() {
        return active;
    }

    public ZonedDateTime getValidityPeriod() {
        return validityPeriod;
    }

    public String getLicenseSignature() {
        return licenseSignature;
    }

    /**
     * A licence with no validity period never expires.
     */
    public boolean isExpired() {
        return validityPeriod != null && validityPeriod.isBefore(ZonedDateTime.now());
    }
}
