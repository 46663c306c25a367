package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest {

	// 5x5 map, a wall in column 2 from row 0 to row 3: the only gap is (2,4)
	private static byte[] wall() {
		byte[] flags = new byte[25];
		for (int y = 0; y < 4; y++)
			flags[y * 5 + 2] = 1;
		PathFinder.setMap(5, 5, flags, 10, 14, 10, 4, 15);
		return flags;
	}

	@Test
	public void findsTheRouteAroundBlockedCellsAsGameMainReadsIt() {
		byte[] flags = wall();
		PathFinder.findPath(0, 0, 0, 4, 0, 0, 0, 5, 5);
		int n = PathFinder.getPathLength();
		// 6 moves from (0,0) to the gap (2,4) plus 6 more to (4,0) make 12 moves, or 13 cells
		// counting the start.
		assertEquals(13, n); // down column 1, through the gap, up column 3, to (4,0)
		// Steps are stored from the goal back: index n - 1 is the start (0, 0) and index 0 the
		// goal.
		short[] prev = PathFinder.getPathStep(n - 1);
		assertEquals(0, prev[0] + prev[1]);
		for (int i = n - 2; i >= 0; i--) { // the steps GameMain hands to the actor
			short[] s = PathFinder.getPathStep(i);
			assertEquals(1, Math.abs(s[0] - prev[0]) + Math.abs(s[1] - prev[1]));
			assertEquals(0, flags[s[1] * 5 + s[0]]);
			prev = s;
		}
		assertEquals(4, prev[0]);
		assertEquals(0, prev[1]);
	}

	@Test
	public void anActorInTheGapLeavesNoRouteUntilTheCellsAreRestored() {
		byte[] flags = wall();
		// 22 = 4 * 5 + 2, the gap cell (2, 4), indexed as y * width + x.
		PathFinder.markCell(4 * 5 + 2);
		PathFinder.findPath(0, 0, 0, 4, 0, 0, 0, 5, 5);
		assertEquals(0, PathFinder.getPathLength());
		PathFinder.restoreCells();
		assertEquals(0, flags[22]);
		PathFinder.findPath(0, 0, 0, 4, 0, 0, 0, 5, 5);
		assertEquals(13, PathFinder.getPathLength());
	}

	@Test
	public void aRouteUpThenRightTurnsOnce() {
		PathFinder.setMap(5, 5, new byte[25], 10, 14, 10, 4, 15);
		PathFinder.findPath(0, 4, 0, 4, 0, 0, 0, 5, 5); // facing up (direction 0) from the bottom left corner
		int turns = 0;
		short[] a = PathFinder.getPathStep(PathFinder.getPathLength() - 1), b = PathFinder.getPathStep(PathFinder.getPathLength() - 2);
		for (int i = PathFinder.getPathLength() - 3; i >= 0; i--) {
			short[] c = PathFinder.getPathStep(i);
			// A turn is a change in the step vector between two consecutive steps.
			if (c[0] - b[0] != b[0] - a[0] || c[1] - b[1] != b[1] - a[1])
				turns++;
			a = b;
			b = c;
		}
		assertEquals("up the left edge, then right along the top", 1, turns);
	}
}
