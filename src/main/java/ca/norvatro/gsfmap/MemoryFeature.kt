/*
 * Feature held only in memory: its geometry can be replaced, it reports itself editable, and
 * update and delete do nothing.
 */
package ca.norvatro.gsfmap

import mil.nga.sf.Geometry

class MemoryFeature (
    geometry: Geometry,
    attributes: Map<String, Any?>?,
    layerName: String
) : Feature(geometry, attributes, layerName) {

    override var geometry: Geometry = geometry

    override val isEditable: Boolean = true

    override fun update() = Unit

    override fun delete() = Unit
}
