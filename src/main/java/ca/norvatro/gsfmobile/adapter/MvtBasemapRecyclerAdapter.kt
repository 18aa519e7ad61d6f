/*
 * Lists one row per layer name, with a check box that mirrors the visibility in the shared layers
 * map. Toggling a box writes the new value into that map and applies it through MvtManager for the
 * MVT basemap path. The callback is then invoked.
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

/**
 * An adapter that displays a list of
 * layers with the corresponding check boxes.
 * */
class MvtBasemapRecyclerAdapter(
    private val context: Context,
    private val layers: MutableMap<String, Boolean>,
    private val onLayerVisibilityChanged: () -> Unit
) : RecyclerView.Adapter<MvtBasemapRecyclerAdapter.ViewHolder>() {
    private val mvtBasemapLayout = R.layout.recycler_mvt_basemap_container
    /**
     * Row order is fixed from the map's keys at construction, so keys added to the map later never
     * get a row.
     */
    private val layerNames = layers.keys.toList()

    private lateinit var view: View

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layerNameTextView: TextView = view.findViewById(R.id.item_text)
        val layerCheckbox: CheckBox = view.findViewById(R.id.item_checkbox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        view = LayoutInflater.from(context).inflate(mvtBasemapLayout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val layerName = layerNames[position]

        holder.layerNameTextView.text = layerName
        // A recycled holder still carries the previous row's listener, so it is cleared before
        // setting isChecked; otherwise that listener would fire and write the old layer's entry.
        holder.layerCheckbox.setOnCheckedChangeListener(null)
        // A name missing from the map shows unchecked.
        holder.layerCheckbox.isChecked = layers[layerName] ?: false

        holder.layerCheckbox.setOnCheckedChangeListener { _, isChecked ->
            layers[layerName] = isChecked
            // Only the toggled layer is sent, as a one-entry map.
            val layerState = mapOf(layerName to (layers[layerName] ?: false))
            MvtManager.setLayersVisibility(MVTBasemapHandler.getMvtBasemapPath(), layerState)
            onLayerVisibilityChanged()
        }
    }

    override fun getItemCount(): Int {
        return layerNames.size
    }
}
