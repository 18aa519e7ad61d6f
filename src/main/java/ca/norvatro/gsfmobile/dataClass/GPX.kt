/*
 * Builds GPX 1.1 documents as strings and writes each one to a single output file. Both exports
 * follow the same order: XML declaration, gpx root, an opened metadata block, time, bounds for
 * shapes only, the closing metadata tag, the body, then the closing root. Waypoints are read from
 * each feature's attribute map, while tracks are read from the geometry's points.
 */
package ca.norvatro.gsfmobile.dataClass

import ca.norvatro.gsfmap.Feature
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import mil.nga.sf.LineString
import mil.nga.sf.Polygon

class GPX {
    companion object{
        private const val xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"

        private const val gpxHeader = "<gpx version=\"1.1\" creator=\"GSFMobile\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"

        /**
         * Leaves the metadata element open, so callers must append time, optional bounds and then
         * "</metadata>" themselves, or the XML is not well-formed.
         */
        private fun getMetadata(fileName: String): String {
            var sb = StringBuilder("<metadata>\n")
            sb.append("  <name>" + xmlEscape(fileName) + "</name>")
            sb.append("\n  <desc>GPX file from GSF Mobile export</desc>\n  <author>\n    <name>GSF Mobile</name>\n  </author>")
            return sb.toString()
        }

        /**
         * ISO_INSTANT converts the zoned local time to UTC with a trailing Z, whatever the
         * device's time zone is.
         */
        private fun getTime(): String {
            val now = ZonedDateTime.now()
            return "<time>" + now.format(DateTimeFormatter.ISO_INSTANT) + "</time>"
        }

        /**
         * Uses the geometry's envelope, mapping Y to latitude and X to longitude.
         */
        private fun getBounds(feature: Feature): String {
            val env = feature.geometry.envelope
            return "<bounds minlat=\"${env.minY}\" minlon=\"${env.minX}\" maxlat=\"${env.maxY}\" maxlon=\"${env.maxX}\"/>"
        }

        /**
         * "&" is replaced first; otherwise the entities added by later replacements would be
         * escaped again, turning "<" into "&amp;lt;".
         */
        private fun xmlEscape(text: String): String {
            return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
        }

        /**
         * The !! throws if attributes is null. Keys missing from the map render as the text "null"
         * in the string templates.
         */
        private fun getWaypoint(feature: Feature): String {
            val attr = feature.attributes!!;

            val name = attr["Label"].toString();
            val cmt = "${attr["Cmt"]}; Map:${attr["Map"]}; Sat: ${attr["Sat"]}; Pdop: ${attr["Pdop"]}"
            // Elevation is 0.0 unless Z_Coord holds a Double, so an Integer or Float value also
            // gives 0.0.
            val elevation = attr["Z_Coord"] as? Double ?: 0.0

            // Only the name and cmt values pass through xmlEscape; coordinates, time and sym are
            // inserted as they are.
            var gpx = "<wpt lat=\"${attr["Y_Coord"]}\" lon=\"${attr["X_Coord"]}\">"
            gpx += "<ele>${elevation}</ele>"
            gpx += "<time>${attr["TimeStamp"]}</time>"
            gpx += "<name>" + xmlEscape(name) + "</name>"
            gpx += "<cmt>" + xmlEscape(cmt) + "</cmt>"
            gpx += "<sym>${attr["COULEUR"]}</sym>"
            gpx += "</wpt>"

            return gpx
        }

        /**
         * Writes one wpt per feature, in list order. An empty list still yields a document with
         * metadata and no waypoints.
         */
        fun exportWaypoints(outputPath: String, features: List<Feature>) {
            val sb = StringBuilder()
            sb.append(xmlHeader + "\n")
            sb.append(gpxHeader + "\n")
            val fileName = File(outputPath).name
            sb.append(getMetadata(fileName) + "\n")
            sb.append(getTime() + "\n")
            sb.append("</metadata>\n")

            for (f in features) {
                sb.append(getWaypoint(f) + "\n")
            }
            sb.append("</gpx>\n")

            // writeText uses UTF-8 by default, which matches the declared encoding, and replaces
            // any existing file content.
            File(outputPath).writeText(sb.toString())
        }

        /**
         * Exports one feature as a single track segment. Geometries that are neither LineString
         * nor Polygon match no branch, so the file gets metadata but no trk.
         */
        fun exportPolylineOrPolygon(outputPath: String, feature: Feature) {
            val sb = StringBuilder()
            sb.append(xmlHeader + "\n")
            sb.append(gpxHeader + "\n")
            val fileName = File(outputPath).name
            sb.append(getMetadata(fileName) + "\n")
            sb.append(getTime() + "\n")
            sb.append(getBounds(feature) + "\n")
            sb.append("</metadata>\n")

            val geometry = feature.geometry
            when (geometry) {
                is LineString -> {
                    sb.append("<trk><name>" + xmlEscape(feature.layerName.toString()) + "</name><trkseg>")
                    for (p in geometry.points) {
                        // Latitude comes from y and longitude from x, the same mapping as the
                        // bounds.
                        sb.append("<trkpt lat=\"${p.y}\" lon=\"${p.x}\"/>")
                    }
                    sb.append("</trkseg></trk>\n")
                }
                is Polygon -> {
                    // outer ring only
                    sb.append("<trk><name>" + xmlEscape(feature.layerName.toString()) + "</name><trkseg>")
                    // first() throws NoSuchElementException if the polygon has no rings, and any
                    // interior rings are ignored.
                    val ring = geometry.rings.first();
                    for (p in ring.points) {
                        sb.append("<trkpt lat=\"${p.y}\" lon=\"${p.x}\"/>")
                    }
                    sb.append("</trkseg></trk>\n")
                }
            }

            sb.append("</gpx>\n")

            File(outputPath).writeText(sb.toString())
        }
    }
}
