/*
 * Writes captured features to GPX or KML text files as waypoints, lines, polygons or track logs.
 * The constructor maps a geometry type string to captureType and stores the features. getGPX2 and
 * getKML2 then read that state to choose a layout. Both build the XML by string concatenation and
 * take X as longitude and Y as latitude. They report success with a toast and errors through
 * ExceptionManager. featureList and captureType are static, so constructing a second instance
 * changes what every existing instance writes; construct, then export, one instance at a time.
 */
package ca.norvatro.gsfmobile.dataClass;

import android.content.Context;
import android.widget.Toast;

import ca.norvatro.gsfmap.Feature;
import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.StorageManager;
import ca.norvatro.gsfmobile.log.ExceptionManager;
import ca.norvatro.gsfmobile.settings.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import mil.nga.sf.GeometryEnvelope;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import mil.nga.sf.Polygon;

public class CreateGeoFileOld {

    /**
     * Shared by all instances (see the constructor). Each feature must carry the attributes and
     * geometry type that captureType implies.
     */
    private static List<Feature> featureList;
    private static int captureType;  // 0=waypoint, 1=line, 2=polygon, 3=tracklog
    private Context classContext;

    /**
     * Escapes &, < and > for XML element text. The & is replaced first so the ampersands of the
     * added entities are not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c". A null value
     * becomes the text "null".
     */
    private static String xmlEscape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * geomType must be non-null, because a switch on a null String throws NullPointerException.
     * Any string other than LINE, POLYG, WAYPOINT or TRACKLOG leaves captureType at 0, so those
     * features are exported as waypoints.
     */
    public CreateGeoFileOld(Context context, List<Feature> f, String geomType) {
        featureList = f;
        captureType = 0;
        switch (geomType) {
            case "LINE":
                captureType = 1;
                break;
            case "POLYG":
                captureType = 2;
                break;
            case "WAYPOINT":
                captureType = 0;
                break;
            case "TRACKLOG":
                captureType = 3;
                break;
        }
        classContext = context;
    }

