/*
 * Runs the whole game as an integer state machine that the canvas object drives through
 * enterState, tick, paint and exitState, with shared static fields carrying data between them.
 * State 7 is play, and it has its own stack of sub-states (consoleStack) for world update, story
 * scripts, dialogs, map exits and menus. Resource loading is split into ordered steps guarded by
 * bits in initFlags, and the steps turn map layers into collision data, scene objects, actors and
 * mission tables. Missions live in a Vector of parallel per-mission arrays, and sprites are kept
 * depth-sorted by binary insertion into drawList. Saves, slot dates and an activation flag are
 * written to RMS record stores as DataOutputStream byte blocks that the loaders read back in the
 * same field order.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost everything is static, so one game session exists per process. Only paint, tick,
 * enterState, refresh and the menu, loading and HUD helpers are instance methods, and they reach
 * the canvas through the static field set by the constructor.
 */
public final class GameMain {

	public static boolean exitRequested = false;
	private static boolean started = false;
	public static boolean soundEnabled = true;
	public static Camera canvas;
	/**
	 * Computed once when the class loads, so every text measurement in the game uses this small
	 * system font.
	 */
	public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	/**
	 * Width of one CJK glyph, truncated to a byte, used as the per-character width for the game's
	 * text.
	 */
	public static final byte cjkCharWidth = (byte) font.charWidth('\u7ba1');
	public static final byte fontHeight = (byte) font.getHeight();
	private static ChargeScreen titleScreen;
	private static boolean initialized = false;
	private static SplashCanvas moreGamesScreen;
	/**
	 * Collision layer flattened row by row, one byte per tile. The high nibble is the tile type
	 * read by getTileType and the low nibble holds four corner-block bits read by evalMove.
	 */
	public static byte[] tileData;
	/**
	 * Tile layer with map layer type 0, fetched through getMapLayer after the mission data has
	 * been read.
	 */
	public static byte[][] tileMap;
	/**
	 * Layer type 3. Each unsigned byte is a trigger number for that cell, and 0 means no trigger;
	 * actor setup and evalMove read it by [row][col].
	 */
	private static byte[][] objectMap;
	/**
	 * Enemy objects for the current map. They are rebuilt from the map or from a save, and cleared
	 * when play is left.
	 */
	protected static Vector actors = new Vector();
	/**
	 * Rebuilt by every buildDrawList call, holding the hero and those actors that addToDrawList
	 * judged visible. findEnemyAt scans it for the hero's collisions.
	 */
	protected static Vector visibleActors = new Vector();
	/**
	 * Pool of ActorSprite objects. A sprite whose state[10] is -1 is free and is reused by the
	 * projectile spawnActor instead of allocating a new one.
	 */
	protected static Vector projectiles = new Vector(10);
	/**
	 * All scene objects of the map, kept ordered by layer and then by sort key through the binary
	 * insertion in updateLoading.
	 */
	private static Vector sceneObjects = new Vector();
	protected static Vector activeObjects = new Vector();
	/**
	 * Flat list of (Byte kind, object) pairs. Entry i has its kind at 2i and its object at 2i+1,
	 * ordered by layer and then sort key.
	 */
	protected static Vector drawList = new Vector();
	public static boolean dialogFinished = false;
	public static boolean storyFlagA = false;
	public static boolean returnToMenu = false;
	public static boolean storyFlagB = false;
	/**
	 * Two-step phase used by states 2 and 6: the first tick of each sets it to 1, and the next
	 * tick acts. enterState resets it to 0.
	 */
	private static byte subState;
	/**
	 * Phase of updateLoading. 0 waits for ResourceManager.load to report done, 1 builds game data
	 * in one pass, and 2 switches to the state being loaded.
	 */
	private static byte loadStep;
	/**
	 * State that was showing when pauseGame ran. Pressing key 1024 in state 8 restores it.
	 */
	private static byte pausedState;
	private static boolean paused;
	/**
	 * elapsedTime saved at pause, so the splash and other timers resume without counting the
	 * paused time.
	 */
	private static long pausedTime;
	private static boolean firstFrameDrawn = false;
	/**
	 * Incremented once per tick. It picks animation frames and blink phases, e.g. frameCounter %
	 * 16 < 8 shows the title prompt for 8 ticks and hides it for 8.
	 */
	public static int frameCounter;
	/**
	 * Sum of canvas.frameTime over ticks. The splash sets it to minus the delay in milliseconds,
	 * so the next image appears once it climbs above 0.
	 */
	private static long elapsedTime;
	public static boolean switchPending = false;
	public static byte mapSwitch = 0;
	public static byte storyId = 0;
	public static byte storyState = 0;
	public static byte loadFlag = 0;
	/**
	 * Loading-tip counter. It starts at -1, which hides the tip, and each changeMap adds 1, so the
	 * first map change shows tip 0 and later ones cycle through drawLoading's tipIndex % 22.
	 */
	private static byte tipIndex = -1;
	public static byte loadTipIndex = -1;
	public static int tilesDrawn;
	public static int objectsDrawn;
	public static int actorsDrawn;
	public static byte animFlag = 0;
	public static Vector cursorItems = new Vector();
	/** 黑屏控制 */
	protected static boolean blackScreen = false;
	/** 标题画面标识 */
	private static boolean showTitle = true;
	public static boolean extraMode = false;
	/**
	 * Item prototypes by id. initItems fills only empty slots, and loadGame puts loaded bag and
	 * equipped items here by id.
	 */
	public static Item[] items = new Item[300];
	public static Item[] materialItems = new Item[60];
	public static Item[] specialItems = new Item[31];
	public static Item[] petItems = new Item[20];
	/**
	 * Touch areas of the settings screen. Each row holds a key value, a mode value, and then what
	 * the values show to be the left, top, width and height of a rectangle, all passed to
	 * canvas.addTouchArea by addKeyArea.
	 */
	private static long[][] settingsKeys = {
		{538968320L, 1, 0, Camera.screenHeight - 20, 20, 20},
		{1073741824L, 1, Camera.screenWidth - 20, Camera.screenHeight - 20, 20, 20},
		{Camera.KEY_LEFT, 1, (Camera.screenWidth >> 1) - 40, (Camera.screenHeight >> 1) - 10, 20, 20},
		{Camera.KEY_RIGHT, 1, (Camera.screenWidth >> 1) + 20, (Camera.screenHeight >> 1) - 10, 20, 20}
	};
	/**
	 * Main-menu touch strip. Three side-by-side regions a sixth of the screen above the bottom act
	 * as left, confirm and right, followed by the two 20-pixel corner buttons.
	 */
	private static long[][] menuKeys = {
		{Camera.KEY_LEFT, 1, 0, Camera.screenHeight - Camera.screenHeight / 6 - 15, Camera.screenWidth / 2 - 20, 30},
		{538968320L, 1, Camera.screenWidth / 2 - 20, Camera.screenHeight - Camera.screenHeight / 6 - 15, Camera.screenWidth / 2 + 20, 30},
		{Camera.KEY_RIGHT, 1, Camera.screenWidth / 2 + 20, Camera.screenHeight - Camera.screenHeight / 6 - 15, Camera.screenWidth / 2 - 20, 30},
		{538968320L, 1, 0, Camera.screenHeight - 20, 20, 20},
		{1073741824L, 1, Camera.screenWidth - 20, Camera.screenHeight - 20, 20, 20}
	};
	/**
	 * Upper and lower quarter-height bands that act as up and down keys on list and scroll
	 * screens.
	 */
	private static long[][] listKeys = {
		{Camera.KEY_UP, 1, 0, Camera.screenHeight / 4, Camera.screenWidth, Camera.screenHeight / 4},
		{Camera.KEY_DOWN, 1, 0, Camera.screenHeight / 2, Camera.screenWidth, Camera.screenHeight / 4}
	};
	public static final long[][] fullScreenKeys = {
		{538968320L, 1, 0, 0, Camera.screenWidth, Camera.screenHeight}
	};
	/**
	 * Touch areas for console sub-state 8: two 40-pixel corner buttons and two buttons near the
	 * top.
	 */
	private static long[][] introKeys = {
		{536870912L, 1, 0, Camera.screenHeight - 40, 40, 40},
		{1073741824L, 1, Camera.screenWidth - 40, Camera.screenHeight - 40, 40, 40},
		{8388608L, 1, Camera.screenWidth / 2 - 120, Camera.screenHeight / 8, 50, 40},
		{33554432L, 1, Camera.screenWidth / 2 + 70, Camera.screenHeight / 8, 50, 40}
	};
	/**
	 * Lines of the current menu's text, split on newlines when openMenu opens a menu of type 1 or
	 * 2.
	 */
	private static String[] menuTexts;
	private static byte menuState;
	/**
	 * Selected entry of the current menu. It is also the frame drawn by drawMenuBackground and the
	 * volume choice read by updateSettings.
	 */
	private static short menuIndex;
	/**
	 * Last confirmed sound choice, so reopening settings starts on it.
	 */
	private static short soundSetting;
	/**
	 * First visible row when a menu is taller than menuRows. navigateMenu adjusts it to keep
	 * menuIndex in view.
	 */
	private static short menuTop;
	private static byte menuRows;
	/** [][0]菜单类型, [][1]文本编号 */
	private static byte[][] menuConfig = {
		{1, 0, 1, -1},
		{0, -1, -1, -1},
		{0, -1, -1, -1},
		{2, 2, 1, 2},
		{0, -1, -1, -1},
		{0, -1, -1, -1},
		{0, -1, -1, -1},
		{5, 7, 1, 2},
		{1, 1, 1, 3},
		{0, -1, 1, 2},
		{0, -1, -1, -1},
		{0, -1, -1, -1},
		{0, -1, -1, -1},
		{4, 6, 1, 2}
	};

	/**
	 * The ad image is a strip of two 48-pixel frames. adFrame picks which one shows and flips on
	 * every paint of the main menu.
	 */
	private boolean adShown = false;
	public static boolean menuLocked = false;
	private Image adImage = null;
	private int adFrame = 0;
	public static Player bgmPlayer;
	/**
	 * Volume last pushed to a player, compared with volume so playMusic only calls setVolume when
	 * something changed.
	 */
	private static short currentVolume;
	private static short volume;
	/**
	 * Bitset of pending setup steps for updateLoading, each cleared when its step runs. 0x1 reads
	 * missions and map layers, 0x2 builds scene objects, 0x4 the hero and actors, 0x8 the camera,
	 * 0x10 the map image, 0x20 tiles, 0x40 path finding, 0x80 the sine table, 0x200 a new game,
	 * 0x400 mission scenes, 0x800 restoring a save, and 0x1000 and 0x2000 queue map events.
	 */
	private static int initFlags = 0;
	/**
	 * Set when the load menu reports success. enterState(7) turns it into bit 0x800 plus a swirl
	 * transition at the bottom of the console stack.
	 */
	private static boolean loadRequested = false;

	/** 后处理操作 */
	protected static byte repaintFlags;
	/**
	 * Target map of the next changeMap. The start fields below hold the hero's entry position,
	 * action, facing and layer for updateLoading to apply.
	 */
	public static byte mapIndex = -1;
	protected static short startX;
	protected static short startY;
	protected static byte startDirection;
	protected static byte startLayer;
	protected static byte startAction;
	public static Player2 hero;
	/**
	 * Unit steps for directions 0 to 3: down (0,1), right (1,0), up (0,-1), left (-1,0), in the
	 * sense of a y axis that grows downward.
	 */
	protected static final byte[][] DIRECTIONS = {
		{0, 1}, {1, 0}, {0, -1}, {-1, 0}
	};
	/** 剧情控制信息 */
	protected static Vector missions = new Vector();
	/** 剧情控制--完成状况 */
	private static byte[] missionStatus = new byte[38];
	/**
	 * Per-mission value compared with column 18 when binding mission state to actors. A new game
	 * sets every entry to 1.
	 */
	protected static byte[] missionMaps = new byte[37];
	/** 剧情控制--计时器 */
	public static int[] missionTimers = new int[38];
	/** 剧情控制--发生场景 */
	protected static byte[] missionScenes = new byte[38];
	/**
	 * Stack of play sub-states, allocated with 10 slots in initGame. Slot 0 stays as the base
	 * after enterState(7) clears it, since pushConsole increments consoleDepth before writing.
	 */
	private static byte[] consoleStack;
	protected static byte consoleState;
	/**
	 * Two-phase counter inside a play sub-state. Phase 0 sets work up and phase 1 finishes it, and
	 * the sub-state resets it to 0 when it moves on.
	 */
	protected static byte consoleStep;
	private static byte consoleDepth;
	/**
	 * processFrame runs only while this is positive. The shown code sets it only here, to 2.
	 */
	private static byte startDelay = 2;
	/**
	 * Rotates the order in which evalMove tests the four corner blocks, so the first corner
	 * checked depends on the step direction.
	 */
	private static byte[] DIRECTION_ORDER = {0, 3, 2, 1};
	/**
	 * Added to the step direction by setPushDirection. Row 0 is used for push tile direction 0 and
	 * row 1 for direction 1; column 0 serves vertical steps and column 1 horizontal ones.
	 */
	private static byte[][] PUSH_OFFSETS = {
		{1, -1}, {0, 1}
	};
	public static byte discipleIndex = -1;
	public static boolean activated = false;
	public static byte eventIndex = 0;
	private static boolean returnRequested = false;
	/**
	 * Queue of Popup objects. Only the first is rendered and updated, and updateDialogs removes it
	 * when it closes.
	 */
	public static Vector dialogs = new Vector();
	/**
	 * Save slot under the cursor on the load and save screens, 0 or 1.
	 */
	protected static byte slotIndex = 0;

	/**
	 * Milliseconds spent in the current updateSlots phase. It is used to hold the empty-slot
	 * message for one second.
	 */
	private static long loadTimer = 0;
	private static String loadMessage = null;
	private static byte loadState = 0;
	private static short scrollOffset = 0;
	private static int holdFrames = 0;
	private static int idleFrames = 0;
	// 触屏轻击、双击、拖拽的手势记录
	private static int[] gestures = new int[8];
	/**
	 * All-zero array copied over gestures to clear them without allocating.
	 */
	private static int[] emptyGestures = new int[8];
	private static int gestureCount = 0;
	/**
	 * Set on the first release after a hold, so that only the second release adds a tap gesture.
	 */
	private static int tapState = 0;

	/**
	 * Charge of each power cell as an Integer from 0 to 100. cellIndex is the cell currently
	 * charging, and cellCount is how many cells are in use.
	 */
	public static Vector powerCells = new Vector();
	public static byte cellCount = 0;
	public static byte cellIndex = 0;
	private static boolean timerRunning = false;
	public static boolean showStatus = false;
	public static boolean showRage = false;
	public static boolean showEnergy = false;
	public static boolean showGuide = false;
	public static boolean showHeart = false;
	public static byte heartFrames = 0;
	// 人物对战限时
	private static int timeLeft = 5100;
	/**
	 * Row per statistic and column per challenge. Row 0 counts frames elapsed and row 7 holds the
	 * final score; rows 1 to 6 feed the score formula in tick.
	 */
	public static int[][] challengeStats = new int[8][6];
	/**
	 * Copy of challengeStats' column for the best score of each challenge, replaced as a whole
	 * when a new score beats row 7.
	 */
	public static int[][] bestStats = new int[8][6];
	/**
	 * Per mission type, the count after which findActiveMissions stops collecting.
	 */
	public static byte[] missionLimits = new byte[8];
	static int scrollX = 0;
	private static byte rewardType;
	protected static boolean replayEnabled = false;
	public static int replayFrames;
	private static boolean replaying = false;
	private static long replayKey = 0;
	public static Vector rewards = new Vector();

	/**
	 * Rank thresholds per challenge in falling order. getRank returns the first index whose
	 * threshold the score reaches, and the final 0 lets any score of 0 or more reach rank 4.
	 */
	private static short[][] SCORE_LEVELS = new short[][] {
		{7000, 6000, 5000, 4000, 0},
		{7500, 6500, 5500, 4500, 0},
		{7000, 6000, 5000, 4000, 0},
		{5500, 4500, 3500, 2500, 0},
		{4500, 4000, 3500, 3000, 0},
	};
	public static int difficulty = 0;
	public static int challengeIndex = 0;
	public static boolean challengeActive = false;

	private static boolean challengeStarting = false;
	/**
	 * Challenges 0 and 1 begin unlocked. unlockChallenge clears a flag, and the array is saved and
	 * restored with the challenges.
	 */
	private static boolean[] challengeLocked = {false, false, true, true, true};
	private static boolean[] challengeCleared = new boolean[5];
	private static boolean showResult = false;
	private static boolean countdown = false;

	protected static boolean autoHide = false;
	public static boolean screenShown = true;

	/**
	 * Must run before initGame, because every static method reaches the canvas through the field
	 * set here.
	 */
	public GameMain(Camera game) {
		canvas = game;
		moreGamesScreen = new SplashCanvas(Camera.midlet, canvas);
	}

	/**
	 * Seeds the shared random generator from the clock, sets both viewports to the full screen,
	 * and enters state 0, which loads the header.
	 */
	public static void initGame() {
		consoleStack = new byte[10];
		GameMath.random = new Random();
		GameMath.random.setSeed(System.currentTimeMillis());
		titleScreen = new ChargeScreen();
		Camera.initViewport(0, 0, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.setViewport(0, 0, Camera.screenWidth, Camera.screenHeight);
		canvas.setState(0, false, true, true);
	}

	/**
	 * After this the canvas shows state 1, and updateLoading reads canvas.getNextState() to decide
	 * which data to build and where to go when loading ends.
	 */
	private static void startLoad(byte type, int weight) {
		ResourceManager.startLoading(type, weight);
		canvas.setState(1, false, true, false);
	}

	/**
	 * If the game is already in state 8, the saved state and time are kept, so a second pause
	 * cannot overwrite the state to return to with the pause screen itself.
	 */
	public static void pauseGame() {
		if (canvas.getState() != 8) {
			pausedTime = elapsedTime;
			pausedState = (byte) canvas.getState();
			canvas.setState(8, false, true, true);
		}
		screenShown = true;
		paused = true;
	}

	public static void updateVisibility() {
		if (autoHide) {
			screenShown = false;
		}
	}

	/**
	 * Runs the exit handler of the current state, releasing what that state loaded.
	 */
	public final void refresh() {
		exitState(canvas.getState());
	}

	/**
	 * The item array holds a type in [0], a position in [2] and [3], and a frame and extra value
	 * in [4] and [5]. The icon frame is [0] - 2, and anything outside 0..3 falls back to 0: a type
	 * of 5 gives sprite 43, while a type of 7 gives 5, which becomes sprite 40.
	 */
	protected static void drawCursorItem(Graphics g, short[] item) {
		// Positions are stored in map space and shifted by the view offset in viewState[6] and [7]
		// into screen space.
		ResourceManager.uiSprites[31].drawFrame(g, item[2] + ResourceManager.viewState[6], item[3] + ResourceManager.viewState[7], item[4], item[5], 20);
		int frame = item[0] - 2;
		if (frame < 0) {
			frame = 0;
		} else if (frame > 3) {
			frame = 0;
		}
		ResourceManager.uiSprites[frame + 40].drawFrame(g, item[2] + ResourceManager.viewState[6], item[3] + ResourceManager.viewState[7], frameCounter, -1, 20);
	}

	/***
	 * 主要绘图代码
	 * @param g
	 * @param state
	 */
	public final void paint(Graphics g, int state) {
		// The first paint after tick resets firstFrameDrawn draws nothing, so the screen is not
		// drawn with data from the state being left.
		if (!firstFrameDrawn) {
			firstFrameDrawn = true;
			return;
		}
		g.setFont(font);
		tilesDrawn = 0;
		objectsDrawn = 0;
		actorsDrawn = 0;
		ResourceManager.drawCount = 0;
		// Bit 1 is set on every paint, so the world pass in play states always has a nonzero flag
		// to draw with.
		repaintFlags |= 1;
		switch (state) {
		case 0:
			// Fallback screen for state 0: a red fill with the frame counter in the middle.
			g.setColor(16711680);
			g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
			g.setColor(65280);
			g.drawString(String.valueOf(frameCounter), Camera.screenWidth >> 1, Camera.screenHeight >> 1, 0);
			break;
		case 1:
			drawLoading(g);
			return;
		case 2:
			g.setColor(16777215);
			g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
			break;
		case 4:
			drawSettings(g);
			break;
		case 6:
			// The title image waits for any key. tick clears showTitle, and the main menu is drawn
			// from then on.
			if (showTitle) {
				ResourceManager.uiSprites[13].drawFrame(g, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 0, -1, 20);
				if (frameCounter % 16 < 8) {
					g.setColor(16777215);
					g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Camera.screenWidth >> 1, Camera.screenHeight - 35, 17);
				}
				break;
			}
			drawMainMenu(g);
			break;
		case 7:
			switch (consoleState) {
			case 0:
				if (consoleStep == 1) {
					ImageSwirl.paint(g);
				}
				break;
			case 3:
			case 4:
			case 5:
				// World pass: black clear, then tiles, backdrop, entities, the hero, HUD, hurt
				// flash and bars, with the shake offset applied before and undone after.
				if (repaintFlags != 0) {
					g.setColor(0);
					g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
					// A full-screen flash replaces the whole frame. Returning here also skips the
					// overlays and leaves repaintFlags set.
					if (TileView.drawFlash(g)) {
						return;
					}
					TileView.applyShake(g, false);
					// During a blackout only the shake bracket and the fade are drawn.
					if (!TileView.drawBlackout(g)) {
						// The tutorial map has no tiled background, so only the backdrop shows
						// behind the entities.
						if (!isTutorial()) {
							TileView.drawTiledView(g, -ResourceManager.viewState[6], -ResourceManager.viewState[7]);
						}
						TileView.drawBackdrop(g);
						TileView.drawEntities(g);
						hero.draw(g);
						drawHud(g);
						TextUtil.drawHurtFlash(g);
						TileView.drawBars(g);
					}
					TileView.applyShake(g, true);
					TileView.drawFade(g);
				}
				break;
			case 7:
				drawMainMenu(g);
				break;
			// Sub-state 8 draws the world without the hero and puts the UI manager's screen and
			// soft keys over it.
			case 8:
				if (repaintFlags != 0) {
					g.setColor(0);
					g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
					if (TileView.drawFlash(g)) {
						return;
					}
					TileView.applyShake(g, false);
					if (!TileView.drawBlackout(g)) {
						if (!isTutorial()) {
							TileView.drawTiledView(g, -ResourceManager.viewState[6], -ResourceManager.viewState[7]);
						}
						TileView.drawBackdrop(g);
						TileView.drawEntities(g);
						drawHud(g);
						TextUtil.drawHurtFlash(g);
					}
					TileView.applyShake(g, true);
					TileView.drawFade(g);
				}
				UiManager.paint(g);
				TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
				break;
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
				break;
			// An unknown sub-state returns here, which also skips the popup, text and black-cover
			// overlays below.
			default:
				return;
			}
			repaintFlags = 0;
			break;
		case 8:
			g.setColor(0);
			g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
			g.setColor(16776875);
			g.drawString("\u6309\u661f\u53f7\u952e\u7ee7\u7eed", Camera.screenWidth >> 1, Camera.screenHeight >> 1, 17);
			break;
		case 10:
			if (soundEnabled) {
				g.setColor(Splash.colors[Splash.index]);
				g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
				g.drawImage(Splash.images[Splash.index], Camera.screenWidth >> 1, Camera.screenHeight >> 1, 3);
			}
			break;
		case 11:
			ChargeScreen.draw(g);
			TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
			break;
		default:
			break;
		}

		// The pause screen in state 8 hides any open popup.
		if (dialogs.size() > 0 && 8 != state) {
			((Popup) dialogs.firstElement()).render(g);
		}
		if (7 == state) {
			TileView.drawText(g);
			TileView.drawSlide(g);
		}
		if (blackScreen) {
			g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		}
		g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
	}

