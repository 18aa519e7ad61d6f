// Stand-in for Clipper2-java's clipper2.core.Paths64 (library not served here): a list of integer paths.
package clipper2.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Paths64 extends ArrayList<Path64> {
    public Paths64() {
        super();
    }

    public Paths64(List<Path64> paths) {
        super(paths);
    }

    public Paths64(Path64... paths) {
        super(Arrays.asList(paths));
    }
}
