/*
 * Tests list management end to end. Each test reaches ListActivity through the lite home and
 * settings screens, acts on its dialogs and recycler views, then reads the .list files under
 * exportPath/SendToGSFLOG. A list is a file named type_name.list whose content is its values
 * joined by '|'; a new list is an empty file. The row of list cards follows the sorted file names,
 * so helpers derive a card's adapter position from the directory listing. Every action is followed
 * by settle so posted UI work runs before the next step or assertion.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ListActivityTest {

    /**
     * Idles the main looper while advancing its clock 200 ms, so tasks posted with short delays
     * also run.
     */
    private fun settle() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    /**
     * A list's file is the type-prefixed name with ".list" under the SendToGSFLOG folder, e.g.
     * "chantier_Nord" gives SendToGSFLOG/chantier_Nord.list.
     */
    private fun listFile(name: String) = File(StorageManager.exportPath, "SendToGSFLOG/$name.list")

    /** Lite home → Settings → Manage lists, as a user goes. */
    private fun openLists(): ListActivity {
        // a new process has no pending edits; the flag is static, kept by the test JVM
        ListActivity.needToSave = false
        val home = AppLauncher.start()
        home.findViewById<Button>(R.id.btn_settings).performClick()
        // The settings screen is built from the intent the home screen started, as the system
        // would.
        val settings = Robolectric.buildActivity(LiteSettingsActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()
        settle()
        val fragment = settings.supportFragmentManager.findFragmentByTag("settingsFrag") as LiteSettingsFragment
        fragment.findPreference<Preference>("ManageLists")!!.performClick()
        val next = shadowOf(settings).nextStartedActivity
        // The started intent must name ListActivity; the list screen is then built from that same
        // intent.
        assertEquals(ListActivity::class.java.name, next.component!!.className)
        val lists = Robolectric.buildActivity(ListActivity::class.java, next).setup().get()
        settle()
        // Dismisses a dialog shown on opening, if any, so later getLatestDialog calls see only the
        // dialogs the test opens.
        ShadowDialog.getLatestDialog()?.dismiss()
        return lists
    }

    /** Menu "new list", fills type and name; returns the dialog's view. */
    private fun newListDialog(activity: ListActivity, typeLabel: Int, name: String): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.action_create_new_list)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The type is chosen by typing its displayed label, resolved from resources as the
        // dropdown shows it.
        dialog.findViewById<AutoCompleteTextView>(R.id.txt_list_type)!!.setText(activity.getString(typeLabel))
        dialog.findViewById<TextInputEditText>(R.id.txt_new_list_name)!!.setText(name)
        return dialog
    }

    private fun createList(activity: ListActivity, typeLabel: Int, name: String) {
        newListDialog(activity, typeLabel, name).findViewById<Button>(R.id.btn_ok)!!.performClick()
        settle()
    }

    /**
     * Returns every file name in the folder, not only lists, so callers filter on ".list". The !!
     * fails the test if the folder is missing.
     */
    private fun lists() = File(StorageManager.exportPath, "SendToGSFLOG").list()!!.toSet()

    /** Taps the card of a list in the row of lists (sorted by file name). */
    private fun select(activity: ListActivity, name: String) {
        val cards = activity.findViewById<RecyclerView>(R.id.recycler_list_name)
        // Index of the name among the sorted, suffix-free list names. For chantier_Nord, event_GSF
        // and operateur_EquipeB the positions are 0, 1 and 2. A missing name gives -1, and the
        // holder lookup below then fails.
        val position = lists().filter { it.endsWith(".list") }.map { it.removeSuffix(".list") }.sorted().indexOf(name)
        // Scrolls first because findViewHolderForAdapterPosition yields null for rows not laid out
        // on screen.
        cards.scrollToPosition(position)
        settle()
        cards.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    private fun row(activity: Activity, position: Int): View {
        val rv = activity.findViewById<RecyclerView>(R.id.list_values)
        rv.scrollToPosition(position)
        settle()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun addValue(activity: ListActivity, value: String) {
        activity.findViewById<View>(R.id.fab_add).performClick()
        settle()
        // The add button appends a row, so the new row is the last adapter position; its caption
        // receives the value.
        val rows = activity.findViewById<RecyclerView>(R.id.list_values).adapter!!.itemCount
        row(activity, rows - 1).findViewById<EditText>(R.id.item_caption).setText(value)
    }

    @Test
    fun listIsCreatedEditedAndDeletedOnDisk() {
        val activity = openLists()
        createList(activity, R.string.worksite, "Nord")
        // Creating a list writes its file at once, empty, before any value is added.
        assertEquals("", listFile("chantier_Nord").readText())
        select(activity, "chantier_Nord")

        addValue(activity, "A")
        addValue(activity, "B")
        activity.findViewById<View>(R.id.btn_save_list).performClick()
        settle()
        assertEquals("A|B", listFile("chantier_Nord").readText())

        row(activity, 0).findViewById<EditText>(R.id.item_caption).setText("A2")
        activity.findViewById<View>(R.id.btn_save_list).performClick()
        settle()
        assertEquals("A2|B", listFile("chantier_Nord").readText())

        // The row's delete button rewrites the file on its own, without pressing save.
        row(activity, 1).findViewById<View>(R.id.delete_btn).performClick()
        settle()
        assertEquals("A2", listFile("chantier_Nord").readText())

        createList(activity, R.string.operators, "Sud")
        val cards = activity.findViewById<RecyclerView>(R.id.recycler_list_name)
        // Position is computed with the ".list" suffix kept; the sort order is the same as without
        // it. The long press asks for confirmation, and its positive button deletes only that
        // file.
        val sud = lists().filter { it.endsWith(".list") }.sorted().indexOf("operateur_Sud.list")
        cards.scrollToPosition(sud)
        settle()
        cards.findViewHolderForAdapterPosition(sud)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(listFile("operateur_Sud").exists())
        assertEquals("A2", listFile("chantier_Nord").readText())
    }

    @Test
    fun editsAfterANewListIsCreatedGoToTheListShown() {
        // The folder may not exist yet, and writeText needs it.
        listFile("event_GSF").parentFile!!.mkdirs()
        listFile("event_GSF").writeText("Travaux")
        listFile("operateur_EquipeB").writeText("Luc|Ana|Zoe")
        val activity = openLists()
        select(activity, "operateur_EquipeB")
        // chantier_LacVert sorts before both, moving the list shown one place on
        createList(activity, R.string.worksite, "LacVert")
        // The checks below confirm the save went to operateur_EquipeB, whose first value Luc
        // became Marc, and that event_GSF was left untouched.
        row(activity, 0).findViewById<EditText>(R.id.item_caption).setText("Marc")
        activity.findViewById<View>(R.id.btn_save_list).performClick()
        settle()
        assertEquals("Marc|Ana|Zoe", listFile("operateur_EquipeB").readText())
        assertEquals("Travaux", listFile("event_GSF").readText())
    }

    @Test
    fun deletingTheListShownShowsTheNextOneAndSavingKeepsItsValues() {
        listFile("chantier_Nord").parentFile!!.mkdirs()
        listFile("chantier_Nord").writeText("A")
        listFile("event_GSF").writeText("Travaux")
        listFile("operateur_EquipeB").writeText("Luc|Ana")
        val activity = openLists()
        select(activity, "event_GSF")
        // With chantier_Nord, event_GSF and operateur_EquipeB present, event_GSF is at position 1.
        val position = lists().filter { it.endsWith(".list") }.sorted().indexOf("event_GSF.list")
        activity.findViewById<RecyclerView>(R.id.recycler_list_name).findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // After the delete, the list shown is the next one, operateur_EquipeB. Saving must write
        // its own values back unchanged.
        activity.findViewById<View>(R.id.btn_save_list).performClick()
        settle()
        assertFalse(listFile("event_GSF").exists())
        assertEquals("Luc|Ana", listFile("operateur_EquipeB").readText())
        assertEquals("A", listFile("chantier_Nord").readText())
    }

    @Test
    fun emptyListNameIsRefused() {
        val activity = openLists()
        val before = lists()
        val dialog = newListDialog(activity, R.string.worksite, "")
        // An empty name keeps the dialog open with its empty_name notice shown, and no file is
        // written.
        dialog.findViewById<Button>(R.id.btn_ok)!!.performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.empty_name)!!.visibility)
        assertTrue(dialog.isShowing)
        assertEquals(before, lists())
    }

    @Test
    fun scannedListFillsTheNewListOfItsType() {
        val activity = openLists()
        newListDialog(activity, R.string.worksite, "Nord").findViewById<View>(R.id.btn_scan_list)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The scanner is started for a result with request code 72.
        assertEquals(72, request.requestCode)
        val scanner = Robolectric.buildActivity(QrScanner::class.java, request.intent).setup().get()
        // The scanned text is the type prefix, a colon, then the values joined by '|'. Decoding it
        // ends the scanner.
        QrScanner.mCodeScanner.decode("chantier:A|B|C")
        assertTrue(scanner.isFinishing)
        // Returns the scanner's result code and intent to ListActivity as the system would. The
        // new list's file then holds the scanned values.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        settle()
        assertEquals("A|B|C", listFile("chantier_Nord").readText())
    }
}
