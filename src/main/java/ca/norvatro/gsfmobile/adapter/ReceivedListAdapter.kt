/*
 * A `ListView` adapter that shows each string as a row. The image is hidden unless the name ends
 * in ".gsflogdb".
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ca.norvatro.gsfmobile.R

class ReceivedListAdapter(
    var context: Context, private val items: ArrayList<String>
) :  BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The ID is just the row index, so it does not stay stable if items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        // A fresh row is inflated on every call and `convertView` is ignored. Every row therefore
        // starts with the image visible, which is why only the hide case below is needed.
        val listviewItem = inflater.inflate(R.layout.received_listview, parent, false)

        val ivShowImage: ImageView = listviewItem.findViewById(R.id.show_image)
        val tvItemName: TextView = listviewItem.findViewById(R.id.item_name)

        tvItemName.text = items[position]

        if(!items[position].endsWith(".gsflogdb")){
            ivShowImage.visibility = View.GONE
        }

        return listviewItem // Return the inflated layout
    }
}
