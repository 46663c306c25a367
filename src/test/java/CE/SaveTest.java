package CE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Enemy;
import unnamed.GameMain;
import unnamed.Story;
import unnamed.TextUtil;
import unnamed.UiManager;

/**
 * Job 6: saving in the game writes the slot (game0) and its date (SAVEDATE); after a restart "continue" lists the
 * slot with its date and loads it. The restart is a second JVM on the same record store files (MicroEmulator's
 * --rms file keeps them under user.home).
 */
public class SaveTest {

	/**
	 * Absolute, so the second JVM, started in the same working directory, points user.home at the
	 * same record store files.
	 */
	static final File HOME = new File("target/save-home").getAbsoluteFile();

	static Camera canvas;

	/** the main menu with the record stores in files under HOME */
	static void mainMenu() throws Exception {
		System.setProperty("user.home", HOME.getPath());
		canvas = GameRunner.mainMenu("--rms", "file");
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	static Object get(String name) throws Exception {
		return GameRunner.get(GameMain.class, name);
	}

	static short[] hero(String name) throws Exception {
		return (short[]) GameRunner.field(GameMain.hero, name);
	}

	/** the hero's map, tile, pixel position and level (names in Restarted) */
	static int[] heroValues() throws Exception {
		return new int[] { ResourceManager.mapId, hero("state")[0], hero("state")[1], hero("pos")[0], hero("pos")[1], GameMain.hero.level };
	}

	static void waitForGame(String what) throws Exception {
		GameRunner.waitFor(what, () -> canvas.getState() == 7 && canvas.getLastState() == 7 && (Byte) get("consoleState") == 3);
	}

	static void waitForScreen(int id) throws Exception {
		GameRunner.waitFor("menu screen " + id, () -> UiManager.screenId == id && UiManager.phase == 1 && (Byte) get("consoleState") == 8);
	}

	@Test
	public void saveInTheGameThenContinueAfterARestart() throws Exception {
		// Record stores left by an earlier run would break the slot counts below, so the run
		// starts from an empty folder.
		delete(HOME);
		mainMenu();
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);

		GameRunner.press(GameRunner.LEFT_SOFT); // the tutorial opens the system menu, where saving is refused
		waitForScreen(7);
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.waitFor("the refusal", () -> GameMain.dialogs.size() > 0);
		assertEquals("no save in the tutorial", 0, GameMain.getRecordCount(0));
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		waitForGame("the tutorial again");

		// on to the first map after the tutorial that the game data has, as a map change script op goes
		int map = 2;
		// Map 38 is skipped, and so is any map whose resmap file the data does not hold. The
		// assertion after the loop fails when no map below mapCount is left.
		while (map < ResourceManager.mapCount && (map == 38 || SaveTest.class.getResource("/resmap" + map + ".bin") == null))
			map++;
		assertTrue("the game data has a map after the tutorial", map < ResourceManager.mapCount);
		GameRunner.changeMap(map, 1, 1, 0, 1, 2);
		Field active = Enemy.class.getDeclaredField("active");
		active.setAccessible(true);
		Vector actors = (Vector) get("actors");
		for (int i = 0; i < actors.size(); i++)
			active.set(actors.elementAt(i), false); // nobody fights the hero
		// Holding the key briefly leaves the pixel position off the tile centre, so the load is
		// checked for the pixel position as well as the tile.
		canvas.keyPressed(GameRunner.DOWN); // a few pixels off the tile centre
		Thread.sleep(300);
		canvas.keyReleased(GameRunner.DOWN);
		Thread.sleep(300);

		GameRunner.press(GameRunner.LEFT_SOFT);
		waitForScreen(0);
		GameRunner.press('7'); // the tab before the first: the system menu
		waitForScreen(7);
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.CONFIRM);
		waitForScreen(9);
		int[] saved = heroValues();
		assertTrue("two actors or more", actors.size() > 1);
		// A leader set before the save lets the load be checked with assertSame against the
		// reloaded actor list.
		Enemy.leader = (Enemy) actors.elementAt(0); // as an actor of kind 32 makes itself the leader
		// This is the event count at the save. The load must bring back exactly this many,
		// dropping the cell write queued after the save.
		int events = Story.pendingEvents.size();
		Calendar before = Calendar.getInstance();
		GameRunner.press(GameRunner.CONFIRM); // slot 1
		GameRunner.waitFor("the slot", () -> GameMain.getRecordCount(0) == 1);
		assertEquals(0, GameMain.getRecordCount(1));

		RecordStore dates = RecordStore.openRecordStore("SAVEDATE", false);
		assertArrayEquals("the dates as saved", Camera.saveDates, dates.enumerateRecords(null, null, false).nextRecord());
		dates.closeRecordStore();
		// Byte 0 is the level, 1 the month counted from 1, 2 the day, 3 the hour and 4 the minute.
		byte[] date = Arrays.copyOf(Camera.saveDates, 5);
		assertEquals("the level", GameMain.hero.level, date[0]);
		Calendar at = (Calendar) before.clone();
		at.set(Calendar.MONTH, date[1] - 1);
		at.set(Calendar.DAY_OF_MONTH, date[2]);
		at.set(Calendar.HOUR_OF_DAY, date[3]);
		at.set(Calendar.MINUTE, date[4]);
		// The seconds and milliseconds come from before, so late is a whole number of minutes. A
		// save at 10:31 after a start at 10:30:45 gives 10:31:45, which is late = 60000. Up to two
		// minutes are accepted.
		at.set(Calendar.SECOND, before.get(Calendar.SECOND));
		long late = at.getTimeInMillis() - before.getTimeInMillis();
		assertTrue("the time of the save: " + Arrays.toString(date), late >= 0 && late <= 120000);

