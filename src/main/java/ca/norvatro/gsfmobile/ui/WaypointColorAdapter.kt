/*
 * Supplies color swatches for a list. Each item is the color_list_item view cast to
 * MaterialButton, tinted from its color string and cleared of text. A tap passes that string to
 * every listener added through setOnItemClickListener. The filter always returns the whole Colors
 * list and publishes nothing, so filtering never narrows the items.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import ca.norvatro.gsfmobile.R
import com.google.android.material.button.MaterialButton

class WaypointColorAdapter(context: Context, val Colors: List<String>) : ArrayAdapter<String>(context, R.layout.color_list_item, Colors), Filterable {
    private val _clickListeners = mutableListOf<(String) -> Unit>()

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                filterResults.values = Colors
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {}
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Each entry must parse with Color.parseColor, such as "#FF0000" for red, or getView
        // throws IllegalArgumentException.
        val color = Colors[position]

        val view = super.getView(position, convertView, parent) as MaterialButton

        // Item Click Listener
        view.setOnClickListener {
            // Listeners run in the order they were added, and a recycled view gets a new click
            // listener for its current color.
            _clickListeners.forEach { it(color) }
        }

        view.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
        view.text = ""

        return view
    }

    /**
     * Listeners accumulate, so adding the same lambda twice makes it run twice per tap.
     */
    fun setOnItemClickListener(listener: (String) -> Unit) {
        _clickListeners.add(listener)
    }
}
