/*
 * An activity that checks runtime permissions and requests them. Ungranted permissions come from
 * getUngrantedPermissions. requestPermissionsAwait issues a request with code 5 and suspends until
 * onRequestPermissionsResult passes the grant results to the stored callback.
 * manageUngrantedPermissions marks the state as not all granted. For contact, location and
 * notification permissions that are still denied and need no rationale, it offers a dialog that
 * opens the app's system settings page. A flag lets that dialog appear only once in the activity's
 * life.
 */
package ca.norvatro.gsfmobile.handler.Permissions

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PermissionHandler : AppCompatActivity()
{
    /**
     * Set on the first settings dialog and never cleared here, so later calls show no further
     * dialog.
     */
    private var _isPermissionDialogShown = false
    /**
     * Set by requestPermissionsAwait and invoked only for request code 5. A newer request replaces
     * the callback of an older one.
     */
    private var _permissionResultCallback: ((IntArray) -> Unit)? = null
    /**
     * Starts true. manageUngrantedPermissions sets it to false, and only the setter can set it
     * back.
     */
    private var _allPermissionsGranted = true

    fun getUngrantedPermissions(permissionList: ArrayList<String>): List<String> =
        permissionList.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    fun getIsPermissionDialogShownState(): Boolean = _isPermissionDialogShown

    fun getAllPermissionsGrantedState(): Boolean = _allPermissionsGranted

    fun setAllPermissionGrantedState(value: Boolean) { _allPermissionsGranted = value }

    suspend fun requestPermissionsAwait(permissions: Array<String>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            var resumed = false
            requestPermissions(permissions, 5)
            // The resumed flag stops a second result from resuming the continuation again. An
            // empty grantResults array makes all() true, so the request then resumes with true.
            _permissionResultCallback = { grantResults ->
                if (!resumed) {
                    continuation.resume(grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                    resumed = true
                }
            }
        }
    }

    /**
     * Filters by name first, so any permission not on the user-input list is skipped here. The
     * settings dialog uses the permission string as its title.
     */
    fun manageUngrantedPermissions(permissions: ArrayList<String>)
    {
        _allPermissionsGranted = false

        permissions
            .filter (this::permissionRequiresUserInputs)
            .forEach {
            // When shouldShowRequestPermissionRationale is false for a denied permission, this
            // branch sends the user to settings instead of asking again.
            if (checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(it))
                showPermissionSettingsDialog(it, "Some permissions are required for the app to function properly. Please enable them in the settings.")
        }
    }

    private fun showPermissionSettingsDialog(title: String, message: String)
    {
        if (_isPermissionDialogShown)
            return

        _isPermissionDialogShown = true

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Open Settings") { _, _ -> openAppSettings() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openAppSettings()
    {
        // Builds a "package:" URI for this app so the settings screen opens on its details page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Matches by case-insensitive substring, so "android.permission.ACCESS_FINE_LOCATION" matches
     * "ACCESS_FINE_LOCATION".
     */
    private fun permissionRequiresUserInputs(permission: String) : Boolean = arrayOf ("READ_CONTACTS",
        "WRITE_CONTACTS",
        "ACCESS_FINE_LOCATION",
        "ACCESS_COARSE_LOCATION",
        "POST_NOTIFICATIONS").any { permission.contains(it, true) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The code 5 must equal the one passed to requestPermissions in requestPermissionsAwait.
        if (requestCode == 5)
            _permissionResultCallback?.invoke(grantResults)
    }
}
