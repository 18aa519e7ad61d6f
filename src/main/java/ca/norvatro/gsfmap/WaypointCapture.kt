/*
 * Map state for placing a waypoint at the map's center. While it is active, a target marker is
 * visible. Its floating button captures the center coordinates and passes the result to the
 * listener set through setWaypointCapturedListener. Cancelling and capturing both return the map
 * view to its default state.
 */
package ca.norvatro.gsfmap

import android.view.View
import android.widget.Button
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureResult
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class WaypointCapture(gsfMapView: GsfMapView) : MapState(gsfMapView) {
    override val _bottomAppBar: BottomAppBar = gsfMapView.findViewById(R.id.app_bar_waypoint);
    private var _onWaypointCapturedListener: ((CaptureResult) -> Unit)? = null;

    init {
        gsfMapView.findViewById<Button>(R.id.btn_cancel_waypoint).setOnClickListener {
            gsfMapView.setDefaultMapState();
        };

        val addWaypointFromCenterButton = gsfMapView.findViewById<FloatingActionButton>(R.id.btn_add_waypoint_from_center);

        addWaypointFromCenterButton.hide();
        addWaypointFromCenterButton.setOnClickListener {
            // If no listener has been set, a tap does nothing and the state is not left, because
            // the capture call never runs.
            _onWaypointCapturedListener?.let {
                it(captureWaypointUsingMapCenter());
            }
        };
    }

    override fun start() {
        super.start();

        gsfMapView.findViewById<View>(R.id.imageview_target_waypoint).visibility = View.VISIBLE;
    }

    override fun stop() {
        super.stop();

        gsfMapView.findViewById<View>(R.id.imageview_target_waypoint).visibility = View.INVISIBLE;
    }

    fun setWaypointCapturedListener(onWaypointCapturedListener: (CaptureResult) -> Unit) {
        _onWaypointCapturedListener = onWaypointCapturedListener
    }

    private fun captureWaypointUsingMapCenter(): CaptureResult {
        try {
            val center = gsfMapView.center;

            return Capture.captureWaypoint(center.latitude, center.longitude)
        } finally {
            gsfMapView.setDefaultMapState();
        }
    }
}
