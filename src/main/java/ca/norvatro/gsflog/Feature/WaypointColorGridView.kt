/*
 * Grid of waypoint color codes: setColors builds a WaypointColorAdapter from the list and forwards
 * each item click's code to every registered listener, and getColors reads the list back from the
 * adapter.
 */
package ca.norvatro.gsflog.Feature

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView
import android.widget.ListAdapter

import ca.norvatro.gsfmobile.ui.WaypointColorAdapter

class WaypointColorGridView : GridView {

    /**
     * Listeners are only ever added; each selection reaches them in the order they were
     * registered.
     */
    private val _colorSelectedListeners = ArrayList<((String) -> Unit)>()


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    init {
        isClickable = false
    }


    fun setColors(value: List<String>) {

        val adapter: WaypointColorAdapter = WaypointColorAdapter(context, value)
        adapter.setOnItemClickListener { code ->

            for (listener in _colorSelectedListeners) {

                listener(code)

            }

        }

        this.adapter = adapter

    }


    /**
     * Returns an empty list when no adapter, or an adapter of another type, is set.
     */
    fun getColors(): List<String> {

        val adapter = this.adapter as? WaypointColorAdapter
        return adapter?.Colors ?: listOf<String>()

    }


    fun setOnColorSelectedListener(listener: ((String) -> Unit)) {

        _colorSelectedListeners.add(listener)

    }

}
