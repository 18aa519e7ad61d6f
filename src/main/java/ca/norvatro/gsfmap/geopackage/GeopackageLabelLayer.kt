/*
 * Draws text labels for GeoPackage features on a map canvas. At construction it builds a themed
 * copy of each table's text-symbol labeling and keys it by the original labeling. On each draw it
 * skips tables outside their scale range, converts the visible box from WGS 84 to Web Mercator,
 * queries the table's feature index and hands each row to drawLabel. drawLabel projects the
 * geometry centroid to screen pixels, shifts it by the renderer's offset, turned against the map
 * rotation, and draws it with the themed copy. Rows whose labeling has no themed copy get no
 * label.
 */
package ca.norvatro.gsfmap.geopackage

import android.util.Log

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.Theme
import ca.norvatro.gsfmap.symbology.ClassBreaksRenderer
import ca.norvatro.gsfmap.symbology.Labeling
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.TextSymbol
import ca.norvatro.gsfmap.symbology.UniqueValueRenderer

import kotlin.math.max
import kotlin.math.min

import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.geopackage.tiles.features.DefaultFeatureTiles
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.core.util.MercatorProjection

class GeopackageLabelLayer(
    val gsfMapView: GsfMapView,
    val geopackageFeatureTables: List<GeopackageFeatureTable>
) : ExceptionHandlingLayer() {

    // WGS 84 (EPSG:4326)
    private val _wgs84Projection = ProjectionFactory.getProjection(4326L)
    // Adjust this value based on how much you want to expand the bounding box
    private var widthOverlap = 0f
    /**
     * Vertical counterpart of widthOverlap, added above the top and below the bottom canvas edge;
     * both start at 0 and nothing here changes them.
     */
    private var heightOverlap = 0f

    // Map from each table's labeling to its themed override
    private val _labelingOverrides = mutableMapOf<Labeling, Labeling>()

    init {
        geopackageFeatureTables.forEach { table ->
            val renderer = table.layerStyle.renderer
            val labeling = renderer?.labeling

            // A table whose renderer or labeling is null, or whose symbol is not a TextSymbol,
            // gets no entry, so drawLabel later finds no override and draws nothing for it.
            if (labeling != null) {
                val symbol = labeling.symbol as? TextSymbol
                if (symbol != null) {
                    // The copy keeps the label expression, scales and symbol layout. It takes text
                    // and halo colours from the current theme and fixes the halo size at 2.0.
                    val labelingOverride = Labeling(
                        labelExpression = labeling.labelExpression,
                        maxScale = labeling.maxScale,
                        minScale = labeling.minScale,
                        symbol = TextSymbol(
                            angle = symbol.angle,
                            backgroundColor = symbol.backgroundColor,
                            borderLineColor = symbol.borderLineColor,
                            borderLineSize = symbol.borderLineSize,
                            color = intColorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorOnSurface!!)),
                            font = symbol.font,
                            haloColor = intColorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorSurface!!)),
                            haloSize = 2.0,
                            horizontalAlignment = symbol.horizontalAlignment,
                            kerning = symbol.kerning,
                            verticalAlignment = symbol.verticalAlignment,
                            xoffset = symbol.xoffset,
                            yoffset = symbol.yoffset,
                            rightToLeft = symbol.rightToLeft
                        )
                    )
                    // The override is initialized once here with the view context, not on every
                    // draw.
                    labelingOverride.initialize(gsfMapView.context)
                    // Keyed by the original Labeling, so a later table with an equal labeling
                    // replaces the earlier entry and both share one override.
                    _labelingOverrides[labeling] = labelingOverride
                }
            }
        }
    }

    /**
     * Splits a packed colour int into red, green and blue, then a fixed alpha of 255, which drops
     * the colour's own alpha; for example 0x80FF0000 becomes [255, 0, 0, 255].
     */
    private fun intColorToIntArray(color: Int): IntArray {
        return intArrayOf(
            android.graphics.Color.red(color),
            android.graphics.Color.green(color),
            android.graphics.Color.blue(color),
            255 // Alpha is always fully opaque
        )
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        geopackageFeatureTables.forEach { geopackageFeatureTable ->
            val minScale = geopackageFeatureTable.layerStyle.minScale
            val maxScale = geopackageFeatureTable.layerStyle.maxScale

            // A null or non-positive scale sets no limit on that side. Otherwise minScale gives
            // the lowest zoom allowed and maxScale the highest, each converted through
            // GeopackageManager.getZoomLevel.
            if ((minScale != null && minScale > 0 && zoomLevel < GeopackageManager.getZoomLevel(minScale))
                || (maxScale != null && maxScale > 0 && zoomLevel > GeopackageManager.getZoomLevel(maxScale))
            ) return@forEach // Skip the rendering for this layer if zoomLevel is out of range

            val transformWgs84ToWebMercator = getProjectionToWebMercatorTransform(_wgs84Projection)

            // The Mapsforge box is in degrees; it is rebuilt as a GeoPackage box (min lon, min
            // lat, max lon, max lat) and projected into the Web Mercator metres that the centroid
            // maths in drawLabel assumes.
            val boundingBoxWebMercator = mil.nga.geopackage.BoundingBox(
                boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude
            ).transform(transformWgs84ToWebMercator)

            // The index query uses the unexpanded box, while the per-row intersection test uses
            // the expanded one.
            drawTileQueryIndex(boundingBoxWebMercator, expandBoundingBox(boundingBoxWebMercator, canvas), canvas, geopackageFeatureTable, rotation.degrees.toDouble(), zoomLevel, topLeftPoint)
        }
    }

    private fun getProjectionToWebMercatorTransform(projection: Projection): GeometryTransform {
        // Web Mercator (EPSG:3857)
        return GeometryTransform.create(projection, 3857L)
    }

    private fun expandBoundingBox(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        canvas: Canvas
    ): mil.nga.geopackage.BoundingBox {
        return expandBoundingBox(webMercatorBoundingBox, webMercatorBoundingBox, canvas)
    }

    /**
     * Converts pixel positions just outside the canvas back into Web Mercator coordinates over the
     * given box, then widens the box to include them and clamps it to Web Mercator limits. With
     * both overlaps at 0, pixels 0 and width/height fall on the box's own edges, so the result is
     * the box itself after clamping.
     */
    private fun expandBoundingBox(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        tileWebMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        canvas: Canvas
    ): mil.nga.geopackage.BoundingBox {
        val minLon = TileBoundingBoxUtils.getLongitudeFromPixel(
            canvas.width.toLong(),
            webMercatorBoundingBox,
            tileWebMercatorBoundingBox,
            0f - widthOverlap
        )
        val maxLon = TileBoundingBoxUtils.getLongitudeFromPixel(
            canvas.width.toLong(),
            webMercatorBoundingBox,
            tileWebMercatorBoundingBox,
            canvas.width + widthOverlap
        )
        // Pixel rows grow downwards, so the top edge gives the maximum latitude
        val maxLat = TileBoundingBoxUtils.getLatitudeFromPixel(
            canvas.height.toLong(),
            webMercatorBoundingBox,
            tileWebMercatorBoundingBox,
            0f - heightOverlap
        )
        val minLat = TileBoundingBoxUtils.getLatitudeFromPixel(
            canvas.height.toLong(),
            webMercatorBoundingBox,
            tileWebMercatorBoundingBox,
            canvas.height + heightOverlap
        )

        return TileBoundingBoxUtils.boundWebMercatorBoundingBox(
            mil.nga.geopackage.BoundingBox(
                min(minLon, webMercatorBoundingBox.minLongitude),
                min(minLat, webMercatorBoundingBox.minLatitude),
                max(maxLon, webMercatorBoundingBox.maxLongitude),
                max(maxLat, webMercatorBoundingBox.maxLatitude)
            )
        )
    }

    /**
     * Half the Web Mercator world width in metres; coordinates in [-h, h] map linearly onto [0,
     * mapSize] pixels.
     */
    private val _halfCircumference = 20037508.343

    private fun drawTileQueryIndex(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        expandedBoundingBox: mil.nga.geopackage.BoundingBox,
        canvas: Canvas,
        geopackageFeatureTable: GeopackageFeatureTable,
        mapRotation: Double,
        zoomLevel: Byte,
        topLeftPoint: Point
    ) {
        // With no renderer, the table draws no labels.
        if (geopackageFeatureTable.layerStyle.renderer == null) return
        // GEOM is always requested and the labeling field is dropped when it is null; unique-value
        // and class-breaks renderers also add the field they classify by.
        val columns = listOfNotNull(
            "GEOM",
            geopackageFeatureTable.layerStyle.renderer!!.labeling?.field,
        ).toMutableList()
        if (geopackageFeatureTable.layerStyle.renderer is UniqueValueRenderer) {
            columns += (geopackageFeatureTable.layerStyle.renderer as UniqueValueRenderer).field1
        } else if (geopackageFeatureTable.layerStyle.renderer is ClassBreaksRenderer) {
            columns += (geopackageFeatureTable.layerStyle.renderer as ClassBreaksRenderer).field
        }

        // use closes the result set after drawing, even if drawLabels throws.
        geopackageFeatureTable.featureTableIndex.queryFeatures(columns.toTypedArray(), webMercatorBoundingBox).use { features ->
            drawLabels(expandedBoundingBox, canvas, features, geopackageFeatureTable.layerStyle.renderer!!, mapRotation, zoomLevel, topLeftPoint)
        }
    }

    private fun drawLabels(
        boundingBox: mil.nga.geopackage.BoundingBox,
        canvas: Canvas,
        featureRow: Iterable<FeatureRow>, renderer: Renderer,
        mapRotation: Double,
        zoomLevel: Byte,
        topLeftPoint: Point
    ) {
        featureRow.forEach { row ->
            drawLabel(boundingBox, canvas, row, renderer, mapRotation, zoomLevel, topLeftPoint)
        }
    }

    private fun drawLabel(
        boundingBox: mil.nga.geopackage.BoundingBox,
        canvas: Canvas,
        featureRow: FeatureRow, renderer: Renderer,
        mapRotation: Double,
        zoomLevel: Byte,
        topLeftPoint: Point
    ) {
        // Invalid rows are skipped without logging.
        if (!featureRow.isValid) return

        try {
            val geometry = featureRow.geometry ?: return
            val geom = geometry.geometry ?: return

            // Rows whose geometry envelope misses the expanded box are dropped before any
            // projection work.
            if (!boundingBox.intersects(geometry.getOrBuildBoundingBox(), true)) return


            // Looked up for each row by the renderer's labeling; it is null when no themed copy
            // exists, which turns the final draw call into a no-op.
            val labeling = _labelingOverrides[renderer.labeling]

            val centroid = geom.centroid

            // Pixel width of the whole world at this zoom: the tile size doubled once per zoom
            // level.
            val mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)

            // Worked example: centroid x = 0 with mapSize 1024 gives 512 minus topLeftPoint.x. The
            // y line subtracts from h instead because Mercator y grows northwards and pixel rows
            // grow downwards.
            val x = (((centroid.x + _halfCircumference) / (2 * _halfCircumference) * mapSize) - topLeftPoint.x).toFloat()
            val y = ((((_halfCircumference - centroid.y) / (2 * _halfCircumference) * mapSize) - topLeftPoint.y).toFloat())

            val offsetLength = renderer.getPointLabelOffset(featureRow).toDouble()
            // At 315°, cos ≈ 0.707 and sin ≈ -0.707, so an offset of 10 becomes (7.07, -7.07),
            // which points right and up on screen.
            val offsetAngle = Math.toRadians(315.0)
            val offsetX = (offsetLength * Math.cos(offsetAngle))
            val offsetY = (offsetLength * Math.sin(offsetAngle))

            // Rotates the offset by -mapRotation with the standard 2D rotation; at rotation 0 the
            // offset is unchanged.
            val rotationAngle = Math.toRadians(-mapRotation)
            val rotatedOffsetX =
                (offsetX * Math.cos(rotationAngle) - offsetY * Math.sin(rotationAngle)).toFloat()
            val rotatedOffsetY =
                (offsetX * Math.sin(rotationAngle) + offsetY * Math.cos(rotationAngle)).toFloat()

            val finalX = x + rotatedOffsetX
            val finalY = y + rotatedOffsetY

            // toInt truncates the position toward zero, and the text is drawn at the negated map
            // rotation.
            labeling?.drawLabelIfNeeded(canvas, featureRow, finalX.toInt(), finalY.toInt(), -mapRotation)

        } catch (e: Exception) {
            // A failure is logged and loses only this row's label; the loop in drawLabels carries
            // on with the next row.
            Log.e(
                DefaultFeatureTiles::class.java.simpleName,
                "Failed to draw feature in tile. Table: " + featureRow.table.tableName, e
            )
        }
    }
}
