/*
 * Shows a cancellable dialog holding a compass view and a heading text, both fed by one Compass
 * instance. onCreateDialog inflates the layout, shows the dialog and then calls onViewCreated with
 * that view. onViewCreated creates the Compass and registers the view and this fragment as
 * listeners. onDestroyView undoes this by removing both listeners and stopping the sensor, so
 * setup and teardown must stay paired.
 */
package ca.norvatro.gsfmobile.ui

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import ca.norvatro.gsfmobile.R

class CompassDialogFragment : DialogFragment(), Compass.CompassListener {

    private lateinit var _compass: Compass
    private lateinit var _compassView: CompassView
    private lateinit var _txtHeading: TextView
    private lateinit var _txtGoto: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press may dismiss the dialog; outside touches are handled separately in
        // onCreateDialog.
        isCancelable = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_compass, null, false)
        builder.setView(view)
        val dialog = builder.create()
        // Make the dialog window background transparent
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touches outside the window do not close it, leaving the close button as the on-screen
        // way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The inflated view is passed straight to onViewCreated, which is where the Compass and
        // the view references are set up.
        onViewCreated(view, null)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new Compass registers its sensor listener immediately, so this relies on onDestroyView
        // calling stop.
        _compass = Compass(requireActivity())
        _compassView = view.findViewById(R.id.compass_view)
        _txtHeading = view.findViewById(R.id.txt_heading)
        _txtGoto = view.findViewById(R.id.txt_goto)
        // Both listeners get each heading: the view redraws while this fragment updates the text.
        _compass.addListener(_compassView)
        _compass.addListener(this)
        view.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _compass.removeListener(_compassView)
        _compass.removeListener(this)
        // Unregisters the sensor callback after both listeners are removed.
        _compass.stop()
    }

    override fun onAzimuthChanged(azimuthInDegrees: Float) {
        // Rounding happens before wrapping, so 359.6 rounds to 360 and is shown as 0.
        val azimuthInDegreesNormalized = (Math.round(azimuthInDegrees) + 360) % 360
        val s = requireContext().getString(R.string.compass_heading, azimuthInDegreesNormalized)
        _txtHeading.text = s
    }

    companion object {

        /**
         * Creates a fresh dialog on each call and shows it through a new fragment transaction.
         */
        fun show(activity: AppCompatActivity) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            val dialog = CompassDialogFragment()
            dialog.show(transaction, "")
        }
    }
}
