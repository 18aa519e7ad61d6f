package ca.norvatro.gsfmobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import ca.norvatro.gsfmobile.transfer.Windows.WindowsTransferReceiveActivity
import ca.norvatro.gsfmobile.ui.ListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherReachesLiteScreenWithDefaultSettings() {
        val screen = AppLauncher.start()
        assertEquals(LiteActivity::class.java, screen.javaClass)
    }

    @Test
    fun liteFtpTransferListsAndGsfNavButtonsOpenTheirScreens() {
        val lite = AppLauncher.start()
        val cm = lite.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        lite.findViewById<View>(R.id.btn_ftp_transfer).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.spinner_send_machine))

        lite.findViewById<View>(R.id.btn_list_manager).performClick()
        assertEquals(ListActivity::class.java.name, shadowOf(lite).nextStartedActivity.component!!.className)
        lite.findViewById<View>(R.id.btn_receive_gsfnav).performClick()
        assertEquals(WindowsTransferReceiveActivity::class.java.name, shadowOf(lite).nextStartedActivity.component!!.className)
    }
}
