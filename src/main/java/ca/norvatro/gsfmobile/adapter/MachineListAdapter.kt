/*
 * Lists other machines with their track color and a visibility checkbox. Hidden state lives in
 * `AppSettings.otherMachinesToHide` as a list of `uniqueID` values. Each checkbox change rebuilds
 * that list and calls `onLayerVisibilityChanged` so the caller can redraw the map layer.
 * `selectAllMachines` and `unselectAllMachines` replace the list in one step and then rebind every
 * row. A row's checked state is read back from settings on every bind, so recycled rows show the
 * stored list rather than stale checkbox state.
 */
package ca.norvatro.gsfmobile.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.MachineEntry
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.settings.AppSettings

class MachineListAdapter(
    private val context: Context,
    private val machineEntries: List<MachineEntry>,
    private val onLayerVisibilityChanged: () -> Unit
) : RecyclerView.Adapter<MachineListAdapter.ViewHolder>() {

    /**
     * Holds only the most recently inflated row; each ViewHolder keeps its own view.
     */
    private lateinit var view: View
    /**
     * This is the same list object as `machineEntries`: rows are read from it while the count
     * comes from `machineEntries`.
     */
    private var listMachines: List<MachineEntry> = machineEntries
    private val recyclerMachineContainer = R.layout.recycler_machine_container

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val machineName: TextView = view.findViewById(R.id.machine_id_txt)
        val checkbox: CheckBox = view.findViewById(R.id.visibility_checkbox)
        val trackLineColor: View = view.findViewById(R.id.machine_trackline_color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        view = LayoutInflater.from(context).inflate(recyclerMachineContainer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        setCurrentMachineEntry(holder, position)
    }

    override fun getItemCount(): Int = machineEntries.size

    fun selectAllMachines() {
        // An empty list means no machine is hidden, so every checkbox binds as checked.
        AppSettings.getInstance().otherMachinesToHide = mutableListOf()

        onLayerVisibilityChanged.invoke()
        notifyDataSetChanged()
    }

    fun unselectAllMachines() {
        // Stores uniqueID values, the keys that machineIsHidden and the tracklog layer check.
        AppSettings.getInstance().otherMachinesToHide = machineEntries.map { it.uniqueID }.toMutableList()
        onLayerVisibilityChanged.invoke()
        notifyDataSetChanged()
    }

    // Check if all machines are checked or not
    fun allMachinesChecked(): Boolean {
        // Returns true for an empty machine list, since `all` holds vacuously.
        return machineEntries.all { !machineIsHidden(it) }
    }

    // format name of Machine to Get the correct Title to unique id
    private fun formatNameOfMachine(nameOfMachine: String): String {
        var formattedName = nameOfMachine
        // Only the part after the last '#' is edited, and every "default" in it is removed. For
        // example, "Truck#default1" gives "Truck#1" and "a#b#default" gives "a#b#". A name without
        // '#' is returned unchanged.
        val hashIndex = nameOfMachine.lastIndexOf('#')
        if (hashIndex != -1) {
            val afterHash = nameOfMachine.substring(hashIndex)
            if (afterHash.contains("default")) {
                val beforeHash = nameOfMachine.substring(0, hashIndex)
                val afterHash2 = nameOfMachine.substring(hashIndex)
                val modifiedAfterHash2 = afterHash2.replace("default", "")
                formattedName = beforeHash + modifiedAfterHash2
            }
        }
        return formattedName
    }

    // check if a Machine is hidden.
    private fun machineIsHidden(machineEntry: MachineEntry) : Boolean{
        // The key is the machine's uniqueID, the same key the tracklog layer checks.
        return AppSettings.getInstance().otherMachinesToHide.contains(machineEntry.uniqueID)
    }

    private fun setCurrentMachineEntry(holder: ViewHolder, position: Int) {
       val machineEntry = listMachines[position]
        holder.machineName.text = machineEntry.name
        // `Color.parseColor` throws `IllegalArgumentException` for a string it cannot parse, so
        // `color` must be a form such as "#RRGGBB".
        holder.trackLineColor.setBackgroundColor(Color.parseColor(machineEntry.color))

        // Prevent multiple triggers on bind
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.checkbox.isChecked = !machineIsHidden(machineEntry)

        holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                // The new list starts from a copy of `machineUniqueIDsToHide` rather than from
                // `otherMachinesToHide`, and the result is written to settings. `remove` drops
                // only the first matching ID.
                val machinesToHide = OtherMachinesTracklogManager.machineUniqueIDsToHide.toMutableList()
                machinesToHide.add(machineEntry.uniqueID)
                AppSettings.getInstance().otherMachinesToHide = machinesToHide
            } else {
                val machinesToHide = OtherMachinesTracklogManager.machineUniqueIDsToHide.toMutableList()
                machinesToHide.remove(machineEntry.uniqueID)
                AppSettings.getInstance().otherMachinesToHide = machinesToHide
            }
            onLayerVisibilityChanged()
        }

        // Allow entire row click to also toggle checkbox
        holder.itemView.setOnClickListener {
            // Setting `isChecked` here fires the listener above, so a row tap goes through the
            // same hide or show path as tapping the checkbox.
            holder.checkbox.isChecked = !holder.checkbox.isChecked
        }
    }
}
