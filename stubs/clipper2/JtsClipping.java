// Part of the stand-in for Clipper2-java (library not served here): the shared geometry work of the clipper2
// replacement classes, handed to JTS. Closed paths are turned into filled regions by their winding numbers under a
// fill rule, as Clipper does; results are handed back as rings, outer rings counter-clockwise and holes clockwise.
package clipper2;

import clipper2.core.FillRule;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.operation.union.UnaryUnionOp;

public final class JtsClipping {
    public static final GeometryFactory FACTORY = new GeometryFactory();

    private JtsClipping() {
    }

    /** The ring as coordinates, closed (first point repeated at the end). */
    public static Coordinate[] closedRing(List<double[]> path) {
        int n = path.size();
        boolean closed = n > 0 && path.get(0)[0] == path.get(n - 1)[0] && path.get(0)[1] == path.get(n - 1)[1];
        Coordinate[] coordinates = new Coordinate[closed ? n : n + 1];
        for (int i = 0; i < n; i++)
            coordinates[i] = new Coordinate(path.get(i)[0], path.get(i)[1]);
        if (!closed)
            coordinates[n] = coordinates[0].copy();
        return coordinates;
    }

    public static Coordinate[] openPath(List<double[]> path) {
        Coordinate[] coordinates = new Coordinate[path.size()];
        for (int i = 0; i < path.size(); i++)
            coordinates[i] = new Coordinate(path.get(i)[0], path.get(i)[1]);
        return coordinates;
    }

    /** The area filled by the closed paths under the fill rule. */
    public static Geometry region(List<List<double[]>> paths, FillRule fillRule) {
        List<Coordinate[]> rings = new ArrayList<>();
        List<Geometry> lines = new ArrayList<>();
        for (List<double[]> path : paths) {
            if (path.size() < 3)
                continue;
            Coordinate[] ring = closedRing(path);
            rings.add(ring);
            lines.add(FACTORY.createLineString(ring));
        }
        if (rings.isEmpty())
            return FACTORY.createPolygon();
        // The union nodes the outlines where they cross, so each face of the noded linework has one winding number.
        Geometry noded = UnaryUnionOp.union(lines);
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(noded);
        List<Geometry> kept = new ArrayList<>();
        for (Object face : polygonizer.getPolygons()) {
            Polygon polygon = (Polygon) face;
            Coordinate inner = polygon.getInteriorPoint().getCoordinate();
            int winding = 0;
            for (Coordinate[] ring : rings)
                winding += windingNumber(inner, ring);
            if (isFilled(winding, fillRule))
                kept.add(polygon);
        }
        if (kept.isEmpty())
            return FACTORY.createPolygon();
        return UnaryUnionOp.union(kept);
    }

    static boolean isFilled(int winding, FillRule fillRule) {
        switch (fillRule) {
            case EvenOdd: return (winding & 1) != 0;
            case Positive: return winding > 0;
            case Negative: return winding < 0;
            default: return winding != 0;
        }
    }

    /** Counter-clockwise turns of the closed ring around the point. */
    static int windingNumber(Coordinate p, Coordinate[] ring) {
        int winding = 0;
        for (int i = 0; i < ring.length - 1; i++) {
            Coordinate a = ring[i];
            Coordinate b = ring[i + 1];
            if (a.y <= p.y) {
                if (b.y > p.y && Orientation.index(a, b, p) == Orientation.COUNTERCLOCKWISE)
                    winding++;
            } else if (b.y <= p.y && Orientation.index(a, b, p) == Orientation.CLOCKWISE) {
                winding--;
            }
        }
        return winding;
    }

    /** The rings of every polygon in g, without the repeated closing point. */
    public static List<Coordinate[]> rings(Geometry g) {
        List<Coordinate[]> result = new ArrayList<>();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry part = g.getGeometryN(i);
            if (!(part instanceof Polygon) || part.isEmpty())
                continue;
            Polygon polygon = (Polygon) part;
            result.add(oriented(polygon.getExteriorRing(), true));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++)
                result.add(oriented(polygon.getInteriorRingN(h), false));
        }
        return result;
    }

    private static Coordinate[] oriented(LinearRing ring, boolean counterClockwise) {
        Coordinate[] coordinates = ring.getCoordinates();
        if (Orientation.isCCW(coordinates) != counterClockwise) {
            Coordinate[] reversed = new Coordinate[coordinates.length];
            for (int i = 0; i < coordinates.length; i++)
                reversed[i] = coordinates[coordinates.length - 1 - i];
            coordinates = reversed;
        }
        Coordinate[] open = new Coordinate[coordinates.length - 1];
        System.arraycopy(coordinates, 0, open, 0, open.length);
        return open;
    }

    /** The line strings in g. */
    public static List<Coordinate[]> lines(Geometry g) {
        List<Coordinate[]> result = new ArrayList<>();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry part = g.getGeometryN(i);
            if (part instanceof LineString && !part.isEmpty())
                result.add(part.getCoordinates());
        }
        return result;
    }

    /** The value rounded to the given number of decimal places. */
    public static double round(double value, int precision) {
        double scale = Math.pow(10, precision);
        return Math.round(value * scale) / scale;
    }
}
