// Stand-in for Clipper2-java's clipper2.offset.EndType (library not served here): closed polygons, or open paths
// with the given end caps.
package clipper2.offset;

public enum EndType {
    Polygon, Joined, Butt, Square, Round
}
