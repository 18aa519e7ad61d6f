/*
 * Shows a dialog in which the user types a coordinate, and returns it through the suspend call
 * showAsync. showAsync resumes with the GsfMapView.Coordinate that was entered, or cancels the
 * coroutine when the user backs out. onCreateDialog builds an AlertDialog from a layout and calls
 * onViewCreated itself to wire the confirm and cancel buttons. The confirm button returns a value
 * only when CoordinatesInputView validates and yields a coordinate.
 */
package ca.norvatro.gsfmobile.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.ui.custom.CoordinatesInputView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class GotoCoordinateDialogFragment(
    private val onResultListener: (GsfMapView.Coordinate) -> Unit = {},
    private val onCancelListener: () -> Unit = {}
) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and taps outside the dialog then cancel it, which runs onCancel and the
        // cancel listener.
        isCancelable = true
        // A dialog restored after the activity was recreated has lost its caller, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_goto_coordinate, null, false)
        builder.setView(view)

        val dialog = builder.create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()

        // The framework does not call onViewCreated for this view, because the view belongs to the
        // AlertDialog and not to onCreateView, so it is called directly to attach the listeners.
        onViewCreated(view, null)

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val input: CoordinatesInputView = view.findViewById(R.id.coordinates_input)

        // Both buttons are looked up as nullable, so a layout without one of these ids just leaves
        // that button unwired.
        val confirmButton: Button? = view.findViewById(R.id.btn_confirm)
        confirmButton?.apply {
            setOnClickListener {
                // When validation fails or no coordinate comes back, the handler returns and the
                // dialog stays open for the user to correct the input.
                if (!input.validate()) return@setOnClickListener
                val coordinates = input.getCoordinates() ?: return@setOnClickListener
                onResultListener(coordinates)
                dismiss()
            }
        }

        val cancelButton: Button? = view.findViewById(R.id.btn_cancel)
        cancelButton?.apply {
            setOnClickListener {
                // dismiss() does not run onCancel, so this button calls the cancel listener itself
                // to release the waiting coroutine.
                onCancelListener()
                dismiss()
            }
        }
    }

    // Covers the back press and the outside tap, which are the cancel paths that involve no
    // button.
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener()
    }

    companion object {
        suspend fun showAsync(activity: AppCompatActivity): GsfMapView.Coordinate {
            // A confirmed coordinate resumes the coroutine, and any cancel path calls cancel(), so
            // the awaiting caller gets a CancellationException.
            return suspendCancellableCoroutine { cancelCallback ->
                val fm = activity.supportFragmentManager.beginTransaction()

                val dialog: DialogFragment =
                    GotoCoordinateDialogFragment(
                        onResultListener = { result -> cancelCallback.resume(result) },
                        onCancelListener = {
                            cancelCallback.cancel()
                        }
                    )
                dialog.show(fm, "")
            }
        }
    }
}
