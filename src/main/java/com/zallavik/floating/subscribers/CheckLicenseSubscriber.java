/*
 * Callbacks for each periodic background check: onSuccess gets the response and onError gets the
 * identity and the failure. Both default to doing nothing, as in the nested class.
 */
package com.zallavik.floating.subscribers;

import com.zallavik.dto.CheckResponse;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

public interface CheckLicenseSubscriber {
    default void onSuccess(CheckResponse checkResponse) {}
    default void onError(LicenseIdentity request, ZallaVikException exception) {}

    class IgnoreCheckEventSubscriber implements CheckLicenseSubscriber {}
}
