/*
 * Maps the feature groups of a list to string resources: the companion exposes the resource ids,
 * and an instance turns them into text with the context it was built with. The waypoints key alone
 * is a fixed literal, while every other key name comes from a resource and follows the context's
 * language.
 */
package ca.norvatro.gsfmobile.handler.AdapterHelper

import android.content.Context
import ca.norvatro.gsfmobile.R

class FeatureRecyclerAdapterHelper(context:Context) {
    /**
     * The context is kept for the life of the helper and read on every getter call.
     */
    private val ctx = context

    companion object{

        private val formattedPolyLineStrId = R.string.polylines
        val polylineStrID:Int
        get() = formattedPolyLineStrId

        private val formattedPolyGKeyStrId = R.string.polygones
        val polyGStrID:Int
        get() = formattedPolyGKeyStrId

        private val formattedImportedPolyLinesKeyStrId = R.string.imported_polylines
        val importedPolyineStrID:Int
        get() = formattedImportedPolyLinesKeyStrId

        private val formattedImportedPolyGKeyStrId = R.string.imported_polygones
        val importedPolyGStrID:Int
        get() = formattedImportedPolyGKeyStrId

        private val formattedImportedWaypointImported = R.string.imported_waypoints
        val importedWaypointsID:Int
        get() = formattedImportedWaypointImported

        private val formattedImportedTracksImported = R.string.imported_tracks
        val importedTracksID:Int
        get() = formattedImportedTracksImported

        /**
         * Not read from a resource, so this key stays the same in every language, unlike
         * importedWaypointKeyName.
         */
        val waypointKeyName:String
        get() {
            return "Waypoints"
        }
    }

    /**
     * Looked up again on each read rather than cached.
     */
    val polyLineKeyName:String
    get() {
        return ctx.getString(polylineStrID)
    }

    val polyGKeyName:String
    get() {
        return ctx.getString(polyGStrID)
    }

    val importedWaypointKeyName:String
    get() {
        return ctx.getString(importedWaypointsID)
    }

    val importedPolyLineKeyName:String
    get() {
        return  ctx.getString(importedPolyineStrID)
    }

    val importedPolyGKeyName:String
    get() {
        return  ctx.getString(importedPolyGStrID)
    }

    val importedTracksKeyName:String
    get() {
        return  ctx.getString(importedTracksID)
    }
}
