/*
 * Hosts the main map screen: it binds a GsfMapView and the buttons around it, and routes their
 * taps to the shared Capture, Goto, LocationManager and AppSettings objects. onCreateView must run
 * first, because it fills the lateinit view fields and builds identifyMap, which later callbacks
 * use. onResume then reloads the map layers, syncs the capture, goto and GNSS readouts with the
 * current state, and registers listeners; onPause removes most of them and saves the zoom level. A
 * tap on the map is handled by whichever IdentifyMapAction is set in mapView.mapAction:
 * identifyMap (feature popup), _goToMapAction (choose a goto target) or null, and several handlers
 * switch between these. Waypoints, captured lines and drawn features each pass through an
 * AlertDialog where the user picks a color, label and comment before save() is called.
 */
package ca.norvatro.gsfmobile.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsflog.Feature.WaypointColorGridView
import ca.norvatro.gsfmap.DisplayUnit
import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.IdentifyMapAction
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureResult
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.goto_.Goto
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.Formatter.Mesurements.Formatter
import ca.norvatro.gsfmobile.PowerManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.handler.AdapterHelper.FeatureRecyclerAdapterHelper
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views.Main.ViewExportHandler
import ca.norvatro.gsfmobile.handler.Dialogs.Map.ViewMapElementMenu
import ca.norvatro.gsfmobile.handler.Dialogs.ViewAutoPanHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewLockedStateHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewMVTBasemapHandler
import ca.norvatro.gsfmobile.handler.Lists.CaptureListFragment.CaptureListFragmentHelper
import ca.norvatro.gsfmobile.handler.features.Geometries
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.ui.custom.CoordinatesInputView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.nio.file.Paths
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import mil.nga.sf.Point

/**
 * Fields holding views are lateinit and assigned in onCreateView, so every listener registered in
 * onResume relies on the view having been created first. Non-view state such as isExpand lives on
 * the fragment instance and is still there when the view is created again.
 */
class MapFragment : Fragment() {
    /**
     * Zoom request passed in the "zoomToExtent" argument as a JSON string and decoded in
     * onCreateView. Padding defaults to 50 pixels, and a null maxZoomLevel leaves the zoom cap to
     * zoomToExtent.
     */
    @Serializable
    data class ZoomToExtent(
        val extent: Extent,
        val paddingInPixels: Int = 50,
        val maxZoomLevel: Byte? = null
    )

    /**
     * Selects which map-center overlay is visible; setActionMode shows the pin and its buttons for
     * one mode and hides the other mode's overlay, and NONE hides both.
     */
    private enum class ActionMode {
        NONE,
        ADD_WAYPOINT_FROM_MAP_CENTER,
        GOTO_FROM_MAP_CENTER
    }

    /**
     * True while the row of extra buttons is shown. onCreateView reads it to restore that state
     * without animation when the view is recreated.
     */
    private var isExpand = false
    /**
     * Read once, when ViewAutoPanHandler is created in onCreateView; nothing in this class assigns
     * it afterwards.
     */
    private var isAutoPan = true
    /**
     * Holds the layout listener added by the last draw click, so the next click can remove it
     * before adding a new one; otherwise each click would leave another listener on the
     * cancel-draw button's tree observer.
     */
    private var drawLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Records the mode last passed to setActionMode.
     */
    private var _currentActionMode: ActionMode = ActionMode.NONE

    /**
     * Stored in a val so onPause can unregister the same instance that onResume registered. The
     * label update is launched on Dispatchers.Main, so it runs on the UI thread whichever thread
     * invokes the listener.
     */
    private val _fixDataChangedListener: (LocationManager.Companion.FixData) -> Unit = { fixData ->
        lifecycleScope.launch(Dispatchers.Main) {
            FixDataLabelsUpdate(this@MapFragment, fixData).update()
        }
    }

    /**
     * Kept as a stable reference for register and unregister; it resets the readout to
     * placeholders and shows the goto layout only while a goto is active.
     */
    private val _gotoStatusChangedListener = { gotoIsActive: Boolean ->
        refreshGotoInfo(gotoIsActive)
    }

    /**
     * Created in onCreateView and set as mapView.mapAction whenever identify-on-map is enabled. It
     * is also handed to ViewLockedStateHandler.
     */
    private lateinit var identifyMap : IdentifyMapAction
    /**
     * The features returned by the last identify tap; identifyOnMap pages through them using
     * activeFeatureSelected as the index.
     */
    private lateinit var selectedFeatures : List<Feature>
    private var activeFeatureSelected = 0

    /**
     * Map action that is armed while the user chooses a goto target by tapping. A feature from the
     * geopackage waypoint layer wins over any other point. If the tap hits neither, the action
     * stays set, so the user can simply tap again.
     */
    private val _goToMapAction = IdentifyMapAction { features ->
        val filteredWaypoints = features.filterIsInstance<GeopackageFeature>()
        val waypoints = filteredWaypoints.filter { it.layerName == GeopackageManager.waypointFeatureTable.layerName }
        // Compares the enum name of the geometry type, so this matches point features from any
        // source, not only geopackage ones.
        val filteredPoints= features.filter { it.geometry.geometryType.name == "POINT" }
        if(waypoints.isNotEmpty())
            gotoFeature(waypoints.first())
        else if(filteredPoints.isNotEmpty())
            gotoFeature(filteredPoints.first())
        // The tap action is put back only once a target has been chosen: identifyMap if identify
        // is enabled, otherwise nothing.
        if(waypoints.isNotEmpty() || filteredPoints.isNotEmpty()){
            if(AppSettings.instance.identifyOnMap)
                mapView.mapAction = identifyMap
            else
                mapView.mapAction = null

        }
    }
    /**
     * The length readout follows the capture state; the capture toolbar also stays hidden while
     * the view is locked.
     */
    private val refreshCaptureStatus: (Boolean) -> Unit = { isCapturing: Boolean ->
        lifecycleScope.launch(Dispatchers.Main) {
            CaptureStatusUpdate(isCapturing, this@MapFragment).update()
        }
    }
    /**
     * Only the length is displayed, with two decimals, in the display unit.
     */
    private val refreshCaptureMeasurements: (Double, Double) -> Unit = { lengthInMeters: Double, areaInHA: Double ->
        CaptureLengthLauncher(this, lengthInMeters).start(lifecycleScope)
    }
    /**
     * Launched on the main dispatcher like the other capture callbacks. onResume also calls it
     * once directly so the undo button matches the current capture state.
     */
    private val refreshCaptureCanUndo: () -> Unit = {
        lifecycleScope.launch(Dispatchers.Main) {
            UndoButtonUpdate(this@MapFragment).update()
        }
    }
    /**
     * Swaps the pause button icon: resume while Capture.isPaused, pause otherwise. It runs on the
     * calling thread and touches btnPauseCapture directly.
     */
    private val refreshCapturePause = {
        val iconId = if (Capture.isPaused) R.drawable.resume else R.drawable.baseline_pause_24
        btnPauseCapture.icon = ContextCompat.getDrawable(requireContext(), iconId)
    }
    /**
     * Moves two views in parallel when the map reports a new bottom inset: the capture toolbar
     * padding and the legend margin, over the same 300 ms.
     */
    private var bottomInsetChangeListener: (Int) -> Unit = { bottomInset: Int ->
        animateLayoutCaptureBottomPadding(bottomInset)
        animateLegendViewBottomMargin(bottomInset)
    }

