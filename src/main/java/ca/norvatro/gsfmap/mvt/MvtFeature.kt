/*
 * An MvtFeature is a read-only Feature decoded from a vector tile that carries a numeric id.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Feature
import mil.nga.sf.Geometry

class MvtFeature(
    geometry: Geometry,
    attributes: Map<String, Any?>?,
    layerName: String,
    val id: Long) : Feature(geometry, attributes, layerName) {

    /**
     * Nothing in this class sets _editable to true, so isEditable reports false.
     */
    private var _editable: Boolean = false

    override val isEditable: Boolean
        get() = _editable

    /**
     * Both update and delete reject every call with UnsupportedOperationException.
     */
    override fun update() {
        throw UnsupportedOperationException()
    }

    override fun delete() {
        throw UnsupportedOperationException()
    }
}
