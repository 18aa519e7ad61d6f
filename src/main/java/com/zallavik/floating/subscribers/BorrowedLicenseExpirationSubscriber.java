/*
 * Callback that FloatingService runs on a scheduler thread when a borrow period ends; the nested
 * class ignores the event.
 */
package com.zallavik.floating.subscribers;

import com.zallavik.floating.dto.LicenseBorrowResponse;

public interface BorrowedLicenseExpirationSubscriber {
    default void onBorrowedLicenseExpiration(LicenseBorrowResponse event) {}

    class IgnoreEventSubscriber implements BorrowedLicenseExpirationSubscriber {}
}
