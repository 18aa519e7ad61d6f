/*
 * Drives a screen of buttons that each start another activity or open a dialog. The receive and
 * send buttons open selection overlays, and those handlers call back into this class through
 * IReceiveActions and ISendActions. The callbacks then start the matching activity, the cloud
 * download view, or the cloud transfer. The transfer path checks for a cellular or Wi-Fi
 * connection and fills a machine spinner from FilesHandler. It then hands the chosen machine's
 * name and the shared file list to FtpTransferHandler.
 */
package ca.norvatro.gsfmobile

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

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
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.transfer.Windows.WindowsTransferReceiveActivity
import ca.norvatro.gsfmobile.ui.ListActivity
import ca.norvatro.gsfmobile.ui.LiteSettingsActivity
import ca.norvatro.gsfmobile.ui.LiteWeekResultActivity
import ca.norvatro.gsfmobile.ui.ReceiveData
import ca.norvatro.gsfmobile.ui.SendData
import ca.norvatro.gsfmobile.ui.SupervisorApproachingDialogFragment
import ca.norvatro.gsfmobile.ui.WifiDirectActivity

import com.google.android.material.button.MaterialButton

import java.io.Serializable

import kotlinx.coroutines.launch

class LiteActivity : AppCompatActivity(), IReceiveActions, ISendActions {

	private lateinit var _btnAndroidReceive: MaterialButton
	private lateinit var _btnAndroidSend: MaterialButton
	private lateinit var _btnStats: MaterialButton
	private lateinit var _btnSettings: Button
	/**
	 * Each overlay handler is built on first use and kept, so later clicks reuse the same
	 * instance.
	 */
	private var viewSelectReceive: ViewActions? = null
	private var viewSelectSend: ViewActions? = null

