/*
 * Lists the MVT basemap's layers by name, each with a checkbox bound to the caller's `layers` map.
 * Toggling writes the new value into that map and sends only that one layer's visibility to
 * `MvtManager` for the current basemap path. It then calls `onLayerVisibilityChanged`. Row order
 * and count come from a snapshot of keys taken at construction, so keys added to the map later
 * never get a row.
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.Lists.MapEntities.MVTBasemapHandler

class MvtBasemapLayerRecyclerAdapter(
    private val context: Context,
    private val layers: MutableMap<String, Boolean>, // Use MutableMap to update it
    private val onLayerVisibilityChanged: () -> Unit
) :
    RecyclerView.Adapter<MvtBasemapLayerRecyclerAdapter.ViewHolder>() {

    private lateinit var view: View
    private val mvtBasemapLayout = R.layout.recycler_mvt_basemap_container

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layerNameTextView: TextView = view.findViewById<TextView>(R.id.item_text)
        val layerCheckbox: CheckBox = view.findViewById<CheckBox>(R.id.item_checkbox)
    }

    /**
     * Order follows the map's iteration order at construction time.
     */
    private val layerNames = layers.keys.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        view = LayoutInflater.from(context).inflate(mvtBasemapLayout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val layerName = layerNames[position]
        holder.layerNameTextView.text = layerName
        // Detach the listener of a recycled row before restoring the state
        holder.layerCheckbox.setOnCheckedChangeListener(null)
        // A key whose value is missing or null shows as unchecked.
        holder.layerCheckbox.isChecked = layers[layerName] ?: false

        // Clicking the row toggles the checkbox
        holder.itemView.setOnClickListener {
            holder.layerCheckbox.isChecked = !holder.layerCheckbox.isChecked
        }

        holder.layerCheckbox.setOnCheckedChangeListener { _, isChecked ->
            layers[layerName] = isChecked
            // The map sent holds a single entry, so other layers' visibility in `MvtManager` is
            // left as it was.
            MvtManager.setLayersVisibility(MVTBasemapHandler.getMvtBasemapPath(), mapOf(layerName to (layers[layerName] ?: false)))
            onLayerVisibilityChanged() // Call the reload listener when a checkbox is changed
        }
    }

    override fun getItemCount(): Int = layerNames.size
}
