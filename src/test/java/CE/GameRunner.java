package CE;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the game as its users do, in MicroEmulator (without a display) with game.jad; keys go in through the canvas. */
final class GameRunner {

	static final int CONFIRM = '5', DOWN = '8', UP = '2', LEFT = '4', RIGHT = '6', STAR = '*', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Camera canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static Camera start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "game.jad", "CE.GameMIDlet" });
		waitFor("the canvas", () -> Camera.midlet != null && Camera.midlet.controller != null);
		canvas = Camera.midlet.controller;
		return canvas;
	}

	static void waitFor(String what, Condition condition) throws Exception {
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
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static Object get(Class owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
