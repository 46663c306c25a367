package CE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.GameMain;

/**
 * The game canvas and frame loop: key and touch input, game states, sound channels and the save dates.
 */
public class Camera extends Canvas implements Runnable {

	/** logical screen size (the layouts assume 240x320) */
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	/** direction masks: arrow bit | digit bit */
	public static final long KEY_UP = 262146L;
	public static final long KEY_DOWN = 16777280L;
	public static final long KEY_LEFT = 1048580L;
	public static final long KEY_RIGHT = 4194336L;

	/** the running MIDlet */
	public static GameMIDlet midlet;

	/** per save slot 5 bytes: level, month, day, hour, minute */
	public static byte[] saveDates = new byte[10];

	/**
	 * Clip rectangle applied in paint; set through initViewport.
	 */
	private static int viewX = 0;
	private static int viewY = 0;
	private static int viewW = 240;
	private static int viewH = 320;

	/** players per sound channel (0 = music) */
	private static Player[] players = new Player[4];
	/**
	 * While false, playSound still records the player on its channel but does not start it, so
	 * enabling sound later can start channel 0.
	 */
	private static boolean soundOn = false;

	/** key bits that went down since the last tick */
	public long pressedKeys;
	/** key bits currently down (key or touch area) */
	public long heldKeys;
	/**
	 * Bits released since the last tick; cleared together with pressedKeys after each tick.
	 */
	private long releasedKeys;

	/** this frame's pointer activity (0 none, 1 press, 2 drag, 3 release) and press position */
	public int pointerState;
	public int pointerX = -1;
	public int pointerY = -1;

	/** last frame's duration in ms */
	public int frameTime;
	/** when set, the next frame re-applies full-screen mode and repaints */
	public boolean needsRefresh;

	private GameMain game;
	boolean running;
	private int state;
	private int nextState;
	private int lastState;
	/** requested state changes: pairs of {resume, suspend, clearInput} and the state */
	private final Vector stateRequests = new Vector();

	// input queued by the event thread, latched by the frame loop
	private final Object inputLock = new Object();
	/**
	 * Written by the event thread under inputLock and moved into the public bits by latchInput on
	 * the frame thread.
	 */
	private long pendingPressed;
	private long pendingReleased;
	/**
	 * Physical keys currently down; heldKeys is rebuilt from this every frame, so it has to stay
	 * accurate across frames.
	 */
	private long keysDown;
	private Vector pointerEvents = new Vector();
	private boolean pointerDown;
	private boolean pointerDragged;
	private int pointerCurX;
	private int pointerCurY;
	/**
	 * Keys hit by the current touch press, kept until release so they stay held and are released
	 * even if the finger leaves the area.
	 */
	private long touchPressedKeys;
	private long replayHeld;

	// touch areas {keys, mode, x, y, w, h}, registered again every tick
	private long[][] touchAreas = new long[32][];
	/**
	 * Set back to 0 before every tick; the game registers its areas again during the tick.
	 */
	private int touchAreaCount;