		// back to the main menu and the slot loaded again, after a script op 3 queued a write to a map not visited yet
		Story.cellValue(40, 1, 2, true);
		// At most four presses, stopping as soon as console state 3 is back.
		for (int i = 0; i < 4 && (Byte) get("consoleState") != 3; i++) // out of the menu: the slots, the system menu
			GameRunner.press(GameRunner.RIGHT_SOFT);
		waitForGame("the game after the save");
		GameRunner.press(GameRunner.LEFT_SOFT);
		waitForScreen(0);
		GameRunner.press('7');
		waitForScreen(7);
		for (int key : new int[] { GameRunner.DOWN, GameRunner.DOWN, GameRunner.CONFIRM, GameRunner.CONFIRM })
			GameRunner.press(key);
		GameRunner.waitFor("the main menu", () -> canvas.getState() == 6 && (Byte) get("menuState") == 0);
		GameRunner.chooseMenuItem(2);
		GameRunner.waitFor("the slots", () -> (Byte) get("menuState") == 2 && (Byte) get("loadState") == 1);
		GameRunner.press(GameRunner.CONFIRM);
		waitForGame("the saved game in this session");
		assertEquals("the saved events only", events, Story.pendingEvents.size());
		assertSame("the saved leader", ((Vector) get("actors")).elementAt(0), Enemy.leader);

		// Order matters: Restarted reads the six hero values from a[0..5] and the five date bytes
		// from a[6..10].
		String[] args = new String[saved.length + date.length];
		for (int i = 0; i < saved.length; i++)
			args[i] = String.valueOf(saved[i]);
		for (int i = 0; i < date.length; i++)
			args[saved.length + i] = String.valueOf(date[i]);
		assertEquals("the game after a restart", "continued", restart(args));
	}

	/** runs Restarted in a new JVM on the same record store files; returns its last output line */
	static String restart(String[] args) throws Exception {
		String[] command = new String[5 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		// Under Surefire the test class path is in surefire.test.class.path; java.class.path is
		// the fallback.
		command[2] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		command[3] = "-Djava.awt.headless=true";
		command[4] = Restarted.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is read to its end before waitFor, so a child that fills the pipe cannot
		// leave both processes waiting.
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		p.waitFor();
		String[] lines = out.toString("UTF-8").trim().split("\n");
		// The child's whole output, stack trace included, is shown only when it exited with a
		// failure.
		if (p.exitValue() != 0)
			System.out.println(out.toString("UTF-8"));
		// The last line is either "continued" or the "failed:" line of Restarted.
		return lines[lines.length - 1].trim();
	}

	/** the second start: "continue" shows the slot with its date, refuses the empty slot and loads the saved one */
	public static class Restarted {
		public static void main(String[] a) {
			try {
				mainMenu();
				assertEquals("continue chosen already: a slot is saved", (short) 1, get("menuIndex"));
				byte[] date = new byte[5];
				for (int i = 0; i < 5; i++)
					date[i] = Byte.parseByte(a[6 + i]);
				assertArrayEquals("SAVEDATE read at the start", date, Arrays.copyOf(Camera.saveDates, 5));
				GameRunner.chooseMenuItem(2);
				GameRunner.waitFor("the slots", () -> (Byte) get("menuState") == 2 && (Byte) get("loadState") == 1);
				assertEquals("slot 1 listed", 1, GameMain.getRecordCount(0));

				canvas.keyPressed(GameRunner.DOWN); // the empty slot 2
				GameRunner.waitFor("slot 2", () -> (Byte) get("slotIndex") == 1);
				canvas.keyReleased(GameRunner.DOWN);
				Thread.sleep(150);
				GameRunner.press(GameRunner.CONFIRM);
				assertEquals("the empty slot is refused", TextUtil.split(ResourceManager.texts[4], '\n')[10], get("loadMessage"));
				assertEquals("still the slots", 6, canvas.getState());
				canvas.keyPressed(GameRunner.UP);
				GameRunner.waitFor("slot 1", () -> (Byte) get("slotIndex") == 0);
				canvas.keyReleased(GameRunner.UP);
				GameRunner.waitFor("the list again", () -> (Byte) get("loadState") == 1);
				GameRunner.press(GameRunner.CONFIRM);

				waitForGame("the saved game");
				assertFalse("the load was taken as a load (GameMain.enterState(7))", (Boolean) get("loadRequested"));
				int[] loaded = heroValues();
				String[] names = { "map", "tile x", "tile y", "x", "y", "level" };
				for (int i = 0; i < loaded.length; i++)
					assertEquals("the hero's " + names[i], Integer.parseInt(a[i]), loaded[i]);
				System.out.println("continued");
				// System.exit ends this JVM even while other threads still run, and its exit value
				// is what restart checks.
				System.exit(0);
			} catch (Throwable e) {
				// The trace goes to System.out so it reaches the parent through the merged stream,
				// and the failure line still comes last.
				e.printStackTrace(System.out);
				System.out.println("failed: " + e);
				System.exit(1);
			}
		}
	}
}
