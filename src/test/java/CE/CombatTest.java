package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActorSprite;
import unnamed.ChargeScreen;
import unnamed.Enemy;
import unnamed.GameMain;
import unnamed.GameUtil;
import unnamed.Player2;

/** Job 3: on the first map the hero fights the bandit at tile (10, 17) with '5' and skill 1 (four quick '5'). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

	/**
	 * skillHits is never reset, so it sums over every attack the tests make.
	 */
	static Camera canvas;
	static Enemy bandit;
	static int skillHits;

	@BeforeClass
	public static void newGame() throws Exception {
		canvas = GameRunner.mainMenu();
		startAtTheBandit();
	}

	/** main menu item 1, then down to row 17 and right until the bandit stops the hero */
	static void startAtTheBandit() throws Exception {
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);
		Vector actors = (Vector) GameRunner.get(GameMain.class, "actors");
		// The bandit is the last actor found on row 17.
		for (int i = 0; i < actors.size(); i++)
			if (state(actors.elementAt(i))[1] == 17)
				bandit = (Enemy) actors.elementAt(i);
		canvas.keyPressed(GameRunner.DOWN);
		GameRunner.waitFor("row 17", () -> state(GameMain.hero)[1] >= 17);
		canvas.keyReleased(GameRunner.DOWN);
		canvas.keyPressed(GameRunner.RIGHT);
		short[] pos = (short[]) GameRunner.field(GameMain.hero, "pos");
		// The loop polls every 300 ms and stops once the hero's x equals the value read on the
		// previous poll, meaning the bandit blocks him.
		for (int x = -1; x != pos[0]; Thread.sleep(300))
			x = pos[0];
		canvas.keyReleased(GameRunner.RIGHT);
	}

	static short[] state(Object actor) throws Exception {
		return (short[]) GameRunner.field(actor, "state");
	}

	/** '5' pressed and released while the hits of skill 1 (action 7) on the bandit are counted */
	static void attack() throws Exception {
		// The press is polled 30 times and the release 50 times, about 5 ms apart. A hit counts
		// for skill 1 only if health fell while the hero's action was 7.
		for (int half = 0; half < 2; half++) {
			if (half == 0)
				canvas.keyPressed(GameRunner.CONFIRM);
			else
				canvas.keyReleased(GameRunner.CONFIRM); // the light attack fires on the release
			for (int t = 0; t < 30 + 20 * half; t++) {
				int health = bandit.health;
				Thread.sleep(5);
				if (bandit.health < health && state(GameMain.hero)[10] == 7)
					skillHits++;
			}
		}
	}

	static void killTheBandit() throws Exception {
		// Attacks stop after 30 seconds even if the bandit lives; the death wait then reports the
		// failure.
		long end = System.currentTimeMillis() + 30000;
		while (bandit.health >= 0 && System.currentTimeMillis() < end)
			attack();
		GameRunner.waitFor("the bandit's death", () -> state(bandit)[10] == -1);
	}

	static Vector floatTexts() throws Exception {
		return (Vector) GameRunner.field(GameMain.hero, "floatTexts");
	}

	/**
	 * the hero's rage and energy as the HUD's bars show them (GameMain.drawHud: 45 * fury / 200 pixels high in colour
	 * 0xD4330B, 44 * energy / 200 in 0x0BD490), each with the height of that bar in the frame as the game draws it
	 */
	static int[] hudBars() throws Exception {
		Image screen = Image.createImage(240, 320);
		int[] bars = new int[4];
		// The paint and the expected heights are taken under one lock, so both come from the same
		// frame. For example, fury 100 gives 45 * 100 / 200 = 22 pixels, with integer division.
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(100);
			canvas.paint(screen.getGraphics());
			bars[0] = 45 * GameMain.hero.fury / 200;
			bars[2] = 44 * GameMain.hero.energy / 200;
		}
		int[] column = new int[320];
		for (int b = 0; b < 2; b++) {
			// Columns 17 and 220 cross the rage and energy bars; only exact colour matches are
			// counted.
			screen.getRGB(column, 0, 1, b == 0 ? 17 : 220, 0, 1, 320);
			for (int c : column)
				if ((c & 0xFFFFFF) == (b == 0 ? 0xD4330B : 0x0BD490))
					bars[2 * b + 1]++;
		}
		return bars;
	}

	/** the frame as the game draws it has pixels of the messages' green (Player2.addFloatText 0x3CFF00) */
	static boolean messagesDrawn() throws Exception {
		Image screen = GameRunner.frame();
		int[] rgb = new int[240 * 80];
		// The region is rows 230 to 309. 0x3CFF00 (red 60, green 255, blue 0) passes the green >
		// 200, red < 100, blue < 60 test.
		screen.getRGB(rgb, 0, 240, 0, 230, 240, 80);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] >> 8 & 255) > 200 && (rgb[i] >> 16 & 255) < 100 && (rgb[i] & 255) < 60)
				return true;
		return false;
	}

	static Object random;

	/** every roll of GameUtil from now on gives v (v < 0: the game's own rolls again) */
	static void dice(final int v) throws Exception {
		Field f = GameUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		// The game's own Random is saved once, so repeated calls can still restore it.
		if (random == null)
			random = f.get(null);
		// Only nextInt() is overridden; other Random methods keep their own results.
		f.set(null, v < 0 ? random : new Random() {
			public int nextInt() {
				return v;
			}
		});
	}

	@Test
	public void job03FightDropExperienceLevelUpThenDeathUnpaidEndsTheGame() throws Exception {
		Player2 hero = GameMain.hero;
		int banditHealth = bandit.health;
		dice(50); // the bandit picks its pause (60 of 100) each time, the death roll (50 of 10000) drops gold
		try {
			Thread.sleep(1500); // the bandit's blow under way, if any, and the hero's reaction are over
			attack();
			assertTrue("the attack hurts the bandit", bandit.health < banditHealth);
			killTheBandit();
			assertTrue("skill 1 (four quick '5') hurts the bandit", skillHits > 0);
			int[] bars = hudBars();
			assertTrue("the map script shows the HUD's bars", bars[0] > 0 && bars[2] > 0);
			assertEquals("rage", bars[0], bars[1]);
			assertEquals("energy", bars[2], bars[3]);
			short[] drop = (short[]) GameMain.cursorItems.firstElement();
			assertEquals("it drops gold", 0, drop[0]);
			// 7 + 40 = 47.
			GameRunner.waitFor("the experience of the kill: 7 (bandit level 1 x 7), then 40 (map script)", () -> hero.experience == 47);
			assertTrue(floatTexts().contains("\u83b7\u5f97 40\u7ecf\u9a8c"));
			assertTrue("the messages are drawn", messagesDrawn());
			// The kill's 7 points are below the 35 needed for level 2, so the level stays 1.
			assertEquals("the level is checked at the kill (7 of 35), before the script's 40", 1, hero.level);

			canvas.keyPressed(GameRunner.RIGHT); // onto the gold
			GameRunner.waitFor("the gold picked up", () -> hero.gold == 30);
			canvas.keyReleased(GameRunner.RIGHT);

			GameRunner.waitFor("the bandit back", () -> bandit.health == bandit.maxHealth);
			killTheBandit();
			// 47 + 7 = 54 reaches 35 at the kill, leaving 19; the script's 40 then makes 59.
			GameRunner.waitFor("54 - 35 left, then 40", () -> hero.experience == 54 - 35 + 40);
			assertEquals(2, hero.level);
			assertEquals("full health of level 2", 210, hero.health);
			assertTrue(floatTexts().contains("\u89d2\u8272\u7b49\u7ea7\u5347\u81f32\u7ea7"));
			GameRunner.waitFor("the bandit back", () -> bandit.health == bandit.maxHealth);
		} finally {
			// The dice are restored before the deadly blow, so the bandit rolls normally again.
			dice(-1);
		}
		hero.health = 1; // the bandit's next blow is deadly
		GameRunner.waitFor("the bandit's blow and the revive offer", () -> canvas.getState() == 11);
		assertEquals("\u539f\u5730\u590d\u6d3b", ((String[]) ChargeScreen.requests.elementAt(3))[0]);
		GameRunner.press(GameRunner.CONFIRM); // confirmed; the stand-in answers unpaid
		GameRunner.waitFor("the game-over message", () -> canvas.getState() == 7 && GameMain.dialogs.size() > 0);
		assertTrue("not revived", hero.health < 0);
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.waitFor("the main menu", () -> canvas.getState() == 6 && (Byte) GameRunner.get(GameMain.class, "menuState") == 0);
	}

	@Test
	public void job03bPaidReviveInPlace() throws Exception {
		startAtTheBandit(); // a new game from the menu
		Player2 hero = GameMain.hero;
		assertEquals(1, hero.level);
		hero.health = 1;
		ChargeScreen.paidForTest = true;
		short x;
		try {
			GameRunner.waitFor("the revive offer", () -> canvas.getState() == 11);
			// The hero's x is taken before confirming, to show the revive keeps him in place.
			x = ((short[]) GameRunner.field(hero, "pos"))[0];
			GameRunner.press(GameRunner.CONFIRM);
			GameRunner.waitFor("the game again", () -> canvas.getState() == 7);
		} finally {
			ChargeScreen.paidForTest = false;
		}
		assertEquals(hero.maxHealth, hero.health);
		assertEquals(500, hero.experience);
		assertTrue(hero.isInvincible());
		assertEquals(0, ResourceManager.mapId);
		assertEquals(x, ((short[]) GameRunner.field(hero, "pos"))[0]);
	}

	/** a blow that cuts skill 1 short (GameMain.processFrame and Player2 take no input while the hero is locked) */
	@Test
	public void job03cTheHeroActsAgainAfterASkillCutShort() throws Exception {
		Player2 hero = GameMain.hero;
		dice(50); // the bandit does not attack
		Thread.sleep(1000); // no combo in the gestures
		// Up to four attacks are made until skill 1 locks the hero.
		for (int i = 0; i < 4 && !(Boolean) GameRunner.field(hero, "locked"); i++)
			attack();
		assertTrue("skill 1", (Boolean) GameRunner.field(hero, "locked"));
		Method setState = Enemy.class.getDeclaredMethod("setState", int.class, int.class, boolean.class, boolean.class, boolean.class);
		setState.setAccessible(true);
		// The state is changed under the frame lock, so no frame runs while the hit is set up.
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(100);
			setState.invoke(hero, 26, state(hero)[9], false, false, true); // hit (Enemy.attackEnemy)
		}
		GameRunner.waitFor("the hit over", () -> state(hero)[10] == 0);
		int banditHealth = bandit.health;
		attack();
		// The dice are restored only after the attack, so the bandit stays passive throughout.
		dice(-1);
		assertTrue("the attack hurts the bandit", bandit.health < banditHealth);
	}

	/** a sprite of actor class 65 (GameMain.spawnActor, as a shot of by) at x, y in the given mode, hitting actors (flags 4) */
	static ActorSprite sprite(Enemy by, int x, int y, int mode) throws Exception {
		Method spawn = GameMain.class.getDeclaredMethod("spawnActor", int.class, int.class, int.class, int.class, Enemy.class);
		spawn.setAccessible(true);
		ActorSprite s = (ActorSprite) spawn.invoke(null, 1, x, y, 65, by);
		s.setFrame(mode, 0, 4, 3); // as Story op 7 mode 0 sets any mode
		return s;
	}

	/** a shot of the bandit in mode 10 that hits the hero leaves the bandit's move state (layer) as it was */
	@Test
	public void job03dABanditsShotThatHitsKeepsItsMoveState() throws Exception {
		short[] at = (short[]) GameRunner.field(GameMain.hero, "pos");
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(200);
			short layer = state(bandit)[11];
			// Raising the bandit above the hero makes any change to its layer by the hitting shot
			// visible.
			state(bandit)[11] = (short) (state(GameMain.hero)[11] + 1); // the layer above the hero's
			ActorSprite shot = sprite(bandit, at[0], at[1], 10);
			((short[]) GameRunner.field(shot, "pos"))[2] = 0; // no drift
			// One update with no drift decides the hit; state[10] of 2 means the shot hit.
			shot.update();
			short[] s = state(shot);
			assertEquals("the shot hits the hero", 2, s[10]);
			assertEquals("the bandit's layer as before", state(GameMain.hero)[11] + 1, state(bandit)[11]);
			state(bandit)[11] = layer;
			// Marking the shot's state -1 removes it, so it cannot act in later frames.
			s[7] = s[10] = -1; // gone
		}
	}

	/** a sprite moved over the bandit by 10 pixels to the right in steps of 4 (Story op 7 mode 3, ActorSprite mode 1) */
	@Test
	public void job03eASpriteMovedByAScriptStopsAtItsDistance() throws Exception {
		short[] at = (short[]) GameRunner.field(bandit, "pos");
		synchronized (GameRunner.frameLock()) {
			Thread.sleep(200);
			ActorSprite s = sprite(GameMain.hero, at[0] - 5, at[1], 1);
			// Starting 5 pixels left of the bandit with step 4 and distance 10, the four updates
			// move 4, 4, 2 and 0 pixels, ending at the bandit's x + 5.
			s.setVelocity(1, 4, 10);
			for (int i = 0; i < 4; i++)
				s.update();
			assertEquals("4 + 4 + 2 pixels", at[0] + 5, ((short[]) GameRunner.field(s, "pos"))[0]);
			state(s)[7] = state(s)[10] = -1;
		}
	}

	/** a villager (data set 3 row 3: level 255, level 0 and invulnerable) set up by a script during a challenge */
	@Test
	public void job03fAVillagerInAChallengeIsInvulnerable() throws Exception {
		// The difficulty is 1 only while the villager is built; it goes back to 0 for the later
		// tests.
		GameMain.difficulty = 1; // GameMain.startChallenge
		Enemy villager = new Enemy((byte) 2);
		GameMain.difficulty = 0;
		Method setup = Enemy.class.getDeclaredMethod("setupFromId", int.class);
		setup.setAccessible(true);
		setup.invoke(villager, 3); // Story op 5 action 0
		assertEquals(0, villager.level);
		assertTrue(villager.invulnerable);
	}
}
