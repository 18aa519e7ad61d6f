// Stand-in for Clipper2-java's clipper2.core.Path64 (library not served here): a list of integer points.
package clipper2.core;

import java.util.ArrayList;
import java.util.List;

public class Path64 extends ArrayList<Point64> {
    public Path64() {
        super();
    }

    public Path64(List<Point64> points) {
        super(points);
    }
}
