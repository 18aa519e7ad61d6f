package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

/**
 * Labeling class that can be utilized for drawing features on an Android Canvas.
 *
 */
@Serializable
class Labeling(val labelExpression: String, val symbol: Symbol) {

    /**
     * Label paint
     */
    @Contextual private var _paint: Paint? = null

    /**
     * Field name of label
     */
    private var _field: String? = null

    /**
     * Initialize the labeling
     */
    fun initialize(context: Context) {
        // Strips every leading and trailing bracket, so "[NAME]" becomes the field name "NAME".
        _field = labelExpression.trim('[', ']')
        // Only a TextSymbol gets a paint; for any other symbol _paint stays null and every draw
        // call does nothing.
        if (symbol is TextSymbol) {
            val textSymbol = symbol
            val paint = Paint()
            paint.isAntiAlias = true
            // Font size 10 gives a text size of 22 pixels.
            paint.textSize = textSymbol.font.size.toFloat() + 12
            var fontStyle = Typeface.NORMAL
            // Weight and style are compared as exact, case-sensitive strings; any other value
            // keeps the normal face.
            if (textSymbol.font.weight == "bold") {
                if (textSymbol.font.style == "italic") {
                    fontStyle = Typeface.BOLD_ITALIC
                } else {
                    fontStyle = Typeface.BOLD
                }
            } else if (textSymbol.font.style == "italic") {
                fontStyle = Typeface.ITALIC
            }
            paint.typeface = Typeface.create(textSymbol.font.family, fontStyle)
            // Color holds red, green, blue and alpha as 0-255 values, scaled to 0-1 floats; for
            // example (255, 0, 0, 128) is red at about half opacity. This float overload of
            // Color.valueOf needs API 26.
            paint.color = Color.valueOf(
                textSymbol.color[0].toFloat() / 255,
                textSymbol.color[1].toFloat() / 255,
                textSymbol.color[2].toFloat() / 255,
                textSymbol.color[3].toFloat() / 255
            ).toArgb()
            _paint = paint
        }
    }

    /**
     * Draw a label at the provided geometry centroid location when paint and
     * field name information is provided
     *
     * @param canvas
     * canvas
     * @param featureRow
     * feature row
     * @param geometry
     * feature geometry
     * @param transform
     * bounding box transformation
     * @param boundingBox
     * expected bounding box
     * @param tileWidth
     * tile width
     * @param tileHeight
     * tile height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int
    ) {
        // Both are set only after initialize with a TextSymbol, so the centroid is not computed
        // when no label can be drawn.
        if (_field != null && _paint != null) {
            val centroid = geometry.centroid;
            drawLabelIfNeeded(canvas, featureRow, centroid, transform, boundingBox, tileWidth, tileHeight)
        }
    }

    /**
     * Draw a label at the provided point location when paint and field name
     * information is provided
     *
     * @param canvas
     * canvas
     * @param featureRow
     * feature row
     * @param point
     * point
     * @param transform
     * bounding box transformation
     * @param boundingBox
     * expected bounding box
     * @param tileWidth
     * tile width
     * @param tileHeight
     * tile height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        point: Point,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int
    ) {
        // Local copies let the mutable properties be smart-cast to non-null.
        val paint = _paint
        val field = _field
        if (field != null && paint != null) {
            var transformedPoint = point
            // The point must be in the bounding box projection before it is mapped to tile pixels.
            if (!transform.isSameProjection) {
                transformedPoint = transform.transform(point)
            }
            val x = TileBoundingBoxUtils.getXPixel(tileWidth, boundingBox, transformedPoint.x).toFloat()
            val y = TileBoundingBoxUtils.getYPixel(tileHeight, boundingBox, transformedPoint.y).toFloat()
            drawLabelIfNeeded(canvas, featureRow, x, y, field, paint)
        }
    }

    /**
     * Draw a label at the provided location when paint and field name
     * information is provided
     *
     * @param canvas
     * canvas
     * @param featureRow
     * feature row
     * @param x
     * x drawing location
     * @param y
     * y drawing location
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Float, y: Float) {
        _paint?.let { paint ->
            _field?.let { field -> drawLabelIfNeeded(canvas, featureRow, x, y, field, paint) }
        }
    }

    /**
     * Draw a label at the provided location when paint and field name information is provided
     *
     * @param canvas
     * canvas
     * @param featureRow
     * feature row
     * @param x
     * x drawing location
     * @param y
     * y drawing location
     * @param field
     * field name
     * @param paint
     * paint
     */
    private fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        x: Float,
        y: Float,
        field: String,
        paint: Paint
    ) {

        // A null value draws no label; any other value is drawn as its toString() text.
        val value = featureRow.getValue(field) ?: return
        canvas.drawText(value.toString(), x, y, paint)
    }
}
