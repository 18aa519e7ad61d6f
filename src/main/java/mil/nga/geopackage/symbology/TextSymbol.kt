/*
 * Holds the settings of a text symbol decoded with kotlinx.serialization and fits them to the
 * Symbol drawing hooks. Its initialize and drawText bodies are empty, the point, polyline and
 * polygon draw methods return false, and getMaxDrawOverlay returns 0, so drawing reads none of the
 * stored fields.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name esriTS, not the class name, identifies this type in serialized data.
 */
@Serializable
@SerialName("esriTS")
class TextSymbol(
    val angle: Double,
    val backgroundColor: IntArray?,
    val borderLineColor: IntArray?,
    val borderLineSize: Double?,
    val color: IntArray,
    val font: Font,
    val haloColor: IntArray,
    val haloSize: Double,
    val horizontalAlignment: String,
    val kerning: Boolean,
    val verticalAlignment: String,
    val xoffset: Double,
    val yoffset: Double,
    val rightToLeft: Boolean
) : Symbol() {

    override fun initialize(context: Context) {

    }

    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas
    ): Boolean {
        return false
    }

    override fun getMaxDrawOverlay(): Float {
        return 0f
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {

    }

}
