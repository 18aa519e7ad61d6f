package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.dataClass.File2SendCloud
import ca.norvatro.gsfmobile.settings.AppSettings

class SpinnerAdapter(
    var context: Context,
    private val items: List<File2SendCloud>,
) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size // returns total of items in the list
    }

    override fun getItem(position: Int): Any {
        return items[position] // returns list item at the specified position
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // inflate the layout for each list row
        val inflater = LayoutInflater.from(context)

        val view: View = inflater.inflate(R.layout.spinner_listview, parent, false)

        // get the reference of text view and image
        val imageView = view.findViewById<ImageView>(R.id.show_image)
        val textView = view.findViewById<TextView>(R.id.item_name)
        //set the textView
        textView.text = items[position].machineName
        // Branches are checked in order, so a ".gsflogdb" file takes its icon even if its machine
        // name matches a later branch.
        when {
            items[position].file.path.endsWith(".gsflogdb") -> //Spinnner preview of input gsflogdb file
                imageView.setImageResource(R.drawable.gsflog_seul)
            items[position].machineName == "GSFNav_Android" ->
                imageView.setImageResource(R.drawable.logo_gsf_nav_android_64)
            // A machine name equal to the current user's name marks a file from this device.
            items[position].machineName == AppSettings.instance.username -> {
                imageView.setImageResource(R.drawable.gsf_mobile)
            }
            items[position].file.path.endsWith(".geogsf") -> {
                imageView.setImageResource(R.drawable.gsfnav_windows)
                val res = items[position].machineName.split("_")
                if (res.size > 1) {
                    if (res[0] != "Wpts") {
                        // drop the last "_"-separated part of the name
                        val name = res.slice(0..res.size - 2).joinToString("_")
                        textView.text = name
                    }
                }
            }
            else ->
                imageView.setImageResource(R.drawable.bg_empty)
        }
        return view
    }

}
