/*
 * Inflates the receive-from dialog layout with no parent and looks up its title, message, log and
 * mobile button views as properties. setUpWindow is then called from init.
 */
package ca.norvatro.gsfmobile.handler.Dialogs

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import ca.norvatro.gsfmobile.R

/**
 * Holds the views of the dialog asking which device to receive from.
 * */
class ViewShowConfirmationHandler(
    view: View,
    layoutInflater: LayoutInflater
) {
    private val dialogView =
        layoutInflater.inflate(R.layout.dialog_ask_what_device_to_receive_from, null)
    private val titleView = dialogView.findViewById<TextView>(R.id.dialog_title)
    private val messageView = dialogView.findViewById<View>(R.id.dialog_message)
    private val logButton = dialogView.findViewById<Button>(R.id.button_log)
    private val mobileButton = dialogView.findViewById<Button>(R.id.button_mobile)


    private fun setUpWindow() {

    }



    /**
     * Kotlin runs initializers in declaration order, so the views above are already assigned when
     * setUpWindow runs.
     */
    init {
        setUpWindow()
    }

}
