/*
 * Talks to the portal over HTTPS. A form login returns the raw token JSON, and getPWDLogin decodes
 * it and sends its access token as a bearer header, so the login call must come first. The dev
 * flag, which defaults to the app setting, picks the host. sendNewDeviceFile writes a short text
 * file describing this device and uploads it over SFTP with the password fetched earlier.
 * convertPWD hands that password to LoadPwd. Failures surface as the three nested exception types.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.ftp.SftpTransfer
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.license.License
import java.io.File
import java.net.URLEncoder
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudConnectionAndDownload (private val user: String, private val password: String, private val dev: Boolean = AppSettings.instance.portalDev) {
    companion object {
        private const val DEV_HOST = "portailgsf-dev.azurewebsites.net"
        private const val HOST = "portail.norvatro.ca"
    }

    private fun getHost(): String {
        return if(dev) DEV_HOST else HOST
    }

    /**
     * Any status other than 200, including server errors, is reported as
     * InvalidCredentialsException; use closes the response either way.
     */
    suspend fun getAccessToken(): String = withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        // Form values are URL-encoded so that characters like '&', '=' or '+' survive
        var requestBody = "email=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toRequestBody("application/x-www-form-urlencoded".toMediaType())
        val request = Request.Builder()
            .url("https://${getHost()}/api/Auth/login")
            .post(requestBody)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .build()

        client.newCall(request).execute().use { response ->
        if(response.code == 200) {
           val responseBody = response.body
            return@withContext responseBody.string()
        } else {
            throw InvalidCredentialsException()
        }
        }
    }

    suspend fun getPWDLogin(token: String): String = withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val jsonParse = Json
        // The token argument is the body returned by getAccessToken, parsed as ResponseToken.
        val tc = jsonParse.decodeFromString<ResponseToken>(token)

        val request = Request.Builder()
            .url("https://${getHost()}/api/Auth/getPWD")
            .addHeader("Authorization", "Bearer ${tc.accessToken}")
            .build()
        client.newCall(request).execute().use { response ->

        if(response.code == 200) {
            val responseBody = response.body
            return@withContext responseBody.string()
        } else if(response.code == 403) {
            throw UserForbiddenException()
        } else {
            throw UnableToConnectException()
        }
        }
    }

    suspend fun sendNewDeviceFile(pwd: String) {
        val customPath = StorageManager.configFilePath
        // The file name comes from the portal user with dots turned to underscores and then
        // lowercased, so "A.B" gives "a_b.device" under the config path.
        val filePath = Paths.get(
            customPath,
            AppSettings.instance.portalUser.replace(".", "_").lowercase() + ".device"
        ).toAbsolutePath().toString()

        val file = File(filePath)
        // An existing file is deleted and recreated empty so that the appends below start from
        // scratch.
        if (FilesHandler.fileExists(file)) {
            FilesHandler.deleteFile(file)
            withContext(Dispatchers.IO) {
                file.createNewFile()
            }
        }
        file.appendText("${AppSettings.instance.portalUser}\n")
        file.appendText("${AppSettings.instance.username}\n")

        // Lines written are the portal user, the username, then Lite or Pro, with the license
        // number after Pro when one is present.
        if (AppSettings.instance.myLicense) {
            file.appendText("Lite")
        } else {
            file.appendText("Pro\n")
            val licenseNumber = License.getLicenseNumber()
            if (licenseNumber != null) {
                file.appendText(if (licenseNumber.isEmpty()) "" else licenseNumber)
            }
        }

        SftpTransfer.uploadGSFMobileDeviceFileAsync(pwd, file.path) {}
    }

    fun convertPWD(context: Context, pwd: String) {
        val loadPwd = LoadPwd(context, pwd)
        loadPwd.importFtpConfig()
        loadPwd.createPwdFile()
    }

    fun getPermission(token: String): String {
        return "allow"
    }

    class UserForbiddenException : Exception()
    class UnableToConnectException : Exception()
    class InvalidCredentialsException : Exception()
}
