/*
 * Lists files by their name and reports a tap to `OnClickInterface` with the row's position. The
 * position passed is the index captured when the row was bound, which matches `items` as long as
 * the list is not changed without a refresh.
 */
package ca.norvatro.gsfmobile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmobile.R
import java.io.File

class RecyclerAdapter(private val items :ArrayList<File>, private val clickListener: OnClickInterface) : RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.file_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = items[position].name

        holder.itemView.setOnClickListener { _ ->
            notifyDataSetChanged()
            clickListener.onClick(position)
        }
    }

    override fun getItemCount(): Int {
       return items.size
    }

    //interface that handles the click on each item
    interface OnClickInterface {
        fun onClick(position: Int)
    }
}
