/*
 * Keeps a device identifier stable across launches by caching it in a file under the app's storage
 * path. initialize must run first. It prefers the cached value and asks Android for ANDROID_ID
 * only when no file could be read, then writes that value out for next time. The getters only read
 * the in-memory copy, either whole or cut down to its last six characters.
 */
package ca.norvatro.gsfmobile.license

import android.content.Context
import android.provider.Settings
import ca.norvatro.gsfmobile.StorageManager
import java.io.File
import java.nio.file.Paths

class DeviceID
{
    companion object
    {
        private lateinit var _fullDeviceID:String
        private const val DEVICE_ID_FILE_NAME = "device_id"
        private const val DEVICE_ID_LENGTH = 6
        // Resolved once, when the companion object first loads, from the storage path at that
        // moment.
        private val _deviceIDFilePath:String = Paths.get(StorageManager.getStoragePath() ,"Android",
            DEVICE_ID_FILE_NAME).toAbsolutePath().toString()

        fun initialize(context: Context)
        {
            val savedDeviceID = readDeviceIDFile()
            if(savedDeviceID != null)
                _fullDeviceID = savedDeviceID
            else
            {
                _fullDeviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                writeDeviceIDFile(_fullDeviceID)
            }
        }


        //region Private Methods
        private fun readDeviceIDFile() : String?
        {
            return try {
                val file = File(_deviceIDFilePath)
                if(file.exists())
                    file.readText()
                else
                    null
            }

            catch (ex:Exception) {null}
        }

        private fun writeDeviceIDFile(deviceID: String)
        {
            try
            {
                // Any write error is swallowed, which leaves no file, so the next initialize
                // queries ANDROID_ID again.
                File(_deviceIDFilePath).writeText(deviceID)
            }
            catch (ex:Exception) {}
        }

        //endregion

        //region Public Methods
        fun getDeviceID():String
        {
           // Before initialize this throws, because the lateinit field is unset. An ID shorter
           // than six characters is returned whole.
           return _fullDeviceID.takeLast(DEVICE_ID_LENGTH)
        }

        fun getFullDeviceID():String
        {
           return _fullDeviceID
        }
        //endregion
    }


}
