/*
 * Shows a dialog with three go-to choices and exposes it as a suspend call through showAsync.
 * showAsync resumes the caller with the chosen GotoType, or cancels the coroutine when the dialog
 * is cancelled. onCreateDialog builds an AlertDialog from a layout and calls onViewCreated itself
 * to attach the button listeners. Each button reports its choice, then dismisses the dialog.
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
import ca.norvatro.gsfmobile.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class GotoChoiceDialogFragment(
  private val onResultListener: (GotoType) -> Unit = {},
  private val onCancelListener: () -> Unit = {},
) : DialogFragment() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Back presses and taps outside the dialog then cancel it, which runs onCancel and the cancel
    // listener.
    isCancelable = true
    // A dialog restored after the activity was recreated has lost its caller, so it closes.
    if (savedInstanceState != null) dismiss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext(), theme)

    val view = requireActivity().layoutInflater.inflate(R.layout.dialog_goto, null, false)
    builder.setView(view)

    val dialog = builder.create()

    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setCanceledOnTouchOutside(true)

    dialog.show()

    // The framework does not call onViewCreated for this view, because the view belongs to the
    // AlertDialog and not to onCreateView, so it is called directly here to wire the buttons.
    onViewCreated(view, null)

    return dialog
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val waypointButton: Button = view.findViewById(R.id.btn_waypoint)
    waypointButton.setOnClickListener {
      onResultListener(GotoType.CHOOSE_WAYPOINT)
      dismiss()
    }

    val coordinateButton: Button = view.findViewById(R.id.btn_coordinate)
    coordinateButton.setOnClickListener {
      onResultListener(GotoType.COORDINATE)
      dismiss()
    }

    val mapButton: Button = view.findViewById(R.id.btn_map)
    mapButton.setOnClickListener {
      onResultListener(GotoType.MAP)
      dismiss()
    }
  }

  // Runs only when the dialog is cancelled; a button followed by dismiss() does not come through
  // here, so the caller hears exactly one outcome.
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    onCancelListener()
  }

  // One value per button in the layout.
  enum class GotoType {
    CHOOSE_WAYPOINT,
    COORDINATE,
    MAP,
  }

  companion object {
    suspend fun showAsync(activity: AppCompatActivity): GotoType {
      // A button resumes the coroutine with its value, while cancel() makes the awaiting caller
      // throw a CancellationException.
      return suspendCancellableCoroutine { cancelCallback ->
        val fm = activity.supportFragmentManager.beginTransaction()

        val dialogFragment: DialogFragment =
          GotoChoiceDialogFragment(
            onResultListener = { result -> cancelCallback.resume(result) },
            onCancelListener = {
              cancelCallback.cancel()
            },
          )
        dialogFragment.show(fm, "")
      }
    }
  }
}
