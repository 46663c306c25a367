package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Enemy;
import unnamed.GameMain;
import unnamed.TileView;

/** Job 2: a new game loads the first map, where the hero walks with the arrows or 2/4/6/8, the view follows and walls stop him. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	static Camera canvas;

	@BeforeClass
	public static void newGame() throws Exception {
		canvas = GameRunner.mainMenu();
		GameRunner.chooseMenuItem(1);
		GameRunner.waitFor("the loading", () -> canvas.getState() == 1);
		GameRunner.inGame(0);
		// the map's other actors stand still (GameMain.processFrame updates only active ones): walking, not fighting
		Field active = Enemy.class.getDeclaredField("active");
		active.setAccessible(true);
		Vector actors = (Vector) GameRunner.get(GameMain.class, "actors");
		for (int i = 0; i < actors.size(); i++)
			active.set(actors.elementAt(i), false);
	}

	static short[] hero(String name) throws Exception {
		return (short[]) GameRunner.field(GameMain.hero, name);
	}

	/** holds the key until the hero stands still for half a second; returns his pixel position */
	static short[] walk(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// the hero's own array: reading it again sees him move
		short[] pos = hero("pos");
		int x, y;
		do {
			x = pos[0];
			y = pos[1];
			Thread.sleep(500);
		} while (x != pos[0] || y != pos[1]);
		canvas.keyReleased(keyCode);
		Thread.sleep(300);
		// a copy, as pos goes on changing
		return new short[] { pos[0], pos[1] };
	}

	/** the view centres the hero as far as the map reaches (ResourceManager.scrollTo) */
	static void assertCentred(short[] at) {
		short[] view = ResourceManager.viewState;
		// e.g. x 300 on a 480 wide map: min(120 - 300, 0) = -180, max(-180, 240 - 480) = -180; at
		// x 50 the view stays at 0
		int x = Math.max(Math.min(120 - at[0], 0), 240 - view[8]);
		int y = Math.max(Math.min(160 - at[1], 0), 320 - view[9]);
		assertEquals("view x", x, view[6]);
		assertEquals("view y", y, view[7]);
	}

	@Test
	public void job02WalkInFourDirectionsWithTheViewFollowingUntilTheWalls() throws Exception {
		assertEquals("the first map", 0, ResourceManager.mapId);
		assertEquals("the hero's start tile x", 3, hero("state")[0]);
		assertEquals("the hero's start tile y", 12, hero("state")[1]);
		short[] start = { hero("pos")[0], hero("pos")[1] };

		// the arrow's code from the canvas, where the digit keys below give their characters
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT)); // the arrow
		Thread.sleep(2000);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		Thread.sleep(300);
		short[] right = { hero("pos")[0], hero("pos")[1] };
		// past the screen's middle (120) by more than a tile of 16
		assertTrue("right goes right, past the middle of the screen", right[0] > 120 + 16);
		assertEquals("right stays on the row", start[1], right[1]);
		assertTrue("the view scrolled", ResourceManager.viewState[6] < 0);
		assertCentred(right);

		canvas.keyPressed(GameRunner.DOWN); // '8'
		// only 500 ms: a short way down, not into a wall
		Thread.sleep(500);
		canvas.keyReleased(GameRunner.DOWN);
		Thread.sleep(300);
		assertTrue("8 goes down", hero("pos")[1] > right[1] && hero("pos")[0] == right[0]);

		short[] left = walk(GameRunner.LEFT); // '4', into the wall at column 0
		assertEquals("the wall stops the hero in column 1", 1, hero("state")[0]);
		assertTrue("4 goes left", left[0] < right[0]);
		assertCentred(left);

		short[] up = walk(canvas.getKeyCode(Canvas.UP)); // into the wall at row 0
		assertEquals("the wall stops the hero in row 1", 1, hero("state")[1]);
		assertEquals("up stays in the column", left[0], up[0]);
		assertCentred(up);
	}

	@Test
	public void job02bTheHeroIsDrawnAtTheBottomWall() throws Exception {
		short[] down = walk(GameRunner.DOWN);
		// the wall fills the last row, so the hero stops at rows - 2
		assertEquals("the wall stops the hero in the last row but one", ResourceManager.viewState[11] - 2, hero("state")[1]);
		assertCentred(down);
		// the frame as the game draws it on the 240x320 screen (MicroEmulator's drawRGB does not clip: a shadow below
		// the screen edge threw and the rest of the frame, the hero with it, was not drawn)
		Image screen = GameRunner.frame();
		int[] row = new int[240];
		// screen position is the hero's map pixel plus the view offset, 4 pixels above his
		// position
		int y = down[1] + ResourceManager.viewState[7] - 4, x = down[0] + ResourceManager.viewState[6];
		screen.getRGB(row, 0, 240, 0, y, 240, 1);
		// alpha masked off: any non-black pixel is the hero
		assertTrue("the hero's body at (" + x + ", " + y + ")", (row[x] & 0xFFFFFF) != 0);
	}

	@Test
	public void job02cTheTileCacheIsTheViewAndTwoTilesEachWay() throws Exception {
		// GameMain.updateLoading's call for map 1, then for map 2 with a smaller view, then for map 2 with the screen
		Method setup = TileView.class.getDeclaredMethod("setupTiles", byte.class, short.class, short.class, int.class, int.class,
				short.class, short.class, short.class, short.class);
		setup.setAccessible(true);
		short[] v = ResourceManager.viewState;
		// under the frame lock: no frame draws while the cache is replaced
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(200);
			setup.invoke(null, (byte) 1, (short) 240, (short) 320, 16, 16, v[8], v[9], v[11], v[10]);
			setup.invoke(null, (byte) 2, (short) 200, (short) 300, 16, 16, v[8], v[9], v[11], v[10]);
			// 200 / 16 is 12 in integer division: (12 + 2) * 16 = 224
			assertEquals("(200 / 16 + 2) * 16", 224, ((Image) GameRunner.get(TileView.class, "tileImage")).getWidth());
			setup.invoke(null, (byte) 2, (short) 240, (short) 320, 16, 16, v[8], v[9], v[11], v[10]);
			Image cache = (Image) GameRunner.get(TileView.class, "tileImage");
			setup.invoke(null, (byte) 2, (short) 240, (short) 320, 16, 16, v[8], v[9], v[11], v[10]);
			assertSame("made once for a view", cache, GameRunner.get(TileView.class, "tileImage"));
			// (240 / 16 + 2) * 16 = 17 * 16 = 272
			assertEquals(272, cache.getWidth());
			// map 0 again, the map the game plays, so the frames after this draw with a cache of
			// its size
			setup.invoke(null, (byte) 0, (short) 240, (short) 320, 16, 16, v[8], v[9], v[11], v[10]);
		}
	}
}
