/*
 * Keeps a list of measuring points that the user adds at the current map centre, and watches the
 * map position while started. Every pan or point change recomputes three measures: the rubber-band
 * segment from the last point to the centre, the length of the path, and the area of the polygon
 * closed through the centre. Listeners hear about point list changes, while subclasses get
 * onMeasuresChanged and format the measures with the label helpers. The constructor registers this
 * object as a map position observer, so destroy must be called to detach it.
 */
package ca.norvatro.gsfmap

import android.view.View
import android.widget.ImageView
import com.google.android.material.bottomappbar.BottomAppBar
import mil.nga.sf.Point
import org.mapsforge.map.model.common.Observer

open class MapDraw(private val _gsfMapView: GsfMapView, override val _bottomAppBar: BottomAppBar) :
    MapState(_gsfMapView), Observer {

    /**
     * Until start sets this, onChange ignores map movement; stop clears it again.
     */
    var _isStarted = false
    private val _imgTarget: ImageView = _gsfMapView.findViewById(R.id.imageview_target)
    /**
     * Set only by onChange while started. It stays null until the first move after construction
     * and is not cleared by reset or stop.
     */
    var centerPoint: Point? = null
    val points: MutableList<Point> = mutableListOf()
    /**
     * Every access is synchronized on the list itself.
     */
    private val _pointsChangedListeners = mutableListOf<() -> Unit>()

    /**
     * This and the two measures below are written only by refreshMeasures.
     */
    var currentSegmentInMeters: Double = 0.0
        private set
    var measuredLengthInMeters: Double = 0.0
        private set
    var measuredPolygonInHectares: Double = 0.0
        private set

    init {
        _gsfMapView.mapView.model.mapViewPosition.addObserver(this)
    }

    fun registerPointsChangedListener(listener: () -> Unit) {
        synchronized(_pointsChangedListeners) {
            _pointsChangedListeners.add(listener)
        }
    }

    fun unregisterPointsChangedListener(listener: () -> Unit) {
        synchronized(_pointsChangedListeners) {
            _pointsChangedListeners.remove(listener)
        }
    }

    override fun onChange() {
        if (!_isStarted) return

        centerPoint = Point(
            _gsfMapView.mapView.model.mapViewPosition.center.longitude,
            _gsfMapView.mapView.model.mapViewPosition.center.latitude
        )
        refreshMeasures()
    }

    override fun start() {
        super.start()

        // Clears points left from an earlier session before the flag is raised and the target is
        // shown.
        reset()

        _isStarted = true
        _imgTarget.visibility = View.VISIBLE
        refreshMeasures()
    }

    override fun stop() {
        super.stop()
        _imgTarget.visibility = View.GONE
        _isStarted = false
        reset()
    }

    /**
     * Listeners are notified even when the list was already empty.
     */
    fun reset() {
        points.clear()

        synchronized(_pointsChangedListeners) {
            _pointsChangedListeners.forEach { it.invoke() }
        }

        refreshMeasures()
    }

    fun addPointUsingMapCenter() {
        addPoint(
            Point(
                _gsfMapView.mapView.model.mapViewPosition.center.longitude,
                _gsfMapView.mapView.model.mapViewPosition.center.latitude
            )
        )
    }

    private fun addPoint(point: Point) {

        // Only a repeat of the immediately previous point is skipped, so a second tap without
        // panning adds no zero-length segment. Earlier duplicates are kept.
        if (points.any() && points.last().equalsXY(point)) {
            return
        }

        points.add(point)

        synchronized(_pointsChangedListeners) {
            _pointsChangedListeners.forEach { it.invoke() }
        }

        refreshMeasures()
    }

    fun destroy() {
        _gsfMapView.mapView.model.mapViewPosition.removeObserver(this)
    }

    fun refreshMeasures() {
        // A local copy lets the null check smart-cast the mutable property.
        val centerPoint = centerPoint

        currentSegmentInMeters = if (points.any() && centerPoint != null) {
            Geometry.distance(
                points.last() as Point,
                centerPoint
            )
        } else {
            0.0
        }

        // windowed(2) pairs neighbouring points, so A, B, C gives AB + BC. A single point gives no
        // pairs and a sum of 0.
        measuredLengthInMeters = if (points.any()) {
            points.windowed(2) { latLongs ->
                Geometry.distance(
                    latLongs.first() as Point,
                    latLongs.last() as Point
                )
            }.sum()
        } else {
            0.0
        }

        // The centre is added as the last vertex, so the area follows the map as it pans.
        val measuredPolygonPoints = points.toMutableList()
        if (centerPoint != null) {
            measuredPolygonPoints.add(centerPoint)
        }

        measuredPolygonInHectares = Geometry.areaInHA(measuredPolygonPoints)

        onMeasuresChanged()
    }

    /**
     * Called at the end of every refreshMeasures; the default does nothing.
     */
    open fun onMeasuresChanged() {

    }

    /**
     * Above 1000 m the label switches to km with two decimals, so 1500 m gives "1.50". In
     * imperial, metres become feet, and above 5280 ft they become miles, so 2000 m gives 6561.68
     * ft and then "1.24". Formatting uses the default locale, so the decimal separator can be a
     * comma.
     */
    protected fun getLengthLabel(): String {

        var lengthInMeters = measuredLengthInMeters
        var format = "%.0f"
        var lengthLabel = ""

        when (_gsfMapView.displayUnit) {
            DisplayUnit.Metric -> {
                var unitLabel: String = _gsfMapView.context.getString(R.string.m2)
                if (lengthInMeters > 1000.0) {
                    format = "%.2f"
                    lengthInMeters /= 1000.0
                    unitLabel = _gsfMapView.context.getString(R.string.km2)
                }
                lengthLabel = String.format(format, lengthInMeters) + " " + unitLabel
            }
            DisplayUnit.Imperial -> {
                val lengthInFeet = lengthInMeters * 3.28084
                var unitLabel: String = _gsfMapView.context.getString(R.string.ft2)
                var lengthInImperial = lengthInFeet
                if (lengthInFeet > 5280) {
                    unitLabel = _gsfMapView.context.getString(R.string.mi2)
                    format = "%.2f"
                    lengthInImperial /= 5280.0
                }
                lengthLabel = String.format(format, lengthInImperial) + " " + unitLabel
            }
        }

        return lengthLabel
    }

    /**
     * Same thresholds and unit switches as getLengthLabel, applied to the rubber-band segment.
     */
    protected fun getSegmentLabel(): String {
        var currentSegmentInMeters = currentSegmentInMeters
        var format = "%.0f"
        var segmentLabel = ""

        when (_gsfMapView.displayUnit) {
            DisplayUnit.Metric -> {
                var unitLabel: String = _gsfMapView.context.getString(R.string.m2)
                if (currentSegmentInMeters > 1000.0) {
                    format = "%.2f"
                    currentSegmentInMeters /= 1000.0
                    unitLabel = _gsfMapView.context.getString(R.string.km2)
                }
                segmentLabel = String.format(format, currentSegmentInMeters) + " " + unitLabel
            }
            DisplayUnit.Imperial -> {
                val currentSegmentInFeet = currentSegmentInMeters * 3.28084
                var unitLabel: String = _gsfMapView.context.getString(R.string.ft2)
                var currentSegmentInImperial = currentSegmentInFeet
                if (currentSegmentInFeet > 5280.0) {
                    unitLabel = _gsfMapView.context.getString(R.string.mi2)
                    format = "%.2f"
                    currentSegmentInImperial /= 5280.0
                }
                segmentLabel = String.format(format, currentSegmentInImperial) + " " + unitLabel
            }
        }
        return segmentLabel
    }

    /**
     * Hectares are shown as they are, and acres are hectares times 2.47105, both with two
     * decimals. For example, 1.5 ha gives "3.71" acres.
     */
    protected fun getAreaLabel(): String {
        var unitLabel = "â€¦"
        var areaInMeasuredUnit = measuredPolygonInHectares
        when (_gsfMapView.displayUnit) {
            DisplayUnit.Metric -> {
                unitLabel = _gsfMapView.context.getString(R.string.ha)
            }
            DisplayUnit.Imperial -> {
                areaInMeasuredUnit *= 2.47105
                unitLabel = _gsfMapView.context.getString(R.string.ac)
            }
        }
        val areaLabel = "%.2f".format(areaInMeasuredUnit) + " " + unitLabel

        return areaLabel
    }
}