	public Camera() {
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		// A missing store (first run) gives null and leaves saveDates all zero; a shorter record
		// fills only the start of it.
		byte[] dates = loadRecord("SAVEDATE");
		if (dates != null) {
			System.arraycopy(dates, 0, saveDates, 0, Math.min(dates.length, saveDates.length));
		}
		game = new GameMain(this);
		GameMain.initGame();
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * Keeps one record per store: the first record found is overwritten and a record is only added
	 * to an empty store. Returns false on any failure; the store is closed in every case.
	 */
	public static boolean saveRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int id = re.nextRecordId();
				re.destroy();
				rs.setRecord(id, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Opened without creating, so an absent store yields null instead of leaving an empty store
	 * behind.
	 */
	private static byte[] loadRecord(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				byte[] data = re.nextRecord();
				re.destroy();
				return data;
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	public static void initViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
	}

	public static Player getPlayer(int ch) {
		return players[ch];
	}

	/**
	 * One player per channel: a different player already on the channel is stopped first, and a
	 * null player only clears the channel. A loop of 0 leaves the loop count unchanged.
	 */
	public static void playSound(Player p, int loop, boolean restart, int ch) {
		Player old = players[ch];
		if (old != null && old != p) {
			stopPlayer(old);
		}
		players[ch] = p;
		if (p == null) {
			return;
		}
		try {
			if (restart && p.getState() == Player.STARTED) {
				p.stop();
			}
			// The loop count can only be set on a player that is not started.
			if (p.getState() != Player.STARTED && loop != 0) {
				p.setLoopCount(loop);
			}
		} catch (Exception e) {
		}
		if (soundOn) {
			try {
				if (restart) {
					p.setMediaTime(0L);
				}
				if (p.getState() != Player.STARTED) {
					p.start();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void setSoundEnabled(boolean on) {
		soundOn = on;
		if (!on) {
			stopSounds();
		} else if (players[0] != null) {
			try {
				players[0].start();
			} catch (Exception e) {
			}
		}
	}

	public static void resumeMusic(boolean resume) {
		if (resume && soundOn && players[0] != null) {
			try {
				players[0].start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each player is stopped before it is closed, and its slot is set to null so getPlayer returns
	 * null afterwards.
	 */
	public static void releaseSounds() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				stopPlayer(players[i]);
				try {
					players[i].close();
				} catch (Exception e) {
				}
				players[i] = null;
			}
		}
		System.gc();
	}

	static void stopSounds() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				stopPlayer(players[i]);
			}
		}
	}

	private static void stopPlayer(Player p) {
		try {
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Nulls every entry, first recursing into nested arrays, so the whole tree can be collected.
	 */
	public static void freeImages(Object[] arr, byte kind) {
		if (arr == null) {
			return;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] instanceof Object[]) {
				freeImages((Object[]) arr[i], kind);
			}
			arr[i] = null;
		}
		System.gc();
	}

	public boolean isKeyPressed(long m) {
		return (pressedKeys & m) != 0L;
	}

	public boolean isKeyHeld(long m) {
		return (heldKeys & m) != 0L;
	}

	public boolean isKeyReleased(long m) {
		return (releasedKeys & m) != 0L;
	}

	/**
	 * This also drops queued events, so a key held across a state change has to be pressed again
	 * before it counts.
	 */
	public void clearKeys() {
		synchronized (inputLock) {
			pressedKeys = 0L;
			heldKeys = 0L;
			releasedKeys = 0L;
			pendingPressed = 0L;
			pendingReleased = 0L;
			keysDown = 0L;
			replayHeld = 0L;
			pointerEvents.removeAllElements();
			pointerDown = false;
			pointerDragged = false;
			touchPressedKeys = 0L;
			pointerState = 0;
			pointerX = -1;
			pointerY = -1;
		}
	}

	public boolean isPointerActive() {
		return pointerDown;
	}

	/**
	 * Must be called every tick. latchInput checks the next frame's pointer events against the
	 * areas registered in the previous tick. Entry arrays are reused, and capacity doubles when it
	 * runs out.
	 */
	public void addTouchArea(long keys, int mode, int x, int y, int w, int h) {
		if (touchAreaCount == touchAreas.length) {
			long[][] grown = new long[touchAreaCount * 2][];
			System.arraycopy(touchAreas, 0, grown, 0, touchAreaCount);
			touchAreas = grown;
		}
		long[] area = touchAreas[touchAreaCount];
		if (area == null) {
			area = new long[6];
			touchAreas[touchAreaCount] = area;
		}
		area[0] = keys;
		area[1] = mode;
		area[2] = x;
		area[3] = y;
		area[4] = w;
		area[5] = h;
		touchAreaCount++;
	}

	/** keys of the touch areas with one of the mode bits that contain the point */
	private long touchKeys(int mode, int x, int y) {
		long keys = 0L;
		for (int i = 0; i < touchAreaCount; i++) {
			long[] a = touchAreas[i];
			// Right and bottom edges are exclusive: an area at x = 10 with w = 20 covers x 10 to
			// 29.
			if ((a[1] & mode) != 0 && x >= a[2] && y >= a[3] && x < a[2] + a[4] && y < a[3] + a[5]) {
				keys |= a[0];
			}
		}
		return keys;
	}

	/**
	 * Requests a state change; the frame loop applies it before the next tick, in the order requested. The game
	 * goes on with the old state for the rest of the tick (GameMain.tick calls buildDrawList after setState(6)
	 * from the map, and updateSlots sets loadRequested after loadGame's setState(7), before enterState(7) reads it).
	 */
	public void setState(int s, boolean resume, boolean suspend, boolean clearInput) {
		synchronized (stateRequests) {
			// Each request takes two elements, flags then state; applyStates removes both under
			// one lock.
			stateRequests.addElement(new boolean[] {resume, suspend, clearInput});
			stateRequests.addElement(new Integer(s));
		}
	}

	/** applies the requested state changes; those requested while applying (enterState's startLoad) follow */
	private void applyStates() {
		while (true) {
			boolean[] flags;
			int s;
			synchronized (stateRequests) {
				if (stateRequests.isEmpty()) {
					return;
				}
				flags = (boolean[]) stateRequests.elementAt(0);
				s = ((Integer) stateRequests.elementAt(1)).intValue();
				stateRequests.removeElementAt(0);
				stateRequests.removeElementAt(0);
			}
			changeState(s, flags[0], flags[1], flags[2]);
		}
	}

	private void changeState(int s, boolean resume, boolean suspend, boolean clearInput) {
		if (suspend) {
			if (s != 8) {
				// the pause returns through GameMain's pausedState; keeping nextState lets a paused
				// loading (1), story (9) or charge (11) state still return where it was going
				nextState = state;
			}
		} else {
			// Only a change that does not suspend refreshes the game.
			game.refresh();
		}
		state = s;
		// A resumed state skips enterState and carries on as it was left.
		if (!resume) {
			game.enterState(s);
		}
		if (clearInput) {
			clearKeys();
		}
	}

	public int getState() {
		return state;
	}

	public int getNextState() {
		return nextState;
	}

	public int getLastState() {
		return lastState;
	}

	public void quit() {
		// notifyDestroyed does not call destroyApp, so the loop flag and the sounds are handled
		// here.
		running = false;
		stopSounds();
		midlet.notifyDestroyed();
	}

	public void run() {
		while (running) {
			long t0 = System.currentTimeMillis();
			if (needsRefresh) {
				setFullScreenMode(true);
				repaint();
				needsRefresh = false;
			}
			// State changes are applied before input is latched, so a change that clears input
			// also drops events queued before it.
			applyStates();
			latchInput();
			// Replay bits are ORed in after latching, so they add to real input. heldKeys is
			// rebuilt next frame, so replayHeld lasts one frame.
			if (GameMain.isReplayEnabled()) {
				if (GameMain.isReplayPending()) {
					pressedKeys |= GameMain.nextReplayKey();
				}
				replayHeld = GameMain.getReplayKey();
				heldKeys |= replayHeld;
			}
			touchAreaCount = 0;
			int cur = state;
			game.tick(cur);
			// Set after the tick, so during the tick getLastState still returns the previous
			// frame's state.
			lastState = cur;
			repaint();
			serviceRepaints();
			// Per-frame bits are cleared only after drawing; heldKeys survives until the next
			// latch rebuilds it.
			synchronized (inputLock) {
				pressedKeys = 0L;
				releasedKeys = 0L;
				pointerState = 0;
				pointerX = -1;
				pointerY = -1;
			}
			long used = System.currentTimeMillis() - t0;
			// Frames start at least 59 ms apart, about 17 per second. frameTime includes the
			// sleep, so a 20 ms tick still reports about 59.
			if (used < 59L) {
				try {
					Thread.sleep(59L - used);
				} catch (InterruptedException e) {
				}
			}
			frameTime = (int) (System.currentTimeMillis() - t0);
		}
	}

	/** moves the queued key and pointer events into this frame's pressed/held/released bits */
	private void latchInput() {
		synchronized (inputLock) {
			pressedKeys |= pendingPressed;
			releasedKeys |= pendingReleased;
			pendingPressed = 0L;
			pendingReleased = 0L;
			for (int i = 0; i < pointerEvents.size(); i++) {
				int[] e = (int[]) pointerEvents.elementAt(i);
				pointerCurX = e[1];
				pointerCurY = e[2];
				if (e[0] == 1) {
					pointerDown = true;
					pointerDragged = false;
					pointerState = 1;
					pointerX = e[1];
					pointerY = e[2];
					long keys = touchKeys(1, e[1], e[2]);
					pressedKeys |= keys;
					touchPressedKeys |= keys;
				} else if (e[0] == 2) {
					pointerDragged = true;
					// pointerState keeps the first event of the frame: a press and release within
					// one frame report 1, with the press position.
					if (pointerState == 0) {
						pointerState = 2;
					}
				} else {
					// A release sends the keys of the press plus those of mode-4 areas under the
					// release point.
					releasedKeys |= touchPressedKeys | touchKeys(4, e[1], e[2]);
					touchPressedKeys = 0L;
					pointerDown = false;
					pointerDragged = false;
					if (pointerState == 0) {
						pointerState = 3;
					}
				}
			}
			pointerEvents.removeAllElements();
			long touchHeld = 0L;
			if (pointerDown) {
				// While the pointer is down, held keys are those of the press plus the mode-2
				// areas under the current point. After a drag, mode-4 areas under the point count
				// too.
				touchHeld = touchPressedKeys | touchKeys(2, pointerCurX, pointerCurY);
				if (pointerDragged) {
					touchHeld |= touchKeys(4, pointerCurX, pointerCurY);
				}
			}
			heldKeys = keysDown | touchHeld;
		}
	}

	protected void paint(Graphics g) {
		g.setClip(viewX, viewY, viewW, viewH);
		game.paint(g, state);
	}

	/**
	 * Codes 32 to 63 map to bits 0 to 31 (for example '5', code 53, gives bit 21). Codes -6 and -7
	 * map to bits 29 and 30. Any other key uses bit (1 << game action), or 0.
	 */
	private long keyBit(int code) {
		if (code >= 32 && code < 64) {
			return 1L << (code - 32);
		}
		if (code == -6) {
			return 1L << 29;
		}
		if (code == -7) {
			return 1L << 30;
		}
		int action;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// such keys give no bit.
			action = getGameAction(code);
		} catch (Exception e) {
			return 0L;
		}
		switch (action) {
		case UP:
		case LEFT:
		case RIGHT:
		case DOWN:
		case FIRE:
			return 1L << action;
		default:
			return 0L;
		}
	}

	protected void keyPressed(int code) {
		long bit = keyBit(code);
		synchronized (inputLock) {
			pendingPressed |= bit;
			keysDown |= bit;
		}
	}

	/**
	 * A repeat fires pressed again but leaves keysDown unchanged.
	 */
	protected void keyRepeated(int code) {
		long bit = keyBit(code);
		synchronized (inputLock) {
			pendingPressed |= bit;
		}
	}

	protected void keyReleased(int code) {
		long bit = keyBit(code);
		synchronized (inputLock) {
			pendingReleased |= bit;
			keysDown &= ~bit;
		}
	}

	/**
	 * Events are queued in order; type 1 is press, 2 is drag and 3 is release.
	 */
	private void queuePointer(int type, int x, int y) {
		synchronized (inputLock) {
			pointerEvents.addElement(new int[] {type, x, y});
		}
	}

	protected void pointerPressed(int x, int y) {
		queuePointer(1, x, y);
	}

	protected void pointerDragged(int x, int y) {
		queuePointer(2, x, y);
	}

	protected void pointerReleased(int x, int y) {
		queuePointer(3, x, y);
	}

	protected void hideNotify() {
		// Whenever the canvas is hidden, sound stops and the game pauses.
		stopSounds();
		GameMain.pauseGame();
	}

	protected void showNotify() {
		GameMain.updateVisibility();
	}
}
