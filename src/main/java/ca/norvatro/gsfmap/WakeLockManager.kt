package ca.norvatro.gsfmap

import android.content.Context
import android.os.PowerManager

/**
 * Prevents the Android device from sleeping.
 */
class WakeLockManager {
    private var _wakeLock: PowerManager.WakeLock? = null;

    /**
     * Acquires a partial wake lock to prevent the Android device from sleeping.
     *
     * @param context The current context.
     * @param uniqueTag A unique tag used to identify the "reason" why this device sleep is being prevented.
     */
    fun acquire(context: Context, uniqueTag: String) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Only the most recent lock is tracked, so release applies to that one alone.
        _wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                uniqueTag);

        // No timeout, so the lock is held until release is called.
        _wakeLock!!.acquire();
    }

    /**
     * Releases a partial wake lock and allows the Android device to now be able to sleep.
     */
    fun release() {
        // The reference is cleared, so a second release is a no-op instead of releasing an unheld
        // lock.
        _wakeLock?.release();
        _wakeLock = null;
    }
}
