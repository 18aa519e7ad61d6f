/*
 * Wraps a mapsforge MapView in a frame layout that draws its layers in fixed groups, loads and
 * swaps vector tile sources, and hosts docked controls over the map. Construction inflates the
 * layout, then sets up scale bar, compass and input before creating the layer groups and adding
 * layers to them. Heading, auto-pan and the user rotation override are kept in step through
 * property setters that update the location layer and the north arrow together. Drawing, measuring
 * and waypoint capture run as one current map state, which is stopped before another starts.
 * Callers call destroy once to release listeners and source ref counts.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.alert.AlertBufferLayer
import ca.norvatro.gsfmap.alert.AlertHighlightLayer
import ca.norvatro.gsfmap.alert.AlertManager
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureLayer
import ca.norvatro.gsfmap.capture.CaptureResult
import ca.norvatro.gsfmap.geopackage.GeopackageLabelLayer
import ca.norvatro.gsfmap.geopackage.GeopackageLayer
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.goto_.GotoLayer
import ca.norvatro.gsfmap.goto_.GsfLogDbLayer
import ca.norvatro.gsfmap.location.FixStatus
import ca.norvatro.gsfmap.location.LocationLayer
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MachinesMvtDataSource
import ca.norvatro.gsfmap.mvt.MvtBasemapLabelLayer
import ca.norvatro.gsfmap.mvt.MvtBasemapTileLayer
import ca.norvatro.gsfmap.mvt.MvtDataSource
import ca.norvatro.gsfmap.mvt.MvtRenderer
import ca.norvatro.gsfmap.tracklog.TracklogLayer

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.launch

import mil.nga.sf.Point

import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.MapPosition
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.input.TouchGestureHandler
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.scalebar.DefaultMapScaleBar
import org.mapsforge.map.scalebar.DistanceUnitAdapter
import org.mapsforge.map.scalebar.MetricUnitAdapter
import org.mapsforge.map.util.MapViewProjection
import org.mapsforge.map.view.InputListener

/**
 * Outside edit mode the constructor throws when GsfMap is not initialized; in edit mode only a
 * placeholder is inflated, so members that read mapView or the lateinit layers need the runtime
 * branch to have run.
 */