	/***
	 * 保持游戏key响应的操作
	 */
	public final void tick(int state) {
		frameCounter++;
		elapsedTime += canvas.frameTime;
		switch (state) {
		case 0:
			// Goes to the splash sequence if splash images were loaded, otherwise to state 2. The
			// activation flag is read from storage at this point.
			if (Splash.images != null) {
				canvas.setState(10, false, true, false);
			} else {
				canvas.setState(2, false, true, false);
			}
			firstFrameDrawn = false;
			loadActivation();
			return;
		case 1:
			updateLoading();
			return;
		case 2:
			// State 2 waits one tick, then opens the settings screen in state 4.
			if (subState == 0) {
				subState = 1;
				return;
			}
			if (subState == 1) {
				canvas.setState(4, false, false, false);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			addKeyArea(settingsKeys[0]);
			addKeyArea(settingsKeys[1]);
			addKeyArea(settingsKeys[2]);
			addKeyArea(settingsKeys[3]);
			updateMenuNavigation();
			// Both confirm and back finish the settings screen. If the game was heading to play,
			// it returns there with UI screen 7 open, otherwise it goes to the main menu.
			if (updateSettings()) {
				if (canvas.getNextState() == 7) {
					canvas.setState(7, true, false, false);
					UiManager.switchScreen((byte) 7);
					return;
				}
				canvas.setState(6, false, false, false);
				return;
			}
			break;
		case 5:
			return;
		case 6:
			if (subState == 0) {
				// The menu music starts on the first tick of state 6 only, since subState then
				// moves to 1.
				playMusic((byte) 0, bgmPlayer, -1, false, 0);
				subState = 1;
				return;
			}
			if (subState == 1) {
				if (showTitle) {
					// The title stays until a key or the pointer is pressed. That input is used up
					// only to leave the title and is not passed to the menu.
					if (canvas.pressedKeys == 0L && canvas.pointerState == 0) {
						break;
					}
					showTitle = false;
					return;
				}
				updateMenu();
				return;
			}
			break;
		case 7:
			switch (consoleState) {
			case 0:
				// Transition sub-state. Phase 0 builds the draw list, captures the screen and
				// starts the swirl; phase 1 advances it until done and then pops back to the
				// sub-state below.
				if (consoleStep == 0) {
					buildDrawList();
					ImageSwirl.start();
					ImageSwirl.captureSource();
					ImageSwirl.init(false, 4, 1, 10, 60, 4);
					consoleStep = 1;
					break;
				}
				// Clears the black cover so the swirl shows what lies underneath.
				blackScreen = false;
				if (ImageSwirl.advance()) {
					ImageSwirl.clear();
					consoleStep = 0;
					popConsole();
				}
				break;
			case 1:
				// Queues trigger 0 events for npc 0 on the first tick, then moves on to the world
				// sub-state 3 on the next.
				if (consoleStep == 0) {
					queueEvent((byte) 1, (byte) 0, (byte) 0, null);
					processEvents();
					consoleStep = 1;
					break;
				}
				consoleStep = 0;
				pushConsole((byte) 3);
				break;
			case 2:
				// Queues trigger 1 events, then pushes sub-state 1. A fresh map therefore runs 2,
				// then 1, then 3, and pushing 3 resets the stack depth.
				if (consoleStep == 0) {
					queueEvent((byte) 1, (byte) 0, (byte) 1, null);
					processEvents();
					consoleStep = 1;
					break;
				}
				consoleStep = 0;
				pushConsole((byte) 1);
				break;
			case 3: {
				// Set by startChallenge and used once here. Each challenge warps to its own map
				// and sets the timer. For challenges 0, 1 and 3 the limit is (5 - difficulty) × 17
				// × 60 frames, e.g. difficulty 1 gives 4080 frames, four minutes; challenge 2
				// always gets five minutes, and challenge 4 has no timer.
				if (challengeStarting) {
					challengeStarting = false;
					challengeActive = true;
					switch (challengeIndex) {
					case 0:
						changeMap(40, 3, 10, 0, 1, 2);
						timeLeft = (5 - difficulty) * 17 * 60;
						timerRunning = true;
						break;
					case 1:
						changeMap(41, 14, 17, 0, 2, 2);
						timeLeft = (5 - difficulty) * 17 * 60;
						timerRunning = true;
						break;
					case 2:
						changeMap(42, 10, 20, 0, 2, 2);
						timeLeft = 5100;
						timerRunning = true;
						break;
					case 3:
						changeMap(45, 5, 97, 0, 2, 2);
						timeLeft = (5 - difficulty) * 17 * 60;
						timerRunning = true;
						break;
					case 4:
						changeMap(46, 2, 98, 0, 2, 2);
						timeLeft = 0;
						timerRunning = false;
						break;
					default:
						break;
					}
				} else if (showResult) {
					// One tick after returning from a challenge, the result is shown. A cleared
					// challenge opens the result screen, counts a top rank on the hero and gives
					// the reward; otherwise a failure message appears.
					if (challengeCleared[challengeIndex]) {
						UiManager.showDungeonResult();
						if (getRank(getChallengeScore(challengeIndex)) == 0) {
							hero.incrementCounter((byte) 4);
						}
						giveChallengeReward();
					} else {
						Story.showMessage(1, "\u526f\u672c\u5931\u8d25", 0, null);
					}
					showResult = false;
				} else if (countdown) {
					// startCountdown begins this 510-frame wait, 30 seconds at 17 per second,
					// before scoring and the warp back to map 12.
					if (--timeLeft < 0) {
						UiManager.pendingAction = false;
						// Time score is 1000 minus whole seconds taken, not below 0, e.g. 8500
						// frames is 500 seconds, which gives 500 points.
						int timeScore = 1000 - challengeStats[0][challengeIndex] / 17;
						if (timeScore < 0) {
							timeScore = 0;
						}
						// Worked example: time 500, row 1 = 10 gives 200, row 2 = 500 gives 50,
						// row 3 = 200 gives 30, row 4 = 5 gives (25 << 1) / 100 = 0, row 6 = 1
						// gives 1000 - 300 = 700, and row 5 = 30 gives 60. The total is 1540. Four
						// or more of row 6 add nothing.
						int total = timeScore + challengeStats[1][challengeIndex] * 20
								+ challengeStats[2][challengeIndex] * 10 / 100
								+ challengeStats[3][challengeIndex] * 15 / 100
								+ (challengeStats[4][challengeIndex] * challengeStats[4][challengeIndex] << 1) / 100
								+ (1000 - challengeStats[6][challengeIndex] * 300 > 0 ? 1000 - challengeStats[6][challengeIndex] * 300 : 0)
								+ (challengeStats[5][challengeIndex] << 1);
						int score;
						// Difficulty multiplies the total by 1, 1.5 or 2, so 1540 at difficulty 1
						// becomes 2310 through integer math.
						switch (difficulty) {
						case 0:
							score = total;
							break;
						case 1:
							score = total * 3 / 2;
							break;
						case 2:
							score = total << 1;
							break;
						default:
							System.out.println("Score error.");
							score = 0;
							break;
						}
						System.out.println("\u5f97\u5206" + score);
						challengeStats[7][challengeIndex] = score;
						// A new best replaces the whole column of bestStats, so the stored best
						// statistics always belong to the best score.
						if (challengeStats[7][challengeIndex] > bestStats[7][challengeIndex]) {
							for (int row = 0; row < challengeStats.length; row++) {
								bestStats[row][challengeIndex] = challengeStats[row][challengeIndex];
							}
						}
						// Resets the hero's action, marks the challenge cleared, stops the timers
						// and warps back to map 12. showResult then triggers the result on the
						// next tick.
						hero.setState(0, hero.state[9], false, false, false);
						challengeCleared[challengeIndex] = true;
						stopChallenge();
						changeMap(12, 10, 10, 0, 2, 2);
						countdown = false;
						showResult = true;
					}
				} else if (challengeActive) {
					// During a challenge, row 0 counts every frame as time taken. Running out of
					// time fails the challenge only on maps 40, 41, 43, 44 and 45.
					if (timerRunning) {
						timeLeft--;
					}
					challengeStats[0][challengeIndex]++;
					if (timeLeft < 0 && (40 == ResourceManager.mapId || 41 == ResourceManager.mapId
							|| 43 == ResourceManager.mapId || 44 == ResourceManager.mapId
							|| 45 == ResourceManager.mapId)) {
						failChallenge();
						changeMap(12, 10, 10, 0, 2, 2);
					}
				}
				// Touch layout is rebuilt every tick around the hero's screen position. An
				// 80-pixel square centred on the hero maps to one key, and half-screen strips
				// beyond each side map to the four directions.
				int heroX = hero.pos[0] + ResourceManager.viewState[6];
				int heroY = hero.pos[1] + ResourceManager.viewState[7];
				int halfW = Camera.screenWidth / 2;
				int halfH = Camera.screenHeight / 2;
				int barX = Camera.screenWidth / 2 - 120 + 45;
				int barY = Camera.screenHeight - 25;
				// The ten hero-relative areas appear twice, with mode values 2 and 4. The last
				// rows are two 45-pixel corner buttons and seven 20-pixel buttons in a row
				// starting at barX.
				long[][] areas = {
					{2097408L, 2L, heroX - 40, heroY - 40, 80, 80},
					{Camera.KEY_DOWN, 1L, heroX - 40, heroY + 40, 80, halfH},
					{Camera.KEY_UP, 1L, heroX - 40, heroY - 40 - halfH, 80, halfH},
					{Camera.KEY_LEFT, 1L, heroX - 40 - halfW, heroY - 40, halfW, 80},
					{Camera.KEY_RIGHT, 1L, heroX + 40, heroY - 40, halfW, 80},
					{2097408L, 4L, heroX - 40, heroY - 40, 80, 80},
					{Camera.KEY_DOWN, 4L, heroX - 40, heroY + 40, 80, halfH},
					{Camera.KEY_UP, 4L, heroX - 40, heroY - 40 - halfH, 80, halfH},
					{Camera.KEY_LEFT, 4L, heroX - 40 - halfW, heroY - 40, halfW, 80},
					{Camera.KEY_RIGHT, 4L, heroX + 40, heroY - 40, halfW, 80},
					{536870912L, 1L, Camera.screenWidth / 2 - 120, Camera.screenHeight - 45, 45L, 45L},
					{1073741824L, 1L, Camera.screenWidth / 2 + 120 - 45, Camera.screenHeight - 45, 45L, 45L},
					{131072L, 1L, barX, barY, 20L, 20L},
					{524288L, 1L, barX + 20, barY, 20L, 20L},
					{8388608L, 1L, barX + 40, barY, 20L, 20L},
					{33554432L, 1L, barX + 60, barY, 20L, 20L},
					{1024L, 1L, barX + 80, barY, 20L, 20L},
					{65536L, 1L, barX + 100, barY, 20L, 20L},
					{8L, 1L, barX + 120, barY, 20L, 20L}
				};
				for (int k = 0; k < areas.length; k++) {
					addKeyArea(areas[k]);
				}
				// This key opens a menu screen unless a transition or menu is running, a dialog is
				// open, or the map is 47. It first unlocks the hero and clears gestures so no
				// stale input carries into the menu. End mode and the tutorial and final maps get
				// screen 7 with input disabled; other maps get screen 0.
				if (canvas.isKeyPressed(536870912L) && consoleState != 7 && consoleState != 0 && dialogs.size() == 0
						&& 47 != ResourceManager.mapId) {
					hero.locked = false;
					hero.canAct = true;
					clearGestures();
					if (isEndMode()) {
						UiManager.disableInput();
						UiManager.openScreen((byte) 7);
						hero.setState(20, hero.state[9], false, false, false);
						return;
					}
					if (!isTutorial() && !isFinalMap()) {
						UiManager.enableInput();
						UiManager.openScreen((byte) 0);
						hero.setState(0, hero.state[9], false, false, false);
						return;
					}
					UiManager.disableInput();
					UiManager.openScreen((byte) 7);
					hero.setState(0, hero.state[9], false, false, false);
					return;
				}
				// This key opens screen 11, except in the tutorial, where a message is shown
				// instead.
				if (canvas.isKeyPressed(1073741824L) && consoleState != 7 && consoleState != 0 && dialogs.size() == 0) {
					if (isTutorial()) {
						Story.showMessage(1, "\u6559\u5b66\u6a21\u5f0f\u4e0d\u80fd\u4f7f\u7528", 0, null);
						return;
					}
					UiManager.openScreen((byte) 11);
					return;
				}
				// The world updates only while startDelay is positive. Otherwise this branch just
				// steps the counter.
				if (startDelay > 0) {
					processFrame();
					break;
				}
				startDelay++;
				break;
			}
			case 4:
				// Waits for the story script to finish. Because the sub-state below may also be 4,
				// it pops only when that is not the case, and repeated queues do not unwind too
				// far.
				if (Story.hasFinished()) {
					hero.checkIdle();
					if (consoleStack[consoleDepth - 1] != 4) {
						popConsole();
					}
				}
				updateDialogs();
				break;
			case 5:
				// In end mode the world is frozen until every dialog closes, then it gets one
				// final update before the pop.
				if (isEndMode()) {
					if (updateDialogs()) {
						processFrame();
						dialogFinished = true;
						popConsole();
					}
					break;
				}
				processFrame();
				if (updateDialogs()) {
					// A dialog can ask to return to the menu, e.g. after a failed revive purchase
					// sets returnToMenu.
					if (returnToMenu) {
						returnToMenu = false;
						canvas.setState(6, false, false, false);
						break;
					}
					dialogFinished = true;
					popConsole();
				}
				break;
			case 6:
				// Map exit: queue trigger 3 events for npc 0 and for the map's npcs and actors on
				// the first tick, then warp to the stored destination on the next.
				if (consoleStep == 0) {
					queueEvent((byte) 1, (byte) 0, (byte) 3, null);
					queueMapEvents((byte) 3);
					processEvents();
					consoleStep = 1;
					break;
				}
				consoleStep = 0;
				changeMap(mapIndex, startX, startY, startAction, startDirection, startLayer);
				break;
			case 7:
				updateMenu();
				break;
			case 8:
				addKeyArea(introKeys[0]);
				addKeyArea(introKeys[1]);
				addKeyArea(introKeys[2]);
				addKeyArea(introKeys[3]);
				if (UiManager.updateScreen()) {
					popConsole();
				}
				break;
			case 9:
				return;
			default:
				break;
			}
			// Checked after every play sub-state except those that return early. A pending UI
			// action also stops the running challenge before the menu opens.
			if (returnRequested) {
				returnRequested = false;
				if (UiManager.pendingAction) {
					stopChallenge();
				}
				canvas.setState(6, false, false, false);
			}
			// Rebuilt every play tick so paint always draws the current depth order.
			buildDrawList();
			return;
		case 8:
			// Resuming restores the clock saved by pauseGame and the saved state, and forces a
			// full repaint.
			if (paused && canvas.isKeyPressed(1024L)) {
				Camera.resumeMusic(true);
				paused = false;
				elapsedTime = pausedTime;
				canvas.setState(pausedState, true, false, true);
				repaintFlags |= 0x7f;
				return;
			}
			break;
		case 9:
			// Stays in story state 9 until the script finishes, then continues to the state queued
			// behind it.
			if (Story.hasFinished() && canvas.getLastState() == 9) {
				canvas.setState(canvas.getNextState(), true, false, false);
				return;
			}
			break;
		case 10:
			// Moves to the next splash image on a key press or once the countdown passes 0, then
			// rearms the countdown, e.g. a delay of 2 sets -2000 ms. With sound off the countdown
			// is 0, so images advance every tick.
			if (Splash.index < Splash.images.length && (canvas.isKeyPressed(538968320L) || elapsedTime > 0L)) {
				Splash.index++;
				if (soundEnabled) {
					elapsedTime = 0 - Splash.delay * 1000;
				} else {
					elapsedTime = 0L;
				}
			}
			if (Splash.index >= Splash.images.length) {
				firstFrameDrawn = false;
				canvas.setState(4, false, false, false);
				return;
			}
			break;
		case 11:
			if (titleScreen.update()) {
				canvas.setState(canvas.getNextState(), true, false, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called when a state begins. It queues the resources the state needs and usually starts a
	 * loading pass through state 1 that returns to this state.
	 */
	public final void enterState(int state) {
		switch (state) {
		case 0:
			// State 0 requests the resource header and loads with no progress weight before
			// anything else.
			ResourceManager.requestHeader();
			startLoad((byte) 1, -1);
			return;
		case 1:
			loadStep = 0;
			ResourceManager.requestDataSet(4);
			return;
		case 10:
			// The splash starts its countdown here, then shares state 2's UI requests. State 2
			// overwrites elapsedTime with the same value, or with 0 when sound is off.
			elapsedTime = 0 - Splash.delay * 1000;
			// fall through
		case 2:
			ResourceManager.requestUi(35);
			ResourceManager.requestUi(33);
			ResourceManager.requestUi(34);
			ResourceManager.requestUi(12);
			ResourceManager.requestUi(26);
			startLoad((byte) 1, -1);
			subState = 0;
			if (!soundEnabled) {
				elapsedTime = 0L;
				return;
			}
			elapsedTime = 0 - Splash.delay * 1000;
			break;
		case 3:
			return;
		case 4:
			openMenu((byte) 3);
			return;
		case 5:
			return;
		case 6:
			// Dropping the splash images frees them before the menu graphics load, and text tables
			// 0 to 8 are loaded once.
			Splash.images = null;
			ResourceManager.requestUi(13);
			ResourceManager.requestUi(0);
			ResourceManager.requestUi(26);
			if (ResourceManager.tables[0] == null) {
				ResourceManager.loadTables(0, 8);
			}
			startLoad((byte) 0, 100);
			openMenu((byte) 0);
			subState = 0;
			return;
		case 7:
			// Entering play clears the low repaint bits and the console stack, loads the map and
			// queues every setup step for updateLoading.
			repaintFlags &= ~0x7f;
			for (int i = 0; i < consoleStack.length; i++) {
				consoleStack[i] = 0;
			}
			consoleDepth = 0;
			consoleStep = 0;
			if (ResourceManager.tables[0] == null) {
				ResourceManager.loadTables(0, 8);
			}
			ResourceManager.requestMap(mapIndex);
			// validTiles is built once from line mapId of text block 11, read in three-digit
			// groups, e.g. "012045" gives {12, 45}.
			if (TileView.validTiles == null) {
				String[] tileLines = TextUtil.split(ResourceManager.texts[11], '\n');
				String tileIds = tileLines[ResourceManager.mapId];
				TileView.validTiles = new short[tileIds.length() / 3];
				for (int i = 0; i < tileIds.length(); i += 3) {
					TileView.validTiles[i / 3] = (short) Integer.parseInt(tileIds.substring(i, i + 3));
				}
			}
			// A save being restored gets bit 0x800 and a swirl transition at the bottom of the
			// stack.
			if (loadRequested) {
				initFlags |= 0x800;
				pushConsole((byte) 0);
				loadRequested = false;
			}
			initFlags |= 0x4;
			initFlags |= 0x1;
			initFlags |= 0x2;
			initFlags |= 0x8;
			initFlags |= 0x10;
			// The tutorial map skips the tile setup step, to match paint, which draws no tiles
			// there.
			if (!isTutorial()) {
				initFlags |= 0x20;
			}
			initFlags |= 0x40;
			initFlags |= 0x80;
			initFlags |= 0x100;
			initFlags |= 0x400;
			UiManager.resetAll();
			TileView.textActive = true;
			TileView.textTimer = 0;
			// Empties the image slots of group 160 so their images can be released before this
			// map's assets load.
			for (int i = 0; i < ResourceManager.images[160].length; i++) {
				ResourceManager.images[160][i] = null;
			}
			ResourceManager.requestUi(1);
			ResourceManager.requestUi(8);
			ResourceManager.requestUi(27);
			ResourceManager.requestUi(30);
			ResourceManager.requestUi(31);
			ResourceManager.requestUi(29);
			ResourceManager.requestUi(32);
			ResourceManager.requestUi(36);
			ResourceManager.requestUi(37);
			ResourceManager.requestUi(38);
			ResourceManager.requestUi(39);
			ResourceManager.requestUi(22);
			ResourceManager.requestUi(44);
			ResourceManager.requestUi(45);
			ResourceManager.requestUi(23);
			ResourceManager.requestUi(24);
			ResourceManager.requestUi(28);
			ResourceManager.requestUi(46);
			ResourceManager.requestUi(16);
			ResourceManager.requestUi(17);
			ResourceManager.requestUi(18);
			ResourceManager.requestUi(19);
			ResourceManager.requestUi(20);
			ResourceManager.requestUi(25);
			ResourceManager.requestUi(40);
			ResourceManager.requestUi(41);
			ResourceManager.requestUi(42);
			ResourceManager.requestUi(43);
			// The tutorial needs extra UI and files, and links palettes to several image groups.
			// Other maps release those UI sets instead, so they do not stay in memory.
			if (isTutorial()) {
				ResourceManager.requestUi(14);
				ResourceManager.requestUi(21);
				ResourceManager.requestFile(0);
				ResourceManager.requestFile(1);
				ResourceManager.requestFile(2);
				ResourceManager.requestFile(3);
				ResourceManager.linkPalette(1, 0);
				ResourceManager.linkPalette(0, -1);
				ResourceManager.linkPalette(160, -1);
				ResourceManager.linkPalette(41, -1);
				ResourceManager.linkPalette(44, -1);
				ResourceManager.linkPalette(40, -1);
				ResourceManager.linkPalette(39, -1);
				ResourceManager.linkPalette(43, -1);
				ResourceManager.linkPalette(38, -1);
				ResourceManager.linkPalette(38, 1);
				ResourceManager.linkPalette(41, 2);
				ResourceManager.linkPalette(44, 3);
			} else {
				ResourceManager.releaseUi(14, true);
				ResourceManager.releaseUi(21, true);
			}
			if (isEndMode()) {
				ResourceManager.requestUi(15);
			} else {
				ResourceManager.releaseUi(15, true);
			}
			// Map 12 alone needs UI sets 47 to 51, and any other map frees them.
			if (12 == ResourceManager.mapId) {
				ResourceManager.requestUi(47);
				ResourceManager.requestUi(48);
				ResourceManager.requestUi(49);
				ResourceManager.requestUi(50);
				ResourceManager.requestUi(51);
			} else {
				ResourceManager.releaseUi(47, true);
				ResourceManager.releaseUi(48, true);
				ResourceManager.releaseUi(49, true);
				ResourceManager.releaseUi(50, true);
				ResourceManager.releaseUi(51, true);
			}
			startLoad((byte) 0, 90);
			break;
		case 8:
			return;
		default:
			break;
		}
	}

	/**
	 * Items 0 to 6 get kind 0, 7 to 10 kind 2 and the rest kind 1, and only empty slots are
	 * filled, so items restored by loadGame survive. Material, pet and special items are always
	 * recreated.
	 */
	private static void initItems() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				if (i < 7) {
					items[i] = new Item((short) i, (byte) 0);
				} else if (i < 11) {
					items[i] = new Item((short) i, (byte) 2);
				} else {
					items[i] = new Item((short) i, (byte) 1);
				}
			}
		}
		for (int i = 0; i < materialItems.length; i++) {
			materialItems[i] = new Item((short) i, (byte) 6);
		}
		for (int i = 0; i < petItems.length; i++) {
			petItems[i] = new Item((short) i, (byte) 7);
		}
		for (int i = 0; i < specialItems.length; i++) {
			specialItems[i] = new Item((short) i, (byte) 8);
		}
	}

	/**
	 * Frees what a state loaded when it is left. Only states 6, 7 and 10 hold anything.
	 */
	public static void exitState(int state) {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return;
		case 6:
			ResourceManager.releaseUi(13, true);
			ResourceManager.releaseUi(0, true);
			return;
		case 7:
			Camera.releaseSounds();
			// Map 10 and the tutorial drop their UI set 1, the whole map and all palette links.
			// Other maps keep part of the map data.
			if (10 == ResourceManager.mapId) {
				ResourceManager.releaseUi(1, true);
				ResourceManager.releaseMap(true);
				ResourceManager.paletteLinks.removeAllElements();
				ResourceManager.paletteLinks.trimToSize();
			} else if (isTutorial()) {
				ResourceManager.releaseUi(1, true);
				ResourceManager.releaseMap(true);
				ResourceManager.paletteLinks.removeAllElements();
				ResourceManager.paletteLinks.trimToSize();
			} else {
				ResourceManager.releaseMap(false);
			}
			// Empties every per-map list and resets the path finder, tiles and the math table, so
			// nothing from the old map reaches the next enterState(7).
			visibleActors.removeAllElements();
			activeObjects.removeAllElements();
			drawList.removeAllElements();
			projectiles.removeAllElements();
			sceneObjects.removeAllElements();
			dialogs.removeAllElements();
			Story.pending.removeAllElements();
			PathFinder.reset();
			TileView.releaseTiles();
			GameMath.clearTable();
			actors.removeAllElements();
			break;
		case 8:
			return;
		case 10:
			if (Splash.images != null) {
				Camera.freeImages(Splash.images, (byte) 1);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 处理各种图片加载和游戏数据处理
	 */
	private void updateLoading() {
		if (loadStep == 0) {
			if (ResourceManager.load()) {
				loadStep = 1;
			}
			return;
		}
		if (loadStep != 1) {
			if (loadStep == 2) {
				canvas.setState(canvas.getNextState(), true, false, false);
			}
			return;
		}

		// The menu needs only the music player. Progress is forced to 100 so the bar reads full.
		if (canvas.getNextState() == 6) {
			bgmPlayer = ResourceManager.createPlayer(0, 0);
			ResourceManager.progress = 100;
		} else if (canvas.getNextState() == 7) {
			// Column 0 of table 4 gives the map each of the 37 missions belongs to. This is read
			// once, and the flag is then cleared.
			if ((initFlags & 0x0400) != 0) {
				for (int i = 0; i < 37; i++) {
					missionScenes[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 0, 0, null, false);
				}
				initFlags &= ~0x0400;
			}
			// A new game resets items, missions and story flags, and remaps UI links for story
			// state 0. The flag stays set until the hero is reset further down.
			if ((initFlags & 0x0200) != 0) {
				initItems();
				resetMissions();
				for (int i = 0; i < 37; i++) {
					missionMaps[i] = 1;
				}
				storyId = 0;
				hero.storyFlag1 = false;
				hero.storyFlag2 = false;
				hero.storyFlag3 = false;
				hero.storyFlag4 = false;
				hero.storyFlag5 = false;
				hero.storyFlag6 = false;
				storyState = 0;
				ResourceManager.remapUiLinks(1, 7, 1 + storyState);
			}

			// When restoring a save, actors were built by loadGame without sprites, so models and
			// drop tables are attached here.
			if ((initFlags & 0x0800) != 0) {
				for (int i = 0; i < actors.size(); i++) {
					Enemy actor = (Enemy) actors.elementAt(i);
					actor.sprites = ResourceManager.models[actor.rowIndex];
					Enemy.loadPropList(actor.typeId, actor.dropItems, 5);
					actor.buildDropRates(actor.level);
					if (actor.dropItems.size() != actor.dropRateStrings.size()) {
						System.out.println("enemy's propDrop Item & Rate is not match");
					}
				}
				hero.sprites = ResourceManager.models[hero.rowIndex];
				resetMissions();
				// loadGame filled missionStatus, which becomes the status array of the freshly
				// reset missions.
				missions.setElementAt(missionStatus, 0);
				initItems();
				// Skill bases come from column 1 of table 1 for 21 skills, and titles are left
				// empty.
				for (int i = 0; i < 21; i++) {
					hero.skillBase[i] = (byte) ResourceManager.readField(ResourceManager.tables[1], i, 1, 0, null, false);
					String[] names = {""};
					hero.skillTitles[i] = names[0];
				}
				cursorItems.removeAllElements();
				hero.resetSkills();
			}

			// Missions neither on this map nor started have their two rows in table 4 emptied.
			// Mission i owns rows 3 + 2i and 4 + 2i, e.g. mission 5 owns rows 13 and 14.
			if ((initFlags & 0x0001) != 0) {
				for (int i = 0; i < 37; i++) {
					if (ResourceManager.mapId != missionScenes[i] && ((byte[]) missions.elementAt(0))[i] == 0) {
						// 将该任务的属性清除
						ResourceManager.tables[4].setElementAt(null, 3 + (i << 1));
						ResourceManager.tables[4].setElementAt(null, 3 + (i << 1) + 1);
					}
				}

				String[] taskGuideTitle = new String[37];
				String[] taskGuideDes = new String[37];
				byte[] missionJudgeParam1 = new byte[37];
				byte[] missionType = new byte[37];
				byte[] missionJudgeParam2 = new byte[37];
				short[] missionJudgeParam3 = new short[37];
				short[] missionJudgeParam4 = new short[37];
				short[] missionJudgeParam5 = new short[37];
				byte[] missionRcvNo = new byte[37];
				short[] missionInitParam1 = new short[37];
				short[] missionInitParam2 = new short[37];
				String[] startingDialog = new String[37];
				String[] succEvent = new String[37];
				String[] succDialog = new String[37];
				String[] nextMission = new String[37];
				String[] failEvent = new String[37];
				String[] scriptParam = new String[37];
				byte[] aid = new byte[37];
				byte[] realNeedLev = new byte[37];

				// Only missions on this map or already started read their 19 columns; the rest
				// keep default values in the new arrays.
				for (int i = 0; i < 37; i++) {
					if (ResourceManager.mapId == missionScenes[i] || ((byte[]) missions.elementAt(0))[i] != 0) {
						String[] title = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 1, 0, title, false);
						taskGuideTitle[i] = title[0];
						String[] description = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 2, 0, description, false);
						taskGuideDes[i] = description[0];
						missionJudgeParam1[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 3, 0, null, false);
						missionType[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 4, 0, null, false);
						missionJudgeParam2[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 5, 0, null, false);
						missionJudgeParam3[i] = (short) ResourceManager.readField(ResourceManager.tables[4], i, 6, 0, null, false);
						missionJudgeParam4[i] = (short) ResourceManager.readField(ResourceManager.tables[4], i, 7, 0, null, false);
						missionJudgeParam5[i] = (short) ResourceManager.readField(ResourceManager.tables[4], i, 8, 0, null, false);
						missionRcvNo[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 9, 0, null, false);
						missionInitParam1[i] = (short) ResourceManager.readField(ResourceManager.tables[4], i, 10, 0, null, false);
						missionInitParam2[i] = (short) ResourceManager.readField(ResourceManager.tables[4], i, 11, 0, null, false);
						String[] startText = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 12, 0, startText, false);
						startingDialog[i] = startText[0];
						String[] successEvent = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 13, 0, successEvent, false);
						succEvent[i] = successEvent[0];
						String[] successText = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 14, 0, successText, false);
						succDialog[i] = successText[0];
						String[] next = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 15, 0, next, false);
						nextMission[i] = next[0];
						String[] failureEvent = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 16, 0, failureEvent, false);
						failEvent[i] = failureEvent[0];
						String[] param = {""};
						ResourceManager.readField(ResourceManager.tables[4], i, 17, 0, param, false);
						scriptParam[i] = param[0];
						aid[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 18, 0, null, false);
						realNeedLev[i] = (byte) ResourceManager.readField(ResourceManager.tables[4], i, 19, 0, null, false);
					}
				}