    /**
     * Waypoints all go into fn itself; other types get one file per feature in fn's directory.
     * An fn that already exists is skipped, because createNewFile then returns false; per-feature
     * names are made unique.
     */
    public void getGPX2(String fn) {
        try {
            String timestamp;
            File file;
            // Read once, so every file from this call gets the same metadata time even when the
            // loop spans several seconds.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            if (captureType != 0) {
                // One file per feature, placed next to the requested file
                for (Feature feature : featureList) {
                    // fn must include a parent directory. Only its parent is used here, and a null
                    // parent fails when the File is built.
                    file = new File(fn);
                    // Names have one-second resolution, for example
                    // yyyy_MM_dd_HHmmss_user_Label.gpx. A name already taken gets a number, as
                    // yyyy_MM_dd_HHmmss_user_Label2.gpx.
                    timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss"));
                    // Backslash, slash, colon, asterisk, question mark, double quote, angle
                    // brackets and pipe in the Label become underscores. A Label of "A/B:1" gives
                    // "A_B_1", and a missing Label gives "null".
                    String gpxName = StorageManager.Companion.getUniqueOutputName(new File(file.getParent()), timestamp + "_" + AppSettings.Companion.getInstance().getUsername() + "_" + String.valueOf(feature.getAttributes().get("Label")).replaceAll("[\\\\/:*?\"<>|]", "_"), "gpx");
                    file = new File(java.nio.file.Paths.get(file.getParent(), gpxName).toString());
                    // If the file already exists, createNewFile returns false and this feature is
                    // skipped without notice. The success toast still appears after the loop.
                    if (file.createNewFile()) {
                        FileWriter writer = new FileWriter(file);
                        // Tracklogs share the line layout, so their geometry must be a LineString.
                        // Any other geometry throws ClassCastException, which the IOException
                        // handler below does not catch.
                        if (captureType == 1 || captureType == 3) { // Polyline or tracklog
                            String text = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"GSF\"\n" +
                                    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                                    "    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                                    " <metadata>\n" +
                                    "  <name>" + xmlEscape(fn) + "</name>\n" +
                                    "  <desc>GPX file from GSF Mobile export</desc>\n" +
                                    "  <author>\n" +
                                    "   <name>GSF Mobile</name>\n" +
                                    "  </author>\n" +
                                    "  <time>" + cal.getTime().toInstant() + "</time>\n" +
                                    " </metadata>\n";

                            //Fill attributes
                            LineString thisLine = (LineString) feature.getGeometry();
                            // The envelope's Y bounds become minlat/maxlat and its X bounds
                            // minlon/maxlon, matching the lat=Y, lon=X order of the points.
                            GeometryEnvelope extent = feature.getGeometry().getEnvelope();
                            text += "<trk>\n<name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name>";
                            text += "<bounds minlat=\"" + extent.getMinY() + "\" minlon=\"" + extent.getMinX() + "\" maxlat=\"" + extent.getMaxY() + "\" maxlon=\"" + extent.getMaxX() + "\"/>\n";
                            text += "<trkseg>\n";

                            //Fill coordinates
                            List<mil.nga.sf.Point> points = thisLine.getPoints();
                            for (mil.nga.sf.Point p : points) {
                                // Elevation is always written as 0.0. Every point carries the
                                // feature's single TimeStamp attribute, not a time of its own.
                                text += "<trkpt lat=\"" + p.getY() + "\" lon=\"" + p.getX() + "\">\n  <ele>" + 0.0 + "</ele>\n  <time>" + feature.getAttributes().get("TimeStamp") + "</time>\n</trkpt>";
                            }
                            text += "</trkseg>\n";
                            text += "</trk>\n";

                            text += "</gpx>";
                            writer.write(text);
                            writer.close();

                        } else if (captureType == 2) { // Polygon
                            String text = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"GSF\"\n" +
                                    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                                    "    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                                    " <metadata>\n" +
                                    "  <name>" + xmlEscape(fn) + "</name>\n" +
                                    "  <desc>GPX file from GSF Mobile export</desc>\n" +
                                    "  <author>\n" +
                                    "   <name>GSF Mobile</name>\n" +
                                    "  </author>\n" +
                                    "  <time>" + cal.getTime().toInstant() + "</time>\n" +
                                    " </metadata>\n";


                            //Fill attributes
                            Polygon pol = (Polygon) feature.getGeometry();
                            // Only ring 0, the outer boundary, is written, so holes are dropped. A
                            // polygon with no rings throws IndexOutOfBoundsException.
                            LineString dummyline = pol.getRings().get(0);
                            GeometryEnvelope extent = feature.getGeometry().getEnvelope();
                            text += "<trk>\n<name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name><bounds minlat=\"" + extent.getMinY() + "\" minlon=\"" + extent.getMinX() + "\" maxlat=\"" + extent.getMaxY() + "\" maxlon=\"" + extent.getMaxX() + "\"/>";
                            text += "<trkseg>\n";

                            //Fill coordinates of the outer ring
                            List<mil.nga.sf.Point> points = dummyline.getPoints();
                            for (mil.nga.sf.Point p : points) {
                                text += "<trkpt lat=\"" + p.getY() + "\" lon=\"" + p.getX() + "\">\n  <ele>" + 0.0 + "</ele>\n  <time>" + feature.getAttributes().get("TimeStamp") + "</time>\n</trkpt>\n";
                            }
                            text += "</trkseg>\n";
                            text += "</trk>\n";

                            text += "</gpx>\n";
                            writer.write(text);
                            writer.close();
                        }
                    }
                }
            } else {
                // waypoint(s)
                file = new File(fn);
                String line;
                // The waypoint file is fn itself, not a generated name. If fn already exists,
                // nothing is written but the success toast still shows.
                if (file.createNewFile()) {
                    FileWriter writer = new FileWriter(file);
                    line = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"GSF\"\n" +
                            "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                            "    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                            " <metadata>\n" +
                            "  <name>" + xmlEscape(fn) + "</name>\n" +
                            "  <desc>GPX file from GSF Mobile export</desc>\n" +
                            "  <author>\n" +
                            "   <name>GSF Mobile</name>\n" +
                            "  </author>\n" +
                            "  <time>" + cal.getTime().toInstant() + "</time>\n" +
                            " </metadata>\n";
                    for (Feature feature : featureList) {
                        // Z_Coord must be a Double or absent. Another number type throws
                        // ClassCastException here, while an absent value gives an elevation of
                        // 0.0.
                        Double z = (Double) feature.getAttributes().get("Z_Coord");
                        if (z == null) {
                            z = 0.0d;
                        }
                        // Missing attributes print as "null". For Cmt "gate", Map "A", Sat 7 and
                        // Pdop 1.2 this gives "gate; Map:A; Sat: 7; Pdop: 1.2".
                        String cmt = feature.getAttributes().get("Cmt") + "; Map:" + feature.getAttributes().get("Map") + "; Sat: " + feature.getAttributes().get("Sat") + "; Pdop: " + feature.getAttributes().get("Pdop");
                        // Waypoints are placed from the X_Coord and Y_Coord attributes, not from
                        // the feature geometry. The COULEUR value is written unescaped as the
                        // symbol name.
                        line += "<wpt lat=\"" + feature.getAttributes().get("Y_Coord") +
                                "\" lon=\"" + feature.getAttributes().get("X_Coord") + "\">\n  <ele>" + z +
                                "</ele>\n  <time>" + feature.getAttributes().get("TimeStamp") +
                                "</time>\n  <name>" + xmlEscape(feature.getAttributes().get("Label")) +
                                "</name>\n  <cmt>" + xmlEscape(cmt) + "</cmt>\n" + "  <sym>" + feature.getAttributes().get("COULEUR") + "</sym>\n </wpt>\n";
                    }
                    line += "</gpx>";
                    // The whole document is built in memory and written in a single call.
                    writer.write(line);
                    writer.close();
                }

            }
            Toast.makeText(classContext, classContext.getString(R.string.gpx_saved), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // Only IOException is handled here. The dialog gets an empty message and this title.
            ExceptionManager.Companion.showMessageDialogAndLogException(classContext, "", e, "Create GPX Error");
        }
    }

