// Stand-in for Clipper2-java's clipper2.core.Point64 (library not served here): a point with 64-bit integer coordinates.
package clipper2.core;

public class Point64 {
    public long x;
    public long y;

    public Point64(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /** The point scaled by scale and rounded to the nearest integer. */
    public Point64(PointD pt, double scale) {
        this(Math.round(pt.x * scale), Math.round(pt.y * scale));
    }
}
