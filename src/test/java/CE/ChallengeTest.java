package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameMain;
import unnamed.Player2;
import unnamed.UiManager;

/**
 * Job 9: in the challenge hub (map 12) the master's dungeon list starts a dungeon (maps 40-42) with its timer; its east
 * strip leads to the timed arena fight (map 47), scored when the time is up; the result shows score, rank and reward;
 * clearing dungeons 1 and 2 unlocks dungeon 3. The 30 seconds of the arena are cut short by setting the time left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

	static Camera canvas;

	/**
	 * One game serves both tests; name order runs job09 before job09b, which starts from the
	 * dungeon 3 options that job09 leaves open.
	 */
	@BeforeClass
	public static void newGameInTheHub() throws Exception {
		canvas = GameRunner.mainMenu();
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);
		GameRunner.changeMap(12, 10, 12, 0, 2, 2); // what the town envoy's script op does: on to the hub
	}

	/**
	 * Field.set goes through GameRunner.betweenFrames with f as receiver; a null target writes a
	 * static field.
	 */
	static void set(Class owner, Object target, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		GameRunner.betweenFrames(Field.class.getMethod("set", Object.class, Object.class), f, target, value);
	}

	/**
	 * The key stays held until the condition holds, so the walk covers however many tiles it
	 * needs.
	 */
	static void walk(int key, GameRunner.Condition until) throws Exception {
		canvas.keyPressed(key);
		GameRunner.waitFor("the walk", until);
		canvas.keyReleased(key);
	}

	static void screen(int id) throws Exception {
		GameRunner.waitFor("UI screen " + id, () -> UiManager.screenId == id && UiManager.phase == 1);
	}

	/** confirms the message box of Story.showMessage */
	static void message(String text) throws Exception {
		// The text only labels the wait and is never compared. At most five presses are made,
		// stopping once no dialog is left.
		GameRunner.waitFor("the message " + text, () -> GameMain.dialogs.size() > 0);
		for (int i = 0; i < 5 && GameMain.dialogs.size() > 0; i++) // the first press may finish the typing
			GameRunner.press(GameRunner.CONFIRM);
	}

	/** talks to the hub's master, up from the hero's tile: his dungeon list */
	static void dungeonList() throws Exception {
		walk(GameRunner.UP, () -> GameMain.dialogs.size() > 0);
		message("choose a dungeon");
		screen(12);
	}

	/** on the dungeon list: dungeon n, its first (easiest) option, through the east strip into the arena */
	static void play(int n) throws Exception {
		// Counts from the first dungeon, so the cursor must rest on dungeon 1 when this is called.
		for (int i = 0; i < n; i++)
			GameRunner.press(GameRunner.RIGHT);
		// The first confirm opens the options (screen 13); the second takes the option under the
		// cursor, the first one.
		GameRunner.press(GameRunner.CONFIRM);
		screen(13);
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.inGame(40 + n);
		assertTrue("the challenge runs", GameMain.challengeActive);
		GameRunner.waitFor("its timer, 5 minutes on the easiest option", () -> (Integer) GameRunner.get(GameMain.class, "timeLeft") < 5100);
		walk(GameRunner.RIGHT, () -> ResourceManager.mapId == 47);
		GameRunner.inGame(47);
		assertTrue("the arena's countdown", (Boolean) GameRunner.get(GameMain.class, "countdown"));
	}

	@Test
	public void job09PlayTwoDungeonsForScoreRankAndRewardAndTheThirdUnlocks() throws Exception {
		// Dungeon 3 is locked at first: confirming it shows a message and leaves screen 12 open.
		// The two LEFT presses put the cursor back on dungeon 1 for play(0).
		dungeonList();
		GameRunner.press(GameRunner.RIGHT);
		GameRunner.press(GameRunner.RIGHT);
		GameRunner.press(GameRunner.CONFIRM);
		message("dungeon 3 is locked");
		assertEquals(12, UiManager.screenId);
		GameRunner.press(GameRunner.LEFT);
		GameRunner.press(GameRunner.LEFT);

		play(0);
		set(GameMain.class, null, "timeLeft", 0); // the 30 seconds are up
		message("the reward");
		screen(13); // the result
		assertEquals("back in the hub", 12, ResourceManager.mapId);
		// bestStats[7] holds the best score per dungeon, indexed from 0.
		int score = GameMain.getChallengeScore(0);
		assertTrue("scored " + score, score > 1000);
		assertEquals("the best score", score, GameMain.bestStats[7][0]);
		assertEquals("rank 4 under 4000 points", 4, GameMain.getRank(score));
		assertTrue("the reward of dungeon 1: weapon 8", GameMain.hero.isUnlocked(Player2.findItemOfType((short) 8, (byte) 2), (byte) 2));
		assertFalse(GameMain.challengeActive);

		// Confirming the result returns to the dungeon list.
		GameRunner.press(GameRunner.CONFIRM);
		screen(12);
		assertTrue("dungeon 3 still locked", GameMain.isChallengeLocked(2));
		// No reward message is awaited for dungeon 2; the result screen alone is.
		play(1);
		set(GameMain.class, null, "timeLeft", 0);
		screen(13);
		GameRunner.press(GameRunner.CONFIRM);
		screen(12);
		assertFalse("dungeons 1 and 2 cleared: dungeon 3 open", GameMain.isChallengeLocked(2));
		// This test ends on the options of dungeon 3 (screen 13), where job09b goes on.
		GameRunner.press(GameRunner.RIGHT);
		GameRunner.press(GameRunner.RIGHT);
		GameRunner.press(GameRunner.CONFIRM);
		screen(13);
		assertEquals("dungeon 3 chosen", 2, GameRunner.get(UiManager.class, "selectedChallenge"));
	}

	/** the hero falls in the arena: the challenge fails, back in the hub; the arena's time running out later scores nothing */
	@Test
	public void job09bDyingInTheArenaFailsTheChallenge() throws Exception {
		GameRunner.press(GameRunner.CONFIRM); // dungeon 3 (after job09)
		GameRunner.inGame(42);
		walk(GameRunner.RIGHT, () -> ResourceManager.mapId == 47);
		GameRunner.inGame(47);
		set(unnamed.Enemy.class, GameMain.hero, "health", -1); // a hit too many
		message("\u526f\u672c\u5931\u8d25");
		GameRunner.inGame(12);
		set(GameMain.class, null, "timeLeft", 0);
		int frame = GameMain.frameCounter;
		// Twenty frames give the game loop time to act on the expired timer before the checks.
		GameRunner.waitFor("20 frames", () -> GameMain.frameCounter > frame + 20);
		assertFalse("not cleared", ((boolean[]) GameRunner.get(GameMain.class, "challengeCleared"))[2]);
		assertEquals("no score", 0, GameMain.bestStats[7][2]);
		dungeonList();
		assertTrue("dungeon 4 stays locked", GameMain.isChallengeLocked(3));
	}
}
