package com.zallavik.hardware;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The machine information from which the device key can be built.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class MachineInfo {
    private final String macAddress;
    private final String ipAddresses;
    private final String osVersion;
    private final String hostname;
    private final String vmInfo;

    /**
     * Null and empty both mean no VM; any other text, even whitespace, counts as a VM.
     */
    public boolean isVM() {
        return vmInfo != null && !"".equals(vmInfo);
    }
}
