/*
 * Shows a dialog of file-extension filters and narrows a shared list of files to the chosen
 * extensions. Opening the dialog is wired to the supplied button. The FilterListRecyclerAdapter
 * gets the extension keys and calls updateListWithFilters whenever the selection changes. That
 * method rebuilds filesDisplayed in place from groupedFiles, updates the select-all box and
 * refreshes the SendListAdapter. The init block fixes the setup order, because most view fields
 * are lateinit and are read by later steps.
 */
package ca.norvatro.gsfmobile.handler.Lists.Filters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.FilterListRecyclerAdapter
import ca.norvatro.gsfmobile.adapter.SendListAdapter
import ca.norvatro.gsfmobile.dataClass.File2Send
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions

import com.google.android.material.button.MaterialButton

class FilterListHandler(context: Context,
                        filesByExtension: Map<String, List<File2Send>>,
                        filesDisplayedList: ArrayList<File2Send>,
                        sentFileAdapter: SendListAdapter,
                        openDialog: MaterialButton) : ViewActions {

    private var dialogFilterListLayout = R.layout.dialog_filter_list
    private val filterBtn: MaterialButton = openDialog
    private val filesDisplayed: ArrayList<File2Send> = filesDisplayedList
    private val adapter: SendListAdapter = sentFileAdapter
    private val groupedFiles: Map<String, List<File2Send>> = filesByExtension
    private var dialogFilterList: AlertDialog? = null
    override var view: View
    private var filterContext: Context
    private lateinit var btnClose: Button
    private lateinit var selectAllCheck: CheckBox
    private lateinit var recyclerView: RecyclerView
    private lateinit var filterListRecyclerAdapter: FilterListRecyclerAdapter
    private lateinit var llm: androidx.recyclerview.widget.LinearLayoutManager


    /**
     * The order matters: references must be set before setButtonsActions and setViewActions use
     * them, and the adapter and layout manager must exist before buildRecyclerView reads them.
     */
    init {
        this.filterContext = context
        val builder = AlertDialog.Builder(context)
        view = View.inflate(context, dialogFilterListLayout, null)
        setButtonsReferences()
        setButtonsActions()
        buildAdapter(filesByExtension)
        setupLinearLayoutManager()
        buildRecyclerView()
        createDialog(builder)
        val view = this.view
        setViewActions(view)
    }

    private fun setupLinearLayoutManager() {
        this.llm = androidx.recyclerview.widget.LinearLayoutManager(this.filterContext)
        this.llm.orientation = androidx.recyclerview.widget.LinearLayoutManager.VERTICAL
    }

    override fun displayOverlay() {
        this.dialogFilterList?.show()
    }

    override fun closeOverlay() {
        this.dialogFilterList?.dismiss()
    }

    /**
     * The adapter receives the extensions in the map's iteration order, plus a callback that
     * reports the full set of currently selected extensions.
     */
    private fun buildAdapter(groupedFiles: Map<String, List<File2Send>>) {
        val handler: (Set<String>) -> Unit = ::updateListWithFilters

        this.filterListRecyclerAdapter = FilterListRecyclerAdapter(this.filterContext, groupedFiles.keys.toList(), handler)
    }

    private fun buildRecyclerView() {
        val view = this.view
        this.recyclerView = view.findViewById(R.id.filter_list)
        recyclerView.layoutManager = llm
        recyclerView.adapter = filterListRecyclerAdapter
        // Adds a vertical divider between filter rows.
        val itemDecorator = DividerItemDecoration(this.filterContext, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(itemDecorator)
    }

    private fun setButtonsReferences() {
        val view = this.view
        this.btnClose = view.findViewById(R.id.close_btn)
        this.selectAllCheck = view.findViewById(R.id.select_all_checkbox)
    }

    private fun setButtonsActions() {
        this.btnClose.setOnClickListener {
            closeOverlay()
        }
    }

    private fun createDialog(builder: AlertDialog.Builder) {

        this.dialogFilterList = builder.create()
        this.dialogFilterList?.setView(this.view)
        // A transparent window background keeps the default dialog frame from being drawn behind
        // the inflated layout.
        dialogFilterList?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Clears the list and then appends the files of each selected extension, so it holds exactly
     * the chosen groups. For example, with {pdf:[a,b], jpg:[c]} and selection {jpg}, the list
     * becomes [c]. An empty selection leaves it empty.
     */
    private fun updateListWithFilters(selectedFilters: Set<String>) {
        this.filesDisplayed.clear()

        groupedFiles.forEach { (extension, files) ->
            if (selectedFilters.contains(extension)) {
                this.filesDisplayed.addAll(files)
            }
        }
        // Keep the select-all box in sync with the number of selected filters
        if (selectedFilters.size == this.filterListRecyclerAdapter.getIntialTotalSize()) {
            this.selectAllCheck.isChecked = true
        } else {
            this.selectAllCheck.isChecked = false
        }
        // The whole list may have changed, so a full refresh is used instead of item-level
        // notifications.
        this.adapter.notifyDataSetChanged()
    }

    /**
     * The view argument is ignored; setup uses the fields bound during init.
     */
    override fun setViewActions(view: View?) {
        initializeView()
    }

    private fun initializeView() {
        this.filterBtn.setOnClickListener {
            displayOverlay()
        }

        // The box starts checked before any selection callback arrives.
        this.selectAllCheck.isChecked = true
        // A click listener is used rather than a checked-change listener, so the programmatic
        // isChecked updates in updateListWithFilters do not trigger selectEveryFilter or
        // clearAllFilters again.
        this.selectAllCheck.setOnClickListener {
            if (this.selectAllCheck.isChecked) {
                this.filterListRecyclerAdapter.selectEveryFilter()
            } else {
                this.filterListRecyclerAdapter.clearAllFilters()
            }

        }
    }
}
