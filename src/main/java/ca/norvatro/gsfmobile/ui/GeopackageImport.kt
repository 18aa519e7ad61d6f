/*
 * Imports the geopackage whose path is held in a shared reference through
 * OtherMachinesTracklogManager.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import kotlin.jvm.internal.Ref

class GeopackageImport(private val dataGpkgToImport: Ref.ObjectRef<String?>) {
    suspend operator fun invoke() {
        try {
            // A null path makes the !! throw; that exception is caught below and only logged, like
            // any import failure.
            OtherMachinesTracklogManager.importGeopackage(
                dataGpkgToImport.element!!
            )
        } catch (ex: Exception) {
            ExceptionManager.logException(ex)
        }
    }
}
