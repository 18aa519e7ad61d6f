/*
 * Turns Android touch gestures into mapsforge map moves, zooms and rotations, and offers taps,
 * long presses and (optionally) scrolls to the map's layers from the topmost layer down. The flags
 * isInScale, isInRotation and isInDoubleTap are shared across callbacks so that one gesture blocks
 * the others: onDown clears rotation and scale, onTouchEvent sets rotation for two-finger turns,
 * onScale sets scale, and fling and scroll do nothing while either is set. A pinch runs
 * onScaleBegin, then onScale repeatedly, then onScaleEnd, and begin records the start zoom, scale
 * factors, focus and pivot that the later two read. A fling is animated by posting this object as
 * a Runnable to a Handler, where run advances the Scroller one step and reposts itself until the
 * fling stops.
 */
package ca.norvatro.gsfmap

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.Scroller
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.Parameters
import org.mapsforge.map.android.input.TouchGestureHandler
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.Layers
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/**
 * Also implements Runnable so the same instance can be posted to handler as the per-frame fling
 * step.
 */
class CustomTouchGestureHandler(
    val mapView: MapView
) : TouchGestureHandler(mapView), Runnable {
    /**
     * Bound in init to the looper of the constructing thread, so run executes on that thread.
     */
    private val handler: Handler
    /**
     * Produces decelerating fling positions that run reads through currX and currY.
     */
    private val flinger: Scroller

    /**
     * Zoom level when the pinch began; in fractional mode onScale adds the log2 of the cumulative
     * factor to it.
     */
    private var zoomLevelStart: Byte = 0
    /**
     * Seeded in onScaleBegin and multiplied by every detector factor; used only to decide when the
     * pinch has moved far enough from 1 to start zooming.
     */
    private var startScaleFactorCumulative = 0f
    /**
     * The factor actually applied. It grows only once isInScale is set, so steps before the
     * threshold are dropped: seed 1, factors 1.02 then 1.05 applied at the second step give 1.05
     * here but 1.071 in startScaleFactorCumulative.
     */
    private var scaleFactorCumulative = 0f
    /**
     * Screen focus of the pinch, set in onScaleBegin and read by onScaleEnd to compute the centre
     * shift.
     */
    private var focusY = 0f
    private var focusX = 0f
    /**
     * Geographic point under the focus; null when the projection fails or in a double-tap zoom
     * with zero offset, and onScaleEnd then zooms without moving.
     */
    private var pivot: LatLong? = null

    private var isInRotation = false
    private var isInScale = false
    private var isInDoubleTap = false
    /**
     * Divides a natural log to get log base 2, so a factor of 4 gives 2 zoom levels.
     */
    val LOG_2 = ln(2.0)
    /**
     * When false, the up of a double tap is consumed without zooming.
     */
    private var doubleTapEnabled = true

    /**
     * Angle of the two-finger line last applied to the map.
     */
    private var currentAngle = 0f
    /**
     * Angle when the second finger went down; rotation starts only after moving DELTA_ANGLE away
     * from it.
     */
    private var startAngle = 0f
    /**
     * Time of the last applied rotation, used to apply at most one rotation per DELTA_TIME
     * milliseconds.
     */
    private var lastTime: Long = 0

    /**
     * Scroller position at the previous run step; run moves the map by the difference.
     */
    private var flingLastX = 0
    private var flingLastY = 0

    /**
     * Smallest angle between two headings in degrees, from 0 to 180: 350 and 10 give 180 - abs(340
     * - 180) = 20.
     */
    private fun angleDifference(angle1: Double, angle2: Double): Double {
        return 180 - abs(abs(angle1 - angle2) - 180)
    }

    override fun destroy() {
        super.destroy()

        // Drops any queued fling step so run no longer moves the map after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Zooms in one level on the up of a double tap, shifting the centre so the tapped point stays
     * under the finger. isInDoubleTap set here is also read by onLongPress and onScaleBegin, and
     * cleared by onScaleEnd.
     */
    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> isInDoubleTap = true

            MotionEvent.ACTION_UP -> if (isInDoubleTap) {
                isInDoubleTap = false
                val mapViewPosition = mapView.model.mapViewPosition
                // Disabled or already at maximum zoom: the event is consumed and nothing changes.
                if (!doubleTapEnabled || mapViewPosition.zoomLevel >= mapViewPosition.zoomLevelMax) {
                    return true
                }

                // Fractional zoom simply adds one level around the current centre.
                if (Parameters.FRACTIONAL_ZOOM) {
                    mapView.onZoomEvent()
                    mapViewPosition.zoom++
                    return true
                }
                //compute the pivot point
                var center = mapView.model.mapViewDimension.dimension.center
                // Half of the offset-adjusted vector from the tap to the view centre, because one
                // zoom level doubles pixel distances: centre x 540, tap x 740, offset 0 gives
                // -100.
                var movementX = (center.x - e.x + mapView.offsetX) / 2.0
                var movementY = (center.y - e.y + mapView.offsetY) / 2.0
                val pivot = mapView.mapViewProjection.fromPixels(e.x.toDouble(), e.y.toDouble())
                // No geographic point under the tap: consumed without zooming.
                if (pivot == null) {
                    return true
                }
                mapView.onMoveEvent()
                mapView.onZoomEvent()
                // The pivot is set before the combined move and zoom below.
                mapViewPosition.pivot = pivot

                //reverse the rotation
                if ((movementX != 0.0 || movementY != 0.0)) {
                    // The movement is measured in screen axes; rotating it by the map rotation
                    // about 0,0 expresses it in the map's own axes.
                    if (!Rotation.noRotation(mapView.mapRotation)) {
                        val rotation =
                            Rotation(mapView.mapRotation.degrees, 0f, 0f)
                        center = rotation.rotate(movementX, movementY)
                        movementX = center.x
                        movementY = center.y
                    }
                }
                // Applies the move and a one-level zoom in a single call.
                mapViewPosition.moveCenterAndZoom(movementX, movementY, 1.toByte())
                return true
            }
        } // return false only when there's no chance of finishing the gesture with an MotionEvent.ACTION_UP (-> zoom gesture)
        return false
    }

    /**
     * Stops the current fling process, if the user touches the screen.
     *
     * @param e the event which triggered this method call.
     * @return true if the event was processed, false otherwise.
     */
    override fun onDown(e: MotionEvent): Boolean {
        // A new touch clears these flags so the next gesture can scroll, fling or long-press
        // again.
        isInRotation = false
        isInScale = false

        // Stops any running fling; the queued run step then sees isFinished and does not repost.
        flinger.forceFinished(true)
        // return true, required to receive further events such as onFling or onSingleTap
        return true
    }

    /**
     * Starts a fling gesture that is animated step by step through the handler.
     *
     * @param e1              the first motion event of the gesture.
     * @param e2              the last motion event of the gesture.
     * @param velocityX       the movement speed in x direction.
     * @param velocityY       the movement speed in y direction.
     * @return true if the event was processed, false otherwise.
     */
    override fun onFling(
        e1: MotionEvent?, e2: MotionEvent, velocityX: Float,
        velocityY: Float
    ): Boolean {
        //conditions
        if (isInScale || isInRotation) {
            // No fling while pinching or rotating.
            return false
        }

        // e1 must be non-null here or !! throws; multi-finger flings are ignored.
        if (e1!!.pointerCount != 1 || e2.pointerCount != 1) {
            return false
        }

        // set the fling parameters
        flinger.fling(
            0, 0, (-velocityX).toInt(), (-velocityY).toInt(), Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE,
            Int.MAX_VALUE
        )
        // The fling starts at 0,0 with negated velocity, and run takes flingLastX - currX,
        // negating again: velocity 1000 gives currX -50 after a step and a move of +50, so the map
        // follows the finger.
        flingLastX = 0
        flingLastY = 0

        // remove any previous callbacks
        handler.removeCallbacksAndMessages(null)
        // start the fling gesture on the handler's looper
        handler.post(this)
        // The first step runs on the handler's next loop pass.
        return true
    }

    /**
     * Converts the press to a geographic point by undoing the view offset and rotation, then
     * offers it to the layers; ignored during a pinch, a double tap or a rotation.
     */
    override fun onLongPress(e: MotionEvent) {
        if (isInScale || isInDoubleTap || isInRotation) {
            return
        }

        val tapXY = Point(e.x.toDouble(), e.y.toDouble())
        //apply reverse offset to screen
        var tappedGeoPoint = tapXY.offset(-mapView.offsetX.toDouble(), -mapView.offsetY.toDouble())
        if (!Rotation.noRotation(mapView.mapRotation)) {
            // !! requires the rotation to return a point.
            tappedGeoPoint = mapView.mapRotation.rotate(tappedGeoPoint)!!
        }
        // A press outside the projection is ignored.
        val geodesicGeoPoint =
            mapView.mapViewProjection.fromPixels(tappedGeoPoint.x, tappedGeoPoint.y) ?: return

        // offer the long press to the layers, topmost first
        for (i in mapView.layerManager.layers.size() - 1 downTo 0) {
            // A null here means the layer list shrank during the loop; the remaining layers are
            // then skipped.
            val layer = safeGet(mapView.layerManager.layers, i) ?: return
            // The layer position is converted back to screen pixels (rotated with the flag true,
            // then offset added) so the layer compares it with tapXY in the same space; it stays
            // null if toPixels fails.
            var layerXY = mapView.mapViewProjection.toPixels(layer.position)
            if (layerXY != null) {
                if (!Rotation.noRotation(mapView.mapRotation)) {
                    layerXY = mapView.mapRotation.rotate(layerXY, true)
                }
                layerXY = layerXY.offset(mapView.offsetX.toDouble(), mapView.offsetY.toDouble())
            }

            // stop the event from going through if the long press was handled
            if (layer.onLongPress(geodesicGeoPoint, layerXY, tapXY)) return
        }
    }

    /**
     * Applies each pinch step; ignored during rotation, and zooming starts only once the
     * cumulative factor leaves 1 by more than DELTA_SCALE.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        //conditions
        if (isInRotation) {
            return true
        }

        // Non-positive factors would give no valid logarithm, so they are skipped.
        if (detector.scaleFactor <= 0) {
            return true
        }

        //compute the scale factor
        startScaleFactorCumulative = 1 * startScaleFactorCumulative * detector.scaleFactor
        val scaleFactor = startScaleFactorCumulative
        // Until the threshold is crossed the pinch only accumulates, so a slight finger spread
        // does not zoom.
        if (!isInScale && abs((scaleFactor - 1).toDouble()) <= DELTA_SCALE) {
            return true
        }
        isInScale = true
        // Only the factor of this and later steps is applied.
        scaleFactorCumulative *= detector.scaleFactor

        //compute the translate
        if (!Parameters.FRACTIONAL_ZOOM) {
            // Integer zoom re-applies the pivot each step so the visual scaling stays around the
            // pinch focus.
            mapView.model.mapViewPosition.pivot = pivot
        }

        // apply the scale factor to zoomLevel
        mapView.model.mapViewPosition.setScaleFactorAdjustment(scaleFactorCumulative.toDouble())

        if (Parameters.FRACTIONAL_ZOOM) {
            // Level change is log2 of the factor: 2.0 gives +1, 0.5 gives -1; from start zoom 12 a
            // factor of 2 sets 13, with 0 as the lower bound.
            var zoomLevelDiff = ln(scaleFactorCumulative.toDouble()) / LOG_2

            // NaN or zero change leaves the zoom as it is.
            if (!java.lang.Double.isNaN(zoomLevelDiff) && zoomLevelDiff.compareTo(0) != 0) {
                zoomLevelDiff = zoomLevelStart + zoomLevelDiff
                mapView.model.mapViewPosition
                    .setZoom(max(0.0, zoomLevelDiff), false)
            }
        }
        return true
    }

    /**
     * Returning false during rotation makes the detector ignore this pinch.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (isInRotation) {
            return false
        }
        // Scale factor divided by 2^zoom is the scale not covered by the integer zoom: zoom 10
        // with scale factor 1024 seeds 1.0.
        startScaleFactorCumulative = (mapView.model.mapViewPosition.scaleFactor
                / 2.0.pow(mapView.model.mapViewPosition.zoomLevel.toDouble())).toFloat()
        scaleFactorCumulative = startScaleFactorCumulative
        zoomLevelStart = mapView.model.mapViewPosition.zoomLevel

        // Fractional zoom needs no pivot; onScale sets the zoom directly.
        if (Parameters.FRACTIONAL_ZOOM) {
            mapView.onZoomEvent()
            return true
        }

        // Double-tap-and-drag zoom uses the offset view centre as focus rather than the finger,
        // and a null pivot when the view has no offset.
        if (isInDoubleTap) {
            mapView.onZoomEvent()

            if (!(mapView.offsetX == 0f && mapView.offsetY == 0f)) {
                //compute the pivot
                mapView.onMoveEvent()
                focusX = 0.5f * mapView.width + mapView.offsetX
                focusY = 0.5f * mapView.height + mapView.offsetY
                pivot = mapView.mapViewProjection.fromPixels(focusX.toDouble(), focusY.toDouble())
            } else {
                pivot = null
            }
        } else {
            // Ordinary pinch: the focus is the midpoint reported by the detector.
            mapView.onMoveEvent()
            mapView.onZoomEvent()
            focusX = detector.focusX
            focusY = detector.focusY
            pivot = mapView.mapViewProjection.fromPixels(focusX.toDouble(), focusY.toDouble())
        }
        return true
    }

    /**
     * Turns the cumulative factor into a whole number of levels and applies them with a centre
     * shift that keeps the focus under the fingers.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // Cleared first so every path below ends the double-tap state.
        isInDoubleTap = false

        //if fractional zoom is enabled, all the work has been done in onScale.
        if (Parameters.FRACTIONAL_ZOOM) return

        //compute the applied zoom levels
        var zoomLevelDiff = ln(scaleFactorCumulative.toDouble()) / LOG_2
        // No usable zoom change: nothing is applied.
        if (java.lang.Double.isNaN(zoomLevelDiff) || zoomLevelDiff.compareTo(0) == 0) {
            return
        }
        // Elastic zoom rounds to the nearest level; otherwise the change is rounded away from
        // zero, so 0.3 becomes 1 and -0.3 becomes -1.
        if (Parameters.ELASTIC_ZOOM) zoomLevelDiff =
            Math.round(zoomLevelDiff).toDouble() else zoomLevelDiff = if (zoomLevelDiff < 0) {
            floor(zoomLevelDiff)
        } else {
            ceil(zoomLevelDiff)
        }
        val zoomLevelDiffInt = zoomLevelDiff.toInt().toByte()

        val mapViewPosition = mapView.model.mapViewPosition
        // Without a level change or a pivot the zoom is applied around the current centre.
        if (zoomLevelDiffInt.toInt() == 0 || pivot == null) {
            //no relevant zoom update to apply
            mapViewPosition.zoom(zoomLevelDiffInt)
            return
        }
        //compute the translate from the center to initialPivot
        val center = mapView.model.mapViewDimension.dimension.center
        var translateXTotal = 0.0
        var translateYTotal = 0.0
        // Zooming in, each level adds half of the remaining distance: distance 200 over 2 levels
        // gives 100 + 50 = 150, stopping at the maximum zoom.
        if (zoomLevelDiffInt > 0) {
            for (order in 1..zoomLevelDiffInt.toInt()) {
                //test the next step before actually applying
                if ((mapViewPosition.zoomLevel + order > mapViewPosition
                        .zoomLevelMax)
                ) {
                    break
                }
                val translateX =
                    (center.x - focusX + mapView.offsetX).toDouble()
                val translateY =
                    (center.y - focusY + mapView.offsetY).toDouble()
                translateXTotal += translateX / 2.0.pow(order.toDouble())
                translateYTotal += translateY / 2.0.pow(order.toDouble())
            }
        } else if (zoomLevelDiffInt < 0) {
            // Zooming out, level -1 subtracts the full distance and each further level twice the
            // previous: distance 200 over -2 levels gives -200 - 400 = -600, stopping at the
            // minimum zoom.
            for (order in -1 downTo zoomLevelDiffInt) {
                //test the next step before actually applying
                if ((mapViewPosition.zoomLevel + order < mapViewPosition
                        .zoomLevelMin)
                ) {
                    break
                }
                val translateX =
                    (center.x - focusX + mapView.offsetX).toDouble()
                val translateY =
                    (center.y - focusY + mapView.offsetY).toDouble()
                translateXTotal -= translateX / 2.0.pow((order + 1).toDouble())
                translateYTotal -= translateY / 2.0.pow((order + 1).toDouble())
            }
        }
        //scale and zoom will be applied together
        mapViewPosition.pivot = pivot
        // Shift taken from screen axes; rotated below when the map is turned.
        var moveByX = translateXTotal
        var moveByY = translateYTotal

        //reverse the rotation
        if ((moveByX != 0.0 || moveByY != 0.0)) {
            // Converts the shift into map axes under a rotated map.
            if (!Rotation.noRotation(mapView.mapRotation)) {
                val rotation =
                    Rotation(mapView.mapRotation.degrees, 0f, 0f)
                val moveByPoint = rotation.rotate(moveByX, moveByY)
                moveByX = moveByPoint.x
                moveByY = moveByPoint.y
            }
        }

        // Moves and zooms together so the levels and the shift take effect in one update.
        mapViewPosition.moveCenterAndZoom(moveByX, moveByY, zoomLevelDiffInt)
    }

    /**
     * Translates the map horizontally and vertically.
     *
     * @param e1        the first motion event of the gesture.
     * @param e2        the last motion event of the gesture.
     * @param distanceX the distance x of the translation.
     * @param distanceY the distance y of the translation.
     * @return true if the event was processed, false otherwise.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        //conditions
        if (isInScale || isInRotation) {
            // No panning while pinching or rotating.
            return false
        }
        // As in onFling, e1 must be non-null and only single-finger scrolls pan.
        if (e1!!.pointerCount != 1 || e2.pointerCount != 1) {
            return false
        }

        var translateX = distanceX
        var translateY = distanceY

        // Layers get the scroll first, topmost first; a null from safeGet only ends the walk, so
        // the map can still pan.
        if (Parameters.LAYER_SCROLL_EVENT) {
            val layers = mapView.layerManager.layers
            for (i in layers.size() - 1 downTo 0) {
                val layer = safeGet(layers, i) ?: break
                // A layer that handles the scroll stops the map from moving.
                if (layer.onScroll(e1.x, e1.y, e2.x, e2.y)) {
                    return true
                }
            }
        }

        //reverse the translate
        if ((translateX != 0.toFloat() || translateY != 0.toFloat())) {
            // The scroll distance is in screen axes and is rotated into map axes.
            if (!Rotation.noRotation(mapView.mapRotation)) {
                val rotation =
                    Rotation(mapView.mapRotation.degrees, 0f, 0f)
                val moveByPoint = rotation.rotate(translateX.toDouble(), translateY.toDouble())
                translateX = moveByPoint.x.toFloat()
                translateY = moveByPoint.y.toFloat()
            }
        }
        // Distances run from the previous to the current position, so they are negated to move the
        // map with the finger.
        mapView.onMoveEvent()
        mapView.model.mapViewPosition.moveCenter(
            -translateX.toDouble(),
            -translateY.toDouble(),
            false
        )
        return true
    }

    /**
     * Same point conversion and layer walk as onLongPress; returns true only if some layer handled
     * the tap.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val tapXY = Point(e.x.toDouble(), e.y.toDouble())
        //apply reverse offset to screen
        var tappedGeoPoint = tapXY.offset(-mapView.offsetX.toDouble(), -mapView.offsetY.toDouble())
        if (!Rotation.noRotation(mapView.mapRotation)) {
            tappedGeoPoint = mapView.mapRotation.rotate(tappedGeoPoint)!!
        }
        val geodesicGeoPoint =
            mapView.mapViewProjection.fromPixels(tappedGeoPoint.x, tappedGeoPoint.y) ?: return false

        // offer the tap to the layers, topmost first
        for (i in mapView.layerManager.layers.size() - 1 downTo 0) {
            // The layer list shrank during the loop: the tap is reported as not handled.
            val layer = safeGet(mapView.layerManager.layers, i) ?: return false
            var layerXY = mapView.mapViewProjection.toPixels(layer.position)
            if (layerXY != null) {
                if (!Rotation.noRotation(mapView.mapRotation)) {
                    layerXY = mapView.mapRotation.rotate(layerXY, true)
                }
                layerXY = layerXY.offset(mapView.offsetX.toDouble(), mapView.offsetY.toDouble())
            }

            // stop the event from going through if the tap was handled
            if (layer.onTap(geodesicGeoPoint, layerXY, tapXY)) return true
        }
        return false
    }

    /**
     * Holding the list's monitor makes the bounds check and the read one step for other code that
     * locks the same list, returning null instead of failing when the index is stale.
     */
    private fun safeGet(layers: Layers, i: Int): Layer? {
        synchronized(layers) {
            return if (i >= 0 && i < layers.size()) {
                layers[i]
            } else null
        }
    }

    /**
     * Handles two-finger rotation when exactly two pointers are down and no pinch is active; other
     * events return true unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.pointerCount == 2 && !isInScale) {
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // Second finger down sets both the baseline and the last applied angle.
                currentAngle = rotation(event)
                startAngle = currentAngle
            }
            // Change since the last applied rotation; angle therefore equals the current finger
            // angle.
            val deltaAngle = rotation(event) - currentAngle
            val angle = currentAngle + deltaAngle

            //conditions
            if (isInRotation == false && angleDifference(startAngle.toDouble(), angle.toDouble()) < DELTA_ANGLE) {
                // Still within DELTA_ANGLE of the start: not yet a rotation.
                return false
            }
            // The inner time check applies a rotation at most every DELTA_TIME milliseconds; when
            // skipped, currentAngle stays put so the change carries into the next applied step.
            if (isInRotation || System.currentTimeMillis() - DELTA_TIME > lastTime) {
                if (System.currentTimeMillis() - DELTA_TIME > lastTime) {
                    isInRotation = true
                    lastTime = System.currentTimeMillis()
                    currentAngle = angle

                    //rotate the MapView
                    mapView.rotate(
                        Rotation(
                            mapView.mapRotation.degrees + deltaAngle,
                            0.5f * mapView.width,
                            0.5f * mapView.height
                        )
                    )
                    // Layers are redrawn so they follow the new rotation.
                    mapView.layerManager.redrawLayers()
                }
            }
        }
        return true
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0: (100,100) and
     * (0,0) give 45.
     */
    private fun rotation(event: MotionEvent): Float {
        val deltaX = (event.getX(0) - event.getX(1)).toDouble()
        val deltaY = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(deltaY, deltaX)
        return Math.toDegrees(radians).toFloat()
    }

    /**
     * One fling frame: moves the map by the Scroller's progress since the last frame.
     */
    override fun run() {
        // computeScrollOffset advances the Scroller; the last delta is still applied when moving
        // is false.
        val moving = !flinger.isFinished && flinger.computeScrollOffset()

        var translateX: Double = (flingLastX - flinger.currX).toDouble()
        var translateY: Double = (flingLastY - flinger.currY).toDouble()

        //reverse the translate
        if (translateX != 0.0 || translateY != 0.0) {
            if (!Rotation.noRotation(mapView.mapRotation)) {
                val rotation =
                    Rotation(mapView.mapRotation.degrees, 0f, 0f)
                val moveByPoint = rotation.rotate(translateX, translateY)
                translateX = moveByPoint.x
                translateY = moveByPoint.y
            }
        }
        // Same axis conversion as scrolling, then the move.
        mapView.model.mapViewPosition.moveCenter(translateX, translateY)

        // update the current position
        flingLastX = flinger.currX
        flingLastY = flinger.currY

        // keep going while the fling is still moving
        if (moving) {
            // repost this runnable on the handler
            handler.post(this)
        }
    }

    /**
     * Looper.myLooper() is null off a looper thread, so !! requires construction on one, such as
     * the main thread.
     */
    init {
        val context = mapView.context
        flinger = Scroller(context)

        val looper = Looper.myLooper()
        handler = Handler(looper!!)
    }
}
