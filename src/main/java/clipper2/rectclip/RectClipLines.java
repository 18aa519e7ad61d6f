/*
 * Clips open polylines against a rectangle and returns the pieces that lie inside it. Execute
 * filters out paths with fewer than two points or bounds that miss the rectangle, then runs
 * ExecuteInternal on each remaining path. ExecuteInternal fills the inherited results list, and
 * GetPath turns each circular OutPt2 chain into a Path64. Because results, edges and pathBounds
 * are fields shared across calls, Execute clears them after every path so the next path starts
 * fresh.
 */
package clipper2.rectclip;

import clipper2.Clipper;
import clipper2.Nullable;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.core.Rect64;

import tangible.RefObject;

public class RectClipLines extends RectClip
{
    public RectClipLines(Rect64 rect)
    {
        super(rect);
    }

    public Paths64 Execute(Paths64 paths)
    {
        Paths64 result = new Paths64();
        if (rect.IsEmpty())
        {
            return result;
        }
        for (Path64 path : paths)
        {
            if (path.size() < 2)
            {
                continue;
            }
            // Stored in the inherited pathBounds field, not a local, so it is visible to the base
            // class while this path is processed.
            pathBounds = Clipper.GetBounds(path);
            if (!rect.Intersects(pathBounds))
            {
                continue;
            }

            ExecuteInternal(path);
            for (RectClip.OutPt2 op : results)
            {
                Path64 cp = GetPath(op);
                if (!cp.isEmpty())
                {
                    result.add(cp);
                }
            }
            results.clear();
            // Clears all eight inherited edge lists along with results; skipping this would carry
            // one path's state into the next.
            for (int i = 0; i < 8; ++i)
            {
                edges[i].clear();
            }
        }
        return result;
    }

    private Path64 GetPath(@Nullable OutPt2 op)
    {
        Path64 result = new Path64();
        // A null chain or a one-node chain (op.next == op) gives an empty path, so every path
        // returned has at least two points.
        if ((op == null) || (op == op.next))
        {
            return result;
        }

        op = op.next; // starting at path beginning
        result.add(op.pt);
        OutPt2 op2 = op.next;
        // Walks the circular list until it comes back to the start node, adding each point once.
        while (op2 != op)
        {
            result.add(op2.pt);
            op2 = op2.next;
        }
        return result;
    }

    private void ExecuteInternal(Path64 path)
    {
        results.clear();
        if ((path.size() < 2) || rect.IsEmpty())
        {
            return;
        }

        // prevLocRef holds the location before the current step, locRef the current one
        RefObject<Location> prevLocRef = new RefObject<Location>(RectClip.Location.INSIDE);
        RefObject<Integer> i = new RefObject<Integer>(1);
        int highI = path.size() - 1;
        RefObject<Location> locRef = new RefObject<Location>(null);

        // When GetLocation returns false for the first point, the code scans forward for the first
        // point where it returns true, using that point's location.
        if (!GetLocation(rect, path.get(0), locRef))
        {
            while (i.argValue <= highI && !GetLocation(rect, path.get(i.argValue), prevLocRef))
            {
                i.argValue++;
            }
            if (i.argValue > highI)
            {
                // No point gave a usable location, so the whole path is kept unchanged.
                for(Point64 pt: path)
                    Add(pt);
                return;
            }
            if (prevLocRef.argValue == RectClip.Location.INSIDE)
            {
                locRef.argValue = RectClip.Location.INSIDE; // fudge
            }
            // Resets the scan so the main loop still walks from the second point.
            i.argValue = 1;
        }
        if (locRef.argValue == RectClip.Location.INSIDE)
        {
            Add(path.get(0));
        }

        while (i.argValue <= highI)
        {
            prevLocRef.argValue = locRef.argValue;
            GetNextLocation(path, locRef, i, highI);
            if (i.argValue > highI)
            {
                break;
            }

            Point64 prevPt = path.get(i.argValue - 1);

            // A separate ref lets GetIntersection write a crossing location without changing
            // locRef, which the next pass copies into prevLocRef.
            RefObject<Location> crossingLocRef = new RefObject<Location>(locRef.argValue); // A new reference for the crossing location
            Point64 ip = new Point64();
            // If the segment has no intersection with the rectangle, the code steps past it and
            // keeps the previous location.
            if (!GetIntersection(this.rectPath, path.get(i.argValue), prevPt, crossingLocRef, ip))
            {
                i.argValue++;
                continue;
            }

            if (locRef.argValue == RectClip.Location.INSIDE) // still a subject vertex inside the clipping rectangle
            {
                // The path has moved inside, so the crossing is an entry point and starts a run
                // with the flagged Add.
                Add(ip, true);
            }
            else if (prevLocRef.argValue != RectClip.Location.INSIDE)
            {
                // Process path that spans through the rectangle
                crossingLocRef.argValue = prevLocRef.argValue;
                Point64 ip2 = new Point64();
                // Both ends are outside yet the segment crosses, so a second intersection is taken
                // from the prevPt side, and entry ip2 is added before exit ip to keep path order.
                GetIntersection(rectPath, prevPt, path.get(i.argValue), 
                    crossingLocRef, ip2);
                Add(ip2, true);
                Add(ip);
            }
            else
            {
                // the previous vertex was inside the rectangle
                Add(ip);
            }
        }
    }
}
