// Stand-in for the licensing library's com.zallavik.identity.DeviceIdentity: the device id an
// IdentityProvider yields, asked directly or cached (hardware.DirectHardwareId, hardware.HardwareIdCache).
package com.zallavik.identity;

import android.content.Context;

public interface DeviceIdentity {
    String getDeviceId(Context context);
}
