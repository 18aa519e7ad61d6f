package ca.norvatro.gsfmap

import android.content.Context
import android.media.MediaScannerConnection

class StorageManager {
    companion object {
        /**
         * Hands a written file to the media scanner, so it shows up at once to a computer browsing
         * the device over USB (MTP). The scan runs in the background and nothing waits for it.
         */
        fun scanFileForMTP(context: Context, path: String) {
            MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
        }
    }
}
