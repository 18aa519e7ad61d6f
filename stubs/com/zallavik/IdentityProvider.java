// Stand-in for the licensing library's com.zallavik.IdentityProvider: gives the key that
// identifies the licensed device (see hardware.HardwareKeyProvider, hardware.MockProvider).
package com.zallavik;

import android.content.Context;

public interface IdentityProvider {
    String getKey(Context context);
}
