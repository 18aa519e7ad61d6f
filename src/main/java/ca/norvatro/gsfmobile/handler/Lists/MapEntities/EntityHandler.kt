/*
 * Helpers for a list of FeatureItem rows that wrap geopackage features, used alongside
 * FeaturesRecyclerAdapter. They check and collect the checked rows, find a row by its feature, and
 * remove a row while deleting its feature. Deleting changes only the list and the feature, so
 * callers then pass the same position and the new list size to removeEntityFromListAt to refresh
 * the adapter.
 */
package ca.norvatro.gsfmobile.handler.Lists.MapEntities

import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmobile.adapter.FeaturesRecyclerAdapter
import ca.norvatro.gsfmobile.dataClass.FeatureItem

class EntityHandler
{
    companion object
    {
        // Stops at the first checked item. An empty list gives false.
        fun anyFeaturesAreSelected(listFeatures: ArrayList<FeatureItem>) : Boolean
        {
            var hasSelectedFeature = false

            for (i in 0..<listFeatures.size)
            {
                if (hasSelectedFeature)
                    break

                if (listFeatures[i].isChecked)
                    hasSelectedFeature = true
            }

            return hasSelectedFeature
        }

        // Linear search using the feature's equality. Returns the first matching index, or -1 when
        // no item holds the feature.
        fun findEntityPositionInList(listFeatures: ArrayList<FeatureItem>, feature: GeopackageFeature) : Int
        {
            var entityPosition = -1

            for ((i, item) in listFeatures.withIndex())
            {
                if (item.feature != feature)
                    continue

                entityPosition = i
                break
            }

            return entityPosition
        }

        fun deleteEntityWithGeoFeature(listFeatures: ArrayList<FeatureItem>, feature: GeopackageFeature)
        {
            val entityPosition = findEntityPositionInList(listFeatures, feature)
            deleteEntityAt(entityPosition, listFeatures, feature)
        }

        // Removes the row before calling delete on the feature. The position must be the index of
        // the row that holds this feature.
        fun deleteEntityAt(entityPosition: Int, listFeatures: ArrayList<FeatureItem>, feature: GeopackageFeature)
        {
            listFeatures.removeAt(entityPosition)
            feature.delete()
        }

        // The range covers every row from the removed position to the end, because those rows have
        // shifted. For example, position 2 with a list size of 5 re-binds 3 items (positions 2 to
        // 4).
        fun removeEntityFromListAt(entityPosition: Int, featureAdapter: FeaturesRecyclerAdapter, entityListSize: Int)
        {
            featureAdapter.notifyItemRemoved(entityPosition)
            featureAdapter.notifyItemRangeChanged(entityPosition, entityListSize - entityPosition)
        }

        // Keeps the list's order. Returns an empty list when nothing is checked.
        fun <T> getSelectedEntities(listFeatures: ArrayList<FeatureItem>, selector: (FeatureItem) -> T): List<T>
        {
            return listFeatures.filter { it.isChecked }.map { selector(it) }
        }
    }
}
