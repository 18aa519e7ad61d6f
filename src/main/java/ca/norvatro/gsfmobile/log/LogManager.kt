/*
 * Keeps one tag in its companion and sends every message and exception to the Android log under
 * that tag. initialize swaps the default "GSF" tag for the name and version, and only messages
 * logged after it carry them.
 */
package ca.norvatro.gsfmobile.log

import android.util.Log
import java.util.logging.Level

/**
 * The application's log, written to the Android log under the application's name and version.
 */
class LogManager {
    companion object {
        private var _tag = "GSF"

        fun initialize(appName: String, version: String) {
            _tag = "$appName $version"
        }

        fun logMessage(message: String, level: Level) {
            val priority = when {
                // The mapping uses thresholds, not exact matches: a level between WARNING and
                // SEVERE logs as WARN, and one below INFO, such as FINE, logs as DEBUG.
                level.intValue() >= Level.SEVERE.intValue() -> Log.ERROR
                level.intValue() >= Level.WARNING.intValue() -> Log.WARN
                level.intValue() >= Level.INFO.intValue() -> Log.INFO
                else -> Log.DEBUG
            }
            Log.println(priority, _tag, message)
        }

        fun logException(tag: String, e: Throwable) {
            Log.e(_tag, tag, e)
        }
    }
}
