/*
 * Shows the progress of a Wi-Fi Direct handshake run by SupervisorApproachingConnectionManager,
 * which onCreate starts in the lifecycle scope and which reports back through the Listener
 * methods. Status callbacks change the status text, and on acknowledgement the spinner is swapped
 * for an image, while errors hide everything but the error text. For device discovery,
 * onDeviceListAvailable stores the list and opens a picker dialog backed by an adapter that starts
 * empty. onDeviceListRefresh then fills that adapter from the stored list, so it depends on
 * onDeviceListAvailable having run first. Picking an entry passes the device back to the manager,
 * and cancelling the picker closes the activity.
 */
package ca.norvatro.gsfmobile.ui

import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.transfer.supervisorApproaching.SupervisorApproachingConnectionManager
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupervisorApproachingGsfLogActivity : AppCompatActivity(),
    SupervisorApproachingConnectionManager.Listener {

    private lateinit var _connectionJob: Job
    private lateinit var _txtStatus: TextView
    private lateinit var _txtError: TextView
    private lateinit var _circularProgress: CircularProgressIndicator
    private lateinit var _imgAcknowledge: ImageView
    private var _devicesList: List<WifiP2pDevice>? = null
    private var _devicesAdapter: ArrayAdapter<WifiP2pDeviceWrapper>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.supervisor_approaching)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_supervisor_approaching)

        _txtStatus = findViewById(R.id.txt_status)
        _txtError = findViewById(R.id.txt_error)
        _circularProgress = findViewById(R.id.circular_progress)
        _imgAcknowledge = findViewById(R.id.image_view_acknowledged)

        val connectionManager = SupervisorApproachingConnectionManager(this, this)
        // The Job is kept so onDestroy can cancel the connection work.
        _connectionJob = lifecycleScope.launch {
            connectionManager.start()
        }
    }

    override fun onStatusChanged(status: SupervisorApproachingConnectionManager.Status) {
        // Callbacks may come from a background thread, so view updates are moved onto the main
        // dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            when (status) {
                SupervisorApproachingConnectionManager.Status.SEARCHING_DEVICES ->
                    _txtStatus.text = getString(R.string.searching_devices)
                SupervisorApproachingConnectionManager.Status.CONNECTING_TO_DEVICE ->
                    _txtStatus.text = getString(R.string.connecting_to_device)
                SupervisorApproachingConnectionManager.Status.CONNECTED_TO_DEVICE ->
                    _txtStatus.text = getString(R.string.connection_established_waiting_for_acknowledge)
                SupervisorApproachingConnectionManager.Status.ACKNOWLEDGE_RECEIVED -> {
                    _txtStatus.text = getString(R.string.acknowledge_received)
                    _circularProgress.visibility = View.GONE
                    _imgAcknowledge.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDeviceListAvailable(
        devices: List<WifiP2pDevice>,
        onDeviceSelected: (WifiP2pDevice) -> Unit
    ) {
        // Only stored here; the dialog's list stays empty until onDeviceListRefresh copies this
        // list into the returned adapter.
        _devicesList = devices
        _devicesAdapter = createDeviceDialog(onDeviceSelected)
    }

    private fun createDeviceDialog(
        onDeviceSelected: (WifiP2pDevice) -> Unit
    ): ArrayAdapter<WifiP2pDeviceWrapper> {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.searching_devices))
        val adapter = ArrayAdapter<WifiP2pDeviceWrapper>(this,
            android.R.layout.simple_list_item_1
        )
        // The clicked position is mapped back to its wrapper, and the wrapped device is handed to
        // the manager's callback.
        builder.setAdapter(adapter) { _, position ->
            onDeviceSelected(adapter.getItem(position)!!.wifiP2pDevice)
        }
        // Dismissing the picker without a choice leaves nothing to connect to, so the activity
        // finishes.
        builder.setOnCancelListener { finish() }
        builder.show()
        return adapter
    }

    override fun onDeviceListRefresh() {
        // Both non-null assertions need an earlier onDeviceListAvailable call, otherwise this
        // throws NullPointerException.
        _devicesAdapter!!.clear()
        // Devices whose name starts with "GSFLOG" are listed first
        val wrappedList = _devicesList!!
            .toList()
            .filter { it.deviceName != null }
            .sortedBy { !it.deviceName.startsWith("GSFLOG", true) }
            .map { WifiP2pDeviceWrapper(it) }
        // sortedBy orders a false key before true and is stable, so "gsflog-2" (case ignored)
        // comes before "Phone", while devices within each group keep their original order.
        _devicesAdapter!!.addAll(wrappedList)
        _devicesAdapter!!.notifyDataSetChanged()
    }

    override fun onError(exception: Exception) {
        // The exception is logged immediately, on the calling thread, and only the view changes
        // wait for the main thread.
        ExceptionManager.logException(exception)
        lifecycleScope.launch(Dispatchers.Main) {
            _txtStatus.visibility = View.GONE
            _imgAcknowledge.visibility = View.GONE
            _circularProgress.visibility = View.GONE
            _txtError.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _connectionJob.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The action-bar up arrow behaves like the back button.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * ArrayAdapter with simple_list_item_1 displays each item's toString(), so this wrapper makes
     * the device name the visible label. Null names are filtered out before wrapping.
     */
    private class WifiP2pDeviceWrapper(val wifiP2pDevice: WifiP2pDevice) {

        override fun toString(): String = wifiP2pDevice.deviceName
    }
}
