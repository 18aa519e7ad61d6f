package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmobile.StorageManager
import java.nio.file.Paths
import kotlin.jvm.internal.Ref

// Remembers the absolute path of a received data.gpkg in the export folder.
class DataGpkgFinder(private val dataGpkgToImport: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(fileName: String) {
        // Case-insensitive, so DATA.GPKG also matches; other names leave the reference unchanged.
        if (fileName.equals("data.gpkg", ignoreCase = true)) {
            val dataGpkgToSave =
                Paths.get(StorageManager.exportPath, fileName)
            // A later match overwrites the stored path.
            dataGpkgToImport.element = dataGpkgToSave.toAbsolutePath().toString()
        }
    }
}
