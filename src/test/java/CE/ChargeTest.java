package CE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChargeScreen;
import unnamed.Enemy;
import unnamed.GameMain;
import unnamed.Player2;
import unnamed.UiManager;

/**
 * Job 10: the shop, the activation op of the town's merchant and the paid revive open the charge screen (state 11);
 * unpaid they fail as the code says and grant nothing. Only the last test lets the billing stand-in answer paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargeTest {

	static final String FAILED = "\u8d2d\u4e70\u5931\u8d25"; // 购买失败

	static Camera canvas;

	/**
	 * Only the menu is set up here. job10b goes on in job10a's game, and the later tests wait for
	 * the main menu that the one before leaves.
	 */
	@BeforeClass
	public static void mainMenu() throws Exception {
		canvas = GameRunner.mainMenu();
	}

	static Object get(String name) throws Exception {
		return GameRunner.get(GameMain.class, name);
	}

	/** a new game, moved on to the town (as map 1's script does) below the merchant, or on the tutorial map */
	static void newGame(boolean town) throws Exception {
		GameRunner.chooseMenuItem(1);
		GameRunner.inGame(0);
		if (town)
			GameRunner.changeMap(3, 3, 8, 0, 2, 2);
	}

	/** what a charge could grant */
	static String holdings() throws Exception {
		Player2 h = GameMain.hero;
		Field unlocked = Player2.class.getDeclaredField("itemUnlocked");
		unlocked.setAccessible(true);
		return "gold " + h.gold + ", level " + h.level + ", exp " + h.experience + ", bag " + h.bagItems.size() + ", stones "
				+ h.magicStones.size() + ", activated " + GameMain.activated + ", unlocked " + Arrays.toString((boolean[]) unlocked.get(h));
	}

	/**
	 * The in-memory flag is cleared first, so the result comes only from what loadActivation
	 * reads; it is then set back.
	 */
	static boolean storedActivation() throws Exception {
		boolean activated = GameMain.activated;
		GameMain.activated = false;
		GameRunner.betweenFrames(GameMain.class.getDeclaredMethod("loadActivation"), null);
		boolean stored = GameMain.activated;
		GameMain.activated = activated;
		return stored;
	}

	/** the charge screen shows the request of this charge type: six elements, new */
	static void waitForCharge(int type) throws Exception {
		// Both the state and the last state must be 11, meaning the screen has been entered and
		// has settled.
		GameRunner.waitFor("the charge screen", () -> canvas.getState() == 11 && canvas.getLastState() == 11);
		Vector q = ChargeScreen.requests;
		// A request is a six-element Vector: element 0 is its status (0 new, 1 confirmed and
		// waiting), element 3 the texts and element 5 the charge type.
		assertEquals("one request of six elements", 6, q.size());
		assertEquals("new", 0, q.elementAt(0));
		assertEquals("its type", type, q.elementAt(5));
		assertEquals("its texts", ChargeScreen.getChargeTexts(type)[0], ((String[]) q.elementAt(3))[0]);
	}

	/** answers it with the key; the game shows the message */
	static void answer(int key, String message) throws Exception {
		GameRunner.press(key);
		if (key == GameRunner.CONFIRM)
			assertEquals("confirmed: waiting for the answer", 1, ChargeScreen.requests.elementAt(0));
		// Leaving state 11 with a dialog shown is the answer; the request must also be gone from
		// the queue.
		GameRunner.waitFor("the answer", () -> canvas.getState() != 11 && GameMain.dialogs.size() > 0);
		assertEquals(0, ChargeScreen.requests.size());
		Object popup = GameMain.dialogs.firstElement();
		// The message is read from the first page of the popup's private script state.
		Field state = popup.getClass().getDeclaredField("state");
		state.setAccessible(true);
		assertEquals(message, ((unnamed.DialogState) state.get(popup)).script.pages[0]);
		GameRunner.press(GameRunner.CONFIRM);
	}

	/** the shop of the system menu (left soft key, '7'), item n */
	static void buy(int n, int type, int key, String message) throws Exception {
		GameRunner.press(GameRunner.LEFT_SOFT);
		GameRunner.waitFor("the menus", () -> UiManager.screenId == 0 && UiManager.phase == 1);
		GameRunner.press('7');
		GameRunner.waitFor("the system menu", () -> UiManager.screenId == 7 && UiManager.phase == 1);
		// The shop is the fifth entry of the system menu; it is open once UiManager.dialogCount is
		// 1.
		for (int i = 0; i < 4; i++)
			GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.waitFor("the shop", () -> UiManager.dialogCount == 1);
		for (int i = 0; i < n; i++)
			GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.CONFIRM);
		if (type == 6)
			GameRunner.press(GameRunner.CONFIRM); // the first gem
		waitForCharge(type);
		answer(key, message);
		// Type 6 needs three RIGHT_SOFT presses (gems, shop, menus); the others need two.
		for (int i = type == 6 ? 0 : 1; i < 3; i++) // back from the gems, the shop and the menus
			GameRunner.press(GameRunner.RIGHT_SOFT);
		GameRunner.inGame(3);
	}

	/** up into the merchant: his two pages, then the activation charge */
	static void talkToTheMerchant() throws Exception {
		canvas.keyPressed(GameRunner.UP);
		GameRunner.waitFor("the merchant's words", () -> GameMain.dialogs.size() > 0);
		canvas.keyReleased(GameRunner.UP);
		// Up to six confirms go through the merchant's pages, stopping as soon as the charge
		// screen (type 5) is up.
		for (int i = 0; i < 6 && canvas.getState() != 11; i++)
			GameRunner.press(GameRunner.CONFIRM);
		waitForCharge(5);
	}

	@Test
	public void job10aShopChargesConfirmedOrNotFailAndGrantNothing() throws Exception {
		newGame(true);
		String before = holdings();
		// Shop items 0 to 4 carry charge types 0, 2, 3, 4 and 6. Item 1 is answered with back, the
		// rest with confirm.
		buy(0, 0, GameRunner.CONFIRM, FAILED); // 血包补给
		buy(1, 2, GameRunner.RIGHT_SOFT, FAILED); // 角色升级, back
		buy(2, 3, GameRunner.CONFIRM, FAILED); // 购买红魂
		buy(3, 4, GameRunner.CONFIRM, FAILED); // 极品装备
		buy(4, 6, GameRunner.CONFIRM, FAILED); // 顶级宝石
		assertEquals(before, holdings());
	}

	@Test
	public void job10bUnpaidActivationEndsTheGameAndStoresNothing() throws Exception {
		String before = holdings();
		talkToTheMerchant();
		GameRunner.press(GameRunner.CONFIRM);
		GameRunner.waitFor("the main menu", () -> canvas.getState() == 6);
		assertEquals(before, holdings());
		// The merchant's map state becomes 15 even though the charge was not paid.
		assertEquals("the merchant switched off", 15, ((byte[][]) GameRunner.get(unnamed.Story.class, "mapStates"))[3][1]);
		assertEquals("nothing stored", false, storedActivation());
	}

	@Test
	public void job10cUnpaidReviveIsGameOver() throws Exception {
		GameRunner.waitFor("the main menu", () -> (Byte) get("menuState") == 0 && canvas.getLastState() == 6);
		newGame(false);
		Player2 hero = GameMain.hero;
		Vector actors = (Vector) get("actors");
		// The last vulnerable actor other than the hero is taken as the attacker.
		Enemy bandit = null;
		for (int i = 0; i < actors.size(); i++)
			if (actors.elementAt(i) != hero && !((Enemy) actors.elementAt(i)).invulnerable)
				bandit = (Enemy) actors.elementAt(i);
		Method hit = Enemy.class.getDeclaredMethod("applyDamage", Enemy.class, byte.class);
		// Damage is applied until health drops below 0, which brings up the revive charge (type
		// 1).
		while (hero.health >= 0)
			GameRunner.betweenFrames(hit, bandit, hero, (byte) 0);
		waitForCharge(1);
		String before = holdings();
		answer(GameRunner.RIGHT_SOFT, "\u6e38\u620f\u5931\u8d25"); // 游戏失败
		GameRunner.waitFor("the main menu", () -> canvas.getState() == 6);
		assertEquals(before, holdings());
		assertTrue("still dead", hero.health < 0);
	}

	/** the test's own paid answer: back still pays nothing; confirmed, the gold is granted and the activation stored */
	@Test
	public void paidOnlyWhenConfirmedGrantsGoldAndStoresTheActivation() throws Exception {
		// The name sorts after every job10 test ('p' after 'j'), so this runs last. The finally
		// block clears the flag even when an assertion fails.
		GameRunner.waitFor("the main menu", () -> (Byte) get("menuState") == 0 && canvas.getLastState() == 6);
		ChargeScreen.paidForTest = true;
		try {
			newGame(true);
			String before = holdings();
			int gold = GameMain.hero.gold;
			// With paidForTest set, answering with back still fails and grants nothing.
			buy(0, 0, GameRunner.RIGHT_SOFT, FAILED);
			assertEquals(before, holdings());
			buy(0, 0, GameRunner.CONFIRM, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01");
			// One health pack purchase adds 5000 gold.
			assertEquals(gold + 5000, GameMain.hero.gold);
			talkToTheMerchant();
			answer(GameRunner.CONFIRM, "\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01");
			assertTrue(GameMain.activated);
			assertTrue("the gift", GameMain.hero.magicStones.contains(Player2.findItemOfType((short) 14, (byte) 8)));
			assertTrue("stored", storedActivation());
			GameRunner.inGame(3);
		} finally {
			ChargeScreen.paidForTest = false;
		}
	}
}
