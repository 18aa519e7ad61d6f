/*
 * Hosts the bottom-navigation screens and moves the activity into and out of lock task mode.
 * onCreate sets up GsfMap, inflates the layout, links the bottom bar to the navigation host and
 * builds the device policy objects. It must run before startLockTaskMode or stopLockTaskMode,
 * because both read the lateinit fields it fills. Starting lock mode pins the task, sets
 * lockStateActive, keeps the screen on and hides the bottom bar. Stopping undoes each of those
 * steps.
 */
package ca.norvatro.gsfmobile

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmobile.databinding.ActivityMainBinding
import ca.norvatro.gsfmobile.transfer.ActivityHelper
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    /**
     * Set only by this class, true on start and false on stop, so it is not read back from the
     * system's lock task state.
     */
    private var lockStateActive = false
    private lateinit var adminComponent: ComponentName
    /**
     * Used both in the isAdminActive check and as the admin extra of the activation request, so
     * the two refer to the same receiver.
     */
    private lateinit var componentNameReceiver: ComponentName
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var binding: ActivityMainBinding
    private lateinit var navView: BottomNavigationView

    companion object {
        const val PERMISSIONS_REQUEST_CODE = 5
        const val SCAN_CODE_NEW_LIST_REQUEST = 72
    }

    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = this

        GsfMap.initializeAfterPermissionsReceived(applicationContext)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        navView = binding.navView

        // Must come after setContentView, because the navigation host fragment exists only once
        // the binding's layout is attached.
        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        navView.setupWithNavController(navController)

        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
        componentNameReceiver = ComponentName(this, DeviceAdminReceiver::class.java)
    }

    fun isLockedTaskModeActive(): Boolean {
        return lockStateActive
    }

    /**
     * When the component is already an active admin, the lock steps run on the calling thread.
     * Otherwise they are posted to the UI thread together with the admin activation request.
     */
    fun startLockTaskMode() {
        // if the app is already an active device admin
        if (devicePolicyManager.isAdminActive(componentNameReceiver)) {
            startLockTask()
            lockStateActive = true
            setScreenToStayOn()
            hideAppNavbar()
        } else {
            runOnUiThread {
                val activateAdminIntent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                activateAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentNameReceiver)

                // The callback only logs the result code and does not gate what follows.
                ActivityHelper.callActivityWithCallback(
                    { resultCode, _ -> Log.i("GSF Mobile", resultCode.toString()) },
                    activateAdminIntent,
                    this)

                // Runs right after the activation request is launched, before its result comes
                // back.
                startLockTask()

                lockStateActive = true
                setScreenToStayOn()
                hideAppNavbar()
            }
        }
    }

    /**
     * Reverses startLockTaskMode step by step whatever lockStateActive currently holds.
     */
    fun stopLockTaskMode() {
        stopLockTask()
        lockStateActive = false
        revertScreenToNormalState()
        showAppNavbar()
    }

    private fun hideAppNavbar() {
        // GONE rather than INVISIBLE, so the bar takes no layout space while locked.
        navView.visibility = View.GONE
    }

    private fun showAppNavbar() {
        navView.visibility = View.VISIBLE
    }

    private fun setScreenToStayOn() {
        // The flag holds only while this window is shown, until revertScreenToNormalState clears
        // it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun revertScreenToNormalState() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}
