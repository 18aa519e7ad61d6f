/*
 * Drives the settings screens under Robolectric the way a user does and checks that each choice
 * reaches AppSettings.instance. Where a setting feeds another object, such as LocationManager,
 * TracklogManager, BLEGsfGpsServiceConfig or OtherMachinesTracklogManager, that object is checked
 * too. Most tests host a fresh SettingsFragment through openSettingsTab, then use pick and type,
 * which find the preference dialog by the tag PreferenceFragmentCompat gives it. Both idle the
 * main looper after each click so dialogs and listeners run before the asserts. Other tests open
 * the lite home and its settings, migrate old string settings, delete exported files through their
 * dialogs, or switch MainActivity's bottom navigation between the settings and map tabs.
 */
package ca.norvatro.gsfmobile.settings

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.location.gsfgps.bluetooth.BLEGsfGpsServiceConfig
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.ui.LiteSettingsActivity
import ca.norvatro.gsfmobile.ui.LiteSettingsFragment
import ca.norvatro.gsfmobile.ui.SettingsFragment
import java.io.File
import androidx.navigation.fragment.NavHostFragment
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.mvt.MvtBasemapTileLayer
import ca.norvatro.gsfmobile.ui.BasemapFile
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * The full app's settings tab (licence check passed over), its fragment hosted on its own as
     * the navigation host hosts it (the map pickers' test opens it from MainActivity's bottom
     * navigation).
     */
    private fun openSettingsTab(): SettingsFragment {
        AppLauncher.grantPermissions()
        AppSettings.instance.myLicense = false
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        return fragment
    }

    private fun dialogOf(fragment: PreferenceFragmentCompat): AlertDialog {
        // The tag under which PreferenceFragmentCompat shows a preference's dialog fragment; this
        // code expects to find it in the parent fragment manager.
        val tag = "androidx.preference.PreferenceFragment.DIALOG"
        return (fragment.parentFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /** Taps a list preference and the entry holding value, as a user does. */
    private fun pick(fragment: PreferenceFragmentCompat, key: String, value: String) {
        val pref = fragment.findPreference<ListPreference>(key)!!
        pref.performClick()
        ShadowLooper.idleMainLooper()
        val list = dialogOf(fragment).listView
        // findIndexOfValue maps the stored value to its row; a value not among the entry values
        // gives -1, which is not a valid row, so value must be one the preference offers.
        val i = pref.findIndexOfValue(value)
        // Clicking the row stands in for the user's choice, and the idle that follows lets the
        // preference's change handling run.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        ShadowLooper.idleMainLooper()
    }

    /** Taps a text preference, types text and presses OK. */
    private fun type(fragment: PreferenceFragmentCompat, key: String, text: String) {
        fragment.findPreference<Preference>(key)!!.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = dialogOf(fragment)
        // android.R.id.edit is the id of the text field in the edit-text preference dialog; the OK
        // button then submits it.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsTabOpensWithTheProjectPreferences() {
        val fragment = openSettingsTab()
        // A further idle runs anything the fragment posted while laying out.
        ShadowLooper.idleMainLooper()
        assertTrue(fragment.findPreference<Preference>("locationProviderType") is LocationProviderTypePreference)
        assertTrue(fragment.findPreference<Preference>("protect") is LockSettingsView)
        val texts = AppLauncher.visibleTexts(fragment.requireActivity())
        assertTrue(texts.toString(), texts.contains(fragment.getString(R.string.username)))
    }

    @Test
    fun liteSettingsOpenFromTheLiteHome() {
        val home = AppLauncher.start()
        home.findViewById<Button>(R.id.btn_settings).performClick()
        // nextStartedActivity catches the intent the button sent without launching it, so the test
        // builds LiteSettingsActivity from that intent itself.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LiteSettingsActivity::class.java.name, next.component!!.className)
        val settings = Robolectric.buildActivity(LiteSettingsActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        // The activity is expected to add its fragment under the tag "settingsFrag".
        val fragment = settings.supportFragmentManager.findFragmentByTag("settingsFrag") as LiteSettingsFragment
        assertTrue(fragment.findPreference<Preference>("myLicense")!!.isVisible)
        val texts = AppLauncher.visibleTexts(settings)
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.username)))
    }

    @Test
    fun usernameRenamesTheTracklogDriver() {
        val fragment = openSettingsTab()
        // Going through the dialog means the fragment's own change handling does the rename, as
        // for a real user.
        type(fragment, "username", "Driver_7")
        assertEquals("Driver_7", AppSettings.instance.username)
        assertEquals("Driver_7", TracklogManager.driverName)
    }

    @Test
    fun emptyOrInvalidUsernameIsRefusedWithADialog() {
        val fragment = openSettingsTab()
        type(fragment, "username", "")
        // An empty name brings up a dialog with the username_cant_be_empty text; it is dismissed
        // before the next attempt.
        assertTrue(AppLauncher.visibleTexts(fragment.requireActivity()).contains(fragment.getString(R.string.username_cant_be_empty)))
        ShadowDialog.getLatestDialog().dismiss()
        // "a b" holds a space, which must be refused with a message starting with
        // machine_name_invalid_character.
        type(fragment, "username", "a b")
        val texts = AppLauncher.visibleTexts(fragment.requireActivity())
        assertTrue(texts.toString(), texts.any { it.startsWith(fragment.getString(R.string.machine_name_invalid_character)) })
        // Both refusals leave the name at "Android", so neither bad value was stored or passed on.
        assertEquals("Android", AppSettings.instance.username)
        assertEquals("Android", TracklogManager.driverName)
    }

    @Test
    fun locationProviderSwitchesTheLocationManager() {
        val fragment = openSettingsTab()
        // The BLE device preference stays hidden until GsfGPS_BLE is chosen as provider.
        assertTrue(!fragment.findPreference<Preference>("bleDeviceToUse")!!.isVisible)
        pick(fragment, "locationProviderType", "GsfGPS_BLE")
        assertEquals(LocationProviderType.GsfGPS_BLE, AppSettings.instance.locationProviderType)
        assertEquals(LocationProviderType.GsfGPS_BLE, LocationManager.locationProviderType)
        assertTrue(fragment.findPreference<Preference>("bleDeviceToUse")!!.isVisible)
    }

    @Test
    fun gpsDeviceIsPickedAmongScannedGsfgpsDevices() {
        val fragment = openSettingsTab()
        pick(fragment, "locationProviderType", "GsfGPS_BLE")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is turned on before the tap so the preference can start an LE scan; single()
        // then fails unless exactly one scan callback was registered.
        shadowOf(adapter).setEnabled(true)
        fragment.findPreference<Preference>("bleDeviceToUse")!!.performClick()
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        for (name in listOf("Phone", "GSFGPS-77")) {
            // Each address ends with the name's length, so "Phone" gives 05 and "GSFGPS-77" gives
            // 09, keeping the two devices apart.
            val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02d".format(name.length))
            shadowOf(device).setName(name)
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
            callback.onScanResult(0, ScanResult(device, null, 0, 0))
        }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Of the two scanned devices only one is listed, so "Phone" is left out and "GSFGPS-77" is
        // row 0.
        assertEquals(1, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        ShadowLooper.idleMainLooper()
        assertEquals("GSFGPS-77", AppSettings.instance.bleDeviceToUse)
        assertEquals("GSFGPS-77", BLEGsfGpsServiceConfig.deviceNameToUse)
    }

    @Test
    fun locationBufferOnAndSizeReachTheLocationManager() {
        val fragment = openSettingsTab()
        // The click flips the buffer switch, which the test expects to start off.
        fragment.findPreference<Preference>("useLocationBuffer")!!.performClick()
        type(fragment, "locationBufferSize", "35")
        assertTrue(AppSettings.instance.useLocationBuffer)
        assertTrue(LocationManager.useBuffer)
        // Under the default units the typed 35 is stored unchanged.
        assertEquals(35f, AppSettings.instance.locationBufferSize)
        assertEquals(35f, LocationManager.bufferSize)
    }

    @Test
    fun bufferSizeIsTakenInFeetUnderImperialAndKeptAtOneMetreAtLeast() {
        val fragment = openSettingsTab()
        pick(fragment, "displayUnit", "Imperial")
        type(fragment, "locationBufferSize", "100")
        // Under Imperial the typed number is feet: 100 × 0.3048 = 30.48 metres, checked to within
        // 0.01.
        assertEquals(30.48f, AppSettings.instance.locationBufferSize, 0.01f)
        type(fragment, "locationBufferSize", "0.5")
        // 0.5 feet is about 0.15 metres, below the one-metre floor, so 1 is stored and passed on.
        assertEquals(1f, AppSettings.instance.locationBufferSize)
        assertEquals(1f, LocationManager.bufferSize)
    }

    @Test
    fun listPreferencesStoreWhatAppSettingsReads() {
        val fragment = openSettingsTab()
        // Each pick stores an entry value string; the asserts check that AppSettings reads them
        // back as its enum values.
        pick(fragment, "displayUnit", "Imperial")
        pick(fragment, "FirstDayOfWeek", "Sunday")
        pick(fragment, "mapAutoPanOrientation", "DirectionUp")
        assertEquals(AppSettings.DisplayUnits.Imperial, AppSettings.instance.displayUnit)
        assertEquals(AppSettings.DayOfWeek.Sunday, AppSettings.instance.firstDayOfWeek)
        assertEquals(AppSettings.MapOrientation.DirectionUp, AppSettings.instance.mapAutoPanOrientation)
    }

    @Test
    fun daysOfOtherMachinesAreKeptBetweenOneAndThirty() {
        val fragment = openSettingsTab()
        type(fragment, "daySpan", "12")
        assertEquals(12, AppSettings.instance.otherMachineVisibleDaySpan)
        assertEquals(12, OtherMachinesTracklogManager.daysToDisplay)
        // 45 lies outside one to thirty, so both the setting and the manager keep the earlier 12.
        type(fragment, "daySpan", "45")
        assertEquals(12, AppSettings.instance.otherMachineVisibleDaySpan)
        assertEquals(12, OtherMachinesTracklogManager.daysToDisplay)
    }

    @Test
    fun oldStringSettingsAreMigratedAtStart() {
        val context = RuntimeEnvironment.getApplication()
        // The old keys hold strings, the day and orientation as localised display text; initialize
        // is expected to turn them into the typed settings read below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("gps", "GSFGPS")
            .putString("FirstWeekDay", context.getString(R.string.dimanche))
            .putString("mapOrientation", context.getString(R.string.direction_up))
            .commit()
        AppSettings.initialize(context)
        assertEquals(LocationProviderType.GsfGPS, AppSettings.instance.locationProviderType)
        assertEquals(AppSettings.DayOfWeek.Sunday, AppSettings.instance.firstDayOfWeek)
        assertEquals(AppSettings.MapOrientation.DirectionUp, AppSettings.instance.mapAutoPanOrientation)
    }

    @Test
    fun basemapIsPickedAmongTheMapsFolderFiles() {
        // An empty file is enough for the basemap picker to offer its name.
        File(GsfMap.mapStoragePath, "roads.basemap").apply { parentFile!!.mkdirs() }.writeText("")
        val fragment = openSettingsTab()
        pick(fragment, "basemap", "roads.basemap")
        assertEquals("roads.basemap", AppSettings.instance.basemap)
    }

    @Test
    fun wifiFileIsWrittenFromItsDialog() {
        val fragment = openSettingsTab()
        fragment.findPreference<Preference>("generate_wifi_file")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.txt_network_name).setText("Field")
        dialog.findViewById<EditText>(R.id.txt_network_password).setText("pw")
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        // The file holds the Wi-Fi network text form WIFI:S:name;T:type;P:password; with WPA as
        // the type.
        val file = File(StorageManager.exportPath, "SendToGSFLOG/wifiConfig.wifi")
        assertEquals("WIFI:S:Field;T:WPA;P:pw;", file.readText())
    }

    @Test
    fun sentFilesOfTheChosenExtensionAreDeleted() {
        AppLauncher.grantPermissions()
        val sent = File(StorageManager.exportPath, "SendToGSFLOG")
        val apk = File(sent, "app.apk").apply { writeText("x") }
        val list = File(sent, "names.list").apply { writeText("A") }
        val fragment = openSettingsTab()
        val screen = fragment.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it is DeleteSendToGSFLogPreference }.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<RecyclerView>(R.id.filter_list)
        // The filter list shows one row per extension; single() fails if the "apk" row is missing
        // or repeated.
        val apkRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.item_text).text == "apk" }
        apkRow.performClick()
        dialog.findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Only the chosen extension is deleted, so names.list survives.
        assertTrue(!apk.exists())
        assertTrue(list.exists())
    }

    /** Runs the main looper until cond holds (the code's own IO work runs on its threads). */
    private fun waitFor(cond: () -> Boolean) {
        // Polls for up to ten seconds, every 20 ms; the closing assert fails the test if cond
        // never held.
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun machineDataBeforeTheChosenDateIsDeleted() {
        AppLauncher.grantPermissions()
        val old = File(StorageManager.exportPath, "2020_01_02_m1.gsflogdb").apply { writeText("") }
        val recent = File(StorageManager.exportPath, "2030_01_02_m1.gsflogdb").apply { writeText("") }
        // the map data the main screen opens first (MainActivity.onCreate)
        GsfMap.initializeAfterPermissionsReceived(RuntimeEnvironment.getApplication())
        val fragment = openSettingsTab()
        val screen = fragment.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it is DeleteMachineDataPreference }.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePickerDialog months are zero-based, so 0 is the first month; the old file's name
        // starts with an earlier year and the recent one's with a later year.
        shadowOf(picker).onDateSetListenerCallback.onDateSet(picker.datePicker, 2025, 0, 1)
        dialog.findViewById<View>(R.id.btn_delete).performClick()
        // The confirmation appears only after work on other threads, so the test waits until the
        // latest dialog's positive button reads delete.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == fragment.getString(R.string.delete) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion runs off the main thread, so the test waits for the file to go before checking
        // the recent one stays.
        waitFor { !old.exists() }
        assertTrue(recent.exists())
    }

    @Test
    fun mapPickersOfTheMainSettingsTabListTheMapsFolderAndTheMapTabLoadsThePicks() {
        AppLauncher.grantPermissions()
        // Three map files of different kinds go into the maps folder before MainActivity starts,
        // so each picker can list its own.
        BasemapFile.write(File(StorageManager.mapPath, "top.basemap"))
        BasemapFile.write(File(StorageManager.mapPath, "scan.geopdf"))
        BasemapFile.writeRaster(File(StorageManager.mapPath, "photo.tiles"))
        val activity = AppLauncher.startMain()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        // Selecting the settings item makes the navigation host show SettingsFragment as its
        // primary navigation fragment.
        nav.selectedItemId = R.id.navigation_settings
        ShadowLooper.idleMainLooper()
        val fragment = host.childFragmentManager.primaryNavigationFragment as SettingsFragment

        pick(fragment, "overlay", "top.basemap")
        // the basemap picker no longer offers the file shown as overlay
        assertEquals(-1, fragment.findPreference<ListPreference>("basemap")!!.findIndexOfValue("top.basemap"))
        pick(fragment, "geopdf", "scan.geopdf")
        pick(fragment, "tiles", "photo.tiles")
        assertEquals(listOf("top.basemap", "scan.geopdf", "photo.tiles"),
            listOf(AppSettings.instance.overlay, AppSettings.instance.geopdf, AppSettings.instance.tiles))

        // Going back to the map tab shows the map again; its single MvtBasemapTileLayer must then
        // hold a renderer for each of the three picks.
        nav.selectedItemId = R.id.show_map_fragment
        ShadowLooper.idleMainLooper()
        val tileLayer = activity.findViewById<GsfMapView>(R.id.map_view).mapView.layerManager.layers
            .filterIsInstance<MvtBasemapTileLayer>().single()
        assertTrue(tileLayer.overlayMvtRenderer != null && tileLayer.geoPDFMvtRenderer != null && tileLayer.tilesMvtRenderer != null)
    }
}
