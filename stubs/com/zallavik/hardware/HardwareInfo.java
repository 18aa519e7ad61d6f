// Stand-in for the licensing library's com.zallavik.hardware.HardwareInfo: the text describing
// this device, which HardwareKeyProvider hashes into the device key.
package com.zallavik.hardware;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class HardwareInfo {

    private HardwareInfo() {
    }

    /**
     * Joins the build's manufacturer, model, board and hardware names with the device's
     * ANDROID_ID, so one device always gives the same text.
     */
    public static String buildHardWareId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.join("|", Build.MANUFACTURER, Build.MODEL, Build.BOARD, Build.HARDWARE,
                        String.valueOf(androidId));
    }
}
