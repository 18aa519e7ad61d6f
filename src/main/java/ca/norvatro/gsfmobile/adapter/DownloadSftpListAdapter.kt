/*
 * Builds the rows of a checkable list of SFTP files, each showing a name, an icon picked from the
 * file name, a large-file warning and a checkbox. The adapter keeps no separate selection: every
 * check change is written straight into the checked field of the passed-in DownloadSftpFile items,
 * so the caller reads the choice back from that same list. Each getView call inflates a fresh row
 * and ignores convertView, so listeners and visibility never carry over from a recycled row.
 */
package ca.norvatro.gsfmobile.adapter

import android.annotation.SuppressLint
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
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.log.MessageDialog

class DownloadSftpListAdapter(var context: Context, private val items: List<DownloadSftpFile>,
  private val showSize: Boolean ) : BaseAdapter() {

  override fun getCount(): Int {
    return items.size
  }

  override fun getItem(position: Int): Any {
      return items[position]
  }

  override fun getItemId(position: Int): Long {
      return position.toLong()
  }

  @SuppressLint("SetTextI18n")
  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

    val view = LayoutInflater.from(context).inflate(R.layout.sent_listview, parent,false)

    val itemName = view.findViewById<TextView>(R.id.item_name)
    val icon = view.findViewById<ImageView>(R.id.download_list_icon)
    val warning = view.findViewById<LinearLayout>(R.id.warning)
    val checkBox = view.findViewById<CheckBox>(R.id.file_checkBox)

    // The full name is set first, and list files below may replace it with a shortened one.
    itemName.text = items[position].file.fileName
    checkBox.isChecked = items[position].checked

    // Strip the type prefix from list file names and show a matching icon.
    if (items[position].file.fileName.endsWith("list"))
    {
      // Prefix checks run in order and the first match wins, with English and French prefixes
      // sharing icons, so operator_crew.list and operateur_crew.list both get the person icon and
      // show as crew.list.
      if(items[position].file.fileName.startsWith("operator"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
        itemName.text = items[position].file.fileName.replace("operator_", "")
      }
      else if (items[position].file.fileName.startsWith("worksite"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
        itemName.text = items[position].file.fileName.replace("worksite_", "")
      }
      else if (items[position].file.fileName.startsWith("event"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.baseline_event_note_24)
        itemName.text = items[position].file.fileName.replace("event_", "")
      }
      else if (items[position].file.fileName.startsWith("operateur"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
        itemName.text = items[position].file.fileName.replace("operateur_", "")
      }
      else if (items[position].file.fileName.startsWith("chantier"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
        itemName.text = items[position].file.fileName.replace("chantier_", "")
      }
      else if (items[position].file.fileName.startsWith("type_travail"))
      {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.baseline_event_note_24)
        itemName.text = items[position].file.fileName.replace("type_travail_", "")
      }
    }
    else if (items[position].file.fileName.endsWith("basemap"))
    {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.map_24dp_fill0_wght400_grad0_opsz24)
    }
    else if (items[position].file.fileName.endsWith("tiles"))
    {
        icon.visibility = View.VISIBLE
        icon.setImageResource(R.drawable.map_24dp_fill0_wght400_grad0_opsz24)
    }

    // The warning shows only when sizes are enabled and the file exceeds 25 × 1024 × 1024 =
    // 26,214,400 bytes.
    if (showSize && items[position].file.fileSize > 25 * 1024 * 1024)
    {
      warning.visibility = View.VISIBLE
    }

    warning.setOnClickListener{
      // The size is cut to a whole number, so a file of 30,000,000 bytes shows as 28Mb.
      val message = "${(items[position].file.fileSize / 1024 / 1024).toInt()}Mb\n" +
        context.getString(R.string.take_a_while)

      MessageDialog.show(context, message, context.getString(R.string.large_file))
    }

    // Keep the item's checked state in sync with the checkbox
    checkBox.setOnClickListener {
      items[position].checked = checkBox.isChecked
    }

    // Toggle the checkbox when the row is clicked
    view.setOnClickListener(View.OnClickListener {
      // Setting isChecked in code does not fire the checkbox's click listener, so the item's
      // checked field must be updated here as well.
      checkBox.isChecked = !checkBox.isChecked
      items[position].checked = checkBox.isChecked
    })
    return view
  }
}
