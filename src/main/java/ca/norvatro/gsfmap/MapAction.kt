/*
 * Base for tap handlers: reacts to map taps and releases its resources in destroy.
 */
package ca.norvatro.gsfmap

abstract class MapAction {
    abstract fun onClick(latitude: Double, longitude: Double, gsfMapView: GsfMapView)
    abstract fun destroy()
}
