package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import unnamed.GameMain;
import unnamed.SplashCanvas;

/** Jobs 7, 8, 11, 12 and 13 of the main menu, in this order on one game start (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	/**
	 * one game start for all five tests in name order; job13 ends the MIDlet, so it has to stay
	 * last
	 */
	static Camera canvas;
	/** the URLs the MIDlet asked the device to open (MicroEmulator reports each platformRequest as a message) */
	static final Vector requests = new Vector();

	@BeforeClass
	public static void mainMenu() throws Exception {
		// added before the game starts, so no request is missed; the URL is what follows "URL: "
		// (5 characters)
		Message.addListener((level, title, text, e) -> {
			if (text != null && text.indexOf("URL: ") > 0)
				requests.addElement(text.substring(text.indexOf("URL: ") + 5));
		});
		canvas = GameRunner.mainMenu(); // sound turned off at the first prompt
	}

	static Object menu(String name) throws Exception {
		return GameRunner.get(GameMain.class, name);
	}

	static void waitForMenu(String what, int menuState) throws Exception {
		GameRunner.waitFor(what, () -> canvas.getState() == 6 && (Byte) menu("menuState") == menuState);
	}

	/** held for about 34 frames */
	static void hold(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// 2000 ms for about 34 frames: some 59 ms a frame
		Thread.sleep(2000);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	@Test
	public void job07SettingsTurnTheMusicOnAndOff() throws Exception {
		Player music = Camera.getPlayer(0); // the title's track (0.mid: MicroEmulator makes a silent player without it)
		assertEquals("the title plays GameMain.bgmPlayer", GameMain.bgmPlayer, music);
		// PREFETCHED: the player is ready but not started
		assertEquals("sound off at the first prompt: the music waits", Player.PREFETCHED, music.getState());
		GameRunner.chooseMenuItem(3);
		waitForMenu("the settings", 3);
		GameRunner.press(GameRunner.DOWN); // loud
		GameRunner.press(GameRunner.CONFIRM);
		waitForMenu("the main menu", 0);
		assertEquals("sound on: the music plays", Player.STARTED, music.getState());
		GameRunner.chooseMenuItem(3);
		waitForMenu("the settings", 3);
		// index 1, the loud level chosen with one press down
		assertEquals("the settings open on the chosen level", (short) 1, menu("menuIndex"));
		GameRunner.press(GameRunner.UP); // off
		GameRunner.press(GameRunner.CONFIRM);
		waitForMenu("the main menu", 0);
		assertEquals("sound off: the music stops", Player.PREFETCHED, music.getState());
	}

	@Test
	public void job08HostPauseWaitsForStarAndResumesOnTheMenu() throws Exception {
		GameRunner.press(GameRunner.DOWN);
		// the index after one press down; the pause must keep it
		Object index = menu("menuIndex");
		MIDletAccess host = MIDletBridge.getMIDletAccess(Camera.midlet);
		host.pauseApp(); // as MicroEmulator does when its window is minimised
		host.startApp();
		GameRunner.waitFor("the pause", () -> canvas.getState() == 8 && canvas.getLastState() == 8);
		GameRunner.press(GameRunner.CONFIRM);
		// any key but '*' leaves the game in pause state 8
		assertEquals("only '*' resumes", 8, canvas.getState());
		GameRunner.press(GameRunner.STAR);
		waitForMenu("the main menu again", 0);
		assertEquals(index, menu("menuIndex"));
	}

	@Test
	public void job11HelpScrollsAndAboutShowsAndBothGoBack() throws Exception {
		String[] texts = ResourceManager.texts;
		String help = texts[3];
		StringBuffer longHelp = new StringBuffer("1");
		for (int i = 2; i <= 30; i++)
			longHelp.append('\n').append(i);
		texts[3] = longHelp.toString(); // a help text of 30 lines, longer than a page
		try {
			GameRunner.chooseMenuItem(4);
			waitForMenu("the help", 4);
			hold(GameRunner.DOWN);
			// e.g. a font 16 high: 220 / 18 = 12 lines a page, so the last offset is 18 or 19
			int pageLines = 220 / (GameMain.fontHeight + 2);
			short end = (Short) menu("scrollOffset");
			assertTrue("scrolled down to the last line, not beyond: " + end, end + pageLines >= 30 && end + pageLines <= 31);
			hold(GameRunner.UP);
			assertEquals("scrolled back up", (short) 0, menu("scrollOffset"));
			GameRunner.press(GameRunner.RIGHT_SOFT);
			waitForMenu("back from the help", 0);
		} finally {
			// texts is shared with the game and later tests: the real help goes back even on
			// failure
			texts[3] = help;
		}
		GameRunner.chooseMenuItem(5);
		waitForMenu("the about screen", 5);
		// 5 pixels inside the bottom right corner
		canvas.pointerPressed(Camera.screenWidth - 5, Camera.screenHeight - 5); // the back corner
		canvas.pointerReleased(Camera.screenWidth - 5, Camera.screenHeight - 5);
		waitForMenu("back from the about screen by touch", 0);
	}

	@Test
	public void job12MoreGamesLinkAndTheRecommendedGamesPage() throws Exception {
		GameRunner.chooseMenuItem(6);
		GameRunner.waitFor("the more-games link opened", () -> requests.contains("http://localhost/more"));
		waitForMenu("the main menu", 0);
		DisplayAccess display = MIDletBridge.getMIDletAccess(Camera.midlet).getDisplayAccess();
		GameRunner.press(GameRunner.RIGHT_SOFT);
		GameRunner.waitFor("the recommended games", () -> display.getCurrent() instanceof SplashCanvas);
		MIDletAccess host = MIDletBridge.getMIDletAccess(Camera.midlet);
		host.pauseApp(); // minimised and restored on the page: the page stays, its loop holds the game's
		host.startApp();
		Thread.sleep(300);
		assertTrue("the page is shown again", display.getCurrent() instanceof SplashCanvas);
		// keys go to the current displayable, the page, not to the game's canvas
		display.keyPressed(-4); // right: the second page
		display.keyPressed(-6); // left soft key: its download link
		GameRunner.waitFor("the second game's link opened", () -> requests.contains("http://localhost/tj2"));
		display.keyPressed(-7); // back
		// the canvas current again, and the menu state lasting at least one frame
		GameRunner.waitFor("the main menu shown again", () -> display.getCurrent() == canvas && canvas.getLastState() == 6);
		waitForMenu("the main menu", 0);
		GameRunner.press(GameRunner.DOWN);
		assertEquals("the menu answers keys again", 6, canvas.getState());
	}

	@Test
	public void job13ExitAsksAndEndsTheMidlet() throws Exception {
		GameRunner.chooseMenuItem(7);
		waitForMenu("the exit question", 7);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		waitForMenu("no: the main menu", 0);
		GameRunner.chooseMenuItem(7);
		waitForMenu("the exit question", 7);
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.waitFor("the loop stopped", () -> !canvas.running);
		int frame = GameMain.frameCounter;
		// 300 ms is about 5 frames: the counter must not move
		Thread.sleep(300);
		assertEquals("no frame after the exit", frame, GameMain.frameCounter);
		assertFalse("the MIDlet is no longer the current one", MIDletBridge.getCurrentMIDlet() == Camera.midlet);
	}
}
