// Stand-in for the licensing library's com.zallavik.model.LicenseIdentity: which licence a
// request is about. The identity is the licence key.
package com.zallavik.model;

public class LicenseIdentity {

    private final String licenseKey;

    public LicenseIdentity(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * The value the licence signature is built over (services.AuthorizationService).
     */
    public String getIdentity() {
        return licenseKey;
    }
}
