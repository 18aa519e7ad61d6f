// Stand-in for the licensing library's com.zallavik.LicenseManager. The licence server is not
// rebuilt and this stand-in always refuses: checkLicense answers "not active" and
// activateLicense throws ZallaVikServerException with the code "license_not_found". It never
// fails as a network error would. The stored licence is read through the library's own
// services.EncryptedFileLicenseRepository.
package com.zallavik;

import android.content.Context;

import com.zallavik.model.ActivationLicense;
import com.zallavik.model.ErrorResponse;
import com.zallavik.model.exceptions.ZallaVikServerException;
import com.zallavik.services.EncryptedFileLicenseRepository;
import com.zallavik.services.LicenseRepository;

public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseRepository licenseRepository;
    private License current;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the licence stored for the configuration's product; none stored leaves current null.
     */
    public void initialize(ZallaVikConfiguration configuration, Context context) {
        this.licenseRepository = new EncryptedFileLicenseRepository(configuration, context);
        this.current = licenseRepository.load();
    }

    public License getCurrent() {
        return current;
    }

    /**
     * The stand-in server knows no licence, so every key is refused.
     */
    public License activateLicense(ActivationLicense activationLicense) {
        throw new ZallaVikServerException(new ErrorResponse("license_not_found", "License not found"));
    }

    /**
     * The stand-in server holds no active licence.
     */
    public LicenseData checkLicense(License license) {
        return new LicenseData(false, null, null);
    }
}
