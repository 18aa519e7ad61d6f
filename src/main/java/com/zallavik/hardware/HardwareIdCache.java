/*
 * Caches the key from the given identity provider, so it is computed once per instance.
 */
package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.identity.DeviceIdentity;

public class HardwareIdCache implements DeviceIdentity {
    private final IdentityProvider provider;

    /**
     * Volatile, so reads skip locking once the key is set.
     */
    private volatile String hardwareId;

    /**
     * Creates new HardwareIdCache
     *
     * @param provider the device key provider.
     */
    public HardwareIdCache(IdentityProvider provider) {
        this.provider = provider;
    }

    @Override
    public String getDeviceId(Context context) {
        if (hardwareId == null) {
            return setupHardwareId(context);
        }
        return hardwareId;
    }

    private synchronized String setupHardwareId(Context context) {
        // Concurrent first callers wait here, and this recheck stops them from asking the provider
        // again. A null key from the provider is simply requested again on the next call.
        if (hardwareId != null) {
            return hardwareId;
        }

        hardwareId = provider.getKey(context);
        return hardwareId;
    }
}
