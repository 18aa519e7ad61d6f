// Stand-in for Clipper2-java's clipper2.core.PointD (library not served here): a point with double coordinates.
package clipper2.core;

public class PointD {
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
