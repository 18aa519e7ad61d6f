/*
 * Settings row that opens a dialog asking for a network name and password, then writes them as one
 * line to wifiConfig.wifi in a SendToGSFLOG folder under the export path. The folder is created on
 * every tap, before the dialog appears, so it exists even if the user cancels. OK checks both
 * fields, writes the file, shows a toast and closes the dialog; cancel only closes it.
 */
package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager

import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.nio.file.Paths

class GenerateWifiFile(context: Context, attrs: AttributeSet?): Preference(context, attrs) {
    constructor(context: Context): this(context, null)

    override fun onClick() {
        super.onClick()

        val path = Paths.get(StorageManager.exportPath, "SendToGSFLOG").toString()
        val file = File(path, "wifiConfig.wifi")
        file.parentFile?.mkdirs()

        val builder = AlertDialog.Builder(context)
        val view = View.inflate(context, R.layout.dialog_wifi, null)
        builder.setView(view)

        val dialog = builder.create()

        val okButton = view.findViewById<Button>(R.id.btn_ok)
        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)

        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        okButton.setOnClickListener {
            val txtNetWorkName = dialog.findViewById<TextInputEditText>(R.id.txt_network_name)
            val txtPassword = dialog.findViewById<TextInputEditText>(R.id.txt_network_password)

            val ssid = txtNetWorkName?.text?.toString()
            // If a field is empty, its error label is shown and the dialog stays open. The name is
            // checked first, so when both fields are empty only the name's label appears.
            if (ssid.isNullOrEmpty()) {
                dialog.findViewById<TextView>(R.id.empty_name)?.visibility = View.VISIBLE
                return@setOnClickListener
            }
            val password = txtPassword?.text?.toString()
            if (password.isNullOrEmpty()) {
                dialog.findViewById<TextView>(R.id.empty_password)?.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // For example, the name Camp and the password abc123 give WIFI:S:Camp;T:WPA;P:abc123;
            // and writeText replaces any earlier contents of the file.
            val textToWrite = "WIFI:S:$ssid;T:WPA;P:$password;"
            file.writeText(textToWrite)
            Toast.makeText(
                context,
                context.getString(R.string.wifi_saved),
                Toast.LENGTH_LONG).show()

            dialog.dismiss()
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.generate_wifi_file)
    }
}
