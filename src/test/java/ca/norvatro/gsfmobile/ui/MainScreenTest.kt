/*
 * Checks the main screen's first state: after AppLauncher.startMain, the bottom navigation has
 * five items with the map tab selected, and the navigation host shows a MapFragment.
 */
package ca.norvatro.gsfmobile.ui

import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainActivityOpensOnTheMapTabWithTheBottomNavigation() {
        val activity = AppLauncher.startMain()

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(5, nav.menu.size())
        assertEquals(R.id.show_map_fragment, nav.selectedItemId)
        val host = (activity as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        // The NavHostFragment's primary navigation fragment is the destination currently shown.
        assertTrue(host.childFragmentManager.primaryNavigationFragment is MapFragment)
    }
}
