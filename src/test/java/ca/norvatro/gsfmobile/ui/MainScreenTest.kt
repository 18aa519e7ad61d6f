package ca.norvatro.gsfmobile.ui

import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainActivityOpensOnTheMapTabWithTheBottomNavigation() {
        AppLauncher.grantPermissions()
        GsfMap.initializeAfterPermissionsReceived(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(5, nav.menu.size())
        assertEquals(R.id.show_map_fragment, nav.selectedItemId)
        val host = (activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        assertTrue(host.childFragmentManager.primaryNavigationFragment is MapFragment)
    }
}
