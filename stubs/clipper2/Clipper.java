// Stand-in for Clipper2-java's clipper2.Clipper (library not served here): the static helpers that are called,
// with the geometry work done by JTS (see JtsClipping).
package clipper2;

import clipper2.core.FillRule;
import clipper2.core.Path64;
import clipper2.core.PathD;
import clipper2.core.Paths64;
import clipper2.core.PathsD;
import clipper2.core.Point64;
import clipper2.core.PointD;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public final class Clipper {
    private Clipper() {
    }

    /** steps points on the ellipse around center with the given radii, counter-clockwise from the x axis. */
    public static PathD Ellipse(PointD center, double radiusX, double radiusY, int steps) {
        PathD result = new PathD();
        for (int i = 0; i < steps; i++) {
            double angle = 2 * Math.PI * i / steps;
            result.add(new PointD(center.x + radiusX * Math.cos(angle), center.y + radiusY * Math.sin(angle)));
        }
        return result;
    }

    public static PathD PathD(Path64 path) {
        PathD result = new PathD();
        for (Point64 pt : path)
            result.add(new PointD(pt.x, pt.y));
        return result;
    }

    /** The path with each coordinate rounded to the nearest integer. */
    public static Path64 Path64(PathD path) {
        return ScalePath64(path, 1.0);
    }

    public static Path64 ScalePath64(PathD path, double scale) {
        Path64 result = new Path64();
        for (PointD pt : path)
            result.add(new Point64(pt, scale));
        return result;
    }

    public static Paths64 Union(Paths64 subject, FillRule fillRule) {
        Paths64 result = new Paths64();
        for (Coordinate[] ring : JtsClipping.rings(JtsClipping.region(from64(subject), fillRule))) {
            Path64 path = new Path64();
            for (Coordinate c : ring)
                path.add(new Point64(Math.round(c.x), Math.round(c.y)));
            result.add(path);
        }
        return result;
    }

    /** The area filled by both subject and clip, with coordinates rounded to precision decimal places. */
    public static PathsD Intersect(PathsD subject, PathsD clip, FillRule fillRule, int precision) {
        Geometry region = JtsClipping.region(fromD(subject), fillRule).intersection(JtsClipping.region(fromD(clip), fillRule));
        return toPathsD(JtsClipping.rings(region), precision);
    }

    /**
     * from64, fromD and toPathsD only convert between this stub's path types and JtsClipping's
     * point lists. Clipper2's Clipper class has no such methods.
     */
    public static List<List<double[]>> from64(List<Path64> paths) {
        List<List<double[]>> result = new ArrayList<>();
        for (Path64 path : paths) {
            List<double[]> points = new ArrayList<>();
            for (Point64 pt : path)
                points.add(new double[] { pt.x, pt.y });
            result.add(points);
        }
        return result;
    }

    public static List<List<double[]>> fromD(List<PathD> paths) {
        List<List<double[]>> result = new ArrayList<>();
        for (PathD path : paths) {
            List<double[]> points = new ArrayList<>();
            for (PointD pt : path)
                points.add(new double[] { pt.x, pt.y });
            result.add(points);
        }
        return result;
    }

    public static PathsD toPathsD(List<Coordinate[]> parts, int precision) {
        PathsD result = new PathsD();
        for (Coordinate[] part : parts) {
            PathD path = new PathD();
            for (Coordinate c : part)
                path.add(new PointD(JtsClipping.round(c.x, precision), JtsClipping.round(c.y, precision)));
            result.add(path);
        }
        return result;
    }
}
