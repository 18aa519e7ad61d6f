/*
 * Exercises MainActivity's capture-list tab: listing, editing, deleting and showing captures on
 * the map, saving and sharing them as GPX, KML or geogsf files, and importing a geogsf file picked
 * on the device. openCaptureList runs first in each test, because it starts the activity the other
 * helpers read through the lateinit activity field. It also saves the two waypoints before the tab
 * opens. rows forces a layout of the RecyclerView to get its row views, and exportAll, save and
 * saveAll walk through the export dialogs. pick answers the file picker with a content URI backed
 * by Robolectric's content resolver.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.goto_.Goto
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.SaveFeaturesDialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element
import java.io.File
import kotlin.math.abs
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class CaptureListTest {
    /** The waypoints captured before each test: label, comment, latitude, longitude. */
    private val waypoints = listOf(
        listOf("A", "first", 46.8, -71.2),
        listOf("B", "second & more", 46.9, -71.3),
    )

    /**
     * Set by openCaptureList; any helper used before it throws an uninitialized-property error.
     */
    private lateinit var activity: MainActivity

    /** Captures the waypoints the way the map's capture does, then opens the capture-list tab. */
    private fun openCaptureList(): CaptureListFragment {
        activity = AppLauncher.startMain()
        // a new process: the FileProvider has not yet read this run's storage roots
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The entries are lists of Any, so each value is cast back to its type when destructured.
        for ((label, cmt, lat, lon) in waypoints)
            // Saved before the tab is selected, so the list shows both when it first appears.
            Capture.captureWaypoint(lat as Double, lon as Double).apply {
                this.label = label as String; this.cmt = cmt as String; color = GeopackageManager.Color.ROUGE
            }.save()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_capture_list
        // Idling one second of main-looper time also runs work posted with a delay of up to a
        // second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val host = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        // The capture list is the navigation host's current destination; the cast fails if another
        // fragment is shown.
        return host.childFragmentManager.primaryNavigationFragment as CaptureListFragment
    }

    private fun rows(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.data_list_capture)
        // The list is measured and laid out at 1000 × 3000 px so the RecyclerView creates and
        // binds its child rows. Only rows that fit within that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun label(row: View) = row.findViewById<TextView>(R.id.feature_label_txt).text.toString()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws IllegalStateException with the screen's visible texts, which shows what
            // appeared instead.
            check(System.currentTimeMillis() < end) { "$what; screen: ${AppLauncher.visibleTexts(activity)}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun click(dialog: Dialog, id: Int) {
        // A missing view fails with its resource name, the latest toast and the screen's texts
        // rather than a bare null error.
        checkNotNull(dialog.findViewById<View>(id)) {
            "no ${activity.resources.getResourceEntryName(id)}; toast ${ShadowToast.getTextOfLatestToast()}; screen ${AppLauncher.visibleTexts(activity)}"
        }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Selects every row, presses the batch export button and then [action] in the export dialog. */
    private fun exportAll(action: Int): Dialog {
        // the selection stays after a save
        activity.findViewById<CheckBox>(R.id.checkbox_select_all).let { if (!it.isChecked) it.performClick() }
        activity.findViewById<View>(R.id.btn_batch_export).performClick()
        ShadowLooper.idleMainLooper()
        // The latest dialog after the batch export button is the export dialog. Clicking action in
        // it opens the name-and-type dialog, which is returned.
        click(ShadowDialog.getLatestDialog(), action)
        return ShadowDialog.getLatestDialog()
    }

    /** Fills the name/type dialog and presses its save button. */
    private fun save(dialog: Dialog, name: String, type: Int) {
        dialog.findViewById<EditText>(R.id.txt_file_name).setText(name)
        // type is the id of a radio button in that dialog, one of those that ext maps to an
        // extension.
        dialog.findViewById<RadioButton>(type).isChecked = true
        click(dialog, R.id.btn_save_under)
    }

    private fun saveAll(name: String, type: Int): File {
        // The toast count is taken before saving, so the wait below reacts only to the toast this
        // save shows.
        val toasts = ShadowToast.shownToastCount()
        save(exportAll(R.id.btn_save_export), name, type)
        waitUntil("saved toast") { ShadowToast.shownToastCount() > toasts }
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        // The expected file is the export folder, then the name, then the extension for type, for
        // example caps.gpx.
        return File(StorageManager.exportPath, "$name.${ext(type)}")
    }

    /**
     * Returns null for any other id, which would make saveAll's expected file name end in .null.
     */
    private fun ext(type: Int) = mapOf(R.id.radio_gpx to "gpx", R.id.radio_kml to "kml", R.id.radio_gsfmobile to "gsfmobile")[type]

    private fun xml(file: File) = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement

    private fun Element.all(tag: String) = getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it) as Element } }

    /**
     * single throws unless the element holds exactly one descendant with that tag.
     */
    private fun Element.text(tag: String) = all(tag).single().textContent

    @Test
    fun savedGpxKmlAndGeoGsfHoldTheCapturesCoordinatesAndAttributes() {
        openCaptureList()
        // Rows appear in capture order, A then B.
        assertEquals(waypoints.map { it[0] }, rows().map { label(it) })

        val gpx = xml(saveAll("caps", R.id.radio_gpx)).all("wpt")
        // Each wpt must carry the label as name, the stored coordinates, and the colour ROUGE
        // written as Rouge.
        assertEquals(waypoints.map { listOf(it[0], it[2], it[3], "Rouge") },
            gpx.map { listOf(it.text("name"), it.getAttribute("lat").toDouble(), it.getAttribute("lon").toDouble(), it.text("sym")) })
        // The cmt text must start with the comment, ampersand included, followed by a semicolon;
        // what follows is not checked.
        gpx.forEachIndexed { i, wpt -> assertTrue(wpt.text("cmt"), wpt.text("cmt").startsWith("${waypoints[i][1]};")) }

        val kml = xml(saveAll("caps", R.id.radio_kml)).all("Placemark")
        // KML writes longitude first: A becomes -71.2,46.8,0.0.
        assertEquals(waypoints.map { listOf(it[0], "${it[3]},${it[2]},0.0") },
            kml.map { listOf(it.text("name"), it.text("coordinates")) })
        // The description must hold a Cmt: line for the comment, ending in a newline.
        kml.forEachIndexed { i, p -> assertTrue(p.text("description"), p.text("description").contains("Cmt: ${waypoints[i][1]}\n")) }

        // The same base name is reused; the different extensions keep the three files apart.
        val geogsf = saveAll("caps", R.id.radio_gsfmobile)
        SQLiteDatabase.openDatabase(geogsf.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT Label, Cmt, COULEUR, gsf_geometry_type, gsf_geometry_json, gsf_prj_wkid FROM features ORDER BY gsf_objectid", null).use { c ->
                for ((label, cmt, lat, lon) in waypoints) {
                    assertTrue(c.moveToNext())
                    assertEquals(listOf(label, cmt, "Rouge", "POINT", 4326L), listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(5)))
                    // The stored JSON is parsed back into a point, whose x is the longitude and y
                    // the latitude.
                    val point = Geometry.fromGeoJSON("POINT", c.getString(4)) as Point
                    assertEquals(lon as Double, point.x, 1e-6)
                    assertEquals(lat as Double, point.y, 1e-6)
                }
                // Being on the last row after two moves proves the table holds exactly the two
                // captures.
                assertTrue(c.isLast)
            }
        }
    }

    @Test
    fun anExportedGeoGsfPickedOnTheDeviceImportsIntoAnEmptyDataGpkg() {
        val fragment = openCaptureList()
        val table = GeopackageManager.waypointFeatureTable
        val file = File(StorageManager.exportPath, "caps.gsfmobile")
        // exportFeatures is called directly, inside runBlocking, to make the file the import
        // reads.
        runBlocking {
            GeoGsfManager.exportFeatures(activity, table.features,
                GeoGsfManager.Companion.GeoGsfFeatureTableDefinition.fromGeopackageFeatureTable(table), file.path)
        }
        // The source table is emptied, so the assertions can only see features the import put in
        // the other-waypoints table.
        table.deleteAllFeatures()

        pick(file.name, file.readBytes())
        // The import counts as finished when the importation2 text appears on screen.
        waitUntil("import finished") { AppLauncher.visibleTexts(activity).contains(activity.getString(R.string.importation2)) }

        val imported = GeopackageManager.otherWaypointFeatureTable.features
        assertEquals(waypoints.map { it.take(2) }, imported.map { listOf(it.attributes["Label"], it.attributes["Cmt"]) })
        imported.forEachIndexed { i, f ->
            assertEquals(waypoints[i][3] as Double, (f.geometry as Point).x, 1e-6)
            assertEquals(waypoints[i][2] as Double, (f.geometry as Point).y, 1e-6)
        }

        // the imported layer is listed read-only
        fragment.spinnerTable.setSelection((0 until fragment.spinnerTable.count)
            .single { fragment.spinnerTable.getItemAtPosition(it) == activity.getString(R.string.imported_waypoints) })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After the spinner switches to the imported_waypoints entry, the list shows the imported
        // rows, still in capture order.
        assertEquals(waypoints.map { it[0] }, rows().map { label(it) })
        rows()[0].performLongClick()
        ShadowLooper.idleMainLooper()
        val edit = ShadowDialog.getLatestDialog()
        // Read-only shows in the long-press dialog as a hidden confirm button and a disabled label
        // field.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.btn_confirm_edit_waypoint).visibility)
        assertTrue(!edit.findViewById<View>(R.id.txt_label_name).isEnabled)
        edit.dismiss()

        // a file of another kind is refused
        pick("notes.txt", "not a geogsf".toByteArray())
        waitUntil("refused") { AppLauncher.visibleTexts(activity).contains(activity.getString(R.string.file_uncompatible)) }
        // The count is still two: the refused file added no features.
        assertEquals(2, GeopackageManager.otherWaypointFeatureTable.features.size)
    }

    /** Presses the import button and answers the file picker with a document of that name and contents. */
    private fun pick(name: String, contents: ByteArray) {
        // The import button starts a chooser whose EXTRA_INTENT is the GET_CONTENT request.
        // nextStartedActivityForResult takes that request so its result can be delivered.
        activity.findViewById<View>(R.id.btn_batch_import_local).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, (picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.action)
        // the picker's answer: a document URI whose provider gives the file's name and contents
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F$name")
        // The app reads the picked URI's contents from this registered stream.
        shadowOf(activity.contentResolver).registerInputStream(picked, contents.inputStream())
        // A one-row cursor in which every column reads as name and is never null, so a
        // display-name query gets the file name.
        shadowOf(activity.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun isNull(column: Int) = false
            override fun getString(column: Int) = name
            override fun close() {}
        })
        // Returns RESULT_OK with the document URI as data, as a picker does.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
    }

    @Test
    fun editingACaptureFromItsLongPressDialogPersists() {
        openCaptureList()
        // Row 1 is B, and the long-press dialog opens with its label filled in.
        rows()[1].performLongClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("B", dialog.findViewById<EditText>(R.id.txt_label_name).text.toString())
        dialog.findViewById<EditText>(R.id.txt_label_name).setText("B2")
        dialog.findViewById<EditText>(R.id.txt_comment_name).setText("edited")
        // After confirming, both the list and the stored table must show the edits.
        click(dialog, R.id.btn_confirm_edit_waypoint)

        assertEquals(listOf("A", "B2"), rows().map { label(it) })
        val stored = GeopackageManager.waypointFeatureTable.features.map { listOf(it.attributes["Label"], it.attributes["Cmt"]) }
        assertEquals(listOf(listOf("A", "first"), listOf("B2", "edited")), stored)
    }

    @Test
    fun showOnMapCentresTheMapOnACaptureAndGotoTargetsIt() {
        openCaptureList()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Long-presses a row and returns the dialog it opened.
        fun longPress(row: Int): Dialog {
            rows()[row].performLongClick()
            ShadowLooper.idleMainLooper()
            return ShadowDialog.getLatestDialog()
        }

        // Showing B on the map switches the bottom navigation to the map, and the map's centre
        // must reach 46.9, −71.3.
        click(longPress(1), R.id.btn_show_in_map)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.show_map_fragment, nav.selectedItemId)
        val position = activity.findViewById<GsfMapView>(R.id.map_view).mapView.model.mapViewPosition
        // position is the map's live position object, re-read on each poll. The longitude is
        // negative, so adding 71.3 measures the distance from −71.3.
        waitUntil("map centred on B: ${position.center}") {
            abs(position.center.latitude - 46.9) < 1e-5 && abs(position.center.longitude + 71.3) < 1e-5
        }

        nav.selectedItemId = R.id.navigation_capture_list
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Goto from A's dialog also switches to the map and sets Goto.target to A, with x the
        // longitude and y the latitude.
        click(longPress(0), R.id.btn_goto)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.show_map_fragment, nav.selectedItemId)
        assertEquals(-71.2, Goto.target!!.x, 1e-6)
        assertEquals(46.8, Goto.target!!.y, 1e-6)
    }

    @Test
    fun deletingTheSelectedCapturesRemovesThemFromTheListAndTheTable() {
        openCaptureList()
        // A plain click selects row A for the batch delete.
        rows()[0].performClick()
        activity.findViewById<View>(R.id.btn_open_delete_dialog).performClick()
        ShadowLooper.idleMainLooper()
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm_delete)

        assertEquals(listOf("B"), rows().map { label(it) })
        assertEquals(listOf("B"), GeopackageManager.waypointFeatureTable.features.map { it.attributes["Label"] })

        // the long-press dialog's delete
        rows()[0].performLongClick()
        ShadowLooper.idleMainLooper()
        // The long-press dialog's delete opens a confirmation dialog like the batch one.
        click(ShadowDialog.getLatestDialog(), R.id.delete_waypoint)
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm_delete)
        // Both the list and the table end empty.
        assertEquals(0, rows().size)
        assertEquals(0, GeopackageManager.waypointFeatureTable.features.size)
    }

    @Test
    fun shareSendsTheSavedFileOrAZipOfSeveralThroughTheFileProvider() {
        val fragment = openCaptureList()
        // Waits for the share chooser, then returns the SEND intent wrapped in it and the file URI
        // that intent carries.
        fun shared(): Pair<Intent, Uri> {
            waitUntil("chooser started") { shadowOf(activity).peekNextStartedActivity() != null }
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            return send to uri
        }
        // The URI FileProvider gives for a file in the export folder under the app's .provider
        // authority.
        fun providerUri(name: String) = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", File(StorageManager.exportPath, name))

        // waypoints: one GPX file
        save(exportAll(R.id.btn_share_export), "shared", R.id.radio_gpx)
        // The GPX is written to the export folder as well as shared, which the count of its wpt
        // elements below checks.
        val (send, uri) = shared()
        assertEquals("application/gpx", send.type)
        assertEquals(providerUri("shared.gpx"), uri)
        assertEquals(2, xml(File(StorageManager.exportPath, "shared.gpx")).all("wpt").size)

        // two lines: one GPX file each, sent in one zip
        val lines = listOf(listOf(Point(-71.0, 46.0), Point(-71.1, 46.1)), listOf(Point(-72.0, 47.0), Point(-72.1, 47.2)))
        // Two polylines are saved directly, labelled L0 and L1.
        lines.forEachIndexed { i, points ->
            Capture.capturePolyline(points).apply { label = "L$i" }.save()
        }
        val lineLabel = activity.getString(R.string.polylines)
        // Switching the spinner to the polylines entry lists the new lines for export.
        fragment.spinnerTable.setSelection((0 until fragment.spinnerTable.count).single { fragment.spinnerTable.getItemAtPosition(it) == lineLabel })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        save(exportAll(R.id.btn_share_export), "lines", R.id.radio_gpx)
        val (zipSend, zipUri) = shared()
        // Several lines go out as one zip named after the save name, with one GPX per line named
        // name_label.gpx.
        assertEquals("application/zip", zipSend.type)
        assertEquals(providerUri("lines.zip"), zipUri)
        val zip = File(StorageManager.exportPath, "lines.zip").readBytes()
        val entries = mutableMapOf<String, String>()
        ZipInputStream(zip.inputStream()).use { z ->
            while (true) { val e = z.nextEntry ?: break; entries[e.name] = z.readBytes().decodeToString() }
        }
        assertEquals(setOf("lines_L0.gpx", "lines_L1.gpx"), entries.keys)
        lines.forEachIndexed { i, points ->
            val trkpts = Regex("<trkpt lat=\"([^\"]+)\" lon=\"([^\"]+)\"/>").findAll(entries["lines_L$i.gpx"]!!)
                .map { it.groupValues[2].toDouble() to it.groupValues[1].toDouble() }.toList()
            // The regex captures lat first and lon second, and these are swapped into (lon, lat)
            // pairs to match each point's x and y.
            assertEquals(points.size, trkpts.size)
            points.zip(trkpts).forEach { (p, t) -> assertEquals(p.x, t.first, 1e-6); assertEquals(p.y, t.second, 1e-6) }
        }
    }

    @Test
    fun anEmptyOrInvalidExportNameKeepsTheDialogOpenWithAnErrorAndSavesNothing() {
        openCaptureList()
        val dialog = exportAll(R.id.btn_save_export)
        val layout = dialog.findViewById<TextInputLayout>(R.id.layout_file_name)

        // An empty name shows the missing-name error on the field and leaves the dialog open.
        save(dialog, "", R.id.radio_gpx)
        assertEquals(activity.getString(R.string.vous_devez_sp_cifier_le_nom_du_fichier), layout.error)
        assertTrue(dialog.isShowing)

        // A name with a slash shows the invalid-characters error instead.
        save(dialog, "a/b", R.id.radio_gpx)
        assertEquals(activity.getString(R.string.le_nom_du_fichier_contient_des_caract_res_invalides), layout.error)
        assertTrue(dialog.isShowing)

        click(dialog, R.id.btn_cancel_save_under)
        // Only files are counted, so folders under the export path do not fail the check.
        // listFiles()!! fails if that folder does not exist.
        assertTrue(File(StorageManager.exportPath).listFiles()!!.none { it.isFile })

        // the device turns while the dialog is open: the recreated screen starts without it
        exportAll(R.id.btn_save_export)
        // The controller's recreate rebuilds the activity as on a rotation, and no save dialog
        // fragment may come back with it.
        val turned = AppLauncher.mainController.recreate().get()
        ShadowLooper.idleMainLooper()
        assertTrue(turned.supportFragmentManager.fragments.none { it is SaveFeaturesDialogFragment })
    }
}
