/*
 * Keeps the "more" button and the main legend list in step with the cancel-modifying-capture
 * button as layouts happen. A shared IntRef holds the last seen visibility of the cancel button,
 * so work runs only when that visibility changes. While the cancel button is shown, "more" is
 * disabled and grey. When it becomes GONE, "more" is re-enabled in green and this listener
 * unregisters itself.
 */
package ca.norvatro.gsfmobile.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import ca.norvatro.gsfmobile.R
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class CancelButtonLayoutListener(private val btnCancelModifyingCapture: MaterialButton,
                                 private var visibilityOfBtnCancelModifyingCapture: Ref.IntRef,
                                 private val fragment: MapFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Repeated layout passes with an unchanged visibility do nothing; the IntRef is how this
        // is known.
        if (btnCancelModifyingCapture.visibility != visibilityOfBtnCancelModifyingCapture.element) {
            if (btnCancelModifyingCapture.visibility == View.GONE) {
                fragment.manageMainLegendList()
                fragment.btnMore.isEnabled = true
                fragment.btnMore.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.green_gsf))
                // Cancel button hidden again: stop watching layout changes
                btnCancelModifyingCapture.viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                fragment.manageMainLegendList()
                // Recording the new visibility here stops later layout passes from repeating this
                // branch. The caller also sees the value through the shared IntRef.
                visibilityOfBtnCancelModifyingCapture.element = btnCancelModifyingCapture.visibility
                fragment.btnMore.isEnabled = false
                fragment.btnMore.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.dark_grey))
            }
        }
    }

}
