package ca.norvatro.gsfmobile.handler.Dialogs.Machine

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.MachineListAdapter
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.settings.AppSettings

/**
 * Dialog for selecting machines to ignore/hide in the map. Displays a list of machines with checkboxes
 * where the user can control which machine tracklogs to show or hide.
 *
 * @param ctx The context used to build the dialog
 */
class ViewMachineListHandler(ctx: Context) : ViewActions {
    override var view: View? = null
    private val dialogMachineList:Int = R.layout.dialog_machines
    private var mapContext: Context = ctx
    private lateinit var llm: LinearLayoutManager
    private var recyclerView: RecyclerView? = null
    private lateinit var machineListAdapter: MachineListAdapter
    private var alertDialogMachineList: AlertDialog? = null
    private lateinit var fmMachineEntriesList: List<OtherMachinesTracklogManager.Companion.MachineEntry>

    init {
        this.setupView(mapContext)
    }

    /**
     * Displays the machine list dialog
     */
    override fun displayOverlay() {
        // Layout, background and padding are applied after show(), so they act on the window as
        // shown. The padding values are raw pixels.
        this.alertDialogMachineList?.show()
        this.alertDialogMachineList?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.alertDialogMachineList?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.alertDialogMachineList?.window?.decorView?.setPadding(50, 100, 50, 100)
    }

    /**
     * Closes the machine list dialog
     */
    override fun closeOverlay() {
        this.alertDialogMachineList?.dismiss()
    }

    /**
     * Sets view actions (not used for this handler)
     */
    override fun setViewActions(view: View?) {
    }

    /**
     * Initializes the machine list dialog with RecyclerView and checkboxes
     */
    private fun setupView(ctx: Context) {
        val alertDialogBuilder = AlertDialog.Builder(ctx)
        this.view = View.inflate(ctx, dialogMachineList, null)

        // Set up close button
        val btnClose = view!!.findViewById<Button>(R.id.btn_close)
        // Uses hide() rather than dismiss(), so the same dialog instance is kept and
        // displayOverlay() can show it again.
        btnClose.setOnClickListener {
            this.alertDialogMachineList?.hide()
        }

        // Order matters: the adapter and layout manager must exist before buildRecyclerView()
        // attaches them, and fmMachineEntriesList is only set by buildListAdapter().
        this.buildListAdapter(ctx)
        this.buildLLM(ctx)
        this.buildRecyclerView(ctx)

        val lablNoMachines = this.view!!.findViewById<TextView>(R.id.lbl_no_machines)
        val cboxSelectAll = this.view!!.findViewById<CheckBox>(R.id.select_all_checkbox)

        // Handle empty state
        if (this.fmMachineEntriesList.isEmpty()) {
            lablNoMachines.visibility = View.VISIBLE
            cboxSelectAll.isEnabled = false
        }

        // Set select all checkbox based on current state
        cboxSelectAll.isChecked = this.machineListAdapter.allMachinesChecked()
        cboxSelectAll.setOnCheckedChangeListener {
            _, isChecked ->
            when{
                isChecked -> selectAllMachinesInList()
                else -> unselectAllMachinesInList()
            }
        }

        this.buildAlertDialog(alertDialogBuilder)
    }

    /**
     * Builds the AlertDialog with the view
     */
    private fun buildAlertDialog(alertD: AlertDialog.Builder){
        this.alertDialogMachineList = alertD.create()
        this.alertDialogMachineList?.setView(this.view)
    }

    /**
     * Creates the adapter for displaying the list of machines
     */
    private fun buildListAdapter(ctx: Context) {
        // Snapshot taken once at construction. Machines added later appear only in a newly built
        // handler.
        this.fmMachineEntriesList = OtherMachinesTracklogManager.machineEntries
        this.machineListAdapter = MachineListAdapter(ctx, fmMachineEntriesList) {
            // On every adapter callback, the hide list currently stored in AppSettings is copied
            // into the tracklog manager.
            refreshMapView(AppSettings.instance.otherMachinesToHide)
        }
    }

    /**
     * Creates the LinearLayoutManager for the RecyclerView
     */
    private fun buildLLM(ctx: Context) {
        this.llm = LinearLayoutManager(ctx).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    /**
     * Configures the RecyclerView with adapter, layout manager, and divider decoration
     */
    private fun buildRecyclerView(ctx: Context) {

        // Set up the recycler view
        this.recyclerView = this.view?.findViewById(R.id.other_machine_list)
        this.recyclerView?.apply {
            layoutManager = llm
            adapter = machineListAdapter
            addItemDecoration(DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL))
        }

    }

    /**
     * Selects all machines in the list
     */
    private fun selectAllMachinesInList(){
        this.machineListAdapter.selectAllMachines()
    }

    /**
     * Unselects all machines in the list
     */
    private fun unselectAllMachinesInList(){
        this.machineListAdapter.unselectAllMachines()
    }

    /**
     * Refreshes the map view with the updated list of machines to hide
     *
     * @param itemsUniqueIDToChange List of machine IDs to hide
     */
    private fun refreshMapView(itemsUniqueIDToChange: List<String>){
        OtherMachinesTracklogManager.machineUniqueIDsToHide = itemsUniqueIDToChange
    }

}
