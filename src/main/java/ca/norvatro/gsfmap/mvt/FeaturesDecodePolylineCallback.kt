/*
 * Assembles one line feature from a callback sequence: startPolyline, then moveTo and lineTo
 * calls, then completePolyline. The line under construction lives in a shared Ref.ObjectRef, which
 * startPolyline replaces with an empty LineString. Every incoming vertex is shifted by the tile's
 * pixel origin and projected to longitude and latitude. On completion, the line is appended to the
 * shared feature list if it intersects the WGS84 bounding box and no equal feature is already
 * present.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.symbology.Symbology
import kotlin.jvm.internal.Ref
import mil.nga.geopackage.BoundingBox
import mil.nga.sf.LineString
import mil.nga.sf.Point
import org.mapsforge.core.util.MercatorProjection

internal class FeaturesDecodePolylineCallback(
    private val lineStringFeatureRef: Ref.ObjectRef<LineString?>,
    private val tileToPixelX: Long,
    private val mapSize: Long,
    private val tileToPixelY: Long,
    private val wgs84BoundingBox: BoundingBox,
    private val features: MutableList<MvtFeature>
    ) : MvtDataSource.DecodePolylineCallback {

    /**
     * Must precede moveTo, lineTo and completePolyline, which all use !! on the element.
     */
    override fun startPolyline() {
        lineStringFeatureRef.element = LineString()
    }

    /**
     * moveTo does not begin a new part; it appends a vertex exactly as lineTo does. All vertices
     * between startPolyline and completePolyline therefore form a single LineString, even if there
     * are several moveTo calls.
     */
    override fun moveTo(pixelX: Double, pixelY: Double) {
        val projectedX = MercatorProjection.pixelXToLongitude(pixelX + tileToPixelX, mapSize)
        val projectedY = MercatorProjection.pixelYToLatitude(pixelY + tileToPixelY, mapSize)

        lineStringFeatureRef.element!!.addPoint(Point(projectedX, projectedY))
    }

    override fun lineTo(pixelX: Double, pixelY: Double) {
        val projectedX = MercatorProjection.pixelXToLongitude(pixelX + tileToPixelX, mapSize)
        val projectedY = MercatorProjection.pixelYToLatitude(pixelY + tileToPixelY, mapSize)

        lineStringFeatureRef.element!!.addPoint(Point(projectedX, projectedY))
    }

    override fun completePolyline(
        attributes: Map<String, Any>?,
        layerStyle: Symbology.GsfLayerStyle,
        layerName: String,
        featureId: Long
    ) {
        // A line crossing the box with no vertex inside it still counts, because the test is for
        // intersection, not containment.
        if (Geometry.intersects(
                lineStringFeatureRef.element!!,
                wgs84BoundingBox
            )
        ) {
            // The feature keeps the LineString instance that the ref currently holds; the next
            // startPolyline assigns a new one instead of clearing it.
            val feature = MvtFeature(lineStringFeatureRef.element!!, attributes, layerName, featureId)
            if (!features.contains(feature))
                features.add(feature)
        }
    }
}
