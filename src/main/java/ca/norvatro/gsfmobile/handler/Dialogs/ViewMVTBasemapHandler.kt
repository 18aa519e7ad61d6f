package ca.norvatro.gsfmobile.handler.Dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.MvtBasemapLayerRecyclerAdapter
import ca.norvatro.gsfmobile.handler.Lists.MapEntities.MVTBasemapHandler

import com.google.android.material.button.MaterialButton

/**
 * View handler for the Basemap Layers Legend dialog.
 *
 * This class manages the display and interaction logic for the basemap layers legend dialog,
 * allowing users to view and toggle the visibility of MVT basemap layers
 * and overlays.
 *
 * Key responsibilities:
 * - Check basemap availability
 * - Initialize and display the legend dialog
 * - Display a list of available map layers
 * - Allow toggling visibility of layers
 * - Refresh the map when layers are changed
 */
class ViewMVTBasemapHandler(
    context     : Context?,
    btnLegendBasemapLayers: MaterialButton,
    gsfMapViewRef: GsfMapView
) : ViewActions {
    override lateinit var view       : View
    private lateinit var recyclerView     : RecyclerView
    private lateinit var btnClose         : Button
    private var dialogBasemapLayers     : AlertDialog? = null
    private lateinit var llm              : LinearLayoutManager
    private lateinit var basemapLayerAdapter    : MvtBasemapLayerRecyclerAdapter
    private lateinit var basemapFolder          : List<String>

    private var mvtBasemapListLayout = 0
    private var isBasemapListEmpty = false
    private var isAvailable = false
    private var mapContext: Context? = null
    private var btn_legend: MaterialButton? = null
    private var gsfMapView: GsfMapView? = null

    init {
        basemapFolder       = MvtManager.getBasemapsInFolder()
        mvtBasemapListLayout = R.layout.dialog_mvt_basemap_list
        isAvailable         = true
        mapContext          = context
        btn_legend          = btnLegendBasemapLayers
        gsfMapView          = gsfMapViewRef

        // This call also overwrites isAvailable, so the true set above lasts only until here.
        if (checkIfBasemapSelected()){
            isBasemapListEmpty = true
        }
        else if (!MVTBasemapHandler.basemapIsSelected()) {
            isBasemapListEmpty = true
        }
        else {
            setViewActions(null)
        }
    }

    /**
     * Implements ViewActions method(s)
     * Display the overlay by showing the dialog
     */
    override fun displayOverlay() {
        dialogBasemapLayers?.show()
    }

    /**
     * Implements ViewActions method(s)
     * Close the overlay by dismissing the dialog
     */
    override fun closeOverlay() {
        dialogBasemapLayers?.dismiss()
    }

    /**
     * Implements ViewActions method(s)
     * No specific view actions are set for this class
     */
    override fun setViewActions(view: View?) {}

    /**
     * Returns the availability of the basemaps.
     *
     * @return *isAvailable*: Boolean indicating if the basemaps are available.
     */
    fun getBasemapAvailability(): Boolean {
        return isAvailable
    }

    /**
     * Checks if the dialog for basemap layers has been initialized.
     *
     * @return Boolean indicating if the dialog has been created.
     */
    fun isDialogIntialized() : Boolean {
        // True only after openView has run with a non-null context.
        return dialogBasemapLayers != null
    }

    /**
     * Checks if basemaps are available in the folder and one of them is selected.
     *
     * @return *isAvailable*: Boolean indicating if the basemap layers are available.
     */
    fun checkIfBasemapSelected(): Boolean {
        // An empty folder means unavailable even if a basemap is marked selected. The folder list
        // is read once in init, so basemaps added later are not seen by this instance.
        if (basemapFolder.isEmpty()) {
            isAvailable = false
            return isAvailable
        }
        else if (MVTBasemapHandler.basemapIsSelected()) {
            isAvailable = true
            return isAvailable
        }
        isAvailable = false
        return isAvailable
    }

    /**
     * Opens a dialog displaying a list of different layers to the user in which they
     * are able to set and change their visibility.
     */
    fun openView() {
        // With a null context no builder is made and no dialog is stored.
        val dialog          : AlertDialog.Builder?  = this.mapContext?.let { context -> AlertDialog.Builder(context) }
        val layers          : MutableMap<String, Boolean> = mutableMapOf()
        val mvtBasemapPath  : String        = MVTBasemapHandler.getMvtBasemapPath()
        val mvtBasemapOverlayPath: String   = MVTBasemapHandler.getMvtBasemapOverlayPath()

        layers.putAll(MvtManager.getLayersVisibility(mvtBasemapPath))
        // Overlay layers are merged only when the overlay folder is not "GsfMaps". With putAll, an
        // overlay layer sharing a name with a base layer replaces that entry's visibility.
        if (MVTBasemapHandler.getOverlayBaseMapFolderEndPathName() != "GsfMaps") {
            layers.putAll(MvtManager.getLayersVisibility(mvtBasemapOverlayPath))
        }

        view = View.inflate(mapContext, mvtBasemapListLayout, null)
        // Requires a non-null context; the adapter callback redraws the map.
        basemapLayerAdapter = MvtBasemapLayerRecyclerAdapter(mapContext!!, layers) {
            refreshMapView()
        }

        llm = LinearLayoutManager(mapContext)
        llm.orientation = LinearLayoutManager.VERTICAL

        recyclerView = view.findViewById(R.id.mvtLayerList) as RecyclerView
        recyclerView.layoutManager = llm
        recyclerView.adapter = basemapLayerAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(mapContext, LinearLayoutManager.VERTICAL))

        view.findViewById<Button>(R.id.btn_close)
            .setOnClickListener{
                // hide() keeps the dialog so displayOverlay can show it again. The reference is
                // read at click time, after the assignment below.
                dialogBasemapLayers?.hide()
            }

        if (dialog != null) {
            val createdDialog = dialog.create()
            createdDialog.setView(view)
            createdDialog.show()

            // Applied after show(); the width spans the screen and the height fits the list.
            createdDialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            createdDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Padding is in pixels: 50 on the left and right, 100 on the top and bottom, around
            // the transparent background.
            createdDialog.window?.decorView?.setPadding(50, 100, 50, 100)
            // Each openView call builds a new dialog and layer map and replaces the stored
            // reference.
            dialogBasemapLayers = createdDialog
        }
    }

    /**
     * Refresh the map view.
     */
    private fun refreshMapView() {
        gsfMapView!!.refresh()
    }
}
