/*
 * Lists filter names as checkable rows and keeps the set of selected names, which starts with
 * every filter selected. Each checkbox change, and each call to selectEveryFilter or
 * clearAllFilters, passes the whole set to onFilterStateChange. setItemsDisabled and
 * setItemsEnabled flip a flag that binding applies to both checkbox and row, then rebind all rows.
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmobile.R

class FilterListRecyclerAdapter(
    private val context: Context,
    private val filters: List<String>,
    private val onFilterStateChange: (selectedFilters: Set<String>) -> Unit,
) : RecyclerView.Adapter<FilterListRecyclerAdapter.ViewHolder>() {
    private lateinit var view: View
    private val mvtBasemapLayout = R.layout.recycler_mvt_basemap_container
    private val filterNames = filters
    /**
     * The callback receives this same mutable set, not a copy, and repeated filter names count as
     * one entry.
     */
    private val selectedFilters = mutableSetOf<String>()
    private var sizeOfAllFilters: Int = 0

    // If set to true, all items will be disabled
    private var itemsDisabled = false

    init {
        intializeAmountOfFilters()
    }

    private fun intializeAmountOfFilters() {
        selectedFilters.addAll(filters)
        // Recorded once at construction, and getIntialTotalSize returns this count.
        sizeOfAllFilters = filterNames.size
    }

    fun getIntialTotalSize(): Int {
        return sizeOfAllFilters
    }

    fun selectEveryFilter() {
        selectedFilters.addAll(filterNames)
        // Only the check marks change, so the existing rows are rebound in place.
        notifyItemRangeChanged(0, filterNames.size)
        onFilterStateChange(selectedFilters)
    }

    fun clearAllFilters() {
        selectedFilters.clear()
        notifyItemRangeChanged(0, filterNames.size)
        onFilterStateChange(selectedFilters)
    }

    fun setItemsDisabled() {
        itemsDisabled = true
        notifyDataSetChanged()
    }

    fun setItemsEnabled() {
        itemsDisabled = false
        notifyDataSetChanged()
    }

    // This method is to inflate the view from the XML file
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        view =
            LayoutInflater.from(context)
                .inflate(mvtBasemapLayout, parent, false)
        return ViewHolder(view)
    }

    // one row per filter name
    override fun getItemCount(): Int {
        return filterNames.size
    }

    // this method sets every Text view to its filter name
    // and checks the checkbox if the filter is selected
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        val filterName = filterNames[position]

        holder.layerNameTextView.text = filterName
        // The old listener is removed before isChecked is set; otherwise restoring a recycled
        // row's state would fire the previous row's listener and change the set.
        holder.layerCheckbox.setOnCheckedChangeListener(null)
        holder.layerCheckbox.isChecked = selectedFilters.contains(filterName)
        holder.layerCheckbox.isEnabled = !itemsDisabled
        holder.layerCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedFilters.add(filterName)
            } else {
                selectedFilters.remove(filterName)
            }
            // The callback runs after each single toggle with the updated set.
            onFilterStateChange(selectedFilters)
        }

        holder.itemView.isEnabled = !itemsDisabled
        holder.itemView.setOnClickListener {
            // A row tap only flips the checkbox, and the listener above then updates the set and
            // calls the callback, so both paths share one update.
            holder.layerCheckbox.isChecked = !holder.layerCheckbox.isChecked
        }
    }

    // Holds the name and checkbox views of a row
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layerNameTextView: TextView = view.findViewById(R.id.item_text)
        val layerCheckbox: CheckBox = view.findViewById(R.id.item_checkbox)
    }
}
