package ca.norvatro.gsfmobile.ui

import android.view.View

class CaptureStatusUpdate(private val isCapturing: Boolean, private val fragment: MapFragment) {
    fun update() {
        if (isCapturing) {
            // The info panel follows isCapturing alone, so it stays visible even while the view is
            // locked.
            fragment.layoutCaptureInfo.visibility = View.VISIBLE
        } else {
            fragment.layoutCaptureInfo.visibility = View.GONE
        }

        // Capture controls are only shown while capturing and the view is not locked
        if (isCapturing && !fragment.viewLockedStateHandler.viewIsLocked()) {
            fragment.layoutCapture.visibility = View.VISIBLE
        } else {
            fragment.layoutCapture.visibility = View.GONE
        }
    }
}
