package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.util.Log
import mil.nga.geopackage.GeoPackage

/**
 * Utility methods used for the visual representation of GeoPackage.
 */
class Symbology {

    /**
     * A null minScale or maxScale means no scale limit on that side.
     */
    data class GsfLayerStyle(
        val renderer: Renderer?,
        val minScale: Double?,
        val maxScale: Double?,
        var visible: Boolean? = true
    )

    companion object {
        /**
         * Load styling information from a GeoPackage. If no information is specified
         * then default symbology will be used.
         *
         * @param geoPackage
         * the GeoPackage to read styling information from
         * @param context
         * the context used to initialize renderers and labeling
         * @return
         * A map from layer name to layer style
         */
        fun loadGsfLayerStyles(geoPackage: GeoPackage, context: Context): LinkedHashMap<String, GsfLayerStyle>  {
            val result = LinkedHashMap<String, GsfLayerStyle>()

            // Without this table, every feature table gets the default renderer.
            if (geoPackage.connection.tableExists("GSF_LAYER_STYLES")) {
                val columns = arrayOf(
                    "LAYER_NAME",
                    "RENDERER",
                    "MIN_SCALE",
                    "MAX_SCALE",
                    "LABEL"
                )

                // Row values come back in the order of columns, so each value is looked up by its
                // name's index in that array.
                val sql = "SELECT " + columns.joinToString(", ") {it} + " FROM GSF_LAYER_STYLES;"

                val results = geoPackage.connection.queryResults(sql, arrayOf())

                for (row in results) {
                    val nameColumn = columns.indexOf("LAYER_NAME")
                    // A NULL or non-text layer name makes the cast throw, and that aborts loading.
                    val name = row[nameColumn] as String

                    val rendererColumn = columns.indexOf("RENDERER")
                    val rendererJson = row[rendererColumn] as String?

                    val renderer = if (rendererJson != null) {
                        try {
                            // Invalid JSON is logged and replaced by the default renderer, so the
                            // layer is still drawn.
                            Renderer.fromJson(rendererJson)
                        } catch (e: Exception) {
                            Log.e("GeopackageSymbology", rendererJson, e)
                            getDefaultRenderer(context)
                        }
                    } else {
                        getDefaultRenderer(context)
                    }

                    renderer?.initialize(context)

                    val minScaleColumn = columns.indexOf("MIN_SCALE")
                    // A NULL, zero or negative scale becomes null. For example, 0 gives null and
                    // 5000 gives 5000.0.
                    val minScaleRaw = row[minScaleColumn] as Long?
                    val minScale = if ((minScaleRaw ?: 0) > 0) minScaleRaw?.toDouble() else null

                    val maxScaleColumn = columns.indexOf("MAX_SCALE")
                    val maxScaleRaw = row[maxScaleColumn] as Long?
                    val maxScale = if ((maxScaleRaw ?: 0) > 0) maxScaleRaw?.toDouble() else null

                    val labelColumn = columns.indexOf("LABEL")
                    val labelJson = row[labelColumn] as String?
                    val labeling = if (labelJson != null) {
                        try {
                            Labeling.fromJson(labelJson)
                        } catch (e: Exception) {
                            // A label that cannot be parsed leaves the layer without labeling, but
                            // the renderer is kept.
                            Log.e("GeopackageSymbology", labelJson, e)
                            null
                        }
                    } else {
                        null
                    }
                    labeling?.initialize(context)

                    renderer?.labeling = labeling

                    // Names are uppercased so that feature tables match regardless of case. A
                    // later row whose name uppercases to the same key replaces the earlier one.
                    result[name.uppercase()] = GsfLayerStyle(renderer, minScale, maxScale)
                }
            }

            // Add default renderer for layer not included
            for (table in geoPackage.featureTables) {
                // Only tables with no style row get the default. The map keeps the style-table
                // rows first, then the remaining tables in featureTables order.
                if (!result.containsKey(table.uppercase())) {
                    result[table.uppercase()] = GsfLayerStyle(getDefaultRenderer(context), null, null)
                }
            }

            return result
        }

        /**
         * Get the default renderer for a layer.
         *
         * @param context Context to get colour from resource.
         * @return Default renderer
         */
        private fun getDefaultRenderer(context: Context): SimpleRenderer {
            val renderer = SimpleRenderer(DefaultSymbol.getInstance())
            renderer.initialize(context)
            return renderer
        }
    }
}
