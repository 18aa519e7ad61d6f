// Stand-in for Clipper2-java's clipper2.offset.ClipperOffset (library not served here): grows or shrinks integer
// paths by a distance, handed to JTS's buffer. Closed polygons are offset as areas (even-odd, so inner rings are
// holes); open paths get the end caps of their EndType.
package clipper2.offset;

import clipper2.Clipper;
import clipper2.JtsClipping;
import clipper2.core.FillRule;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.union.UnaryUnionOp;

public class ClipperOffset {
    private final double miterLimit;
    private final double arcTolerance;
    private final List<Group> groups = new ArrayList<>();

    private static final class Group {
        final Paths64 paths;
        final JoinType joinType;
        final EndType endType;

        Group(Paths64 paths, JoinType joinType, EndType endType) {
            this.paths = paths;
            this.joinType = joinType;
            this.endType = endType;
        }
    }

    public ClipperOffset(double miterLimit, double arcTolerance) {
        this.miterLimit = miterLimit;
        this.arcTolerance = arcTolerance;
    }

    public void AddPaths(Paths64 paths, JoinType joinType, EndType endType) {
        groups.add(new Group(new Paths64(new ArrayList<>(paths)), joinType, endType));
    }

    public void Execute(double delta, Paths64 solution) {
        solution.clear();
        List<Geometry> parts = new ArrayList<>();
        for (Group group : groups) {
            BufferParameters parameters = new BufferParameters();
            parameters.setQuadrantSegments(quadrantSegments(delta));
            parameters.setMitreLimit(miterLimit);
            switch (group.joinType) {
                case Miter: parameters.setJoinStyle(BufferParameters.JOIN_MITRE); break;
                // Square joins become JTS bevel joins, which cut straight across each corner.
                // Clipper2's square join instead pushes the corner out to the offset distance and
                // squares it off there, so its corners stick out further.
                case Square: parameters.setJoinStyle(BufferParameters.JOIN_BEVEL); break;
                default: parameters.setJoinStyle(BufferParameters.JOIN_ROUND); break;
            }
            switch (group.endType) {
                case Butt: parameters.setEndCapStyle(BufferParameters.CAP_FLAT); break;
                case Square: parameters.setEndCapStyle(BufferParameters.CAP_SQUARE); break;
                default: parameters.setEndCapStyle(BufferParameters.CAP_ROUND); break;
            }
            Geometry source;
            List<List<double[]>> paths = Clipper.from64(group.paths);
            if (group.endType == EndType.Polygon) {
                source = JtsClipping.region(paths, FillRule.EvenOdd);
            } else {
                List<Geometry> lines = new ArrayList<>();
                for (List<double[]> path : paths) {
                    if (path.isEmpty())
                        continue;
                    if (group.endType == EndType.Joined && path.size() >= 3)
                        lines.add(JtsClipping.FACTORY.createLineString(JtsClipping.closedRing(path)));
                    else if (path.size() == 1)
                        lines.add(JtsClipping.FACTORY.createPoint(JtsClipping.openPath(path)[0]));
                    else
                        lines.add(JtsClipping.FACTORY.createLineString(JtsClipping.openPath(path)));
                }
                source = JtsClipping.FACTORY.buildGeometry(lines);
            }
            parts.add(BufferOp.bufferOp(source, delta, parameters));
        }
        if (parts.isEmpty())
            return;
        for (Coordinate[] ring : JtsClipping.rings(UnaryUnionOp.union(parts))) {
            Path64 path = new Path64();
            for (Coordinate c : ring)
                path.add(new Point64(Math.round(c.x), Math.round(c.y)));
            solution.add(path);
        }
    }

    /** Segments per quarter circle so that no arc strays more than arcTolerance from the true curve. */
    private int quadrantSegments(double delta) {
        double distance = Math.abs(delta);
        if (distance == 0)
            return 1;
        double tolerance = arcTolerance > 0 ? Math.min(arcTolerance, distance) : distance * 0.002;
        double stepsPer360 = Math.PI / Math.acos(1 - tolerance / distance);
        return Math.max(1, (int) Math.ceil(stepsPer360 / 4));
    }
}
