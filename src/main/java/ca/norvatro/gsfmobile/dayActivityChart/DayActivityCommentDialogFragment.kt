/*
 * Shows a dialog where the user reads and edits the comment stored in a tracklog database for one
 * day and one machine. getInstance packs the file and machine values into arguments. onCreate
 * unpacks them into the lateinit fields, which must happen before onCreateDialog. The dialog then
 * builds its own view and wires it up in onViewCreated. Each database access opens an instance for
 * the file inside use, which closes it afterwards. Saving on OK and any other dismissal both end
 * by invoking onDismissListener.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ca.norvatro.gsflibrary.ShakeDatabaseLite
import ca.norvatro.gsfmobile.R

class DayActivityCommentDialogFragment : DialogFragment() {

    private lateinit var filePath: String
    private lateinit var file: String
    private lateinit var machineName: String
    private lateinit var machineID: String
    private lateinit var machineInfo: ShakeDatabaseLite.Machine


    /**
     * Set by the caller. It runs after every dismissal, including cancel, outside touch and OK.
     */
    var onDismissListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.isCancelable = true
        // Missing arguments become empty strings, so the lateinit fields are always set.
        filePath = arguments?.getString(FILE_PATH) ?: ""
        file = arguments?.getString(FILE) ?: ""
        machineName = arguments?.getString(MACHINE_NAME) ?: ""
        machineID = arguments?.getString(MACHINE_ID) ?: ""
        machineInfo = ShakeDatabaseLite.Machine(machineID, machineName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), theme)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        val dialogView: View = inflater
            .inflate(R.layout.fragment_day_activity_comment_dialog, null, false)

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)

        builder.setCancelable(true)
        val dialog: Dialog = builder.create()

        // A transparent window lets the inflated layout draw its own background shape.
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )

        // Display the dialog
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // The view comes from the builder rather than from onCreateView, so it is wired up here by
        // calling onViewCreated directly.
        onViewCreated(dialogView, null)

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        onDismissListener?.invoke()
    }

    /**
     * Called after onCreate()
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dateInfo = ShakeDatabaseLite.getInstance(requireContext(), file).getInfoFromTracklogFile(file)
        // When the file yields no date, the dialog closes without showing or saving anything.
        if (dateInfo == null) {
            dismiss()
            return
        }

        // The header shows the parts without padding, unlike the key used for saving.
        view.findViewById<TextView>(R.id.lbl_header).text =
            "${dateInfo.Year}-${dateInfo.Month}-${dateInfo.Day}"

        // use closes this instance once the comment has been read. It holds the comment text, not
        // a database.
        val db = ShakeDatabaseLite.getInstance(requireContext(), file).use { db ->
            return@use db.getComment()
        }

        val txtComment = view.findViewById<TextView>(R.id.txt_comment)
        txtComment.text = db

        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        // Date of the tracklog, formatted for the database
        val padStart = 2
        val padRight = '0'
        // Pads month and day to two digits and adds a midnight time. For example, month 4 and day
        // 5 become "04" and "05", followed by " 00:00:00".
        val dateString =
                dateInfo.Year.toString() + "-" +
                dateInfo.Month.toString().padStart(padStart, padRight) + "-" +
                dateInfo.Day.toString().padStart(padStart, padRight) + " " +
                "00:00:00"


        val btnOk = view.findViewById<Button>(R.id.btn_ok)
        btnOk.setOnClickListener {
            // Writes the edited text under the machine and date key, and closes the instance
            // before the dialog is dismissed.
            ShakeDatabaseLite.getInstance(requireContext(), file)
                .use {
                    it.setComment(
                        machineInfo.ID,
                        machineInfo.name,
                        dateString,
                        txtComment.text.toString()
                    )
                }
            dismiss()
        }
    }

    companion object {
        private const val FILE_PATH = "FILE_PATH"
        private const val FILE = "FILE"
        private const val MACHINE_NAME = "MACHINE_NAME"
        private const val MACHINE_ID = "MACHINE_ID"
        fun getInstance(
            filePath: String?,
            file: String?,
            machineInfo: ShakeDatabaseLite.Machine
        ): DayActivityCommentDialogFragment {

            // The instance is built as a DialogFragment and cast back to its own class on return.
            val dialogFragment: DialogFragment = DayActivityCommentDialogFragment()

            // Pass data to the dialogFragment using a Bundle
            val bundle = Bundle()
            bundle.putString(FILE_PATH, filePath)
            bundle.putString(FILE, file)
            bundle.putString(MACHINE_NAME, machineInfo.name)
            bundle.putString(MACHINE_ID, machineInfo.ID)
            dialogFragment.arguments = bundle

            return dialogFragment as DayActivityCommentDialogFragment
        }
    }
}
