package ca.norvatro.gsfmap

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test starts the app as a new process does. Robolectric keeps one class loader, and so the
 * map library's statics, across tests: GsfMap's one-shot initialization flags are cleared before
 * the Application is created, so that its start runs GsfMap.initialize again, on this test's
 * storage.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for (flag in listOf("_initialization1", "_initialization2"))
            GsfMap::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
    }
}
