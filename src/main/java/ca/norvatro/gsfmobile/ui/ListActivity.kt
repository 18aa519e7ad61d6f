/*
 * Shows and edits lists of string values that are kept as ".list" files in the SendToGSFLOG folder
 * under StorageManager.exportPath. A horizontal RecyclerView shows the file names held in
 * availableList, and a vertical one shows the values of the selected file held in valueInList;
 * selectedList is the index that ties the two together. Adding, dragging or deleting values sets
 * the shared needToSave flag and shows btnSaveList, and saving rewrites the file from valueInList
 * and then reloads it. New lists are created empty from a dialog, or filled from a QR scan whose
 * result comes back through onActivityResult. Switching lists or leaving with unsaved edits first
 * asks whether to save.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.HorizontalRecyclerAdapter
import ca.norvatro.gsfmobile.adapter.ValuesAdapter
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.nio.file.Paths
import java.util.Collections

import kotlin.io.path.absolutePathString

import kotlinx.coroutines.launch

/**
 * Serves as the click listener for both adapters; the overridden onDeleteClick, onSaveClick,
 * onClick and onLongClick come from their two interfaces.
 */
class ListActivity : AppCompatActivity(),
    ValuesAdapter.OnClickInterface, HorizontalRecyclerAdapter.OnClickInterface {

    /**
     * Index in availableList of the list whose values are in valueInList. It starts at 0, which
     * matches onCreate loading availableList.first().
     */
    private var selectedList = 0
    /**
     * Backing list handed to ValuesAdapter, so every change to it must be followed by a notify
     * call on myList's adapter.
     */
    private val valueInList = ArrayList<String>()
    /**
     * File names without the ".list" extension, kept sorted and shared with
     * HorizontalRecyclerAdapter.
     */
    private val availableList = ArrayList<String>()
    /**
     * Set by the scan button of the create dialog and read back in onActivityResult to build
     * "<type>_<name>.list", then reset to "".
     */
    var newListName = ""
    var newListType = ""

    private lateinit var myList : RecyclerView
    private lateinit var listType: RecyclerView

    // Drag and drop reordering of the values of the current list
    private val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

        // Moves the row on screen and swaps the same two entries in valueInList so the data order
        // follows the drag. ItemTouchHelper calls this each time the dragged row passes another,
        // so a long drag is a chain of adjacent swaps. It then marks the list unsaved and enables
        // the save button.
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder)
        : Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            recyclerView.adapter?.notifyItemMoved(from, to)
            Collections.swap(valueInList, from, to)
            needToSave = true
            btnSaveList.visibility = View.VISIBLE
            btnSaveList.background = AppCompatResources.getDrawable(
                this@ListActivity,
                R.drawable.btn_choice
            )
            btnSaveList.isEnabled = true
            return true
        }

        // Swipe directions are 0 in the constructor, so swiping never reaches this.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }
    }


    /**
     * The adapters are attached to valueInList and availableList before checkAvailableList and
     * readList fill them, so the later notify calls refresh the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = this.getString(R.string.list_value)
        // btnSaveList is a companion lateinit, so it has to be assigned before the drag callback,
        // the add button or any save path touches it.
        btnSaveList = findViewById(R.id.btn_save_list)
        btnSaveList.isEnabled = false

        val rvValues: RecyclerView = findViewById(R.id.list_values)
        rvValues.layoutManager = LinearLayoutManager(rvValues.context)
        rvValues.addItemDecoration(
            DividerItemDecoration(rvValues.context, DividerItemDecoration.VERTICAL)
        )
        rvValues.adapter = ValuesAdapter(this, valueInList, this)
        myList = rvValues

        val rvListName : RecyclerView = findViewById(R.id.recycler_list_name)
        rvListName.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        rvListName.adapter = HorizontalRecyclerAdapter(applicationContext, availableList, this)
        listType = rvListName


        // Appends an empty value for the user to type into, and marks the list unsaved.
        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            valueInList.add("")
            myList.adapter?.notifyDataSetChanged()
            // Focus the new empty row once it has been laid out
            myList.post {
                // The row is looked up only after layout; if findViewByPosition returns null
                // because the row is not attached, no focus or keyboard is requested.
                val lastPos = valueInList.size - 1
                val vh = (myList.layoutManager?.findViewByPosition(lastPos)
                          )?.findViewById<EditText>(R.id.item_caption)
                if (vh != null) {
                    vh.requestFocus()
                    val imm = this.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    imm.showSoftInput(vh, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            needToSave = true
            btnSaveList.visibility = View.VISIBLE
            btnSaveList.background = AppCompatResources.getDrawable(
                this,
                R.drawable.btn_choice
            )
            btnSaveList.isEnabled = true
        }

        // On first start availableList is still empty, so no shown name is kept and selectedList
        // stays 0.
        checkAvailableList()

        if (availableList.isNotEmpty()) {
            // Loads the first name in sorted order, which is the entry selectedList 0 points to.
            valueInList.addAll(readList(availableList.first()+".list"))
        } else {
            MessageDialog.show(
                this,
                this.getString(R.string.vous_n_avez_aucune_liste_pr_senter),
                ""
            )
        }
        // focusNewElementAdded is true only while onSaveClick runs, so the loadList inside
        // saveList scrolls to the last row; it is cleared straight after.
        btnSaveList.setOnClickListener {
            focusNewElementAdded = true
            onSaveClick()
            focusNewElementAdded = false
        }
        listType.adapter?.notifyDataSetChanged()

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(myList)
    }

    /**
     * Scanned content has the form "<type>:<values>". For example, "chantier:A|B" with newListType
     * "chantier" and newListName "Nord" appends "A|B" to chantier_Nord.list. The type is compared
     * with parts[0], but substringAfter keeps everything after the first colon, so colons inside
     * the values survive.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Scanned content has the form "<list type>:<values>"
        if (requestCode == MainActivity.SCAN_CODE_NEW_LIST_REQUEST && resultCode == RESULT_OK) {
            val contents = data!!.getStringExtra("KEY_FILE_PATH")
            // The launched block runs on lifecycleScope's main dispatcher, so the file append and
            // the list refresh happen on the UI thread; any Throwable raised inside it is shown
            // through ExceptionManager.
            lifecycleScope.launch {
                try {
                    val parts = contents?.split(":")
                    if (newListType == parts?.get(0)) {
                        val fileName = "${newListType}_$newListName.list"
                        val finalPath = Paths.get(StorageManager.exportPath, "/SendToGSFLOG")
                        val finalName = finalPath.absolutePathString()
                        val file = File(finalName)
                        val fileToEdit = Paths.get(file.path, fileName)
                        val fileToEditName = fileToEdit.absolutePathString()
                        val fileOutputStream = File(fileToEditName)
                        fileOutputStream.appendText(contents!!.substringAfter(":"))
                        newListName = ""
                        newListType = ""
                        // Rereads the folder so the newly filled file shows up; the list shown
                        // stays the same.
                        checkAvailableList()
                    } else {
                        MessageDialog.show(
                            this@ListActivity,
                            this@ListActivity.getString(R.string.the_list_you_have_selected_is_not_the_same_of_what_you_scanned),
                            this@ListActivity.getString(R.string.different_list_type)
                        )
                    }
                } catch (ex: Throwable) {
                    ExceptionManager
                        .showMessageDialogAndLogException(this@ListActivity,
                            this@ListActivity.getString(R.string.download_error),
                            ex, this@ListActivity.title.toString()
                        )
                }
            }
        }
    }

    /**
     * Rereads the ".list" names from the folder and keeps the shown list selected by name rather
     * than by index. For example, if "chantier_Nord" is at 0 and a new "chantier_A" appears, it
     * sorts first and selectedList becomes 1.
     */
    fun checkAvailableList() {
        val finalPath = Paths.get(StorageManager.exportPath, "/SendToGSFLOG")
        val finalName = finalPath.absolutePathString()
        val file = File(finalName)
        // the list shown keeps its selection once the names are read and sorted again
        val shown = availableList.getOrNull(selectedList)
        availableList.clear()
        val listFile: MutableList<String> = ArrayList()
        for (files in file.listFiles()!!) {
            if (files.extension == "list")
                listFile.add(files.nameWithoutExtension)
        }
        // sortedBy { it } uses natural String order, so upper-case names come before lower-case
        // ones.
        availableList.addAll(listFile.sortedBy { it })
        if (shown != null) selectedList = availableList.indexOf(shown)
        (listType.adapter as? HorizontalRecyclerAdapter)?.selectedPosition(selectedList)
        listType.adapter?.notifyDataSetChanged()
    }

    /**
     * Replaces valueInList with the values read from the file; index must be a valid position in
     * availableList.
     */
    private fun loadList(index: Int) {
        valueInList.clear()
        valueInList.addAll(
            readList(availableList[index]+".list")
        )
        myList.adapter?.notifyDataSetChanged()
        // Only the save paths set the flag, so after saving the view jumps to the last value,
        // where a new row is usually added.
        if (focusNewElementAdded) {
            myList.scrollToPosition(valueInList.size - 1)
        }
    }

    // Values are stored on a single line, separated by "|"
    private fun writeFile(file: File) {
        // Values are appended, so the caller deletes the file first. For example, ["A","B"]
        // becomes "A|B", and an empty list writes a single space instead.
        if (valueInList.isEmpty()) {
            file.appendText(" ")
        }
        else {
            for (i in valueInList.indices) {
                if (valueInList[i] != "" || valueInList[i] != " ") {
                    // No separator follows the last value, so reading back gives the same count:
                    // ["A","","B"] becomes "A||B", which readList splits back into three values.
                    if (i != valueInList.size - 1) {
                        file.appendText(valueInList[i] + "|")
                    } else {
                        file.appendText(valueInList[i])
                    }
                }
            }
        }
    }

    /**
     * Every line is split on "|" and all pieces are appended in order, so several lines merge into
     * one list, and a value that contains "|" comes back as two. An empty file has no lines and
     * gives an empty list. On an IOException, including a missing file, it shows the message and
     * returns whatever was read so far.
     */
    private fun readList(path: String): ArrayList<String> {
        val tempArray = ArrayList<String>()
        val finalPath = Paths.get(StorageManager.exportPath, "/SendToGSFLOG/$path")
        val finalName = finalPath.absolutePathString()
        val file = File(finalName)
        try {
            val br = BufferedReader(FileReader(file))
            var line: String?
            line = br.readLine()
            while (line != null) {
                val stringArray = line.split("|")
                for (string in stringArray) {
                    tempArray.add(string)
                }
                line = br.readLine()
            }
            br.close()
        } catch (e: IOException) {
            MessageDialog.show(
                this,
                e.message.toString(), this.getString(R.string.reading_erreur),
                this.getString(R.string.close)
            )
        }
        return tempArray
    }

    /**
     * The file is deleted before writing because writeFile appends. Reloading afterwards makes
     * valueInList hold exactly what the file now contains. Hiding the save button is left to
     * onSaveClick.
     */
    private fun saveList(index: Int) {
            val fileOutputStream =
                File(Paths.get(StorageManager.exportPath,
                    "/SendToGSFLOG/${availableList[index]}.list").absolutePathString()
                )
        fileOutputStream.delete()
        writeFile(fileOutputStream)
        loadList(index)
        needToSave = false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.list_menu, menu)
        return true
    }

    /**
     * The create item opens the new-list dialog. Any other item, such as the Up button, offers to
     * save unsaved edits and then calls onBackPressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_create_new_list) {
            val options = listOf(
                this.getString(R.string.operators),
                this.getString(R.string.worksite),
                this.getString(R.string.work_event)
            )
            val builder = AlertDialog.Builder(this)
            val dialogLayout = View.inflate(this, R.layout.dialog_create_list, null)
            builder.setView(dialogLayout)
            val dialog = builder.create()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val listType: AutoCompleteTextView? = dialogLayout.findViewById(R.id.txt_list_type)
            val arrayAdapter = ArrayAdapter(this, R.layout.dropdown_items, options)
            listType?.setAdapter(arrayAdapter)
            val listName: TextInputEditText? = dialogLayout.findViewById(R.id.txt_new_list_name)
            dialogLayout.findViewById<Button>(R.id.btn_ok).setOnClickListener {
                if (listName?.text.isNullOrEmpty()) {
                    val txtEmpty = dialog.findViewById<TextView>(R.id.empty_name)
                    txtEmpty?.visibility = View.VISIBLE
                } else {
                    // Both a missing name and a missing type reveal the same empty_name message.
                    if (listType?.text.isNullOrEmpty()) {
                        val txtEmpty = dialog.findViewById<TextView>(R.id.empty_name)
                        txtEmpty?.visibility = View.VISIBLE
                    } else {
                        // Maps the displayed label back to the key used in file names, so the
                        // Worksite label with name "Nord" gives "chantier_Nord.list". Unknown text
                        // gives "", and the name then starts with "_".
                        val type = when (listType?.text.toString()) {
                            this.getString(R.string.operators) -> "operateur"
                            this.getString(R.string.worksite) -> "chantier"
                            this.getString(R.string.work_event) -> "type_travail"
                            else -> ""
                        }
                        val finalPath = Paths.get(StorageManager.exportPath, "/SendToGSFLOG")
                        val finalName = finalPath.absolutePathString()
                        val file = File(finalName)
                        val fileToEdit = Paths.get(file.path, "${type}_${listName?.text}.list")
                        val fileToEditName = fileToEdit.absolutePathString()
                        val fileOutputStream = File(fileToEditName)
                        // appendText("") creates an empty file. checkAvailableList lists it, but
                        // the view stays on the current list; only the overwrite path calls
                        // moveToItem.
                        if (!fileOutputStream.exists()) {
                            fileOutputStream.appendText("")
                            checkAvailableList()
                        } else {
                            AlertDialog.Builder(this)
                                .setTitle(this.getString(R.string.existing_list))
                                .setMessage(this.getString(R.string.do_you_want_to_overwrite))
                                .setPositiveButton(R.string.yes) { _, _ ->
                                    fileOutputStream.delete()
                                    fileOutputStream.appendText("")
                                    checkAvailableList()
                                    moveToItem("${type}_${listName?.text}")
                                }
                                .setNegativeButton(R.string.no, null)
                                .show()
                        }
                        // The overwrite confirmation is a separate dialog, so it stays open after
                        // this one is dismissed.
                        dialog.dismiss()
                    }
                }
            }
            dialogLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                dialog.dismiss()
            }
            // Only the name is checked here, so an empty type falls through to the "" key.
            dialogLayout.findViewById<ImageButton>(R.id.btn_scan_list).setOnClickListener {
                if (listName?.text.isNullOrEmpty()) {
                    val txtEmpty = dialog.findViewById<TextView>(R.id.empty_name)
                    txtEmpty?.visibility = View.VISIBLE
                } else {
                    val type = when (listType?.text.toString()) {
                        this.getString(R.string.operators) -> "operateur"
                        this.getString(R.string.worksite) -> "chantier"
                        this.getString(R.string.work_event) -> "type_travail"
                        else -> ""
                    }

                    val finalPath = Paths.get(StorageManager.exportPath, "/SendToGSFLOG")
                    val finalName = finalPath.absolutePathString()
                    val file = File(finalName)
                    val fileToEdit = Paths.get(file.path, "${type}_${listName?.text}.list")
                    val fileToEditName = fileToEdit.absolutePathString()
                    val fileOutputStream = File(fileToEditName)
                    // Stored before any confirmation so that onActivityResult can rebuild the same
                    // file name; declining the overwrite leaves these values set.
                    newListName = listName?.text.toString()
                    newListType = type
                    if (!fileOutputStream.exists()) {
                        fileOutputStream.appendText("")
                        // The scan result returns to onActivityResult with
                        // SCAN_CODE_NEW_LIST_REQUEST; the empty file is already in place for the
                        // append.
                        ActivityCompat.startActivityForResult(this, Intent(this, QrScanner::class.java), MainActivity.SCAN_CODE_NEW_LIST_REQUEST, null)
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle(this.getString(R.string.existing_list))
                            .setMessage(this.getString(R.string.do_you_want_to_overwrite))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                fileOutputStream.delete()
                                fileOutputStream.appendText("")
                                ActivityCompat.startActivityForResult(this, Intent(this, QrScanner::class.java), MainActivity.SCAN_CODE_NEW_LIST_REQUEST, null)
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                    }
                    dialog.dismiss()
                }
            }
            dialog.show()
            return true
        }
        super.onOptionsItemSelected(item)

        // When the user confirms, onSaveClick writes the current list before onBackPressed;
        // declining leaves without writing.
        if (needToSave) {
            val alertDialot = AlertDialog.Builder(this)
            alertDialot.setMessage(getString(R.string.wanna_save))
               .setPositiveButton(getString(R.string.yes)) { _, _ ->
                   Toast.makeText(this@ListActivity,
                                  getString(R.string.saved),
                                  Toast.LENGTH_SHORT).show()
                   onSaveClick()
                   onBackPressed()
               }
               .setNegativeButton(getString(R.string.no)) { _, _ ->
                   onBackPressed()
               }
               .show()
        }
        else {
            onBackPressed()
        }
        return true
    }

    /**
     * The removal is saved at once, and the Snackbar undo puts the value back at the same position
     * and saves again. needToSave ends up true either way, so leaving or switching lists still
     * asks to save.
     */
    override fun onDeleteClick(position: Int) {
        val itemName = valueInList[position]
        valueInList.removeAt(position)
        saveList(selectedList)
        Snackbar.make(
            listType,
            R.string.deleted_item, Snackbar.LENGTH_SHORT
        ).setAction(R.string.annuler) {
            valueInList.add(position, itemName)
            saveList(selectedList)
            needToSave = true
        }
        .show()
        needToSave = true
    }

    /**
     * Called by the save button, by both save prompts and by the adapter. It saves whatever list
     * selectedList points to at that moment.
     */
    override fun onSaveClick() {
        saveList(selectedList)
        btnSaveList.visibility = View.GONE
        btnSaveList.isEnabled = false
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
    }

    /**
     * File names in one folder are unique, so indexOf(availableList[position]) equals position. In
     * the Yes branch, onSaveClick runs before selectedList changes, so it saves the list being
     * left rather than the one clicked.
     */
    override fun onClick(position: Int) {
        if (needToSave) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setMessage(getString(R.string.wanna_save))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    Toast.makeText(this@ListActivity,
                                   getString(R.string.saved), Toast.LENGTH_SHORT).show()
                    onSaveClick()
                    loadList(availableList.indexOf(availableList[position]))
                    selectedList = position
                }
                .setNegativeButton(getString(R.string.no)) { _, _ ->
                    loadList(availableList.indexOf(availableList[position]))
                    selectedList = position
                    needToSave = false
                    btnSaveList.visibility = View.GONE
                    btnSaveList.isEnabled = false
                }
            val dialog = alertDialog.create()
            // getButton returns the dialog buttons only once the dialog is shown, so they are
            // recoloured in the show listener.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(Color.parseColor("#28A745"))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(Color.parseColor("#28A745"))
            }
            dialog.show()
        } else {
            loadList(availableList.indexOf(availableList[position]))
            selectedList = position
        }
    }

    override fun onLongClick(position: Int) {
        // At least one list must remain, because the value view always shows one.
        if (availableList.size > 1) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setMessage(getString(R.string.sure_to_delete_list))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    Toast.makeText(this@ListActivity,
                                   getString(R.string.delete_list), Toast.LENGTH_SHORT).show()
                    val listTodelete = Paths.get(StorageManager.exportPath, "/SendToGSFLOG",
                                                 availableList[position]+".list"
                                    ).absolutePathString()
                    File(listTodelete).delete()
                    availableList.removeAt(position)
                    // the lists after it move up one place, the one shown with them
                    if (position < selectedList) selectedList--
                    else if (position == selectedList) {
                        // For example, with three lists and the last one (index 2) shown, deleting
                        // it leaves two lists, so selectedList becomes 1 and that list is loaded
                        // in its place.
                        selectedList = selectedList.coerceAtMost(availableList.size - 1)
                        loadList(selectedList)
                    }
                    (listType.adapter as? HorizontalRecyclerAdapter)?.selectedPosition(selectedList)
                    listType.adapter?.notifyDataSetChanged()
                }
                .setNegativeButton(getString(R.string.no)) { _, _ -> }
            alertDialog.create().show()
        }
        else {
            Toast.makeText(this, this.getString(R.string.delete_impossible),
                           Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Finds the position by name with a linear search. If the name is not found, position stays -1
     * and nothing changes. It is called after checkAvailableList, so a freshly created name is
     * already present.
     */
    private fun moveToItem(itemName: String) {
        var position = -1

        for (i in availableList.indices) {
            if (availableList[i] == itemName) {
                position = i
                break
            }
        }
        if (position != -1) {
            listType.scrollToPosition(position)
            loadList(availableList.indexOf(availableList[position]))
            selectedList = position
            (listType.adapter as? HorizontalRecyclerAdapter)?.selectedPosition(position)
            (listType.adapter as? HorizontalRecyclerAdapter)?.notifyDataSetChanged()

        }
    }

    /**
     * Strips the list-type keys from a list file name: "chantier_Nord" gives "Nord". A name with
     * none of the keys gives "".
     */
    private fun String.extractName(): String {
        val pattern = setOf("operateur", "type_travail", "chantier")

        for (pat in pattern) {
            if (this.contains(pat)) {
                var result = this
                pattern.forEach { pattern ->
                    result = result.replace(pattern, "")
                }
                // Every key is removed wherever it appears, and empty pieces are dropped. For
                // example, "type_travail_A" becomes "_A", then ["", "A"], then "A".
                return result.split("_").filter { it.isNotEmpty() }.joinToString("_")
            }
        }
        return ""
    }

    /**
     * As companion fields, these are shared by every ListActivity instance and keep their values
     * after it finishes. onCreate does not reset needToSave.
     */
    companion object {
        var needToSave = false
        var focusNewElementAdded = false
        lateinit var btnSaveList : AppCompatButton
    }
}
