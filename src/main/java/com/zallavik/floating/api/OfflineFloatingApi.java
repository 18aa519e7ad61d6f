/*
 * Implements FloatingApi for offline mode, where both calls throw ZallaVikException at once
 * instead of returning a Single.
 */
package com.zallavik.floating.api;

import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.model.exceptions.ZallaVikException;

import io.reactivex.Single;

import okhttp3.ResponseBody;

public class OfflineFloatingApi implements FloatingApi {

    @Override
    public Single<ResponseBody> releaseLicense(LicenseRequest releaseRequest) {
        // The exception is thrown by the call itself rather than emitted through the Single, so an
        // onError handler on the result never sees it.
        throw new ZallaVikException("offline mode, cannot call FloatingApi");
    }

    @Override
    public Single<LicenseBorrowResponse> borrowLicense(LicenseBorrowRequest borrowRequest) {
        throw new ZallaVikException("offline mode, cannot call FloatingApi");
    }
}