    /**
     * Exports all features into the single file fn. An IOException from createNewFile reaches the
     * caller, while errors during writing are shown in a dialog instead. If fn already exists,
     * nothing is written and no toast appears. captureType 0 writes Point placemarks, 2 writes
     * polygons, and any other value, line or tracklog, writes line strings.
     */
    public void getKML2(String fn) throws IOException {
        File file = new File(fn);
        String description;
        if (file.createNewFile()) {
            try {
                if (captureType == 0) {
                    // Waypoint(s)
                    FileWriter writer = new FileWriter(file);
                    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                            "<Document>\n");
                    for (Feature feature : featureList) {
                        Double z = (Double) feature.getAttributes().get("Z_Coord");
                        if (z == null) {
                            z = 0.0d;
                        }
                        // The description separates fields with newlines, puts TimeStamp first,
                        // and is escaped as a whole.
                        description = feature.getAttributes().get("TimeStamp") + "\nCmt:" + feature.getAttributes().get("Cmt") + "\nMap:" + feature.getAttributes().get("Map") + "\nSat: " + feature.getAttributes().get("Sat") + "\nPdop: " + feature.getAttributes().get("Pdop");
                        // KML orders coordinates as longitude, latitude, altitude, so X_Coord
                        // comes first and the Z value last.
                        writer.write("<Placemark>\n" +
                                "    <name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name>\n" +
                                "    <description>" + xmlEscape(description) + "</description>\n" +
                                "    <Point>\n" +
                                "      <coordinates>" + feature.getAttributes().get("X_Coord") + "," + feature.getAttributes().get("Y_Coord") + "," + z + "</coordinates>\n" +
                                "    </Point>\n" +
                                "  </Placemark>\n");
                    }
                    writer.write(" </Document>\n</kml>");
                    writer.close();
                } else if (captureType == 2) {
                    // Polygon
                    FileWriter writer = new FileWriter(file);
                    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                            "<Document>\n");
                    for (Feature feature : featureList) {
                        description = feature.getAttributes().get("TimeStamp") + "\nCmt:" + feature.getAttributes().get("Cmt") + "\nMap:" + feature.getAttributes().get("Map") + "\nSat: " + feature.getAttributes().get("Sat") + "\nPdop: " + feature.getAttributes().get("Pdop");

                        // The polygon is extruded relative to the ground, but every vertex is
                        // written at altitude 0.
                        writer.write("  <Placemark>\n" +
                                "    <name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name>\n" +
                                "     <description>" + xmlEscape(description) + "</description>" +
                                "    <Polygon>\n" +
                                "      <extrude>1</extrude>\n" +
                                "      <altitudeMode>relativeToGround</altitudeMode>\n" +
                                "      <outerBoundaryIs>\n" +
                                "        <LinearRing>\n" +
                                "          <coordinates>\n");
                        // As in the GPX export, only the outer ring is written, and a polygon
                        // without rings throws IndexOutOfBoundsException.
                        LineString dummyline = ((Polygon) feature.getGeometry()).getRings().get(0);
                        List<Point> points = dummyline.getPoints();
                        for (Point p : points) {
                            // %s formats each double with Double.toString, so the decimal
                            // separator is a dot whatever the device locale, and the commas
                            // between values stay unambiguous.
                            writer.write(String.format("%s,%s,%s\n", p.getX(), p.getY(), 0.0));
                        }
                        writer.write("          </coordinates>\n" +
                                "        </LinearRing>\n" +
                                "      </outerBoundaryIs>\n" +
                                "    </Polygon>\n" +
                                "  </Placemark>\n");
                    }
                    writer.write("</Document>\n </kml>");
                    writer.close();
                } else {
                    // Polyline
                    FileWriter writer = new FileWriter(file);
                    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                            "<Document>\n");
                    for (Feature feature : featureList) {
                        description = feature.getAttributes().get("TimeStamp") + "\nCmt:" + feature.getAttributes().get("Cmt") + "\nMap:" + feature.getAttributes().get("Map") + "\nSat: " + feature.getAttributes().get("Sat") + "\nPdop: " + feature.getAttributes().get("Pdop");
                        // Each feature writes its own name, description and Style at Document
                        // level before its Placemark, so a file with several features repeats the
                        // Style id yellowLineGreenPoly once per feature. KML colors are aabbggrr,
                        // so 7f00ffff is half-opaque yellow for the line and 7f00ff00 half-opaque
                        // green for polygon fill.
                        writer.write("    <name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name>\n" +
                                "    <description>" + xmlEscape(description) + "</description>\n" +
                                "    <Style id=\"yellowLineGreenPoly\">\n" +
                                "      <LineStyle>\n" +
                                "        <color>7f00ffff</color>\n" +
                                "        <width>4</width>\n" +
                                "      </LineStyle>\n" +
                                "      <PolyStyle>\n" +
                                "        <color>7f00ff00</color>\n" +
                                "      </PolyStyle>\n" +
                                "    </Style>\n" +
                                "    <Placemark>\n" +
                                "      <name>" + xmlEscape(feature.getAttributes().get("Label")) + "</name>\n" +
                                "      <description>" + xmlEscape(description) + "</description>\n" +
                                "      <styleUrl>#yellowLineGreenPoly</styleUrl>\n" +
                                "      <LineString>\n" +
                                "        <extrude>1</extrude>\n" +
                                "        <tessellate>1</tessellate>\n" +
                                "        <altitudeMode>absolute</altitudeMode>\n" +
                                "      <coordinates>");
                        // Line and tracklog features must hold a LineString; otherwise a
                        // ClassCastException escapes the IOException handler.
                        LineString thisline = (LineString) feature.getGeometry();

                        List<Point> points = thisline.getPoints();
                        for (Point p : points) {
                            // With altitudeMode absolute, writing 0.0 for every vertex puts the
                            // line at sea level, not on the ground.
                            writer.write(String.format("%s,%s,%s\n", p.getX(), p.getY(), 0.0));
                        }
                        writer.write("</coordinates>\n" +
                                "      </LineString>\n" +
                                "    </Placemark>\n");
                    }
                    writer.write("  </Document>\n</kml>");
                    writer.close();
                }
                // Reached only after the chosen branch has written its closing tags without an
                // IOException.
                Toast.makeText(classContext, classContext.getString(R.string.kml_saved), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                ExceptionManager.Companion.showMessageDialogAndLogException(classContext, "", e, "Create GPX Error");
            }
        }
    }

}
