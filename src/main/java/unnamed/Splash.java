package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Start-up logo data (state 10) and the wait of a confirmed charge. Nothing in the game fills images: without
 * shipped logo images it stays null and the game shows the white logo screen (state 2) instead.
 */
public final class Splash {

	/** the logos, null for none */
	public static Image[] images = null;
	/** the logo being shown */
	public static int index = 0;
	/** seconds per logo */
	public static int delay = 2;
	/** background colour per logo (length >= images.length) */
	public static int[] colors = null;
	/** ticks a confirmed charge waits before it is answered (set per request by GameMain) */
	public static int chargeDelay = 0;
}
