/*
 * Maps a capture-list table type name to the key name that FeatureRecyclerAdapterHelper uses for
 * that kind of feature.
 */
package ca.norvatro.gsfmobile.handler.Lists.CaptureListFragment

import ca.norvatro.gsfmobile.handler.AdapterHelper.FeatureRecyclerAdapterHelper

class CaptureListFragmentHelper {
    companion object {
        /**
         * These are mutable vars, and getTableOfTypeOf compares against their current values, so
         * reassigning one changes which input matches.
         */
        var tableType: String = "WAYPOINT"
        var tableTypeLine: String = "LINE"
        var tableTypePolyg: String = "POLYG"
        var tableTypeOtherPolyG: String = "OTHER_POLYG"
        var tableTypeOtherLine: String = "OTHER_LINE"
        var tableTypeOtherPoint: String = "OTHER_WAYPOINT"
        var tableTypeOtherTrackline: String = "OTHER_TRACKLINE"

        /**
         * Matching is exact and case-sensitive: "LINE" gives adapter.polyLineKeyName, while "line"
         * or any unlisted name gives an empty string; the waypoint key is read from the class, not
         * the adapter.
         */
        fun getTableOfTypeOf(value: String, adapter: FeatureRecyclerAdapterHelper): String {
            return when (value) {
                tableType -> FeatureRecyclerAdapterHelper.waypointKeyName
                tableTypeLine -> adapter.polyLineKeyName
                tableTypePolyg -> adapter.polyGKeyName
                tableTypeOtherPolyG -> adapter.importedPolyGKeyName
                tableTypeOtherLine -> adapter.importedPolyLineKeyName
                tableTypeOtherPoint -> adapter.importedWaypointKeyName
                tableTypeOtherTrackline -> adapter.importedTracksKeyName
                else -> ""
            }
        }
    }
}
