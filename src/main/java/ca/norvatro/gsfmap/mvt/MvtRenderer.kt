/*
 * Draws tiles from an MvtDataSource onto a Mapsforge canvas, either as vector features decoded
 * from PBF data or as PNG images split into sub-tiles. The two public draw overloads choose the
 * path by the source's format, and formats other than PBF and PNG draw nothing. Vector drawing and
 * labeling both go through decodeVectorTile with point, polyline and polygon callbacks. Those
 * callbacks keep per-feature state that is cleared in the start call, filled by moveTo/lineTo or
 * addRing, and used in the complete call, so they depend on that order. drawLabels is a separate
 * pass over every tile in a bounding box, and each layer style's renderer does the actual
 * painting.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.mvt.MvtDataSource.Format
import ca.norvatro.gsfmap.symbology.Symbology.GsfLayerStyle
import mil.nga.sf.Point
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FillRule
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.TilePosition
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.util.LayerUtil
import kotlin.math.log10

/**
 * Open so subclasses can override drawPBF and drawLabels; all data, styles, filters and zoom
 * limits are read from mvtDataSource on each call.
 */
open class MvtRenderer(

    internal val mvtDataSource: MvtDataSource
) {

    /**
     * Draws with no offset, so the tile's pixel (0,0) lands on the canvas origin.
     */
    fun draw(tile: Tile, mapRotation: Double, canvas: Canvas) {
        if (this.mvtDataSource.format === Format.PBF) {
            this.drawPBF(tile, 0, 0, mapRotation, canvas)
        } else if (this.mvtDataSource.format === Format.PNG) {
            this.drawPNG(tile, 0, 0, canvas)
        }
    }

    /**
     * Shifts all drawing by the tile's on-screen position, truncated to whole pixels.
     */
    fun draw(tilePosition: TilePosition, mapRotation: Double, canvas: Canvas) {
        if (this.mvtDataSource.format === Format.PBF) {
            this.drawPBF(tilePosition.tile, tilePosition.point.x.toInt(), tilePosition.point.y.toInt(), mapRotation, canvas)
        } else if (this.mvtDataSource.format === Format.PNG) {
            this.drawPNG(tilePosition.tile, tilePosition.point.x.toInt(), tilePosition.point.y.toInt(), canvas)
        }
    }

    /**
     * The two paths are created once per tile and reused for every feature. The start callbacks
     * clear them, so a path never carries geometry into the next feature.
     */
    protected open fun drawPBF(tile: Tile, absoluteOffsetX: Int, absoluteOffsetY: Int, mapRotation: Double, canvas: Canvas) {

        val polylinePath = AndroidGraphicFactory.INSTANCE.createPath()
        val polygonPath = AndroidGraphicFactory.INSTANCE.createPath()
        // With NON_ZERO, whether a hole inside a polygon stays empty depends on each ring's
        // winding direction.
        polygonPath.setFillRule(FillRule.NON_ZERO)

        val vectorTile = this.mvtDataSource.getVectorTile(tile.tileX, tile.tileY, tile.zoomLevel)

        // Attributes whose filter value is null are dropped, and each remaining value becomes a
        // one-element list. For example, {"type": "road", "x": null} becomes {"type": ["road"]}.
        val attributeFilter = mutableMapOf<String, List<String>>()
        for ((attribute, value) in this.mvtDataSource.attributeFilterForRendering) {
            if (value != null) {
                attributeFilter[attribute] = listOf(value)
            }
        }

        // Passes null where drawLabels passes its list of labeled layer names, followed by the
        // rendering filter and the per-layer rendering zoom limits.
        this.mvtDataSource.decodeVectorTile(vectorTile, tile, object : MvtDataSource.DecodePointCallback {
            override fun newPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                // The pixel position is truncated before the offset is added, so for pixelX 10.7
                // and offset 256 the point is drawn at x 266.
                layerStyle.renderer?.drawPoint(absoluteOffsetX + pixelX.toInt(), absoluteOffsetY + pixelY.toInt(), mapRotation, canvas, attributes)
            }
        }, object : MvtDataSource.DecodePolylineCallback {
            override fun startPolyline() {
                polylinePath.clear()
            }
            override fun moveTo(pixelX: Double, pixelY: Double) {
                polylinePath.moveTo(pixelX.toFloat() + absoluteOffsetX, pixelY.toFloat() + absoluteOffsetY)
            }
            override fun lineTo(pixelX: Double, pixelY: Double) {
                polylinePath.lineTo(pixelX.toFloat() + absoluteOffsetX, pixelY.toFloat() + absoluteOffsetY)
            }
            override fun completePolyline(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                layerStyle.renderer?.drawPolyline(polylinePath, canvas, attributes)
            }
        }, object : MvtDataSource.DecodePolygonCallback {
            override fun startPolygon() {
                polygonPath.clear()
            }
            override fun addRing(points: List<Point>) {
                // Closes each ring explicitly. For points A, B, C the path is moveTo A, lineTo B,
                // lineTo C, lineTo A. A one-point ring only gets moveTo, because the index-0
                // branch is checked first.
                points.forEachIndexed { index, point ->
                    if (index == 0) {
                        polygonPath.moveTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY)
                    } else if (index == points.size - 1) {
                        polygonPath.lineTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY)
                        polygonPath.lineTo(points.first().x.toFloat() + absoluteOffsetX, points.first().y.toFloat() + absoluteOffsetY)
                    } else {
                        polygonPath.lineTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY)
                    }
                }
            }
            override fun completePolygon(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                // tile.origin goes to the renderer alongside the path, which is already in canvas
                // coordinates.
                layerStyle.renderer?.drawPolygon(polygonPath, canvas, attributes, tile.origin)
            }
        }, null, attributeFilter, this.mvtDataSource.layerMinZoomLevels, this.mvtDataSource.layerMaxZoomLevels)
    }

    open fun drawLabels(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: org.mapsforge.core.model.Point, displayModel: DisplayModel, mapRotation: Double) {

        // PNG sources carry no attributes, so they get no labels.
        if (this.mvtDataSource.format !== Format.PBF) {
            return
        }

        // Keeps only layers whose renderer has a labeling field that is non-null and non-empty.
        // For these layers, renderer and labeling are both non-null, which the non-null assertions
        // in the callbacks below depend on.
        val labeledLayerStyles = mutableMapOf<String, GsfLayerStyle>()
        for ((key, value) in this.mvtDataSource.layerStyles) {
            val labeling = value.renderer?.labeling
            if (labeling?.field.isNullOrEmpty()) {
                continue
            }
            labeledLayerStyles[key] = value
        }

        val labeledLayerNames = mutableListOf<String>()
        for ((key) in labeledLayerStyles) {
            labeledLayerNames.add(key)
        }

        // Features already labeled, per layer, so a feature spanning several tiles is labeled once
        val labeledFeatures = mutableMapOf<String, HashSet<Long>>()
        val tileSize = displayModel.tileSize
        for (position in LayerUtil.getTilePositions(boundingBox, zoomLevel, topLeftPoint, tileSize)) {
            // The tile is fetched at the zoomLevel argument rather than at the position tile's own
            // zoom.
            val vectorTile = this.mvtDataSource.getVectorTile(position.tile.tileX, position.tile.tileY, zoomLevel)

            val absoluteOffsetX = position.point.x.toInt()
            val absoluteOffsetY = position.point.y.toInt()

            // Built like the rendering filter in drawPBF, but from the labeling filter map. It is
            // rebuilt for every tile even though its source does not change inside this loop.
            val attributeFilter = mutableMapOf<String, List<String>>()
            for ((attribute, value) in this.mvtDataSource.attributeFilterForLabeling) {
                if (value != null) {
                    attributeFilter[attribute] = listOf(value)
                }
            }

            this.mvtDataSource.decodeVectorTile(vectorTile, position.tile, object : MvtDataSource.DecodePointCallback {
                override fun newPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    if (labeledFeatures[layerName] == null) {
                        labeledFeatures[layerName] = HashSet()
                    }
                    if (labeledFeatures[layerName]!!.contains(featureId)) {
                        return
                    }
                    // A missing attribute or a null attribute map gives an empty label, and the
                    // feature is then skipped. Any other value is turned into text with toString,
                    // so a number 12 becomes "12".
                    val labelValue = attributes?.get(layerStyle.renderer!!.labeling!!.field) ?: ""
                    val labelText = labelValue.toString()
                    if (labelText.isEmpty()) {
                        return
                    }
                    layerStyle.renderer?.drawLabel(canvas, labelText, (absoluteOffsetX + pixelX).toInt(), (absoluteOffsetY + pixelY).toInt(), mapRotation)
                    labeledFeatures[layerName]!!.add(featureId)
                }
            }, object : MvtDataSource.DecodePolylineCallback {

                // Points are stored in tile pixel space, and the offset is added only when the
                // label is drawn. moveTo and lineTo both append, so all parts of a multi-part line
                // end up in one list.
                val points = mutableListOf<Point>()
                override fun startPolyline() {
                    points.clear()
                }
                override fun moveTo(pixelX: Double, pixelY: Double) {
                    points.add(Point(pixelX, pixelY))
                }
                override fun lineTo(pixelX: Double, pixelY: Double) {
                    points.add(Point(pixelX, pixelY))
                }
                override fun completePolyline(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    if (labeledFeatures[layerName] == null) {
                        labeledFeatures[layerName] = HashSet()
                    }
                    if (labeledFeatures[layerName]!!.contains(featureId)) {
                        return
                    }
                    val labelValue = attributes?.get(layerStyle.renderer!!.labeling!!.field) ?: ""
                    val labelText = labelValue.toString()
                    if (labelText.isEmpty()) {
                        return
                    }

                    // The label goes at Geometry.getMiddlePoint of the collected vertices.
                    val labelPoint = Geometry.getMiddlePoint(this.points)
                    layerStyle.renderer?.drawLabel(canvas, labelText, absoluteOffsetX + labelPoint.x.toInt(), labelPoint.y.toInt() + absoluteOffsetY, mapRotation)
                    labeledFeatures[layerName]!!.add(featureId)
                }
            }, object : MvtDataSource.DecodePolygonCallback {

                // Collects every ring of the current polygon as given; nothing is drawn until
                // completePolygon.
                val polygonPoints = mutableListOf<List<Point>>()
                override fun startPolygon() {
                    polygonPoints.clear()
                }
                override fun addRing(points: List<Point>) {
                    polygonPoints.add(points)
                }
                override fun completePolygon(attributes: Map<String, Any>?, layerStyle: GsfLayerStyle, layerName: String, featureId: Long) {
                    if (labeledFeatures[layerName] == null) {
                        labeledFeatures[layerName] = HashSet()
                    }
                    if (labeledFeatures[layerName]!!.contains(featureId)) {
                        return
                    }
                    val labelValue = attributes?.get(layerStyle.renderer!!.labeling!!.field) ?: ""
                    val labelText = labelValue.toString()
                    if (labelText.isEmpty()) {
                        return
                    }
                    // With no rings there is no point to compute a label from, so the feature is
                    // skipped and is not marked as labeled.
                    if (this.polygonPoints.isEmpty()) {
                        return
                    }

                    // Geometry.getLabelPoint receives all rings together, including any after the
                    // first.
                    val labelPoint = Geometry.getLabelPoint(this.polygonPoints)
                    layerStyle.renderer?.drawLabel(canvas, labelText, (labelPoint.x + absoluteOffsetX).toInt(), (labelPoint.y + absoluteOffsetY).toInt(), mapRotation)
                    labeledFeatures[layerName]!!.add(featureId)
                }
            }, labeledLayerNames, attributeFilter, this.mvtDataSource.labelMinZoomLevels, this.mvtDataSource.labelMaxZoomLevels)
        }
    }

    // Splits the tile into PNG sub-tiles of the source's tile size, each one drawn at the matching higher zoom level
    private fun drawPNG(tile: Tile, absoluteOffsetX: Int, absoluteOffsetY: Int, canvas: Canvas) {
        // Integer ratio of the map tile size to the PNG tile size. For tileSize 512 and
        // pngTileSize 256 it is 2, which gives 2×2 sub-tiles. If the PNG tiles are larger than the
        // map tile, the ratio is 0 and the loops draw nothing.
        val zoomOffset = tile.tileSize / this.mvtDataSource.pngTileSize
        // log10(n)/log10(2) is log2 of the ratio, truncated. A ratio of 2 gives 1, so sub-tiles
        // come from one zoom level deeper; a ratio of 1 gives 0.
        val zoom = (log10(zoomOffset.toDouble()) / log10(2.0)).toInt().toByte()
        for (subX in 0 until zoomOffset) {
            for (subY in 0 until zoomOffset) {
                // Child tile indices at the deeper zoom. For tileX 3 and a ratio of 2, the
                // children are x 6 and 7.
                val x = tile.tileX * zoomOffset + subX
                val y = tile.tileY * zoomOffset + subY
                val z = (tile.zoomLevel + zoom).toByte()
                // Each destination square is pngTileSize wide, shifted by the tile's offset. For
                // subX 1, size 256 and offset 100, it spans 356 to 612.
                val left = subX * this.mvtDataSource.pngTileSize + absoluteOffsetX
                val top = subY * this.mvtDataSource.pngTileSize + absoluteOffsetY
                val right = (subX + 1) * this.mvtDataSource.pngTileSize + absoluteOffsetX
                val bottom = (subY + 1) * this.mvtDataSource.pngTileSize + absoluteOffsetY
                this.drawPNGSubtile(x, y, z, canvas, left, top, right, bottom)
            }
        }
    }

    private fun drawPNGSubtile(x: Int, y: Int, zoom: Byte, canvas: Canvas, dstLeft: Int, dstTop: Int, dstRight: Int, dstBottom: Int) {
        // The source may map the requested tile to another position and zoom. The offset and zoom
        // adjustment below are still computed from the requested x, y and zoom.
        val position = this.mvtDataSource.getAdjustedTilePosition(x, y, zoom)
        val blob = this.mvtDataSource.getBlob(position.x, position.y, position.zoom)
        // A missing blob leaves this square of the canvas untouched.
        if (blob == null) {
            return
        }
        blob.inputStream().use { inputStream ->
            val tileBitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(inputStream, 256, true)
            try {
                // The source rectangle begins at minus the offset and is 256/zoomAdjustment pixels
                // wide. With zoomAdjustment 2, a 128-pixel part of the bitmap is scaled up to fill
                // the destination square.
                val offset = this.mvtDataSource.getTileOffset(x, y, zoom, 256)
                val zoomAdjustment = this.mvtDataSource.getZoomAdjustment(zoom)
                canvas.drawBitmap(tileBitmap, -offset.first, -offset.second, -offset.first + 256 / zoomAdjustment, -offset.second + 256 / zoomAdjustment, dstLeft, dstTop, dstRight, dstBottom)
            } finally {
                // Runs even if drawing throws, so the decoded bitmap's reference count is always
                // released.
                tileBitmap.decrementRefCount()
            }
        }
    }

}
