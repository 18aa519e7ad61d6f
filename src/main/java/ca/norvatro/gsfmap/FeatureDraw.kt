/*
 * Runs the draw toolbar on top of MapDraw. It wires the cancel, finish and add-point buttons, and
 * shows the length and segment labels whenever the measures change. When drawing ends, finish
 * turns the collected points into a polyline or polygon capture and resets the map state.
 */
package ca.norvatro.gsfmap

import android.widget.Button
import android.widget.TextView
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureResult
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FeatureDraw(gsfMapView: GsfMapView) : MapDraw(
    gsfMapView,
    gsfMapView.findViewById<BottomAppBar>(R.id.app_bar_draw)
) {
    private var _onPendingFinishListener: (() -> Unit)? = null

    private val _lblDrawLength: TextView = gsfMapView.findViewById(R.id.lbl_draw_length)

    init {
        gsfMapView.findViewById<Button>(R.id.btn_cancel_draw)
            .setOnClickListener { gsfMapView.setDefaultMapState() }
        gsfMapView.findViewById<Button>(R.id.btn_finish_draw)
            .setOnClickListener {
                // The pending listener fires at most once per registration because it is cleared
                // after running; stop also clears it.
                _onPendingFinishListener?.invoke()
                _onPendingFinishListener = null
            }
        val addPointButton = gsfMapView.findViewById<FloatingActionButton>(R.id.btn_draw_add_point)
        // The add-point button is hidden when the toolbar is built, and a click adds a point at
        // the map center.
        addPointButton.hide()
        addPointButton.setOnClickListener { addPointUsingMapCenter() }
    }

    fun setPendingFinishListener(onPendingFinishListener: () -> Unit) {
        _onPendingFinishListener = onPendingFinishListener
    }

    override fun stop() {
        super.stop()
        _onPendingFinishListener = null
    }

    /**
     * Returns null when there are too few points, under 2 for a polyline or under 3 for a polygon,
     * so one point gives no polyline. The finally block resets the map to its default state even
     * on those early returns or when a capture throws.
     */
    fun finish(captureType: Capture.CaptureType): CaptureResult? {
        return try {
            when (captureType) {
                Capture.CaptureType.Polyline -> {
                    if (points.size < 2) return null
                    Capture.capturePolyline(points)
                }
                Capture.CaptureType.Polygon -> {
                    if (points.size < 3) return null
                    Capture.capturePolygon(points)
                }
            }
        } finally {
            gsfMapView.setDefaultMapState()
        }
    }

    override fun onMeasuresChanged() {
        _lblDrawLength.text = getLengthLabel() + " + " + getSegmentLabel()
    }
}
