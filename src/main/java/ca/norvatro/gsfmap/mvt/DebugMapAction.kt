/*
 * On a map click, builds a box reaching 10 metres in each direction from the tapped point and asks
 * the first registered MvtDataSource for the features inside it. It logs each feature's layer name
 * and attributes, then replaces everything on the debug layer with those features converted from
 * WGS84 to Web Mercator.
 */
package ca.norvatro.gsfmap.mvt

import android.util.Log

import ca.norvatro.gsfmap.DebugLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.MapAction

import mil.nga.geopackage.BoundingBox
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

class DebugMapAction : MapAction() {

  override fun destroy() { }

  override fun onClick(latitude: Double, longitude: Double, gsfMapView: GsfMapView) {
    val pt = Point(longitude, latitude)

    val lonOffset = Geometry.metersToDegreesLongitude(pt, 10.0)
    val latOffset = Geometry.metersToDegreesLatitude(pt, 10.0)

    val boundingBox = BoundingBox(
      longitude - lonOffset,
      latitude - latOffset,
      longitude + lonOffset,
      latitude + latOffset
    )

    val linestring = LineString(
      listOf(
        Point(boundingBox.minLongitude, boundingBox.maxLatitude),
        Point(boundingBox.maxLongitude, boundingBox.maxLatitude),
        Point(boundingBox.maxLongitude, boundingBox.minLatitude),
        Point(boundingBox.minLongitude, boundingBox.minLatitude),
        Point(boundingBox.minLongitude, boundingBox.maxLatitude)
      ).reversed()
    )

    // All three collections are cleared first, so the debug layer shows only the features found by
    // this click.
    DebugLayer.clearPoints()
    DebugLayer.clearPolylines()
    DebugLayer.clearPolygons()

    // first() throws NoSuchElementException if the view has no MvtDataSource among its feature
    // sources.
    val features = gsfMapView._featureDataSources
      .filterIsInstance<MvtDataSource>()
      .first()
      .getFeatures(boundingBox)

    features.forEach {
      Log.i("GSFMAP", "${it.layerName} ${it.attributes}")
    }

    val geometries = features.map {
      Geometry.wgs84ToWebMercator(it.geometry)
    }
    geometries.forEach {
      // The when has no else branch, so any geometry that is not a Point, LineString or Polygon is
      // not drawn.
      when (it) {
        is Point -> DebugLayer.addPoint(it)
        is LineString -> DebugLayer.addPolyline(it)
        is Polygon -> DebugLayer.addPolygon(it)
      }
    }
  }
}
