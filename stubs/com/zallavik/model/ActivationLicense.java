// Stand-in for the licensing library's com.zallavik.model.ActivationLicense: the licence a key
// asks to activate.
package com.zallavik.model;

public class ActivationLicense extends LicenseIdentity {

    private ActivationLicense(String licenseKey) {
        super(licenseKey);
    }

    public static ActivationLicense fromKey(String key) {
        return new ActivationLicense(key);
    }
}
