package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DialogState;
import unnamed.Enemy;
import unnamed.GameMain;
import unnamed.Item;
import unnamed.Popup;
import unnamed.Script;
import unnamed.Story;

/**
 * Job 4: the guide of the first map talks in a dialogue typed out and paged on confirm, then his script changes the
 * map, where the swirl intro plays (job 2).
 */
public class StoryTest {

	static Camera canvas;

	@BeforeClass
	public static void newGame() throws Exception {
		canvas = GameRunner.mainMenu();
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);
	}

	static Script script(Popup popup) throws Exception {
		return ((DialogState) GameRunner.field(popup, "state")).script;
	}

	static boolean typed(Script s) throws Exception {
		java.lang.reflect.Method m = Script.class.getDeclaredMethod("isPageShown");
		m.setAccessible(true);
		return (Boolean) m.invoke(s);
	}

	static short hero(int i) throws Exception {
		return ((short[]) GameRunner.field(GameMain.hero, "state"))[i];
	}

	/** holds the key until the condition holds */
	static void walk(int key, GameRunner.Condition until) throws Exception {
		canvas.keyPressed(key);
		GameRunner.waitFor("the walk", until);
		canvas.keyReleased(key);
	}

	/** the next dialogue page after the old one: typed out, then the confirm key turns it */
	static Popup page(Popup old, String text) throws Exception {
		// The old popup may stay first in the list for a while; only a different one counts as the
		// next page.
		GameRunner.waitFor("the page " + text, () -> GameMain.dialogs.size() > 0 && GameMain.dialogs.firstElement() != old);
		Popup p = (Popup) GameMain.dialogs.firstElement();
		Script s = script(p);
		assertEquals(text, s.pages[0]);
		assertFalse("typing starts", typed(s));
		GameRunner.waitFor("the page typed out", () -> typed(s));
		// Confirm is pressed only once the page is typed out. Pressed while typing, it would show
		// the rest of the page instead of turning it.
		canvas.keyPressed(GameRunner.CONFIRM);
		// The key is held until the popup is gone or replaced and only then released, so one press
		// turns one page.
		GameRunner.waitFor("the page turned", () -> GameMain.dialogs.size() == 0 || GameMain.dialogs.firstElement() != p);
		canvas.keyReleased(GameRunner.CONFIRM);
		return p;
	}

	@Test
	public void job04TalkToTheGuideThenHisScriptChangesTheMap() throws Exception {
		assertEquals("the guide starts in state 1", 1, Story.cellValue(-1, 1, 0, false));
		walk(GameRunner.UP, () -> hero(1) == 9); // the guide's row
		walk(GameRunner.RIGHT, () -> GameMain.dialogs.size() > 0); // bumping into him is talking
		Popup p = page(null, "\u6b22\u8fce\uff01\u65b9\u5411\u952e\u79fb\u52a8\uff0c5\u952e\u653b\u51fb\u3002");
		page(p, "\u53bb\u6253\u8d25\u4e24\u4e2a\u5c71\u8d3c\uff0c\u518d\u627e\u6211\u8bf4\u8bdd\u3002");
		GameRunner.waitFor("the end of the talk", () -> GameMain.dialogs.size() == 0 && (Byte) GameRunner.get(GameMain.class, "consoleState") == 3);
		// The ops of state 1 end by setting state 2, but the ops of state 2 wait for the next
		// talk.
		assertEquals("the ops of state 1 set state 2, whose ops did not run yet", 2, Story.cellValue(-1, 1, 0, false));
		assertEquals(0, ResourceManager.mapId);

		walk(GameRunner.RIGHT, () -> GameMain.dialogs.size() > 0);
		p = page(null, "\u51c6\u5907\u597d\u4e86\u5417\uff1f");
		page(p, "\u6211\u4eec\u51fa\u53d1\uff01");
		GameRunner.waitFor("map 1's swirl intro (script op 10, code 12)", () -> ResourceManager.mapId == 1
				&& (Byte) GameRunner.get(GameMain.class, "consoleState") == 0);
		GameRunner.waitFor("then its dialogue", () -> canvas.getState() == 7 && GameMain.dialogs.size() > 0);
		assertEquals("the change-map op's tile x", 2, hero(0));
		assertEquals("tile y", 5, hero(1));
		assertEquals("action 0, facing right, move state 2", "0 1 2", GameRunner.get(GameMain.class, "startAction") + " "
				+ GameRunner.get(GameMain.class, "startDirection") + " " + GameRunner.get(GameMain.class, "startLayer"));
	}

	/** the dialogue box of Story.showMessage with a page longer than the box: wrapped to it, typed out, and confirm
	 * finishes the typing, then shows the next lines, and after the last ones ends the dialogue */
	@Test
	public void scriptWrapsTypesAndPagesALongPage() throws Exception {
		String text = "";
		for (int i = 0; i < 30; i++)
			text += "\u5c71\u8d3c\u5728\u6751\u5916\u3002";
		// One page of 30 times the same six characters, 180 in all: more than the box of width 240
		// holds at once.
		DialogState box = new DialogState(0, new String[] { text }, 0, 320, 240, 90, (byte) 3);
		Script s = box.script;
		String[] lines = (String[]) GameRunner.field(s, "lines");
		assertEquals("nothing lost in the wrapping", text, String.join("", lines));
		for (String line : lines)
			assertTrue("within the box: " + line, GameMain.font.stringWidth(line) < 240 - 16);
		assertTrue("longer than the box", lines.length > s.visibleLines);
		box.start();
		box.tick();
		assertEquals("typing", 2, GameRunner.field(s, "shown"));
		int turns = 0;
		s.update();
		assertTrue("confirm while typing shows the lines at once", typed(s) && s.scroll == 0);
		for (s.update(); !s.done; box.skip(), s.update()) {
			assertEquals("the next lines", ++turns * s.visibleLines, s.scroll);
			assertFalse("typed again", typed(s));
		}
		// Each turn moves scroll by visibleLines. With 10 lines and 4 visible, the pages start at
		// 0, 4 and 8, giving 2 turns.
		assertEquals("every line shown", (lines.length - 1) / s.visibleLines, turns);
		assertFalse(box.isAlive());
	}

	/** script op 5, action 0xC (Story.runOpcodes): a reward item for level 5, of a random kind, goes to the hero */
	@Test
	public void scriptRewardOpGivesAnItem() throws Exception {
		Method run = Story.class.getDeclaredMethod("runOpcodes", int[].class, short[].class, int.class, int.class, String[].class, Enemy.class);
		Field pc = Story.class.getDeclaredField("pc");
		pc.setAccessible(true);
		synchronized (GameRunner.frameLock()) {
			pc.set(null, (short) 0);
			// The operand is 0xC << 28 | 6 << 14 = 0xC0018000: action 0xC, with a1 = 5 stored plus
			// one.
			GameRunner.betweenFrames(run, null, new int[] { 0xC << 28 | (5 + 1) << 14 }, new short[] { 5 }, 0, 0, ResourceManager.texts, null);
			Item reward = (Item) GameMain.rewards.elementAt(0);
			assertTrue(((Vector) GameRunner.field(GameMain.hero, "floatTexts")).contains("\u83b7\u5f97 " + reward.texts[0]));
		}
	}

	/** a message of mode 7 (script op 0) is one box that holds all its lines */
	@Test
	public void aMode7MessageIsOneBoxOfItsLines() throws Exception {
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(200);
			int before = GameMain.dialogs.size();
			Story.showMessage(7, "\u5c71\u8d3c\u5728\u6751\u5916\u3002\n\u53bb\u6253\u8d25\u4ed6\u4eec\u3002", 0, null);
			assertEquals(before + 1, GameMain.dialogs.size());
			GameMain.dialogs.setSize(before); // closed unseen: the frame loop leaves the message state as it has no box
		}
	}
}
