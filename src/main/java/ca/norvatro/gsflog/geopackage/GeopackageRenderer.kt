/*
 * Draws GeoPackage feature tables onto a mapsforge canvas for one map tile. draw and drawLabels
 * convert the tile's WGS84 bounding box to Web Mercator, skip tables whose layer style scale range
 * excludes the current zoom, and query each remaining table's spatial index for features in that
 * box. Each returned row goes to the table's renderer, which draws its geometry relative to the
 * tile's top-left point. A failure on one feature is logged and skipped, so the rest of the tile
 * still draws.
 */
package ca.norvatro.gsflog.geopackage

import android.util.Log

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.symbology.ClassBreaksRenderer
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.UniqueValueRenderer

import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.geopackage.tiles.features.DefaultFeatureTiles

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

class GeopackageRenderer(private val _geopackageFeatureTables: List<GeopackageFeatureTable>) {

    fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, mapRotation: Double, tileSize: Int) {


        // The mil.nga box takes min longitude, min latitude, max longitude, max latitude; it is
        // converted once per call and shared by every table's index query.
        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude))
        for (featureTable in _geopackageFeatureTables) {

            // A null or non-positive minScale turns this check off; otherwise zooms below the
            // level derived from minScale skip the table.
            if ((featureTable.layerStyle.minScale ?: 0.0) > 0 && zoomLevel < GeopackageManager.getZoomLevel(featureTable.layerStyle.minScale!!)) {

                continue

            }

            // A positive maxScale caps the zoom instead; if its derived level is 15, zoom 16 skips
            // the table while zoom 15 still draws.
            if ((featureTable.layerStyle.maxScale ?: 0.0) > 0 && zoomLevel > GeopackageManager.getZoomLevel(featureTable.layerStyle.maxScale!!)) {

                continue

            }


            drawTileQueryIndex(featureTable, webMercatorBoundingBox, topLeftPoint, canvas, mapRotation, zoomLevel, tileSize)

        }

    }

    private fun drawTileQueryIndex(featureTable: GeopackageFeatureTable, webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, origin: Point, canvas: Canvas, mapRotation: Double, zoomLevel: Byte, tileSize: Int) {


        // Only the geometry column and the column the renderer classifies on are queried: field1
        // for unique-value renderers, field for class-breaks renderers, and nothing extra for
        // other renderer types.
        val cols = mutableListOf("GEOM")
        val renderer = featureTable.layerStyle.renderer
        if (renderer is UniqueValueRenderer) {

            cols.add(renderer.field1)

        } else if (renderer is ClassBreaksRenderer) {

            cols.add(renderer.field)

        }


        // Calls on the same table object run one at a time for as long as its cursor is open and
        // being drawn.
        synchronized(featureTable) {

            val cursor = featureTable.featureTableIndex.queryFeatures(cols.toTypedArray(), webMercatorBoundingBox)

            // use closes the cursor even when drawing throws.
            cursor.use {

                // The non-null assertion throws if the layer style has no renderer, although the
                // column choice above already handled that case.
                drawTile(origin, canvas, cursor, featureTable.layerStyle.renderer!!, mapRotation, zoomLevel, tileSize)

            }

        }

    }

    private fun drawTile(origin: Point, canvas: Canvas, results: Iterable<FeatureRow>, renderer: Renderer, mapRotation: Double, zoomLevel: Byte, tileSize: Int) {


        for (row in results) {

            drawFeature(origin, canvas, row, renderer, mapRotation, zoomLevel, tileSize)

        }

    }


    private fun drawFeature(origin: Point, canvas: Canvas, row: FeatureRow, renderer: Renderer, mapRotation: Double, zoomLevel: Byte, tileSize: Int ) {

        // Invalid rows are skipped before their geometry is read.
        if (!row.isValid) {

            return

        }

        try {

            // Rows with no geometry data, or data that holds no parsed geometry, are skipped
            // without logging.
            val geometryData: GeoPackageGeometryData = row.geometry ?: return
            val geometry = geometryData.geometry ?: return
            renderer.drawShape(origin, canvas, row, geometry, mapRotation, zoomLevel, tileSize)

        } catch (e: Exception) {

            // Logs the table name and carries on with the next row, so one bad feature does not
            // abort the tile.
            Log.e(DefaultFeatureTiles::class.java.simpleName,
                "Failed to draw feature in tile. Table: " + row.table.tableName, e);

        }

    }


    fun drawLabels(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, mapRotation: Double, tileSize: Int) {


        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude))
        for (featureTable in _geopackageFeatureTables) {

            if ((featureTable.layerStyle.minScale ?: 0.0) > 0 && zoomLevel < GeopackageManager.getZoomLevel(featureTable.layerStyle.minScale!!)) {

                continue

            }

            if ((featureTable.layerStyle.maxScale ?: 0.0) > 0 && zoomLevel > GeopackageManager.getZoomLevel(featureTable.layerStyle.maxScale!!)) {

                continue

            }


            drawTileQueryIndex(featureTable, webMercatorBoundingBox, topLeftPoint, canvas, mapRotation, zoomLevel, tileSize)

        }

    }

}
