/*
 * A compound view where the user picks a coordinate notation from a dropdown, types latitude and
 * longitude into the fields for that notation, and gets back a GsfMapView.Coordinate. Choosing a
 * dropdown item sets coordType, and its setter shows only the matching input layout.
 * getCoordinates and validate both branch on coordType and read only that layout's fields.
 * validate shows the first problem in errorView. getCoordinates does no range checks, so callers
 * depend on validate for those.
 */
package ca.norvatro.gsfmobile.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView

import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.R

import com.google.android.material.textfield.TextInputEditText

class CoordinatesInputView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    // Each constant pairs with one input layout and one dropdown preset below.
    enum class CoordType {DMS, DDD, DMM}
    // The setter is private, so only the dropdown listener changes the type. The initial null
    // never runs the setter, so until a choice is made the layout XML alone decides which fields
    // are visible. Assigning null would hide all three layouts.
    var coordType: CoordType? = null
        private set(type) {
            field = type
            dmsLayout.visibility = if (type == CoordType.DMS) VISIBLE else GONE
            dddLayout.visibility = if (type == CoordType.DDD) VISIBLE else GONE
            dmmLayout.visibility = if (type == CoordType.DMM) VISIBLE else GONE
        }

    private val dropdown: AutoCompleteTextView
    private val dmsLayout: LinearLayout
    private val dddLayout: LinearLayout
    private val dmmLayout: LinearLayout
    private val dmsLatD: TextInputEditText
    private val dmsLatM: TextInputEditText
    private val dmsLatS: TextInputEditText
    private val dmsLonD: TextInputEditText
    private val dmsLonM: TextInputEditText
    private val dmsLonS: TextInputEditText
    private val dddLat: TextInputEditText
    private val dddLon: TextInputEditText
    private val dmmLatD: TextInputEditText
    private val dmmLatM: TextInputEditText
    private val dmmLonD: TextInputEditText
    private val dmmLonM: TextInputEditText
    private val errorView: TextView

    init {
        // With attachToRoot set to true, the inflated children become children of this view, which
        // is what lets the findViewById calls below find them.
        LayoutInflater.from(context)
                .inflate(R.layout.view_coordinates_input, this, true)
        orientation = VERTICAL

        dropdown = findViewById(R.id.coordinate_dropdown_item)
        dmsLayout = findViewById(R.id.dms_layout)
        dddLayout = findViewById(R.id.ddd_layout)
        dmmLayout = findViewById(R.id.dmm_layout)

        dmsLatD = findViewById(R.id.txt_dms_d_latitude)
        dmsLatM = findViewById(R.id.txt_dms_m_latitude)
        dmsLatS = findViewById(R.id.txt_dms_s_latitude)

        dmsLonD = findViewById(R.id.txt_dms_d_longitude)
        dmsLonM = findViewById(R.id.txt_dms_m_longitude)
        dmsLonS = findViewById(R.id.txt_dms_s_longitude)

        dddLat = findViewById(R.id.txt_ddd_latitude)
        dddLon = findViewById(R.id.txt_ddd_longitude)

        dmmLatD = findViewById(R.id.txt_dmm_d_latitude)
        dmmLatM = findViewById(R.id.txt_dmm_m_latitude)
        dmmLonD = findViewById(R.id.txt_dmm_d_longitude)
        dmmLonM = findViewById(R.id.txt_dmm_m_longitude)

        errorView = findViewById(R.id.txt_error)

        // The list order must match the position mapping in the click listener: index 0 is DMS, 1
        // is DDD and 2 is DMM. Reordering one without the other would show the wrong fields for a
        // label.
        val presets = listOf("DD° MM' SS.S\"", "DD.DDDD°", "DD° MM.MMMM'")
        dropdown.setAdapter(ArrayAdapter(context, R.layout.dropdown_items, presets))

        // Only a click on a list item changes coordType. Positions outside 0 to 2 fall through the
        // when and change nothing.
        dropdown.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> coordType = CoordType.DMS
                1 -> coordType = CoordType.DDD
                2 -> coordType = CoordType.DMM
            }
        }
    }

    // Returns null when no type is chosen or any active field is empty or not a number. For
    // example, DDD fields "45.5" and "-73.6" give Coordinate(45.5, -73.6).
    fun getCoordinates(): GsfMapView.Coordinate? {
        when (coordType) {
            CoordType.DMS -> {
                val lat = parseDMS(dmsLatD, dmsLatM, dmsLatS)
                val lng = parseDMS(dmsLonD, dmsLonM, dmsLonS)
                return if (lat != null && lng != null) GsfMapView.Coordinate(lat, lng) else null
            }
            CoordType.DDD -> {
                val lat = dddLat.text?.toString()?.toDoubleOrNull()
                val lng = dddLon.text?.toString()?.toDoubleOrNull()
                return if (lat != null && lng != null) GsfMapView.Coordinate(lat, lng) else null
            }
            CoordType.DMM -> {
                val lat = parseDMM(dmmLatD, dmmLatM)
                val lng = parseDMM(dmmLonD, dmmLonM)
                return if (lat != null && lng != null) GsfMapView.Coordinate(lat, lng) else null
            }
            else -> return null
        }
    }

    fun validate(): Boolean {
        // Hides any error from an earlier call, so a passing validation leaves no stale message.
        errorView.visibility = GONE

        when (coordType) {
            CoordType.DMS -> {
                val latD = dmsLatD.text?.toString()?.toDoubleOrNull()
                val latM = dmsLatM.text?.toString()?.toDoubleOrNull()
                val latS = dmsLatS.text?.toString()?.toDoubleOrNull()

                val lngD = dmsLonD.text?.toString()?.toDoubleOrNull()
                val lngM = dmsLonM.text?.toString()?.toDoubleOrNull()
                val lngS = dmsLonS.text?.toString()?.toDoubleOrNull()

                if (latD == null || latM == null || latS == null ||
                    lngD == null || lngM == null || lngS == null) {
                    showError(R.string.fields_can_t_be_empty)
                    return false
                }
                // DMS minutes are limited to 0 through 59, so 59.5 fails here, while seconds may
                // reach 59.9999. Degrees are not checked at this step; the boundary check on the
                // combined value covers them.
                if (latM !in 0.0..59.0 || latS !in 0.0..59.9999 ||
                    lngM !in 0.0..59.0 || lngS !in 0.0..59.9999) {
                    showError(R.string.invalid_minutes_seconds)
                    return false
                }

                // The range test applies to the converted decimal value. For example, 90° 0' 1"
                // becomes about 90.0003, which fails the latitude limit.
                val lat = parseDMS(dmsLatD, dmsLatM, dmsLatS) ?: return false
                val lng = parseDMS(dmsLonD, dmsLonM, dmsLonS) ?: return false
                if (lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    showError(R.string.lat_lng_boundary)
                    return false
                }
            }

            CoordType.DDD -> {
                val lat = dddLat.text?.toString()?.toDoubleOrNull()
                val lng = dddLon.text?.toString()?.toDoubleOrNull()
                if (lat == null || lng == null) {
                    showError(R.string.fields_can_t_be_empty)
                    return false
                }
                if (lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    showError(R.string.lat_lng_boundary)
                    return false
                }
            }

            CoordType.DMM -> {
                val latD = dmmLatD.text?.toString()?.toDoubleOrNull()
                val latM = dmmLatM.text?.toString()?.toDoubleOrNull()
                val lngD = dmmLonD.text?.toString()?.toDoubleOrNull()
                val lngM = dmmLonM.text?.toString()?.toDoubleOrNull()

                if (latD == null || latM == null || lngD == null || lngM == null) {
                    showError(R.string.fields_can_t_be_empty)
                    return false
                }
                // DMM minutes allow fractions up to 59.9999, unlike the whole-number limit on DMS
                // minutes.
                if (latM !in 0.0..59.9999 || lngM !in 0.0..59.9999) {
                    showError(R.string.invalid_minutes_seconds)
                    return false
                }

                val lat = parseDMM(dmmLatD, dmmLatM) ?: return false
                val lng = parseDMM(dmmLonD, dmmLonM) ?: return false
                if (lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    showError(R.string.lat_lng_boundary)
                    return false
                }
            }

            else -> {
                showError(R.string.select_coordinate_type)
                return false
            }
        }

        return true
    }

    // The message stays visible until the next validate call hides it.
    private fun showError(errorResId: Int) {
        errorView.setText(errorResId)
        errorView.visibility = VISIBLE
    }

    // A negative degree value makes the minutes and seconds count away from zero as well.
    private fun parseDMS(d: TextInputEditText, m: TextInputEditText, s: TextInputEditText): Double? {
        // Returns null as soon as any of the three fields is empty or not a number.
        val degree = d.text?.toString()?.toDoubleOrNull() ?: return null
        val minute = m.text?.toString()?.toDoubleOrNull() ?: return null
        val second = s.text?.toString()?.toDoubleOrNull() ?: return null

        // Dividing 1.0 by the degree value is negative for negative degrees and also for -0.0,
        // because it gives negative infinity. So "-0", "30", "0" yields -0.5, while a plain 0
        // gives positive infinity and takes the else branch. For example, -45, 30, 0 gives -45.5,
        // and 45, 30, 0 gives 45.5.
        return if (1.0 / degree < 0) {
            degree - (minute / 60) - (second / 3600)
        } else {
            degree + (minute / 60) + (second / 3600)
        }
    }

    // Uses the same sign rule as parseDMS without seconds. For example, "-0" with "15" gives
    // -0.25, and "12" with "30" gives 12.5.
    private fun parseDMM(d: TextInputEditText, m: TextInputEditText): Double? {
        val degree = d.text?.toString()?.toDoubleOrNull() ?: return null
        val minute = m.text?.toString()?.toDoubleOrNull() ?: return null

        return if (1.0 / degree < 0) {
            degree - (minute / 60)
        } else {
            degree + (minute / 60)
        }
    }
}
