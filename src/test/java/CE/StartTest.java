package CE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameMain;

public class StartTest {

	@Test
	public void logoSoundPromptTitleAndMainMenu() throws Exception {
		Camera canvas = GameRunner.start();
		GameRunner.waitFor("the sound prompt", () -> canvas.getState() == 4);
		GameRunner.press(GameRunner.CONFIRM); // sound off
		// Both the state and the last state must be 6, so the switch to the title has finished
		// before the key is sent.
		GameRunner.waitFor("the title", () -> canvas.getState() == 6 && canvas.getLastState() == 6);
		GameRunner.press(GameRunner.DOWN); // any key
		GameRunner.waitFor("the main menu", () -> !(Boolean) GameRunner.get(GameMain.class, "showTitle"));
		assertEquals((byte) 0, GameRunner.get(GameMain.class, "menuState"));
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.DOWN);
		assertEquals((short) 2, GameRunner.get(GameMain.class, "menuIndex"));
	}
}
