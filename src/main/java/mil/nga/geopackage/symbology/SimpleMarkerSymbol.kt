package mil.nga.geopackage.symbology

import android.content.Context

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

import mil.nga.geopackage.R

/**
 * Simple Marker Symbol
 *
 * @property angle Angle the symbol should be rotated in degrees
 * @property color Array of 4 ints for color ranging RGBA 0-255
 * @property outline Line Symbol / null
 * @property size Point size of the graphic
 * @property style Marker Style
 * @property xoffset Offset in pixels along the x axis
 * @property yoffset Offset in pixels along the y axis
 */
@Serializable
@SerialName("esriSMS")
class SimpleMarkerSymbol(
    val angle: Double,
    val color: IntArray,
    val outline: LineSymbol?,
    val size: Double,
    val style: String,
    val xoffset: Double,
    val yoffset: Double,
) : MarkerSymbol() {

    private var _maxDrawOverlay = 0.0f

    /**
     * Throws IllegalArgumentException with the style string when it is not one of the six marker
     * shapes.
     */
    override fun initialize(context: Context) {

        // Resolve the marker drawable, rejecting unknown styles
        val source = when (style) {
            "esriSMSSquare" -> R.drawable.square
            "esriSMSX" -> R.drawable.x
            "esriSMSCross" -> R.drawable.cross
            "esriSMSCircle" -> R.drawable.circle
            "esriSMSDiamond" -> R.drawable.diamond
            "esriSMSTriangle" -> R.drawable.triangle
            else -> throw IllegalArgumentException(style)
        }
    }

    /**
     * The overlay is only set where it is declared, so this always returns 0.
     */
    override fun getMaxDrawOverlay(): Float {
        return _maxDrawOverlay
    }
}
