/*
 * Shows a modal choice between two supervisor-approaching activities, each launched only while
 * Wi-Fi is enabled, plus a cancel button. onCreateDialog inflates the layout into an AlertDialog
 * and then calls onViewCreated on that view by hand to attach the button listeners. Callers open
 * it through the companion show function.
 */
package ca.norvatro.gsfmobile.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import ca.norvatro.gsfmobile.R

class SupervisorApproachingDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Together with setCanceledOnTouchOutside below, this lets the back button or an outside
        // tap close the dialog.
        isCancelable = true;
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_select_supervisor_approaching, null, false)

        builder.setView(view)

        val dialog = builder.create()

        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()

        // The view belongs to the AlertDialog and is not returned from onCreateView, so the button
        // wiring runs through this direct call with a null state.
        onViewCreated(view, null)
        return dialog
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If Wi-Fi is off, the listener returns after the toast and the dialog stays open.
        view.findViewById<Button>(R.id.btn_gsflog).setOnClickListener {
            if(!validateWifiEnabled())
                return@setOnClickListener

            val intent = Intent(requireContext(), SupervisorApproachingGsfLogActivity::class.java)

            startActivity(intent)

            // Dismissed only after the activity has been started, so the dialog does not come back
            // on return.
            dismiss()
        }

        view.findViewById<Button>(R.id.btn_gsfnav).setOnClickListener {
            if(!validateWifiEnabled())
                return@setOnClickListener

            val intent = Intent(requireContext(), SupervisorApproachingGsfNavActivity::class.java)

            startActivity(intent)

            dismiss()
        }

        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
    }


    @Suppress("DEPRECATION")
    private fun validateWifiEnabled(): Boolean {
        // Checks only whether the Wi-Fi radio is enabled, not whether a network is connected. The
        // isWifiEnabled call is deprecated, which is why the warning is suppressed.
        val wifiManager = requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager

        if(!wifiManager.isWifiEnabled) {
            Toast.makeText(requireContext(), getString(R.string.need_network_activated), Toast.LENGTH_LONG).show()

            return false
        }

        return true
    }


    companion object {
        /**
         * Creates a fresh instance on each call and shows it under an empty tag.
         */
        fun show(activity: AppCompatActivity) {
            val fragmentTransaction = activity.supportFragmentManager.beginTransaction()

            SupervisorApproachingDialogFragment().show(fragmentTransaction, "")
        }
    }
}
