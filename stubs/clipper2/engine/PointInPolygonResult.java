// Stand-in for Clipper2-java's clipper2.engine.PointInPolygonResult (library not served here).
package clipper2.engine;

public enum PointInPolygonResult {
    IsOn, IsInside, IsOutside
}