				missions.setElementAt(taskGuideTitle, 1);
				missions.setElementAt(taskGuideDes, 2);
				missions.setElementAt(missionJudgeParam1, 3);
				missions.setElementAt(missionType, 4);
				missions.setElementAt(missionJudgeParam2, 5);
				missions.setElementAt(missionJudgeParam3, 6);
				missions.setElementAt(missionJudgeParam4, 7);
				missions.setElementAt(missionJudgeParam5, 8);
				missions.setElementAt(missionRcvNo, 9);
				missions.setElementAt(missionInitParam1, 10);
				missions.setElementAt(missionInitParam2, 11);
				missions.setElementAt(startingDialog, 12);
				missions.setElementAt(succEvent, 13);
				missions.setElementAt(succDialog, 14);
				missions.setElementAt(nextMission, 15);
				missions.setElementAt(failEvent, 16);
				missions.setElementAt(scriptParam, 17);
				missions.setElementAt(aid, 18);
				missions.setElementAt(realNeedLev, 19);

				// The first collision layer (type 4) is flattened row by row into one byte array,
				// e.g. 20 rows of 30 give 600 bytes with cell (r, c) at r × 30 + c. getTileType
				// and evalMove index it that way.
				if (ResourceManager.mapLayers != null && ResourceManager.mapLayers.size() > 0) {
					for (int i = 0; i < ResourceManager.mapLayers.size() >> 1; i++) {
						byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
						if (headerInfo[1] == 4) {
							// 碰撞层展开为一维数组
							byte[][] cells = (byte[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
							byte[] flat = new byte[cells.length * cells[0].length];
							for (int j = 0; j < cells.length; j++) {
								System.arraycopy(cells[j], 0, flat, j * cells[j].length, cells[j].length);
							}
							ResourceManager.mapLayers.removeElementAt((i << 1) + 1);
							ResourceManager.mapLayers.insertElementAt(flat, (i << 1) + 1);
							break;
						}
					}
				}
				tileData = (byte[]) getMapLayer(4);// 地图碰撞信息
				tileMap = (byte[][]) getMapLayer(0);// 地图
				objectMap = (byte[][]) getMapLayer(3);// 地图npc\奖励等物件信息
				initFlags &= ~0x0001;
			}

			// Builds scene objects from every type-1 layer. Each cell holds an id in the low
			// headerInfo[2] bits and a level above them; with 5 bits, 71 gives id 7 and level 2.
			if ((initFlags & 0x0002) != 0) {
				sceneObjects.removeAllElements();
				for (int i = 0; i < ResourceManager.mapLayers.size() >> 1; i++) {
					byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
					if (headerInfo[1] != 1) {
						continue;
					}
					byte[][] cells = (byte[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
					for (int j = 0; j < cells.length; j++) {
						for (int k = 0; k < cells[j].length; k++) {
							int gid = cells[j][k] & ~(-1 << headerInfo[2]);
							int lev = cells[j][k] >> headerInfo[2];
							if (gid > 0) {
								short modelIndex = ResourceManager.classTable[0][gid - 1];
								SceneObject object = new SceneObject();
								object.init(k, j, ResourceManager.models[modelIndex], modelIndex, lev);
								// Inserted in order of layer and then sort key, with ties placed
								// after equal entries, so draw order follows insertion for equal
								// depth.
								if (sceneObjects.size() == 0) {
									sceneObjects.addElement(object);
								} else {
									// 按层级二分插入
									int key = object.getSortKey(ResourceManager.mapInfo[0]);
									int layer = object.getLayer();
									int low = 0;
									int high = sceneObjects.size() - 1;
									int mid = (low + high) >> 1;
									int firstKey = ((SceneObject) sceneObjects.elementAt(0)).getSortKey(ResourceManager.mapInfo[0]);
									int firstLayer = ((SceneObject) sceneObjects.elementAt(0)).getLayer();
									int lastKey = ((SceneObject) sceneObjects.elementAt(high)).getSortKey(ResourceManager.mapInfo[0]);
									int lastLayer = ((SceneObject) sceneObjects.elementAt(high)).getLayer();
									if (layer < firstLayer || (layer == firstLayer && key <= firstKey)) {
										sceneObjects.insertElementAt(object, 0);
									} else if (layer > lastLayer || (layer == lastLayer && key >= lastKey)) {
										sceneObjects.insertElementAt(object, high + 1);
									} else {
										while (high - low > 1) {
											int midKey = ((SceneObject) sceneObjects.elementAt(mid)).getSortKey(ResourceManager.mapInfo[0]);
											int midLayer = ((SceneObject) sceneObjects.elementAt(mid)).getLayer();
											if (key == midKey && layer == midLayer) {
												low = mid;
												break;
											} else if (key > midKey && layer == midLayer) {
												low = mid;
											} else if (layer > midLayer) {
												low = mid;
											} else {
												high = mid;
											}
											mid = (low + high) >> 1;
										}
										sceneObjects.insertElementAt(object, low + 1);
									}
								}
							}
						}
					}
				}

				// Spent type-1 layers are removed as header and data pairs from the back, so
				// indexes of pairs still to be checked do not shift.
				for (int i = (ResourceManager.mapLayers.size() - 1) >> 1; i >= 0; i--) {
					byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
					if (headerInfo[1] != 1) {
						continue;
					}
					ResourceManager.mapLayers.removeElementAt(i << 1);
					ResourceManager.mapLayers.removeElementAt(i << 1);
				}
				initFlags &= ~0x0002;
			}

			if ((initFlags & 0x0004) != 0) {
				// A restored save already has its hero, so only a fresh entry places the hero at
				// the start position.
				if ((initFlags & 0x0800) == 0 && ResourceManager.classTable[1].length > 0) {
					short modelIndex = ResourceManager.classTable[1][0];
					hero.init(startX, startY, ResourceManager.models[modelIndex], 0, modelIndex);
					hero.setState(startAction, startDirection, false, true, false);
					hero.setLayer(startLayer);
					hero.onStageStart();
				}

				// The first visit to a map sets every event cell to 1 and flushes pending story,
				// then runs the entry sequence from sub-state 2. A restored save goes straight to
				// the world, and a revisit runs the entry sequence again.
				if (Story.mapStates[mapIndex] == null) {
					Story.mapStates[mapIndex] = new byte[ResourceManager.mapOpHeaders.length + 1];
					for (int i = 0; i < Story.mapStates[mapIndex].length; i++) {
						Story.mapStates[mapIndex][i] = 1;
					}
					Story.flushPending(mapIndex);
					pushConsole((byte) 2);
					initFlags |= 0x2000;
				} else if ((initFlags & 0x0800) != 0) {
					pushConsole((byte) 3);
				} else {
					pushConsole((byte) 2);
					initFlags |= 0x2000;
				}

				// Actors come from type-2 layers unless restoring a save. npcStates marks each
				// trigger cell with 1, or 2 when an actor stands on it.
				if ((initFlags & 0x0800) == 0) {
					Story.npcStates = new byte[ResourceManager.mapOpHeaders.length + 1];
					actors.removeAllElements();
					for (int i = 0; i < ResourceManager.mapLayers.size() >> 1; i++) {
						byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
						if (headerInfo[1] != 2) {
							continue;
						}
						byte[][] cells = (byte[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
						for (int j = 0; j < cells.length; j++) {
							for (int k = 0; k < cells[j].length; k++) {
								int tid = cells[j][k] & ~(-1 << headerInfo[2]);
								int triggerId = objectMap[j][k] & 0xff;
								if (tid > 0) {
									short modelIndex = ResourceManager.classTable[1][tid - 1];
									// The actor class number sits in bits 4 to 9 of the model's
									// cellCount, e.g. 0x2A5 gives 42.
									byte classSn = (byte) (ResourceManager.models[modelIndex].cellCount >> 4 & 0x3f);
									Enemy enemy = new Enemy(classSn);
									enemy.init(k, j, ResourceManager.models[modelIndex], triggerId, modelIndex);
									actors.addElement(enemy);
								}
								if (triggerId > 0) {
									Story.npcStates[triggerId] = 1;
									if (tid > 0) {
										Story.npcStates[triggerId] = 2;
									}
								}
							}
						}
					}
				}

				initFlags &= ~0x0800;

				for (int i = (ResourceManager.mapLayers.size() - 1) >> 1; i >= 0; i--) {
					byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
					if (headerInfo[1] != 2) {
						continue;
					}
					ResourceManager.mapLayers.removeElementAt(i << 1);
					ResourceManager.mapLayers.removeElementAt(i << 1);
				}
				initFlags &= ~0x0004;
			}

			// The camera starts one tile ahead of the hero in the start direction, e.g. facing 1
			// adds one tile width to x.
			if ((initFlags & 0x0008) != 0) {
				short[] tilePos = new short[2];
				ResourceManager.computeTilePos(startX, startY, tilePos);
				TileView.curX = TileView.targetX = tilePos[0] + DIRECTIONS[startDirection][0] * ResourceManager.tileSize[0];
				TileView.curY = TileView.targetY = tilePos[1] + DIRECTIONS[startDirection][1] * ResourceManager.tileSize[1];
				ResourceManager.scrollTo(TileView.targetX, TileView.targetY, false, false);
				if (isEndMode()) {
					TileView.setTargetActor(3, hero);
				} else {
					TileView.setTargetActor(0, hero);
				}
				initFlags &= ~0x0008;
			}

			if ((initFlags & 0x0010) != 0) {
				TileView.buildMapImage(49, 36);
				initFlags &= ~0x0010;
			}

			if ((initFlags & 0x0020) != 0) {
				TileView.setupTiles(mapIndex, ResourceManager.viewport[2], ResourceManager.viewport[3],
						ResourceManager.tileSize[0], ResourceManager.tileSize[1],
						ResourceManager.viewState[8], ResourceManager.viewState[9],
						ResourceManager.viewState[11], ResourceManager.viewState[10]);
				initFlags &= ~0x0020;
			}

			if ((initFlags & 0x0040) != 0) {
				PathFinder.setMap(ResourceManager.viewState[10], ResourceManager.viewState[11], tileData, 10, 14, 10, 4, 15);
				initFlags &= ~0x0040;
			}

			if ((initFlags & 0x0080) != 0) {
				GameMath.buildSineTable();
				initFlags &= ~0x0080;
			}

			if ((initFlags & 0x0200) != 0) {
				hero.resetData();
				initFlags &= ~0x0200;
			}
			if ((initFlags & 0x1000) != 0) {
				queueMapEvents((byte) 0);
				initFlags &= ~0x1000;
			}
			if ((initFlags & 0x2000) != 0) {
				queueMapEvents((byte) 1);
				initFlags &= ~0x2000;
			}
			// Progress is held at 95 while scene objects and the draw list are built, then
			// reported as 100.
			ResourceManager.progress = 95;
			updateSceneObjects();
			buildDrawList();
			// If setup queued story events, story state 9 runs them before play continues.
			if (Story.pending.size() > 0) {
				canvas.setState(9, false, false, true);
			}
			ResourceManager.progress = 100;
		}
		// Phase 2 is reached for any target state, so updateLoading never stalls in phase 1.
		loadStep = 2;
	}

	public static void addKeyArea(long[] area) {
		canvas.addTouchArea(area[0], (int) area[1], (int) area[2], (int) area[3], (int) area[4], (int) area[5]);
	}

	/**
	 * State -1 only resets the scroll. Opening the main menu starts on the second entry, which
	 * opens the load screen, if either save slot has records; settings starts on the last sound
	 * choice.
	 */
	private static void openMenu(byte state) {
		scrollOffset = 0;
		if (state == -1) {
			return;
		}
		menuState = state;
		menuIndex = 0;
		if (state == 3) {
			menuIndex = soundSetting;
		}
		if (state == 0) {
			for (int i = 0; i < 2; i++) {
				if (getRecordCount(i) > 0) {
					menuIndex = 1;
				}
			}
		}
		menuTop = 0;
		if (menuConfig[state][0] == 1 || menuConfig[state][0] == 2) {
			menuTexts = TextUtil.split(ResourceManager.texts[menuConfig[state][1]], '\n');
		}
		// menuRows is the visible row count, 3 for the main and in-game menus and 1 otherwise. The
		// save screens also reset the slot prompt machine.
		switch (state) {
		case 0:
			menuRows = 3;
			return;
		case 2:
		case 9:
			slotIndex = 0;
			loadState = 0;
			loadTimer = 0L;
			return;
		case 4:
			return;
		case 5:
			return;
		case 7:
		case 13:
			canvas.clearKeys();
			return;
		case 8:
			menuRows = 3;
			return;
		default:
			menuRows = 1;
			return;
		}
	}

	/**
	 * Cursor movement for menus that show text lines. Menu type 5 instead steps the dialog queue.
	 */
	private void updateMenuNavigation() {
		if (menuState == -1) {
			return;
		}
		if (menuConfig[menuState][0] == 1) {
			navigateMenu(menuTexts.length, menuRows, 7);
		} else if (menuConfig[menuState][0] == 2) {
			navigateMenu(menuTexts.length, menuRows, 7);
		} else if (menuConfig[menuState][0] == 5) {
			updateDialogs();
		}
	}

	/**
	 * Handles the menu's keys by menuState, then runs cursor navigation. Nothing happens while
	 * menuLocked is set.
	 */
	private void updateMenu() {
		if (menuLocked) {
			return;
		}
		addKeyArea(menuKeys[3]);
		addKeyArea(menuKeys[4]);
		switch (menuState) {
		case 0:
			addKeyArea(menuKeys[0]);
			addKeyArea(menuKeys[1]);
			addKeyArea(menuKeys[2]);
			if (canvas.isKeyPressed(538968320L)) {
				// menuIndex + 1 picks the action. Entry 1 starts a new game: empty story state for
				// every map, a new hero, an unconditional type-0 event, and bit 0x200 so loading
				// resets the game.
				switch (menuIndex + 1) {
				case 1:
					showStatus = false;
					showRage = false;
					showEnergy = false;
					Story.mapStates = new byte[ResourceManager.mapCount][];
					for (int i = 0; i < Story.mapStates.length; i++) {
						Story.mapStates[i] = null;
					}
					Story.globalState = 0;
					Story.pendingEvents.removeAllElements();
					hero = new Player2();
					queueEvent((byte) 0, (byte) 0, (byte) 0, null);
					processEvents();
					initFlags |= 0x0200;
					break;
				case 2:
					openMenu((byte) 2);
					break;
				case 3:
					openMenu((byte) 3);
					break;
				case 4:
					openMenu((byte) 4);
					break;
				case 5:
					openMenu((byte) 5);
					break;
				case 6:
					// Starts the more-games task on its own thread and waits 100 ms before
					// redrawing the menu.
					new Thread(new MoreGamesTask()).start();
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					openMenu((byte) 0);
					break;
				case 7:
					openMenu((byte) 7);
					break;
				default:
					break;
				}
				break;
			}
			// This key runs the more-games screen's loop, then re-enters state 6 with the same
			// resume settings used after pause.
			if (canvas.isKeyPressed(1073741824L)) {
				moreGamesScreen.runLoop();
				paused = false;
				screenShown = true;
				canvas.needsRefresh = true;
				elapsedTime = pausedTime;
				canvas.setState(6, true, true, true);
				repaintFlags |= 0x7f;
			}
			break;
		case 2:
			addKeyArea(listKeys[0]);
			addKeyArea(listKeys[1]);
			// updateSlots returns 5 after a failure, 6 after success and 7 on back. A successful
			// load only sets loadRequested here; the rest happens when play is entered.
			switch (updateSlots(true)) {
			case 5:
				openMenu((byte) 2);
				break;
			case 6:
				loadRequested = true;
				break;
			case 7:
				openMenu((byte) 0);
				break;
			default:
				break;
			}
			break;
		case 3:
			addKeyArea(settingsKeys[0]);
			addKeyArea(settingsKeys[1]);
			addKeyArea(settingsKeys[2]);
			addKeyArea(settingsKeys[3]);
			if (updateSettings()) {
				openMenu((byte) 0);
			}
			break;
		case 4: {
			addKeyArea(listKeys[0]);
			addKeyArea(listKeys[1]);
			// The help text is scrolled by the page size, e.g. a 320-pixel screen with 12-pixel
			// text gives (320 - 100) / 14 = 15 lines, so 30 lines scroll up to 17.
			String[] lines = TextUtil.wrapText(font, ResourceManager.texts[3], Camera.screenWidth - 60, 0, true);
			int pageLine = (Camera.screenHeight - 100) / (fontHeight + 2);
			scrollOffset = (byte) TextUtil.scroll(scrollOffset, lines.length - pageLine + 2, 2);
			if (canvas.isKeyPressed(538968320L)) {
				openMenu((byte) 0);
				break;
			}
			if (canvas.isKeyPressed(1073741824L)) {
				openMenu((byte) 0);
			}
			break;
		}
		case 5:
			addKeyArea(listKeys[0]);
			addKeyArea(listKeys[1]);
			TextUtil.wrapText(font, ResourceManager.texts[3], Camera.screenWidth - 60, 0, true);
			if (canvas.isKeyPressed(538968320L)) {
				openMenu((byte) 0);
				break;
			}
			if (canvas.isKeyPressed(1073741824L)) {
				openMenu((byte) 0);
			}
			break;
		// With sound on, confirm quits and back returns to the menu. With sound off, quitting
		// happens at once, and the code then falls through into the in-game menu case.
		case 7:
			if (soundEnabled) {
				if (canvas.isKeyPressed(1073741824L)) {
					openMenu((byte) 0);
					break;
				}
				if (canvas.isKeyPressed(538968320L)) {
					Camera.midlet.controller.quit();
				}
				break;
			}
			Camera.midlet.controller.quit();
			// fall through
		case 8:
			if (canvas.isKeyPressed(538968320L)) {
				// In the in-game menu, entry 0 opens the save screen (state 9) and entry 4 opens
				// the quit confirmation (state 13). Back pops to the sub-state below.
				switch (menuIndex + 8 + 1) {
				case 9:
					openMenu((byte) 9);
					break;
				case 13:
					openMenu((byte) 13);
					break;
				default:
					break;
				}
			} else if (canvas.isKeyPressed(1073741824L)) {
				popConsole();
			}
			break;
		case 9:
			// Both success and failure of a save reopen the save screen, and back returns to the
			// in-game menu.
			switch (updateSlots(false)) {
			case 5:
				openMenu((byte) 9);
				break;
			case 6:
				openMenu((byte) 9);
				break;
			case 7:
				openMenu((byte) 8);
				break;
			default:
				break;
			}
			break;
		case 13:
			if (canvas.isKeyPressed(538968320L)) {
				canvas.setState(6, false, false, false);
				break;
			}
			if (canvas.isKeyPressed(1073741824L)) {
				openMenu((byte) 8);
			}
			break;
		default:
			break;
		}
		updateMenuNavigation();
	}

	/**
	 * Draws by menuState. The main menu adds a small animated image in the bottom-right corner,
	 * and the save screens list both slots.
	 */
	private void drawMainMenu(Graphics g) {
		switch (menuState) {
		case 0: {
			drawMenuBackground(g, Camera.screenWidth >> 1, Camera.screenHeight >> 1);
			int adWidth = 48;
			int adHeight = 48;
			int adX = Camera.screenWidth - adWidth - 8;
			int adY = Camera.screenHeight - adHeight - 8;
			// The image is loaded once and kept. If loading fails, the finally block still draws
			// nothing, because adImage stays null.
			try {
				if (adImage == null) {
					adImage = Image.createImage("/recommand.png");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (adImage != null) {
					// The clip shows one 48-pixel frame. With adFrame 1 the image moves 48 pixels
					// left, showing pixels 48 to 95.
					g.setClip(adX, adY, adWidth, adHeight);
					g.drawImage(adImage, adX - adFrame * adWidth, adY, 20);
					adFrame = (adFrame + 1) % 2;
					g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
				}
			}
			return;
		}
		case 1:
			return;
		case 2:
		case 9: {
			g.setColor(0);
			g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
			ResourceManager.uiSprites[26].paintPart(g, 0, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
			// Two 165 × 80 slot boxes, 110 pixels apart and centred vertically.
			int boxX = Camera.screenWidth - 165 >> 1;
			int boxY = Camera.screenHeight - 160 - 30 >> 1;
			for (int slot = 0; slot < 2; slot++) {
				g.setColor(4237567);
				g.drawRect(boxX, boxY + slot * 110, 165, 80);
				if (getRecordCount(slot) > 0) {
					g.drawString(TextUtil.getLine(ResourceManager.texts[4], slot + 3), 40 + (Camera.screenWidth << 1) / 6, boxY + slot * 110 + 5, 17);
					int stringWidth = font.stringWidth(TextUtil.getLine(ResourceManager.texts[4], 5));
					g.drawString(TextUtil.getLine(ResourceManager.texts[4], 5), boxX + 5, boxY + slot * 110 + 5 + fontHeight, 20);
					// Slot data comes from the five bytes per slot written by saveDate: level,
					// month, day, hour and minute. Slot 1 uses indexes 5 to 9.
					g.drawString(String.valueOf(Camera.saveDates[slot * 5]) + "  " + "\u7ea7",
							boxX + 5 + stringWidth + 50, boxY + slot * 110 + 5 + fontHeight, 20);
					g.drawString(String.valueOf(Camera.saveDates[1 + slot * 5]) + " " + "\u6708" + " "
							+ Camera.saveDates[2 + slot * 5] + " " + "\u65e5" + " " + Camera.saveDates[3 + slot * 5]
							+ " " + ":" + " " + Camera.saveDates[4 + slot * 5],
							boxX + 5, boxY + slot * 110 + 5 + (fontHeight << 1), 20);
					ResourceManager.uiSprites[26].paintPart(g, 0, boxX + 5 + (Camera.screenWidth << 1) / 3 - 25, boxY + slot * 110 + 5 + 50, 13, 0, 0, Camera.screenWidth, Camera.screenHeight);
				} else {
					g.drawString(TextUtil.getLine(ResourceManager.texts[4], 2), Camera.screenWidth / 2, boxY + slot * 110 + 5 + 15, 17);
					ResourceManager.uiSprites[26].paintPart(g, 0, boxX - 20 + 160, boxY + slot * 110 + 5 + 50, 13, 1, 0, Camera.screenWidth, Camera.screenHeight);
				}
			}
			TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
			// The cursor sprite sits right of the selected slot's box.
			ResourceManager.uiSprites[26].paintPart(g, 0, boxX + 5 + 160 + 5, boxY + slotIndex * 110, 13, 2, 0, Camera.screenWidth, Camera.screenHeight);
			if (loadMessage != null) {
				g.setColor(13948116);
				g.drawString(loadMessage, Camera.screenWidth >> 1, boxY + 220 - 20, 17);
			}
			return;
		}
		case 3:
			drawSettings(g);
			return;
		case 4:
			drawHelpScreen(g);
			return;
		case 5:
			drawAboutScreen(g);
			break;
		case 7:
			if (soundEnabled) {
				GameUtil.clearScreen(g, 0);
				TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
				g.setColor(16777215);
				g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", (Camera.screenWidth >> 1) - 46,
						(Camera.screenHeight >> 1) - 4, 20);
			}
			return;
		case 8:
			drawMenuBackground(g, -1, (Camera.screenHeight >> 1) - menuRows * fontHeight);
			return;
		case 13:
			return;
		default:
			break;
		}
	}

	private static void drawMenuBackground(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.uiSprites[0].drawFrame(g, x, y, menuIndex, -1, 20);
	}

	/**
	 * The bar's x is screenWidth × progress / 100, e.g. 228 on a 240-pixel screen at 95 percent. A
	 * negative progress shows a plain black screen.
	 */
	private static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		if (ResourceManager.progress < 0) {
			return;
		}
		if (ResourceManager.uiSprites[34] != null && ResourceManager.uiSprites[33] != null) {
			ResourceManager.uiSprites[34].paintPart(g, 0, Camera.screenWidth / 2, Camera.screenHeight / 2,
					frameCounter % ResourceManager.uiSprites[34].cells[0].length, -1, 20, Camera.screenWidth, Camera.screenHeight);
			ResourceManager.uiSprites[33].paintPart(g, 0, Camera.screenWidth * ResourceManager.progress / 100, Camera.screenHeight / 2,
					frameCounter % ResourceManager.uiSprites[33].cells[0].length, -1, 20, Camera.screenWidth, Camera.screenHeight);
		}
		if (tipIndex != -1) {
			g.setColor(16777215);
			String[] lines = TextUtil.wrapText(font, TextUtil.getLine(ResourceManager.texts[9], tipIndex % 22), Camera.screenWidth - 20, 0, true);
			int i = 0;
			// Wrapped tip lines are drawn upward from a third of the screen height, last line
			// lowest.
			for (int l = lines.length - 1; l >= 0; l--) {
				i++;
				g.drawString(lines[l], Camera.screenWidth / 2, Camera.screenHeight / 3 - i * (fontHeight + 2), 17);
			}
		}
		if (loadTipIndex != -1) {
			ResourceManager.uiSprites[26].paintPart(g, 0, Camera.screenWidth / 2, Camera.screenHeight / 3 + 18, 25, -1, 20, Camera.screenWidth, Camera.screenHeight);
			ImageSwirl.drawShadowedText(TextUtil.getLine(ResourceManager.texts[10], loadTipIndex), Camera.screenWidth / 2, Camera.screenHeight / 3 + 10,
					g, 0, 3, 17, true, -1);
		}
		g.setColor(16777215);
		g.drawString(ResourceManager.progress + "%", Camera.screenWidth - 5, Camera.screenHeight - 8, 40);
	}

	/**
	 * Moves menuIndex with wrap-around. Outside the settings screen, with sound off, index 5 is
	 * skipped both ways, e.g. moving down from 4 in a 7-entry menu lands on 6.
	 */
	private static void navigateMenu(int count, int rows, int key) {
		if (!canvas.isKeyPressed(Camera.KEY_UP) && !canvas.isKeyPressed(Camera.KEY_LEFT)) {
			if (canvas.isKeyPressed(Camera.KEY_DOWN) || canvas.isKeyPressed(Camera.KEY_RIGHT)) {
				if (menuIndex + 1 < count) {
					if (canvas.getState() != 4 && menuState != 3) {
						if (soundEnabled) {
							menuIndex++;
						} else if (++menuIndex == 5) {
							menuIndex++;
						}
					} else {
						menuIndex++;
					}
				} else {
					menuIndex = 0;
					menuTop = 0;
				}
				// Keeps the cursor visible, e.g. with 3 rows, moving to index 5 sets menuTop to 3.
				if (menuIndex > menuTop + rows - 1) {
					menuTop = (byte) (menuIndex - rows + 1);
				}
			}
		} else {
			if (menuIndex > 0) {
				if (canvas.getState() != 4 && menuState != 3) {
					if (soundEnabled) {
						menuIndex--;
					} else if (--menuIndex == 5) {
						menuIndex--;
					}
				} else {
					menuIndex--;
				}
			} else {
				// Wrapping up from the top jumps to the last entry and scrolls so the last rows
				// fill the view.
				menuIndex = (short) (count - 1);
				menuTop = (short) (count - rows);
			}
			if (menuIndex < menuTop && --menuTop < 0) {
				menuTop = 0;
				return;
			}
		}
	}

	/**
	 * The volume is reapplied only when playing a player other than sound slot 0 or when the
	 * volume changed, which avoids a setVolume on every call.
	 */
	public static void playMusic(byte type, Player player, int loopCount, boolean replayFromStart, int priority) {
		if (player != Camera.getPlayer(0) || volume != currentVolume) {
			ResourceManager.setVolume(player, volume);
			currentVolume = volume;
		}
		Camera.playSound(player, loopCount, replayFromStart, 0);
	}

	/**
	 * Confirm stores the choice and sets the volume: index 0 turns sound off (and still sets
	 * volume 90), 1 gives 90, 2 gives 60 and 3 gives 10. Any other index re-enables sound. Back
	 * also returns true but keeps the old settings.
	 */
	private static boolean updateSettings() {
		if (canvas.isKeyPressed(538968320L)) {
			soundSetting = menuIndex;
			switch (menuIndex) {
			case 0:
				Camera.setSoundEnabled(false);
				// fall through
			case 1:
				volume = 90;
				break;
			case 2:
				volume = 60;
				break;
			case 3:
				volume = 10;
				break;
			default:
				break;
			}
			if (menuIndex != 0) {
				ResourceManager.setVolume(Camera.getPlayer(0), volume);
				Camera.setSoundEnabled(true);
			}
			return true;
		}
		if (canvas.isKeyPressed(1073741824L)) {
			return true;
		}
		return false;
	}

	private static void drawSettings(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.uiSprites[12].drawFrame(g, Camera.screenWidth >> 1, Camera.screenHeight >> 1, frameCounter, -1, 20);
		int left = (Camera.screenWidth >> 1) - (font.stringWidth(menuTexts[menuIndex]) >> 1) - 10;
		int top = Camera.screenHeight >> 1;
		int width = font.stringWidth(menuTexts[menuIndex]) + 20;
		// Arrows bounce by 1 to 3 pixels, e.g. frame 10 gives 10 / 2 % 3 + 1 = 3.
		int bounce = frameCounter / 2 % 3 + 1;
		ResourceManager.uiSprites[35].paintPart(g, 0, left + bounce, top, 4, 0, 20, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.uiSprites[35].paintPart(g, 0, left + width - bounce, top, 4, 1, 20, Camera.screenWidth, Camera.screenHeight);
		g.setColor(16777215);
		g.drawString(menuTexts[menuIndex], Camera.screenWidth >> 1, (Camera.screenHeight >> 1) - (fontHeight >> 1), 17);
		g.drawString("\u5173\u95ed\u58f0\u97f3\u4f7f\u6e38\u620f\u66f4\u6d41\u7545", Camera.screenWidth >> 1,
				(Camera.screenHeight >> 1) + 4 * (fontHeight >> 1), 17);
		TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
	}

	/**
	 * Pushing 3 returns the stack to one entry above the base, so the world sub-state never sits
	 * on top of stale entries.
	 */
	protected static void pushConsole(byte state) {
		if (state == 3) {
			consoleDepth = 0;
		}
		consoleDepth++;
		consoleStack[consoleDepth] = state;
		consoleState = consoleStack[consoleDepth];
	}

	/**
	 * The caller must ensure a push came first. Popping from depth 1 exposes slot 0.
	 */
	protected static void popConsole() {
		consoleDepth--;
		consoleState = consoleStack[consoleDepth];
	}

	/**
	 * One world frame: record touch gestures, update projectiles, the hero and actors, move the
	 * camera, refresh scene objects, check mission progress, and cap fury at 200.
	 */
	public static void processFrame() {
		if (!hero.locked) {
			// 判断轻击
			if (hero.canAct) {
				// idleFrames counts ticks with no pointer contact, and a hold resets it.
				if (!canvas.isPointerActive()) {
					idleFrames++;
				} else {
					idleFrames = 0;
				}
				if (canvas.isKeyHeld(2097408L)) {
					holdFrames++;
					idleFrames = 0;
				}
			}
			if (canvas.isKeyReleased(2097408L)) {
				holdFrames = 0;
			}
			if (hero.canAct) {
				if (canvas.isKeyReleased(2097408L)) {
					// After a hold, the first release only arms tapState, and the second release
					// records the tap, so lifting a held finger once does not count as a tap.
					if (comboLastIs(2)) {
						if (1 != tapState) {
							tapState = 1;
						} else {
							tapState = 0;
							addGesture(1);
						}
					} else {
						addGesture(1);
					}
				}
				// Ten idle ticks add a 0 gesture, which marks a pause between gestures.
				if (!canvas.isPointerActive() && idleFrames >= 10) {
					tapState = 0;
					idleFrames = 0;
					addGesture(0);
				}
			}
			// Six held ticks add a 2 gesture and restart the count, so a long hold adds one 2
			// every six ticks.
			if (canvas.isKeyHeld(2097408L) && holdFrames >= 6) {
				tapState = 0;
				holdFrames = 0;
				addGesture(2);
			}
			// When 8 gestures are stored, the oldest is dropped and the others shift left, leaving
			// room for the next one.
			if (gestureCount >= 8) {
				gestureCount = 7;
				System.arraycopy(gestures, 1, gestures, 0, gestureCount);
			}
		}

		for (int i = 0; i < projectiles.size(); i++) {
			// Sprites with state[10] equal to -1 sit free in the pool and are skipped.
			if (((ActorSprite) projectiles.elementAt(i)).state[10] != -1) {
				((ActorSprite) projectiles.elementAt(i)).update();
			}
		}

		hero.update();
		for (int i = 0; i < actors.size(); i++) {
			Enemy actor = (Enemy) actors.elementAt(i);
			// Inactive actors are frozen, except on map 46, where every actor updates.
			if (actor.active || 46 == ResourceManager.mapId) {
				actor.update();
			}
		}

		TileView.updateCamera();

		updateSceneObjects();

		// 任务完成情况判断
		missionLoop:
		for (int i = 0; i < 37; i++) {
			byte[] status = (byte[]) missions.elementAt(0);
			if (1 == status[i]) {
				switch (((byte[]) missions.elementAt(5))[i]) {
				case 0:
					for (int j = 0; j < hero.consumables.size(); j++) {
						Item item = (Item) hero.consumables.elementAt(j);
						// Collect rule: a carried item of kind 6 whose id matches column 6, with a
						// count of at least column 7, finishes the mission and runs column 14's
						// activations.
						if (item.header[1] == 6) {
							int[] count = (int[]) hero.consumableCounts.elementAt(j);
							if (((short[]) missions.elementAt(6))[i] == item.header[0]
									&& ((short[]) missions.elementAt(7))[i] <= count[0]) {
								new StringBuffer("&4[").append(((String[]) missions.elementAt(1))[i])
										.append("]\u4efb\u52a1\u5b8c\u6210\uff01").toString();
								status[i] = 2;
								activateMissions(((String[]) missions.elementAt(14))[i]);
							}
						}
					}
					break;
				case 2:
				case 3:
					// Timed rules: once the mission's timer reaches column 7, it finishes. Column
					// 15 is a backslash-separated pair whose second part names the npc to trigger
					// with event 13, and "0" there ends the whole mission scan for this frame.
					if (missionTimers[i] >= ((short[]) missions.elementAt(7))[i]) {
						missionTimers[i] = 0;
						if (((byte[]) missions.elementAt(5))[i] == 3) {
							new StringBuffer("&4[").append(((String[]) missions.elementAt(1))[i])
									.append("]\u4efb\u52a1\u5b8c\u6210\uff01").toString();
						}
						status[i] = 2;
						// 激活后续任务
						String nextMission = ((String[]) missions.elementAt(15))[i];
						if (!nextMission.equals("0")) {
							queueEvent((byte) 2, (byte) Integer.parseInt(TextUtil.split(nextMission, '\\')[1]), (byte) 13, null);
							activateMissions(((String[]) missions.elementAt(14))[i]);
							break;
						}
						break missionLoop;
					}
					break;
				case 5:
					// Rule 5 counts frames against column 8 × 1000 / 50, e.g. 30 gives 600 frames.
					// It then fires trigger 14 on the npc in column 10 and sets status 4.
					if (missionTimers[i]++ > ((short[]) missions.elementAt(8))[i] * 1000 / 50) {
						queueEvent((byte) 2, (byte) ((short[]) missions.elementAt(10))[i], (byte) 14, null);
						processEvents();
						missionTimers[i] = 0;
						status[i] = 4;
						activateMissions(((String[]) missions.elementAt(14))[i]);
					}
					break;
				default:
					break;
				}
			} else if (status[i] == 0 && ResourceManager.mapId == missionScenes[i]) {
				// Column 16 has the form map\npc\value. An active actor whose npc matches and
				// whose story cell equals the value is marked for the mission, provided column 3
				// is at most the hero's level and the column 18 and 19 checks pass.
				String split = ((String[]) missions.elementAt(16))[i];
				if (split.equals("0")) {
					continue;
				}
				String[] val = TextUtil.split(split, '\\');
				for (int j = 0; j < 37; j++) {
					if (((byte[]) missions.elementAt(19))[i] == j && missionMaps[j] == ((byte[]) missions.elementAt(18))[i]
							&& ((byte[]) missions.elementAt(3))[i] <= hero.level) {
						for (int k = 0; k < actors.size(); k++) {
							Enemy actor = (Enemy) actors.elementAt(k);
							if (actor.active && actor.state[8] == Integer.parseInt(val[1])
									&& Story.cellValue(-1, Integer.parseInt(val[1]), 0, false) == Integer.parseInt(val[2])) {
								actor.missionState = status[i];
								actor.missionFlag = 1;
								actor.missionMark = 2;
							}
						}
					}
				}
			}

			if (1 == status[i] || 2 == status[i]) {
				// Column 17 has the form map\npc. On that map, every active actor with that npc
				// number gets the mission's status and markers.
				String split = ((String[]) missions.elementAt(17))[i];
				if (!split.equals("0")) {
					String[] val = TextUtil.split(split, '\\');
					if (ResourceManager.mapId == Integer.parseInt(val[0])) {
						for (int j = 0; j < actors.size(); j++) {
							Enemy actor = (Enemy) actors.elementAt(j);
							if (actor.active && actor.state[8] == Integer.parseInt(val[1])) {
								actor.missionState = status[i];
								actor.missionFlag = 1;
								actor.missionMark = 2;
							}
						}
					}
				}
			}
		}

		if (hero.fury > 200) {
			hero.fury = 200;
		}
	}

	/**
	 * Scene objects that updateSceneObjects activated are appended in their order. Then the hero,
	 * actors, projectiles and cursor items are inserted by depth, and visibleActors collects those
	 * passing the visibility test.
	 */
	private static void buildDrawList() {
		drawList.removeAllElements();
		visibleActors.removeAllElements();

		for (int i = 0; i < activeObjects.size(); i++) {
			SceneObject object = (SceneObject) activeObjects.elementAt(i);
			drawList.addElement(new Byte((byte) 1));
			drawList.addElement(object);
		}

		if (addToDrawList(hero, (byte) 2)) {
			visibleActors.addElement(hero);
		}

		for (int i = actors.size() - 1; i >= 0; i--) {
			Enemy actor = (Enemy) actors.elementAt(i);
			if (addToDrawList(actor, (byte) 2)) {
				visibleActors.addElement(actor);
			}
		}

		for (int i = projectiles.size() - 1; i >= 0; i--) {
			addToDrawList(projectiles.elementAt(i), (byte) 5);
		}

		for (int i = cursorItems.size() - 1; i >= 0; i--) {
			addToDrawList(cursorItems.elementAt(i), (byte) 6);
		}
	}

	/**
	 * Clears the active list, then updates only the objects whose collision check passes; those
	 * updates can refill activeObjects.
	 */
	private static void updateSceneObjects() {
		activeObjects.removeAllElements();
		for (int i = 0; i < sceneObjects.size(); i++) {
			SceneObject object = (SceneObject) sceneObjects.elementAt(i);
			if (object.checkCollision()) {
				object.update();
			}
		}
	}

	/**
	 * Only records the destination and starts the fade and slide. The warp itself happens through
	 * exitState and enterState when the canvas switches to state 7.
	 */
	protected static void changeMap(int mapNo, int x, int y, int action, int direction, int layer) {
		mapIndex = (byte) mapNo;
		startX = (short) x;
		startY = (short) y;
		startAction = (byte) action;
		startDirection = (byte) direction;
		startLayer = (byte) layer;
		cursorItems.removeAllElements();
		tipIndex++;
		canvas.setState(7, false, false, false);
		TileView.startFade(true, 0, 0);
		TileView.startSlide(true, 0, 4, 3, 4);
	}

	/**
	 * mapLayers alternates header and data arrays. header[1] is the layer type and header[0] the
	 * cell width (0 byte, 1 short, 2 int). Type 4 has already been flattened into a 1D byte array.
	 * Returns null when nothing matches.
	 */
	private static Object getMapLayer(int type) {
		if (ResourceManager.mapLayers != null && ResourceManager.mapLayers.size() > 0) {
			for (int i = 0; i < ResourceManager.mapLayers.size() >> 1; i++) {
				byte[] headerInfo = (byte[]) ResourceManager.mapLayers.elementAt(i << 1);
				if (headerInfo[1] == type) {
					if (type == 4) {
						return (byte[]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
					}
					switch (headerInfo[0]) {
					case 0:
						return (byte[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
					case 1:
						return (short[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
					case 2:
						return (int[][]) ResourceManager.mapLayers.elementAt((i << 1) + 1);
					default:
						break;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns false without inserting when the object is not shown. Scene objects need touching
	 * and a live state[7], actors use their hit test against the viewport, pooled sprites must be
	 * active, and cursor items always show.
	 */
	private static boolean addToDrawList(Object object, byte kind) {
		boolean shown;
		if (kind == 1) {
			SceneObject scene = (SceneObject) object;
			shown = scene.touching && scene.state[7] != -1;
		} else if (kind == 2) {
			Enemy actor = (Enemy) object;
			shown = actor.checkHitPlayer(ResourceManager.viewport);
		} else if (kind == 5) {
			ActorSprite sprite = (ActorSprite) object;
			shown = sprite.active && sprite.state[7] != -1;
		} else {
			shown = true;
		}
		if (!shown) {
			return false;
		}

		if (drawList.size() == 0) {
			drawList.addElement(new Byte(kind));
			drawList.addElement(object);
		} else {
			int key = getSortKey(object, kind);
			int layer = getSortLayer(object, kind);
			// 二分法插入
			int left = 0;
			int right = (drawList.size() >> 1) - 1;
			int middle = (left + right) >> 1;
			int leftKey = getSortKey(drawList.elementAt(1), ((Byte) drawList.elementAt(0)).byteValue());
			int leftLayer = getSortLayer(drawList.elementAt(1), ((Byte) drawList.elementAt(0)).byteValue());
			int rightKey = getSortKey(drawList.elementAt((right << 1) + 1), ((Byte) drawList.elementAt(right << 1)).byteValue());
			int rightLayer = getSortLayer(drawList.elementAt((right << 1) + 1), ((Byte) drawList.elementAt(right << 1)).byteValue());

			if (layer < leftLayer || (layer == leftLayer && key <= leftKey)) {
				drawList.insertElementAt(new Byte(kind), 0);
				drawList.insertElementAt(object, 1);
			} else if (layer > rightLayer || (layer == rightLayer && key >= rightKey)) {
				drawList.insertElementAt(new Byte(kind), (right << 1) + 2);
				drawList.insertElementAt(object, (right << 1) + 3);
			} else {
				while (right - left > 1) {
					int midKey = getSortKey(drawList.elementAt((middle << 1) + 1), ((Byte) drawList.elementAt(middle << 1)).byteValue());
					int midLayer = getSortLayer(drawList.elementAt((middle << 1) + 1), ((Byte) drawList.elementAt(middle << 1)).byteValue());
					if (key == midKey && layer == midLayer) {
						left = middle;
						break;
					}
					if (!(key > midKey && layer == midLayer)) {
						if (layer > midLayer) {
							left = middle;
						} else {
							right = middle;
						}
					} else {
						left = middle;
					}
					middle = (left + right) >> 1;
				}
				drawList.insertElementAt(new Byte(kind), (left << 1) + 2);
				drawList.insertElementAt(object, (left << 1) + 3);
				return true;
			}
		}
		return true;
	}

	/** 排序依据的第一个参数 */
	private static int getSortKey(Object object, byte kind) {
		int result = 0;
		if (kind == 1) {
			result = ((SceneObject) object).getSortKey(ResourceManager.mapInfo[0]);
		} else if (kind == 2) {
			result = ((Enemy) object).getSortKey(ResourceManager.mapInfo[0]);
		} else if (kind == 5) {
			result = ((ActorSprite) object).getSortKey(ResourceManager.mapInfo[0]);
		} else if (kind == 6) {
			// Cursor items are short arrays whose sort key is element 3.
			result = ((short[]) object)[3];
		}
		return result;
	}

	/** 排序依据的第二个参数 */
	private static int getSortLayer(Object object, byte kind) {
		int result = 0;
		if (kind == 1) {
			result = ((SceneObject) object).getLayer();
		} else if (kind == 2) {
			result = ((Enemy) object).getLayer();
		} else if (kind == 5) {
			result = ((ActorSprite) object).getLayer();
		} else if (kind == 6) {
			// Cursor items keep their layer in element 6.
			result = ((short[]) object)[6];
		}
		return result;
	}

	/**
	 * Pending story gets two entries per event, a byte[3] of type, npc and trigger followed by the
	 * actor, which may be null. Types 1 and 2 are queued only if the npc's mask has the trigger
	 * bit, its state is not 15, and one of its op headers matches.
	 */
	protected static boolean queueEvent(byte type, byte npcNo, byte trigger, Enemy actor) {
		if (type != 1 && type != 2) {
			byte[] event = new byte[3];
			event[0] = type;
			event[1] = npcNo;
			event[2] = trigger;
			Story.pending.addElement(event);
			Story.pending.addElement(actor);
			return true;
		}
		if ((ResourceManager.triggerMasks[npcNo] >> trigger & 1) != 1) {
			return false;
		}
		byte npcState = Story.cellValue(-1, npcNo, 0, false);
		if (npcState != 15) {
			for (int i = 0; i < ResourceManager.mapOpHeaders[npcNo].length; i++) {
				// Each op header keeps its trigger in bits 12 to 15 and its required npc state in
				// bits 8 to 11, with 0 meaning any, e.g. 0xD300 means trigger 13 when the state is
				// 3.
				int requiredState = ResourceManager.mapOpHeaders[npcNo][i] >> 8 & 0xf;
				if ((ResourceManager.mapOpHeaders[npcNo][i] >> 12 & 0xf) == trigger
						&& (requiredState == npcState || requiredState == 0)) {
					byte[] event = new byte[3];
					event[0] = type;
					event[1] = npcNo;
					event[2] = trigger;
					Story.pending.addElement(event);
					Story.pending.addElement(actor);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Npc cells without an actor (npcStates 1) and actors carrying an npc number in state[8] both
	 * get the trigger.
	 */
	private static void queueMapEvents(byte trigger) {
		for (int i = 1; i < ResourceManager.mapOpHeaders.length; i++) {
			if (Story.npcStates[i] == 1) {
				queueEvent((byte) 2, (byte) i, trigger, null);
			}
		}
		for (int i = actors.size() - 1; i >= 0; i--) {
			Enemy actor = (Enemy) actors.elementAt(i);
			if (actor.state[8] > 0) {
				queueEvent((byte) 2, (byte) actor.state[8], trigger, actor);
			}
		}
	}

	/**
	 * During play, queued events run through sub-state 4, pushed once; otherwise the canvas
	 * switches to story state 9. Nothing happens with an empty queue.
	 */
	protected static void processEvents() {
		if (Story.pending.size() > 0) {
			if (canvas.getState() == 7) {
				if (consoleState != 4) {
					pushConsole((byte) 4);
					return;
				}
			} else {
				canvas.setState(9, false, false, false);
			}
		}
	}

	/**
	 * Turns a step in a direction into a map offset through the matrix in mapInfo 6 to 9, scaled
	 * by mapInfo[11], e.g. an identity-like matrix turns 5 steps in direction 1 into (x + 5, y).
	 * The result is written into the shared viewState[0] and [1] and that array is returned, so
	 * the caller must read it before the next call.
	 */
	protected static short[] findStep(int x, int y, int distance, int direction) {
		int dx = distance * DIRECTIONS[direction][0];
		int dy = distance * DIRECTIONS[direction][1];
		int px = dx * ResourceManager.mapInfo[6] / ResourceManager.mapInfo[11]
				+ dy * ResourceManager.mapInfo[9] / ResourceManager.mapInfo[11];
		int py = dy * ResourceManager.mapInfo[8] / ResourceManager.mapInfo[11]
				+ -dx * ResourceManager.mapInfo[7] / ResourceManager.mapInfo[11];
		ResourceManager.viewState[0] = (short) (x + px);
		ResourceManager.viewState[1] = (short) (y + py);
		return ResourceManager.viewState;
	}

	/**
	 * The high nibble of the flattened collision byte, at row × map width + col.
	 */
	protected static byte getTileType(int col, int row) {
		int index = row * ResourceManager.viewState[10] + col;
		return (byte) (tileData[index] >> 4 & 0xF);
	}

	/**
	 * Result bits: 1 alone means out of the map, 2 means blocked, the low bits carry tile types,
	 * and bits 8 and up carry a trigger number. A 2 × 2 tile block around the box centre is
	 * tested, and the actor is pushed back along its step axis on the first hit.
	 */
	protected static int evalMove(short[] bounds, Enemy actor, int stepCode, int optionCode) {
		int result = 0;
		int halfW = bounds[2] - bounds[0] >> 1;
		int halfH = bounds[3] - bounds[1] >> 1;
		int centerX = bounds[0] + halfW;
		int centerY = bounds[1] + halfH;

		// 越界检测
		if (bounds[0] < 0
				|| bounds[1] < 0
				|| bounds[2] >= ResourceManager.viewState[10] * ResourceManager.tileSize[0]
				|| bounds[3] >= ResourceManager.viewState[11] * ResourceManager.tileSize[1]) {
			return 1;
		}
		int tileX = centerX / ResourceManager.tileSize[0];
		int tileY = centerY / ResourceManager.tileSize[1];

		byte halfTileW = (byte) (ResourceManager.tileSize[0] >> 1);
		byte halfTileH = (byte) (ResourceManager.tileSize[1] >> 1);

		int dx = centerX - (tileX * ResourceManager.tileSize[0] + halfTileW);
		int dy = centerY - (tileY * ResourceManager.tileSize[1] + halfTileH);

		int colStart = -1;
		int rowStart = -1;
		int cellX = (tileX - 1) * ResourceManager.tileSize[0];
		int cellY = (tileY - 1) * ResourceManager.tileSize[1];
		// Chooses the 2 × 2 block on the side the centre leans to. With 16-pixel tiles and centre
		// (40, 20), tile (2, 1) has centre (40, 24), so dx = 0 and dy = -4, and columns 1 to 2
		// with rows 0 to 1 are tested.
		if (dx > 0) {
			colStart++;
			cellX += ResourceManager.tileSize[0];
		}
		if (dy > 0) {
			rowStart++;
			cellY += ResourceManager.tileSize[1];
		}
		// 检查周围的 2x2 个图块
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				int col = tileX + colStart + j;
				int row = tileY + rowStart + i;
				if (col < 0
						|| col >= ResourceManager.viewState[10]
						|| row < 0
						|| row >= ResourceManager.viewState[11]) {
					continue;
				}
				short[] tileBox = new short[4];
				tileBox[0] = (short) (cellX + j * ResourceManager.tileSize[0]);
				tileBox[1] = (short) cellY;
				tileBox[2] = (short) (tileBox[0] + ResourceManager.tileSize[0]);
				tileBox[3] = (short) (tileBox[1] + ResourceManager.tileSize[1]);
				if (GameMath.intersects(bounds, tileBox)) {
					int object = objectMap[row][col] & 0xff;
					// Touching a live trigger cell whose mask has bit 4, 5 or 7 puts its number in
					// bits 8 and up, replacing any earlier number.
					if (object > 0 && Story.npcStates[object] == 1
							&& ((ResourceManager.triggerMasks[object] >> 4 & 1) == 1
							|| (ResourceManager.triggerMasks[object] >> 5 & 1) == 1
							|| (ResourceManager.triggerMasks[object] >> 7 & 1) == 1)) {
						result &= 0xff;
						result |= object << 8;
					}

					byte tileType = getTileType(col, row);
					// optionCode changes which tile types block: with 2, type 2 counts as 4; with
					// 4, types 2 and 5 count as 4 and all others clear.
					switch (optionCode) {
					case 0:
						if (tileType == 4) {
							tileType = 4;
						}
						break;
					case 2:
						if (tileType == 2 || tileType == 4) {
							tileType = 4;
						}
						break;
					case 4:
						if (tileType == 2 || tileType == 5) {
							tileType = 4;
						} else {
							tileType = 0;
						}
						break;
					default:
						break;
					}
					// Types of 8 and above are not added to the result. Their low three bits give
					// a push direction instead.
					if (tileType != 0 && (tileType >> 3) == 0) {
						result |= tileType;
					}

					int cornerBits = tileData[row * ResourceManager.viewState[10] + col] & 0xf;
					// A fully solid tile pushes the actor back by the overlap, e.g. stepping down
					// with bottom 35 into a tile top of 32 subtracts 3 from pos[4].
					if (cornerBits == 15) {
						switch (stepCode) {
						case 0:
							actor.pos[4] -= (short) (bounds[3] - tileBox[1]);
							break;
						case 1:
							actor.pos[3] -= (short) (bounds[2] - tileBox[0]);
							break;
						case 2:
							actor.pos[4] -= (short) (bounds[1] - tileBox[3]);
							break;
						case 3:
							actor.pos[3] -= (short) (bounds[0] - tileBox[2]);
							break;
						default:
							break;
						}
						if (actor.state[2] == 1 && (tileType >> 3) != 0) {
							setPushDirection(stepCode, tileType & 0x7);
						}
						return result | 0x2;
					} else if (cornerBits != 0) {
						// 四个角块分别检测
						for (int corner = 0; corner < 4; corner++) {
							// Corner blocks are tested in an order rotated by the step direction.
							// Bits 2 and 3 swap so that the bit order matches tileOffsets, and
							// each block is half a tile on each side.
							int bit = (corner + DIRECTION_ORDER[stepCode]) % 4;
							if (bit == 2) {
								bit = 3;
							} else if (bit == 3) {
								bit = 2;
							}
							if (((cornerBits >> bit) & 0x1) == 0) {
								continue;
							}
							short[] cornerBox = new short[4];
							cornerBox[0] = (short) (cellX + j * ResourceManager.tileSize[0] + ResourceManager.tileOffsets[bit][0]);
							cornerBox[1] = (short) (cellY + ResourceManager.tileOffsets[bit][1]);
							cornerBox[2] = (short) (cornerBox[0] + halfTileW);
							cornerBox[3] = (short) (cornerBox[1] + halfTileH);
							if (GameMath.intersects(bounds, cornerBox)) {
								switch (stepCode) {
								case 0:
									actor.pos[4] -= (short) (bounds[3] - cornerBox[1]);
									break;
								case 1:
									actor.pos[3] -= (short) (bounds[2] - cornerBox[0]);
									break;
								case 2:
									actor.pos[4] -= (short) (bounds[1] - cornerBox[3]);
									break;
								case 3:
									actor.pos[3] -= (short) (bounds[0] - cornerBox[2]);
									break;
								default:
									break;
								}
								if (actor.state[2] == 1 && (tileType >> 3) != 0) {
									setPushDirection(stepCode, tileType & 0x7);
								}
								return result | 0x2;
							}
						}
					}
				}
			}
			// Moves down one tile row for the second pass of the 2 × 2 scan.
			cellY += ResourceManager.tileSize[1];
		}

		return result;
	}

	/**
	 * Vertical steps add column 0 of PUSH_OFFSETS without wrapping, and horizontal steps add
	 * column 1 modulo 4, e.g. step 3 with direction 1 gives (3 + 1) % 4 = 0, and step 2 with
	 * direction 0 gives 1.
	 */
	private static void setPushDirection(int stepCode, int direction) {
		hero.pushDirection = -1;
		switch (stepCode) {
		case 0:
		case 2:
			hero.pushDirection = (byte) (stepCode + PUSH_OFFSETS[direction][0]);
			return;
		case 1:
		case 3:
			hero.pushDirection = (byte) ((stepCode + PUSH_OFFSETS[direction][1]) % 4);
			break;
		default:
			break;
		}
	}

	/**
	 * 0 only when the box lies strictly inside the screen after the view offset. Touching an edge
	 * already counts as off screen and returns 0x10.
	 */
	protected static int checkOffscreen(short[] bounds) {
		if (bounds[0] > -ResourceManager.viewState[6]
				&& bounds[1] > -ResourceManager.viewState[7]
				&& bounds[2] < Camera.screenWidth - ResourceManager.viewState[6]
				&& bounds[3] < Camera.screenHeight - ResourceManager.viewState[7]) {
			return 0;
		}
		return 0x10;
	}

	/**
	 * For actor.state[12] from 1 to 4, scans active objects from the end. The first object on the
	 * actor's floor decides alone: if the boxes overlap, the actor is placed one layer and one
	 * floor above it.
	 */
	protected static boolean checkHitBox(short[] bounds, Enemy actor) {
		switch (actor.state[12]) {
		case 1:
		case 2:
		case 3:
		case 4:
			for (int i = activeObjects.size() - 1; i >= 0; i--) {
				SceneObject object = (SceneObject) activeObjects.elementAt(i);
				if (object.state[5] == actor.state[13]) {
					if (GameMath.intersects(bounds, object.hitBox)) {
						actor.setLayer(object.getLayer() + 1);
						actor.setFloor(object.state[5] + 1);
						return true;
					}
					break;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * The hero checks visible actors that are collidable and cannot be hit, and in end mode
	 * collides with nobody. Every other mover collides only with the hero.
	 */
	protected static Enemy findEnemyAt(short[] bounds, Enemy mover) {
		if (mover == hero) {
			if (isEndMode()) {
				return null;
			}
			for (int m = visibleActors.size() - 1; m >= 0; m--) {
				Enemy other = (Enemy) visibleActors.elementAt(m);
				if (other.collidable && other != hero && !other.canBeHit() && other.collidesWith(bounds, mover.getLayer())) {
					return other;
				}
			}
			return null;
		}
		if (hero.collidesWith(bounds, mover.getLayer())) {
			return hero;
		}
		return null;
	}

	/** 寻路 */
	protected static void findPath(Enemy actor, int endX, int endY, int initDir, int areaX, int areaY, int areaW, int areaH) {
		PathFinder.savedCount = 0;
		// 记录其它人物位置作为障碍
		if (actor == hero) {
			for (int i = actors.size() - 1; i >= 0; i--) {
				Enemy other = (Enemy) actors.elementAt(i);
				if (other.state[10] != -1) {
					PathFinder.markCell(other.state[1] * ResourceManager.viewState[10] + other.state[0]);
				}
			}
		} else {
			PathFinder.markCell(hero.state[0] + hero.state[1] * ResourceManager.viewState[10]);
		}
		PathFinder.findPath(actor.state[0], actor.state[1], initDir, endX, endY, areaX, areaY, areaW, areaH);
		actor.waypoints = new Vector();
		// Steps are copied from index length - 2 down to 0, so the step at length - 1 is not
		// copied and the first waypoint is where the actor goes next.
		for (int i = PathFinder.getPathLength() - 2; i >= 0; i--) {
			actor.waypoints.addElement(PathFinder.getPathStep(i));
		}
		PathFinder.restoreCells();
		if (actor.waypoints != null && actor.waypoints.size() > 0) {
			actor.faceAndMove(((short[]) actor.waypoints.firstElement())[0], ((short[]) actor.waypoints.firstElement())[1]);
		}
	}

	/**
	 * Looks up the model by class number in group 1, places the actor with no trigger cell, stores
	 * actorId in state[2], and adds the actor to the actor list.
	 */
	protected static Enemy spawnActor(int x, int y, int classSn, int actorId) {
		int index = findClassIndex(1, classSn);
		short modelIndex = ResourceManager.classTable[1][index];
		Enemy actor = new Enemy((byte) classSn);
		actor.init(x, y, ResourceManager.models[modelIndex], -1, modelIndex);
		actor.state[2] = (byte) actorId;
		actors.addElement(actor);
		return actor;
	}

	protected static SceneObject spawnObject(int x, int y, int classSn, int lev) {
		int index = findClassIndex(0, classSn);
		short modelIndex = ResourceManager.classTable[0][index];
		SceneObject object = new SceneObject();
		object.init(x, y, ResourceManager.models[modelIndex], modelIndex, lev);
		sceneObjects.addElement(object);
		return object;
	}

	/**
	 * Linear scan of a class group comparing bits 4 to 10 of each model's cellCount with classSn.
	 * Returns -1 when no model matches.
	 */
	public static int findClassIndex(int group, int classSn) {
		for (int i = 0; i < ResourceManager.classTable[group].length; i++) {
			short modelIndex = ResourceManager.classTable[group][i];
			int classNo = ResourceManager.models[modelIndex].cellCount >> 4 & 0x7f;
			if (classNo == classSn) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for an unknown class. Otherwise reuses the first free pooled sprite, resetting
	 * its tick, or grows the pool by one.
	 */
	protected static ActorSprite spawnActor(int x, int y, int angle, int classSn, Enemy trigger) {
		int index = findClassIndex(1, classSn);
		if (index < 0) {
			return null;
		}
		ActorSprite sprite = null;
		boolean isNew = true;
		for (int i = 0; i < projectiles.size(); i++) {
			sprite = (ActorSprite) projectiles.elementAt(i);
			if (sprite.state[10] == -1) {
				isNew = false;
				sprite.tick = 0;
				break;
			}
		}
		if (isNew) {
			sprite = new ActorSprite();
			projectiles.addElement(sprite);
		}
		short modelIndex = ResourceManager.classTable[1][index];
		sprite.init(x, y, angle, ResourceManager.models[modelIndex], trigger);
		return sprite;
	}

	/**
	 * Appends one six-entry request to ChargeScreen.requests: Integer 0, code, message, the texts,
	 * gametype and tag. SDK mode maps each type to its own two-digit code, and type 5 uses
	 * gametype 2. Otherwise types share config indexes 0 to 3, and type 5 doubles the charge
	 * delay. flushPurchases then opens the charge screen.
	 */
	protected static void transition(int type, int param, int tag) {
		ChannelInfo config = ChannelInfo.getInstance(Camera.midlet);
		int gametype = 1;
		Splash.chargeDelay = 20;
		String callmsg;
		String msg;
		if (config.isSdkMode()) {
			String code = null;
			switch (type) {
			case 0:
				code = "05";
				break;
			case 1:
				code = "02";
				break;
			case 2:
				code = "15";
				break;
			case 3:
				code = "06";
				break;
			case 4:
				code = "04";
				break;
			case 5:
				code = "01";
				gametype = 2;
				break;
			case 6:
				code = "03";
				break;
			default:
				break;
			}
			callmsg = config.getCode(type);
			msg = config.buildSmsContent(type, code);
			ChargeScreen.setChargeType(type, (byte) gametype);
		} else {
			int index = 0;
			switch (type) {
			case 0:
				index = 0;
				break;
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 3;
				break;
			case 4:
				index = 0;
				break;
			case 5:
				index = 2;
				Splash.chargeDelay = 40;
				break;
			case 6:
				index = 0;
				break;
			default:
				break;
			}
			callmsg = config.getCode(index);
			msg = config.buildSmsContent(index, null);
			ChargeScreen.setChargeType(type, (byte) 1);
		}
		String[] texts = ChargeScreen.getChargeTexts(type);
		ChargeScreen.requests.addElement(new Integer(0));
		ChargeScreen.requests.addElement(callmsg);
		ChargeScreen.requests.addElement(msg);
		ChargeScreen.requests.addElement(texts);
		ChargeScreen.requests.addElement(new Integer(gametype));
		ChargeScreen.requests.addElement(new Integer(tag));
	}

	/**
	 * Opens the charge screen in state 11 only when a request is waiting.
	 */
	protected static void flushPurchases() {
		if (ChargeScreen.requests.size() > 0) {
			canvas.setState(11, false, true, false);
		}
	}

	/**
	 * Applies a finished charge by type: 0 gives money, 1 revives the hero or ends the game, 2
	 * gives up to five levels, 3 gives experience, 4 gives two items, 5 sets and stores the
	 * activation flag, and 6 gives a disciple item.
	 */
	public static void onChargeResult(int type, boolean success) {
		if (type == 0) {
			if (success) {
				hero.addMoney(5000);
				Story.showMessage(1, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			Story.showMessage(1, "\u8d2d\u4e70\u5931\u8d25", 0, null);
			return;
		}
		if (type == 1) {
			if (success) {
				hero.revive();
				hero.startInvincibility();
				hero.addExp(500, true);
				return;
			}
			Story.showMessage(1, "\u6e38\u620f\u5931\u8d25", 0, null);
			returnToMenu = true;
			return;
		}
		if (type == 2) {
			if (success) {
				// The level check caps the gain at level 99, e.g. a level 96 hero gets three
				// levels.
				for (int i = 0; i < 5 && hero.level <= 98; i++) {
					hero.levelUp();
				}
				Story.showMessage(1, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			Story.showMessage(1, "\u8d2d\u4e70\u5931\u8d25", 0, null);
			return;
		}
		if (type == 3) {
			if (success) {
				hero.addExp(3000, true);
				Story.showMessage(1, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			Story.showMessage(1, "\u8d2d\u4e70\u5931\u8d25", 0, null);
			return;
		}
		if (type == 4) {
			if (success) {
				hero.giveItem(Player2.findItemOfType((short) 6, (byte) 0), (byte) 0);
				hero.giveItem(Player2.findItemOfType((short) 16, (byte) 1), (byte) 1);
				Story.showMessage(1, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			Story.showMessage(1, "\u8d2d\u4e70\u5931\u8d25", 0, null);
			return;
		}
		if (type == 5) {
			if (success) {
				activated = true;
				hero.addItem((short) 14, (byte) 8, false, null);
				saveActivation();
				Story.showMessage(1, "\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			// A failed activation sets the triggering event's cell on this map to 15 and returns
			// to the menu.
			Story.mapStates[ResourceManager.mapId][eventIndex] = 15;
			returnRequested = true;
			return;
		}
		if (type == 6) {
			if (success) {
				// Disciple items sit five ids apart starting at 4, e.g. discipleIndex 2 gives item
				// 14.
				short dizi = (short) (discipleIndex * 5 + 4);
				hero.addItem(dizi, (byte) 8, true, null);
				Story.showMessage(1, "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff01", 0, null);
				return;
			}
			Story.showMessage(1, "\u8d2d\u4e70\u5931\u8d25", 0, null);
		}
	}

	public static void requestReturn() {
		returnRequested = true;
	}

	/**
	 * Pushes sub-state 5 so the world waits on the dialog queue. Nothing happens with an empty
	 * queue.
	 */
	protected static void popDialog() {
		if (dialogs.size() > 0) {
			pushConsole((byte) 5);
		}
	}

	/**
	 * Starts and updates the first popup. Once its update reports done, stateMode decides which
	 * key closes it: 0 confirm, 1 either key as a choice, 2 at once, 3 confirm with a story cell
	 * change, 4 a skip request. Returns true when the queue is empty.
	 */
	private static boolean updateDialogs() {
		if (dialogs.size() > 0) {
			Popup popup = (Popup) dialogs.firstElement();
			if (!popup.started) {
				popup.start();
			}
			if (popup.update()) {
				boolean closed;
				switch (Popup.stateMode) {
				case 0:
					closed = canvas.isKeyPressed(538968320L);
					break;
				case 1:
					if (canvas.isKeyPressed(1073741824L)) {
						applyChoice(popup.selectedIndex, false);
						closed = true;
						break;
					}
					if (canvas.isKeyPressed(538968320L)) {
						applyChoice(popup.selectedIndex, true);
						closed = true;
						break;
					}
					closed = false;
					break;
				case 2:
					closed = true;
					break;
				case 3:
					popup.selectedIndex = 1;
					if (canvas.isKeyPressed(538968320L)) {
						// The branch always runs, since selectedIndex was just set to 1. It
						// advances the npc's story cell by scrollIndex + 1 and sets trigger 11.
						if (popup.selectedIndex == 1) {
							Story.cellValue(-1, Story.npcNo,
									Story.cellValue(-1, Story.npcNo, 0, false) + popup.scrollIndex + 1, true);
							Story.trigger = 11;
						}
						closed = true;
						break;
					}
					closed = false;
					break;
				case 4:
					if (Popup.skipRequested) {
						Popup.skipRequested = false;
						closed = true;
						break;
					}
					closed = false;
					break;
				default:
					closed = false;
					break;
				}
				if (closed || popup.finished) {
					popup.stop();
					// Closing a mode-3 popup clears the whole queue; other modes remove only the
					// first popup.
					if (3 == Popup.stateMode) {
						dialogs.removeAllElements();
					} else {
						dialogs.removeElementAt(0);
					}
				}
			}
			// In mode 0, the back key dismisses every queued dialog.
			if (Popup.stateMode == 0 && canvas.isKeyPressed(1073741824L)) {
				popup.stop();
				dialogs.removeAllElements();
			}
		}
		return dialogs.size() <= 0;
	}

	/**
	 * Stops every popup but leaves them in the queue.
	 */
	public static void closeDialogs() {
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			((Popup) dialogs.elementAt(i)).stop();
		}
	}

	/**
	 * Only choice 0 sets a trigger: 9 when confirmed, 10 when declined.
	 */
	private static void applyChoice(int choice, boolean confirmed) {
		if (choice == 0) {
			if (confirmed) {
				Story.trigger = 9;
				return;
			}
			Story.trigger = 10;
		}
	}

	/**
	 * Slot prompt machine: 0 shows the prompt, 1 picks a slot, 2 loads or saves, 3 holds an
	 * empty-slot message for one second, and 4 confirms overwriting. It returns the phase, and the
	 * caller acts on 5 (failed), 6 (done) and 7 (back).
	 */
	private static byte updateSlots(boolean loading) {
		loadTimer += canvas.frameTime;
		switch (loadState) {
		case 0:
			if (loading) {
				loadMessage = TextUtil.getLine(ResourceManager.texts[4], 8);
			} else {
				loadMessage = TextUtil.getLine(ResourceManager.texts[4], 9);
			}
			loadState = 1;
			break;
		case 1:
			slotIndex = (byte) TextUtil.scroll(slotIndex, 2, 7);
			if (canvas.isKeyPressed(538968320L)) {
				if (loading) {
					if (getRecordCount(slotIndex) > 0) {
						loadState = 2;
						break;
					}
					loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[10];
					loadState = 3;
					loadTimer = 0L;
					break;
				}
				// Saving over a slot that holds records asks for confirmation first. An empty slot
				// saves at once.
				if (getRecordCount(slotIndex) > 0) {
					loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[7];
					loadState = 4;
					break;
				}
				loadState = 2;
				break;
			}
			if (canvas.isKeyPressed(1073741824L)) {
				loadState = 7;
			}
			break;
		case 2:
			if (loading) {
				if (loadGame(slotIndex)) {
					// After a load, the hero's saved tile becomes the start position for the next
					// play entry.
					startX = hero.state[0];
					startY = hero.state[1];
					loadState = 6;
					loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[11];
					break;
				}
				loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[12];
				loadTimer = 0L;
				loadState = 5;
				break;
			}
			if (saveGame(slotIndex)) {
				saveDate(slotIndex);
				loadState = 6;
				loadTimer = 0L;
				loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[13];
				break;
			}
			loadMessage = TextUtil.split(ResourceManager.texts[4], '\n')[14];
			loadTimer = 0L;
			loadState = 5;
			break;
		case 3:
			if (loadTimer > 1000L) {
				loadState = 0;
			}
			break;
		case 4:
			if (canvas.isKeyPressed(538968320L)) {
				loadState = 2;
				break;
			}
			if (canvas.isKeyPressed(1073741824L)) {
				loadState = 0;
			}
			break;
		default:
			break;
		}
		return loadState;
	}

	/**
	 * A page is 220 / (fontHeight + 2) lines, e.g. 14 lines with a 13-pixel font. Up and down
	 * arrows show when scrolled past the top and while under 4 lines scrolled.
	 */
	private static void drawHelpScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.uiSprites[26].paintPart(g, 0, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
		String[] lines = TextUtil.wrapText(font, ResourceManager.texts[3], 180, 0, true);
		g.setColor(16711680);
		g.drawString("\u5e2e\u52a9", Camera.screenWidth / 2, Camera.screenHeight / 2 - 128, 17);
		int x = Camera.screenWidth / 2;
		int y = Camera.screenHeight / 2 - 100;
		int pageLine = 220 / (fontHeight + 2);
		g.setColor(16777215);
		if (scrollOffset > 0) {
			ResourceManager.uiSprites[26].drawFrame(g, Camera.screenWidth >> 1, y - 2, 31, 8, 20);
		}
		for (int k = 0; k < pageLine; k++) {
			if (k + scrollOffset < lines.length) {
				g.drawString(lines[k + scrollOffset], x, y + k * (fontHeight + 2), 17);
			}
		}
		if (scrollOffset < 4) {
			ResourceManager.uiSprites[26].drawFrame(g, Camera.screenWidth >> 1, y + pageLine * (fontHeight + 2) + 5, 31, 9, 20);
		}
		TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
	}

	private static void drawAboutScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		ResourceManager.uiSprites[26].paintPart(g, 0, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
		String[] lines = TextUtil.wrapText(font, ResourceManager.texts[6], 180, 0, true);
		g.setColor(16711680);
		g.drawString("\u5173\u4e8e", Camera.screenWidth / 2, Camera.screenHeight / 2 - 128, 17);
		int x = Camera.screenWidth / 2;
		int y = Camera.screenHeight / 2 - 100;
		int pageLine = 220 / (fontHeight + 2);
		g.setColor(16777215);
		for (int k = 0; k < pageLine; k++) {
			if (k + scrollOffset < lines.length) {
				g.drawString(lines[k + scrollOffset], x, y + k * (fontHeight + 2), 17);
			}
		}
		TextUtil.drawSoftKeys(g, 26, 0, Camera.screenWidth, Camera.screenHeight, 1, 2);
	}

	/**
	 * Counts records in store "game" + id and returns 0 when the store does not exist. Any
	 * failure, including closing a store that never opened, is swallowed.
	 */
	public static int getRecordCount(int recordId) {
		RecordStore rs = null;
		int numRecords = 0;
		try {
			rs = RecordStore.openRecordStore("game" + recordId, false);
			numRecords = rs.getNumRecords();
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return numRecords;
	}

	public static int getRecordCountByName(String recordName) {
		RecordStore rs = null;
		int numRecords = 0;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			numRecords = rs.getNumRecords();
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return numRecords;
	}

	/**
	 * Writes five bytes for the slot: level, month (Calendar.MONTH is 0-based, hence + 1), day,
	 * hour and minute. The full date table is stored under one record name.
	 */
	public static void saveDate(int recordId) {
		Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
		Camera.saveDates[0 + recordId * 5] = (byte) hero.level;
		Camera.saveDates[1 + recordId * 5] = (byte) (rightNow.get(Calendar.MONTH) + 1);
		Camera.saveDates[2 + recordId * 5] = (byte) rightNow.get(Calendar.DAY_OF_MONTH);
		Camera.saveDates[3 + recordId * 5] = (byte) rightNow.get(Calendar.HOUR_OF_DAY);
		Camera.saveDates[4 + recordId * 5] = (byte) rightNow.get(Calendar.MINUTE);
		Camera.saveRecord("SAVEDATE", Camera.saveDates);
	}

	/**
	 * Layout is 100 random ints, the flag, then 100 more random ints, 801 bytes in all. The old
	 * store is deleted first, and failure there is ignored, so exactly one fresh record holds the
	 * flag.
	 */
	private static boolean saveActivation() {
		boolean ck = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				// 激活标志前后用随机数填充
				for (int i = 0; i < 100; i++) {
					dos.writeInt(GameMath.nextRandom(10000));
				}
				dos.writeBoolean(activated);
				for (int i = 0; i < 100; i++) {
					dos.writeInt(GameMath.nextRandom(10000));
				}
				RecordStore.deleteRecordStore("game");
			} catch (Exception e) {
			}
			dos.close();
			byte[] btArrts = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("game", true);
			rs.addRecord(btArrts, 0, btArrts.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			ck = false;
		}
		return ck;
	}

	/**
	 * Reads the flag from every nonempty record, so the last record read wins. Read failures leave
	 * the flag unchanged.
	 */
	private static boolean loadActivation() {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			for (int i = 1; i < rs.getNextRecordID(); i++) {
				if (rs.getRecordSize(i) <= 0) {
					continue;
				}
				byte[] recordData = rs.getRecord(i);
				if (recordData == null) {
					continue;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData, 0, recordData.length));
				try {
					for (int j = 0; j < 100; j++) {
						dis.readInt();
					}
					activated = dis.readBoolean();
					for (int j = 0; j < 100; j++) {
						dis.readInt();
					}
				} catch (Exception e1) {
				} finally {
					dis.close();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return false;
	}

	// 保存游戏入口
	public static boolean saveGame(int recordId) {
		for (int i = 0; i < 37; i++) {
			missionStatus[i] = ((byte[]) missions.elementAt(0))[i];
		}
		boolean saved = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				dos.writeInt(canvas.getState());
				ResourceManager.writeArray(dos, Story.npcStates, 3);
				dos.writeByte(Story.mapStates.length);
				for (int i = 0; i < Story.mapStates.length; i++) {
					ResourceManager.writeArray(dos, Story.mapStates[i], 3);
				}
				dos.writeByte(Story.globalState);
				dos.writeByte(mapIndex);
				dos.writeByte(animFlag);
				dos.writeInt(Story.pendingEvents.size());
				for (int i = 0; i < Story.pendingEvents.size(); i++) {
					ResourceManager.writeArray(dos, (int[]) Story.pendingEvents.elementAt(i), 1);
				}
				hero.save(dos);
				dos.writeInt(actors.size());
				for (int i = 0; i < actors.size(); i++) {
					Enemy actor = (Enemy) actors.elementAt(i);
					dos.writeByte(actor.state[5]);
					actor.save(dos);
				}
				ResourceManager.writeArray(dos, hero.mapHistory, 2);
				ResourceManager.writeArray(dos, hero.shortcuts, 2);
				ResourceManager.writeArray(dos, hero.unlockedFlags, 4);
				ResourceManager.writeArray(dos, hero.recordValues, 2);
				// Item counts go out as a fixed array of 60, and the list size is written first so
				// the loader knows how many are used.
				int[] counts = new int[60];
				dos.writeInt(hero.consumableCounts.size());
				for (int i = 0; i < hero.consumableCounts.size(); i++) {
					counts[i] = ((int[]) hero.consumableCounts.elementAt(i))[0];
				}
				ResourceManager.writeArray(dos, counts, 1);
				dos.writeInt(hero.bagItems.size());
				for (int i = 0; i < hero.bagItems.size(); i++) {
					dos.writeShort(((Item) hero.bagItems.elementAt(i)).header[0]);
					dos.writeShort(((Item) hero.bagItems.elementAt(i)).header[1]);
					((Item) hero.bagItems.elementAt(i)).save(dos);
				}
				dos.writeInt(hero.equippedItems.size());
				for (int i = 0; i < hero.equippedItems.size(); i++) {
					dos.writeShort(((Item) hero.equippedItems.elementAt(i)).header[0]);
					dos.writeShort(((Item) hero.equippedItems.elementAt(i)).header[1]);
					((Item) hero.equippedItems.elementAt(i)).save(dos);
				}
				dos.writeInt(hero.storage.size());
				for (int i = 0; i < hero.storage.size(); i++) {
					dos.writeShort(((Item) hero.storage.elementAt(i)).header[0]);
					dos.writeShort(((Item) hero.storage.elementAt(i)).header[1]);
					((Item) hero.storage.elementAt(i)).save(dos);
				}
				dos.writeInt(hero.consumables.size());
				for (int i = 0; i < hero.consumables.size(); i++) {
					dos.writeShort(((Item) hero.consumables.elementAt(i)).header[0]);
					dos.writeShort(((Item) hero.consumables.elementAt(i)).header[1]);
					((Item) hero.consumables.elementAt(i)).save(dos);
				}
				dos.writeBoolean(hero.pointsAssigned);
				dos.writeBoolean(hero.storyFlag6);
				dos.writeBoolean(hero.storyFlag5);
				dos.writeBoolean(hero.storyFlag4);
				dos.writeInt(hero.experience);
				dos.writeInt(hero.nextExperience);
				dos.writeShort(hero.attributePoints);
				dos.writeShort(hero.skillPoints);
				dos.writeBoolean(hero.storyFlag1);
				dos.writeBoolean(hero.storyFlag2);
				dos.writeBoolean(hero.storyFlag3);
				dos.writeByte(storyId);
				dos.writeBoolean(hero.captured);
				dos.writeShort(hero.captureValue);
				dos.writeBoolean(storyFlagA);
				dos.writeBoolean(storyFlagB);
				ResourceManager.writeArray(dos, missionMaps, 3);
				ResourceManager.writeArray(dos, missionTimers, 1);
				ResourceManager.writeArray(dos, missionLimits, 3);
				ResourceManager.writeArray(dos, missionStatus, 3);
				dos.writeBoolean(showStatus);
				dos.writeBoolean(showRage);
				dos.writeBoolean(showEnergy);
				dos.writeByte(cellIndex);
				dos.writeByte(cellCount);
				// Only the first cellCount cells are written, and loadGame reads that many back.
				for (int i = 0, m = cellCount; i < m; i++) {
					dos.writeInt(((Integer) powerCells.elementAt(i)).intValue());
				}
				saveChallenges(dos);
				dos.writeBoolean(isEndMode());
				if (isEndMode()) {
					dos.writeInt(TileView.frameCounter);
					dos.writeInt(TileView.frameIndex);
					dos.writeInt(TileView.phaseIndex);
					dos.writeInt(TileView.phaseCount);
					dos.writeBoolean(showGuide);
					dos.writeBoolean(showHeart);
				}
				// The slot's old store is deleted after the data is built, so the new record is
				// the only one.
				RecordStore.deleteRecordStore("game" + recordId);
			} catch (Exception e) {
			}
			dos.close();
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("game" + recordId, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Rebuilds the game from the first nonempty record in the slot and stops there. Reads follow
	 * saveGame's order, and at the end the canvas is switched to the state that was saved.
	 */
	private static boolean loadGame(int recordId) {
		boolean loaded = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("game" + recordId, true);
			int i = 1;
			while (i < rs.getNextRecordID()) {
				if (rs.getRecordSize(i) <= 0) {
					i++;
					continue;
				}
				byte[] recordData = rs.getRecord(i);
				if (recordData == null) {
					i++;
					continue;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData, 0, recordData.length));
				try {
					int state = dis.readInt();
					Story.npcStates = (byte[]) ResourceManager.readArray(dis, 0, 3);
					Story.mapStates = new byte[dis.readByte()][];
					for (int j = 0; j < Story.mapStates.length; j++) {
						Story.mapStates[j] = (byte[]) ResourceManager.readArray(dis, 0, 3);
					}
					Story.globalState = dis.readByte();
					mapIndex = dis.readByte();
					animFlag = dis.readByte();
					int eventCount = dis.readInt();
					Story.pendingEvents.removeAllElements();
					for (int j = 0; j < eventCount; j++) {
						int[] event = (int[]) ResourceManager.readArray(dis, 0, 1);
						Story.pendingEvents.addElement(new int[] {event[0], event[1], event[2]});
					}
					// A fresh hero is reset and given base stats before its saved data is read
					// over them.
					hero = new Player2();
					hero.resetData();
					hero.initStats();
					hero.load(dis);
					hero.sprites = ResourceManager.models[hero.rowIndex];
					int actorCount = dis.readInt();
					actors.removeAllElements();
					// Each actor is created from the class byte written before it, then loaded and
					// given its model and type setup.
					for (int j = 0; j < actorCount; j++) {
						byte classSn = dis.readByte();
						Enemy actor = new Enemy(classSn);
						actor.load(dis);
						actor.sprites = ResourceManager.models[actor.rowIndex];
						actor.setupFromId(actor.typeId);
						actors.addElement(actor);
					}
					hero.mapHistory = (short[]) ResourceManager.readArray(dis, 0, 2);
					hero.shortcuts = (short[]) ResourceManager.readArray(dis, 0, 2);
					hero.unlockedFlags = (boolean[]) ResourceManager.readArray(dis, 0, 4);
					hero.recordValues = (short[]) ResourceManager.readArray(dis, 0, 2);
					int questCount = dis.readInt();
					int[] counts = (int[]) ResourceManager.readArray(dis, 0, 1);
					for (int j = 0; j < questCount; j++) {
						int[] v = new int[2];
						v[0] = counts[j];
						hero.consumableCounts.addElement(v);
					}
					int bagCount = dis.readInt();
					for (int j = 0; j < bagCount; j++) {
						short id = dis.readShort();
						short kind = dis.readShort();
						Item item = new Item(id, (byte) kind);
						item.load(dis);
						hero.bagItems.addElement(item);
						items[id] = item;
					}
					// 加载快捷栏的物品
					hero.shortcutBar.clear();
					for (int j = 0; j < hero.bagItems.size(); j++) {
						Item item = (Item) hero.bagItems.elementAt(j);
						if (j < 4) {
							Story.setShortcut(j, item.attributes[13]);
						}
						hero.shortcutBar.add(item);
					}
					int equipCount = dis.readInt();
					for (int j = 0; j < equipCount; j++) {
						short id = dis.readShort();
						short kind = dis.readShort();
						Item item = new Item(id, (byte) kind);
						item.load(dis);
						hero.equippedItems.addElement(item);
						items[id] = item;
					}
					int storageCount = dis.readInt();
					for (int j = 0; j < storageCount; j++) {
						short id = dis.readShort();
						short kind = dis.readShort();
						Item item = new Item(id, (byte) kind);
						item.load(dis);
						hero.storage.addElement(item);
					}
					int questItemCount = dis.readInt();
					for (int j = 0; j < questItemCount; j++) {
						short id = dis.readShort();
						short kind = dis.readShort();
						Item item = new Item(id, (byte) kind);
						item.load(dis);
						hero.consumables.addElement(item);
					}
					hero.pointsAssigned = dis.readBoolean();
					hero.storyFlag6 = dis.readBoolean();
					hero.storyFlag5 = dis.readBoolean();
					hero.storyFlag4 = dis.readBoolean();
					hero.experience = dis.readInt();
					hero.nextExperience = dis.readInt();
					hero.attributePoints = dis.readShort();
					hero.skillPoints = dis.readShort();
					hero.storyFlag1 = dis.readBoolean();
					hero.storyFlag2 = dis.readBoolean();
					hero.storyFlag3 = dis.readBoolean();
					storyId = dis.readByte();
					hero.captured = dis.readBoolean();
					hero.captureValue = dis.readShort();
					storyFlagA = dis.readBoolean();
					storyFlagB = dis.readBoolean();
					missionMaps = (byte[]) ResourceManager.readArray(dis, 0, 3);
					missionTimers = (int[]) ResourceManager.readArray(dis, 0, 1);
					missionLimits = (byte[]) ResourceManager.readArray(dis, 0, 3);
					missionStatus = (byte[]) ResourceManager.readArray(dis, 0, 3);
					showStatus = dis.readBoolean();
					showRage = dis.readBoolean();
					showEnergy = dis.readBoolean();
					cellIndex = dis.readByte();
					cellCount = dis.readByte();
					powerCells.removeAllElements();
					for (int j = 0, m = cellCount; j < m; j++) {
						int charge = dis.readInt();
						powerCells.addElement(new Integer(charge));
					}
					loadChallenges(dis);
					// In end mode, the hero role and scroll speed come from Player2.heroRole, and
					// the camera's saved phase data is read back.
					if (dis.readBoolean()) {
						hero.role = (short) Player2.heroRole;
						TileView.scrollSpeed = Player2.heroRole;
						TileView.mode = 3;
						TileView.frameCounter = dis.readInt();
						TileView.frameIndex = dis.readInt();
						TileView.phaseIndex = dis.readInt();
						TileView.phaseCount = dis.readInt();
						showGuide = dis.readBoolean();
						showHeart = dis.readBoolean();
					}
					canvas.setState(state, false, false, false);
					loaded = true;
				} catch (Exception e1) {
					System.out.println("e" + e1.toString());
				}
				// Only one record is read, because the loop breaks after the first one with data.
				dis.close();
				break;
			}
			rs.closeRecordStore();
			return loaded;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}

	/**
	 * Does nothing when all 8 slots are full; processFrame shifts the buffer before that can
	 * happen.
	 */
	private static void addGesture(int v) {
		if (gestureCount >= gestures.length) {
			return;
		}
		gestures[gestureCount++] = v;
	}

	public static void clearGestures() {
		gestureCount = 0;
		System.arraycopy(emptyGestures, 0, gestures, 0, 8);
	}

	/**
	 * i counts back from the newest gesture, with 0 meaning the newest. A gesture missing from the
	 * history matches only 0, e.g. with history [1, 2, 1], comboKeyIs(1, 2) is true.
	 */
	public static boolean comboKeyIs(int i, int v) {
		if (gestureCount < i + 1) {
			return v == 0;
		}
		return gestures[gestureCount - i - 1] == v;
	}

	public static boolean comboLastIs(int v) {
		if (gestureCount < 1) {
			return v == 0;
		}
		return gestures[gestureCount - 1] == v;
	}

	/**
	 * Same test as comboKeyIs(1, v), the gesture before the newest.
	 */
	public static boolean comboGapIs(int v) {
		if (gestureCount < 2) {
			return v == 0;
		}
		return gestures[gestureCount - 2] == v;
	}

	/**
	 * Map 0 is the tutorial, 38 the final map, 1 the end mode and 2 the restricted-movement map.
	 */
	public static boolean isTutorial() {
		return ResourceManager.mapId == 0;
	}

	public static boolean isFinalMap() {
		return 38 == ResourceManager.mapId;
	}

	public static boolean isEndMode() {
		return 1 == ResourceManager.mapId;
	}

	public static boolean isMovementRestricted() {
		return 2 == ResourceManager.mapId;
	}

	/**
	 * Charge past 100 carries into the next cell, which is overwritten rather than added to. E.g.
	 * cells [100, 70, 0] at index 1 plus 50 become [100, 100, 20] at index 2. The excess is lost
	 * when the last cell fills.
	 */
	public static void chargePowerCells(int percentCount) {
		int origin = ((Integer) powerCells.elementAt(cellIndex)).intValue();
		if (origin + percentCount < 100) {
			powerCells.setElementAt(new Integer(origin + percentCount), cellIndex);
			return;
		}
		int remaining = percentCount - 100 + origin;
		powerCells.setElementAt(new Integer(100), cellIndex);
		if (cellIndex < cellCount - 1) {
			cellIndex++;
			powerCells.setElementAt(new Integer(remaining), cellIndex);
		}
	}

	/**
	 * Infinite energy always succeeds. Otherwise it fails unless enough cells are full, and it
	 * uses cells by removing them from the front and appending empty ones, e.g. [100, 100, 40] at
	 * index 2 minus 1 gives [100, 40, 0] at index 1.
	 */
	public static boolean usePowerCells(int count) {
		if (hero.infiniteEnergy) {
			return true;
		}
		int fullCells = 0;
		for (int i = 0; i < cellCount; i++) {
			if (100 == ((Integer) powerCells.elementAt(i)).intValue()) {
				fullCells++;
			}
		}
		if (count <= fullCells) {
			for (int i = 0; i < count; i++) {
				powerCells.removeElementAt(0);
				powerCells.addElement(new Integer(0));
				cellIndex = (--cellIndex < 0) ? 0 : cellIndex;
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the status panel, power cells and bars, the mode-specific gauges, the challenge timer,
	 * the combo counter and floating texts, each shown only when its flag or condition is set.
	 */
	private void drawHud(Graphics g) {
		if (showStatus) {
			ResourceManager.uiSprites[16].drawFrame(g, 0, 0, 0, -1, 20);
			// 血条
			int healthWidth = 0;
			if (hero != null) {
				// Bar width is 70 × health / max health, e.g. 30 of 120 gives 17 pixels, and the
				// fill sprite is clipped to that width.
				healthWidth = 70 * hero.health / hero.maxHealth;
			}
			g.setClip(49, 22, healthWidth, 10);
			ResourceManager.uiSprites[16].drawFrame(g, 1, 3, 1, -1, 20);
			g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
			ResourceManager.uiSprites[16].drawFrame(g, 140, 10, 7, frameCounter % 4, 20);
			drawNumber(g, (short) 30, 0, 10, hero.gold, 160, 25, 6, 0, 0);
			for (int i = 0; i < cellCount; i++) {
				ResourceManager.uiSprites[18].drawFrame(g, i * 22, 30, 0, 0, 20);
				int charge = ((Integer) powerCells.elementAt(i)).intValue();
				if (charge != 0) {
					// The cell fill is clipped from 53 - charge × 13 / 100 downward, so it rises
					// with charge, e.g. 50 percent starts at y = 47.
					g.setClip(i * 22, 53 - charge * 13 / 100, 30, 53);
					ResourceManager.uiSprites[18].drawFrame(g, i * 22, 30, 0, 1, 20);
					g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
				}
				ResourceManager.uiSprites[18].drawFrame(g, i * 22, 30, 0, 3, 20);
			}
			if (!hero.isBonusHpEmpty()) {
				ResourceManager.uiSprites[16].drawFrame(g, 0, 0, 10, -1, 20);
				// 描边文字
				g.setColor(16711680);
				g.drawString(String.valueOf(hero.bonusBlood), 130, 0, 20);
				g.drawString(String.valueOf(hero.bonusBlood), 130, 2, 20);
				g.drawString(String.valueOf(hero.bonusBlood), 129, 1, 20);
				g.drawString(String.valueOf(hero.bonusBlood), 131, 1, 20);
				g.setColor(16777215);
				g.drawString(String.valueOf(hero.bonusBlood), 130, 1, 20);
			}
			if (!isEndMode()) {
				if (!hero.isBagEmpty((byte) 7)) {
					ResourceManager.uiSprites[16].drawFrame(g, 60, Camera.screenHeight - 25, 9, -1, 20);
				} else {
					ResourceManager.uiSprites[16].drawFrame(g, 60, Camera.screenHeight - 25, 8, -1, 20);
				}
			}
		}

		if (isEndMode()) {
			if (showGuide) {
				int heartX = (Camera.screenWidth - 158) / 2;
				int heartY = Camera.screenHeight - 40;
				ResourceManager.uiSprites[20].drawFrame(g, heartX, heartY, frameCounter % 3, -1, 0);
				g.setColor(1182989);
				g.fillRect(heartX + 40, heartY + 16, 100, 16);
				g.setColor(15776823);
				g.fillRect(heartX + 40, heartY + 16, 100, 16);
				ResourceManager.uiSprites[16].drawFrame(g, heartX, heartY, 4, -1, 0);
			}
			if (showHeart) {
				int heartX = Camera.screenWidth - 50;
				int heartY = Camera.screenHeight / 2;
				ResourceManager.uiSprites[19].drawFrame(g, heartX, heartY, frameCounter % 3, -1, 0);
				if (++heartFrames > 40) {
					heartFrames = 0;
					showHeart = false;
				}
			}
		} else {
			if (showRage) {
				g.setColor(13906699);
				int fill = 0;
				if (hero != null) {
					// Height is 45 × fury / 200. processFrame caps fury at 200, so the bar never
					// exceeds 45 pixels, e.g. fury 100 gives 22.
					fill = 45 * hero.fury / 200;
				}
				g.fillRect(12, Camera.screenHeight - 8 - 84 + 10 + 45 - fill, 10, fill);
				ResourceManager.uiSprites[16].drawFrame(g, 0, Camera.screenHeight - 8, 2, -1, 36);
			}
			// 怒气处理
			if (showEnergy) {
				g.setColor(775312);
				int fill = 0;
				if (hero != null) {
					fill = 44 * hero.energy / 200;
				}
				g.fillRect(Camera.screenWidth - 12 - 12, Camera.screenHeight - 8 - 84 + 10 + 44 - fill, 10, fill);
				ResourceManager.uiSprites[16].drawFrame(g, Camera.screenWidth, Camera.screenHeight - 4, 3, -1, 40);
			}
			// In the tutorial, while a rule-5 mission is active, this key hides actor 4 when it is
			// the first such mission, completes missions, and a hint sprite blinks.
			if (isTutorial() && hasActiveMission(5)) {
				if (canvas.isKeyPressed(33554432L)) {
					if (4 == findActiveMissions(5)[0]) {
						Enemy actor = Story.findActor(4);
						actor.setState(-1, 0, false, false, true);
					}
					completeMissions(0);
				}
				ResourceManager.uiSprites[17].drawFrame(g, Camera.screenWidth - 50, Camera.screenHeight - 20, frameCounter % 4, -1, 20);
			}
		}

		// 计时器
		if (challengeActive) {
			// Frames become minutes and seconds at 17 frames per second, e.g. 4080 frames is 240
			// seconds, shown as 4 and 0.
			int mm = timeLeft / 17 / 60;
			int ss = timeLeft / 17 % 60;
			if (timeLeft > 0 && timerRunning) {
				drawNumber(g, (short) 30, 0, 6, mm, 198, 7, 1, 0, 0);
				ResourceManager.uiSprites[30].drawFrame(g, 208, 7, 0, 10, 20);
				drawNumber(g, (short) 30, 0, 6, ss, 218, 7, 1, 0, 0);
			}
		}

		// 连击数
		if (hero != null && hero.comboCount > 1) {
			int comboX = Camera.screenWidth - 60;
			int slide = 0;
			// The counter slides in over ten frames of the combo timer, easing from 45 pixels to
			// 0.
			if (hero.comboTimer < 1) {
				slide = 45;
			} else if (hero.comboTimer < 2) {
				slide = 36;
			} else if (hero.comboTimer < 3) {
				slide = 28;
			} else if (hero.comboTimer < 4) {
				slide = 21;
			} else if (hero.comboTimer < 5) {
				slide = 15;
			} else if (hero.comboTimer < 6) {
				slide = 10;
			} else if (hero.comboTimer < 7) {
				slide = 6;
			} else if (hero.comboTimer < 8) {
				slide = 3;
			} else if (hero.comboTimer < 9) {
				slide = 1;
			} else if (hero.comboTimer < 10) {
				slide = 0;
			}
			ResourceManager.uiSprites[23].drawFrame(g, comboX + slide, 50, 2, -1, 20);
			short[] bounds = new short[4];
			ResourceManager.uiSprites[23].expandBounds(0, bounds, 0, 0, 1, 0);
			int digitWidth = bounds[2] - bounds[1] + 3;
			char[] digits = String.valueOf(hero.comboCount).toCharArray();
			// Digits are laid out right-aligned against comboX, each digit over a backing frame.
			int left = comboX - (digitWidth * (digits.length - 1) + 24);
			for (int i = digits.length - 1; i >= 0; i--) {
				int digit = digits[i] - '0';
				ResourceManager.uiSprites[23].drawFrame(g, left + i * digitWidth, 50, 1, 0, 20);
				ResourceManager.uiSprites[23].drawFrame(g, left + i * digitWidth, 50, 0, digit, 20);
			}
		}
		hero.drawFloatTexts(g); // experience, gold and item messages (Player2.addFloatText; Enemy.update scrolls them)
	}

	/**
	 * Creates the 21 parallel arrays of 37 entries that every mission reader indexes by mission
	 * number. updateLoading replaces entries 1 to 19, and the booleans at 20 stay as created.
	 */
	private static void resetMissions() {
		missions.removeAllElements();
		missions.addElement(new byte[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new short[37]);
		missions.addElement(new short[37]);
		missions.addElement(new short[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new short[37]);
		missions.addElement(new short[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new String[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new byte[37]);
		missions.addElement(new boolean[37]);
	}

	/**
	 * For every active mission: rule 4 finishes only when map and npc match column 17, firing
	 * trigger 13 and returning true at once. Rule 5 fires its next mission and finishes, or stays
	 * active when it has none. Any other rule just finishes. Returns false unless a rule-4 mission
	 * matched.
	 */
	public static boolean completeMissions(int npcNo) {
		for (int mNo = 0; mNo < 37; mNo++) {
			if (1 == ((byte[]) missions.elementAt(0))[mNo]) {
				switch (((byte[]) missions.elementAt(5))[mNo]) {
				case 4: {
					String split = ((String[]) missions.elementAt(17))[mNo];
					if (!split.equals("0")) {
						String[] val = TextUtil.split(split, '\\');
						if (ResourceManager.mapId == (byte) Integer.parseInt(val[0])
								&& npcNo == (byte) Integer.parseInt(val[1])) {
							queueEvent((byte) 2, (byte) npcNo, (byte) 13, null);
							processEvents();
							((byte[]) missions.elementAt(0))[mNo] = 4;
							return true;
						}
					}
					continue;
				}
				case 5: {
					String nextMission = ((String[]) missions.elementAt(15))[mNo];
					if (!nextMission.equals("0")) {
						queueEvent((byte) 2, (byte) Integer.parseInt(TextUtil.split(nextMission, '\\')[1]), (byte) 13, null);
						processEvents();
						break;
					}
					continue;
				}
				default:
					break;
				}
				((byte[]) missions.elementAt(0))[mNo] = 4;
			}
		}
		return false;
	}

	/**
	 * Finishes an active mission. For rules 5 to 7, trigger 13 is also sent to the npc named in
	 * column 15, unless that column is "0".
	 */
	public static void raiseFlag(int mNo) {
		if (1 == ((byte[]) missions.elementAt(0))[mNo]) {
			((byte[]) missions.elementAt(0))[mNo] = 4;
			if (((byte[]) missions.elementAt(5))[mNo] == 5
					|| ((byte[]) missions.elementAt(5))[mNo] == 6
					|| ((byte[]) missions.elementAt(5))[mNo] == 7) {
				String nextMission = ((String[]) missions.elementAt(15))[mNo];
				if (nextMission.equals("0")) {
					return;
				}
				queueEvent((byte) 2, (byte) Integer.parseInt(TextUtil.split(nextMission, '\\')[1]), (byte) 13, null);
				processEvents();
			}
		}
	}

	/**
	 * Collects numbers of active missions with the given rule, in mission order, and returns as
	 * soon as the count exceeds missionLimits for that rule, e.g. a limit of 1 returns two. Unused
	 * slots stay -1.
	 */
	public static int[] findActiveMissions(int type) {
		int count = 0;
		int[] found = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1};
		for (int mNo = 0; mNo < 37; mNo++) {
			if (((byte[]) missions.elementAt(0))[mNo] == 1 && type == ((byte[]) missions.elementAt(5))[mNo]) {
				found[count] = mNo;
				count++;
				if (count > missionLimits[((byte[]) missions.elementAt(5))[mNo]]) {
					return found;
				}
			}
		}
		return found;
	}

	public static boolean hasActiveMission(int type) {
		for (int mNo = 0; mNo < 37; mNo++) {
			if (((byte[]) missions.elementAt(0))[mNo] == 1 && type == ((byte[]) missions.elementAt(5))[mNo]) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkFlag(int missionNo) {
		return 1 == ((byte[]) missions.elementAt(0))[missionNo];
	}

	/**
	 * Each call shifts the model right and up by one more pixel inside a 240 × 140 window.
	 */
	public static void drawScroller(Graphics g) {
		int left = (Camera.screenWidth - 240) / 2;
		int rx = scrollX;
		int ry = -scrollX;
		short modelIndex = ResourceManager.classTable[1][2];
		g.setColor(0);
		g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
		g.setClip(left, 45, 240, 140);
		ResourceManager.models[modelIndex].paintPart(g, 0, left + rx, ry + 45, 0, -1, 20, Camera.screenWidth, Camera.screenHeight);
		g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
		scrollX++;
	}

	/**
	 * Draws a reward type: 0 and 1 pick from items whose attribute 2 lies strictly between level -
	 * 10 and level (e.g. 21 to 29 at level 30), 2 from pets and 3 from materials. One candidate is
	 * appended to rewards.
	 */
	public static void pickReward(int level) {
		Vector candidates = new Vector();
		switch (rewardType = (byte) GameMath.nextRandom(4)) {
		case 0:
		case 1:
			for (int i = 0; i < items.length; i++) {
				if (items[i].attributes[2] > level - 10 && items[i].attributes[2] < level) {
					candidates.addElement(items[i]);
				}
			}
			break;
		case 2:
			for (int i = 0; i < petItems.length; i++) {
				candidates.addElement(petItems[i]);
			}
			break;
		case 3:
			for (int i = 0; i < materialItems.length; i++) {
				candidates.addElement(materialItems[i]);
			}
			break;
		case 4:
			break;
		default:
			System.out.println("have not this ITEM_TYPE" + rewardType);
			break;
		}
		rewards.addElement(candidates.elementAt(GameMath.nextRandom(candidates.size())));
	}

	public static void resetReward() {
		rewardType = 0;
		rewards.removeAllElements();
	}

	/**
	 * Entries are space-separated triples map\npc\value, e.g. "3\12\2 5\4\1". Each sets the npc's
	 * story cell on that map, and npcs on the current map also get trigger 13 at once.
	 */
	public static void activateMissions(String missionNos) {
		if (missionNos.equals("0")) {
			return;
		}
		String[] entries = TextUtil.split(missionNos, ' ');
		for (int j = 0; j < entries.length; j++) {
			String[] parts = TextUtil.split(entries[j], '\\');
			Story.cellValue(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), true);
			if (ResourceManager.mapId == Integer.parseInt(parts[0])) {
				queueEvent((byte) 2, (byte) Integer.parseInt(parts[1]), (byte) 13, null);
				processEvents();
			}
		}
	}

	public static boolean isReplayEnabled() {
		return replayEnabled;
	}

	/**
	 * Replays queued inputs one every queueInterval calls. If the action list holds an entry with
	 * the same key, that entry is removed and the key is replayed by getReplayKey; an empty queue
	 * sets queueDelay to -1.
	 */
	public static long nextReplayKey() {
		long key = 0L;
		if (replaying) {
			return 0L;
		}
		if (hero.inputQueue.size() > 0 && hero.queueDelay >= 0) {
			if (hero.queueDelay > 0) {
				hero.queueDelay--;
			}
			if (hero.queueDelay == 0) {
				Vector entry = (Vector) hero.inputQueue.elementAt(0);
				key = keyForSkill(((byte[]) entry.elementAt(0))[0]);
				boolean found = false;
				for (int i = 0, size = hero.actionList.size(); i < size; i++) {
					Vector action = (Vector) hero.actionList.elementAt(i);
					if (keyForSkill(((byte[]) action.elementAt(0))[0]) == key) {
						hero.actionList.removeElementAt(i);
						found = true;
						break;
					}
				}
				if (found) {
					replaying = true;
					replayKey = key;
				} else {
					replaying = false;
					replayKey = 0L;
				}
				hero.queueDelay = hero.queueInterval;
				hero.inputQueue.removeElementAt(0);
				if (hero.inputQueue.size() == 0) {
					hero.queueDelay = -1;
				}
				return key;
			}
		}
		return key;
	}

	public static boolean isReplayPending() {
		return !paused && hero != null && hero.queueDelay >= 0;
	}

	/**
	 * Returns the armed key for replayDelay + 1 calls, then rearms the delay and ends the replay.
	 */
	public static long getReplayKey() {
		long key = 0L;
		if (replaying) {
			if (hero.replayDelay > 0) {
				hero.replayDelay--;
			} else {
				hero.replayDelay = hero.replayInterval;
				replaying = false;
			}
			key = replayKey;
		}
		return key;
	}

	/**
	 * Maps a skill type to a key mask. Types 13 and 14 share a mask, and unknown types give 0.
	 */
	private static long keyForSkill(byte type) {
		long key = 0L;
		switch (type) {
		case 0:
			key = 65536L;
			break;
		case 1:
			key = 131072L;
			break;
		case 2:
			key = 262144L;
			break;
		case 3:
			key = 524288L;
			break;
		case 4:
			key = 1048576L;
			break;
		case 5:
			key = 2097152L;
			break;
		case 6:
			key = 4194304L;
			break;
		case 7:
			key = 8388608L;
			break;
		case 8:
			key = 16777216L;
			break;
		case 9:
			key = 33554432L;
			break;
		case 10:
			key = 1024L;
			break;
		case 11:
			key = 8L;
			break;
		case 12:
			key = 536870912L;
			break;
		case 13:
			key = 1073741824L;
			break;
		case 14:
			key = 1073741824L;
			break;
		default:
			break;
		}
		return key;
	}

	/**
	 * Level gain stops at 99, the same cap as in onChargeResult.
	 */
	protected static void tryLevelUp() {
		if (hero.checkLevelUp() && hero.level <= 98) {
			hero.levelUp();
		}
	}

	/** 显示数字 */
	private static void drawNumber(Graphics g, short itemNo, int tModId1, int spacing,
			int number, int x, int y, int frame, int anchor, int level) {
		// Counts digits by raising the limit tenfold while the value reaches it, up to 9 digits,
		// e.g. 1234 gives 4. The sign is dropped, and digits are drawn left to right spacing + 1
		// pixels apart.
		int digitCount = 1;
		int value = Math.abs(number);
		int limit = 10;
		for (int i = 0; i < 8 && value >= limit; i++) {
			if (limit >= 10) {
				limit *= 10;
			}
			digitCount++;
		}
		int[] digits = new int[digitCount];
		for (int i = digits.length - 1; i >= 0; i--) {
			digits[i] = value % 10;
			value /= 10;
		}
		for (int i = 0; i < digits.length; i++) {
			ResourceManager.uiSprites[30].drawFrame(g, x + (spacing + 1) * i, y, frame, digits[i], 20);
		}
	}

	public static int getChallengeScore(int index) {
		return challengeStats[7][index];
	}

	/**
	 * Ranks against the current challenge's thresholds whatever score is passed, e.g. 5500 on
	 * challenge 0 misses 7000 and 6000 and meets 5000, giving rank 2.
	 */
	public static int getRank(int score) {
		if (challengeIndex >= 0 && challengeIndex <= 4) {
			for (short i = 0; i < 5; i++) {
				if (score >= SCORE_LEVELS[challengeIndex][i]) {
					return i;
				}
			}
			return 4;
		}
		return 4;
	}

	/**
	 * Challenge 0 rewards any rank, 1 needs rank 1 or better, 2 needs rank 0, and the others give
	 * nothing. An already unlocked item is not given again.
	 */
	public static void giveChallengeReward() {
		Item goodIT;
		switch (challengeIndex) {
		case 0:
			goodIT = Player2.findItemOfType((short) 8, (byte) 2);
			break;
		case 1:
			goodIT = Player2.findItemOfType((short) 9, (byte) 2);
			if (getRank(getChallengeScore(challengeIndex)) > 1) {
				return;
			}
			break;
		case 2:
			goodIT = Player2.findItemOfType((short) 10, (byte) 2);
			if (getRank(getChallengeScore(challengeIndex)) > 0) {
				return;
			}
			break;
		default:
			return;
		}
		if (hero.isUnlocked(goodIT, (byte) 2)) {
			return;
		}
		hero.giveItem(goodIT, (byte) 2);
		Story.showMessage(1, "\u83b7\u5f97\u67aa\u68b0-" + goodIT.toString(), 0, null);
		System.out.println("\u83b7\u5f97\u67aa\u68b0" + goodIT.toString());
	}

	/**
	 * Zeroes all eight statistic rows for this challenge. The warp and timer start on the next
	 * world tick, which reads challengeStarting.
	 */
	public static void startChallenge(int index, int level) {
		difficulty = level;
		challengeIndex = index;
		challengeStarting = true;
		challengeStats[0][challengeIndex] = 0;
		challengeStats[1][challengeIndex] = 0;
		challengeStats[2][challengeIndex] = 0;
		challengeStats[3][challengeIndex] = 0;
		challengeStats[4][challengeIndex] = 0;
		challengeStats[6][challengeIndex] = 0;
		challengeStats[5][challengeIndex] = 0;
		challengeStats[7][challengeIndex] = 0;
	}

	private static void stopChallenge() {
		countdown = false;
		difficulty = 0;
		timerRunning = false;
		challengeActive = false;
	}

	public static boolean isChallengeLocked(int i) {
		return challengeLocked[i];
	}

	/**
	 * Challenges 0 and 1 are always open, 2 needs both cleared, and 3 and 4 each need the one
	 * before.
	 */
	public static boolean isChallengeUnlocked(int index) {
		switch (index) {
		case 0:
		case 1:
			return true;
		case 2:
			return challengeCleared[0] && challengeCleared[1];
		case 3:
		case 4:
			return challengeCleared[index - 1];
		default:
			return false;
		}
	}

	public static void unlockChallenge(int index) {
		challengeLocked[index] = false;
	}

	/**
	 * Each array is preceded by its length. loadChallenges writes back into the fixed arrays using
	 * those lengths, so these arrays must not shrink between a save and a later load.
	 */
	private static void saveChallenges(DataOutputStream dos) throws IOException {
		dos.writeInt(challengeIndex);
		dos.writeInt(difficulty);
		dos.writeBoolean(timerRunning);
		dos.writeBoolean(challengeActive);
		dos.writeInt(timeLeft);
		dos.writeInt(challengeLocked.length);
		for (int i = 0; i < challengeLocked.length; i++) {
			dos.writeBoolean(challengeLocked[i]);
		}
		dos.writeInt(challengeCleared.length);
		for (int i = 0; i < challengeCleared.length; i++) {
			dos.writeBoolean(challengeCleared[i]);
		}
		dos.writeInt(challengeStats.length);
		for (int i = 0; i < challengeStats.length; i++) {
			dos.writeInt(challengeStats[i].length);
			for (int j = 0; j < challengeStats[i].length; j++) {
				dos.writeInt(challengeStats[i][j]);
			}
		}
		dos.writeInt(bestStats.length);
		for (int i = 0; i < bestStats.length; i++) {
			dos.writeInt(bestStats[i].length);
			for (int j = 0; j < bestStats[i].length; j++) {
				dos.writeInt(bestStats[i][j]);
			}
		}
	}

	private static void loadChallenges(DataInputStream dis) throws IOException {
		UiManager.selectedChallenge = challengeIndex = dis.readInt();
		difficulty = dis.readInt();
		timerRunning = dis.readBoolean();
		challengeActive = dis.readBoolean();
		timeLeft = dis.readInt();
		int length = dis.readInt();
		for (int i = 0; i < length; i++) {
			challengeLocked[i] = dis.readBoolean();
		}
		length = dis.readInt();
		for (int i = 0; i < length; i++) {
			challengeCleared[i] = dis.readBoolean();
		}
		length = dis.readInt();
		for (int i = 0; i < length; i++) {
			int count = dis.readInt();
			for (int j = 0; j < count; j++) {
				challengeStats[i][j] = dis.readInt();
			}
		}
		length = dis.readInt();
		for (int i = 0; i < length; i++) {
			int count = dis.readInt();
			for (int j = 0; j < count; j++) {
				bestStats[i][j] = dis.readInt();
			}
		}
	}

	/**
	 * 510 frames, 30 seconds at 17 per second, before the cleared challenge is scored.
	 */
	public static void startCountdown() {
		countdown = true;
		timeLeft = 510;
		timerRunning = true;
	}

	/**
	 * Clears the time taken, marks the challenge not cleared, and lets the next tick show the
	 * failure message.
	 */
	public static void failChallenge() {
		challengeStats[0][challengeIndex] = 0;
		hero.setState(0, hero.state[9], false, false, false);
		challengeCleared[challengeIndex] = false;
		showResult = true;
		stopChallenge();
	}

	/** 最近一次合成的结果：0 无，1 成功，2 失败（界面读取后清零） */
	public static int craftResult = 0;
	/** 存档界面由剧情在游戏中打开，关闭时回到游戏 */
	public static boolean inGame = false;
	/** 商店界面出售的物品（Item） */
	public static Vector shopItems = new Vector();
	/** 击杀 101 类敌人的次数 */
	public static int killCount = 0;
	public static final int maxLevel = 99;
	/** 置位时攻击不产生效果 */
	public static boolean pendingImmunity = false;
	/** 本次移动碰到了 NPC 或触发块 */
	public static boolean touchedTrigger = false;
	public static byte touchedTriggerId = 0;
	/** 菜单预览中动画照常推进 */
	public static boolean inMenu = false;
	/** 死亡时回满血 */
	public static boolean immortal = false;
	/** 剧情给予的一次复活 */
	public static boolean reviveAvailable = false;
	/** 死亡时提供付费复活而不是直接结束 */
	public static boolean skipGameOver = true;
	public static boolean potionsEnabled = true;
	/** 剧情设置的背景音乐值 */
	public static byte musicTrack = 0;
	public static boolean needsRedraw = false;
	/** 交给 remapUiLinks 的替换偏移 */
	public static byte offsetX = 0;
	public static byte offsetY = 0;

	/** 游戏中存档后关闭界面，回到剧情/游戏 */
	public static void resume() {
		inGame = false;
		popConsole();
	}

	public static void clearDungeonResult() {
		showResult = false;
	}

	/** 竞技场（地图 47）限时对战开始 */
	public static void startCombat() {
		startCountdown();
	}

	/** 提前结束竞技场对战：停止倒计时，不计分 */
	public static void endCombat() {
		countdown = false;
		stopChallenge();
	}

	/**
	 * Always false. Tutorial behaviour in this class depends on isTutorial, the map 0 check.
	 */
	public static boolean isTutorialMode() {
		return false;
	}

	public static boolean isHardMode() {
		return false;
	}

	public static boolean isBuffBlocked() {
		return false;
	}
}
