/*
 * Shows map features as checkable rows, formatting each feature's ID, label, timestamp, length
 * and, for polygons, area in the unit chosen in AppSettings. onCreateViewHolder stores the data
 * type and builds the helper whose key names decide which fields a row shows, and onBindViewHolder
 * reads both, so binding relies on a view holder having been created first. Check state lives on
 * the FeatureItem objects; each tap updates it and then syncs the activity's select-all checkbox,
 * whose listener calls setAllChecked for every item. Long presses go to the caller through
 * FeaturesListAdapterInterface.
 */
package ca.norvatro.gsfmobile.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.dataClass.FeatureItem
import ca.norvatro.gsfmobile.handler.AdapterHelper.FeatureRecyclerAdapterHelper
import ca.norvatro.gsfmobile.settings.AppSettings

import mil.nga.sf.LineString
import mil.nga.sf.Polygon

class FeaturesRecyclerAdapter(
    var context: Context,
    private val items: List<FeatureItem>,
    private val dataType: String,
    private val clickListener: FeaturesListAdapterInterface,
) : RecyclerView.Adapter<FeaturesRecyclerAdapter.ViewHolder>() {
    /**
     * Compared with the helper's key names to pick the visible fields and the length rule;
     * lateinit, so it stays unset until the first onCreateViewHolder call.
     */
    private lateinit var type: String
    private lateinit var helper: FeatureRecyclerAdapterHelper

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_list_feature, parent, false)

        type = dataType
        helper = FeatureRecyclerAdapterHelper(context)

        // waypoints have no geometry fields, lines have no area fields
        if (type == FeatureRecyclerAdapterHelper.waypointKeyName || type == helper.importedWaypointKeyName) {
            // Both built-in and imported waypoint types hide the whole geometry block.
            view.findViewById<View>(R.id.feature_geometry_layout).visibility = View.GONE
        } else if (type == helper.polyLineKeyName || type == helper.importedPolyLineKeyName) {
            // Line types keep their length but hide the area text and its icon.
            val area: View = view.findViewById(R.id.feature_area_txt)
            area.visibility = View.GONE
            val areaIcon: View = view.findViewById(R.id.feature_area_icon)
            areaIcon.visibility = View.GONE
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        // set ID
        holder.id.text = items[position].feature.attributes["UID"].toString()

        // set Label
        holder.label.text = items[position].feature.attributes["Label"].toString().ifEmpty { "--" }

        // set Timestamp
        holder.timeStamp.text =
            items[position].feature.attributes["TimeStamp"].toString().replace("T", " ")
                .replace("Z", "")

        // set Length
        val length: Double =
            if (type == helper.polyLineKeyName) {
                // A line's length comes from its whole point list.
                val line = items[position].feature.geometry as LineString
                Geometry.length(line.points)
            } else if (type == helper.importedPolyLineKeyName) {
                val line = items[position].feature.geometry as LineString
                Geometry.length(line.points)
            } else if (type == helper.polyGKeyName) {
                // A polygon's length uses only the exterior ring's points, cast to LineString, so
                // interior rings add nothing.
                val line = items[position].feature.geometry as Polygon
                Geometry.length((line.exteriorRing as LineString).points)
            } else if (type == helper.importedPolyGKeyName) {
                val line = items[position].feature.geometry as Polygon
                Geometry.length((line.exteriorRing as LineString).points)
            } else {
                // Waypoints and any unmatched type get 0.0, which formats as "0.00m" or "0.00'".
                0.0
            }

        if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) {
            // Only values strictly over 1000 switch to km: 1500 m shows "1.50 km", while exactly
            // 1000 m shows "1000.00m" with no space.
            if (length > 1000) {
                holder.length.text = StringBuilder().append(String.format("%.2f", length / 1000))
                    .append(" km").toString()
            } else {
                holder.length.text = String.format("%.2f", length) + "m"
            }
        } else {
            // Meters to feet, e.g. 2000 m gives 6561.68 ft, which is over 5280, so the row shows
            // 6561.68 / 5280 = "1.24 mi".
            var imperialLength = (length * 3.28084)

            if (imperialLength > 5280) {
                holder.length.text = String.format("%.2f", imperialLength / 5280) + " mi"
            } else {
                // Below a mile the feet value is recomputed with factor 3.28084, e.g. 1000 m →
                // "3280.84'".
                imperialLength =
                    length * 3.28084
                holder.length.text = String.format("%.2f", imperialLength) + "\'"
            }
        }

        // set area
        if (type == helper.polyGKeyName || type == helper.importedPolyGKeyName) {
            // Only polygon types reach here, and the area is computed in hectares from the
            // exterior ring's points.
            val area = items[position].feature.geometry as Polygon
            val areaText: String =
                if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) {
                    String.format(
                        "%.2f",
                        Geometry.areaInHA((area.exteriorRing as LineString).points),
                    ) + " ha"
                } else {
                    // Hectares become square feet by the factor 107639, e.g. 0.5 ha gives
                    // "53819.50", and the sq_ft string resource adds the unit.
                    context.getString(
                        R.string.sq_ft,
                        String.format(
                            "%.2f",
                            Geometry.areaInHA((area.exteriorRing as LineString).points) * 107639,
                        ),
                    )
                }
            holder.area.text = areaText
        }

        // The row's state comes from the item, not the view, so a recycled holder gets the right
        // check on every bind.
        holder.checkbox.isChecked = items[position].isChecked
        holder.checkbox.setOnClickListener {
            // The checkbox has already toggled itself when this runs, so its new state is copied
            // into the item.
            items[position].isChecked = holder.checkbox.isChecked
            syncSelectAllCheckbox()
        }
        holder.itemView.setOnClickListener {
            // A tap elsewhere on the row flips the item first and then mirrors it into the
            // checkbox.
            items[position].isChecked = !items[position].isChecked
            holder.checkbox.isChecked = items[position].isChecked
            syncSelectAllCheckbox()
        }
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so the row's click listener does not also
            // toggle the check.
            clickListener.onLongClick(position)
            true
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the row's views once for each inflated layout, so binding doesn't repeat
     * findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: TextView = itemView.findViewById(R.id.feature_id_txt)
        var label: TextView = itemView.findViewById(R.id.feature_label_txt)
        var timeStamp: TextView = itemView.findViewById(R.id.feature_time_txt)
        var length: TextView = itemView.findViewById(R.id.feature_length_txt)
        var area: TextView = itemView.findViewById(R.id.feature_area_txt)
        val checkbox: CheckBox = itemView.findViewById(R.id.feature_checkbox)
    }

    /**
     * Called by the select-all listener that syncSelectAllCheckbox installs; every row is rebound
     * to show the new state.
     */
    fun setAllChecked(isChecked: Boolean) {
        items.forEach { it.isChecked = isChecked }
        notifyDataSetChanged()
    }

    /**
     * An empty list also returns true, because all holds when there are no items.
     */
    fun areAllItemsChecked(): Boolean {
        return items.all { it.isChecked }
    }

    /**
     * The ID is just the position, so it stays tied to an item only while the list order does not
     * change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // handle the select all interactions
    private fun syncSelectAllCheckbox() {
        // If the context is not an Activity or the layout has no checkbox_select_all, the safe
        // calls below skip every step.
        val allChecked = areAllItemsChecked()

        // Get the current activity
        val activity = context as? Activity
        // Find the checkbox
        val selectAllCheckbox = activity?.findViewById<CheckBox>(R.id.checkbox_select_all)

        // Remove the previous listener
        selectAllCheckbox?.setOnCheckedChangeListener(null)

        // Update the checkbox state
        selectAllCheckbox?.isChecked = allChecked

        // Re-attach the listener
        selectAllCheckbox?.setOnCheckedChangeListener { _, isChecked ->
            setAllChecked(isChecked)
        }
    }

    // receives long clicks on rows
    interface FeaturesListAdapterInterface {
        /**
         * Receives the adapter position of the long-pressed row.
         */
        fun onLongClick(position: Int)
    }
}
