package ca.norvatro.gsfmobile.handler.AdapterHelper

import android.content.Context
import ca.norvatro.gsfmobile.R

/**
 * Holds the context to turn the companion's string resource IDs into text.
 */
class FeatureRecyclerAdapterHelper(context:Context) {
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
         * A fixed literal, not a resource, so unlike the other keys it does not change with the
         * device language.
         */
        val waypointKeyName:String
        get() {
            return "Waypoints"
        }
    }

    /**
     * Key names come from resources, so they differ by locale. Lookups must use the same context's
     * values.
     */
    fun getPolyLineKeyName():String{
        return ctx.getString(polylineStrID)
    }

    fun getPolyGKeyName():String{
        return ctx.getString(polyGStrID)
    }

    fun getImportedWaypointKeyName():String{
        return ctx.getString(importedWaypointsID)
    }

    fun getImportedPolyLineKeyName():String{
        return  ctx.getString(importedPolyineStrID)
    }

    fun getImportedPolyGKeyName():String{
        return  ctx.getString(importedPolyGStrID)
    }

    fun getImportedTracksKeyName():String{
        return  ctx.getString(importedTracksID)
    }
}
