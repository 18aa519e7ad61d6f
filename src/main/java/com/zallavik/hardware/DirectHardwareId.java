package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.identity.DeviceIdentity;

/**
 * Uses the underlying identity provider directly to get the hardwareid
 */
public class DirectHardwareId implements DeviceIdentity {

    private final IdentityProvider identityProvider;

    /**
     * Creates new DirectHardwareId
     *
     * @param provider the device key provider.
     */
    public DirectHardwareId(IdentityProvider provider) {
        this.identityProvider = provider;
    }

    @Override
    public String getDeviceId(Context context) {
        // Asks the provider on every call and keeps nothing, so each call pays the provider's full
        // cost.
        return identityProvider.getKey(context);
    }
}
