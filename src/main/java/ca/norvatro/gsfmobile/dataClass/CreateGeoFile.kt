/*
 * Writes a list of map features to GPX or KML files with Android's XmlSerializer and reports the
 * outcome with a toast or an error dialog. In both formats the geometry of the first feature picks
 * the writer, and the writer then treats every feature as that same type. Points become waypoints
 * or Placemarks in one file, and coordinates for them come from the X_Coord and Y_Coord attributes
 * rather than from the geometry. Line and polygon coordinates come from the geometry's points. GPX
 * tracks get one file per feature beside the requested path, while KML lines and polygons all go
 * into the requested file.
 */
package ca.norvatro.gsfmobile.dataClass

import android.content.Context
import android.util.Xml
import android.widget.Toast

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.settings.AppSettings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

import org.xmlpull.v1.XmlSerializer

/**
 * Holds the Context used for strings, toasts and error dialogs, plus the features to export. The
 * list must not be empty, and all features should share the first feature's geometry type, because
 * the writers cast or branch on that type.
 */
class CreateGeoFile(private val classContext: Context, val features: List<Feature>) {

    /**
     * Picks the waypoint or track writer from the first feature's geometry, then shows the saved
     * toast. Only IOException is caught, so a NoSuchElementException from an empty list or an
     * UnsupportedOperationException from the track writer reaches the caller. A first geometry
     * that is neither Point, LineString nor Polygon matches no branch, so nothing is written, but
     * the toast still shows.
     */
    fun getGPX(outputPath: String) {
        try {
            // Taken once, so every file written by one export carries the same metadata time.
            val currentTime = Calendar.getInstance()
            val firstFeature = features.first()
            when (firstFeature.geometry) {
                is Point -> exportGpxWaypoints(outputPath, currentTime)
                is LineString, is Polygon -> exportGpxLinesOrPolygons(outputPath, currentTime)
            }
            Toast.makeText(classContext, classContext.getString(R.string.gpx_saved), Toast.LENGTH_LONG).show()
        } catch (e: IOException) { // file creation may throw exception
            ExceptionManager.showMessageDialogAndLogException(classContext, "", e, "Create GPX Error")
        }
    }