    /**
     * Formats the goto readout and drives the arrival dialog. A negative bearing is wrapped into
     * 0..360, so -30 becomes 330, and toInt truncates, so 45.9 shows as 45. Metric example: 1534.2
     * m is above 1000 and shows "1.53 km → 330°". Imperial example: 2000 m is 6561.68 ft, which is
     * above 5280 and shows "1.24 mi"; 500 m is 1640.42 ft and shows "1640.42'".
     */
    private val _gotoMeasurementsChangedListener = { distanceInMeters: Double, bearingInDegrees: Double ->
        var bearingInDegrees = bearingInDegrees
        if (bearingInDegrees < 0) {
            bearingInDegrees = 360 + bearingInDegrees
        }
        if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) {
            if (distanceInMeters > 1000) {
                goToInfo.text = "%.2f".format(distanceInMeters / 1000) + " km → " + bearingInDegrees.toInt() + "°"
            } else {
                goToInfo.text = "%.2f".format(distanceInMeters) + "m → " + bearingInDegrees.toInt() + "°"
            }
        } else {
            // 3.28084 converts metres to feet; 5280 feet make one mile.
            val distanceFeet = 3.28084 * distanceInMeters
            if (distanceFeet > 5280) {
                goToInfo.text = "%.2f".format(distanceFeet / 5280) + " mi → " + bearingInDegrees.toInt() + "°"
            } else {
                goToInfo.text = "%.2f".format(distanceFeet) + "' → " + bearingInDegrees.toInt() + "°"
            }
        }

