/*
 * Clips open polylines against a rectangle and returns the pieces inside it. Execute skips paths
 * with fewer than two points or with bounds that miss the rectangle, then runs executeInternal on
 * each remaining path. It turns every chain left in the shared results_ list into a path, and
 * clears results_ and the eight edges_ lists before the next input.
 */
package clipper2.rectclip;

import clipper2.Clipper;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.core.Rect64;

import tangible.RefObject;

public class RectClipLines64 extends RectClip64
{
	public RectClipLines64(Rect64 rec)
	{
		super(rec);
	}

	public Paths64 Execute(Paths64 paths)
	{
		Paths64 result = new Paths64();
		if (rect_.IsEmpty())
			return result;

		for (Path64 path : paths)
		{
			if (path.size() < 2) continue;
			pathBounds_ = Clipper.GetBounds(path);
			if (!rect_.Intersects(pathBounds_))
				continue;
			executeInternal(path);
			for (OutPt2 op : results_)
			{
				Path64 tmp = getPath(op);
				if (!tmp.isEmpty()) result.add(tmp);
			}
			results_.clear();
			for (int i = 0; i < 8; i++) edges_[i].clear();
		}

		return result;
	}

	private static Path64 getPath(OutPt2 op)
	{
		Path64 result = new Path64();
		// A null chain or a one-node loop yields an empty path, which Execute drops.
		if (op == null || op == op.next)
			return result;

		// starting at path beginning
		op = op.next;
		result.add(op.pt);
		OutPt2 op2 = op.next;
		while (op2 != op)
		{
			result.add(op2.pt);
			op2 = op2.next;
		}
		return result;
	}

	@Override
	protected void executeInternal(Path64 path)
	{
		results_.clear();
		if (path.size() < 2 || rect_.IsEmpty())
			return;

		RefObject<Location> prev = new RefObject<>(Location.inside);
		int i = 1, highI = path.size() - 1;
		// A first point on the boundary has no definite side, so the scan looks for the first
		// point that does. If none is found, the whole path lies on the boundary and is kept
		// unchanged.
		if (!getLocation(rect_, path.get(0), prev))
		{
			RefObject<Location> loc = new RefObject<>(prev.argValue);
			while (i <= highI && !getLocation(rect_, path.get(i), loc))
				i++;
			
			if (i > highI)
			{
				for (Point64 p : path)
					add(p);
				return;
			}
			
			if (loc.argValue == Location.inside) 
				prev.argValue = Location.inside;
			
		}
		// An outside start emits nothing here, so output begins at the first inward crossing.
		if (prev.argValue == Location.inside) add(path.get(0));
		
		for (i = 1; i <= highI; )
		{
			Location prev2 = prev.argValue;
			RefObject<Integer> tempRef_i =  new RefObject<>(i);
			getNextLocation(path, prev, tempRef_i, highI);
			i = tempRef_i.argValue;
			if (i > highI) break;

			Point64 prevPt = path.get(i - 1);
			RefObject<Location> crossingLoc = new RefObject<>(prev.argValue);
			Point64 ip = new Point64();
			if (!getIntersection(rectPath_, path.get(i), prevPt, crossingLoc, ip))
			{
				// ie remaining outside
				i++;
			} else if (prev.argValue == Location.inside) // ie still inside
			{
				add(ip, true);
			} else if (prev2 != Location.inside)
			{
				// ie must have crossed twice (or more)
				Point64 ip2 = new Point64();
				// Both ends are outside, so intersecting in reverse from prev2 gives the entry
				// point ip2, and ip is the exit point.
				getIntersection(rectPath_, prevPt, path.get(i), new RefObject<Location>(prev2), ip2);

				add(ip2, true);
				add(ip);
				
			} else
			{
				// ie crossing inwards
				add(ip);
			}
		}
	}
}
