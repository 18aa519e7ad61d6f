/*
 * Builds a polygon feature from a callback sequence: startPolygon, then addRing for each ring,
 * then completePolygon. The polygon under construction is held in a shared Ref.ObjectRef rather
 * than a field, so the caller can see it too. Ring vertices arrive as tile-local pixels and are
 * projected to longitude and latitude. Finished polygons that intersect the WGS84 bounding box are
 * appended to the shared feature list unless an equal feature is already there.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.symbology.Symbology
import kotlin.jvm.internal.Ref
import mil.nga.geopackage.BoundingBox
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.mapsforge.core.util.MercatorProjection

internal class FeaturesDecodePolygonCallback(
    private val polygonFeatureRef: Ref.ObjectRef<Polygon?>,
    private val tileToPixelX: Long,
    private val mapSize: Long,
    private val tileToPixelY: Long,
    private val wgs84BoundingBox: BoundingBox,
    private val features: MutableList<MvtFeature>
    ) : MvtDataSource.DecodePolygonCallback {

    /**
     * Must run before addRing or completePolygon, which dereference the element with !! and would
     * throw if it were still null.
     */
    override fun startPolygon() {
        polygonFeatureRef.element = Polygon()
    }

    override fun addRing(points: List<Point>) {
        // Each ring point is offset by the tile's pixel origin and then projected. The first ring
        // added is the first ring of the Polygon.
        polygonFeatureRef.element!!.addRing(LineString(points.map {
            Point(
                MercatorProjection.pixelXToLongitude(
                    it.x + tileToPixelX,
                    mapSize
                ),
                MercatorProjection.pixelYToLatitude(
                    it.y + tileToPixelY,
                    mapSize
                )
            )
        }))
    }

    override fun completePolygon(
        attributes: Map<String, Any>?,
        layerStyle: Symbology.GsfLayerStyle,
        layerName: String,
        featureId: Long
    ) {
        // Intersection rather than containment is tested, so a polygon that only partly overlaps
        // the box is still kept.
        if (Geometry.intersects(
                polygonFeatureRef.element!!,
                wgs84BoundingBox
            )
        ) {
            // The stored feature wraps the same Polygon instance the ref holds; the next
            // startPolygon replaces the ref's element rather than clearing it, so this feature's
            // geometry is left as it is.
            val feature = MvtFeature(polygonFeatureRef.element!!, attributes, layerName, featureId)
            if (!features.contains(feature))
                features.add(feature)
        }
    }
}
