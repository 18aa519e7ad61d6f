package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import kotlinx.serialization.Contextual
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FontFamily
import org.mapsforge.core.graphics.FontStyle
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A simple labeling implementation.
 *
 * This class adds convenience methods to accept and draw more common Mapsforge and GeoPackage objects.
 */
@Serializable
class Labeling(
    /**
     * An expression wrapped in square [] brackets. At minimum, this expression will reference a single attribute
     * field name from a geopackage feature table.
     */
    val labelExpression: String,
    /**
     * The max map scale for the label.
     */
    val maxScale: Double,
    /**
     * The min map scale for the label.
     */
    val minScale: Double,
    /**
     * The text symbology to apply to the label.
     */
    val symbol: Symbol
) {
    @Contextual private var _paint: Paint? = null
    @Polymorphic private var _strokePaint: Paint? = null
    private var _field: String? = null

    /**
     * The field name from the feature table which shall be used to produce label text. This field is
     * parsed from the labelExpression by initialize().
     */
    val field: String?
        get() = this._field

    /**
     * Initializes the labeling object with an Android context (used to convert the halo size into pixels)
     */
    fun initialize(context: Context) {
        // Strips every leading and trailing bracket, so "[NAME]" and "NAME" both give the field
        // NAME.
        this._field = labelExpression.trim('[', ']')

        // With a non-text symbol the field is still set but no paint is created, so every
        // drawLabel and drawLabelIfNeeded call returns without drawing.
        if (symbol !is TextSymbol) {
            return
        }

        val paint = AndroidGraphicFactory.INSTANCE.createPaint()
        val textSymbol = symbol
        // Text size is the font size plus 12 pixels; a size of 10 gives 22.
        paint.setTextSize(textSymbol.font.size.toFloat() + 12f)

        // The "bold" and "italic" checks are case-sensitive; any other value falls back to the
        // normal style.
        val style = if (textSymbol.font.weight == "bold" && textSymbol.font.style == "italic") FontStyle.BOLD_ITALIC else if (textSymbol.font.weight == "bold") FontStyle.BOLD else if (textSymbol.font.style == "italic") FontStyle.ITALIC else FontStyle.NORMAL
        paint.setTypeface(FontFamily.DEFAULT, style)

        // Color holds four 0–255 channels in red, green, blue, alpha order, so it needs at least
        // four entries. Each is scaled to 0–1, so 255 becomes 1.0.
        paint.setColor(Color.valueOf(
            textSymbol.color[0].toFloat() / 255f,
            textSymbol.color[1].toFloat() / 255f,
            textSymbol.color[2].toFloat() / 255f,
            textSymbol.color[3].toFloat() / 255f).toArgb()
        )

        _paint = paint

        // A halo needs both its color and its size. Without both, only the fill text is drawn.
        if (textSymbol.haloColor == null || textSymbol.haloSize == null)
            return

        val strokePaint =  AndroidGraphicFactory.INSTANCE.createPaint()
        strokePaint.setStyle(Style.STROKE)
        strokePaint.setTextSize(textSymbol.font.size.toFloat() + 12f)
        strokePaint.setTypeface(FontFamily.DEFAULT, style)
        strokePaint.setColor(Color.valueOf(
            textSymbol.haloColor[0].toFloat() / 255f,
            textSymbol.haloColor[1].toFloat() / 255f,
            textSymbol.haloColor[2].toFloat() / 255f,
            textSymbol.haloColor[3].toFloat() / 255f).toArgb()
        )
        // The halo size is in dp. A size of 2 on a display with density 2.0 gives a 4 px stroke.
        strokePaint.setStrokeWidth(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                textSymbol.haloSize.toFloat(),
                context.resources.displayMetrics
            )
        )

        _strokePaint = strokePaint
    }

    /**
     * Draws a label for the provided feature & geometry if the instance is configured properly
     * @param canvas - mapsforge canvas
     * @param featureRow - row to fetch why value from
     * @param geometry - geometry to caclulate centroid from
     * @param rotation - map view rotation in degrees
     * @param transform - tranform from which the geometry was extracted
     * @param boundingBox - bounding box of the canvas
     * @param tileWidth - tile width in pixels
     * @param tileHeight - tile height in pixels
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        rotation: Double,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int)
    {
        // The check comes before the centroid is computed, so an unset field or a non-text symbol
        // costs no geometry work.
        val paint = _paint

        if (this._field == null || paint == null)
            return

        drawLabelIfNeeded(canvas, featureRow, geometry.centroid, rotation, transform, boundingBox, tileWidth, tileHeight)
    }

    /**
     * Draws a label for the provided feature & geometry if the instance is configured properly
     * @param canvas - mapsforge canvas
     * @param featureRow - row to fetch why value from
     * @param point - point to draw the label at
     * @param rotation - map view rotation in degrees
     * @param transform - tranform from which the geometry was extracted
     * @param boundingBox - bounding box of the canvas
     * @param tileWidth - tile width in pixels
     * @param tileHeight - tile height in pixels
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        point: Point,
        rotation: Double,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int)
    {
        val paint = _paint
        val label = this._field

        if (label == null  || paint  == null)
            return;

        // The point must be in the projection of boundingBox before it is converted to tile
        // pixels.
        val transformedPoint = if (transform.isSameProjection) point else transform.transform(point)

        drawLabel(
            canvas,
            featureRow,
            TileBoundingBoxUtils.getXPixel(tileWidth.toLong(), boundingBox, transformedPoint.x.toDouble()).toInt(),
            TileBoundingBoxUtils.getYPixel(tileHeight.toLong(), boundingBox, transformedPoint.y.toDouble()).toInt(),
            rotation,
            label,
            paint)
    }

    /**
     * Draws a label for the provided feature & geometry if the instance is configured properly
     * @param canvas - mapsforge canvas
     * @param featureRow - row to fetch why value from
     * @param x - target pixel to draw the centered label on the X axis
     * @param y - target pixel to draw the centered label on the Y axis
     * @param rotation - map view rotation in degrees
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        x: Int,
        y: Int,
        rotation: Double)
    {
        val paint = _paint
        val label = this._field

        if (label == null  || paint  == null)
            return;

        drawLabel(
            canvas,
            featureRow,
            x,
            y,
            rotation,
            label,
            paint)
    }

    /**
     * Draws a custom label
     * @param canvas - mapsforge canvas
     * @param label - label to draw
     * @param x - target pixel to draw the centered label on the X axis
     * @param y - target pixel to draw the centered label on the Y axis
     * @param mapRotation - map view rotation in degrees
     */
    fun drawLabel(
        canvas: Canvas,
        label: String,
        x: Int,
        y: Int,
        mapRotation: Double)
    {
        val paint = _paint
        if (paint  == null) return

        drawLabel(
            canvas,
            label,
            x,
            y,
            mapRotation,
            paint)
    }

    /**
     * Performs wrapping of labels etc
     */
    private fun drawLabel(
        canvas: Canvas,
        featureRow: FeatureRow,
        x: Int,
        y: Int,
        rotation: Double,
        field: String,
        paint: Paint)
    {
        // A null attribute value draws no label.
        val value = featureRow.getValue(field) ?: return
        val valueString = value.toString() ?: return

        val maxLineLength = 15
        val maxLabelLength = 100

        // clean up label text, word wrapping, max length
        var newValueString = ""
        var currentLine = ""

        // A line breaks only after it exceeds 15 characters, so lines can run longer than that.
        // "Lake Superior Provincial Park" becomes "Lake Superior Provincial" and "Park". A single
        // long word is never split.
        for (word in valueString.split(" ")) {
            if (currentLine.length > maxLineLength) {
                newValueString += currentLine + "\n"
                currentLine = word
            }
            else {
                currentLine += (if (currentLine.length > 0) " " else "") + word
            }
        }
        newValueString += currentLine

        // The result stays within 100 characters including newlines: the first 99 are kept,
        // trailing whitespace is trimmed, and an ellipsis is appended.
        if (newValueString.length > maxLabelLength) {
            newValueString = newValueString.substring(0, maxLabelLength - 1).trim()
            newValueString += '…'
        }

        drawLabel(
            canvas,
            newValueString,
            x,
            y,
            rotation,
            paint)
    }

    private fun drawLabel(
        canvas: Canvas,
        label: String,
        x: Int,
        y: Int,
        rotation: Double,
        paint: Paint)
    {
        var currentLineOff = 0;
        // Degrees become radians with the sign flipped; a rotation of 90 gives -π/2.
        var rotationRadians = (-rotation * PI) / 180.0;

        // draw each line of the label
        for (line in label.split("\n")) {
            // The halo is drawn before the fill, so the fill text paints over the stroke.
            run {
                val strokePaint = _strokePaint;
                if (strokePaint != null) {
                    // The halo width is measured with the stroke paint, so its baseline end
                    // matches the stroked glyphs.
                    val lineW = strokePaint.getTextWidth(line.toString());

                    // Each line's baseline runs from pt1 to pt2, rotated about (x, y).
                    val pt1 = Coordinate(0, currentLineOff).rotate(rotationRadians)
                    val pt2 = Coordinate(lineW, currentLineOff).rotate(rotationRadians)

                    canvas.drawTextRotated(
                        line, x + pt1.x, y + pt1.y,
                        x + pt2.x, y + pt2.y, strokePaint)
                }
            }

            // finally draw the text
            run {
                val lineW = paint.getTextWidth(line.toString());

                val pt1 = Coordinate(0, currentLineOff).rotate(rotationRadians)
                val pt2 = Coordinate(lineW, currentLineOff).rotate(rotationRadians)

                canvas.drawTextRotated(
                    line, x + pt1.x, y + pt1.y,
                    x + pt2.x, y + pt2.y, paint)
            }

            // increment the y draw location
            currentLineOff -= paint.getTextHeight(line)
        }
    }

    /**
     * Utility class within the renderer
     */
    private data class Coordinate(val x: Int, val y: Int) {

        /**
         * This is a standard rotation with y negated afterwards. At zero radians (0, -20) becomes
         * (0, 20). Results are truncated toward zero.
         */
        fun rotate(radians: Double): Coordinate {
            val newX = x * cos(radians) - y * sin(radians)
            val newY = -(x * sin(radians) + y * cos(radians))
            return Coordinate(newX.toInt(), newY.toInt())
        }
    }

    companion object {
        /**
         * Unknown keys in the payload are ignored, so extra JSON fields do not fail parsing.
         */
        private val _jsonParser = Json { ignoreUnknownKeys = true }

        /**
         * Parses a labeling object from a JSON payload, returning null for an empty string.
         *
         * @param labelingJson - The labeling JSON to parse
         */
        @Throws(SerializationException::class)
        fun fromJson(labelingJson: String): Labeling? {

            // Only an exactly empty string returns null; whitespace-only input reaches the parser
            // and throws.
            if (labelingJson.isEmpty())
                return null;

            return _jsonParser.decodeFromString<Labeling>(labelingJson)
        }
    }
}
