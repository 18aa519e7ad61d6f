/*
 * Shows a machine-selection dialog for cloud upload, but only when the device reports a cellular
 * or Wi-Fi network; otherwise it shows a long toast saying a network connection is needed. All the
 * work runs from the constructor. It reads the active network's capabilities and tests them. On
 * success it inflates the dialog layout, binds the spinner and buttons, fills the spinner and
 * shows the dialog; on failure it builds and shows only the toast. The dialog and its views are
 * set only on the network path, so displayOverlay, closeOverlay and setViewActions rely on that
 * branch having run.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.Cloud

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.SpinnerAdapter
import ca.norvatro.gsfmobile.dataClass.File2SendCloud
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler

class ViewCloudUploadHandler(context: Context, files2Ftp: ArrayList<File2SendCloud>,
                             machineList: ArrayList<File2SendCloud>):
    AppCompatActivity(), ViewActions {
    /**
     * Capabilities of the active network, read once at construction; null when the connectivity
     * service reports none.
     */
    private var _networkCapabilities: NetworkCapabilities? = null
    override lateinit var view: View
    private lateinit var selectMachineFilter: Spinner
    private lateinit var confirmBtn: Button
    private lateinit var cancelBtn: Button

    private lateinit var toastNoInternetMessage: Toast
    private lateinit var dialog: androidx.appcompat.app.AlertDialog

    init {
        initializeNetworkCapabilities(context)
        val userNetworkWorking: Boolean = isUserNetworkWorking()
        if (userNetworkWorking) {
            intializeAllViewElements(context, files2Ftp, machineList)
            setViewActions(view)
            displayOverlay()
        } else {
            intializeAllToasts(context)
            displayToastMessage(toastNoInternetMessage)
        }
    }

    override fun displayOverlay() {
        dialog.show()
    }

    override fun closeOverlay() {
        dialog.dismiss()
    }

    /**
     * The view argument is not read; the listeners attach to the buttons already found in the
     * inflated layout.
     */
    override fun setViewActions(view: View?) {
        setButtonActions()
    }


    private fun displayToastMessage(toast: Toast) {
        toast.show()
    }

    private fun createToastMessage(ctx: Context, messageToast: String): Toast {
        return Toast.makeText(ctx, messageToast, Toast.LENGTH_LONG)
    }

    private fun intializeAllViewElements(ctx: Context, files2Ftp: ArrayList<File2SendCloud>,
                                         machineList: ArrayList<File2SendCloud>) {
        // Order matters: the layout must be inflated before its children can be looked up, and the
        // spinner must be bound before populateSpinner sets its adapter.
        initializeView(ctx)
        intializeComponents()
        populateSpinner(FilesHandler.getMachinesFile(files2Ftp, machineList, ctx), ctx)
        intializeAllToasts(ctx)
    }

    private fun populateSpinner(list2Show: List<File2SendCloud>, ctx: Context) {
        val adapter = SpinnerAdapter(ctx, list2Show)
        selectMachineFilter.adapter = adapter
    }

    private fun setButtonActions() {
        // Both buttons only dismiss the dialog here.
        this.confirmBtn.setOnClickListener{
            closeOverlay()
        }
        this.cancelBtn.setOnClickListener {
            closeOverlay()
        }
    }

    private fun intializeAllToasts(ctx: Context) {
        val noNetworkMessage = ctx.getString(ca.norvatro.gsfmobile.R.string.need_network_connection)
        toastNoInternetMessage = createToastMessage(ctx, noNetworkMessage)
    }

    private fun intializeComponents() {
        selectMachineFilter = view.findViewById(R.id.spinner_send_machine)
        confirmBtn = view.findViewById(R.id.btn_send)
        cancelBtn = view.findViewById(R.id.btn_cancel)
    }

    private fun initializeView(ctx: Context){
        val builder = androidx.appcompat.app.AlertDialog.Builder(ctx)
        view = View.inflate(ctx, R.layout.dialog_select_machine, null)
        builder.setView(view)
        dialog = builder.create()
        // A transparent window background leaves only the inflated layout's own drawing visible
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun initializeNetworkCapabilities(ctx: Context) {
        // This object is never attached as a running activity, so services come from the given context
        val connectivityManager: ConnectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val networkCapabilities = connectivityManager.getNetworkCapabilities(
            connectivityManager.activeNetwork
        )
        this._networkCapabilities = networkCapabilities
    }

    private fun isUserNetworkWorking(): Boolean {
        var response = false
        val capabilities = _networkCapabilities
        // Only cellular or Wi-Fi transports count, so an active network on any other transport,
        // such as Ethernet alone, yields false, as do null capabilities.
        if (capabilities != null &&
            (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
            response = true
        }
        return response
    }
}
