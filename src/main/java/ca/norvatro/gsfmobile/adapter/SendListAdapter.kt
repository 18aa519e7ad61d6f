/*
 * Builds one list row per file that can be picked for sending. Each row shows the title with a
 * known prefix removed and a matching icon, a checkbox that mirrors the item's checked flag, and,
 * when sizes are shown, a warning for large files. Ticking the box or tapping the row writes the
 * new state to the item and copies it to the entry with the same title in a second list. Long
 * presses go to the caller's listener.
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.dataClass.File2Send
import ca.norvatro.gsfmobile.log.MessageDialog

/**
 * items holds the rows shown here; _allExportableFilesList is a separate list whose same-titled
 * entries receive the checked state chosen in this adapter.
 */
class SendListAdapter(
    var context: Context, private val items: List<File2Send>,
    private val showSize: Boolean,
    private val clickListener: SendAdapterInterface,
    private val _allExportableFilesList: ArrayList<File2Send>
) : BaseAdapter() {
    private val replaceWithEmpty = ""

    // allows overriding the default OnLongClick behavior
    interface SendAdapterInterface {
        /**
         * Receives the row's index in items, the same position passed to getView.
         */
        fun onLongClick(position: Int)
    }

    override fun getCount(): Int {
        return items.size // returns total of items in the list
    }

    override fun getItem(position: Int): Any {
        return items[position] // returns list item at the specified position
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it follows the row's place in the list and not the file
        // itself.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // inflate the layout for each list row
        val inflater = LayoutInflater.from(context)

        // A new row is inflated on every call and convertView is ignored, so every listener below
        // is bound to a fresh view for this position only.
        val view: View =
            inflater.inflate(R.layout.sent_listview, parent, false)
        // get the reference of text view, icon, warning layout and check box
        val textView: TextView = view.findViewById(R.id.item_name)
        val imageView: ImageView = view.findViewById(R.id.download_list_icon)
        val warningLayout: LinearLayout = view.findViewById(R.id.warning)
        val checkBox: CheckBox = view.findViewById(R.id.file_checkBox)
        // Branches are tested in order and the first match wins, so for example "worksite_North"
        // shows "North" with the location icon. replace removes every occurrence of the prefix
        // text, not just the leading one, and a title matching none of the branches keeps its full
        // text.
        textView.text = when {
            items[position].title.startsWith("operator") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                items[position].title.replace("operator_", replaceWithEmpty)
            }
            items[position].title.startsWith("worksite") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                items[position].title.replace("worksite_", replaceWithEmpty)
            }
            items[position].title.startsWith("event") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.baseline_event_note_24)
                items[position].title.replace("event_", replaceWithEmpty)
            }
            items[position].title.startsWith("operateur") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                items[position].title.replace("operateur_", replaceWithEmpty)
            }
            items[position].title.startsWith("chantier") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                items[position].title.replace("chantier_", replaceWithEmpty)
            }
            items[position].title.startsWith("type_travail") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.baseline_event_note_24)
                items[position].title.replace("type_travail_", replaceWithEmpty)
            }
            // Titles ending in basemap or tiles get the map icon but keep their whole text.
            items[position].title.endsWith("basemap") || items[position].title.endsWith("tiles") -> {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.map_24dp_fill0_wght400_grad0_opsz24)
                items[position].title
            }
            else -> {
                //keep the actual title
                items[position].title
            }
        }
        checkBox.isChecked = items[position].checked
        if (showSize) {
            // The threshold is 25 × 1,048,576 = 26,214,400, the same unit that the dialog below
            // divides by 1024 twice.
            if (items[position].size > 25 * 1048576.0f) {
                warningLayout.visibility = View.VISIBLE
            }
        }
        warningLayout.setOnClickListener {
            // The size is truncated to whole megabytes, so 40,000,000 shows as "38Mb".
            MessageDialog.show(
                context, (items[position].size / 1024 / 1024).toInt().toString() + "Mb\n" +
                        context.getString(R.string.take_a_while),
                context.getString(R.string.large_file)
            )
        }
        checkBox.setOnClickListener {
            items[position].checked = checkBox.isChecked
            updateAllExportableFilesList(items[position])
        }
        view.setOnClickListener {
            // A tap anywhere on the row flips the checkbox, then saves and syncs the state just
            // like a direct checkbox click.
            checkBox.isChecked = !checkBox.isChecked
            items[position].checked = checkBox.isChecked
            updateAllExportableFilesList(items[position])
        }
        //long clicks are handed to the listener
        view.setOnLongClickListener {
            clickListener.onLongClick(position)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
        return view
    }

    private fun updateAllExportableFilesList(item: File2Send) {
        // Matching is by title only, and just the first match is updated; if no entry matches,
        // nothing changes.
        val index = _allExportableFilesList.indexOfFirst { it.title == item.title }
        if (index != -1) {
            _allExportableFilesList[index].checked = item.checked
        }
    }
}
