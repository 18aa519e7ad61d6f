/*
 * Writes exported features to outputPath in the format named by geoFileType. "gpx" and "kml" hand
 * the whole job to the CreateGeoFile object. Any other non-null value sends the feature list and
 * its table definition to GeoGsfManager.exportFeatures and then shows a saved toast.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions

import android.content.Context
import android.widget.Toast

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.dataClass.CreateGeoFile

class SaveToHandler {
    companion object {
        suspend fun exportFeaturesManager(
            geoGsfListToExport: List<Feature>?,
            geoGsfFeatureTable: GeoGsfManager.Companion.GeoGsfFeatureTableDefinition?,
            ctx: Context,
            outputPath: String,
            geoFile: CreateGeoFile?,
            geoFileType: String?
        ) {
            // A null type exits before any writing or toast.
            if (geoFileType == null) {
                return
            }
            when (geoFileType) {
                "gpx" -> {
                    // geoFile must be non-null for "gpx" and "kml", or the !! throws.
                    formatOutputPathWithGPX(geoFile!!, outputPath)
                    return
                }
                "kml" -> {
                    formatOutputPathWithKML(geoFile!!, outputPath)
                    return
                }
                else -> {
                    // Only this branch reaches the toast below, and it shows even when the list or
                    // table is null and nothing was written.
                    if (geoGsfListToExport != null && geoGsfFeatureTable != null) {
                        GeoGsfManager.exportFeatures(ctx, geoGsfListToExport, geoGsfFeatureTable, outputPath)
                    }
                }
            }

            Toast.makeText(ctx, "Gsfmobile ${ctx.getString(R.string.saved)}", Toast.LENGTH_LONG).show()

        }

        fun formatOutputPathWithKML(kml: CreateGeoFile, outputPath: String){
            kml.getKML(outputPath)
        }

        fun formatOutputPathWithGPX(gpx:CreateGeoFile, outputPath: String){
            gpx.getGPX(outputPath)
        }

    }
}
