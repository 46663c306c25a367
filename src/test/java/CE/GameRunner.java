package CE;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameMain;

/** Starts the game as its users do, in MicroEmulator (without a display) with game.jad; keys go in through the canvas. */
final class GameRunner {

	/**
	 * the number keys are their character codes ('5' is 53); the soft keys are the negative codes
	 * the canvas gets
	 */
	static final int CONFIRM = '5', DOWN = '8', UP = '2', LEFT = '4', RIGHT = '6', STAR = '*', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Camera canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * starts the game on the README's 240x320 screen, with more MicroEmulator options (e.g. "--rms", "file"); on
	 * MicroEmulator's default 176x220 device the game's full-screen drawRGB calls throw (they are not clipped)
	 */
	static Camera start(String... options) throws Exception {
		// the given options go first; the MIDlet class is the last argument.
		// --usesystemclassloader: the tests read the same static fields the game writes
		String[] args = { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "CE.GameMIDlet" };
		String[] all = new String[options.length + args.length];
		System.arraycopy(options, 0, all, 0, options.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		Headless.main(all);
		// the game sets Camera.midlet and its controller as it starts; until then there is no
		// canvas to drive
		waitFor("the canvas", () -> Camera.midlet != null && Camera.midlet.controller != null);
		canvas = Camera.midlet.controller;
		return canvas;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// polls every 20 ms for at most 30 s, then fails naming the canvas state
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("waited for " + what + " in state " + canvas.getState());
			Thread.sleep(20);
		}
	}

	/** a key press and its release, each seen by at least one frame */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// 150 ms is more than two frames (about 59 ms each, see MenuJobsTest.hold), so neither the
		// press nor the release is missed
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** starts the game and plays to the main menu: sound off at the first prompt, any key on the title */
	static Camera mainMenu(String... options) throws Exception {
		Camera canvas = start(options);
		waitFor("the sound prompt", () -> canvas.getState() == 4);
		press(CONFIRM);
		// the last state as well: the title has lasted at least one frame
		waitFor("the title", () -> canvas.getState() == 6 && canvas.getLastState() == 6);
		press(DOWN);
		waitFor("the main menu", () -> !(Boolean) get(GameMain.class, "showTitle"));
		return canvas;
	}

	/** on the main menu: moves to item n (1-7) and confirms it */
	static void chooseMenuItem(int n) throws Exception {
		waitFor("the main menu", () -> (Byte) get(GameMain.class, "menuState") == 0);
		// menuIndex counts from 0, so item n is index n - 1; at most 7 presses
		for (int i = 0; i < 7 && (Short) get(GameMain.class, "menuIndex") != n - 1; i++)
			press(DOWN);
		press(CONFIRM);
	}

	/**
	 * waits until the game plays map with no dialog open, seen twice some frames apart: the frame loop enters state 7
	 * before it loads a map, while the last map's console state 3 still stands
	 */
	static void inGame(int map) throws Exception {
		Condition playing = () -> ResourceManager.mapId == map && canvas.getState() == 7 && canvas.getLastState() == 7
				&& (Byte) get(GameMain.class, "consoleState") == 3 && GameMain.dialogs.size() == 0;
		waitFor("map " + map, () -> {
			if (!playing.holds())
				return false;
			// seen again 200 ms later, so the state 7 of a map still loading does not pass
			Thread.sleep(200);
			return playing.holds();
		});
	}

	/** Camera's input lock: held, it stops the frame loop at its next input step */
	static Object frameLock() throws Exception {
		Field lock = Camera.class.getDeclaredField("inputLock");
		lock.setAccessible(true);
		return lock.get(canvas);
	}

	/** calls m between two frames */
	static Object betweenFrames(Method m, Object target, Object... args) throws Exception {
		m.setAccessible(true);
		synchronized (frameLock()) {
			// the frame loop waits at the lock while this sleeps, so the call lands between two
			// frames
			Thread.sleep(200);
			return m.invoke(target, args);
		}
	}

	/** the frame as the game draws it on the 240x320 screen, painted between two frames */
	static Image frame() throws Exception {
		Image screen = Image.createImage(240, 320);
		synchronized (frameLock()) {
			Thread.sleep(200);
			canvas.paint(screen.getGraphics());
		}
		return screen;
	}

	/** what a map change script op does, then waits for the new map */
	static void changeMap(int map, int x, int y, int action, int direction, int layer) throws Exception {
		betweenFrames(GameMain.class.getDeclaredMethod("changeMap", int.class, int.class, int.class, int.class, int.class, int.class),
				null, map, x, y, action, direction, layer);
		inGame(map);
	}

	static Object get(Class owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** the field of that name of owner, declared by its class or a superclass */
	static Object field(Object owner, String name) throws Exception {
		// ends only by returning or by rethrowing at the top of the hierarchy
		for (Class c = owner.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}
}
