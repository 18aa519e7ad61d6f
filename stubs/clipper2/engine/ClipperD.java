// Stand-in for Clipper2-java's clipper2.engine.ClipperD (library not served here): boolean operations on open double
// paths, with results rounded to the given number of decimal places; the geometry work is done by JTS.
package clipper2.engine;

import clipper2.Clipper;
import clipper2.JtsClipping;
import clipper2.core.ClipType;
import clipper2.core.FillRule;
import clipper2.core.PathD;
import clipper2.core.PathsD;
import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;

public class ClipperD {
    private final int precision;
    private final List<PathD> openSubjects = new ArrayList<>();
    private final List<PathD> clips = new ArrayList<>();

    public ClipperD(int roundingDecimalPrecision) {
        this.precision = roundingDecimalPrecision;
    }

    public void AddOpenSubject(PathD path) {
        openSubjects.add(path);
    }

    public void AddClip(PathD path) {
        clips.add(path);
    }

    public boolean Execute(ClipType clipType, FillRule fillRule, PathsD solutionClosed, PathsD solutionOpen) {
        solutionClosed.clear();
        solutionOpen.clear();
        Geometry clip = JtsClipping.region(Clipper.fromD(clips), fillRule);
        // Only open subjects are added, so the closed solution holds the clip area where the operation keeps it.
        if (clipType == ClipType.Union || clipType == ClipType.Xor)
            solutionClosed.addAll(Clipper.toPathsD(JtsClipping.rings(clip), precision));

        // Open paths are kept where they run inside the clip area for an intersection, and outside it otherwise.
        List<LineString> lines = new ArrayList<>();
        for (List<double[]> path : Clipper.fromD(openSubjects)) {
            if (path.size() >= 2)
                lines.add(JtsClipping.FACTORY.createLineString(JtsClipping.openPath(path)));
        }
        for (LineString line : lines) {
            Geometry kept = clipType == ClipType.Intersection ? line.intersection(clip) : line.difference(clip);
            solutionOpen.addAll(Clipper.toPathsD(JtsClipping.lines(kept), precision));
        }
        return true;
    }
}
