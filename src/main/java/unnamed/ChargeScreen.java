package unnamed;

import java.util.Vector;

import CE.Camera;

import javax.microedition.lcdui.Graphics;

/**
 * BILLING STAND-IN for the SMS charge service of the original distribution (state 11: fee confirmation and the
 * pending-charge queue). It shows the queued charge requests and answers every one of them unpaid: it never sends
 * an SMS and never calls platformRequest. Only a test that sets paidForTest makes a confirmed request answer paid.
 * What a charge grants is done by GameMain.onChargeResult alone.
 */
public final class ChargeScreen {

	/** six elements per charge: Integer status (0 new, 1 confirmed), String SMS destination, String SMS body,
	 * String[] texts, Integer gametype, Integer tag (the charge type) */
	public static Vector requests = new Vector();
	/** set only by tests: a confirmed request then answers paid */
	public static boolean paidForTest = false;

	/**
	 * -1 until setChargeType is called; getChargeTexts(-1) gives one empty line.
	 */
	private static int chargeType = -1;
	/** ticks left until a confirmed request is answered */
	private static int waitTicks = 0;

	public ChargeScreen() {
	}

	/** remembers the charge type being queued (drawn when a request carries no texts) */
	public static void setChargeType(int type, byte gametype) {
		// gametype is not kept.
		ChargeScreen.chargeType = type;
	}

	/** the lines describing the offer of a charge type */
	public static String[] getChargeTexts(int type) {
		switch (type) {
		case 0:
			return new String[] {"\u8840\u5305\u8865\u7ed9", "\u7acb\u5373\u83b7\u5f975000\u91d1\u5e01"};
		case 1:
			return new String[] {"\u539f\u5730\u590d\u6d3b", "\u7acb\u5373\u590d\u6d3b\u5e76\u6062\u590d\u5168\u90e8\u751f\u547d", "\u540c\u65f6\u83b7\u5f97500\u7ecf\u9a8c"};
		case 2:
			return new String[] {"\u89d2\u8272\u5347\u7ea7", "\u89d2\u8272\u7acb\u5373\u63d0\u53475\u7ea7"};
		case 3:
			return new String[] {"\u8d2d\u4e70\u7ea2\u9b42", "\u7acb\u5373\u83b7\u5f973000\u7ecf\u9a8c"};
		case 4:
			return new String[] {"\u6781\u54c1\u88c5\u5907", "\u83b7\u5f97\u4e24\u4ef6\u6781\u54c1\u88c5\u5907"};
		case 5:
			return new String[] {"\u6fc0\u6d3b\u6e38\u620f", "\u6fc0\u6d3b\u540e\u53ef\u7ee7\u7eed\u6e38\u620f", "\u5e76\u83b7\u8d60\u5b9d\u77f3\u4e00\u9897"};
		case 6:
			return new String[] {"\u9876\u7ea7\u5b9d\u77f3", "\u83b7\u5f97\u9876\u7ea7\u5b9d\u77f3\u4e00\u9897"};
		default:
			return new String[] {""};
		}
	}

	/** the head request's texts */
	public static void draw(Graphics g) {
		// The whole screen is cleared black even when nothing is queued.
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		if (requests.isEmpty()) {
			return;
		}
		// A request is six consecutive elements. The head starts at index 0, so its status is at
		// index 0 and its texts at index 3.
		String[] texts = (String[]) requests.elementAt(3);
		if (texts == null) {
			texts = getChargeTexts(chargeType);
		}
		int lineHeight = GameMain.fontHeight + 4;
		// Centres the texts plus a blank line and the prompt line. Screen height 320, line height
		// 20 and two texts give y = (320 - 80) / 2 = 120.
		int y = (Camera.screenHeight - (texts.length + 2) * lineHeight) >> 1;
		int x = Camera.screenWidth >> 1;
		for (int i = 0; i < texts.length; i++) {
			g.setColor(i == 0 ? 16776960 : 16777215);
			// Anchor 17 is HCENTER | TOP, so x is the centre of the line.
			g.drawString(texts[i], x, y + i * lineHeight, 17);
		}
		g.setColor(16777215);
		// A confirmed request shows the waiting prompt instead of the question.
		boolean confirmed = ((Integer) requests.elementAt(0)).intValue() != 0;
		g.drawString(confirmed ? "\u8bf7\u7a0d\u5019..." : "\u662f\u5426\u786e\u8ba4\u8d2d\u4e70\uff1f", x, y + (texts.length + 1) * lineHeight, 17);
	}

	/** one tick of state 11; true when no request is left */
	public boolean update() {
		if (requests.isEmpty()) {
			return true;
		}
		// Confirmed head: count the wait down, then answer it.
		if (((Integer) requests.elementAt(0)).intValue() != 0) {
			// The decrement comes before the test, so a chargeDelay of 3 answers on the third
			// update after confirming.
			if (--waitTicks > 0) {
				return false;
			}
			return answer(true);
		}
		// The first key set confirms. With no delay the request is answered at once; otherwise its
		// status becomes 1 and the wait starts.
		if (GameMain.canvas.isKeyPressed(538968320L)) {
			waitTicks = Splash.chargeDelay;
			if (waitTicks <= 0) {
				return answer(true);
			}
			requests.setElementAt(new Integer(1), 0);
			return false;
		}
		// The second key set answers the request unconfirmed.
		if (GameMain.canvas.isKeyPressed(1073741824L)) {
			return answer(false);
		}
		return false;
	}

	/** takes the head request off the queue and lets the game apply the result */
	private boolean answer(boolean confirmed) {
		// The tag must be read before the six elements are removed.
		int tag = ((Integer) requests.elementAt(5)).intValue();
		for (int i = 0; i < 6; i++) {
			requests.removeElementAt(0);
		}
		waitTicks = 0;
		// Only a confirmed request with paidForTest set reports paid. Every other answer is
		// unpaid.
		boolean paid = confirmed && paidForTest;
		GameMain.onChargeResult(tag, paid);
		// True only when no request is left, as update promises.
		return requests.isEmpty();
	}
}
