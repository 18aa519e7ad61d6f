// Stand-in for the licensing library's com.zallavik.License: the licence this device holds, as
// services.LicenseRepository stores it, with the time of its last check by the server.
package com.zallavik;

import com.zallavik.model.LicenseIdentity;

import java.time.ZonedDateTime;

public class License {

    private final LicenseIdentity identity;
    private final ZonedDateTime lastCheck;

    public License(LicenseIdentity identity, ZonedDateTime lastCheck) {
        this.identity = identity;
        this.lastCheck = lastCheck;
    }

    public LicenseIdentity getIdentity() {
        return identity;
    }

    public ZonedDateTime getLastCheck() {
        return lastCheck;
    }
}
