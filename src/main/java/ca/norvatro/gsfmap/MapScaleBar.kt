/*
 * Extends the mapsforge default scale bar and recolours its stroke paints from the theme's
 * colorOnPrimary attribute. draw skips work when the bar is hidden, the map view has no size, or
 * the bitmap has been destroyed. It repaints the bitmap only when a redraw is flagged, then places
 * it at a corner or centre position worked out from scaleBarPosition and the margins.
 */
package ca.norvatro.gsfmap

import android.content.Context
import org.mapsforge.core.graphics.GraphicContext
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.MapViewDimension
import org.mapsforge.map.model.MapViewPosition
import org.mapsforge.map.scalebar.DefaultMapScaleBar
import org.mapsforge.map.scalebar.MapScaleBar.ScaleBarPosition

class MapScaleBar(context: Context, val mapViewPosition: MapViewPosition, val mapViewDimension: MapViewDimension, graphicFactory: GraphicFactory, displayModel: DisplayModel) : DefaultMapScaleBar(mapViewPosition, mapViewDimension, graphicFactory, displayModel, displayModel.getScaleFactor()) {

    init{
        paintScaleBarStroke.setColor(Theme.getColorFromAttr(context, R.attr.colorOnPrimary));
        paintScaleTextStroke.setColor(Theme.getColorFromAttr(context, R.attr.colorOnPrimary));
    }

    /**
     * Returns the x offset from left. For example, with a 1080 px wide view, a 200 px bitmap and a
     * centre position, (1080 - 0 - 200) / 2 = 440.
     */
    private fun calculatePositionLeft(left: Int, right: Int, width: Int): Int {
        val marginHorizontal = when (this.scaleBarPosition) {
            ScaleBarPosition.BOTTOM_LEFT, ScaleBarPosition.TOP_LEFT -> this.marginHorizontal
            ScaleBarPosition.BOTTOM_CENTER, ScaleBarPosition.TOP_CENTER -> (right - left - width) / 2
            ScaleBarPosition.BOTTOM_RIGHT, ScaleBarPosition.TOP_RIGHT -> right - left - width - this.marginHorizontal
            else -> throw UnsupportedOperationException()
        }
        return marginHorizontal
    }

    /**
     * For a bottom position with a 1920 px high view, a 50 px bitmap and a 10 px margin, the
     * result is 1920 - 0 - 50 - 10 = 1860.
     */
    private fun calculatePositionTop(top: Int, bottom: Int, height: Int): Int {
        return when (this.scaleBarPosition) {
            ScaleBarPosition.BOTTOM_LEFT, ScaleBarPosition.BOTTOM_CENTER, ScaleBarPosition.BOTTOM_RIGHT -> bottom - top - height - this.marginVertical
            ScaleBarPosition.TOP_LEFT, ScaleBarPosition.TOP_CENTER, ScaleBarPosition.TOP_RIGHT -> this.marginVertical
            else -> throw UnsupportedOperationException()
        }
    }

    override fun draw(graphicContext: GraphicContext?) {
        if (!this.isVisible) {
            return
        }
        // Without a view size, neither offset can be computed.
        if (this.mapViewDimension.dimension == null) {
            return
        }
        // Painting into or drawing a destroyed bitmap is skipped.
        if ((this.mapScaleBitmap as AndroidBitmap).isDestroyed) {
            return
        }
        // Repaints the bitmap through mapScaleCanvas. Clearing the flag keeps later frames from
        // repainting until something sets it again.
        if (this.isRedrawNecessary) {
            this.redraw(this.mapScaleCanvas)
            redrawNeeded = false
        }
        val left = this.calculatePositionLeft(
            0,
            this.mapViewDimension.dimension!!.width,
            mapScaleBitmap.width
        ).toFloat()
        val top = calculatePositionTop(
            0,
            this.mapViewDimension.dimension!!.height,
            mapScaleBitmap.height
        ).toFloat()
        // A translation matrix puts the bitmap's top-left corner at the computed offsets.
        val matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
        matrix.translate(left, top)
        graphicContext!!.drawBitmap(mapScaleBitmap, matrix)
    }
}
