// Stand-in for Clipper2-java's clipper2.core.InternalClipper (library not served here): the point-in-polygon test,
// done with JTS's robust ring location.
package clipper2.core;

import clipper2.engine.PointInPolygonResult;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Location;

public final class InternalClipper {
    private InternalClipper() {
    }

    public static PointInPolygonResult PointInPolygon(Point64 pt, Path64 polygon) {
        if (polygon.size() < 3)
            return PointInPolygonResult.IsOutside;
        Coordinate[] ring = new Coordinate[polygon.size() + 1];
        for (int i = 0; i < polygon.size(); i++)
            ring[i] = new Coordinate(polygon.get(i).x, polygon.get(i).y);
        ring[polygon.size()] = ring[0];
        int location = PointLocation.locateInRing(new Coordinate(pt.x, pt.y), ring);
        if (location == Location.BOUNDARY)
            return PointInPolygonResult.IsOn;
        return location == Location.INTERIOR ? PointInPolygonResult.IsInside : PointInPolygonResult.IsOutside;
    }
}
