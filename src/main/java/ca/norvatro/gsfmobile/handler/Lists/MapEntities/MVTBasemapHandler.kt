/*
 * Builds absolute paths for the MVT basemap and its overlay from StorageManager.mapPath and the
 * names held in AppSettings. From those paths it reads the final folder name, and it treats a
 * basemap as selected when that name is not "GsfMaps". Each call reads the settings again, so a
 * changed setting shows up on the next call.
 */
package ca.norvatro.gsfmobile.handler.Lists.MapEntities

import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.settings.AppSettings
import java.nio.file.Paths

class MVTBasemapHandler
{
    companion object
    {
        @Suppress("PropertyName")
        private val gsfMapFolderKeyWord = "GsfMaps"

        // Joins the map folder with the configured basemap name and makes the result absolute.
        fun getMvtBasemapPath(): String = Paths.get(StorageManager.mapPath, AppSettings.instance.basemap).toAbsolutePath().toString()

        fun getMvtBasemapOverlayPath(): String = Paths.get(StorageManager.mapPath, AppSettings.instance.overlay).toAbsolutePath().toString()

        // Takes the text after the last '/', which is the basemap's folder name.
        fun getBaseMapFolderEndPathName(): String = getMvtBasemapPath().substringAfterLast('/')

        fun getOverlayBaseMapFolderEndPathName(): String
        {
            val mvtBasemapOverlayPath = getMvtBasemapOverlayPath()
            return if (mvtBasemapOverlayPath.isNotEmpty())
                mvtBasemapOverlayPath.substringAfterLast('/')
            else
                ""
        }

        // A final folder named "GsfMaps" means no basemap is selected; any other name counts as
        // selected.
        fun basemapIsSelected() : Boolean = getBaseMapFolderEndPathName() != gsfMapFolderKeyWord
    }
}
