/*
 * Base for map features, pairing a geometry and optional attributes with a layer name; subclasses
 * define editability, update and delete.
 */
package ca.norvatro.gsfmap

import mil.nga.sf.Geometry

abstract class Feature(
    open val geometry: Geometry,
    open val attributes: Map<String, Any?>?,
    val layerName: String
) {
    abstract val isEditable: Boolean

    abstract fun update()

    abstract fun delete()
}