        if(distanceInMeters > 3.0 && destinationNear){
            dialogRemaining.dismiss()
            destinationNear = false
        }
        if (distanceInMeters <= 3.0) {
            if (!destinationNear) {
                destinationNear = true
                vibrate()

                val builder = AlertDialog.Builder(requireContext())
                vRemaining = View.inflate(requireContext(), R.layout.dialog_arrived_destination,
                    null
                )

                builder.setView(vRemaining)
                dialogRemaining = builder.create()

                dialogRemaining.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            }

            // The arrival text uses feet or metres only, with no km or mile step, because the
            // distance is at most 3 m here; for example 2.5 m gives 8.20 in imperial.
            val distance = if(AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Imperial ){
                distanceInMeters * 3.28084
            }
            else {
                distanceInMeters
            }

            val formattedDistance = "%.2f".format(distance)
            // The when is exhaustive over DisplayUnits, so adding a unit makes this fail to
            // compile until a suffix is chosen.
            val unit = when(AppSettings.instance.displayUnit){
                AppSettings.DisplayUnits.Metric -> getString(R.string.m)
                AppSettings.DisplayUnits.Imperial -> getString(R.string.pi)
            }

            val text = getString(R.string.destination_is_near, "$formattedDistance$unit")
            vRemaining.findViewById<TextView>(R.id.destination_text).text = text

            // The close listener is set again on every update while near. It restores the tap
            // action the same way _goToMapAction does, then cancels the goto.
            vRemaining.findViewById<MaterialButton>(R.id.btn_close_remaining).setOnClickListener {
                val identifyOnMap= AppSettings.instance.identifyOnMap
                if(identifyOnMap)
                    mapView.mapAction = identifyMap
                else
                    mapView.mapAction = null

                cancelGoto()
                dialogRemaining.dismiss()
            }

            // show() is only called when the dialog is not already visible, so repeated updates do
            // not stack dialogs. The window is pinned to the top centre, 100 px down, after
            // show().
            if (!dialogRemaining.isShowing) {
                dialogRemaining.show()

                dialogRemaining.window?.let { window ->
                    val layoutParams = window.attributes
                    layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    layoutParams.y = 100
                    window.attributes = layoutParams
                }
            }
        }
    }

    /**
     * Loaded lazily on the first expand, when the context is available; only expandBtn plays them.
     */
    private val toButtonAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.to_button_anim) }
    private val toTranslateAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.to_button_translate) }

    /**
     * Assigned in onCreateView; the lock state decides whether onCreateView and the GNSS
     * long-press may touch the map action or open the sky view.
     */
    internal lateinit var viewLockedStateHandler : ViewLockedStateHandler

    internal lateinit var btnUndoCapture: MaterialButton
    private lateinit var pinTarget: ImageView
    private lateinit var hiddenBtnView: LinearLayout
    private lateinit var goToInfo: TextView
    internal lateinit var lblGpsName: TextView
    internal lateinit var lblSat: TextView
    private lateinit var goToLayout : View
    private lateinit var goToMsgStart : CardView
    internal lateinit var lblPdop: TextView
    internal lateinit var lblEHE: TextView
    private lateinit var gnssInfoLayout: View
    private lateinit var mapView: GsfMapView
    internal lateinit var layoutCapture: View
    private lateinit var btnDraw: MaterialButton
    internal lateinit var layoutCaptureInfo: LinearLayout
    private lateinit var btnStopCapture: MaterialButton
    private lateinit var btnPauseCapture: MaterialButton
    private lateinit var btnGoTo: MaterialButton
    private lateinit var btnMeasure: MaterialButton
    private lateinit var autopanViewHandler : ViewAutoPanHandler
    internal lateinit var lblCaptureInfo: TextView
    internal lateinit var btnMore: MaterialButton
    private lateinit var btnAddLine: MaterialButton
    private lateinit var btnAddWaypoint: MaterialButton
    private lateinit var btnInfo: MaterialButton
    private lateinit var gotoTarget : ImageView
    private lateinit var layoutGotoOnScreen : LinearLayout
    private lateinit var layoutWaypointOnScreen : LinearLayout
    private lateinit var btnCancelGotoOnScreen : MaterialButton
    private lateinit var btnConfirmGotoOnScreen: MaterialButton

    /**
     * Built on the first arrival within 3 m and reused while destinationNear stays true;
     * vRemaining is the inflated content whose text and close button each update refreshes.
     */
    private lateinit var dialogRemaining: AlertDialog
    private var destinationNear =false
    private lateinit var vRemaining : View

    /**
     * Only toggles overlay visibility and records the mode. The confirm and cancel buttons of each
     * overlay do the actual work and call this with NONE afterwards.
     */
    private fun setActionMode(mode: ActionMode) {
        _currentActionMode = mode

        when (mode) {
            ActionMode.NONE -> {
                pinTarget.visibility = View.GONE
                layoutWaypointOnScreen.visibility = View.GONE
                gotoTarget.visibility = View.GONE
                layoutGotoOnScreen.visibility = View.GONE
            }

            ActionMode.ADD_WAYPOINT_FROM_MAP_CENTER -> {
                pinTarget.visibility = View.VISIBLE
                layoutWaypointOnScreen.visibility = View.VISIBLE
                gotoTarget.visibility = View.GONE
                layoutGotoOnScreen.visibility = View.GONE
            }

            ActionMode.GOTO_FROM_MAP_CENTER -> {
                pinTarget.visibility = View.GONE
                layoutWaypointOnScreen.visibility = View.GONE
                gotoTarget.visibility = View.VISIBLE
                layoutGotoOnScreen.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The EHE label is hidden for the internal provider and shown for every GsfGPS variant. The
     * when is exhaustive, so a new provider type must be placed here before this compiles.
     */
    private fun refreshEHEVisibility() {
        lblEHE.visibility = when (AppSettings.instance.locationProviderType) {
            LocationProviderType.Internal -> View.GONE
            LocationProviderType.GsfGPS -> View.VISIBLE
            LocationProviderType.GsfGPS_BLE -> View.VISIBLE
            LocationProviderType.GsfGPS_USB -> View.VISIBLE
        }
    }

    /**
     * Animates from the current bottom padding to the target over 300 ms. Each frame sets left,
     * top and right padding to 0 along with the new bottom value.
     */
    private fun animateLayoutCaptureBottomPadding(targetPadding: Int) {
        val animator = ValueAnimator.ofInt(layoutCapture.paddingBottom, targetPadding)
        animator.duration = 300
        animator.addUpdateListener { valueAnimator ->
            val newPadding = valueAnimator.animatedValue as Int
            layoutCapture.setPadding(0, 0, 0, newPadding)
        }
        animator.start()
    }

    /**
     * A positive inset is lifted by another 150, so an inset of 200 ends at a margin of 350, while
     * 0 returns the legend to 0. The layout params are reassigned on every frame so the legend is
     * laid out again at the new margin.
     */
    private fun animateLegendViewBottomMargin(targetMargin: Int) {
        val legendView = requireView().findViewById<View>(R.id.legend_view)

        val layoutParams = legendView.layoutParams as ViewGroup.MarginLayoutParams
        val animator = ValueAnimator.ofInt(layoutParams.bottomMargin, if (targetMargin > 0) targetMargin + 150 else targetMargin)
        animator.duration = 300
        animator.addUpdateListener { valueAnimator ->

            val newMargin = valueAnimator.animatedValue as Int
            layoutParams.bottomMargin = newMargin

            legendView.layoutParams = layoutParams
        }
        animator.start()
    }

    /**
     * Map rotation follows the bearing only when the orientation setting is DirectionUp.
     */
    private fun refreshOrientation(){
        mapView.rotateMapToBearing = AppSettings.instance.mapAutoPanOrientation == AppSettings.MapOrientation.DirectionUp
    }
    private fun refreshDisplayUnit() {
        mapView.displayUnit = if(AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) DisplayUnit.Metric else DisplayUnit.Imperial
    }
    private fun refreshMapTouchRotation() {
        mapView.allowTouchRotation = !AppSettings.instance.disableMapTouchRotation
    }
    /**
     * Maps each preference key to the refresher for that setting, so a change is applied while the
     * fragment is resumed; keys not listed are ignored.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            "basemap" -> refreshBasemap()
            "overlay" -> refreshOverlay()
            "geopdf" -> refreshGeoPDF()
            "tiles" -> refreshTiles()
            "disableMapTouchRotation" -> refreshMapTouchRotation()
            "mapAutoPanOrientation" -> refreshOrientation()
            "displayUnit" -> refreshDisplayUnit()
            "locationProviderType" -> refreshEHEVisibility()
        }
    }

    /**
     * Reloads every map layer and resyncs the readouts before registering listeners, so changes
     * made while paused are shown. The capture callbacks are called directly with the current
     * Capture state before registration. The fix-data listener is fed a FixData built from
     * LocationManager's current values, so the GNSS labels are filled before the next fix arrives.
     */
    override fun onResume() {
        super.onResume()

        refreshBasemap()
        refreshOverlay()
        refreshGeoPDF()
        refreshTiles()
        refreshMapTouchRotation()
        refreshGotoInfo(Goto.isActive)

        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
        // Each zoom change is written to settings right away, so the restore in onCreateView uses
        // the last level.
        mapView.registerZoomLevelChangedCallback { _ ->
            AppSettings.instance.mapZoomLevel = mapView.zoomLevel
        }
        LocationManager.registerFixDataChangedListener(_fixDataChangedListener)

        refreshCaptureStatus(Capture.isCapturing)
        refreshCaptureCanUndo()
        refreshCapturePause()
        refreshCaptureMeasurements(Capture.lengthInMeters, Capture.areaInHA)

        Capture.registerStatusChangedListener(refreshCaptureStatus)
        Capture.registerMeasurementsChangedListener(refreshCaptureMeasurements)
        Capture.registerCanUndoChangedListener(refreshCaptureCanUndo)
        Capture.registerPausedChangedListener(refreshCapturePause)
        Goto.registerStatusChangedListener(_gotoStatusChangedListener)
        Goto.registerMeasurementsChangedListener(_gotoMeasurementsChangedListener)
        mapView.registerAutoPanChangedCallback(_autoPanChangedCallback)
        mapView.registerBottomInsetChangedListener(bottomInsetChangeListener)
        refreshEHEVisibility()
        _fixDataChangedListener(LocationManager.Companion.FixData(LocationManager.currentLocationProviderName,
            LocationManager.currentSatellites,
            LocationManager.currentPDOP,
            LocationManager.currentEHE))
    }

    /**
     * Removes the listeners registered in onResume, except the zoom-level callback, and saves the
     * zoom level a final time.
     */
    override fun onPause() {
        super.onPause()

        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
        Goto.unregisterMeasurementsChangedListener(_gotoMeasurementsChangedListener)
        Goto.unregisterStatusChangedListener(_gotoStatusChangedListener)
        LocationManager.unregisterFixDataChangedListener(_fixDataChangedListener)

        // remember where we left the map
        AppSettings.instance.mapZoomLevel = mapView.zoomLevel

        Capture.unregisterStatusChangedListener(refreshCaptureStatus)
        Capture.unregisterMeasurementsChangedListener(refreshCaptureMeasurements)
        Capture.unregisterCanUndoChangedListener(refreshCaptureCanUndo)
        Capture.unregisterPausedChangedListener(refreshCapturePause)
        mapView.unregisterAutoPanChangedCallback()
        mapView.unregisterBottomInsetChangedListener()
    }

    /**
     * A running goto is cancelled only when the fragment itself is destroyed, not when only its
     * view is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (Goto.isActive) {
            Goto.cancel()
        }
    }

    /**
     * The map view is released together with the view hierarchy; the next onCreateView inflates a
     * new one and binds it again.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mapView.destroy()
    }

    /**
     * Binding order matters here. identifyMap must exist before ViewLockedStateHandler is built,
     * mapView must be bound before the argument zoom and the layer refreshes, and btnInfo and
     * viewLockedStateHandler must be ready before the identify state is applied at the end.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Filters for other machines' tracklogs are copied from settings before the layout, and
        // thus the map view, is inflated.
        OtherMachinesTracklogManager.machineUniqueIDsToHide = AppSettings.instance.otherMachinesToHide
        OtherMachinesTracklogManager.daysToDisplay = AppSettings.instance.otherMachineVisibleDaySpan

        val view = inflater.inflate(R.layout.fragment_map, container, false)

        hiddenBtnView = view.findViewById(R.id.hidden_button)

        pinTarget = view.findViewById(R.id.add_pin_target)
        lblGpsName = view.findViewById(R.id.lbl_gps_name)
        lblSat = view.findViewById(R.id.lbl_sat)
        lblPdop = view.findViewById(R.id.lbl_pdop)
        lblEHE = view.findViewById(R.id.lbl_ehe)
        gnssInfoLayout = view.findViewById(R.id.signal_info_cardview)

        goToLayout = view.findViewById(R.id.goto_layout)
        goToInfo = view.findViewById(R.id.bearing_info)
        goToMsgStart= view.findViewById(R.id.start_Goto)

        // The "choose a waypoint" hint stays hidden until the goto dialog picks CHOOSE_WAYPOINT;
        // gotoFeature hides it again.
        goToMsgStart.visibility = View.GONE

        layoutCapture = view.findViewById(R.id.layout_capture)
        btnStopCapture = view.findViewById(R.id.stop_capture)
        btnPauseCapture = view.findViewById(R.id.pause_capture)
        btnUndoCapture = view.findViewById(R.id.undo_capture)
        btnDraw = view.findViewById(R.id.btn_draw)

        val btnCompass = view.findViewById<Button>(R.id.btn_show_compass)

        gotoTarget = view.findViewById(R.id.goto_target)
        layoutGotoOnScreen = view.findViewById(R.id.layout_goto_screen)
        btnConfirmGotoOnScreen = view.findViewById(R.id.btn_confirm_goto_screen)
        btnCancelGotoOnScreen = view.findViewById(R.id.cancel_goto_screen)

        // The goto target is the current map centre, read when the button is pressed.
        btnConfirmGotoOnScreen.setOnClickListener {
            val coordinate = mapView.center

            Goto.gotoCoordinate(coordinate.latitude, coordinate.longitude)
            setActionMode(ActionMode.NONE)
        }
        btnCancelGotoOnScreen.setOnClickListener {
            setActionMode(ActionMode.NONE)
        }

        val btnZoomIn = view.findViewById<MaterialButton>(R.id.btn_zoom_in)
        btnZoomIn.setOnClickListener {
            mapView.zoomIn()
        }

        val btnZoomOut = view.findViewById<MaterialButton>(R.id.btn_zoom_out)
        btnZoomOut.setOnClickListener {
            mapView.zoomOut()
        }
        // Long-press zooms out to the whole basemap when one is loaded. Returning true consumes
        // the event, so no normal click follows.
        btnZoomOut.setOnLongClickListener {
            mapView.basemapExtent?.let{mapView.zoomToExtent(it)}
            true
        }

        btnCompass.setOnClickListener {
            CompassDialogFragment.show(requireActivity() as AppCompatActivity)
        }

        // A tap opens the identify popup for the first hit and resets paging to index 0.
        identifyMap = IdentifyMapAction { features: List<Feature> ->
            selectedFeatures = features
            activeFeatureSelected = 0
            identifyOnMap(features.first())
        }

        mapView = view.findViewById(R.id.map_view)

        mapView.useTracklog(0, emptyMap())

        // An explicit extent from the arguments wins over the saved zoom level.
        val zoomExtentSerialized = arguments?.getString("zoomToExtent")
        if(!zoomExtentSerialized.isNullOrEmpty()) {
            val zoomArg = Json.decodeFromString(ZoomToExtent.serializer(), zoomExtentSerialized)
            mapView.zoomToExtent(zoomArg.extent, zoomArg.paddingInPixels, zoomArg.maxZoomLevel)
            arguments?.putString("zoomToExtent", null) // reset so we don't zoom again on re-entry
            _skipZoomToBasemapExtent = true // we are about to load a basemap and we don't want to override our current extent by the extent of the basemap
        }
        else {
            // restore where we left the map
            mapView.zoomLevel = AppSettings.instance.mapZoomLevel
            mapView.isAutoPanEnabled = true
        }

        refreshDisplayUnit()
        refreshOrientation()

        // Long-press opens the sky view only while the view is unlocked; true consumes the
        // long-press in both cases.
        gnssInfoLayout.setOnLongClickListener {
            if(!viewLockedStateHandler.viewIsLocked())
                startActivity(Intent(context, SkyView::class.java))

            true
        }

        // Loads the layers during view creation; onResume calls the same refreshers again. Because
        // _skipZoomToBasemapExtent was set above when an extent was passed in, this load does not
        // override that extent.
        refreshBasemap()
        refreshOverlay()
        refreshGeoPDF()
        refreshTiles()
        refreshMapTouchRotation()

        btnInfo = view.findViewById(R.id.btn_info)
        // Toggles the setting, then matches the tap action and the icon to it: filled icon with
        // identify on, outline icon with identify off.
        btnInfo.setOnClickListener {
            AppSettings.instance.identifyOnMap= !AppSettings.instance.identifyOnMap

            val identifyOnMap= AppSettings.instance.identifyOnMap
            if(!identifyOnMap){
                mapView.mapAction = null
                btnInfo.icon = AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.info_fill0_wght400_grad0_opsz48
                )
            }
            else{

                mapView.mapAction = identifyMap
                btnInfo.icon = AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.baseline_info_24
                )
            }
        }


        // Receives the autopan flag and the map view; _autoPanChangedCallback later asks this
        // handler to refresh its button.
        autopanViewHandler = ViewAutoPanHandler(view, mapView, isAutoPan, requireContext())

        val legendButton = view.findViewById<MaterialButton>(R.id.legend_btn)
        val mapViewHandler = ViewMVTBasemapHandler(requireContext(), legendButton, mapView)
        // Lives only as long as this view and is captured by the click listener. The first click
        // builds the menu and later clicks only show it again; if the context is null the field
        // stays null, and the next click tries again.
        var legendOverlay : ViewMapElementMenu? = null
        legendButton.setOnClickListener {
            if(legendOverlay == null) {
                legendOverlay = context?.let { context ->  ViewMapElementMenu(context, mapViewHandler) }
                legendOverlay?.manageWindowDisplay()
            } else {
                legendOverlay!!.displayOverlay()
            }
        }

        // Created after identifyMap is assigned, because it receives that action.
        viewLockedStateHandler = ViewLockedStateHandler(requireContext(), view, identifyMap, mapView)
        btnMore = view.findViewById(R.id.btn_expand)
        btnMore.setOnClickListener {
            manageMainLegendList()
        }

        layoutWaypointOnScreen = view.findViewById(R.id.layout_waypoint_screen)
        // Stores a waypoint at the current map centre and then hides the pin overlay.
        view.findViewById<MaterialButton>(R.id.saved_on_screen).setOnClickListener {
            addWaypointUsingMapCenter(mapView.center)
            setActionMode(ActionMode.NONE)
        }

        // The on-screen flow disabled the add button when it began, so cancelling it has to enable
        // the button again.
        view.findViewById<MaterialButton>(R.id.cancel_on_screen).setOnClickListener {
            setActionMode(ActionMode.NONE)
            btnAddWaypoint.isEnabled = true
        }

        btnAddWaypoint = view.findViewById(R.id.btn_add_waypoint)
        // The button stays disabled while a waypoint flow is open. The cancel and dismiss
        // listeners of the dialogs, and the no-fix path of addWaypointPosition, enable it again.
        btnAddWaypoint.setOnClickListener {
            btnAddWaypoint.isEnabled = false
            setActionMode(ActionMode.NONE)
            createWaypoint()
        }

        lblCaptureInfo = view.findViewById(R.id.capture_info)
        layoutCaptureInfo = view.findViewById(R.id.capture_info_cardview)
        btnAddLine = view.findViewById(R.id.btn_add_line)
        // Works as a toggle: when idle it asks for confirmation and starts a capture; while
        // capturing it asks whether to stop and cancels the capture on confirm.
        btnAddLine.setOnClickListener {
            if (!Capture.isCapturing) {
                val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
                val v = View.inflate(context, R.layout.dialog_start_capture, null)
                builder?.setView(v)
                val dialog = builder?.create()
                dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

                v.findViewById<MaterialButton>(R.id.btn_confirm_capturing).setOnClickListener{
                    // With GPS power saving on, the warning is shown, but the capture still
                    // starts.
                    if (PowerManager.isGPSPowerSavingOn(requireContext())) {
                            MessageDialog.show(
                                requireContext(),
                                getString(R.string.location_power_saving_warning),
                                getString(R.string.warning)
                            )
                    }
                    Capture.startCapture()
                    dialog?.dismiss()
                }

                v.findViewById<MaterialButton>(R.id.btn_cancel_capturing).setOnClickListener{
                    dialog?.dismiss()
                }
                dialog?.show()
            }
            else{
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(requireContext().getString(R.string.stop_capture))
                builder.setMessage(getString(R.string.stopping_capture_question))
                builder.setPositiveButton(getString(R.string.confirmer)) { _, _ ->
                    Capture.cancelCapture()
                }
                builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create()
                builder.show()
            }
        }

        btnGoTo = view.findViewById(R.id.btn_go_to)
        btnGoTo.setOnClickListener {
            btnGoTo_onClick()
        }

        btnMeasure = view.findViewById(R.id.btn_measure)
        btnMeasure.setOnClickListener {
            mapView.startMeasure()
        }

        // One button both pauses and resumes; refreshCapturePause updates its icon when Capture
        // reports the change.
        btnPauseCapture.setOnClickListener {
            if (Capture.isPaused)
                Capture.resumeCapture()
            else
                Capture.pauseCapture()
        }

        btnUndoCapture.setOnClickListener {
            Capture.undoLastPoint()
        }

        // Finishes the running capture: the user picks line or polygon, a color, a label and a
        // comment, and confirm builds and saves the result.
        btnStopCapture.setOnClickListener{
            val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
            val mView = View.inflate(context, R.layout.dialog_edit_capture, null)
            mView.findViewById<MaterialButton>(R.id.btn_show_in_map).visibility = View.GONE
            builder?.setView(mView)
            val dialog = builder?.create()
            dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

            val layoutCapture = mView.findViewById<RelativeLayout>(R.id.capture_type)
            layoutCapture.visibility = View.VISIBLE

            val btnColorName = mView.findViewById<MaterialButton>(R.id.btn_color_name)
            // Starts from the last color used for a capture and falls back to DEFAULT when the
            // saved code is unknown.
            var colorName = GeopackageManager.Color.fromCode(AppSettings.instance.captureColor) ?: GeopackageManager.Color.DEFAULT
            btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
            btnColorName.setOnClickListener {
                val colorBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
                val v = View.inflate(context, R.layout.dialog_waypoint_color, null)
                colorBuilder?.setView(v)
                val colorDialog = colorBuilder?.create()
                colorDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

                val gridView = v.findViewById<WaypointColorGridView>(R.id.gridView)
                gridView.setColors(GeopackageManager.Color.entries.map { it.hex })

                // The grid is filled from GeopackageManager.Color.entries, so any hex it returns
                // maps back through fromHex. The choice is also saved as the default for the next
                // capture.
                gridView.setOnColorSelectedListener { selectedColor ->
                    colorName = GeopackageManager.Color.fromHex(selectedColor)!!
                    btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
                    AppSettings.instance.captureColor = colorName.code
                    colorDialog?.dismiss()
                }

                v.findViewById<Button>(R.id.btn_cancel).setOnClickListener{
                    colorDialog?.dismiss()
                }
                colorDialog?.show()
            }

            mView.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint).setOnClickListener {
                val spinCapture = mView.findViewById<Spinner>(R.id.spinner_capture_type)
                val geom = spinCapture.selectedItem

                // The spinner text is matched against the localized strings; any other text falls
                // back to Polyline.
                val type = when (geom) {
                    getString(R.string.line) -> Capture.CaptureType.Polyline
                    getString(R.string.polygon) -> Capture.CaptureType.Polygon
                    else -> Capture.CaptureType.Polyline
                }

                val capture = Capture.finishCapture(type)
                capture.color = colorName
                capture.label = mView.findViewById<TextInputEditText>(R.id.txt_label_name).text.toString()
                // "Cmt" and "Map" are only written when those keys already exist in the
                // attributes. "Map" is the basemap file name up to its first dot, so
                // "region.mbtiles" gives "region".
                capture.attributes["Cmt"]?.value = mView.findViewById<TextInputEditText>(R.id.txt_comment_name).text.toString()
                capture.attributes["Map"]?.value = AppSettings.instance.basemap.split(".").get(0)
                capture.save()

                dialog?.dismiss()
                btnAddLine.isEnabled = true
                layoutCapture.visibility = View.GONE
            }

            mView.findViewById<MaterialButton>(R.id.delete_waypoint).visibility = View.GONE
            mView.findViewById<MaterialButton>(R.id.btn_cancel_edit_waypoint).setOnClickListener{
                dialog?.dismiss()
            }
            dialog?.show()
        }

        // Asks for polyline or polygon, then starts freehand drawing. When the drawing ends, a
        // non-null result from finishFeatureDraw goes to manageEditWindow, titled with the chosen
        // item.
        btnDraw.setOnClickListener {
            val cancelDrawButton = mapView.findViewById<MaterialButton>(R.id.btn_cancel_draw)
            val items = arrayOf<CharSequence>(getString(R.string.polyline_keyword), getString(R.string.polygon))

            val builder = AlertDialog.Builder(requireContext())
            // Starts from the cancel-draw button's current visibility, so the layout listener
            // below only reacts to a real change.
            var lastVisibility = cancelDrawButton.visibility

            // hide the expand button while a drawing is in progress
            val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (cancelDrawButton.visibility != lastVisibility) {
                        lastVisibility = cancelDrawButton.visibility
                        btnMore.visibility = if (lastVisibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }
                }
            }
            // Removes the listener left by the previous click, so exactly one stays attached at a
            // time.
            drawLayoutListener?.let { cancelDrawButton.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            drawLayoutListener = globalLayoutListener
            cancelDrawButton.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

            builder.setTitle(getString(R.string.features_selections))
            builder.setItems(items) { _, index ->
                val captureType = if(index == 0) Capture.CaptureType.Polyline else Capture.CaptureType.Polygon
                val title = items[index].toString()
                mapView.startFeatureDraw {
                    mapView.finishFeatureDraw(captureType)?.let {
                        manageEditWindow(it, title)
                    }
                }
            }

            builder.show()
        }

        // Applies the stored expanded state without animation and without changing isExpand.
        if(isExpand){
            setAsExpanded()
        }
        else {
            setAsShrunk()
        }

        // While the view is locked the tap action is left as it is; only the info icon is updated
        // to match the setting.
        if(!AppSettings.instance.identifyOnMap){
            if(!viewLockedStateHandler.viewIsLocked())
                mapView.mapAction = null
            btnInfo.icon = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.info_fill0_wght400_grad0_opsz48
            )
        }
        else{
            if(!viewLockedStateHandler.viewIsLocked())
                mapView.mapAction = identifyMap
            btnInfo.icon = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.baseline_info_24
            )
        }
        return view
    }

    /**
     * Set when onCreateView zooms to an extent passed in, so the following basemap load keeps that
     * view. Nothing in this class sets it back to false.
     */
    private var _skipZoomToBasemapExtent = false

    /**
     * Runs whenever the map's autopan state changes and refreshes the autopan button through the
     * handler.
     */
    private val _autoPanChangedCallback = { _: Boolean ->
        autopanViewHandler.lockedStateRuleIfUserNavigationIsDone()
        autopanViewHandler.refreshAutoPanButton()
    }

    /**
     * The goto button is a toggle. While a goto runs it restores the tap action and cancels.
     * Otherwise it suspends in lifecycleScope on the choice dialog and starts the chosen kind of
     * goto.
     */
    private fun btnGoTo_onClick(){
        lifecycleScope.launch{
            try {
                if(Goto.isActive)
                {
                    if(AppSettings.instance.identifyOnMap)
                        mapView.mapAction = identifyMap
                    else {
                        // The action is cleared only if it is still the goto chooser, so any other
                        // action already set is left in place.
                        if (mapView.mapAction == _goToMapAction)
                            mapView.mapAction = null
                    }
                    cancelGoto()
                    return@launch
                }
                else {
                    // Each branch starts a goto differently: CHOOSE_WAYPOINT arms the tap chooser,
                    // COORDINATE waits for typed coordinates, and MAP shows the centre crosshair.
                    when (GotoChoiceDialogFragment.showAsync(requireActivity() as AppCompatActivity)) {
                        GotoChoiceDialogFragment.GotoType.CHOOSE_WAYPOINT -> {
                            goToMsgStart.visibility = View.VISIBLE
                            mapView.mapAction = _goToMapAction
                        }
                        GotoChoiceDialogFragment.GotoType.COORDINATE -> {
                            val coordinate =
                                GotoCoordinateDialogFragment.showAsync(requireActivity() as AppCompatActivity)
                            Goto.gotoCoordinate(coordinate.latitude, coordinate.longitude)
                        }
                        GotoChoiceDialogFragment.GotoType.MAP -> {
                            setActionMode(ActionMode.GOTO_FROM_MAP_CENTER)
                        }
                    }
                }
            }
            catch(e: CancellationException){
                //canceled, thats fine
            }
        }
    }

    /**
     * Resets the readout to placeholders; the next measurement update fills it in.
     */
    private fun refreshGotoInfo(gotoIsActive: Boolean){
        goToInfo.text = "-- m → --°"
        goToLayout.visibility = if(gotoIsActive) View.VISIBLE else View.GONE
    }
    private fun showGotoInfo(){
        goToInfo.text = "-- m → --°"
        goToLayout.visibility = View.VISIBLE
    }
    /**
     * Hides the "choose a waypoint" hint before handing the target to Goto.
     */
    private fun gotoFeature(feature: Feature){
        goToMsgStart.visibility = View.GONE
        Goto.gotoFeature(feature)
    }

    private fun cancelGoto() {Goto.cancel()}

    /**
     * Edit dialog for a drawn feature. The capture-type picker is hidden because the type was
     * already chosen. Confirm applies the color, label, "Cmt" and "Map", then saves.
     */
    private fun manageEditWindow(value : CaptureResult, titleName : String?){
        val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
        val mView = View.inflate(context, R.layout.dialog_edit_capture, null)
        mView.findViewById<MaterialButton>(R.id.btn_show_in_map).visibility = View.GONE
        builder?.setView(mView)

        val titleDialog = mView.findViewById<TextView>(R.id.title_identify)
        if(!titleName.isNullOrEmpty())
            titleDialog.text = titleName
        val dialog = builder?.create()
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        val layoutCapture = mView.findViewById<RelativeLayout>(R.id.capture_type)
        layoutCapture.visibility = View.GONE

        val btnColorName = mView.findViewById<MaterialButton>(R.id.btn_color_name)
        // Same color flow as the stop-capture dialog: it starts from the saved capture color and
        // stores any new choice as the new default.
        var colorName = GeopackageManager.Color.fromCode(AppSettings.instance.captureColor) ?: GeopackageManager.Color.DEFAULT
        btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
        btnColorName.setOnClickListener {
            val colorBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
            val colorPickerView = View.inflate(context, R.layout.dialog_waypoint_color, null)
            colorBuilder?.setView(colorPickerView)


            val colorDialog = colorBuilder?.create()
            colorDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            val gridView = colorPickerView.findViewById<WaypointColorGridView>(R.id.gridView)
            gridView.setColors(GeopackageManager.Color.entries.map { it.hex })

            gridView.setOnColorSelectedListener { selectedColor ->
                colorName = GeopackageManager.Color.fromHex(selectedColor)!!
                btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
                AppSettings.instance.captureColor = colorName.code
                colorDialog?.dismiss()
            }
            colorPickerView.findViewById<Button>(R.id.btn_cancel).setOnClickListener{
                colorDialog?.dismiss()
            }
            colorDialog?.show()

        }

        mView.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint).setOnClickListener {
            value.color = colorName
            value.label = mView.findViewById<TextInputEditText>(R.id.txt_label_name).text.toString()
            value.attributes["Cmt"]?.value = mView.findViewById<TextInputEditText>(R.id.txt_comment_name).text.toString()
            value.attributes["Map"]?.value = AppSettings.instance.basemap.split(".")[0]
            value.save()

            dialog?.dismiss()
            btnAddLine.isEnabled = true
            layoutCapture.visibility = View.GONE
        }

        mView.findViewById<MaterialButton>(R.id.delete_waypoint).visibility = View.GONE
        mView.findViewById<MaterialButton>(R.id.btn_cancel_edit_waypoint).setOnClickListener{
            dialog?.dismiss()
        }

        dialog?.show()
    }

    /**
     * Shows the extra button row with its animations and flips isExpand; shrinkBtn hides the row
     * at once, without animation.
     */
    private fun expandBtn(){
        btnMore.icon = resources.getDrawable(R.drawable.baseline_arrow_drop_up_24)

        hiddenBtnView.visibility = View.VISIBLE
        hiddenBtnView.startAnimation(toButtonAnim)
        btnMore.startAnimation(toTranslateAnim)
        isExpand = true
    }

    private fun shrinkBtn(){
        btnMore.icon = resources.getDrawable(R.drawable.outline_arrow_drop_down_24)

        hiddenBtnView.visibility = View.GONE
        isExpand = false
    }

    /**
     * Applies the icon and visibility without animating and without touching isExpand;
     * onCreateView uses it to restore state.
     */
    private fun setAsExpanded(){
        btnMore.icon = resources.getDrawable(R.drawable.baseline_arrow_drop_up_24)
        hiddenBtnView.visibility = View.VISIBLE
    }

    private fun setAsShrunk(){
        btnMore.icon = resources.getDrawable(R.drawable.outline_arrow_drop_down_24)
        hiddenBtnView.visibility = View.GONE
    }

    /**
     * Toggles the extra button row: shrinks it when isExpand is true, otherwise expands it.
     */
    internal fun manageMainLegendList(){
        if(isExpand)
            shrinkBtn()
        else {
            expandBtn()
        }
    }

    /**
     * Offers three sources for a new waypoint: the current GPS fix, typed coordinates, or the map
     * centre. Each choice dismisses this dialog; the dismiss listener then enables the add button,
     * and the next flow's own listeners handle it from there.
     */
    private fun createWaypoint(){
        val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
        val mView = View.inflate(context, R.layout.dialog_create_waypoint, null)
        builder?.setView(mView)
        val dialog = builder?.create()
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        mView.findViewById<Button>(R.id.btn_waypoint).setOnClickListener{
            addWaypointPosition()
            dialog?.dismiss()
        }
        mView.findViewById<Button>(R.id.btn_coordinate).setOnClickListener{
            addWaypointCoordinate()
            dialog?.dismiss()
        }
        mView.findViewById<Button>(R.id.btn_waypoint_screen).setOnClickListener{
            setActionMode(ActionMode.ADD_WAYPOINT_FROM_MAP_CENTER)
            dialog?.dismiss()
        }

        dialog?.setOnCancelListener {
            btnAddWaypoint.isEnabled = true
        }
        dialog?.setOnDismissListener {
            btnAddWaypoint.isEnabled = true
        }

        dialog?.show()
    }

    /**
     * Shows one popup per feature. The arrows dismiss it and open a new popup for the neighbouring
     * index in selectedFeatures. Each arrow is hidden at its end: with 3 features, index 0 hides
     * left and index 2 hides right, and a single feature hides both.
     */
    private fun identifyOnMap(feature: Feature){
        val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
        val mView = View.inflate(context, R.layout.dialog_identify, null)
        builder?.setView(mView)
        val dialog = builder?.create()
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        val titleDialog = mView.findViewById<TextView>(R.id.title_identify)
        val identifyLayout = mView.findViewById<TableLayout>(R.id.identify_text)
        val exportButton = mView.findViewById<MaterialButton>(R.id.export_waypoint)
        val editButton = mView.findViewById<MaterialButton>(R.id.edit_waypoint)
        val gotoButton = mView.findViewById<MaterialButton>(R.id.btn_goto)
        val closeButton = mView.findViewById<MaterialButton>(R.id.btn_identify_close)

        val leftBtn = mView.findViewById<ImageButton>(R.id.identify_left)
        val rightBtn = mView.findViewById<ImageButton>(R.id.identify_right)
        if(activeFeatureSelected == 0)
            leftBtn.visibility = View.GONE
        if(activeFeatureSelected == selectedFeatures.size - 1)
            rightBtn.visibility = View.GONE

        rightBtn.setOnClickListener {
            dialog?.dismiss()
            activeFeatureSelected++
            identifyOnMap(selectedFeatures[activeFeatureSelected])
        }
        leftBtn.setOnClickListener {
            dialog?.dismiss()
            activeFeatureSelected--
            identifyOnMap(selectedFeatures[activeFeatureSelected])
        }

        // The title comes from the helper's type text for the layer name. For example "Waypoints
        // Added" becomes "Waypoint Added". When the helper text is empty, the raw layer name is
        // used.
        val label = feature.layerName
        // words not ending with 'd' lose their last character
        val formatLabel = CaptureListFragmentHelper.getTableOfTypeOf(label, FeatureRecyclerAdapterHelper(requireContext()))
            .split(" ")
            .joinToString(" ") { if (it.lastOrNull() != 'd') it.dropLast(1) else it }
        if(formatLabel.isNotEmpty())
            titleDialog.text = formatLabel
        else
            titleDialog.text = label

        // Only editable features offer export, and layers whose name contains "OTHER" offer export
        // without edit.
        if (feature.isEditable) {
            if (label.contains("OTHER")) {
                exportButton.visibility = View.VISIBLE
                editButton.visibility = View.GONE
            } else {
                exportButton.visibility = View.VISIBLE
                editButton.visibility = View.VISIBLE
            }
        } else {
            exportButton.visibility = View.GONE
            editButton.visibility = View.GONE
        }

        // Goto is offered only for Point geometries.
        if (feature.geometry is Point)
            gotoButton.visibility = View.VISIBLE
        else
            gotoButton.visibility = View.GONE

        // For geometry features, the attributes are copied and formatted measurements are added. A
        // polygon takes its length from list[1] and its area from list[0]; a line string takes its
        // length from list[0]. If this map ends up null or empty, the feature's own attributes are
        // used.
        var attr : MutableMap<String, Any?>? = mutableMapOf()
        if(Geometries.isGeometry(feature)){
            attr = feature.attributes?.toMutableMap()
            val geometryName = Geometries.getGeometryType(feature)
            val list = Formatter.manageMesurementsForFeatureTypes(feature, requireContext().getString(R.string.metric), requireContext().getString(R.string.sq_ft), requireContext().getString(R.string.ft2), requireContext())

            if(geometryName == "Polygon"){
                attr?.put(requireContext().getString(R.string.Longueur),  list[1])
                attr?.put(requireContext().getString(R.string.Superficie),  list[0])
            }
            else if(geometryName == "LineString"){
                attr?.put(requireContext().getString(R.string.Longueur),  list[0])
            }
        }
        val attributes = if (!attr.isNullOrEmpty()) attr.toMap() else (feature.attributes ?: emptyMap())

        data class AttrRow(val label: String, val value: Any?)
        // Coordinates come first, under readable labels. All other attributes follow in map order,
        // with the raw coordinate keys and GEOM left out.
        val rows = buildList {
            attributes["Y_Coord"]?.let { add(AttrRow("Latitude", it)) }
            attributes["X_Coord"]?.let { add(AttrRow("Longitude", it)) }
            attributes["Z_Coord"]?.let { add(AttrRow("Elevation", it)) }

            attributes.forEach { (key, value) ->
                if (key !in listOf("X_Coord", "Y_Coord", "Z_Coord", "GEOM"))
                    add(AttrRow(key, value))
            }
        }

        // Each attribute becomes a two-column row: a label capped at 120 dp wide, and a value
        // truncated at the end.
        for (row in rows) {
            val tr = TableRow(requireContext())
            tr.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            tr.background = AppCompatResources.getDrawable(requireContext(), R.drawable.bg_data_table)

            val labelTxt = TextView(tr.context).apply {
                text = row.label
                maxWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 120f,
                    requireContext().resources.displayMetrics
                ).toInt()
                textSize = 18f
                gravity = Gravity.START
                setPadding(15, 0, 0, 0)
                layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.MATCH_PARENT
                ).apply { setMargins(2, 1, 2, 1) }
                // This call replaces the padding set a few lines above, so the label ends up with
                // 15 px left and 8 px on the other sides.
                setPadding(15, 8, 8, 8)
                (layoutParams as TableRow.LayoutParams).column = 0
            }
            tr.addView(labelTxt)

            val valTxt = TextView(tr.context).apply {
                text = row.value.toString()
                // Coordinate rows are shown with six decimals, so 45.5016889 shows as 45.501689.
                if ((row.label == "Longitude" || row.label == "Latitude" || row.label == "Elevation") && row.value != null)
                    this.text = "%.6f".format(row.value)
                textSize = 18f
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.START
                background = AppCompatResources.getDrawable(requireContext(), R.drawable.bg_data_table)
                layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(2, 0, 1, 0) }
                setPadding(15, 8, 8, 8)
                (layoutParams as TableRow.LayoutParams).column = 1
            }
            tr.addView(valTxt)

            identifyLayout.addView(tr)
        }

        gotoButton.setOnClickListener{
            gotoFeature(feature)
            dialog?.dismiss()
        }

        // Only a GeopackageFeature is passed to the export handler; the list is empty for any
        // other kind of feature.
        exportButton.setOnClickListener{
            val list = listOf(feature).filterIsInstance<GeopackageFeature>()
            ViewExportHandler(requireContext(), list)
        }

        // Opens an editor prefilled with the feature's color, "Label" and "Cmt". If reading the
        // color throws a NullPointerException, the color button is shown white.
        editButton.setOnClickListener{
            val builderEdit = context?.let { it1 -> AlertDialog.Builder(it1) }
            val mViewEdit = View.inflate(context, R.layout.dialog_edit_capture, null)
            builderEdit?.setView(mViewEdit)
            val dialogEdit = builderEdit?.create()
            dialogEdit?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

            val feat = feature as GeopackageFeature

            val titleLabelEdit = mViewEdit.findViewById<TextView>(R.id.title_identify)
            val btnColorNameEdit = mViewEdit.findViewById<MaterialButton>(R.id.btn_color_name)
            val txtLabelNameEdit = mViewEdit.findViewById<TextInputEditText>(R.id.txt_label_name)
            val txtCommentNameEdit = mViewEdit.findViewById<TextInputEditText>(R.id.txt_comment_name)

            mViewEdit.findViewById<MaterialButton>(R.id.btn_show_in_map).visibility = View.GONE
            if(formatLabel.isNotEmpty())
                titleLabelEdit.text = formatLabel
            else
                titleLabelEdit.text = label

            try{
                btnColorNameEdit.backgroundTintList = ColorStateList.valueOf(Color.parseColor(feat.color.hex))
            }
            catch (_: NullPointerException){
                btnColorNameEdit.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
            }
            txtLabelNameEdit.setText((feat.attributes["Label"])?.toString() ?: "")
            txtCommentNameEdit.setText((feat.attributes["Cmt"])?.toString() ?: "")

            btnColorNameEdit.setOnClickListener {
                val colorBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
                val colorPickerView = View.inflate(context, R.layout.dialog_waypoint_color, null)
                colorBuilder?.setView(colorPickerView)

                val colorDialog = colorBuilder?.create()
                colorDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

                val gridView = colorPickerView.findViewById<WaypointColorGridView>(R.id.gridView)
                gridView.setColors(GeopackageManager.Color.entries.map { it.hex })

                gridView.setOnColorSelectedListener { selectedColor ->
                    feat.color = GeopackageManager.Color.fromHex(selectedColor)!!
                    btnColorNameEdit.backgroundTintList = ColorStateList.valueOf(Color.parseColor(feat.color.hex))
                    AppSettings.instance.captureColor = feat.color.code
                    colorDialog?.dismiss()
                }

                colorPickerView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    colorDialog?.dismiss()
                }
                colorDialog?.show()
            }

            // Writes the two fields back, calls update(), and reopens the identify popup at the
            // same index, so the new values are shown.
            mViewEdit.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint).setOnClickListener {
                feat.attributes["Label"] = txtLabelNameEdit.text.toString()
                feat.attributes["Cmt"] = txtCommentNameEdit.text.toString()
                feat.update()

                identifyOnMap(selectedFeatures[activeFeatureSelected])
                dialogEdit?.dismiss()
            }

            mViewEdit.findViewById<MaterialButton>(R.id.btn_cancel_edit_waypoint).setOnClickListener{
                dialogEdit?.dismiss()
            }

            // Deletion asks for confirmation first; confirming deletes the feature and closes the
            // editor.
            mViewEdit.findViewById<MaterialButton>(R.id.delete_waypoint).setOnClickListener{
                val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
                val mView = View.inflate(context, R.layout.dialog_confirm_delete, null)
                builder?.setView(mView)
                val dialog = builder?.create()
                dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                mView.findViewById<MaterialButton>(R.id.btn_confirm_delete).setOnClickListener{
                    (feature as GeopackageFeature).delete()
                    dialog?.dismiss()
                    dialogEdit?.dismiss()
                }
                mView.findViewById<MaterialButton>(R.id.btn_cancel_delete).setOnClickListener{
                    dialog?.dismiss()
                }
                dialog?.show()
            }

            // The identify popup is closed before the editor opens, so only one of the two is on
            // screen.
            dialog?.dismiss()
            dialogEdit?.show()
        }

        closeButton.setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * Without a current fix, it shows a toast, enables the add button again and stops, so the edit
     * dialog does not open.
     */
    private fun addWaypointPosition(){
        val loc = LocationManager.currentLocation ?: run {
            Toast.makeText(context, getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show()
            btnAddWaypoint.isEnabled = true
            return
        }

        val result = Capture.captureWaypoint(loc)
        completeWaypointCapture(result)
    }

    /**
     * Typed-coordinate waypoint: the dialog stays open while the input fails validation or yields
     * no coordinates.
     */
    private fun addWaypointCoordinate(){
        val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
        val mView = View.inflate(context, R.layout.dialog_create_waypoint_from_coordinates, null)
        builder?.setView(mView)
        val dialog = builder?.create()
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        val coordinatesInputView = mView.findViewById<CoordinatesInputView>(R.id.coordinates_input)

        mView.findViewById<Button>(R.id.btn_confirm).setOnClickListener{
            if(!coordinatesInputView.validate())
                return@setOnClickListener

            val coordinates = coordinatesInputView.getCoordinates() ?: return@setOnClickListener
            // The point is built with longitude as x and latitude as y.
            val result = Capture.captureWaypoint(Point(coordinates.longitude, coordinates.latitude))
            completeWaypointCapture(result)
            dialog?.dismiss()
        }

        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener{
            dialog?.dismiss()
        }

        dialog?.setOnCancelListener {
            btnAddWaypoint.isEnabled = true
        }
        dialog?.setOnDismissListener {
            btnAddWaypoint.isEnabled = true
        }

        dialog?.show()
    }

    private fun addWaypointUsingMapCenter(coordinate: GsfMapView.Coordinate) {
        val result = Capture.captureWaypoint(coordinate.latitude, coordinate.longitude)
        completeWaypointCapture(result)
    }

    /**
     * Tags the waypoint with the current basemap name and then opens the label and color editor.
     */
    private fun completeWaypointCapture(result : CaptureResult){
        result.maps = listOf(AppSettings.instance.basemap)

        editDialogWpt(result)
    }

    /**
     * The shared edit layout is given the "add waypoint" title. The title it had is kept and put
     * back on dismiss. Only the confirm button calls save().
     */
    private fun editDialogWpt(captureWt : CaptureResult){
        val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
        val mView = View.inflate(context, R.layout.dialog_edit_capture, null)
        builder?.setView(mView)
        val dialog = builder?.create()
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        mView.findViewById<MaterialButton>(R.id.btn_show_in_map).visibility = View.GONE

        val titleDialog = mView.findViewById<TextView>(R.id.title_identify)
        val titleText =titleDialog.text
        titleDialog.text = getString(R.string.add_waypoint)

        val btnColorName = mView.findViewById<MaterialButton>(R.id.btn_color_name)
        var colorName = GeopackageManager.Color.fromCode(AppSettings.instance.captureColor) ?: GeopackageManager.Color.DEFAULT
        btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
        btnColorName.setOnClickListener {
            val colorBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
            val colorPickerView = View.inflate(context, R.layout.dialog_waypoint_color, null)
            colorBuilder?.setView(colorPickerView)


            val colorDialog = colorBuilder?.create()
            colorDialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
            val gridView = colorPickerView.findViewById<WaypointColorGridView>(R.id.gridView)
            gridView.setColors(GeopackageManager.Color.entries.map { it.hex })

            gridView.setOnColorSelectedListener { selectedColor ->
                colorName = GeopackageManager.Color.fromHex(selectedColor)!!
                btnColorName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorName.hex))
                AppSettings.instance.captureColor = colorName.code
                colorDialog?.dismiss()
            }
            colorPickerView.findViewById<Button>(R.id.btn_cancel).setOnClickListener{
                colorDialog?.dismiss()
            }
            colorDialog?.show()

        }

        val deleteWT = mView.findViewById<MaterialButton>(R.id.delete_waypoint)
        deleteWT.visibility = View.GONE

        mView.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint).setOnClickListener {
            captureWt.color = colorName
            captureWt.label = mView.findViewById<TextInputEditText>(R.id.txt_label_name).text.toString()
            captureWt.cmt = mView.findViewById<TextInputEditText>(R.id.txt_comment_name).text.toString()

            captureWt.save()
            btnAddWaypoint.isEnabled = true
            dialog?.dismiss()
        }

        mView.findViewById<MaterialButton>(R.id.btn_cancel_edit_waypoint).setOnClickListener{
            btnAddWaypoint.isEnabled = true
            dialog?.dismiss()
        }

        dialog?.setOnDismissListener {
            btnAddWaypoint.isEnabled = true
            titleDialog.text = titleText
        }
        dialog?.show()
    }

    /**
     * A load failure is shown in a dialog with the exception message appended, and the fragment
     * carries on. With no fix yet and no extent passed in, the map zooms to the whole basemap.
     */
    private fun refreshBasemap() {
        try {
            loadBasemap(AppSettings.instance.basemap)

            // if we don't have our own location and we did not already jump to a specific location prior loading the map,
            // then zoom to the basemap extent
            if(LocationManager.currentLocation == null && !_skipZoomToBasemapExtent) {
                mapView.basemapExtent?.let { basemapExtent ->
                    mapView.zoomToExtent(basemapExtent, 50, null, false)
                }
            }
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.load_map_error) + e.message, getString(R.string.map))
        }
    }

    private fun refreshOverlay() {
        try {
            loadOverlay(AppSettings.instance.overlay)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.load_map_error) + e.message, getString(R.string.map))
        }
    }

    private fun refreshGeoPDF() {
        try {
            loadGeoPDF(AppSettings.instance.geopdf)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.load_map_error) + e.message, getString(R.string.map))
        }
    }

    private fun refreshTiles() {
        try {
            loadTiles(AppSettings.instance.tiles)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.load_map_error) + e.message, getString(R.string.map))
        }
    }

    /**
     * A null or empty name clears the layer. Any other name is resolved under
     * StorageManager.mapPath; for example, a mapPath of /data/maps and the name area.gpkg give
     * /data/maps/area.gpkg. The overlay, tiles and GeoPDF loaders below follow the same rule.
     */
    private fun loadBasemap(basemap: String?){
        if(basemap.isNullOrEmpty()) {
            mapView.loadBasemap(null)
        }
        else {
            val path = Paths.get(StorageManager.mapPath, basemap)
            val filePath = path.toAbsolutePath().toString()
            mapView.loadBasemap(filePath)
        }
    }

    private fun loadOverlay(overlay: String?){
        if(overlay.isNullOrEmpty()) {
            mapView.loadOverlay(null)
        }
        else {
            val path = Paths.get(StorageManager.mapPath, overlay)
            val filePath = path.toAbsolutePath().toString()
            mapView.loadOverlay(filePath)
        }
    }

    private fun loadTiles(tiles: String?){
        if(tiles.isNullOrEmpty()) {
            mapView.loadTiles(null)
        }
        else {
            val path = Paths.get(StorageManager.mapPath, tiles)
            val filePath = path.toAbsolutePath().toString()
            mapView.loadTiles(filePath)
        }
    }

    private fun loadGeoPDF(geopdf: String?){
        if(geopdf.isNullOrEmpty()) {
            mapView.loadGeoPDF(null)
        }
        else {
            val path = Paths.get(StorageManager.mapPath, geopdf)
            val filePath = path.toAbsolutePath().toString()
            mapView.loadGeoPDF(filePath)
        }
    }

    /**
     * One vibration of 1000 ms at the default amplitude, used when the goto target is first
     * reached.
     */
    private fun vibrate() {
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val vibe = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE)
        vibrator.vibrate(vibe)
    }
}
