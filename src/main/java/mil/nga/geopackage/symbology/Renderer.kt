package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

import kotlinx.serialization.Serializable

import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

/**
 * Geometry Renderer
 */
@Serializable
sealed class Renderer {

    /**
     * Label
     */
    var labeling: Labeling? = null

    /**
     * Draw a point icon and label if needed
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param tileWidth tile width
     * @param tileHeight tile height
     * @param canvas canvas to draw on
     * @param featureRow feature row
     * @return true if something was drawn
     */
    abstract fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas, featureRow: FeatureRow): Boolean

    /**
     * Draw a polygon path and label if needed
     *
     * @param path path
     * @param canvas canvas to draw on
     * @param featureRow feature row
     * @return true if something was drawn
     */
    abstract fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean

    /**
     * Draw a polyline path and label if needed
     *
     * @param path path
     * @param canvas canvas to draw on
     * @param featureRow feature row
     * @return true if something was drawn
     */
    abstract fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean

    /**
     * Draw a label for the feature row on the point if the renderer has a
     * label style that determines the label should be drawn
     *
     * @param canvas      canvas
     * @param featureRow  feature row
     * @param point       point
     * @param transform   matrix geometry transform
     * @param boundingBox bounding box
     * @param tileWidth   tile width
     * @param tileHeight  tile height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        point: Point,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int,
    ) {
        // When labeling is null nothing is drawn and no error is raised. The transform, bounding
        // box and tile size go along with the point so the labeling can map it into tile pixel
        // space.
        labeling?.drawLabelIfNeeded(
            canvas,
            featureRow,
            point,
            transform,
            boundingBox,
            tileWidth,
            tileHeight
        )
    }

    /**
     * Draw a label for the feature row on the geometry if the renderer has
     * a label style that determines the label should be drawn
     *
     * @param canvas        canvas
     * @param featureRow    feature row
     * @param geometry      geometry
     * @param transform     matrix geometry transform
     * @param boundingBox   bounding box
     * @param tileWidth     tile width
     * @param tileHeight    tile height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int,
    ) {
        // Same null rule as the point overload. This one passes the whole geometry, so where the
        // label sits on it is left to the labeling rather than chosen here.
        labeling?.drawLabelIfNeeded(
            canvas,
            featureRow,
            geometry,
            transform,
            boundingBox,
            tileWidth,
            tileHeight
        )
    }

    /**
     * Draw a label for the feature row on the point if the renderer has a
     * label style that determines the label should be drawn
     *
     * @param canvas     canvas
     * @param featureRow feature row
     * @param x          tile x coordinate
     * @param y          tile y coordinate
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        x: Float,
        y: Float,
    ) {
        // Unlike the other overloads, x and y are already tile coordinates, so no transform,
        // bounding box or tile size is passed. A null labeling again means nothing is drawn.
        labeling?.drawLabelIfNeeded(canvas, featureRow, x, y)
    }

    /**
     * Initialize the rendering with drawables to be used in the canvas drawing
     *
     * @param context context
     */
    abstract fun initialize(context: Context)

    /**
     * Get the maximum overlay size in pixels when using symbols with
     * rotation. Symbols are expanded into bounding boxes
     * here to account for maximum symbol rotation.
     *
     * @return max size in pixels
     */
    abstract fun getMaxDrawOverlay(): Float

}
