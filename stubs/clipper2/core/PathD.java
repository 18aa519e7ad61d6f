// Stand-in for Clipper2-java's clipper2.core.PathD (library not served here): a list of double points.
package clipper2.core;

import java.util.ArrayList;
import java.util.List;

public class PathD extends ArrayList<PointD> {
    public PathD() {
        super();
    }

    public PathD(List<PointD> points) {
        super(points);
    }
}
