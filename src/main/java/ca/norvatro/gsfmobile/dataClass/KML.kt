/*
 * Writes features to KML documents, with one export method for each geometry kind: points, line
 * strings and polygons. Each method builds the whole document in a StringBuilder. It starts with
 * the XML declaration and the opening kml and Document tags, adds one Placemark per feature,
 * closes the tags, and writes the text to the path in a single step. Each Placemark's name comes
 * from the Label attribute and its description from getComment, and both pass through xmlEscape
 * before they are inserted.
 */
package ca.norvatro.gsfmobile.dataClass

import mil.nga.sf.LineString
import mil.nga.sf.Polygon
import java.io.File

/**
 * Export utility class.
 * Handles exporting spatial data to KML files.
 */
class KML {
    companion object{
        private const val kmlHeader = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document>"""
        private const val kmlFooter = "</Document></kml>"
        private const val xmlHeader = """<?xml version="1.0" encoding="UTF-8"?>"""
        /**
         * The ampersand must be replaced first. Otherwise the entities added by the later
         * replacements would be escaped again, e.g. "<" would become "&amp;lt;".
         */
        private fun xmlEscape(text: String): String
        {
            return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
        }

        /**
         * Builds a multi-line description from five fixed attribute keys, in a fixed order and one
         * per line. A missing or null entry prints as the text null, so a map with no Sat entry
         * gives the line "Sat: null".
         */
        private fun getComment(properties: Map<String, Any?>): String
        {
            val builder  = StringBuilder()

            builder.appendLine(properties["TimeStamp"].toString())
            builder.appendLine("Cmt: " + properties["Cmt"])
            builder.appendLine("Map: " + properties["Map"])
            builder.appendLine("Sat: " + properties["Sat"])
            builder.appendLine("Pdop: " + properties["Pdop"])

            return builder.toString()
        }

        /**
         * Export point features to KML file
         */
        fun exportWaypoints(outputPath: String, features: List<ca.norvatro.gsfmap.Feature>) {
            val builder = StringBuilder()

            builder.appendLine(xmlHeader)
            builder.appendLine( kmlHeader)

            for (feature in features) {
                // Features with no attribute map are skipped, so the file can hold fewer
                // Placemarks than the list has features.
                val attributes = feature.attributes ?: continue
                // Altitude is used only when it is stored as a Double, so an Int value of 12 and a
                // missing entry both give 0.0.
                val su = (attributes["Z_Coord"] as? Double) ?: 0.0
                val title = (attributes["Label"]?.toString() ?: "")
                val description = getComment(attributes)

                // Coordinates follow KML's longitude, latitude, altitude order, filled here from
                // X_Coord, Y_Coord and the altitude above, and they are inserted without escaping.
                builder.appendLine("<Placemark><name>${xmlEscape(title)}</name><description>${xmlEscape(description)}</description><Point><coordinates>${attributes["X_Coord"]},${attributes["Y_Coord"]},${su}</coordinates></Point></Placemark>")
            }

            builder.appendLine( kmlFooter)

            // writeText uses UTF-8 by default, which matches the encoding named in the XML
            // declaration, and it replaces any existing file.
            File(outputPath).writeText(builder.toString())
        }

        /**
         * Export polyline features to KML file
         */
        fun exportPolylines(outputPath: String, features: List<ca.norvatro.gsfmap.Feature>) {

            val builder = StringBuilder()

            builder.appendLine(xmlHeader)
            builder.appendLine( kmlHeader)

            for (feature in features) {
                val attributes = feature.attributes ?: continue
                val title = (attributes["Label"]?.toString() ?: "")
                val description = getComment(attributes)

                // Every Placemark carries its own Style element with the same id, and styleUrl
                // refers to it by that id.
                builder.append("<Placemark><name>${xmlEscape(title)}</name><description>${xmlEscape(description)}</description><Style id=\"yellowLineGreenPoly\"><LineStyle><color>7f00ffff</color><width>4</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style><styleUrl>#yellowLineGreenPoly</styleUrl><LineString><extrude>1</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>")

                // The geometry must be a LineString, and the cast throws for any other type.
                // Because the file is written only at the end, a failing cast leaves no output
                // file.
                val lineString = feature.geometry as LineString
                val coords = lineString.points

                // Each vertex goes on its own line as x,y,0.0, with the altitude always written as
                // zero. KML separates coordinate tuples with whitespace, so the newlines act as
                // separators.
                for (coord in coords) {
                    val x = coord.x
                    val y = coord.y
                    builder.appendLine("$x,$y,0.0")
                }

                builder.appendLine("</coordinates></LineString></Placemark>")
            }

            builder.appendLine(kmlFooter)
            File(outputPath).writeText(builder.toString())
        }

        /**
         * Export polygon features to KML file
         */
        fun exportPolygons(outputPath: String, features: List<ca.norvatro.gsfmap.Feature>) {
            val builder = StringBuilder()

            builder.appendLine(xmlHeader)
            builder.appendLine( kmlHeader)

            for (feature in features) {
                val attributes = feature.attributes ?: continue
                val title = (attributes["Label"]?.toString() ?: "")
                val description = getComment(attributes)

                builder.append("<Placemark><name>${xmlEscape(title)}</name><description>${xmlEscape(description)}</description><Polygon><extrude>1</extrude><altitudeMode>relativeToGround</altitudeMode><outerBoundaryIs><LinearRing><coordinates>")

                // The geometry must be a Polygon, and as with lines, a failing cast stops the
                // export before anything is written.
                val polygon = feature.geometry as Polygon
                // Only the first ring, the outer boundary, is written, so any further rings of the
                // polygon are left out of the output.
                val coords = polygon.rings[0].points

                for (coord in coords) {
                    val x = coord.x
                    val y = coord.y
                    builder.appendLine("$x,$y,0.0")
                }

                builder.appendLine("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>")
            }

            builder.appendLine( kmlFooter)
            File(outputPath).writeText(builder.toString())
        }
    }
}
