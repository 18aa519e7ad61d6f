/*
 * Shows a horizontal row of cards built from prefixed strings, choosing an icon by prefix and
 * showing the text without it. Only one card is highlighted at a time. `selectedPosition` decides
 * which background `onBindViewHolder` applies. A tap moves the highlight, redraws the old and new
 * cards, then reports the position to `OnClickInterface`. A long press reports to the same
 * listener and vibrates briefly. `selectedPosition(position)` stores a new index without
 * redrawing, so the caller must refresh the adapter for it to show.
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmobile.R

class HorizontalRecyclerAdapter(private val context: Context, private val items: ArrayList<String>, private val clickListener: OnClickInterface) :
    RecyclerView.Adapter<HorizontalRecyclerAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.name_of_list)
        var icon: ImageView = itemView.findViewById(R.id.list_icon)
        var cardView: CardView = itemView.findViewById(R.id.cardview)

        init {
            // This is only an initial background, because every bind overwrites it with either the
            // selected or the plain drawable.
            cardView.setBackgroundResource(R.drawable.btn_horizontal_list)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_list_name, parent, false)
        return ViewHolder(view)
    }

    /**
     * Starts at 0, so the first card is highlighted before any tap.
     */
    var selectedPosition = 0 // Variable to keep track of the selected position

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = items[position]
        // Prefixes are tested in order and the first match wins. "operator" and "worksite" match
        // without an underscore, yet only "operator_" and "worksite_" are removed, so "operatorA"
        // shows unchanged. `replace` removes every occurrence, so "event_a_event_b" becomes "a_b".
        // A string with none of these prefixes leaves the icon and name as the recycled card last
        // held them.
        if (item.startsWith("operator")) {
            holder.icon.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
            holder.name.text = item.replace("operator_", "")
        }
        else if (item.startsWith("worksite")) {
            holder.icon.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
            holder.name.text = item.replace("worksite_", "")
        }
            else if (item.startsWith("event_")) {
                holder.icon.setImageResource(R.drawable.baseline_event_note_24)
                holder.name.text = item.replace("event_", "")
        }
            else if (item.startsWith("operateur_")) {
                holder.icon.setImageResource(R.drawable.person_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                holder.name.text = item.replace("operateur_", "")
        }
            else if(item.startsWith("chantier_")) {
                holder.icon.setImageResource(R.drawable.location_on_24dp_e8eaed_fill0_wght400_grad0_opsz24)
                holder.name.text = item.replace("chantier_", "")
        }
            else if(item.startsWith("type_travail_")) {
                holder.icon.setImageResource(R.drawable.baseline_event_note_24)
                holder.name.text = item.replace("type_travail_", "")
        }
        // Change the background color of clicked item
        val drawableResourceId = if (selectedPosition == position) {
            R.drawable.btn_selected
        } else {
            R.drawable.btn_horizontal_list
        }

        holder.cardView.setBackgroundResource(drawableResourceId)

            // Reports the position captured at bind time. Returning true consumes the long press,
            // so the click listener does not also run.
            holder.cardView.setOnLongClickListener() { _ ->
            // Handle long click if needed
            clickListener.onLongClick(position)
            vibrate()
            true
            }

            holder.cardView.setOnClickListener { _ ->

                // Update the selected position and refresh the adapter
                val previousPosition = selectedPosition
                // Example: with card 0 highlighted, tapping card 3 rebinds rows 0 and 3, so row 0
                // gets `btn_horizontal_list` and row 3 gets `btn_selected`.
                selectedPosition = holder.bindingAdapterPosition

                notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)

                // The listener gets the bind-time position, while the highlight uses
                // `bindingAdapterPosition`. The two agree unless rows moved without a rebind.
                clickListener.onClick(position)
            }
    }

    private fun vibrate() {
        // Produces a single 50 ms pulse at the device's default strength.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Changes only the stored index. No notify call is made, so cards already on screen keep their
     * background until they are rebound.
     */
    fun selectedPosition(position: Int){
        selectedPosition = position
    }

    //interface that handles the click on each item
    interface OnClickInterface {

        fun onClick(position: Int)

        fun onLongClick(position: Int)
    }
}
