package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.classloader.MIDletClassLoader;

import unnamed.GameMain;
import unnamed.Item;
import unnamed.Player2;
import unnamed.UiManager;
import unnamed.UiWidget;

/** Job 5: the in-game menus, opened with the left soft key: on the tutorial map the system menu only, in the town (map 3) all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

	/**
	 * one game start for all five tests, run in name order: each test begins where the one before
	 * it left the game (job05b on the main menu job05a returns to, job05e in job05c's crafting
	 * menus)
	 */
	static Camera canvas;

	@BeforeClass
	public static void mainMenu() throws Exception {
		canvas = GameRunner.mainMenu();
	}

	static void newGame() throws Exception {
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);
	}

	static void waitForScreen(int id) throws Exception {
		// the id alone is not enough: phase 1 is the open screen, phase 2 the game again (as
		// job05b's end waits for)
		GameRunner.waitFor("UI screen " + id, () -> UiManager.screenId == id && UiManager.phase == 1);
	}

	static void press(int... keys) throws Exception {
		for (int k : keys)
			GameRunner.press(k);
	}

	@Test
	public void job05aTheTutorialOffersTheSystemMenuWhichLeadsBackToTheMainMenu() throws Exception {
		newGame();
		press(GameRunner.LEFT_SOFT);
		waitForScreen(7); // help, save, main menu, settings, shop
		// '9' moves to the next screen; with the others closed, screen 7 stays
		press('9'); // the other screens are closed here
		assertEquals(7, UiManager.screenId);
		press(GameRunner.DOWN, GameRunner.DOWN, GameRunner.CONFIRM, GameRunner.CONFIRM); // back to the main menu? yes
		GameRunner.waitFor("the main menu", () -> canvas.getState() == 6 && (Byte) GameRunner.get(GameMain.class, "menuState") == 0);
	}

	@Test
	public void job05bInTheTownRefineEquipAndInsertAGem() throws Exception {
		newGame();
		// what map 1's script does: on to the town, where the menus are not limited as on maps 0 and 1
		GameRunner.changeMap(3, 2, 8, 0, 1, 2);
		Player2 hero = GameMain.hero;
		// under the frame lock, so the souls do not change in the middle of a frame
		GameRunner.betweenFrames(Player2.class.getDeclaredMethod("addSouls", int.class, boolean.class), hero, 10, false); // as a kill
		hero.addItem((short) 2, (byte) 8, false, null); // a magic stone, as a drop
		// read after the kill's souls, so the refining cost is measured from here
		int souls = hero.souls;

		press(GameRunner.LEFT_SOFT);
		waitForScreen(0); // the hero's status
		press('9');
		waitForScreen(1); // equipment: the weapons, the first one still locked
		Item weapon = GameMain.items[0];
		press(GameRunner.CONFIRM); // refine it with souls (its data costs 0 souls more: one press unlocks it)
		assertEquals("one soul a press", souls - 1, hero.souls);
		assertTrue("refined: the weapon is in the bag", hero.bagItems.contains(weapon));

		// read before equipping: the hero's power must rise by exactly the weapon's own
		short power = hero.power, weaponPower = weapon.attributes[7];
		press(GameRunner.CONFIRM, GameRunner.DOWN, GameRunner.UP); // its menu: equip, gems, cancel; down and up again
		press(GameRunner.CONFIRM); // equip
		assertEquals(weapon, hero.getEquipped((byte) 0));
		assertEquals("the weapon's power", power + weaponPower, hero.power);

		Item stone = Player2.findItemOfType((short) 2, (byte) 8);
		assertTrue("magic stone 2 adds power", stone.attributes[3] > 0);
		press(GameRunner.CONFIRM, GameRunner.DOWN, GameRunner.CONFIRM); // its menu: gems; the three sockets
		press(GameRunner.CONFIRM, GameRunner.CONFIRM); // the first socket; the first stone of the bag
		assertEquals("the stone sits in the socket", 2, weapon.slotIds[0]);
		assertEquals("and is out of the bag", 0, hero.magicStones.size());
		assertEquals("the stone's power on the weapon", weaponPower + stone.attributes[3], weapon.attributes[7]);
		assertEquals("and on the hero", power + weapon.attributes[7], hero.power);

		press(GameRunner.RIGHT_SOFT, GameRunner.RIGHT_SOFT); // the socket box, then the menus
		GameRunner.waitFor("the game", () -> UiManager.phase == 2 && (Byte) GameRunner.get(GameMain.class, "consoleState") == 3);
	}

	/** two stones make one of the next tier with that tier's chance (Item.rollChance; 75 % for stone 2), else one comes back */
	@Test
	public void job05cCraftingMagicStonesCanFail() throws Exception {
		Player2 hero = GameMain.hero;
		hero.addItem((short) 1, (byte) 8, false, null);
		hero.addItem((short) 1, (byte) 8, false, null);
		press(GameRunner.LEFT_SOFT, '7', '7', '7'); // status, system menu, statistics, crafting
		waitForScreen(5);
		// only nextInt() is fixed; the generator is put back in the finally, even when an
		// assertion fails, so later tests get the game's own
		Field random = unnamed.GameUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		Object dice = random.get(null);
		random.set(null, new java.util.Random() {
			public int nextInt() {
				return 99; // GameUtil.randomUpTo(100): 99, a miss below 100 %
			}
		});
		try {
			press(GameRunner.DOWN, GameRunner.DOWN, GameRunner.CONFIRM, GameRunner.CONFIRM); // past craft and take out: both stones in
			assertEquals(0, hero.magicStones.size());
			press(GameRunner.CONFIRM); // craft
			// 0 until the craft ends; 2 is a failure, as asserted below
			GameRunner.waitFor("the result", () -> GameMain.craftResult != 0);
		} finally {
			random.set(null, dice);
		}
		assertEquals("failed", 2, GameMain.craftResult);
		assertEquals("one stone back", 1, hero.magicStones.size());
		// the stone that comes back is of the tier put in (1), not of the next
		assertEquals(1, ((Item) hero.magicStones.elementAt(0)).header[0]);
	}

	/** MicroEmulator rewrites the MIDlet's classes as it loads them; the UI toolkit's shared tables must still load (they did not: a dialog box stopped the game) */
	@Test
	public void job05dTheUiTablesLoadAsTheEmulatorLoadsTheMidlet() throws Exception {
		// the assertion below checks that this loader, not its parent, defined the class
		MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
		loader.addClassURL("unnamed.Drawable");
		// true: the class is initialised here, so a failing static initialiser fails this call
		Class drawable = Class.forName("unnamed.Drawable", true, loader);
		assertEquals(loader, drawable.getClassLoader());
		assertEquals(35, ((byte[][]) drawable.getField("boxLayouts").get(null))[0][0]); // read by BoxWidget
	}

	/** the task screen lists the running and finished missions, ten of them too (it crashed from the tenth); its box has borders on all four sides */
	@Test
	public void job05eTheTaskScreenWithTenMissionsAndItsBox() throws Exception {
		press(GameRunner.RIGHT_SOFT); // out of the crafting screen's menus
		GameRunner.waitFor("the game", () -> UiManager.phase == 2 && (Byte) GameRunner.get(GameMain.class, "consoleState") == 3);
		GameRunner.changeMap(12, 10, 12, 0, 2, 2); // the challenge hub, where the game has the data of every mission but 0 and 3
		// element 0 holds one state byte per mission
		byte[] states = (byte[]) ((Vector) GameRunner.get(GameMain.class, "missions")).elementAt(0);
		// under the frame lock, so no frame reads the states half filled
		synchronized (GameRunner.frameLock()) {
			// indexes 4 to 13 (the end is exclusive): ten missions
			Arrays.fill(states, 4, 14, (byte) 2); // ten missions finished
		}
		press(GameRunner.LEFT_SOFT, '9', '9', '9'); // status, equipment, skills, missions
		waitForScreen(3);

		// built as the screen builds its box, so its draws can be counted apart from the frame
		// loop's
		UiWidget body = new UiWidget(12, 50, 210, 250, 1); // the task screen's description box
		body.addPanelBox(26, 3, 217, 70, 0, 165, 0, 1, 0, 0, 20);
		short[] box = (short[]) body.commands.elementAt(0);
		int columns = box[11], rows = box[12], drawn;
		// under the frame lock, so only this render's draws are counted
		synchronized (GameRunner.frameLock()) {
			drawn = ResourceManager.drawCount;
			body.render(Image.createImage(240, 320).getGraphics());
			drawn = ResourceManager.drawCount - drawn;
		}
		// e.g. 3 columns and 2 rows: 6 tiles + 4 + 6 = 16 draws
		assertEquals("tiles, then a border tile left and right of each row, above and below each column",
				columns * rows + 2 * rows + 2 * columns, drawn);
	}
}
