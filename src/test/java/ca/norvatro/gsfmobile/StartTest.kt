package ca.norvatro.gsfmobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherReachesLiteScreenWithDefaultSettings() {
        val screen = AppLauncher.start()
        assertEquals(LiteActivity::class.java, screen.javaClass)
    }
}
