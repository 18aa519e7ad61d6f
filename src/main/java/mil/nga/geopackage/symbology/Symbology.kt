package mil.nga.geopackage.symbology

import android.content.Context
import android.util.Log
import mil.nga.geopackage.GeoPackage

/**
 * Geopackage symbology utility methods
 */
class Symbology {

    companion object {

        /**
         * Load and parse the GeoPackage GSF Styles Extension renderers
         *
         * @param geoPackage    GeoPackage
         * @param context       context used to initialize renderers and labeling
         * @return layer styles map by upper case feature table name
         */
        fun loadGsfLayerStyles(geoPackage: GeoPackage, context: Context): LinkedHashMap<String, GsfLayerStyle> {
            // Insertion order is kept: styled layers in query order first, then unstyled feature
            // tables.
            val layerStyles = LinkedHashMap<String, GsfLayerStyle>()
            val tableName = "GSF_LAYER_STYLES"
            val columns = listOf("LAYER_NAME", "RENDERER", "MIN_SCALE", "MAX_SCALE", "LABEL")
            if (geoPackage.connection.tableExists(tableName)) {
                // There is no filter, so every row is read. Keys are upper-cased, so a later row
                // for the same name, even in different case, replaces an earlier one.
                val query = "SELECT ${columns.joinToString(", ")} FROM $tableName" + ";"
                val results =
                    geoPackage.connection.queryResults(query, arrayOf())
                for (result in results) {

                    // A NULL layer name fails this non-null cast and aborts the whole load.
                    val layer = result[0] as String
                    val rendererJson = result[1] as String?
                    val minScale = result[2] as Long?
                    val maxScale = result[3] as Long?
                    val labelJson = result[4] as String?

                    val renderer = if (rendererJson != null) {
                        try {
                            JsonParser.parseRenderer(rendererJson)
                        } catch (e: Exception) {
                            // Malformed renderer JSON is logged and replaced by the default, so
                            // the layer still draws.
                            Log.e("GeopackageSymbology", rendererJson, e)
                            getDefaultRenderer(context)
                        }
                    } else {
                        getDefaultRenderer(context)
                    }

                    // The parsed renderer may be null, and then the layer gets no renderer and no
                    // labeling.
                    renderer?.initialize(context)

                    val labeling = if (labelJson != null) {
                        try {
                            JsonParser.parseLabeling(labelJson)
                        } catch (e: Exception) {
                            // Malformed label JSON only drops labels. The renderer is kept.
                            Log.e("GeopackageSymbology", labelJson, e)
                            null
                        }
                    } else {
                        null
                    }

                    labeling?.initialize(context)
                    // Called with null too, leaving the renderer without labeling.
                    renderer?.setLabeling(labeling)

                    // Non-positive scales mean no scale limit
                    layerStyles[layer.uppercase()] = GsfLayerStyle(
                        renderer,
                        minScale?.takeIf { it > 0 }?.toDouble(),
                        maxScale?.takeIf { it > 0 }?.toDouble()
                    )
                }
            }
            // A feature table with no style row gets the default renderer with no scale limits.
            // Matching is case-insensitive through upper-casing.
            for (featureTable in geoPackage.featureTables) {
                if (!layerStyles.containsKey(featureTable.uppercase())) {
                    layerStyles[featureTable.uppercase()] =
                        GsfLayerStyle(getDefaultRenderer(context), null, null)
                }
            }
            return layerStyles
        }

        /**
         * A new renderer per call, all sharing Symbol.defaultSymbol.
         */
        private fun getDefaultRenderer(context: Context): SimpleRenderer {
            val renderer = SimpleRenderer(Symbol.defaultSymbol)
            renderer.initialize(context)
            return renderer
        }

        /**
         * Geopackage Symbology GSF Layer Style
         *
         * @param renderer For drawing the layer geometry on the map
         * @param minScale min scale the symbol will show on the map
         * @param maxScale max scale the symbol will show on the map
         */
        data class GsfLayerStyle(
            val renderer: Renderer?,
            val minScale: Double?,
            val maxScale: Double?
        )

    }

}
