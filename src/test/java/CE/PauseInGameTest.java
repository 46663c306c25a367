package CE;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameMain;

/** Job 8 beyond the menu: hidden while a new game loads and again in the game, the game waits for '*' and goes on where it was. */
public class PauseInGameTest {

	static Camera canvas;

	/** another screen covers the game (as an incoming call does), then the game is shown again */
	static void hideAndShow() throws Exception {
		Display display = Display.getDisplay(Camera.midlet);
		// any other displayable covering the canvas pauses the game
		display.setCurrent(new Form("call"));
		GameRunner.waitFor("the pause", () -> canvas.getState() == 8 && canvas.getLastState() == 8);
		// shown again, the game stays in state 8 until '*'
		display.setCurrent(canvas);
	}

	@Test
	public void pauseWhileLoadingAndInTheGameResumesWhereItWas() throws Exception {
		canvas = GameRunner.mainMenu();
		GameRunner.chooseMenuItem(1); // new game
		GameRunner.waitFor("the loading", () -> canvas.getState() == 1);
		hideAndShow();
		GameRunner.press(GameRunner.STAR);
		GameRunner.waitFor("the loading goes on into the game", () -> canvas.getState() == 7 && canvas.getLastState() == 7);

		// some frames into the game before the second pause
		Thread.sleep(500);
		hideAndShow();
		// read while paused, to compare after the resume
		Object console = GameRunner.get(GameMain.class, "consoleState");
		GameRunner.press(GameRunner.CONFIRM);
		assertEquals("only '*' resumes", 8, canvas.getState());
		GameRunner.press(GameRunner.STAR);
		GameRunner.waitFor("the game again", () -> canvas.getState() == 7 && canvas.getLastState() == 7);
		assertEquals("in the same part of the game", console, GameRunner.get(GameMain.class, "consoleState"));
	}
}
