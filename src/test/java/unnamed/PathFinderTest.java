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
		assertEquals(13, n); // down column 1, through the gap, up column 3, to (4,0)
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
		PathFinder.markCell(4 * 5 + 2);
		PathFinder.findPath(0, 0, 0, 4, 0, 0, 0, 5, 5);
		assertEquals(0, PathFinder.getPathLength());
		PathFinder.restoreCells();
		assertEquals(0, flags[22]);
		PathFinder.findPath(0, 0, 0, 4, 0, 0, 0, 5, 5);
		assertEquals(13, PathFinder.getPathLength());
	}
}
