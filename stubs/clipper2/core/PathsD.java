// Stand-in for Clipper2-java's clipper2.core.PathsD (library not served here): a list of double paths.
package clipper2.core;

import java.util.ArrayList;
import java.util.List;

public class PathsD extends ArrayList<PathD> {
    public PathsD() {
        super();
    }

    public PathsD(List<PathD> paths) {
        super(paths);
    }
}
