/*
 * Measuring mode built on MapDraw using the measure app bar. Its stop button returns the map to
 * the default state, and its add-point button adds a point at the map centre. The add-point button
 * is hidden when the mode is built. Each change to the measures rewrites the length label (length
 * plus current segment) and the area label.
 */
package ca.norvatro.gsfmap

import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class Measure(
    gsfMapView: GsfMapView
) :
    MapDraw(gsfMapView, gsfMapView.findViewById<BottomAppBar>(R.id.app_bar_measure))
{
    private val _lblMeasureLength: TextView = gsfMapView.findViewById(R.id.lbl_length)
    private val _lblMeasureArea: TextView = gsfMapView.findViewById(R.id.lbl_area)

    init {
        gsfMapView.findViewById<Button>(R.id.btn_stop_measure)
            .setOnClickListener{ this.gsfMapView.setDefaultMapState() }

        gsfMapView.findViewById<FloatingActionButton>(R.id.btn_measure_add_point).let {
            it.hide()
            it.setOnClickListener { addPointUsingMapCenter() }
        }
    }

    override fun onMeasuresChanged() {
        val lengthStr = getLengthLabel()
        val segmentStr = getSegmentLabel()
        val areaStr = getAreaLabel()

        this._lblMeasureLength.text = "$lengthStr + $segmentStr"
        this._lblMeasureArea.text = areaStr
    }
}