	/**
	 * Both lists are passed to FilesHandler.getMachinesFile on every cloud sync, and the same
	 * _files2ftp instance is later given to FtpTransferHandler.
	 */
	private var machineList: ArrayList<File2SendCloud> = ArrayList()
	private var _files2ftp: ArrayList<File2SendCloud> = ArrayList()
	/**
	 * Assigned only inside cloudSync, so it is set only after a machine dialog has been built.
	 */
	private lateinit var selectMachine: Spinner

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_lite)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		//Singleton Settings
		AppSettings.initialize(applicationContext)

		//receive btn
		_btnAndroidReceive = findViewById(R.id.btn_android_reception)
		_btnAndroidReceive.setOnClickListener {
			// The activity passes itself both as the context and as the callback target for the
			// chosen action.
			displayReceiveDialogSelections(this, this)
		}

		//sent btn
		_btnAndroidSend = findViewById(R.id.btn_android_sent)
		_btnAndroidSend.setOnClickListener {
			displaySendDialogSelections(this, this)
		}

		//stats btn
		_btnStats = findViewById(R.id.btn_week_stats)
		_btnStats.setOnClickListener {
			recapStats()
		}

		//settings btn
		_btnSettings = findViewById(R.id.btn_settings)
		_btnSettings.setOnClickListener {
			openSettings()
		}

		// Supervisor approaching button
		findViewById<android.widget.Button>(R.id.btn_send_supervisor_approaching)
			.setOnClickListener {
				ca.norvatro.gsfmobile.ui.SupervisorApproachingDialogFragment.show(this)
			}

		// FTP transfer, lists and GSFNav receive buttons
		findViewById<Button>(R.id.btn_ftp_transfer).setOnClickListener { cloudSync() }
		findViewById<Button>(R.id.btn_list_manager).setOnClickListener {
			startActivity(Intent(this, ListActivity::class.java))
		}
		// Opens the same screen as the receive dialog's Windows option.
		findViewById<Button>(R.id.btn_receive_gsfnav).setOnClickListener { dataReceiveWindows() }

	}

	/**
	 * The first call only constructs the handler and does not call displayOverlay; later calls
	 * show the stored handler's overlay again.
	 */
	private fun displayReceiveDialogSelections(context: Context,iReceiveAction: IReceiveActions) {
		if (viewSelectReceive == null)
			viewSelectReceive = ViewSelectReceiveHandler(context, iReceiveAction)
		else
			viewSelectReceive!!.displayOverlay()
	}

	private fun displaySendDialogSelections(context: Context,iSendAction: ISendActions) {
		if (viewSelectSend == null)
			viewSelectSend = ViewSelectSendHandler(context, iSendAction)
		else
			viewSelectSend!!.displayOverlay()
	}

	override fun dataReceiveGsfLog() {
		val gsfLog = Intent(this, ReceiveData::class.java)
		startActivity(gsfLog)
	}

	override fun dataReceiveGsfMobile() {
		val gsfMobile = Intent(this, WifiDirectActivity::class.java)
		startActivity(gsfMobile)
	}

	override fun dataReceiveCloud() {
		// The activity serves as both the context and the receive callback for the download view.
		ViewCloudDownloadHandler(this, this).callCloudDownloadViewBuilder(this)
	}

	override fun dataReceiveWindows() {
		val windows = Intent(this, WindowsTransferReceiveActivity::class.java)
		startActivity(windows)
	}

	override fun dataSendToGsfLog() {
		val intent = Intent(this, SendData::class.java)
		startActivity(intent)
	}

	override fun dataSendToGsfNavWindows() {
		val intent = Intent(this, SendData::class.java)
		// Opens the same SendData screen as dataSendToGsfLog, but adds a one-element extension
		// list and a true sendToGsfNav flag. The Serializable cast selects the putExtra overload
		// that takes a Serializable.
		intent.putExtra("extensions", arrayListOf("geogsf") as Serializable)
		intent.putExtra("sendToGsfNav", true)

		startActivity(intent)
	}

	override fun dataSendToCloud() {
		// cloudSync does not suspend. lifecycleScope runs it on the main dispatcher, so building
		// the dialog stays on the UI thread.
		lifecycleScope.launch {
			cloudSync()
		}
	}

	private fun recapStats() {
		val recap = Intent(this, LiteWeekResultActivity::class.java)
		startActivity(recap)
	}

	private fun cloudSync() {
		val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val network = connectivityManager.activeNetwork
		val capabilities = connectivityManager.getNetworkCapabilities(network)

		// Only cellular or Wi-Fi transports pass. With no active network the capabilities are null
		// and the toast is shown, and an Ethernet-only network also gets the toast.
		if (capabilities != null &&
			(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
				|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
		) {
			val context: Context = this

			val builder = AlertDialog.Builder(context)
			val dialogView = View.inflate(context, R.layout.dialog_select_machine, null)

			builder.setView(dialogView)
			val dialog: AlertDialog = builder.create()

			// A fully transparent window background lets the inflated layout supply its own look.
			dialog.window?.setBackgroundDrawable(ColorDrawable(0x00000000))

			selectMachine = dialogView.findViewById(R.id.spinner_send_machine)
			// The spinner shows whatever list getMachinesFile returns, built from the two field
			// lists.
			populateSpinner(FilesHandler.getMachinesFile(_files2ftp, machineList, context))

			// Send the files to the selected machine
			val btnSend = dialogView.findViewById<Button>(R.id.btn_send)

			btnSend.setOnClickListener {
				// The dialog closes first. If nothing is selected, or the item is not a
				// File2SendCloud, the click ends without a transfer.
				dialog.dismiss()
				val targetMachine = selectMachine.selectedItem as? File2SendCloud ?: return@setOnClickListener
				// Only the machine name goes from the selection; the files come from the
				// _files2ftp field.
				FtpTransferHandler(_files2ftp).ftpTransfer(targetMachine.machineName, this@LiteActivity)
			}

			dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
			dialog.show()

		} else {
			Toast.makeText(this, getString(R.string.need_network_connection), Toast.LENGTH_LONG).show()
		}
	}

	private fun openSettings() {
		val liteSettings = Intent(this, LiteSettingsActivity::class.java)
		startActivity(liteSettings)
	}

	/**
	 * Each call creates a new adapter and replaces the spinner's previous one.
	 */
	private fun populateSpinner(list2Show: List<File2SendCloud>) {
		val machineAdapter = SpinnerAdapter(this, list2Show)
		selectMachine.adapter = machineAdapter
	}

}
