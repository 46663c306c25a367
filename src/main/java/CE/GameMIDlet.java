package CE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

/**
 * The application entry: creates the game canvas on the first start and shows the current screen again on every later start.
 */
public class GameMIDlet extends MIDlet {

	public Camera controller;

	protected void startApp() {
		// startApp runs again after every pause, so the canvas and its frame thread are created
		// only on the first call.
		if (controller == null) {
			Camera.midlet = this;
			controller = new Camera();
			Display.getDisplay(this).setCurrent(controller);
			controller.start();
		} else {
			// the screen shown before the pause: the recommended-games page holds the frame loop until it closes
			Display.getDisplay(this).setCurrent(Display.getDisplay(this).getCurrent());
		}
	}

	protected void pauseApp() {
		// GameMain is set up by the Camera constructor, so it is only paused once the canvas
		// exists.
		if (controller != null) {
			GameMain.pauseGame();
		}
		Camera.stopSounds();
	}

	protected void destroyApp(boolean unconditional) {
		if (controller != null) {
			// The frame loop ends after its current frame.
			controller.running = false;
		}
		Camera.stopSounds();
	}
}
