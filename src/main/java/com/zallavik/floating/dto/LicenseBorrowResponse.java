/*
 * Reply to a borrow call, carrying the granted end time, the maximum borrow time, and the device
 * and license ids.
 */
package com.zallavik.floating.dto;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LicenseBorrowResponse {

    private ZonedDateTime borrowedUntil;
    private int maxBorrowTime;
    private String deviceId;
    private String licenseId;
}
