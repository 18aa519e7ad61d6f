/*
 * Drives the map's auto-pan button through three modes: Exploring, OnTarget and LockedTarget. The
 * starting mode comes from the constructor flag and the lock setting saved in AppSettings. The
 * click and long-click listeners on the button move between modes, and each move writes
 * GsfMapView.isAutoPanEnabled; long clicks also write the saved lock setting. These actions do not
 * change the button icon, so refreshAutoPanButton must be called to redraw it from the current
 * mode and map state.
 */
package ca.norvatro.gsfmobile.handler.Dialogs

import android.content.Context
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Events.AutoPanStates
import ca.norvatro.gsfmobile.handler.Events.InputEvent
import ca.norvatro.gsfmobile.settings.AppSettings
import com.google.android.material.button.MaterialButton

class ViewAutoPanHandler(
    view: View,
    private val gsfMapView: GsfMapView,
    private var isAutoPan: Boolean,
    private val contextRef: Context,
) : ViewActions {

    /**
     * Always yields null, because the button is looked up from the constructor's view parameter
     * instead.
     */
    override val view: View?
        get() = null

    private val btnAutoPan: MaterialButton = view.findViewById(R.id.btn_auto_pan)
    private val context: Context = contextRef
    /**
     * Assigned in the init block at the end of the class, which runs after the property
     * initialisers above it.
     */
    private var currentStateOfAutopan: AutoPanStates.AutoPanMode

    private fun getMapLockedState(): Boolean {
        return AppSettings.instance.mapLockNavigation
    }

    private fun setMapLockedState(value: Boolean) {
        AppSettings.instance.mapLockNavigation = value
    }


    /**
     * Restore the locked target state and re-enable the auto pan
     *
     */
    fun revertUpdateBecauseLockedState() {
        currentStateOfAutopan = AutoPanStates.AutoPanMode.LockedTarget
        gsfMapView.isAutoPanEnabled = true
    }

    /**
     * Re-enable the auto pan if the user navigated into the map while locked on the target
     *
     */
    fun lockedStateRuleIfUserNavigationIsDone() {
        // Applies only when auto pan has been turned off on the map while the mode is still
        // LockedTarget; in that case the lock wins and auto pan is switched back on.
        if (!gsfMapView.isAutoPanEnabled && currentStateOfAutopan == AutoPanStates.AutoPanMode.LockedTarget) {
            revertUpdateBecauseLockedState()
        }
    }
    fun refreshAutoPanButton() {
        updateLocationIconDisplay()
    }

    /**
     * Sets the click and long click actions on the auto pan button
     */
    override fun setViewActions(view: View?) {
        setupClickAction()
        setupLongClickAction()
    }

    /**
     * Picks one of three icons. Auto pan on with OnTarget gives the plain location icon, auto pan
     * on in any other mode gives the locked-target icon, and auto pan off gives the searching
     * icon.
     */
    private fun updateLocationIconDisplay() {
        if (gsfMapView.isAutoPanEnabled) {
            if (currentStateOfAutopan === AutoPanStates.AutoPanMode.OnTarget) {
                btnAutoPan.icon =
                    AppCompatResources.getDrawable(context, R.drawable.baseline_my_location_24)
            } else {
                btnAutoPan.icon = AppCompatResources.getDrawable(
                    context, R.drawable.baseline_my_location_locked_target
                )
            }
        } else {
            btnAutoPan.icon = AppCompatResources.getDrawable(
                context, R.drawable.location_searching_fill0_wght400_grad0_opsz48
            )
        }
    }

    private fun setupClickAction() {
        // Clicks are ignored while locked, so leaving LockedTarget takes a long click.
        btnAutoPan.setOnClickListener { v: View? ->
            if (currentStateOfAutopan !== AutoPanStates.AutoPanMode.LockedTarget) {
                manageAutoPanAction(InputEvent.EventType.CLICK)
            }
        }
    }

    private fun setupLongClickAction() {
        btnAutoPan.setOnLongClickListener { v: View? ->
            manageAutoPanAction(InputEvent.EventType.LONG_CLICK)
            true
        }
    }

    private fun manageAutoPanAction(eventType: InputEvent.EventType) {
        val isAutoPan: Boolean = gsfMapView.isAutoPanEnabled
        when (eventType) {
            InputEvent.EventType.CLICK -> {
                // A click with auto pan off returns to OnTarget; with auto pan on, the mode stays
                // as it is.
                currentStateOfAutopan = if (!isAutoPan) {
                    AutoPanStates.AutoPanMode.OnTarget
                } else {
                    currentStateOfAutopan
                }
            }

            InputEvent.EventType.LONG_CLICK -> {
                // A long click toggles the lock, and the AppSettings flag is updated together with
                // the mode so that a later handler's init reads the same lock state.
                if (currentStateOfAutopan === AutoPanStates.AutoPanMode.LockedTarget) {
                    setMapLockedState(false)
                    currentStateOfAutopan = AutoPanStates.AutoPanMode.OnTarget
                } else {
                    setMapLockedState(true)
                    currentStateOfAutopan = AutoPanStates.AutoPanMode.LockedTarget
                }
            }
        }
        // Auto pan is enabled for every mode except Exploring; for example, a long click from
        // OnTarget gives LockedTarget and turns it on. this.isAutoPan is needed because the local
        // val above shadows the property.
        this.isAutoPan = (currentStateOfAutopan !== AutoPanStates.AutoPanMode.Exploring)
        gsfMapView.isAutoPanEnabled = this.isAutoPan
    }

    /**
     * &/or whatever display needs to be done ahead of manipulating the given view
     */
    override fun displayOverlay() {
        // nothing
    }

    /**
     * Should destroy/hide the overlay from the view stack once fulfilled
     */
    override fun closeOverlay() {
        //nothing
    }

    init {
        // The listeners are attached first; they read currentStateOfAutopan only when the button
        // is pressed.
        setViewActions(view)
        // Choosing the initial mode: a false flag gives Exploring, while a true flag gives
        // LockedTarget if the saved lock is set and OnTarget otherwise.
        currentStateOfAutopan = if (this.isAutoPan) {
            if (getMapLockedState()) {
                refreshAutoPanButton()
                AutoPanStates.AutoPanMode.LockedTarget
            } else {
                AutoPanStates.AutoPanMode.OnTarget
            }
        } else {
            AutoPanStates.AutoPanMode.Exploring
        }
    }

}
