/*
 * Builds a dialog that lets the user pick where to receive data from, and shows it as soon as it
 * is constructed. Construction inflates the layout into an AlertDialog with a transparent window,
 * looks up the buttons in the inflated view, wires their click listeners and then shows the
 * dialog. Each source button dismisses the dialog before calling its matching IReceiveActions
 * method, while cancel only dismisses. The cloud button's visibility is rechecked every time the
 * dialog is shown.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.Interface.IReceiveActions
import ca.norvatro.gsfmobile.handler.Dialogs.ViewActions
import ca.norvatro.gsfmobile.settings.AppSettings
import com.google.android.material.button.MaterialButton

class ViewSelectReceiveHandler(context: Context, private val mainActivity: IReceiveActions) : ViewActions {

    private var dialogReceive: AlertDialog? = null
    override var view: View? = null
    private var receiveSelectionLayout = R.layout.dialog_select_receive

    // Setup Buttons
    private var gsfLogBtn: MaterialButton? = null
    private var gsfMobileBtn: MaterialButton? = null
    private var cloudBtn: MaterialButton? = null
    private var gsfNavBtn: MaterialButton? = null
    private var cancelBtn: MaterialButton? = null

    /**
     * The order matters: setupView must run first so that view is non-null for the !! in
     * setupButtons, and the buttons must be found before listeners can be attached to them.
     */
    init {
        setupView(context)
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

    private fun manageWindowOpening() {
        // The cloud button is only shown when a portal user is set
        if (AppSettings.instance.portalUser != "") {
            // Only a GONE button is switched to VISIBLE, so a button left INVISIBLE keeps that
            // state.
            if (cloudBtn?.visibility == View.GONE)
                cloudBtn?.visibility = View.VISIBLE
        } else {
            cloudBtn?.visibility = View.GONE
        }
    }

    /**
     * Dismissing first means the callback runs with the selection dialog already closed.
     */
    private fun setButtonActions() {
        gsfLogBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataReceiveGsfLog()
        }

        gsfMobileBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataReceiveGsfMobile()
        }
        cloudBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataReceiveCloud()
        }
        gsfNavBtn?.setOnClickListener {
            closeOverlay()
            mainActivity.dataReceiveWindows()
        }
        cancelBtn?.setOnClickListener {
            closeOverlay()
        }
    }

    private fun setupView(ctx: Context) {
        val builder = AlertDialog.Builder(ctx)
        //Get access to the view layout
        view = View.inflate(ctx, receiveSelectionLayout, null)
        builder.setView(view)
        dialogReceive = builder.create()
        // The dialog window gets a transparent background, so only the inflated layout's own
        // drawing is seen.
        dialogReceive?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * findViewById returns null for an id missing from the layout, which leaves that button null
     * so the safe calls skip it.
     */
    private fun setupButtons(view: View) {
        gsfLogBtn = view.findViewById(R.id.gsflog_btn)
        gsfMobileBtn = view.findViewById(R.id.gsf_mobile_btn)
        gsfNavBtn = view.findViewById(R.id.gsfnav_windows_btn)
        cloudBtn = view.findViewById(R.id.receive_cloud_btn)
        cancelBtn = view.findViewById(R.id.btn_cancel)
    }
}
