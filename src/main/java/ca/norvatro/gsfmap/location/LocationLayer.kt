/*
 * A mapsforge layer that draws the user's position as a translucent buffer circle under a bitmap
 * marker. The init block subscribes a single listener lambda to LocationManager, so the marker is
 * updated even before the layer is enabled. Each update moves the marker, may move the circle,
 * picks one of three bitmaps, may recentre and rotate the map, and then requests a redraw. onDraw
 * paints only after enableMyLocation has set isMyLocationEnabled. Updates, drawing and enable or
 * disable all lock the layer's monitor.
 */
package ca.norvatro.gsfmap.location

import android.content.Context
import android.graphics.Color
import android.location.Location
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.model.MapViewPosition

/**
 * Draw the user's location on the map
 * [context] needed to load/decode bitmaps
 */
class LocationLayer(
    context: Context,
    private val gsfMapView: GsfMapView,
    private val mapViewPosition: MapViewPosition):
    ExceptionHandlingLayer()
{
    /**
     * Changed only by enableBestAvailableProvider and disableMyLocation. While false, onDraw
     * paints nothing.
     */
    @get:Synchronized
    var isMyLocationEnabled: Boolean = false
        private set

    /**
     * The most recent non-null location. A null update leaves it unchanged.
     */
    @get:Synchronized
    var lastLocation: Location? = null
        private set

    /**
     * When true and snapping is not suspended, each update recentres the map on the new position.
     */
    @get:Synchronized
    @set:Synchronized
    var isSnapToLocationEnabled: Boolean = false

    /**
     * Pauses recentring and map rotation without clearing isSnapToLocationEnabled.
     */
    @get:Synchronized
    @set:Synchronized
    var suspendSnapToLocation: Boolean = false

    /**
     * If set to true, rotate map according to bearing (direction of travel) if available
     */
    @get:JvmName("getRotateMapToBearing")
    var rotateMapToBearing: Boolean = false

    /**
     * Its radius is refreshed from LocationManager.bufferSize on every update. A null centre keeps
     * it from being drawn.
     */
    private val _circle: Circle

    /**
     * Scales bitmap sizes from dp to pixels, e.g. 40 at density 2.0 gives an 80 px square.
     */
    private val _displayDensity: Float = context.resources.displayMetrics.density

    /**
     * Registration and unregistration must both use this one lambda instance.
     */
    private val _locationChangedListener: (Location?) -> Unit

    /** Whether _locationChangedListener is currently registered with LocationManager */
    private var _isListenerRegistered: Boolean = false

    /** Standard location bitmap */
    private val _bitmapLocation: AndroidBitmap by lazy {(
        AndroidBitmap(
            AppCompatResources.getDrawable(context, R.drawable.sdk_gps_location)!!
                .toBitmap(
                    (40f * _displayDensity).toInt(),
                    (40f * _displayDensity).toInt()))
        )}

    /** Location bitmap for when we are heading forward */
    private val _bitmapLocationArrow: AndroidBitmap by lazy {(
            AndroidBitmap(
                AppCompatResources.getDrawable(context, R.drawable.sdk_gps_navigation_redarrow)!!
                    .toBitmap(
                        (50f * _displayDensity).toInt(),
                        (50f * _displayDensity).toInt()))
            )}

    /** Location bitmap that is shown when we don't have a GPS fix */
    private val _bitmapLocationNoFix: AndroidBitmap by lazy {(
            AndroidBitmap(
                AppCompatResources.getDrawable(context, R.drawable.sdk_gps_locationred)!!
                    .toBitmap(
                        (40f * _displayDensity).toInt(),
                        (40f * _displayDensity).toInt()))
            )}

    /**
     * Starts with no position and the standard bitmap.
     */
    private val _marker: LocationMarker = LocationMarker(null, _bitmapLocation, 0, 0)

    init
    {
        val f = LocationManager.bufferSize

        // The fill is 5% opaque blue and the stroke is the same blue fully opaque at 5 px.
        _circle = Circle(
            null,
            f,
            AndroidGraphicFactory.INSTANCE.createPaint().apply {
                color = Color.argb(0.05f, 0.2f, 0.6f, 0.92f)
                setStyle(Style.FILL) },
            AndroidGraphicFactory.INSTANCE.createPaint().apply {
                color = Color.argb(1.0f, 0.2f, 0.6f, 0.92f)
                setStyle(Style.STROKE)
                strokeWidth = 5F })

        // Runs under the layer's lock, so the marker and circle never change mid-draw.
        _locationChangedListener = { location ->
            synchronized(this) {
                // Lost fix: the marker switches to the red bitmap but keeps its last position, and
                // the circle is hidden.
                if (location == null)
                {
                    _marker.bitmap = _bitmapLocationNoFix
                    _circle.setLatLong(null)
                }
                else
                {
                    lastLocation = location
                    val ll = LocationLayer.locationToLatLong(location)
                    // The circle is shown only while the buffer option is on.
                    if (LocationManager.useBuffer)
                        _circle.setLatLong(ll)
                    else
                        _circle.setLatLong(null)
                    _marker.latLong = ll
                    if (isSnapToLocationEnabled && !suspendSnapToLocation)
                        mapViewPosition.setCenter(ll)
                    val bearing = LocationManager.currentBearing
                    val speedInKph = LocationManager.currentSpeedInKMh
                    // The arrow needs a known bearing and a speed of at least 3 km/h, e.g. 2.9
                    // keeps the standard icon while 3.0 shows the arrow rotated to the bearing.
                    if (bearing != null && speedInKph != null && speedInKph >= LocationLayer.MINIMUM_SPEED_IN_KPH_FOR_ARROW_ICON) // First check that bearing and speed are not null
                    {
                        _marker.bitmap = _bitmapLocationArrow
                        _marker.rotation = bearing.toFloat()
                        if (isSnapToLocationEnabled && rotateMapToBearing && !suspendSnapToLocation)
                            // The map heading becomes the negated bearing, e.g. a bearing of 90
                            // gives -90.
                            gsfMapView.heading = -bearing.toFloat()
                    }
                    else
                        _marker.bitmap = _bitmapLocation
                }
                // Refreshed even on a lost fix, so a changed bufferSize applies at the next
                // update.
                _circle.radius = LocationManager.bufferSize
                requestRedraw()
            }
        }

        // Subscribes at construction. _isListenerRegistered tracks this so later enable or destroy
        // calls neither register twice nor unregister twice.
        LocationManager.registerLocationChangedListener(_locationChangedListener)
        _isListenerRegistered = true
        // Touching the lazy bitmaps here decodes them now. Each increment is paired with a
        // decrement in onDestroy.
        _bitmapLocation.incrementRefCount()
        _bitmapLocationArrow.incrementRefCount()
        _bitmapLocationNoFix.incrementRefCount()
    }

    @Synchronized
    fun disableMyLocation()
    {
        // Acts only when enabled. It also unsubscribes, so updates stop until enableMyLocation
        // registers again.
        if (this.isMyLocationEnabled)
        {
            this.isMyLocationEnabled = false
            LocationManager.unregisterLocationChangedListener(_locationChangedListener)
            _isListenerRegistered = false
        }
    }

    @Synchronized
    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
        rotation: Rotation)
    {
        if (!this.isMyLocationEnabled)
            return

        // The circle is drawn first so the marker appears on top of it.
        _circle.draw( // first draw the circle...
            boundingBox,
            zoomLevel,
            canvas,
            topLeftPoint,
            rotation
        )
        _marker.draw( // ... then draw the bitmap...
            boundingBox,
            zoomLevel,
            canvas,
            topLeftPoint,
            rotation
        )
    }

    fun enableMyLocation(): Boolean
    {
        synchronized(this) {
            // enable
            if (enableBestAvailableProvider()) // if location is available, show layers
            {
                // The circle and marker are not map layers themselves, so they get this layer's
                // display model here.
                _circle.setDisplayModel(this.displayModel)
                this._marker.setDisplayModel(this.displayModel)
                return true
            }
        }

        return false
    }

    /**
     * Releases the drawables first, then unsubscribes. The second check covers a listener still
     * registered from init when the layer was never enabled.
     */
    override fun onDestroy()
    {
        _circle.onDestroy()
        _marker.onDestroy()
        _bitmapLocation.decrementRefCount()
        _bitmapLocationArrow.decrementRefCount()
        _bitmapLocationNoFix.decrementRefCount()
        disableMyLocation()
        synchronized(this) {
            if (_isListenerRegistered)
            {
                LocationManager.unregisterLocationChangedListener(_locationChangedListener)
                _isListenerRegistered = false
            }
        }
    }

    @Synchronized
    private fun enableBestAvailableProvider(): Boolean
    {
        // Disabling first unsubscribes an enabled layer, and the check below then subscribes
        // again, so the listener ends up registered exactly once.
        this.disableMyLocation()
        if (!_isListenerRegistered)
        {
            LocationManager.registerLocationChangedListener(_locationChangedListener)
            _isListenerRegistered = true
        }
        this.isMyLocationEnabled = true
        return true
    }

    companion object
    {
        /**
         * If travelling below this speed in KPH, use the circle location icon, if above, use the arrow icon
         */
        private const val MINIMUM_SPEED_IN_KPH_FOR_ARROW_ICON: Int = 3

        /**
         * Convert location to mapsforge LatLong
         */
        fun locationToLatLong(location: Location): LatLong
        {
            // Only latitude and longitude are copied; altitude and the other Location fields are
            // dropped.
            return LatLong(
                location.latitude,
                location.longitude)
        }
    }
}
