package ca.norvatro.gsfmobile

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ca.norvatro.gsfmap.GsfMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as the system does: Robolectric has created the Application from the manifest,
 * the user has granted every permission the app asks for, then the launcher activity runs and
 * the activity it starts is followed.
 */
object AppLauncher {
    fun grantPermissions() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // as on a device, the external storage is a storage volume (read by the all-files access check)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
    }

    /**
     * Starts MainActivity directly (behind the licence), after the steps SplashScreen takes before
     * it opens MainActivity: permissions granted, then the map library's after-permissions start.
     * Each test is a new app process, but the test JVM keeps GsfMap's one-shot start from an
     * earlier test (with that test's storage folder), so that start is run again for this one.
     */
    fun startMain(): MainActivity {
        grantPermissions()
        val app = RuntimeEnvironment.getApplication()
        for (flag in listOf("_initialization1", "_initialization2"))
            GsfMap::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        GsfMap.initialize(app, StorageManager.mapPath)
        // likewise the location singletons: the provider chosen and the internal GPS's system service
        ca.norvatro.gsfmap.location.LocationManager::class.java.getDeclaredField("_locationProvider")
            .apply { isAccessible = true }.set(null, null)
        ca.norvatro.gsfmap.location.InternalGPSProvider::class.java.getDeclaredField("androidLocationManager\$delegate")
            .apply { isAccessible = true }
            .set(ca.norvatro.gsfmap.location.InternalGPSProvider.instance, lazy { app.getSystemService(android.location.LocationManager::class.java) })
        GsfMap.initializeAfterPermissionsReceived(app)
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return mainController.get()
    }

    /** The last MainActivity that [startMain] started, to rotate the device with. */
    lateinit var mainController: org.robolectric.android.controller.ActivityController<MainActivity>

    /** Runs the launcher activity and returns the screen it ends on. */
    fun start(): Activity {
        grantPermissions()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return follow(splash) ?: splash
    }

    /** Runs the activity that [from] has started, if any, and returns it. */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, next).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Lets the main looper run until [condition] holds, for work on other threads; fails after 20 s. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** The texts a user sees: the open dialog's, else the activity's. */
    fun visibleTexts(activity: Activity): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        val root = if (dialog != null && dialog.isShowing) dialog.window!!.decorView else activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        return texts
    }
}
