/*
 * Switches the map screen between a locked and an unlocked navigation mode when the lock button is
 * long-pressed. The constructor looks up the map controls in the given view, registers the
 * long-press listener, and then sets the initial icon and control visibility from MainActivity's
 * lock task state. Locking hides the controls, records whether feature identify was on, shows the
 * locked icon, detaches the identify action, disables map input and starts lock task mode.
 * Unlocking shows the controls, shows the open icon, reattaches identify if it had been on,
 * enables map input and stops lock task mode.
 */
package ca.norvatro.gsfmobile.handler.Dialogs

import android.content.Context
import android.view.View

import androidx.core.content.res.ResourcesCompat

import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.IdentifyMapAction
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Lists.MapEntities.MVTBasemapHandler
import ca.norvatro.gsfmobile.settings.AppSettings

import com.google.android.material.button.MaterialButton

/**
 *  Manages the UI logic and state for the locked navigation mode.
 *
 *  When a user long press on the lock button to lock the screen:
 *  - All interactive map controls are hidden to prevent accidental actions
 *  -  The map becomes non-responsive making sure the screen is locked
 *
 *  When a user long presses the lock button to unlock:
 *  - The lock button displays an "unlocked" icon for the user to see
 *  -  The remaining map actions restore interactivity and become visible
 */
