package ca.norvatro.gsfmobile.handler.Dialogs.Map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.appcompat.app.AlertDialog

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Dialogs.Machine.ViewMachineListHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.handler.Dialogs.ViewMVTBasemapHandler

import com.google.android.material.button.MaterialButton

/**
 * Dialog presenting map configuration options. Provides access to machine list
 * for hiding specific machine tracklogs and basemap layer selection.
 *
 * @param context The context used to build the dialog
 * @param viewBasemapHandler The handler for managing basemap layer selection
 */
class ViewMapElementMenu(context: Context, viewBasemapHandler: ViewMVTBasemapHandler) : ViewActions {
    override var view: View? = null
    private var mapSelectionDialog:Int = R.layout.dialog_map_selection
    private var dialogReceive: AlertDialog? = null
    private var basemapHandler = viewBasemapHandler
    private var basemapLayersBtn: MaterialButton? = null
    private var machineBtn: MaterialButton? = null
    private var cancelBtn: MaterialButton? = null
    private var machineListHandler: ViewMachineListHandler? = null

    init {
        // Order matters: the view must be inflated before buttons are looked up, and the buttons
        // must be found before listeners or visibility are set. Otherwise the null-safe calls
        // silently do nothing.
        setupView(context)
        setButtonsReferences()
        setButtonActions(context)
        setButtonsVisibilities()
    }

    /**
     * Displays the map selection menu with visibility state managed based on basemap availability
     */
    override fun displayOverlay() {
        manageWindowDisplay()
    }

    /**
     * Closes the map selection menu
     */
    override fun closeOverlay() {
        dialogReceive?.dismiss()
    }

    /**
     * Sets view actions (button references)
     */
    override fun setViewActions(view: View?) {
        // The argument is ignored; references are always re-read from this menu's own view.
        this.setButtonsReferences()
    }

    /**
     * Manages the display of the basemap layers button based on availability
     */
    fun manageWindowDisplay() {
        // Availability is refreshed before every show. The button can toggle either way here,
        // while setButtonsVisibilities() runs only at construction.
        this.basemapHandler.checkIfBasemapSelected()
        val basemapLayersBtn = this.basemapLayersBtn
        if(this.basemapHandler.getBasemapAvailability() &&
            basemapLayersBtn != null && basemapLayersBtn.visibility == View.GONE
            ){
            basemapLayersBtn.visibility = View.VISIBLE
        }else if(!basemapHandler.getBasemapAvailability()){
            if (basemapLayersBtn != null && basemapLayersBtn.visibility == View.VISIBLE){
                basemapLayersBtn.visibility = View.GONE
            }
        }
        this.dialogReceive?.show()
    }

    /**
     * Initializes the dialog view
     */
    private fun setupView(ctx: Context) {
        val builder = AlertDialog.Builder(ctx)
        this.view = View.inflate(ctx, mapSelectionDialog, null)
        builder.setView(view)
        this.dialogReceive = builder.create()
        // A transparent window background leaves only the inflated layout visible.
        this.dialogReceive?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.dialogReceive?.setView(view)
    }

    /**
     * Configures click listeners for all menu buttons
     */
    private fun setButtonActions(ctx: Context){
        this.machineBtn?.setOnClickListener {
            // The menu closes first so the two dialogs never stack. A new handler is built on each
            // click, so its list reflects the current machine entries.
            closeOverlay()
            this.machineListHandler = ViewMachineListHandler(ctx)
            this.machineListHandler?.displayOverlay()
        }

        this.basemapLayersBtn?.setOnClickListener {
            closeOverlay()
            // The first open goes through openView(); after that, the existing basemap dialog is
            // reused with displayOverlay().
            if (this.basemapHandler.isDialogIntialized()){
                this.basemapHandler.displayOverlay()
            }else{
                this.basemapHandler.openView()
            }

        }

        this.cancelBtn?.setOnClickListener {
            closeOverlay()
        }
    }

    /**
     * Sets initial visibility of buttons based on feature availability
     */
    private fun setButtonsVisibilities(){
        if (!this.basemapHandler.getBasemapAvailability()){
            this.basemapLayersBtn?.visibility = View.GONE
        }
    }

    /**
     * Retrieves references to all menu buttons
     */
    private fun setButtonsReferences() {
        this.machineBtn = this.view?.findViewById(R.id.machine_btn_menu)
        this.basemapLayersBtn = this.view?.findViewById(R.id.basemap_layers_btn_menu)
        this.cancelBtn = this.view?.findViewById(R.id.btn_cancel_menu)
    }
}