    /**
     * Writes every feature as a wpt element into the single file at outputPath.
     */
    private fun exportGpxWaypoints(outputPath: String, currentTime: Calendar) {
        File(outputPath).apply {
            // createNewFile returns false when the file exists. The existing file is then left
            // untouched, and an IOException is thrown so no "saved" toast shows.
            if (createNewFile()) {
                // use closes the stream even when the serializer throws midway.
                FileOutputStream(this).use { fos ->
                    val serializer = Xml.newSerializer()
                    serializer.apply {
                        // The output must be set before startDocument; the true argument writes
                        // standalone="yes" in the XML declaration.
                        setOutput(fos, "UTF-8")
                        startDocument("UTF-8", true)
                        // Prefixes must be declared before the root startTag so they are bound on
                        // the gpx element. The empty prefix makes GPX the default namespace, which
                        // is why the later tags can pass a null namespace.
                        setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance")
                        setPrefix("", "http://www.topografix.com/GPX/1/1")
                        startTag("http://www.topografix.com/GPX/1/1", "gpx")
                        attribute(null, "version", "1.1")
                        attribute(null, "creator", "GSF")
                        attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation",
                            "http://www.topografix.com/GPX/1/1 " + "http://www.topografix.com/GPX/1/1/gpx.xsd")
                        // metadata
                        startTag(null, "metadata")
                        startTag(null, "name")
                        // The metadata name is the full path string as given, not just the file
                        // name.
                        text(outputPath)
                        endTag(null, "name")
                        startTag(null, "desc")
                        text("GPX file from GSF Mobile export")
                        endTag(null, "desc")
                        startTag(null, "author")
                        startTag(null, "name")
                        text("GSF Mobile")
                        endTag(null, "name")
                        endTag(null, "author")
                        startTag(null, "time")
                        // ISO 8601 instant in UTC.
                        text(currentTime.toInstant().toString())
                        endTag(null, "time")
                        endTag(null, "metadata")
                        // waypoints
                        for (feature: Feature in features) {
                            // Only a Double is used as elevation; a missing Z_Coord or a value of
                            // another type, such as a Float or String, gives 0.0.
                            val z = feature.attributes?.get("Z_Coord") as? Double ?: 0.0
                            // A missing attribute prints as "null" because Kotlin's toString and
                            // string concatenation accept null. For example, Cmt "tree", Map "A1",
                            // Sat 7 and Pdop 1.2 give "tree; Map:A1; Sat: 7; Pdop: 1.2".
                            val comment = feature.attributes?.get("Cmt").toString() + "; " +
                                    "Map:" + feature.attributes?.get("Map") + "; " +
                                    "Sat: " + feature.attributes?.get("Sat") + "; " +
                                    "Pdop: " + feature.attributes?.get("Pdop")
                            startTag(null, "wpt")
                            // Latitude is Y_Coord and longitude is X_Coord, written via toString,
                            // so a missing value is written as the text "null".
                            attribute(null, "lat", feature.attributes?.get("Y_Coord").toString())
                            attribute(null, "lon", feature.attributes?.get("X_Coord").toString())
                            startTag(null, "ele")
                            text(z.toString())   // elevation
                            endTag(null, "ele")
                            startTag(null, "time")
                            // TimeStamp is written as its toString value with no date formatting
                            // applied.
                            text(feature.attributes?.get("TimeStamp").toString())
                            endTag(null, "time")
                            startTag(null, "name")
                            text(feature.attributes?.get("Label").toString())
                            endTag(null, "name")
                            startTag(null, "cmt")
                            text(comment)
                            endTag(null, "cmt")
                            startTag(null, "sym")  // icon name
                            // The COULEUR attribute is used as the waypoint symbol.
                            text(feature.attributes?.get("COULEUR").toString())
                            endTag(null, "sym")
                            endTag(null, "wpt")
                        }
                        // The closing tag must repeat the namespace and name of the opening tag,
                        // or the serializer rejects it.
                        endTag("http://www.topografix.com/GPX/1/1", "gpx")
                        // endDocument closes any still-open tags and flushes the serializer into
                        // fos before fos itself is flushed.
                        endDocument()
                        fos.flush()
                    }
                }
            } else throw IOException("File already exists: $outputPath")
        }
    }

    /**
     * Writes each LineString or Polygon feature as a GPX track with one segment, each in its own
     * file.
     */
    private fun exportGpxLinesOrPolygons(outputPath: String, currentTime: Calendar) {
        // Generate one GPX file per feature
        for (feature in features) {
            // Each feature gets its own file in the parent directory of outputPath, and outputPath
            // itself is never created. The name is the current time, the username and the Label,
            // for example "<yyyy_MM_dd_HHmmss>_<user>_<Label>.gpx". The time has one-second
            // resolution, so a name already taken gets a number, as "<...>_<Label>2.gpx".
            File(outputPath).also { file ->
                val outFile = File(Paths.get(file.parent, StorageManager.getUniqueOutputName(File(file.parent),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"))
                            + '_' + AppSettings.instance.username + '_'
                            + feature.attributes?.get("Label"), "gpx")).toString())
                // When the generated name cannot be created, that feature is skipped without any
                // exception, unlike the waypoint writer.
                if (outFile.createNewFile()) {
                    FileOutputStream(outFile).use { fos ->
                        val serializer = Xml.newSerializer()
                        serializer.apply {
                            setOutput(fos, "UTF-8")
                            startDocument("UTF-8", true)
                            setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance")
                            setPrefix("", "http://www.topografix.com/GPX/1/1")
                            startTag("http://www.topografix.com/GPX/1/1", "gpx")
                            attribute(null, "version", "1.1")
                            attribute(null, "creator", "GSF")
                            attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation",
                                "http://www.topografix.com/GPX/1/1 " + "http://www.topografix.com/GPX/1/1/gpx.xsd")

                            // metadata
                            startTag(null, "metadata")
                            startTag(null, "name")
                            // Every per-feature file names the requested outputPath in its
                            // metadata, not its own generated file name.
                            text(outputPath)
                            endTag(null, "name")
                            startTag(null, "desc")
                            text("GPX file from GSF Mobile export")
                            endTag(null, "desc")
                            startTag(null, "author")
                            startTag(null, "name")
                            text("GSF Mobile")
                            endTag(null, "name")
                            endTag(null, "author")
                            startTag(null, "time")
                            text(currentTime.toInstant().toString())
                            endTag(null, "time")
                            // The envelope is the geometry's bounding box. Y maps to latitude and
                            // X to longitude, so minY becomes minlat.
                            val bounds = feature.geometry.envelope
                            startTag(null, "bounds")
                            attribute(null, "minlat", bounds.minY.toString())
                            attribute(null, "minlon", bounds.minX.toString())
                            attribute(null, "maxlat", bounds.maxY.toString())
                            attribute(null, "maxlon", bounds.maxX.toString())
                            endTag(null, "bounds")
                            endTag(null, "metadata")
                            // lines and polygons
                            startTag(null, "trk")
                            startTag(null, "name")
                            text(feature.attributes?.get("Label").toString())
                            endTag(null, "name")
                            startTag(null, "trkseg")

                            // Only a polygon's first ring is exported, so interior rings are not
                            // written. Any other geometry type throws, and getGPX does not catch
                            // that exception.
                            val pointList: List<Point> = when (val geom = feature.geometry) {
                                is LineString -> geom.points
                                is Polygon -> (geom.rings[0] as LineString).points //TODO find logic for holes
                                else -> throw UnsupportedOperationException()
                            }
                            for (coord: Point in pointList) {
                                startTag(null, "trkpt")
                                attribute(null, "lat", coord.y.toString())
                                attribute(null, "lon", coord.x.toString())
                                startTag(null, "ele")
                                // Every track point gets elevation 0.0, whatever Z the geometry
                                // holds.
                                text("0.0")  // setting Z to 0
                                endTag(null, "ele")
                                startTag(null, "time")
                                // All points of one track share the single TimeStamp of their
                                // feature.
                                text(feature.attributes?.get("TimeStamp").toString())
                                endTag(null, "time")
                                endTag(null, "trkpt")
                            }
                            endTag(null, "trkseg")
                            endTag(null, "trk")
                            endTag("http://www.topografix.com/GPX/1/1", "gpx")
                            endDocument()
                        }
                        fos.flush()
                    }
                }
            }
        }
    }

    /**
     * Writes all features into one KML file, but only when createNewFile reports a new file. An
     * existing file leads to no write, no toast and no error. The serializer is set up here, and
     * the chosen writer starts and ends the document.
     */
    fun getKML(outputPath: String) {
        // createNewFile runs outside the try, so an IOException it throws, for example for a
        // missing directory, goes to the caller.
        File(outputPath).also{ file ->
            if (file.createNewFile()) {
                try {
                    FileOutputStream(file).use { fos ->
                        val serializer = Xml.newSerializer()
                        serializer.setOutput(fos, "UTF-8")
                        // With no else branch, another geometry type leaves an empty file behind
                        // and still shows the saved toast.
                        when (features.first().geometry) {
                            is Point -> exportKmlWaypoints(serializer)
                            is LineString -> exportKmlLines(serializer)
                            is Polygon -> exportKmlPolygons(serializer)
                        }
                        fos.flush()
                    }
                    Toast.makeText(classContext, classContext.getString(R.string.kml_saved), Toast.LENGTH_LONG).show()
                } catch(e: IOException) { // file creation may throw exception
                    ExceptionManager.showMessageDialogAndLogException(classContext, "", e, "Create GPX Error")
                }
            }
        }
    }

    /**
     * Emits one Placemark per feature, using the attribute coordinates and a multi-line
     * description.
     */
    private fun exportKmlWaypoints(serializer: XmlSerializer) {
        serializer.apply {
            startDocument("UTF-8", true)
            setPrefix("", "http://www.opengis.net/kml/2.2")
            startTag("http://www.opengis.net/kml/2.2", "kml")
            startTag(null, "Document")
            // waypoints
            for (feature: Feature in features) {
                // Same rule as in GPX: only a Double Z_Coord is used, and anything else gives 0.0.
                val z = feature.attributes?.get("Z_Coord") as? Double ?: 0.0
                // Fields are separated by newlines. For example, TimeStamp T, Cmt "tree", Map
                // "A1", Sat 7 and Pdop 1.2 give the lines "T", "Cmt:tree", "Map:A1", "Sat: 7" and
                // "Pdop: 1.2"; missing values print as "null".
                val description = feature.attributes?.get("TimeStamp").toString() + "\n" +
                        "Cmt:" + feature.attributes?.get("Cmt") + "\n" +
                        "Map:" + feature.attributes?.get("Map") + "\n" +
                        "Sat: " + feature.attributes?.get("Sat") + "\n" +
                        "Pdop: " + feature.attributes?.get("Pdop")
                startTag(null, "Placemark")
                startTag(null, "name")
                text(feature.attributes?.get("Label").toString())
                endTag(null, "name")
                startTag(null, "description")
                text(description)
                endTag(null, "description")
                startTag(null, "Point")
                startTag(null, "coordinates")
                // KML orders coordinates as longitude, latitude, altitude. So X_Coord -73.5,
                // Y_Coord 45.5 and no Z give "-73.5,45.5,0.0".
                text("${feature.attributes?.get("X_Coord")},${feature.attributes?.get("Y_Coord")},$z") //X(long),Y(lat),altitude
                endTag(null, "coordinates")
                endTag(null, "Point")
                endTag(null, "Placemark")
            }
            endTag(null, "Document")
            endTag("http://www.opengis.net/kml/2.2", "kml")
            endDocument()
        }
    }

    /**
     * Emits one extruded Placemark per feature, built from the polygon's outer ring only.
     */
    private fun exportKmlPolygons(serializer: XmlSerializer) {
        serializer.apply {
            startDocument("UTF-8", true)
            setPrefix("", "http://www.opengis.net/kml/2.2")
            startTag("http://www.opengis.net/kml/2.2", "kml")
            startTag(null, "Document")
            // polygons
            for (feature: Feature in features) {
                val description = feature.attributes?.get("TimeStamp").toString() + "\n" +
                        "Cmt:" + feature.attributes?.get("Cmt") + "\n" +
                        "Map:" + feature.attributes?.get("Map") + "\n" +
                        "Sat: " + feature.attributes?.get("Sat") + "\n" +
                        "Pdop: " + feature.attributes?.get("Pdop")
                startTag(null, "Placemark")
                startTag(null, "name")
                text(feature.attributes?.get("Label").toString())
                endTag(null, "name")
                startTag(null, "description")
                text(description)
                endTag(null, "description")
                startTag(null, "Polygon")
                startTag(null, "extrude")
                text("1")
                endTag(null, "extrude")
                startTag(null, "altitudeMode")
                text("relativeToGround")
                endTag(null, "altitudeMode")
                // polygons
                startTag(null, "outerBoundaryIs")
                startTag(null, "LinearRing")
                startTag(null, "coordinates")
                // Each feature is cast to Polygon, so one feature of another type throws
                // ClassCastException, and getKML does not catch it.
                val polygon = feature.geometry as Polygon
                for (coord: Point in (polygon.rings[0] as LineString).points) {  //TODO check if need to cycle through holes (rings[1])
                    // write each coordinate on its own line
                    text("${coord.x},${coord.y},0.0\n")
                }
                endTag(null, "coordinates")
                endTag(null, "LinearRing")
                endTag(null, "outerBoundaryIs")
                endTag(null, "Polygon")
                endTag(null, "Placemark")
            }
            endTag(null, "Document")
            endTag("http://www.opengis.net/kml/2.2", "kml")
            endDocument()
        }
    }

    /**
     * Emits a single shared style, then one Folder holding one Placemark per line feature.
     */
    private fun exportKmlLines(serializer: XmlSerializer) {
        serializer.apply {
            startDocument("UTF-8", true)
            setPrefix("", "http://www.opengis.net/kml/2.2")
            startTag("http://www.opengis.net/kml/2.2", "kml")
            startTag(null, "Document")
            // line style
            startTag(null, "Style")
            // This id must match the "#yellowLineGreenPoly" styleUrl that each line placemark
            // uses.
            attribute(null, "id", "yellowLineGreenPoly")
            startTag(null, "LineStyle")
            startTag(null, "color")
            // KML colours are aabbggrr hex, so 7f00ffff is half-transparent yellow for the line.
            text("7f00ffff")
            endTag(null, "color")
            startTag(null, "width")
            text("4")
            endTag(null, "width")
            endTag(null, "LineStyle")
            startTag(null, "PolyStyle")
            startTag(null, "color")
            // Polygon fill colour in the same aabbggrr form; the lines written here have no fill,
            // so only the LineStyle shows.
            text("7f00ff00")
            endTag(null, "color")
            endTag(null, "PolyStyle")
            endTag(null, "Style")
            // lines
            for (feature: Feature in features) {
                val description = feature.attributes?.get("TimeStamp").toString() + "\n" +
                        "Cmt:" + feature.attributes?.get("Cmt") + "\n" +
                        "Map:" + feature.attributes?.get("Map") + "\n" +
                        "Sat: " + feature.attributes?.get("Sat") + "\n" +
                        "Pdop: " + feature.attributes?.get("Pdop")
                // The Folder and its Placemark carry the same name and description.
                startTag(null, "Folder")
                startTag(null, "name")
                text(feature.attributes?.get("Label").toString())
                endTag(null, "name")
                startTag(null, "description")
                text(description)
                endTag(null, "description")
                // line placemark
                startTag(null, "Placemark")
                startTag(null, "name")
                text(feature.attributes?.get("Label").toString())
                endTag(null, "name")
                startTag(null, "description")
                text(description)
                endTag(null, "description")
                startTag(null, "styleUrl")
                text("#yellowLineGreenPoly")
                endTag(null, "styleUrl")
                startTag(null, "LineString")
                startTag(null, "extrude")
                text("1")
                endTag(null, "extrude")
                startTag(null, "tessellate")
                text("1")
                endTag(null, "tessellate")
                startTag(null, "altitudeMode")
                // Absolute altitude means height above sea level, so with the fixed 0.0 altitudes
                // the line sits at sea level.
                text("absolute")
                endTag(null, "altitudeMode")
                startTag(null, "coordinates")
                // The cast to LineString throws ClassCastException for any feature of another
                // type.
                val pointList = (feature.geometry as LineString).points
                for (coord: Point in pointList) {
                    // Altitude is written as 0.0 for every point, whatever Z the geometry holds.
                    text("${coord.x},${coord.y},0.0\n")
                }
                endTag(null, "coordinates")
                endTag(null, "LineString")
                endTag(null, "Placemark")
                endTag(null, "Folder")
            }
            endTag(null, "Document")
            endTag("http://www.opengis.net/kml/2.2", "kml")
            endDocument()
        }
    }
}
