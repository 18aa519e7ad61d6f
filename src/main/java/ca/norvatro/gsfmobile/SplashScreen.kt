/*
 * Runs the app's start-up gate. It first gets every permission and special access it needs, one
 * step at a time, then checks the license and opens LiteActivity, MainActivity or LicenseActivity.
 * requestPermissions2 is called again after each permission reply (request code 1) and after each
 * settings screen returns through the activity-result launcher. Each call handles only the first
 * unmet requirement, so the chain moves forward one step per round trip until initialize runs.
 * After a 100 ms delay, initializeAfterDelay picks the screen from the license result or, when the
 * server can't be reached, from the days since the last connection. Every navigation goes through
 * startMyIntent.
 */
package ca.norvatro.gsfmobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmobile.handler.Permissions.PermissionHandler
import ca.norvatro.gsfmobile.license.License
import ca.norvatro.gsfmobile.license.LicenseNetworkException
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.ui.LicenseActivity

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.zallavik.model.exceptions.ZallaVikServerException

import java.io.File
import java.nio.file.Paths

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class SplashScreen : AppCompatActivity() {
    /**
     * Offline grace period in days. When the license server can't be reached, the days since the
     * last connection are subtracted from this to get the days left.
     */
    private val DAYS_BETWEEN_CONNECTION = 60
    /**
     * Limit on the days left. Above it the user only gets a toast; at or below it, but above zero,
     * a countdown dialog is shown. For example, 60 - 50 = 10 falls in the dialog range.
     */
    private val DAYS_BETWEEN_CONNECTION_ALERTE = 15

    /**
     * Set only by checkGPS. It stays at its previous value, false at first, if the provider query
     * throws.
     */
    private var gpsEnabled = false
    private var isPermissionDialogShown: Boolean = false
    /**
     * Counts the passes through requestPermissions2 that found runtime permissions still missing.
     * It lives as long as the activity instance, so repeated denials push it toward the cap of 50.
     */
    private var _permissionCheckedCount = 0

    /**
     * Registered as a field so the launcher exists before the activity starts, as the Activity
     * Result API requires. The callback ignores the result code and reruns the whole check chain,
     * so whatever the user did on the settings screen, the next unmet step is checked again.
     */
    private val _startPermissionIntentForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        requestPermissions2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash_screen)
        // enableEdgeToEdge draws content behind the system bars, so the root view is padded by
        // their insets to keep the layout clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Starts the permission chain. initialize is reached only from inside that chain.
        requestPermissions2()
    }

    private var permissionResultCallback: ((IntArray) -> Unit)? = null
    /**
     * Checks in a fixed order: the runtime group, BLUETOOTH_ADMIN, background location, all-files
     * access on API 30+, then installing unknown apps. Each call sends one request or opens one
     * screen and returns, and the reply re-enters this method, so later steps wait until the
     * earlier ones pass.
     */
    private fun requestPermissions2() {

        var permissionList = arrayListOf<String>()

        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Legacy storage permissions are asked only below API 31. From API 30 the all-files access
        // screen further down covers storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // These two runtime permissions exist only from API 33 (TIRAMISU), so they are added only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runtime Bluetooth permissions exist from API 31 (S) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN)

        }

        // Only the missing entries decide whether to prompt. The requests below still send the
        // whole list, and the entries already granted just come back granted.
        val permissionsToRequest =
            permissionList.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (permissionsToRequest.any()) {
            // Example: if the user keeps denying, each denial comes back through
            // onRequestPermissionsResult and adds one. On the 51st pass a dialog points to the app
            // details settings, and this pass returns without asking again, so the chain stops
            // here.
            _permissionCheckedCount++
            if (_permissionCheckedCount > 50) {
                MessageDialog.show(
                    this,
                    getString(R.string.permission_warning),
                    getString(R.string.permission_required),
                    positiveAction = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    })
                return
            }
            if (permissionsToRequest.any()) {
                for (permission in permissionsToRequest) {
                    // If the system asks for a rationale for any missing permission, the dialog
                    // comes first and the request waits for its positive button. The return after
                    // the first match keeps more than one dialog from stacking up.
                    if (this.shouldShowRequestPermissionRationale(permission)) {
                        MessageDialog.show(
                            this,
                            getString(R.string.permission_warning),
                            getString(R.string.permission_required),
                            positiveAction = {
                                requestPermissions(permissionList.toTypedArray(), 1)
                            })
                        return
                    }
                }
                // No rationale needed, so the whole list is requested directly. The reply arrives
                // with code 1 and runs this method again.
                requestPermissions(permissionList.toTypedArray(), 1)
                return
            }

        }

        // Asked only after the runtime group is fully granted, and on its own, in a separate round
        // trip.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_ADMIN), 1)
            return
        }

        // Background location is asked alone and only after the earlier steps pass. The dialog
        // can't be cancelled, so the user must press its button, which sends the request.
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(this).setTitle(title)
                .setMessage(getString(R.string.background_location_permission_is_required_please_enable_it_in_the_app_settings))
                .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 1
                    )
                }.setCancelable(false).show()
            return
        }

        // 30 is API level R, where all-files access is a special permission granted on a system
        // screen. Its result comes back through _startPermissionIntentForResult.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                _startPermissionIntentForResult.launch(intent)

                return
            }
        }
        // Installing unknown apps is likewise granted on a system screen, and returns through the
        // same launcher to rerun the chain.
        if (!packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            _startPermissionIntentForResult.launch(intent)
            return
        }
        // Reached only when every check above passed in this same call.
        initialize()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only code 1 moves the chain forward; replies with other codes are ignored here.
        if (requestCode == 1) {
            requestPermissions2()
        }

    }

    private suspend fun requestPermissionsAwait(permissions: Array<String>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            var _isContinuationResumed = false
            requestPermissions(permissions, 5)
            permissionResultCallback = { grantResults ->
                if (!_isContinuationResumed) {
                    continuation.resume(grantResults.all {
                        it == PackageManager.PERMISSION_GRANTED
                    })
                    _isContinuationResumed = true
                }
            }
        }
    }

    private fun showPermissionSettingsDialog(title: String, message: String) {
        if (isPermissionDialogShown) return
        isPermissionDialogShown = true
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(getString(R.string.open_settings)) { _, _ -> openAppSettings() }
            .setCancelable(false).show()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            val uri = Uri.fromParts("package", packageName, null)
            data = uri
        }
        startActivity(intent)
    }

    private fun isPermissionDangerous(permission: String): Boolean {
        val dangerousPermissions = arrayOf(
            "READ_CONTACTS",
            "WRITE_CONTACTS",
            "ACCESS_FINE_LOCATION",
            "ACCESS_COARSE_LOCATION",
            "POST_NOTIFICATIONS",
            "NEARBY_WIFI_DEVICES"
        )
        // Vérifie si la permission correspond à une des permissions dangereuses
        return dangerousPermissions.any { permission.contains(it, ignoreCase = true) }
    }

    private suspend fun requestPermissions() {

        val permissionHandler = PermissionHandler()

        var permissionList = arrayListOf<String>()
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        val permissionsToRequest =
            permissionList.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (permissionsToRequest.isNotEmpty()) {
            val isPermissionsGranted = requestPermissionsAwait(permissionsToRequest.toTypedArray())
            if (!isPermissionsGranted) {
                val missingDangerousPermissions = permissionList.filter { permission ->
                    isPermissionDangerous(permission) && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                }
                for (permission in missingDangerousPermissions) {
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        val permissionName =
                            packageManager.getPermissionInfo(permission, 0).loadLabel(
                                packageManager
                            ).toString()
                        showPermissionSettingsDialog(
                            permissionName, getString(R.string.permission_warning)
                        )
                        return
                    }
                }
            }
        }

        if (!isPermissionDialogShown) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsAwait(arrayOf(Manifest.permission.BLUETOOTH_ADMIN))
            }
            //On s'assure que c'est ok pour la localisation.
            val isLocationPermissionsGranted =
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            if (isLocationPermissionsGranted && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val isBackgroundLocationPermissionGranted =
                    requestPermissionsAwait(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                if (!isBackgroundLocationPermissionGranted && !shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                ) {
                    showPermissionSettingsDialog(
                        getString(R.string.permission_required),
                        getString(R.string.background_location_permission_is_required_please_enable_it_in_the_app_settings)
                    )
                    return
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    _startPermissionIntentForResult.launch(intent)
                }
            }
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                _startPermissionIntentForResult.launch(intent)
            }
        }

        val permissionsAreGranted = permissionList.all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

        if (permissionsAreGranted) {
            initialize()
        }
    }

    private fun initialize() {
        // Posts the license check to the Handler of the calling thread, 100 ms later, instead of
        // running it inside the permission callback.
        Handler().postDelayed({
            initializeAfterDelay()
        }, 100)
    }

    private fun initializeAfterDelay() {

        // Makes sure the default value list file exists before any screen is opened.
        checkAndCreateValueList()
        // When this setting is on, the license check is skipped entirely and the app opens
        // LiteActivity.
        if (AppSettings.instance.myLicense) {
            startMyIntent(Intent(this, LiteActivity::class.java))
        } else {
            try {

                // validateLicence returns false after a server rejection and has already shown its
                // own dialog by then. Network failures reach the LicenseNetworkException catch
                // below instead.
                if (validateLicence()) {
                    if (!License.licenceIsExpired()) {
                        startMyIntent(Intent(this, MainActivity::class.java))
                    } else {
                        val titre = getString(R.string.license_expired)
                        val message = getString(R.string.licence_expired_message)
                        // The positive action gets a boolean. Only true moves on to
                        // LicenseActivity; otherwise the splash screen stays.
                        MessageDialog.show(
                            this,
                            message,
                            titre,
                            getString(R.string.close),
                            positiveAction = {
                                if (it) {
                                    startMyIntent(Intent(this, LicenseActivity::class.java))
                                }
                            }
                        )
                    }
                } else {
                    val titre = getString(R.string.license_not_active)
                    val message = getString(R.string.licence_inactive_message)
                    // Shown whenever validation returned false, including after the server-error
                    // dialog from validateLicence.
                    MessageDialog.show(
                        this,
                        message,
                        titre,
                        getString(R.string.close),
                        positiveAction = {
                            if (it) {
                                startMyIntent(Intent(this, LicenseActivity::class.java))
                            }
                        }
                    )
                }
            } catch (e: LicenseNetworkException) {
                // Offline path: the days since the last recorded online connection decide which
                // branch runs.
                val lastConnectionDays = License.getLastConnection(this)

                // With no recorded value the user gets LiteActivity, not MainActivity.
                if (lastConnectionDays == null) {
                    startMyIntent(Intent(this, LiteActivity::class.java))
                } else if (DAYS_BETWEEN_CONNECTION - lastConnectionDays > DAYS_BETWEEN_CONNECTION_ALERTE) {

                    val daysRemaining = DAYS_BETWEEN_CONNECTION - lastConnectionDays
                    Toast.makeText(
                        this,
                        getString(
                            R.string.jour_restant_avant_de_devoir_valider_la_licence_par_internet,
                            daysRemaining.toString()
                        ),
                        Toast.LENGTH_LONG
                    ).show()

                    startMyIntent(Intent(this, MainActivity::class.java))

                } else if (DAYS_BETWEEN_CONNECTION - lastConnectionDays <= 0) {

                    val builder = AlertDialog.Builder(this)
                    val view = View.inflate(this, R.layout.dialog_no_acces_anymore, null)
                    builder.setView(view)
                    val dialog = builder.create()
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val gifImageView = view.findViewById<ImageView>(R.id.timer_gif)
                    Glide.with(this).load(R.raw.timer).into(gifImageView)
                    dialog.show()

                } else if (DAYS_BETWEEN_CONNECTION - lastConnectionDays <= DAYS_BETWEEN_CONNECTION_ALERTE) {
                    val daysRemaining = DAYS_BETWEEN_CONNECTION - lastConnectionDays
                    val builder = AlertDialog.Builder(this)
                    val view = View.inflate(this, R.layout.dialog_remainig_days, null)
                    builder.setView(view)
                    val dialog = builder.create()
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val gifImageView = view.findViewById<ImageView>(R.id.timer_gif)
                    Glide.with(this).load(R.raw.timer).into(gifImageView)
                    val textView = view.findViewById<TextView>(R.id.remaining_text)
                    textView.text = getString(
                        R.string.jour_restant_avant_de_devoir_valider_la_licence_par_internet,
                        daysRemaining.toString()
                    )
                    val closeButton = view.findViewById<MaterialButton>(R.id.btn_close_remaining)
                    closeButton.setOnClickListener {
                        startMyIntent(Intent(this, MainActivity::class.java))
                        dialog.dismiss()
                    }
                    dialog.show()

                }
            }
        }
    }

    /**
     * Every navigation goes through here: GPS check, map setup, start, then finish so the splash
     * screen doesn't stay on the back stack.
     */
    private fun startMyIntent(myIntent: Intent) {
        try {

            checkGPS()
            GsfMap.initializeAfterPermissionsReceived(applicationContext)
            startActivity(myIntent)
            finish()

        } catch (e: Exception) {

            MessageDialog.show(
                this,
                e.message.toString(),
                "Acme",
                getString(R.string.close),
            )
            startActivity(Intent(this, LicenseActivity::class.java))
            finish()
        }
    }

    /**
     * On success it returns the result of License.checkLicence unchanged.
     */
    private fun validateLicence(): Boolean {
        return try {
            License.checkLicence()
        } catch (ex: ZallaVikServerException) {
            val titre: String?
            val message: String
            // Known server error codes get their own title and message. Any other code is shown as
            // the title itself, with a generic contact message.
            when (ex.serverError.code) {
                "license_activated_max_times" -> {
                    titre = getString(R.string.license_activated_max_times)
                    message = getString(R.string.licence_activated_max_message)
                }

                "license_not_active" -> {
                    titre = getString(R.string.license_not_active)
                    message = getString(R.string.licence_inactive_message)
                }

                "trial_expired" -> {
                    titre = getString(R.string.trial_expired)
                    message = getString(R.string.trial_expired_message)
                }

                "license_not_found" -> {
                    titre = getString(R.string.license_not_found)
                    message = getString(R.string.check_license_number)
                }

                else -> {
                    titre = ex.serverError.code
                    message = getString(R.string.please_contact_us)
                }
            }
            MessageDialog.show(
                this, message, titre, getString(R.string.close)
            )
            false
        } catch (ex: Exception) {
            // Every other exception is rethrown as LicenseNetworkException, so
            // initializeAfterDelay treats it as offline and applies the grace-period rules.
            throw LicenseNetworkException()
        }
    }

    /**
     * Only warns with a toast; navigation goes on even when GPS is off.
     */
    private fun checkGPS() {
        val manager =
            applicationContext.getSystemService(LOCATION_SERVICE) as LocationManager
        // Keeps the manager in the lateinit field.
        locationManager = manager

        // If the provider query throws, the error is swallowed and gpsEnabled keeps its previous
        // value.
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ignored: Exception) {
        }
        if (!gpsEnabled) {
            Toast.makeText(this, getString(R.string.you_need_to_activate), Toast.LENGTH_LONG).show()
        }
    }

    private lateinit var locationManager: LocationManager

    /**
     * Writes a default list file into the SendToGSFLOG folder under the export path, but only when
     * that folder has no file whose name ends in "list".
     */
    private fun checkAndCreateValueList() {
        val path = Paths.get(StorageManager.exportPath, "/SendToGSFLOG")
        var fichierexiste = false
        path.toAbsolutePath().toString().let { directoryPath ->
            val dossier = File(directoryPath)
            for (file in dossier.listFiles()) {
                val nomFichier = file.name
                // Plain suffix match with no dot, so a name like "checklist" also counts as an
                // existing list.
                if (nomFichier.endsWith("list")) {
                    fichierexiste = true
                }
            }
            if (!fichierexiste) {
                val myFile =
                    File("${path}/" + getString(R.string.list_event) + "_GSF" + ".list")
                if (!myFile.exists()) {
                    // appendText creates the file and writes the default text from list_travaux.
                    // The exists check keeps that text from being appended a second time.
                    myFile.appendText(getString(R.string.list_travaux))
                }
            }
        }
        return
    }

    companion object {
        const val PERMISSIONS_REQUEST_CODE = 1
    }
}
