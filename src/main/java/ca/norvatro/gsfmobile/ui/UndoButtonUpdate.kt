/*
 * Enables the undo-capture button only while Capture reports an undo is possible.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmap.capture.Capture

class UndoButtonUpdate(private val fragment: MapFragment) {
    fun update() {
        fragment.btnUndoCapture.isEnabled = Capture.canUndo
    }
}
