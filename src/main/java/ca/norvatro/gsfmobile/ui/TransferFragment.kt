/*
 * Hosts the transfer screen's buttons and implements IReceiveActions and ISendActions, so the
 * receive and send overlay handlers call back into it to start the chosen activity or flow. Each
 * overlay handler is created on the first tap with this fragment as its target and is reused on
 * later taps through displayOverlay. The supervisor button opens
 * SupervisorApproachingDialogFragment. The cloud send path first checks for a cellular or Wi-Fi
 * network. It then shows a dialog whose spinner is filled from FilesHandler.getMachinesFile and
 * hands the chosen machine's name and _files2ftp to FtpTransferHandler.
 */
package ca.norvatro.gsfmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.SpinnerAdapter
import ca.norvatro.gsfmobile.dataClass.File2SendCloud
import ca.norvatro.gsfmobile.handler.Dialogs.Cloud.ViewCloudDownloadHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.Interface.IReceiveActions
import ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.ViewSelectReceiveHandler
import ca.norvatro.gsfmobile.handler.Dialogs.SendDialog.Interface.ISendActions
import ca.norvatro.gsfmobile.handler.Dialogs.SendDialog.ViewSelectSendHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.handler.FtpActions.Upload.FtpTransferHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.transfer.Windows.WindowsTransferReceiveActivity
import com.google.android.material.button.MaterialButton

class TransferFragment : Fragment(), IReceiveActions, ISendActions {

    /**
     * Both overlay holders stay null until their button is first tapped.
     */
    private var viewSelectReceive: ViewActions? = null
    private var viewSelectSend: ViewActions? = null
    private var btnSendSupervisorApproaching: MaterialButton? = null

    /**
     * Both lists are fields, so the same instances are passed to getMachinesFile on every cloud
     * upload and live as long as the fragment.
     */
    private val machineList = ArrayList<File2SendCloud>()
    private val _files2ftp = ArrayList<File2SendCloud>()
    /**
     * This is only assigned inside cloudUpload, so populateSpinner would throw
     * UninitializedPropertyAccessException if it were called before the first upload dialog.
     */
    private lateinit var selectMachine: Spinner

    @SuppressLint("CutPasteId", "CutPasteId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_transfer, container, false)

        view.findViewById<Button>(R.id.btn_receive).setOnClickListener {
            displayReceiveDialogSelections(requireContext(), this)
        }

        view.findViewById<Button>(R.id.btn_send).setOnClickListener {
            displaySendDialogSelections(requireContext(), this)
        }

        view.findViewById<Button>(R.id.btn_send_supervisor_approaching).setOnClickListener {
            // The cast assumes the hosting activity is an AppCompatActivity and throws
            // ClassCastException otherwise.
            SupervisorApproachingDialogFragment.show(requireActivity() as AppCompatActivity)
        }

        return view;
    }

    private fun displayReceiveDialogSelections(context: Context, receiveFragment: TransferFragment) {
        // creating the overlay view if not created yet
        if (viewSelectReceive == null) {
            // On the first tap only the constructor runs, and displayOverlay is called only on
            // later taps.
            viewSelectReceive = ViewSelectReceiveHandler(context, receiveFragment)
        } else {
            viewSelectReceive!!.displayOverlay()
        }
    }

    private fun displaySendDialogSelections(context: Context, fragment: TransferFragment) {
        // creating the overlay view if not created yet
        if (viewSelectSend == null) {
            viewSelectSend = ViewSelectSendHandler(context, fragment)
        } else {
            viewSelectSend!!.displayOverlay()
        }
    }

    // IReceiveActions methods implementation
    override fun dataReceiveGsfLog() {
        val intent = Intent(requireContext(), ReceiveData::class.java)
        startActivity(intent)
    }

    override fun dataReceiveGsfMobile() {
        val intent = Intent(requireContext(), WifiDirectActivity::class.java)
        startActivity(intent)
    }

    override fun dataReceiveCloud() {
        ViewCloudDownloadHandler(this, requireContext()).callCloudDownloadViewBuilder(
            requireContext()
        )
    }

    override fun dataReceiveWindows() {
        this.startActivity(Intent(requireContext(), WindowsTransferReceiveActivity::class.java))
    }

    // ISendActions methods implementation
    override fun dataSendToGsfNavWindows() {
        val intent = Intent(requireContext(), SendData::class.java)
        // The GSF Nav path sends a one-entry extensions list ("geogsf") plus the sendToGsfNav
        // flag, while dataSendToGsfLog opens SendData with no extras.
        intent.putExtra("extensions", arrayListOf("geogsf"))
        intent.putExtra("sendToGsfNav", true);
        startActivity(intent)
    }

    override fun dataSendToGsfLog() {
        val intent = Intent(requireContext(), SendData::class.java)
        startActivity(intent)
    }

    override fun dataSendToCloud() {
        cloudUpload()
    }

    private fun cloudUpload() {
        // If there's no available connection to send from,
        // avoid opening the dialog box at all.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(activeNetwork)

        // Only cellular or Wi-Fi transport counts. For example, no active network (caps is null)
        // or an Ethernet-only link shows the toast and stops before any dialog is built.
        val networkOK = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        if (!networkOK) {
            Toast.makeText(requireContext(), getString(R.string.need_network_connection), Toast.LENGTH_LONG).show()
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val dialogueLayout = View.inflate(context, R.layout.dialog_select_machine, null)
        builder.setView(dialogueLayout)

        val alertDialog = builder.create()
        // Makes the dialog window's own background transparent, so only the inflated layout is
        // drawn.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        selectMachine = dialogueLayout.findViewById(R.id.spinner_send_machine)
        // This must run after selectMachine is assigned on the line above, because populateSpinner
        // sets that spinner's adapter.
        populateSpinner(FilesHandler.getMachinesFile(_files2ftp, machineList, requireContext()))

        dialogueLayout.findViewById<Button>(R.id.btn_send).setOnClickListener {
            // The dialog is dismissed first, so it also closes when no machine is selected and the
            // upload is skipped.
            alertDialog.dismiss()

            // The handler receives _files2ftp as it stands at the moment of the tap.
            val ftpTransferHandler = FtpTransferHandler(_files2ftp)
            // The safe cast returns early if nothing is selected or the item is not a
            // File2SendCloud, and no upload is started.
            val machine = selectMachine.selectedItem as? File2SendCloud ?: return@setOnClickListener
            ftpTransferHandler.ftpTransfer(machine.machineName, requireContext())
        }

        dialogueLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun populateSpinner(list2Show: List<File2SendCloud>) {
        // A new adapter replaces any previous one on every call.
        val spinnerAdapter = SpinnerAdapter(requireContext(), list2Show)
        selectMachine.adapter = spinnerAdapter
    }
}
