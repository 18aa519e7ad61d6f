/*
 * Builds and immediately shows an alert dialog with a transparent background that offers three
 * send destinations plus cancel, and forwards the chosen destination to an ISendActions receiver.
 * Construction inflates the layout, looks up the buttons, wires their listeners and then shows the
 * dialog. That order matters because the listeners and the visibility check need the buttons to be
 * found first. Every button dismisses the dialog before calling its callback.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.SendDialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.appcompat.app.AlertDialog

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Dialogs.SendDialog.Interface.ISendActions
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.settings.AppSettings

import com.google.android.material.button.MaterialButton

class ViewSelectSendHandler(context: Context, activity: ISendActions) :
    ViewActions {

    private var mainActivity: ISendActions = activity
    override var view: View? = null
    private var receiveSelectionLayout: Int = R.layout.dialog_select_send

    // Buttons
    private var sendGsfLogBtn: MaterialButton? = null
    private var cloudBtn: MaterialButton? = null
    private var sendGsfNavWindowsBtn: MaterialButton? = null
    private var cancelBtn: MaterialButton? = null

    private var dialogReceive: AlertDialog? = null

    /**
     * Runs on construction, so creating an instance is enough to display the dialog.
     */
    init {
        setupView(context)
        // setupView on the line above assigns view, so the non-null assertion relies on that call
        // coming first.
        setupButtons(view!!)
        setViewActions(view)
        displayOverlay()
    }

    override fun displayOverlay() {
        manageWindowOpening()

        dialogReceive?.show()
    }

    override fun closeOverlay() {
        dialogReceive?.dismiss()
    }

    override fun setViewActions(view: View?) {
        setButtonActions()
    }


    /**
     * Runs on every display, so a portal user set or cleared between showings toggles the cloud
     * button.
     */
    private fun manageWindowOpening() {
        // The cloud button is only shown when a portal user is set
        if (AppSettings.instance.portalUser != "") {
            if (cloudBtn != null && cloudBtn!!.visibility == View.GONE) {
                cloudBtn?.visibility = View.VISIBLE
            }
        } else {
            cloudBtn?.visibility = View.GONE
        }
    }

    private fun setButtonActions() {
        sendGsfLogBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataSendToGsfLog()
        }

        cloudBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataSendToCloud()
        }

        sendGsfNavWindowsBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataSendToGsfNavWindows()
        }

        cancelBtn?.setOnClickListener {
            closeOverlay()
        }
    }

    private fun setupView(ctx: Context) {
        val builder = AlertDialog.Builder(ctx)

        view = View.inflate(ctx, receiveSelectionLayout, null)

        builder.setView(view)

        dialogReceive = builder.create()
        // Making the background transparent
        dialogReceive?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * findViewById returns null when an id is missing from the layout, and the safe calls
     * elsewhere then skip that button.
     */
    private fun setupButtons(view: View) {
        sendGsfLogBtn = view.findViewById(R.id.send_gsflog_btn)
        sendGsfNavWindowsBtn = view.findViewById(R.id.send_gsfnav_windows_btn)
        cloudBtn = view.findViewById(R.id.send_cloud_btn)
        cancelBtn = view.findViewById(R.id.btn_cancel)
    }
}
