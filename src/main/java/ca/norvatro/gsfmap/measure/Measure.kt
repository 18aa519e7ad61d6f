/*
 * Measure is a MapDraw for a MapView and adds no members.
 */
package ca.norvatro.gsfmap.measure

import ca.norvatro.gsfmap.MapDraw

import org.mapsforge.map.android.view.MapView

class Measure(mapView: MapView) : MapDraw(mapView) {
}