class ViewLockedStateHandler(
    context: Context,
    view: View,
    identifyMapRef  : IdentifyMapAction,
    mapViewRef      : GsfMapView
) : ViewActions {
    private lateinit var mainActivity: MainActivity
    private lateinit var mapcontext: Context
    private lateinit var identifyMap: IdentifyMapAction
    private lateinit var mapView    : GsfMapView

    private lateinit var btnLock         : MaterialButton
    private lateinit var btnAutopan      : MaterialButton
    private lateinit var btnInfo         : MaterialButton
    private lateinit var btnMeasure      : MaterialButton
    private lateinit var btnMore         : MaterialButton
    private lateinit var btnGoTo         : MaterialButton
    private lateinit var btnAddWayPoint  : MaterialButton
    private lateinit var btnLegend       : MaterialButton
    private lateinit var btnCapture      : MaterialButton
    private lateinit var captureView     : View
    private lateinit var btnZoomIn       : MaterialButton
    private lateinit var btnZoomOut      : MaterialButton
    private lateinit var btnDraw         : MaterialButton

    /**
     * Holds the identify-on-map setting as it was at the last lock press. It is false until the
     * first lock, so a screen that starts out locked leaves mapAction untouched on its first
     * unlock.
     */
    private var wasInfoSelectionActiveBeforeLocking : Boolean = false

    init {
        // The cast throws ClassCastException unless the context is a MainActivity.
        this.mainActivity  = context         as MainActivity
        this.mapcontext    = context
        this.identifyMap   = identifyMapRef
        this.mapView       = mapViewRef
        this.btnLock       = view.findViewById(R.id.btn_lock)
        this.btnAutopan    = view.findViewById(R.id.btn_auto_pan)
        this.btnInfo       = view.findViewById(R.id.btn_info)
        this.btnMeasure    = view.findViewById(R.id.btn_measure)
        this.btnMore       = view.findViewById(R.id.btn_expand)
        this.btnGoTo       = view.findViewById(R.id.btn_go_to)
        this.btnAddWayPoint = view.findViewById(R.id.btn_add_waypoint)
        this.btnLegend     = view.findViewById(R.id.legend_btn)
        this.btnCapture    = view.findViewById(R.id.btn_add_line)
        this.captureView   = view.findViewById(R.id.layout_capture)
        this.btnZoomIn     = view.findViewById(R.id.btn_zoom_in)
        this.btnZoomOut    = view.findViewById(R.id.btn_zoom_out)
        this.btnDraw       = view.findViewById(R.id.btn_draw)
        // Every field must be assigned before this point, because both calls read the buttons and
        // the map view.
        setViewActions(view)
        initializeLockedIconOfDisplay()
    }

    private fun getMapLockedState(): Boolean {
        return AppSettings.instance.mapLockNavigation
    }

    private fun setMapLockedState(value: Boolean) {
        AppSettings.instance.mapLockNavigation = value
    }

    private fun makeMapViewUnresponsiveToInputs() {
        mapView.disableUserInputs = true
    }
    private fun makeMapViewResponsiveToInputs() {
        mapView.disableUserInputs = false
    }

    /**
     * Implements ViewActions method(s)
     */
    override fun displayOverlay() {
        // The open-lock icon marks the unlocked state. The identify action is reattached only if
        // it was active when the screen was locked.
        val img = ResourcesCompat.getDrawable(mapcontext.resources, R.drawable.baseline_lock_open_24, mapcontext.theme)
        btnLock.icon = img

        if (wasInfoSelectionActiveBeforeLocking) {
            resetInfoSelectionToActiveState()
        }
    }

    override fun closeOverlay() {
        val img = ResourcesCompat.getDrawable(mapcontext.resources, R.drawable.baseline_lock_24, mapcontext.theme)
        btnLock.icon = img

        // Clears mapAction only when identify was on, so any other active map action is kept while
        // the screen is locked.
        if (wasInfoSelectionActiveBeforeLocking) {
            deactivateInfoSelection()
        }
    }

    /**
     * Implements ViewActions method(s)
     * Sets view action listener(s)
     */
    override fun setViewActions(view: View?) {
        setLongClickListnerOfLockedButton()
    }

    /**
     * Each press decides its branch from MainActivity's lock task state, not from
     * AppSettings.mapLockNavigation.
     */
    fun viewIsLocked(): Boolean {
        return mainActivity.isLockedTaskModeActive()
    }

    private fun setLongClickListnerOfLockedButton() {
        btnLock.setOnLongClickListener {
            // Returning true from either branch consumes the long press.
            if (viewIsLocked()) {
                changeMaterialsDisplayStateTo(View.VISIBLE)
                displayOverlay()
                makeMapViewResponsiveToInputs()
                mainActivity.stopLockTaskMode()
                true
            } else {
                // checkFeaturesInfoSelectionStatus must run before closeOverlay, since
                // closeOverlay reads the flag it sets. Reversing the order would act on the value
                // saved at the previous lock.
                changeMaterialsDisplayStateTo(View.GONE)
                checkFeaturesInfoSelectionStatus()
                closeOverlay()
                makeMapViewUnresponsiveToInputs()
                mainActivity.startLockTaskMode()

                true
        } }
    }

    private fun changeMaterialsDisplayStateTo(displayIntType: Int) {
        btnAutopan      .visibility = displayIntType
        btnInfo         .visibility = displayIntType
        btnMeasure      .visibility = displayIntType
        btnMore         .visibility = displayIntType
        // The legend button is only touched while a basemap is selected. Otherwise its visibility
        // is left as it was, so unlocking does not reveal a legend with no basemap behind it.
        if (MVTBasemapHandler.basemapIsSelected()) {
            btnLegend       .visibility = displayIntType
        }
        btnGoTo         .visibility = displayIntType
        btnAddWayPoint  .visibility = displayIntType
        btnCapture      .visibility = displayIntType
        btnZoomIn       .visibility = displayIntType
        btnZoomOut      .visibility = displayIntType
        // The capture layout follows the same rule and is only shown or hidden while a capture is
        // running.
        if (Capture.isCapturing) {
            captureView.visibility = displayIntType
        }
        btnDraw.visibility      = displayIntType
    }

    private fun initializeLockedIconOfDisplay() {
        // The icon and control visibility are synced to the current lock state, for example when
        // the handler is created while lock task mode is already active.
        if (viewIsLocked()) {
            closeOverlay()
            changeMaterialsDisplayStateTo(View.GONE)

        } else {
            displayOverlay()
            changeMaterialsDisplayStateTo(View.VISIBLE)
        }
    }

    private fun resetInfoSelectionToActiveState() {
        mapView.mapAction = identifyMap
    }

    private fun deactivateInfoSelection() {
        mapView.mapAction = null
    }

    private fun checkFeaturesInfoSelectionStatus() {
        AppSettings.instance.identifyOnMap = AppSettings.instance.identifyOnMap
        // The flag becomes a copy of identifyOnMap at lock time: true means the identify action is
        // restored on unlock.
        if (AppSettings.instance.identifyOnMap) {
            wasInfoSelectionActiveBeforeLocking = true
        }
        else {
            wasInfoSelectionActiveBeforeLocking = false
        }
    }

    /**
     * This handler exposes no view of its own. The view passed to the constructor is used only to
     * look up the buttons.
     */
    override val view: View? = null
}