class GsfMapView @JvmOverloads @Throws(Exception::class) constructor(
    context: Context,
    val attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Ids passed when adding layers; addLayerGroups creates the groups in this ascending order,
     * from basemap tiles up to labels.
     */
    companion object {
        private const val BASEMAP_GROUP_ID = 0
        private const val MACHINE_BASEMAP_GROUP_ID = 1
        private const val GEOPACKAGE_GROUP_ID = 2
        private const val GEOGSF_GROUP_ID = 3
        private const val CAPTURE_GROUP_ID = 4
        private const val ALERT_HIGHLIGHT_GROUP_ID = 5
        private const val ALERT_BUFFER_GROUP_ID = 6
        private const val GOTO_GROUP_ID = 7
        private const val LOCATION_GROUP_ID = 8
        private const val MAP_DRAW_GROUP_ID = 9
        private const val LABEL_GROUP_ID = 10
    }

    /**
     * Returns a plain Bundle holding only the rotation override, heading and auto-pan flag, each
     * keyed by its property name.
     */
    override fun onSaveInstanceState(): Parcelable {
        super.onSaveInstanceState()
        val bundle = Bundle()
        bundle.putBoolean(::_mapRotationUserOverride.name, _mapRotationUserOverride)
        bundle.putFloat(::heading.name, heading)
        bundle.putBoolean(::isAutoPanEnabled.name, isAutoPanEnabled)

        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // The parent is given an empty saved state, since the incoming Bundle was built here and
        // not by the parent.
        super.onRestoreInstanceState(object : BaseSavedState(Bundle()) {})

        // A state that is not a Bundle leaves every field as it is; a missing key falls back to no
        // override, north-up heading and auto-pan on.
        val bundle = state as? Bundle ?: return
        _mapRotationUserOverride = bundle.getBoolean(::_mapRotationUserOverride.name, false)
        heading = bundle.getFloat(::heading.name, 0f)
        // Restoring true recenters the map on the location layer's last location when one exists,
        // and fires the auto-pan callback.
        isAutoPanEnabled = bundle.getBoolean(::isAutoPanEnabled.name, true)
    }

    /**
     * Receives the latitude and longitude of each single tap, together with this view; destroy
     * destroys it and clears the field.
     */
    var mapAction: MapAction? = null
    /**
     * Read by _lockableGestureDetector on every touch event, so it takes effect at once without
     * re-registering anything.
     */
    var disableUserInputs = false
    internal lateinit var mapView: MapView
    private lateinit var _btnGPSError: Button
    private lateinit var _locationLayer: LocationLayer
    private lateinit var _geopackageLayer: GeopackageLayer
    private lateinit var _geopackageLabelLayer: GeopackageLabelLayer
    private lateinit var _mvtBasemapTileLayer: MvtBasemapTileLayer
    private lateinit var _featureDraw: FeatureDraw
    private lateinit var _measure: Measure
    private lateinit var _waypointCapture: WaypointCapture
    /**
     * Null is the default state with no interaction mode; it is changed only through
     * setCurrentMapState.
     */
    private var currentMapState: MapState? = null
    private lateinit var _northArrowNeedleView: ImageView
    private lateinit var _northArrowImageViews: Array<ImageView>
    /**
     * Each loaded source is kept here so its ref count can be dropped when it is replaced or when
     * destroy runs.
     */
    private var _mvtBasemapDataSource: MvtDataSource? = null
    private var _tilesBasemapDataSource: MvtDataSource? = null
    private var _machinesBasemapDataSource: MachinesMvtDataSource? = null
    private var _geoPDFBasemapDataSource: MvtDataSource? = null
    private var _mvtBasemapLabelLayer: MvtBasemapLabelLayer? = null
    private var _mvtOverlayDataSource: MvtDataSource? = null
    private var _mvtOverlayLabelLayer: MvtBasemapLabelLayer? = null
    private var _alertHighlightLayer: AlertHighlightLayer? = null
    private lateinit var _alertBufferLayer: AlertBufferLayer
    private var _gsflogDbLayer: GsfLogDbLayer? = null
    private var _tracklogLayer: TracklogLayer? = null

    /**
     * The setter notifies the listener with every assigned value, including an unchanged one.
     */
    var bottomInset: Int = 0
        internal set(value) {
            field = value
            bottomInsetChangedListener?.invoke(value)
        }
    /**
     * Only one listener is kept, so registering again replaces the previous one.
     */
    private var bottomInsetChangedListener: ((newBottomInset: Int) -> Unit)? = null
    /**
     * Holds the geopackage tables plus the loaded basemap, overlay and machines sources; tile and
     * geo PDF sources are never added to it.
     */
    internal val _featureDataSources = mutableListOf<IFeatureDataSource>()
    /**
     * Any map move turns auto-pan off, which also tells the auto-pan callback.
     */
    private val _inputListener = object : InputListener {
        override fun onMoveEvent() {
            isAutoPanEnabled = false
        }

        // Each zoom reports the zoom level read back from the map position to the registered
        // callback.
        override fun onZoomEvent() {
            _zoomLevelChangedCallback?.invoke(zoomLevel)
        }
    }

    /**
     * The setter refreshes measures only while the current state is a MapDraw, and swaps the scale
     * bar adapter in every case.
     */
    var displayUnit: DisplayUnit = DisplayUnit.Metric
        set(value) {
            field = value

            if (currentMapState is MapDraw) {
                (currentMapState as MapDraw).refreshMeasures()
            }
            refreshScaleBarDisplayUnit()
        }
    var rotateMapToBearing: Boolean = false
        set(value) {
            field = value

            // The location layer gets false while the user override is set, and this new value
            // otherwise.
            refreshLocationLayerRotateMap()
            // reset heading when rotateMapToBearing is set to false or
            // _mapRotationUserOverride is false.  if _mapRotationUserOverride is
            // true, user is manually rotating the map and therefore would want
            // the map to stay rotated when rotateMapToBearing is set to true.
            // when _mapRotationUserOverride is false, set heading to zero since
            // default heading while driving.
            if (!value || !_mapRotationUserOverride) {
                heading = 0f
            }
            // Runs after the heading reset so visibility reflects both the new flag and the new
            // heading.
            refreshNorthArrowVisibility()
        }

    /**
     * Each of these holds a single callback; register replaces it and unregister or destroy clears
     * it.
     */
    private var _autoPanChangedCallback: ((isAutoPanEnabled: Boolean) -> Unit)? = null
    private var _zoomLevelChangedCallback: ((zoomLevel: Byte) -> Unit)? = null
    /**
     * Here it is only assigned from saved state and cleared by a tap on the north arrow needle;
     * while true, the location layer is kept from rotating the map.
     */
    private var _mapRotationUserOverride = false
    /**
     * Set by enableAlerts; loadBasemap builds an alert highlight layer only when it is true.
     */
    private var _useAlerts = false
    // swallows touch events while disableUserInputs is set
    val _lockableGestureDetector = object : GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Maps a tap from screen pixels back to an unrotated map pixel by rotating it about the
        // view center by minus the heading, then asks the projection for a position.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // get map canvas's rotation center coordinates
            val centerX = mapView.width / 2.0
            val centerY = mapView.height / 2.0

            // translate the onSingleTapUp's e x/y value to respect screen's center point
            val translatedX = e.x - centerX
            val translatedY = e.y - centerY

            // get the rotation of the map values are
            // from [0, 360] where 180 is the angle for
            // bottom center and 0/360 is the angle
            // for top center
            val rotation = -Math.toRadians(heading.toDouble())

            // create the rotation matrix
            val cos = cos(rotation)
            val sin = sin(rotation)

            // transform the x/y value relative to the center
            // of the screen and translate them back for map
            // translation
            val pixelCoordX = (translatedX * cos - translatedY * sin + centerX)
            val pixelCoordY = (translatedX * sin + translatedY * cos + centerY)

            // use the map view projection with the rotated coordinates
            // to calculate the lat and lng
            val position = _mapViewProjection.fromPixels(pixelCoordX, pixelCoordY) ?: return false

            mapAction?.onClick(position.latitude, position.longitude, this@GsfMapView)
            return true
        }
    }) {
        // While inputs are enabled the event still reaches the detector, but false is returned so
        // it is not marked consumed.
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (disableUserInputs) return true

            super.onTouchEvent(ev)
            return false
        }
    }
    /**
     * The button change is launched in the activity's lifecycle scope, which runs on the main
     * thread; the context has to be an AppCompatActivity or the cast throws. The trailing Unit
     * gives the lambda a Unit result.
     */
    private val _fixStatusChangedListener = { it: FixStatus ->
        (context as AppCompatActivity).lifecycleScope.launch {
            _btnGPSError.visibility = when (it) {
                FixStatus.Fix -> View.GONE
                FixStatus.NoFix -> View.VISIBLE
            }
        }
        Unit
    }
    private lateinit var _mapViewProjection: MapViewProjection
    /**
     * Kept in a field so the same instance can be unregistered in destroy.
     */
    private val _alertDetectedListener = { alert: Alert -> zoomOnAlertIfNeeded(alert) }

    /**
     * Reads and writes the gesture handler directly; setupInput turns rotation on at start.
     */
    var allowTouchRotation: Boolean
        get() {
            return mapView.touchGestureHandler.isRotationEnabled
        }
        set(value) {
            mapView.touchGestureHandler.setRotationEnabled(value)
        }

    init {
        Log.i("GSFLOG_MEMORY", "init " + System.identityHashCode(this))
        // In the layout editor a placeholder is shown, so previews need no graphic factory or
        // GsfMap setup.
        if (isInEditMode) {
            inflate(context, R.layout.layout_map_view_placeholder, this)
        }
        // Runtime
        else {
            // The graphic factory is created before inflating the layout that contains the
            // MapView.
            AndroidGraphicFactory.createInstance(context.applicationContext)
            inflate(context, R.layout.layout_map_view, this)

            // Checked after inflation, so a missing GsfMap setup throws from the constructor.
            if (!GsfMap.isInitialized) {
                throw Exception("GsfMap is not initialized")
            }

            mapView = findViewById(R.id.map_view_inner)

            mapView.setBuiltInZoomControls(false)
            // Zoom is bounded to 2 through 22; zoomToExtent reads the maximum back from the zoom
            // controls.
            mapView.setZoomLevelMin(2.toByte())
            mapView.setZoomLevelMax(22.toByte())
            mapView.model.displayModel.backgroundColor = Theme.getColorFromAttr(context, R.attr.colorSurface)
            // Fixes the tile size at 128 pixels, which is the tile size zoomToExtent uses in its
            // pixel math.
            mapView.model.displayModel.setFixedTileSize(128)
            _mapViewProjection = MapViewProjection(mapView)

            // Order matters: the compass and input need mapView, every layer add needs its group
            // from addLayerGroups, and _locationLayer must exist before anything reads
            // isAutoPanEnabled, such as the move listener.
            setupScaleBar()
            setupCompass()
            setupInput()

            addLayerGroups()
            addLocationLayer(context)
            addMVTBasemapLayer()
            addGeopackageLayer()
            addCaptureLayer(context)
            addGotoLayer(context)
            addAlertLayer()

            // The measure layer is added to the draw group before the feature draw layer.
            setupMeasure()
            setupFeatureDraw()
            setupWaypointCapture()

            setupFixStatusDetection()
            // Only recenters on the last known coordinate; zoom stays unchanged, and with no
            // coordinate nothing happens.
            zoomToCurrentLocationIfAvailable()
        }
    }

    /**
     * The color's own alpha is dropped and 255 used instead, so 0x80FF0000 gives [255, 0, 0, 255].
     */
    private fun intColorToIntArray(color: Int) : IntArray {
        return intArrayOf(
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            255)
    }

    /**
     * Recolors the existing tracklog layer; before useTracklog has created one, nothing happens.
     */
    fun changeTracklogColor(defaultColor: Int, colorPerDriver: Map<String, Int>){
        val colorMap = mutableMapOf<String, IntArray>()
        colorPerDriver.forEach{
            colorMap[it.key] = intColorToIntArray(it.value)
        }
        _tracklogLayer?.setColor(context.applicationContext, intColorToIntArray(defaultColor), colorMap)
    }

    /**
     * The same state returns early so it is not restarted; otherwise the old state is stopped
     * before the new one starts.
     */
    private fun setCurrentMapState(value: MapState?) {
        if (currentMapState == value) return

        currentMapState?.stop()
        currentMapState = value
        currentMapState?.start()
    }

    fun setDefaultMapState() {
        setCurrentMapState(null)
    }

    fun registerBottomInsetChangedListener(listener: (newBottomInset: Int) -> Unit) {
        bottomInsetChangedListener = listener
    }

    fun unregisterBottomInsetChangedListener() {
        bottomInsetChangedListener = null
    }

    private fun refreshLocationLayerRotateMap() {
        // if user has manually rotated the map, always OVERRIDE the rotateMapToBearing and
        // make it false.  otherwise, act based on the live value of rotateMapToBearing
        if (_mapRotationUserOverride)
            _locationLayer.rotateMapToBearing = false
        else
            _locationLayer.rotateMapToBearing = rotateMapToBearing
    }

    /**
     * The arrow shows while the map follows bearing or is turned away from north, and hides when
     * both are false.
     */
    private fun refreshNorthArrowVisibility() {
        _northArrowImageViews.forEach {
            it.visibility =
                if (rotateMapToBearing || heading != 0f)
                    View.VISIBLE
                else View.GONE
        }
    }

    data class Coordinate(val latitude: Double, val longitude: Double)

    var zoomLevel: Byte
        get() = mapView.model.mapViewPosition.zoomLevel
        set(value){
            mapView.setZoomLevel(value)
        }

    /**
     * Reads the live map rotation; the setter rotates about the view center, turns the needle to
     * match and refreshes arrow visibility.
     */
    var heading: Float
        get() {
            return mapView.model.mapViewPosition.rotation.degrees
        }
        set(value) {
            setMapViewRotation(value)
            _northArrowNeedleView.rotation = value
            refreshNorthArrowVisibility()
        }

    /**
     * When the view has no size yet, it waits for the next global layout, removes its listener
     * first so it fires once, and calls itself again with the same arguments.
     */
    fun zoomToExtent(extent: Extent, paddingInPixels: Int = 50, maxZoomLevel: Byte? = null, animated: Boolean = true, onZoomFinishedCallback: (() -> Unit)? = null) {
        val width = width
        val height = height
        if (width == 0 || height == 0) {
            // MapView not yet layed out, wait until it is
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                    zoomToExtent(extent, paddingInPixels, maxZoomLevel, animated, onZoomFinishedCallback)
                }
            })

            return
        }

        // find the highest zoom level at which the extent still fits
        // in the view minus the padding
        val northWest = Point(extent.minLongitude, extent.maxLatitude)
        val southEast = Point(extent.maxLongitude, extent.minLatitude)
        // Starts at zero and keeps the last level at which the extent still fit, so an extent that
        // never fits gives level 0.
        var zoomLevel = 0.toByte()

        // Tries levels 1 up to the maximum; the extent's pixel size doubles per level. Example:
        // 600 pixels wide at level 10 is 1200 at level 11, so in a 1000 wide view with padding 50
        // the loop stops and keeps level 10.
        for(i in 0 until mapView.mapZoomControls.zoomLevelMax){
            val newZoomLevel = (i+1).toByte()
            Log.i("GSFMAP", "next zoome level "+ (newZoomLevel))
            val pixelTopLeft = Point(
                MercatorProjection.longitudeToPixelX(
                    northWest.x,
                    newZoomLevel,
                    mapView.model.displayModel.tileSize
                ),
                MercatorProjection.latitudeToPixelY(
                    northWest.y,
                    newZoomLevel,
                    mapView.model.displayModel.tileSize
                )
            )
            val pixelBottomRight = Point(
                MercatorProjection.longitudeToPixelX(
                    southEast.x,
                    newZoomLevel,
                    mapView.model.displayModel.tileSize
                ),
                MercatorProjection.latitudeToPixelY(
                    southEast.y,
                    newZoomLevel,
                    mapView.model.displayModel.tileSize
                )
            )
            Log.i("GSFMAP", (pixelBottomRight.x - pixelTopLeft.x > (width-paddingInPixels)).toString())
            Log.i("GSFMAP", (pixelBottomRight.y - pixelTopLeft.y > (height-paddingInPixels)).toString())
            if( pixelBottomRight.x - pixelTopLeft.x > (width-paddingInPixels) || pixelBottomRight.y - pixelTopLeft.y > (height-paddingInPixels)){
                break
            }

            zoomLevel = newZoomLevel
        }

        // maxZoomLevel can only lower the fitted level, never raise it.
        val adjustedZoomLevel = if(maxZoomLevel != null) zoomLevel.coerceAtMost(maxZoomLevel) else zoomLevel

        isAutoPanEnabled = false

        // The center is the plain mean of the bounds in degrees, not a projected midpoint.
        val centerLat = (extent.minLatitude + extent.maxLatitude) / 2.0
        val centerLng = (extent.minLongitude + extent.maxLongitude) / 2.0
        zoomToMapPosition(MapPosition(LatLong(centerLat, centerLng), adjustedZoomLevel), animated)

        // Invoked right after the position is requested.
        onZoomFinishedCallback?.invoke()
    }

    /**
     * Keeps the current zoom and rotation; like every call through zoomToMapPosition, it turns
     * auto-pan off.
     */
    fun panToCoordinate(coordinate: Coordinate) {
        zoomToMapPosition(MapPosition(LatLong(coordinate.latitude, coordinate.longitude), mapView.model.mapViewPosition.zoom, mapView.model.mapViewPosition.rotation))
    }

    /**
     * The zoom event is raised by hand so input listeners, and through them the zoom callback,
     * also see button zooms.
     */
    fun zoomIn() {
        mapView.model.mapViewPosition.zoomIn()
        mapView.onZoomEvent()
    }

    fun zoomOut() {
        mapView.model.mapViewPosition.zoomOut()
        mapView.onZoomEvent()
    }

    /**
     * Auto-pan is cleared before the position is set.
     */
    private fun zoomToMapPosition(mapPosition: MapPosition, animated: Boolean = true) {
        isAutoPanEnabled = false
        mapView.model.mapViewPosition.setMapPosition(mapPosition, animated)
    }

    private fun setMapViewRotation(degrees: Float) {
        mapView.model.mapViewPosition.setRotation(Rotation(degrees, mapView.width * 0.5f, mapView.height * 0.5f))
    }

    val center: Coordinate
        get() {
            val center = mapView.model.mapViewPosition.mapPosition.latLong

            return Coordinate(center.latitude, center.longitude)
        }

    /**
     * Backed by the location layer's snap flag. Setting true recenters at once on the last
     * location when there is one; the callback fires on every set, even when the value does not
     * change.
     */
    var isAutoPanEnabled: Boolean
        get() {
            return _locationLayer.isSnapToLocationEnabled
        }
        set(value) {
            if (value) {
                val lastLocation = _locationLayer.lastLocation

                if (lastLocation != null) {
                    mapView.model.mapViewPosition.center = LocationLayer.locationToLatLong(lastLocation)
                }
                _locationLayer.isSnapToLocationEnabled = true
            }

            _locationLayer.isSnapToLocationEnabled = value
            _autoPanChangedCallback?.invoke(value)
        }

    fun registerAutoPanChangedCallback(callback: (isAutoPanEnabled: Boolean) -> Unit) {
        _autoPanChangedCallback = callback
    }

    fun unregisterAutoPanChangedCallback() {
        _autoPanChangedCallback = null
    }

    fun registerZoomLevelChangedCallback(callback: (zoomLevel: Byte) -> Unit) {
        _zoomLevelChangedCallback = callback
    }

    fun unregisterZoomLevelChangedCallback() {
        _zoomLevelChangedCallback = null
    }

    /**
     * Applies the current alert's zoom at once, then listens for new alerts; it has to run before
     * loadBasemap for a highlight layer to be built.
     */
    fun enableAlerts() {
        _useAlerts = true
        zoomOnAlertIfNeeded(AlertManager.currentAlert)
        AlertManager.registerAlertDetectedListener(_alertDetectedListener)
    }

    /**
     * Replaces any earlier tracklog layer, destroying it, and adds the new one to the capture
     * group.
     */
    fun useTracklog(defaultColor: Int, colorPerDriver: Map<String, Int>) {
        if (_tracklogLayer != null) {
            removeLayerFromMap(_tracklogLayer!!)
        }
        val defaultColorArray = intColorToIntArray(defaultColor)
        val colorMap = mutableMapOf<String, IntArray>()
        colorPerDriver.forEach{
            colorMap[it.key] = intColorToIntArray(it.value)
        }
        _tracklogLayer = TracklogLayer(this, defaultColorArray, colorMap)
        mapView.layerManager.layers.add(_tracklogLayer, CAPTURE_GROUP_ID, false)
    }

    /**
     * Only an alert that carries a Zoom value changes the map; the value is turned into a zoom
     * level by the MvtDataSource helper.
     */
    private fun zoomOnAlertIfNeeded(alert: Alert?) {
        if (alert?.Zoom != null) {
            val mapViewPosition = mapView.model.mapViewPosition
            val zoomLevel = MvtDataSource.getZoomLevelFromScale(context, alert.Zoom.toDouble()).toByte()
            mapViewPosition.zoomLevel = zoomLevel
        }
    }

    /**
     * Tears down the label and highlight layers and releases the old source before loading the new
     * one; a null or empty path leaves no basemap, labels or highlight.
     */
    fun loadBasemap(basemapPath: String?) {
        if (_alertHighlightLayer != null) {
            removeLayerFromMap(_alertHighlightLayer!!)
        }
        if (_mvtBasemapLabelLayer != null) {
            removeLayerFromMap(_mvtBasemapLabelLayer!!)
        }
        if(_mvtBasemapDataSource != null) {
            // The view's claim on the old source is dropped and the source leaves the feature
            // sources list.
            _mvtBasemapDataSource!!.decrementRefCount()
            _featureDataSources.remove(_mvtBasemapDataSource!!)
        }

        if (!basemapPath.isNullOrEmpty()) {
            val mvtDataSource = MvtDataSource.get(mapView.context, basemapPath)
            _featureDataSources.add(mvtDataSource)

            // Only the renderer on the shared tile layer is swapped; the tile layer itself stays
            // in the map.
            _mvtBasemapTileLayer.basemapMvtRenderer = MvtRenderer(mvtDataSource)

            _mvtBasemapLabelLayer = MvtBasemapLabelLayer(this, mvtDataSource)
            mapView.layerManager.layers.add(_mvtBasemapLabelLayer, LABEL_GROUP_ID, false)

            // The highlight layer is bound to this source, so it is rebuilt along with each
            // basemap.
            if (_useAlerts) {
                _alertHighlightLayer = AlertHighlightLayer(this, mvtDataSource)
                mapView.layerManager.layers.add(_alertHighlightLayer, ALERT_HIGHLIGHT_GROUP_ID, false)
            }
            _mvtBasemapDataSource = mvtDataSource
        } else {
            _mvtBasemapTileLayer.basemapMvtRenderer = null
            _mvtBasemapLabelLayer = null
            _alertHighlightLayer = null
            _mvtBasemapDataSource = null
        }
    }

    fun getBasemapCenter(): Coordinate? {
        return  _mvtBasemapDataSource?.getCenter()?.let { Coordinate(it.latitude, it.longitude) }
    }

    val basemapExtent: Extent?
        get() = _mvtBasemapDataSource?.getExtent()

    /**
     * The alert highlight is removed together with the overlay labels and rebuilt at the end
     * whenever it existed and a basemap is loaded.
     */
    fun loadOverlay(mvtPath: String?) {
        // Computed before any teardown so the rebuild decision reflects the layers present on
        // entry.
        val rebuildAlertHighlight = _alertHighlightLayer != null && _mvtBasemapDataSource != null
        if (_alertHighlightLayer != null) {
            removeLayerFromMap(_alertHighlightLayer!!)
        }
        if (_mvtOverlayLabelLayer != null) {
            removeLayerFromMap(_mvtOverlayLabelLayer!!)
        }
        if(_mvtOverlayDataSource != null) {
            _mvtOverlayDataSource!!.decrementRefCount()
            _featureDataSources.remove(_mvtOverlayDataSource!!)
        }

        if (!mvtPath.isNullOrEmpty()) {
            val mvtDataSource = MvtDataSource.get(mapView.context, mvtPath)
            _featureDataSources.add(mvtDataSource)

            _mvtBasemapTileLayer.overlayMvtRenderer = MvtRenderer(mvtDataSource)

            _mvtOverlayLabelLayer = MvtBasemapLabelLayer(this, mvtDataSource)
            mapView.layerManager.layers.add(_mvtOverlayLabelLayer, LABEL_GROUP_ID, false)

            _mvtOverlayDataSource = mvtDataSource
        } else {
            _mvtBasemapTileLayer.overlayMvtRenderer = null
            _mvtOverlayLabelLayer = null
            _alertHighlightLayer = null
            _mvtOverlayDataSource = null
        }

        // The highlight layer is bound to the basemap source, so it is rebuilt here.
        if (rebuildAlertHighlight) {
            _alertHighlightLayer = AlertHighlightLayer(this, _mvtBasemapDataSource!!)
            mapView.layerManager.layers.add(_alertHighlightLayer, ALERT_HIGHLIGHT_GROUP_ID, false)
        }
    }

    /**
     * Only feeds the tile layer's renderer; unlike the basemap, the source never joins the feature
     * sources.
     */
    fun loadTiles(tilesPath: String?) {
        if(_tilesBasemapDataSource != null) {
            _tilesBasemapDataSource!!.decrementRefCount()
        }

        if(!tilesPath.isNullOrEmpty()) {
            val mvtDataSource = MvtDataSource.get(mapView.context, tilesPath)
            _mvtBasemapTileLayer.tilesMvtRenderer = MvtRenderer(mvtDataSource)
            _tilesBasemapDataSource = mvtDataSource
        } else {
            _mvtBasemapTileLayer.tilesMvtRenderer = null
            _tilesBasemapDataSource = null
        }
    }

    /**
     * Same pattern as loadTiles: release the old source, then set or clear the geo PDF renderer.
     */
    fun loadGeoPDF(geoPDF: String?) {
        if(_geoPDFBasemapDataSource != null) {
            _geoPDFBasemapDataSource!!.decrementRefCount()
        }

        if(!geoPDF.isNullOrEmpty()) {
            val mvtDataSource = MvtDataSource.get(mapView.context, geoPDF)
            _mvtBasemapTileLayer.geoPDFMvtRenderer = MvtRenderer(mvtDataSource)
            _geoPDFBasemapDataSource = mvtDataSource
        } else {
            _mvtBasemapTileLayer.geoPDFMvtRenderer = null
            _geoPDFBasemapDataSource = null
        }

    }

    /**
     * The machines source is built directly for the given machine id rather than fetched through
     * MvtDataSource.get.
     */
    fun loadMachinesBasemap(basemapPath: String?, currentMachineID: String) {
        if(_machinesBasemapDataSource != null) {
            _machinesBasemapDataSource!!.decrementRefCount()
            _featureDataSources.remove(_machinesBasemapDataSource!!)
        }

        if (!basemapPath.isNullOrEmpty()) {
            val mvtDataSource = MachinesMvtDataSource(mapView.context, basemapPath, currentMachineID)
            _featureDataSources.add(mvtDataSource)

            _mvtBasemapTileLayer.machinesMvtRenderer = MvtRenderer(mvtDataSource)
            _machinesBasemapDataSource = mvtDataSource
        } else {
            _machinesBasemapDataSource = null
            _mvtBasemapTileLayer.machinesMvtRenderer = null
        }
    }

    /**
     * Any previous log layer is removed and destroyed before a new one is added to its group.
     */
    fun loadGsfLogDb(gsfLogDbPath: String?) {
        if (_gsflogDbLayer != null) {
            removeLayerFromMap(_gsflogDbLayer!!)
        }

        if (!gsfLogDbPath.isNullOrEmpty()) {
            _gsflogDbLayer = GsfLogDbLayer(context, gsfLogDbPath)
            mapView.layerManager.layers.add(_gsflogDbLayer, GEOGSF_GROUP_ID, false)
        }
    }

    /**
     * Imperial uses labels from string resources; metric uses the shared metric adapter.
     */
    private  fun refreshScaleBarDisplayUnit() {
        val scaleBar = mapView.mapScaleBar
        when (displayUnit) {
            DisplayUnit.Metric -> {
                scaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE)
            }

            DisplayUnit.Imperial -> {
                val unitAdapter = LocalizedImperialUnitAdapter(context.getString(R.string.ft_scale), context.getString(R.string.mi_scale))
                scaleBar.setDistanceUnitAdapter(unitAdapter)
            }
        }
    }

    /**
     * Removal and destruction go together so a replaced layer releases its resources.
     */
    private fun removeLayerFromMap(layer: Layer) {
        mapView.layerManager.layers.remove(layer)
        layer.onDestroy()
    }

    /**
     * A needle tap clears the user override and hands rotation back to the bearing setting; the
     * map snaps to north only while bearing rotation is off.
     */
    private fun setupCompass() {
        _northArrowNeedleView = findViewById(R.id.imageview_north_arrow_needle)
        _northArrowNeedleView.setOnClickListener {
            _mapRotationUserOverride = false
            refreshLocationLayerRotateMap()

            // if we are still not rotating the map to the phone direction,
            // then stop the bearing
            if (!rotateMapToBearing)
                heading = 0f
        }

        _northArrowImageViews = arrayOf(
            _northArrowNeedleView
            , findViewById(R.id.imageview_north_arrow_border)
            , findViewById(R.id.imageview_north_arrow_background)
        )

        // Every map position change, pans included, keeps the needle angle and visibility in step
        // with the map rotation.
        mapView.model.mapViewPosition.addObserver {
            _northArrowNeedleView.rotation = mapView.model.mapViewPosition.rotation.degrees

            refreshNorthArrowVisibility()
        }

        refreshNorthArrowVisibility()
    }
    private fun setupScaleBar() {
        val viewPort = mapView.model.mapViewPosition
        val viewDim = mapView.model.mapViewDimension

        val scaleBar = MapScaleBar(context, viewPort, viewDim, AndroidGraphicFactory.INSTANCE, mapView.model.displayModel)
        scaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE)
        scaleBar.marginHorizontal = 35
        scaleBar.marginVertical = 5

        mapView.setMapScaleBar(scaleBar)
    }

    /**
     * Rotation is enabled and the lockable detector replaces the map's gesture detector, so
     * disableUserInputs can block touches.
     */
    private fun setupInput() {
        mapView.touchGestureHandler.setRotationEnabled(true)
        // this will disable map double tap zoom
        TouchGestureHandler.DELTA_TIME = 0

        mapView.setGestureDetector(_lockableGestureDetector)
        mapView.addInputListener(_inputListener)
    }

    /**
     * Groups are created in ascending id order; every layer add below names one of them.
     */
    private fun addLayerGroups() {
        mapView.layerManager.layers.addGroup(BASEMAP_GROUP_ID)
        mapView.layerManager.layers.addGroup(MACHINE_BASEMAP_GROUP_ID)
        mapView.layerManager.layers.addGroup(GEOPACKAGE_GROUP_ID)
        mapView.layerManager.layers.addGroup(GEOGSF_GROUP_ID)
        mapView.layerManager.layers.addGroup(CAPTURE_GROUP_ID)
        mapView.layerManager.layers.addGroup(ALERT_HIGHLIGHT_GROUP_ID)
        mapView.layerManager.layers.addGroup(ALERT_BUFFER_GROUP_ID)
        mapView.layerManager.layers.addGroup(GOTO_GROUP_ID)
        mapView.layerManager.layers.addGroup(LOCATION_GROUP_ID)
        mapView.layerManager.layers.addGroup(MAP_DRAW_GROUP_ID)
        mapView.layerManager.layers.addGroup(LABEL_GROUP_ID)
    }

    private fun addLocationLayer(context: Context) {
        val viewPort = mapView.model.mapViewPosition

        _locationLayer = LocationLayer(context, this, viewPort)

        // Location tracking starts as soon as the layer is in the map.
        mapView.layerManager.layers.add(_locationLayer, LOCATION_GROUP_ID)
        _locationLayer.enableMyLocation()
    }

    private fun addMVTBasemapLayer() {
        _mvtBasemapTileLayer = MvtBasemapTileLayer(this)
        mapView.layerManager.layers.add(_mvtBasemapTileLayer, BASEMAP_GROUP_ID)
    }

    /**
     * The other trackline table becomes a feature source but is not passed to the geopackage
     * layers, so they do not draw it.
     */
    private fun addGeopackageLayer() {
        val dataSources =  listOf(
            GeopackageManager.waypointFeatureTable,
            GeopackageManager.otherWaypointFeatureTable,
            GeopackageManager.polylineFeatureTable,
            GeopackageManager.otherPolylineFeatureTable,
            GeopackageManager.polygonFeatureTable,
            GeopackageManager.otherPolygonFeatureTable)

        // The trackline table goes in ahead of the six drawn tables.
        _featureDataSources.add(GeopackageManager.otherTracklineFeatureTable)
        _featureDataSources.addAll(dataSources)

        _geopackageLayer = GeopackageLayer(this, dataSources)
        _geopackageLabelLayer = GeopackageLabelLayer(this, dataSources)

        mapView.layerManager.layers.add(_geopackageLayer, GEOPACKAGE_GROUP_ID, false)
        mapView.layerManager.layers.add(_geopackageLabelLayer, LABEL_GROUP_ID, false)
    }

    /**
     * Not kept in a field, so this layer is released only by destroyAll.
     */
    private fun addCaptureLayer(context: Context) {
        val captureLayer = CaptureLayer(context)
        mapView.layerManager.layers.add(captureLayer, CAPTURE_GROUP_ID)
    }

    private fun addAlertLayer() {
        _alertBufferLayer = AlertBufferLayer(this)
        mapView.layerManager.layers.add(_alertBufferLayer, ALERT_BUFFER_GROUP_ID, false)
    }

    /**
     * Like the capture layer, released only by destroyAll.
     */
    private fun addGotoLayer(context: Context) {
        val gotoLayer = GotoLayer(context)
        mapView.layerManager.layers.add(gotoLayer, GOTO_GROUP_ID)
    }

    /**
     * Feature draw and measure each get a MapDrawLayer in the same group, differing in the boolean
     * passed.
     */
    private fun setupFeatureDraw() {
        _featureDraw = FeatureDraw(this)
        val drawLayer = MapDrawLayer(context, _featureDraw, false)
        mapView.layerManager.layers.add(drawLayer, MAP_DRAW_GROUP_ID)
    }

    private fun setupWaypointCapture() {
        _waypointCapture = WaypointCapture(this)
    }

    private fun setupMeasure() {
        _measure = Measure(this)
        val measureDrawLayer = MapDrawLayer(context, _measure, true)
        mapView.layerManager.layers.add(measureDrawLayer, MAP_DRAW_GROUP_ID)
    }

    /**
     * The button is visible only while there is no fix; tapping it resets the current location
     * provider.
     */
    private fun setupFixStatusDetection() {
        _btnGPSError = findViewById(R.id.btn_gps_error)

        LocationManager.registerFixStatusChangedListener(_fixStatusChangedListener)

        _btnGPSError.setOnClickListener {
            LocationManager.resetCurrentLocationProvider()
        }
    }

    /**
     * Returns early when no coordinate is known yet.
     */
    private fun zoomToCurrentLocationIfAvailable() {
        val curLoc = LocationManager.lastKnownCoordinate ?: return

        val position = mapView.model.mapViewPosition
        position.center = LatLong(curLoc.latitude, curLoc.longitude)
    }

    /**
     * The listener is set before the state starts, so it is in place as soon as capture begins.
     */
    fun startWaypointCapture(onWaypointCaptured: (captureResult: CaptureResult) -> Unit) {
        _waypointCapture.setWaypointCapturedListener(onWaypointCaptured)
        setCurrentMapState(_waypointCapture)
    }

    fun startMeasure() {
        setCurrentMapState(_measure)
    }

    fun startFeatureDraw(onPendingFinishListener: () -> Unit) {
        _featureDraw.setPendingFinishListener(onPendingFinishListener)

        setCurrentMapState(_featureDraw)
    }

    fun finishFeatureDraw(captureType: Capture.CaptureType): CaptureResult? {
        return _featureDraw.finish(captureType)
    }

    /**
     * Children get this class's LayoutParams so they can carry a dock value from XML.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Rejecting other params makes the framework convert them through generateLayoutParams.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    /**
     * Everything but the inflated main layout is routed into a corner container chosen by dock.
     */
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (child!!.id != R.id.main_layout) {
            val p = params as? LayoutParams

            // Params that are not GsfMapView params default to the top left corner; every
            // container except top left gets index -1, which appends at the end.
            val container: LinearLayout = when (p?.dock ?: LayoutParams.Dock.TopLeft) {
                LayoutParams.Dock.TopLeft -> findViewById(R.id.container_top_left)
                LayoutParams.Dock.TopRight -> findViewById(R.id.container_top_right)
                LayoutParams.Dock.BottomRight -> findViewById(R.id.container_bottom_right_vertical)
                LayoutParams.Dock.BottomRightHorizontal -> findViewById(R.id.container_bottom_right_horizontal)
                LayoutParams.Dock.BottomLeft -> findViewById(R.id.container_bottom_left)
            }

            // views docked top left are placed before the GPS error button
            container.addView(child, if (container.id == R.id.container_top_left) container.indexOfChild(container.findViewById(R.id.btn_gps_error)) else -1, params)
        } else {
            super.addView(child, params)
        }
    }

    /**
     * Listeners are unregistered from the process-wide managers so they stop holding this view.
     * Call this once. It drops ref counts for the basemap, overlay, tile, geo PDF and machines
     * sources.
     */
    fun destroy() {
        // Logged with the identity hash to pair with the init log line.
        Log.i("GSFLOG_MEMORY", "destroy " + System.identityHashCode(this))
        // clears the layers of the mapview
        mapView.destroyAll()
        _measure.destroy()

        // Detaching the detector and the manager listeners drops the references those hold to this
        // view.
        mapView.setGestureDetector(null)
        LocationManager.unregisterFixStatusChangedListener(_fixStatusChangedListener)
        AlertManager.unregisterAlertDetectedListener(_alertDetectedListener)

        _autoPanChangedCallback = null
        _zoomLevelChangedCallback = null

        mapAction?.destroy()
        mapAction = null

        // Stops any running interaction mode.
        setCurrentMapState(null)

        // reduce ref count of mvt datasources
        if(_mvtBasemapDataSource!= null)
            _mvtBasemapDataSource!!.decrementRefCount()
        if(_tilesBasemapDataSource!= null)
            _tilesBasemapDataSource!!.decrementRefCount()
        if(_machinesBasemapDataSource!= null)
            _machinesBasemapDataSource!!.decrementRefCount()
        if(_mvtOverlayDataSource!= null)
            _mvtOverlayDataSource!!.decrementRefCount()
        if(_geoPDFBasemapDataSource!= null)
            _geoPDFBasemapDataSource!!.decrementRefCount()
    }

    fun refresh(){
        mapView.layerManager.redrawLayers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Adds a dock position, read from XML or set in code.
     */
    class LayoutParams : FrameLayout.LayoutParams {
        enum class Dock {
            TopLeft,
            TopRight,
            BottomRight,
            BottomLeft,
            BottomRightHorizontal
        }

        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            val a = c.obtainStyledAttributes(attrs, R.styleable.GsfMapView_Layout)
            // The XML integer is used as an index into Dock, so the attribute's values must follow
            // the enum order; 0 is TopLeft.
            dock = Dock.values()[a.getInt(R.styleable.GsfMapView_Layout_dock, 0)]
            a.getType(R.styleable.GsfMapView_Layout_dock)
            a.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams) : super(source)

        /**
         * Defaults to TopLeft for params built in code or copied from other params.
         */
        var dock: Dock = Dock.TopLeft
    }

    /**
     * Works in feet: scale values are feet and the meter ratio converts between feet and meters.
     */
    private class LocalizedImperialUnitAdapter(val feetLabel: String, val milesLabel: String): DistanceUnitAdapter {
        /**
         * Meters per foot.
         */
        val METER_FOOT_RATIO = 0.3048
        val ONE_MILE = 5280
        /**
         * Candidate bar lengths in feet, largest first; from 5280 up each one is a whole number of
         * miles, from 5000 down to 1.
         */
        val SCALE_BAR_VALUES = intArrayOf(
            26400000,
            10560000,
            5280000,
            2640000,
            1056000,
            528000,
            264000,
            105600,
            52800,
            26400,
            10560,
            5280,
            2000,
            1000,
            500,
            200,
            100,
            50,
            20,
            10,
            5,
            2,
            1
        )

        override fun getMeterRatio(): Double {
            return METER_FOOT_RATIO
        }

        override fun getScaleBarValues(): IntArray {
            return SCALE_BAR_VALUES
        }

        /**
         * Below a mile the value shows in feet; otherwise whole miles by integer division, so
         * 10560 gives "2". Both labels are format patterns that receive the value.
         */
        override fun getScaleText(mapScaleValue: Int): String {
            return if (mapScaleValue < ONE_MILE)
                // show feet
                String.format(feetLabel, mapScaleValue)
            else
                // show miles
                String.format(milesLabel, (mapScaleValue / ONE_MILE).toString())
        }
    }
}
