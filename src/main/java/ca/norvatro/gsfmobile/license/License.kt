/*
 * Wraps the licensing library's LicenseManager singleton for the app. It sets the manager up with
 * the package name and version, activates a key, and reports whether the current license is active
 * or expired and how many days ago it was last checked. It also derives a 12-digit product number
 * from the full ID held by DeviceID, so DeviceID.initialize must have run before getProductNumber.
 * Every method is a static call on the companion object and keeps no state of its own beyond
 * constants.
 */
package ca.norvatro.gsfmobile.license

import android.content.Context
import android.content.pm.PackageManager
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import com.zallavik.LicenseManager
import com.zallavik.ZallaVikConfiguration
import com.zallavik.model.ActivationLicense
import java.nio.file.Paths
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.time.Duration

class License
{
    companion object
    {
        private const val SCRAMBLE_KEY = "255059786674"
        private const val LICENSE_FILE_NAME = "GSF_Mobile_license"

        private fun getLicenseFilePath() : String { return Paths.get(
            StorageManager.getStoragePath(),"Android", LICENSE_FILE_NAME).toAbsolutePath().toString() }

        //region Public Methods
        /**
         * Generate a 12 digit product number from a device's ID
         */
        fun getProductNumber() : String
        {
            val deviceId = DeviceID.getFullDeviceID()
            val uuid = UUID.nameUUIDFromBytes(deviceId.toByteArray()).toString()

            // scramble from GUID into a 12 digit base 10 number
            var productNumber = ""
            // The UUID text has the 8-4-4-4-12 hex layout, so these ranges take characters 0-1 and
            // 5-6 of the first group, 9-10 of the second and 24-28 of the last, giving decimals of
            // 0-255, 0-255, 0-255 and 0-1048575. For example, 3f, 0a, ff and 1a2b3 give 63, 10,
            // 255 and 107187, joined as 6310255107187.
            productNumber += Integer.parseInt(uuid.substring(0, 2), 16)
            productNumber += Integer.parseInt(uuid.substring(5, 7), 16)
            productNumber += Integer.parseInt(uuid.substring(9, 11), 16)
            productNumber += Integer.parseInt(uuid.substring(24, 29), 16)

            // The four parts add up to 4 to 16 digits, so short results are padded with 4s,
            // turning 50916 into 509164444444, and long ones are cut to the first 12, turning
            // 6310255107187 into 631025510718.
            while (productNumber.length < 12)
                productNumber += "4"

            return productNumber.substring(0, 12)
        }

        fun getLicenseNumber():String?
        {
            return LicenseManager.getInstance().current?.identity?.licenseKey
        }

        fun activateLicense(key: String) : Boolean
        {
            val licenseManager = LicenseManager.getInstance()
            val license = licenseManager.activateLicense(ActivationLicense.fromKey(key))
            return licenseManager.checkLicense(license).active
        }

        fun getLastConnection(context: Context): Long?
        {
            try
            {
                val date = Date.from(LicenseManager.getInstance().current.lastCheck.toInstant())
                val now = Calendar.getInstance().time
                // toDays counts only whole days, so a check made 47 hours ago gives 1. Any
                // exception is shown in a dialog through context and yields null.
                return Duration.between(date.toInstant(), now.toInstant()).toDays()
            }
            catch(ex:Exception)
            {
                ExceptionManager.showMessageDialogAndLogException(context, "", ex,"Error")
                return null
            }
        }

        fun checkLicence() : Boolean
        {
            val licenceManager = LicenseManager.getInstance()
            return if (licenceManager.current != null)
                licenceManager.checkLicense(licenceManager.current).active
            else
                false
        }

        fun licenceIsExpired() : Boolean
        {
            val licence = LicenseManager.getInstance()
            return licence.checkLicense(licence.current).isExpired
        }

        @Throws(PackageManager.NameNotFoundException::class)
        fun licenseInitialize(context: Context)
        {
            val pInfo =  context.packageManager.getPackageInfo(context.packageName, 0)
            val config = ZallaVikConfiguration.builder()
                .apiKey("YOUR_API_KEY")
                .productCode("GSFMobile")
                .sharedKey("YOUR_SHARED_KEY")
                .appName(pInfo.packageName)
                .appVersion(pInfo.versionName)
                .build()
            LicenseManager.getInstance().initialize(config, context)
        }
        //endregion
    }
}
