/*
 * Builds, runs and paints the game's full-screen menu screens from static state. buildScreen turns
 * a screen id from 0 to 13 into (Byte tag, Drawable) pairs in elements, and the order of those
 * pairs fixes the panel index that getPanel and the per-screen input code later use. updateScreen
 * is called once per frame and moves through three phases: phase 0 clears and rebuilds the current
 * screen, phase 1 sends key presses either to the top MenuController on dialogStack or to each
 * panel whose selected flag is set, and phase 2 empties everything and returns true once.
 * openScreen and switchScreen only set screenId and reset phase to 0, so a screen change takes
 * effect on the next updateScreen call. paint draws the pairs in order and then the top dialog
 * over them, while the remaining helpers build widgets for equipment, skills, crafting slots, shop
 * details and map cells and rewrite their drawing entries in place as the player acts.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one current screen and one dialog stack. In elements, pair n
 * keeps its Byte tag at index 2n and its Drawable at 2n + 1. Tag 4 goes with UiPanel and tag 1
 * with DialogState. pushDialog and popDialog change dialogCount together with dialogStack.
 */
public final class UiManager
{
	/** 当前界面的组件，按 (类型, 组件) 成对存放 */
	public static Vector<Object> elements = new Vector<Object>();

	/** 当前显示的界面索引 */
	public static byte screenId = 0;

	/** 当前打开的对话框数量 */
	public static int dialogCount = 0;

	/** 对话框栈 */
	public static Vector<MenuController> dialogStack = new Vector<MenuController>();

	/** 副本列表标题需要刷新 */
	private static boolean listRefreshPending = false;

	/** 副本详情文字需要刷新 */
	private static boolean detailRefreshPending = false;

	/** 当前选中的副本 */
	static int selectedChallenge = 0;

	/** 副本结算结果需要显示 */
	private static boolean resultPending = false;

	/**
	 * Set to true just before GameMain.startChallenge runs from the challenge detail screen;
	 * nothing in this class sets it back to false.
	 */
	static boolean pendingAction = false;

	/** 背包分类名称：装备、魔矿石、道具 */
	private static String[] tabNames;

	/**
	 * Six text slots indexed by the equipment category in item.header[1] (0 to 5). The shop screen
	 * uses them as its body texts: slot 0 is written from the first shop item, and fillItemDetail
	 * writes the slot of an item's category when it equips that item.
	 */
	private static String[] selectedLabels;

	/**
	 * Rows are indexed by equipment category. When fillItemDetail equips an item, it fills columns
	 * 0 to 7 of that row with item.attributes[3] through attributes[10], converted to strings.
	 */
	private static String[][] statTexts;

	/**
	 * Holds 0, 9 and 15, filled in by the static initializer.
	 */
	public static final byte[] tierWeights;

	public static byte lastResult;

	/** 地图单元格坐标（x, y 像素） */
	private static short[][] cellPositions;

	/** 地图单元格名称 */
	private static String[][] cellNames;

	/** 当前选中的地图单元格 */
	private static int cursorCell;

	/**
	 * Set by fillItemDetail to the cursor index when a category-7 item is acted on with type 1.
	 * The closing phase of updateScreen resets it to 0.
	 */
	public static int selectedItem;

	/**
	 * Within this class it is only reset to 0, by the closing phase of updateScreen.
	 */
	public static int pendingCode;

	/** 界面阶段 (0=创建 1=运行 2=关闭) */
	public static byte phase;

	/** 界面是否已关闭 */
	public static boolean closed;

	// ========== 任务界面文字 ==========
	private static Vector<String[]> taskTexts;
	/**
	 * Display names of the listed tasks, in the order they were found. Each name is a
	 * status-dependent text line followed by the task name. The list is cleared and refilled every
	 * time the task screen is built.
	 */
	private static Vector<String> taskLabels;
	/**
	 * Array copy of taskLabels. Every task row shares this one array as its text list and draws
	 * the entry at its own row index.
	 */
	private static String[] taskLines;

	public static String[][] labelTable;

	private static int unusedA;

	private static int unusedB;

	/** 合成动画剩余帧数 */
	private static int craftTimer;
	/** 合成图标的闪动帧 */
	private static int craftFrame;
	/** 开始精炼的时间，-1 表示未开始 */
	private static long craftStartTime;
	/**
	 * Socket position that insertGem writes the stone into; if the socket is occupied, it is
	 * emptied first.
	 */
	public static int socketIndex;
	/** 连招文字的滚动偏移 */
	private static int textOffset;

	/** 是否允许切换界面 */
	private static boolean inputEnabled;

	/**
	 * Sets up the tables and starting values before any screen is built. craftStartTime starts at
	 * -1 so that the first refine tick of a hold records the time. inputEnabled starts true so the
	 * page keys work until disableInput is called.
	 */
	static
	{
		String[] statLabels = { "\u8840\u91cf", "\u653b\u5f3a", "\u62a4\u7532", "\u91cd\u51fb", "\u66b4\u51fb",
				"\u7b49\u7ea7", "\u9b42", "\u4f53\u529b", "\u529b\u91cf", "\u654f\u6377", "\u70b9\u6570" };
		String[] petLabels = { "\u5ba0\u7269", "\u653e\u51fa", "\u6536\u56de" };
		// Three bag tab labels, one per tab widget on the shop screen. Each tab's highlight width
		// is measured from its own label with GameMain.font.
		tabNames = new String[]
		{ "\u88c5\u5907", "\u9b54\u77ff\u77f3", "\u9053\u5177" };
		// Sized 6 to cover equipment categories 0 to 5 in item.header[1].
		selectedLabels = new String[6];
		statTexts = new String[11][11];
		byte[] weaponWeights = { 9, 6, 6 };
		byte[] weights = new byte[3];
		weights[1] = 9;
		weights[2] = 15;
		tierWeights = weights;
		byte[] armorWeights = new byte[3];
		armorWeights[1] = 8;
		armorWeights[2] = 14;
		lastResult = 0;
		// 53 map cells, matching the 53 rows read from table 7 and the 53 name lines read when the
		// map screen is built.
		cellPositions = new short[53][2];
		cellNames = new String[53][2];
		cursorCell = 0;
		selectedItem = 0;
		pendingCode = 0;
		phase = 0;
		closed = false;
		taskTexts = new Vector<String[]>();
		taskLabels = new Vector<String>();
		// Replaced by an array sized to the actual task count each time the task screen is built.
		taskLines = new String[10];
		short[][] framePositions = new short[6][];
		short[] firstFrame = new short[2];
		firstFrame[0] = 44;
		framePositions[0] = firstFrame;
		short[] secondFrame = new short[2];
		secondFrame[0] = 176;
		framePositions[1] = secondFrame;
		framePositions[2] = new short[] { 19, 23 };
		framePositions[3] = new short[] { 201, 23 };
		framePositions[4] = new short[] { 44, 46 };
		framePositions[5] = new short[] { 176, 46 };
		short[][] faceOffsets = { { 18, 25 }, { 18, -12 }, { 40, 25 }, { 40, -36 }, { 18, 25 }, { 18, -12 } };
		unusedA = 0;
		unusedB = 0;
		craftTimer = 0;
		// The craft animation flips craftFrame between 1 and 0. createCraftWidget accepts only
		// those two values and returns null for any other frame.
		craftFrame = 1;
		// -1 means no confirm-key hold is in progress. startRefine measures elapsed time only
		// while the value is positive.
		craftStartTime = -1L;
		socketIndex = 0;
		inputEnabled = true;
	}

	/**
	 * Appends a dialog and increments dialogCount, so from the next call updateScreen and paint
	 * treat it as the top dialog. Each push is expected to be undone with popDialog.
	 */
	public static void pushDialog(MenuController dialog)
	{
		dialogStack.addElement(dialog);
		dialogCount++;
	}

	/**
	 * Removes a dialog by 1-based position. popDialog(dialogCount) drops the top one, -1 clears
	 * the whole stack, and 0 or any other negative value changes nothing.
	 */
	public static void popDialog(int index)
	{
		if (index == -1)
		{
			if (dialogStack != null)
			{
				dialogStack.removeAllElements();
			}
			dialogCount = 0;
			return;
		}
		// Position n maps to vector index n - 1. For example, with two dialogs open, popDialog(2)
		// removes index 1 and leaves dialogCount at 1.
		if (index > 0)
		{
			dialogStack.removeElementAt(index - 1);
			dialogCount--;
		}
	}

	/**
	 * Used to enter the UI from outside. Besides resetting the phase so the screen is rebuilt on
	 * the next updateScreen, it calls GameMain.pushConsole with state 8.
	 */
	public static void openScreen(byte id)
	{
		phase = 0;
		screenId = id;
		GameMain.pushConsole((byte) 8);
	}

	/**
	 * Changes screens from inside the UI. elements is left untouched here; phase 0 of the next
	 * updateScreen clears and rebuilds it. This is why the input handlers usually stop processing
	 * the frame right after calling this.
	 */
	public static void switchScreen(byte id)
	{
		phase = 0;
		screenId = id;
	}

	/**
	 * Appends the pairs for one screen to elements. The order of the addElement calls matters:
	 * getPanel(n) returns the n-th pair, and the input code in updateScreen addresses panels and
	 * their widgets by those positions. Reordering panels or widgets therefore means updating the
	 * matching handler. The sixth UiPanel constructor argument is the id that the handlers compare
	 * against getPanelId(); id 0 marks a background.
	 */
	private static void buildScreen(byte id)
	{
		switch (id)
		{
			// Character stats. Pair 0 is the background holding the title, the body, seven stat
			// widgets and a pet widget. Pair 1 is a 3 by 7 grid of the hero's consumables with id
			// 3, and it is the only panel here whose cursor the arrow keys move.
			case 0:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				UiWidget body;
				(body = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				body.addPanelBox(26, 3, 60, 80, 0, 5, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 216, 90, 0, 80, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 216, 70, 0, 165, 0, 1, 0, 0, 20);
				int[] clip = new int[4];
				clip[2] = Camera.screenWidth;
				clip[3] = Camera.screenHeight;
				body.addHeroAnimation(42, 120, 0, clip);
				background.addWidget(body);
				short[] bounds = new short[4];
				// Measures frame 23 of sprite 26 into bounds. The stride between stat rows is
				// bounds[3] - bounds[1] + 5, so bounds of 0 and 18 would give 23 pixels.
				ResourceManager.uiSprites[26].computeBounds(bounds, 0, 0, 23, 0);
				int stride = bounds[3] - bounds[1] + 5;
				// Twelve values are gathered, but the loop below shows only the first seven. Index
				// i is drawn with addImage(26, 7, i, …) next to its number.
				int[] stats = { GameMain.hero.health, GameMain.hero.power, GameMain.hero.defense, GameMain.hero.xpBonus,
						GameMain.hero.extraA, GameMain.hero.extraV, GameMain.hero.level, GameMain.hero.souls,
						GameMain.hero.vitality, GameMain.hero.strength, GameMain.hero.agility, GameMain.hero.attributePoints };
				// Indices 0 to 5 fill two columns: even i at x 55 and odd i at x 135, on row i /
				// 2. For example, i = 3 lands at x 135, y 75 + stride. Index 6, the hero level,
				// sits alone at (90, 55).
				for (int i = 0; i < 7; i++)
				{
					UiWidget statWidget;
					if (i != 6)
					{
						// 两列排列数值
						if (i % 2 == 0)
						{
							statWidget = new UiWidget(55, 75 + i / 2 * stride, 80, 23, i + 2);
						} else
						{
							statWidget = new UiWidget(135, 75 + i / 2 * stride, 80, 23, i + 2);
						}
						statWidget.setSelectable(false);
						statWidget.addImage(26, 7, i, 32, 8, 20);
						statWidget.addNumber(30, 0, stats[i], 86, 4, 1, 0);
					} else
					{
						(statWidget = new UiWidget(90, 55, 80, 23, i + 2)).setSelectable(false);
						statWidget.addImage(26, 7, i, 32, 8, 20);
						statWidget.addNumber(30, 0, stats[i], 86, 4, 1, 0);
					}
					background.addWidget(statWidget);
				}
				UiWidget petWidget;
				(petWidget = new UiWidget(5, 140, 80, 23, 8)).setSelectable(false);
				petWidget.addImage(27, 21, 0, 32, 13, 20);
				petWidget.addImage(27, 21, 1, 32, 13, 20);
				background.addWidget(petWidget);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				UiPanel itemGrid;
				(itemGrid = new UiPanel(68, 152, 175, 80, (byte) 0, 3, true)).setShowIdleCursor(false);
				itemGrid.setItems(GameMain.hero.consumables);
				itemGrid.enableCellLayout();
				itemGrid.setGrid(3, 7, 3, 7, 0, 0);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(itemGrid);
				return;
			}
			// Equipment lists. Pair 0 is the background, whose widget 2 is the soul counter. Pair
			// 1 is the type-0 list (id 1), pair 2 the type-2 list (id 3) and pair 3 the type-1
			// list (id 2). Only the type-0 list starts selected.
			case 1:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				UiWidget body;
				(body = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				body.addPanelBox(26, 3, 40, 60, 15, 30, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 40, 40, 15, 85, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 40, 50, 15, 120, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 216, 70, 0, 165, 0, 1, 0, 0, 20);
				body.addImage(27, 22, 0, 35, 60, 20);
				body.addImage(27, 22, 1, 35, 105, 20);
				body.addImage(27, 22, 2, 35, 145, 20);
				body.addImage(27, 23, 0, 90, 17, 20);
				background.addWidget(body);
				// Becomes widget 2 of the background. The refine handler replaces index 2 to
				// refresh the soul count.
				background.addWidget(createSoulWidget(162, 65, 2));
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 武器栏
				UiPanel weaponList;
				(weaponList = new UiPanel(90, 110, 160, 60, (byte) 0, 1, true)).setGrid(1, Player2.weaponTier, 1, 3, 0, 0);
				weaponList.enableCellLayout();
				// Player2.weaponTier sets both the column count and the number of item widgets
				// made; three columns are visible at a time.
				for (int i = 0; i < Player2.weaponTier; i++)
				{
					UiWidget button;
					(button = createEquipWidget((short) i, (byte) 0, 0, 0)).setSelectable(true);
					weaponList.addWidget(button);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(weaponList);
				// 枪械栏
				UiPanel ringList;
				(ringList = new UiPanel(90, 160, 160, 60, (byte) 0, 3, false)).setGrid(1, Player2.ringTier, 1, 3, 0, 0);
				ringList.enableCellLayout();
				for (int i = 0; i < Player2.ringTier; i++)
				{
					UiWidget button;
					(button = createEquipWidget((short) i, (byte) 2, 0, 0)).setSelectable(false);
					ringList.addWidget(button);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(ringList);
				// 护甲栏
				UiPanel armorList;
				(armorList = new UiPanel(90, 200, 160, 60, (byte) 0, 2, false)).setGrid(1, Player2.armorTier, 1, 3, 0, 0);
				armorList.enableCellLayout();
				for (int i = 0; i < Player2.armorTier; i++)
				{
					UiWidget button;
					(button = createEquipWidget((short) i, (byte) 1, 0, 0)).setSelectable(false);
					armorList.addWidget(button);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(armorList);
				// The three link calls chain the lists into a cycle, so movePreviousLinked and
				// moveNextLinked in updateScreen carry focus between them with the up and down
				// keys.
				weaponList.link(armorList, ringList, null, null, null);
				ringList.link(weaponList, armorList, null, null, null);
				armorList.link(ringList, weaponList, null, null, null);
				return;
			}
			// Skills. Pair 0 is the background, with the soul counter at widget 2. It is followed
			// by four 13-entry lists: skill animations (pair 1, id 2), combo keys (pair 2, id 1),
			// upgrade buttons (pair 3, id 4) and skill status texts (pair 4, id 3). All four start
			// selected, so one arrow press reaches each of them and they keep the same skill
			// index.
			case 2:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				UiWidget body;
				(body = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				body.addPanelBox(26, 3, 190, 90, 15, 5, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 213, 70, 2, 105, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 213, 70, 2, 170, 0, 1, 0, 0, 20);
				body.addImage(27, 23, 0, 150, 100, 20);
				body.addImage(26, 31, 4, 105, 100, 20);
				body.addImage(26, 31, 5, 105, 250, 20);
				background.addWidget(body);
				background.addWidget(createSoulWidget(222, 148, 2));
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 技能动画
				UiPanel animationList;
				(animationList = new UiPanel(32, 60, 180, 80, (byte) 0, 2, true)).setGrid(13, 1, 1, 1, 0, 0);
				for (int i = 0; i < 13; i++)
				{
					// Each entry plays the hero animation for skill i, centred horizontally and
					// clipped to the whole screen.
					UiWidget button = new UiWidget(190, 90, 0);
					int[] clip = new int[4];
					clip[2] = Camera.screenWidth;
					clip[3] = Camera.screenHeight;
					button.addHeroAnimation(Camera.screenWidth / 2, 130, GameMain.hero.getSkillId(i), clip);
					animationList.addWidget(button);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(animationList);
				// 技能连招
				UiPanel comboList;
				(comboList = new UiPanel(0, 160, 175, 130, (byte) 0, 1, true)).setGrid(13, 1, 1, 1, 0, 0);
				comboList.enableCellLayout();
				for (int i = 0; i < 13; i++)
				{
					comboList.addWidget(createSkillComboWidget(0, 220, i, 0));
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(comboList);
				// 技能升级
				UiPanel upgradeList;
				(upgradeList = new UiPanel(116, 198, 32, 32, (byte) 0, 4, true)).setGrid(13, 1, 1, 1, 0, 0);
				upgradeList.enableCellLayout();
				for (int i = 0; i < 13; i++)
				{
					upgradeList.addWidget(createSkillUpgradeWidget(0, 0, i));
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(upgradeList);
				// 技能说明
				UiPanel infoList;
				(infoList = new UiPanel(0, 220, 175, 130, (byte) 0, 3, true)).setGrid(13, 1, 1, 1, 0, 0);
				infoList.enableCellLayout();
				for (int i = 0; i < 13; i++)
				{
					infoList.addWidget(createSkillNameWidget(0, 220, i));
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(infoList);
				return;
			}
			// Task list. Walks all 37 mission slots and keeps those whose status in
			// GameMain.missions element 0 is 1 or 2. For each kept task it builds one description
			// and one label, in the order found.
			case 3:
			{
				// Indexed by list position (writeIndex), not by mission slot, so it lines up with
				// the row index used when the rows are drawn.
				boolean[] completed = new boolean[37];
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				UiWidget body;
				(body = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				body.addPanelBox(26, 3, 217, 70, 0, 165, 0, 1, 0, 0, 20);
				// Both vectors are static and still hold the previous visit's data, so they are
				// cleared before refilling.
				taskTexts.removeAllElements();
				taskLabels.removeAllElements();
				// Placeholder texts that remain only if no task qualifies. Each kept task then
				// resets the body to the first task's entry.
				body.setTexts(new String[]
				{ "\u65e0\u7b80\u4ecb", "\u65e0\u7b80\u4ecb" });
				int writeIndex = 0;
				for (int i = 0; i < 37; i++)
				{
					if (1 == ((byte[]) GameMain.missions.elementAt(0))[i]
							|| 2 == ((byte[]) GameMain.missions.elementAt(0))[i])
					{
						String[] info = new String[2];
						info[0] = ((String[]) GameMain.missions.elementAt(2))[i];
						byte mission;
						// Missions whose type in element 5 is 2 or 3 get extra text. For status 1
						// this is missionTimers[i] over the target in element 7, for example 3/10;
						// for status 2 it is a fixed completion string.
						if ((mission = ((byte[]) GameMain.missions.elementAt(5))[i]) == 2 || mission == 3)
						{
							if (1 == ((byte[]) GameMain.missions.elementAt(0))[i])
							{
								info[0] = info[0] + "\u4efb\u52a1\u76ee\u6807" + GameMain.missionTimers[i] + "/"
										+ ((short[]) GameMain.missions.elementAt(7))[i];
							} else
							{
								info[0] = info[0] + "\u4efb\u52a1\u5df2\u5b8c\u6210";
							}
						}
						taskTexts.addElement(info);
						body.setTexts(taskTexts.elementAt(0));
						String name;
						if (1 == ((byte[]) GameMain.missions.elementAt(0))[i])
						{
							name = TextUtil.getLine(ResourceManager.texts[7], 4)
									+ ((String[]) GameMain.missions.elementAt(1))[i];
						} else
						{
							completed[writeIndex] = true;
							name = TextUtil.getLine(ResourceManager.texts[7], 3)
									+ ((String[]) GameMain.missions.elementAt(1))[i];
						}
						taskLabels.addElement(name);
						writeIndex++;
					}
				}
				taskLines = new String[taskLabels.size()];
				for (int i = 0; i < taskLabels.size(); i++)
				{
					taskLines[i] = taskLabels.elementAt(i);
				}
				body.addTextArea(0, 190, 50, 15, 175, 20, 0, 1048575, 0, 1);
				background.addWidget(body);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 任务列表
				UiPanel taskPanel = new UiPanel(20, 65, 190, 140, (byte) 0, 1, true);
				// With no tasks, eight rows each show a single placeholder text and the grid shows
				// four rows at a time.
				if (taskLabels.size() == 0)
				{
					for (int i = 0; i < 8; i++)
					{
						String[] empty = { "\u65e0\u4efb\u52a1" };
						UiWidget row;
						(row = new UiWidget(85, 30, 2)).setSelectable(true);
						row.setTexts(empty);
						row.addPanelBox(26, 3, 190, 35, 5, -1, 0, 1, 0, 0, 20);
						row.addText(0, 90, 6, 17, 0, 16777215);
						row.setCursorImage(29, 0, 0, 100, 12, 20);
						taskPanel.addWidget(row);
						taskPanel.enableCellLayout();
						taskPanel.setGrid(7, 1, 4, 1, 0, 0);
					}
				} else
				{
					// Eight rows are always created. Row i draws entry i of taskLines when a task
					// exists at that index, and a placeholder array otherwise. The grid has
					// max(task count, 4) rows with four visible, so 2 tasks give 4 rows and 6
					// tasks give 6.
					for (int i = 0; i < 8; i++)
					{
						String[] empty = { "\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1",
								"\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1",
								"\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1", "\u65e0\u4efb\u52a1" };
						UiWidget row;
						(row = new UiWidget(85, 30, i + 2)).setSelectable(true);
						row.addPanelBox(26, 3, 170, 35, 5, -1, 0, 1, 0, 0, 20);
						if (i < taskLabels.size())
						{
							row.setTexts(taskLines);
						} else
						{
							row.setTexts(empty);
						}
						// 已完成的任务用绿色显示
						if (completed[i])
						{
							row.addText(i, 90, 6, 17, 0, 65280);
						} else
						{
							row.addText(i, 90, 6, 17, 0, 16777215);
						}
						row.setCursorImage(29, 0, 0, 130, 12, 20);
						taskPanel.addWidget(row);
						taskPanel.enableCellLayout();
						taskPanel.enableScrollBar();
						taskPanel.setGrid(Math.max(taskLines.length, 4), 1, 4, 1, 0, 0);
					}
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(taskPanel);
				return;
			}
			// World map. Converts the table 7 grid coordinates of each of the 53 cells to pixels
			// as field * 13 plus an offset. For example, column 1 = 3 and column 2 = 5 give (64,
			// 77). A cell whose two fields are both 0 ends up at (25, 12), which every map loop
			// treats as an empty slot.
			case 4:
			{
				for (int i = 0; i < 53; i++)
				{
					cellPositions[i][0] = (short) (ResourceManager.readField(ResourceManager.tables[7], i, 1, 0, null, false) * 13 + 25);
					cellPositions[i][1] = (short) (ResourceManager.readField(ResourceManager.tables[7], i, 2, 0, null, false) * 13 + 12);
				}
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				UiWidget map;
				(map = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				map.addPanelBox(26, 3, 190, 50, 10, 170, 0, 1, 0, 0, 20);
				// The cursor starts on the player's current map cell, GameMain.mapIndex.
				cursorCell = GameMain.mapIndex;
				// Only column 0 of cellNames is filled, with line i of text block 5. The cell's
				// row array becomes the map widget's texts, so setText can later swap in another
				// cell's name.
				for (int i = 0; i < cellNames.length; i++)
				{
					cellNames[i][0] = TextUtil.getLine(ResourceManager.texts[5], i);
				}
				map.setTexts(cellNames[cursorCell]);
				map.addTextArea(0, 180, 30, 25, 180, 20, 0, 16777215, 0, 0);
				String[] connectionText = { "" };
				// 八个方向上每一段连线的偏移
				short[][] movements = new short[8][];
				// movements holds the pixel step of one line segment for directions 0 to 7.
				// Horizontal steps are 3 pixels, while vertical and diagonal steps are 6.
				short[] up = new short[2];
				up[1] = -6;
				movements[0] = up;
				movements[1] = new short[] { 6, -6 };
				short[] right = new short[2];
				right[0] = 3;
				movements[2] = right;
				movements[3] = new short[] { 6, 6 };
				short[] down = new short[2];
				down[1] = 6;
				movements[4] = down;
				movements[5] = new short[] { -6, 6 };
				short[] left = new short[2];
				left[0] = -3;
				movements[6] = left;
				movements[7] = new short[] { -6, -6 };
				for (int i = 0; i < cellPositions.length; i++)
				{
					// (25, 12) 表示未使用的单元格
					if (cellPositions[i][0] != 25 || cellPositions[i][1] != 12)
					{
						// Column 4 of the cell's table row holds its connection string, which
						// parseConnections turns into (direction, length) pairs.
						ResourceManager.readField(ResourceManager.tables[7], i, 4, 0, connectionText, false);
						byte[][] connections;
						if ((connections = parseConnections(connectionText[0])) != null)
						{
							for (int j = 0; j < connections.length; j++)
							{
								byte direction = connections[j][0];
								// Draws `length` dash images starting at the cell origin, each
								// shifted by k steps. For example, pair (2, 4) at (64, 77) puts
								// images at x 64, 67, 70 and 73, all at y 77.
								for (int k = 0; k < connections[j][1]; k++)
								{
									map.addImage(32, 7, direction,
											cellPositions[i][0] + movements[direction][0] * k,
											cellPositions[i][1] + movements[direction][1] * k, 20);
								}
							}
						}
					}
				}
				// Cells are drawn after all connection lines so the markers sit on top. The
				// current cell gets an animated image and the others a static one.
				for (int i = 0; i < cellPositions.length; i++)
				{
					if (cellPositions[i][0] != 25 || cellPositions[i][1] != 12)
					{
						if (i == GameMain.mapIndex)
						{
							map.addAnimatedImage(32, 4, 1, 4, cellPositions[i][0], cellPositions[i][1], 0, 20);
						} else
						{
							map.addImage(32, 1, 0, cellPositions[i][0], cellPositions[i][1], 20);
						}
					}
				}
				// This widget becomes widget 2 of the background. Fields [4] and [5] of its first
				// image entry hold the cursor position (cell position + 7), which the arrow keys
				// rewrite.
				UiWidget indicator;
				(indicator = new UiWidget(12, 50, 210, 250, 1)).addImage(29, 2, 0,
						cellPositions[GameMain.mapIndex][0] + 7, cellPositions[GameMain.mapIndex][1] + 7, 20);
				// 标记进行中任务的目标单元格
				for (int i = 0; i < 37; i++)
				{
					String label;
					// Column 17 holds "0" when a task has no map target. Otherwise, its first
					// backslash-separated field is parsed as the index of the cell to mark with an
					// animation.
					if ((1 == ((byte[]) GameMain.missions.elementAt(0))[i] || 2 == ((byte[]) GameMain.missions.elementAt(0))[i])
							&& !(label = ((String[]) GameMain.missions.elementAt(17))[i]).equals("0"))
					{
						String[] targets = TextUtil.split(label, '\\');
						map.addAnimatedImage(32, 2, 1, 4, cellPositions[Integer.parseInt(targets[0])][0],
								cellPositions[Integer.parseInt(targets[0])][1], 0, 20);
					}
				}
				// The background's widget order here is title 0, map 1, indicator 2, and the map
				// input code relies on it.
				background.addWidget(map);
				background.addWidget(indicator);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				return;
			}
			// Crafting. First returns any stones left in the craft slots to the bag. Then it lays
			// out the background (pair 0, craft widget at index 1), a two-button panel (pair 1, id
			// 1: index 0 crafts, index 1 unloads) and the magic stone grid (pair 2, id 2).
			case 5:
			{
				clearSlots();
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				// Frame 0 is the resting image; the craft animation in updateScreen swaps widget 1
				// between frames 0 and 1.
				background.addWidget(createCraftWidget(12, 50, 1, 0));
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 合成 / 卸下
				UiPanel buttonPanel;
				(buttonPanel = new UiPanel(150, 120, 60, 50, (byte) 0, 1, true)).setShowIdleCursor(false);
				for (int i = 0; i < 2; i++)
				{
					UiWidget button;
					(button = new UiWidget(60, 25, i + 2)).setSelectable(true);
					button.addImage(27, i + 11, -1, 40, 8, 20);
					button.setCursorImage(29, 0, 0, 60, 12, 20);
					buttonPanel.addWidget(button);
				}
				buttonPanel.enableCellLayout();
				buttonPanel.setGrid(2, 1, 2, 1, 0, 0);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(buttonPanel);
				UiPanel oreGrid;
				(oreGrid = new UiPanel(70, 180, 180, 70, (byte) 0, 2, false)).setShowIdleCursor(false);
				oreGrid.setItems(GameMain.hero.magicStones);
				oreGrid.enableCellLayout();
				oreGrid.setGrid(3, 7, 3, 7, 0, 0);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(oreGrid);
				UiPanel bottomPanel;
				(bottomPanel = new UiPanel(70, 255, 110, 70, (byte) 0, 3, false)).setGrid(1, 1, 1, 1, 0, 0);
				bottomPanel.enableCellLayout();
				// Up and down move focus between the button panel and the stone grid.
				buttonPanel.link(null, oreGrid, null, null, null);
				oreGrid.link(buttonPanel, null, null, null, null);
				return;
			}
			// Attribute summary. Stats 0 and 1 are drawn as rows of progress icons scaled to 8
			// units. Stats 2 to 7 are numbers placed 24 pixels apart, starting at y 100.
			case 6:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				title.addImage(26, 33, -1, 0, 130, 20);
				// Stat 0 is scaled by 8 / 12. A value of 9 gives 72 / 12 = 6 units, which
				// addProgressIcons draws as three full icons.
				addProgressIcons(title, (GameMain.hero.getStat((byte) 0) << 3) / 12, 18, 56, 10);
				// Stat 1 is divided by Player2.statScale instead, so a value equal to that scale
				// gives 8 units, or four full icons.
				addProgressIcons(title, (GameMain.hero.getStat((byte) 1) << 3) / Player2.statScale, 18, 80, 10);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 2), 80, 100, 2, 0);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 3), 80, 124, 2, 0);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 4), 80, 148, 2, 0);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 5), 80, 172, 2, 0);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 6), 80, 196, 2, 0);
				title.addNumber(30, 6, GameMain.hero.getStat((byte) 7), 80, 220, 2, 0);
				background.addWidget(title);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				return;
			}
			// Menu list. Five rows spaced 40 pixels apart take their images from order, so row i
			// shows frame 13 + order[i]: 13, 14, 16, 17 and 15.
			case 7:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget title;
				(title = new UiWidget(120, 30, 150, 24, 0)).setSelectable(false);
				title.addImage(27, id, -1, 0, 18, 20);
				background.addWidget(title);
				new UiWidget(12, 50, 210, 250, 1);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				UiPanel menuPanel = new UiPanel(40, 70, 160, 200, (byte) 0, 1, true);
				int row = 0;
				byte[] order = new byte[5];
				order[1] = 1;
				order[2] = 3;
				order[3] = 4;
				order[4] = 2;
				for (int i = 0; i < 5; i++)
				{
					UiWidget button;
					(button = new UiWidget(70, 90 + row * 40, 90, 30, row + 2)).enableTouch(true);
					button.setSelectable(true);
					button.addPanelBox(26, 3, 120, 36, -13, -9, 0, 1, 0, 0, 20);
					button.addImage(27, 13 + order[i], -1, 47, 8, 20);
					button.setCursorImage(29, 0, 0, 80, 12, 20);
					menuPanel.addWidget(button);
					row++;
				}
				menuPanel.setGrid(20, 1, 7, 1, 0, 0);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(menuPanel);
				return;
			}
			// Shop. Needs at least one shop item because element 0 is read. That item's category
			// picks the title frame and the text placed in selectedLabels[0]. Categories 0 to 5
			// use frame 19 with texts[14]; 6 keeps frame 17 with texts[1]; 7 uses frame 17 with
			// texts[5]; 8 uses frame 18 with texts[0].
			case 8:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 20);
				UiWidget body;
				(body = new UiWidget(0, 10, 240, 290, 0)).setSelectable(false);
				body.addPanelBox(26, 3, 200, 75, 20, 125, 0, 1, 0, 0, 20);
				body.addImage(26, 12, 0, 25, 260, 20);
				body.addNumber(30, 0, GameMain.hero.gold, 23, 265, 1, 1);
				Item first = (Item) GameMain.shopItems.elementAt(0);
				int titleFrame = 0;
				switch (first.header[1])
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						titleFrame = 2;
						selectedLabels[0] = first.texts[14];
						break;
					case 6:
						selectedLabels[0] = first.texts[1];
						break;
					case 7:
						titleFrame = 0;
						selectedLabels[0] = first.texts[5];
						break;
					case 8:
						titleFrame = 1;
						selectedLabels[0] = first.texts[0];
						break;
					default:
						break;
				}
				body.addImage(27, titleFrame + 17, 0, Camera.screenWidth >> 1, 28, 20);
				body.setTexts(selectedLabels);
				body.addTextArea(0, 175, 50, 30, 137, 20, 0, 16777215, 0, 1);
				background.addWidget(body);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 商店列表，最多显示三行
				int rows;
				// Eight items per row plus one extra row: 20 items give 3 rows and 30 give 4. The
				// visible height is capped at three 35-pixel rows, and the rest scrolls.
				int visibleRows = rows = GameMain.shopItems.size() / 8 + 1;
				if (rows > 3)
				{
					visibleRows = 3;
				}
				UiPanel shopGrid;
				(shopGrid = new UiPanel(30, 60, 175, visibleRows * 35, (byte) 0, 1, true)).setGrid(rows, 8, rows, 8, 0, 0);
				shopGrid.enableScrollBar();
				shopGrid.setItems(GameMain.shopItems);
				shopGrid.enableCellLayout();
				shopGrid.setShowIdleCursor(false);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(shopGrid);
				// 背包
				UiPanel bagGrid;
				(bagGrid = new UiPanel(70, 208, 175, 80, (byte) 0, 3, false)).setShowIdleCursor(false);
				// Pair order is background 0, shop grid 1 (id 1), bag grid 2 (id 3, starting with
				// bagItems) and tabs 3 (id 2).
				bagGrid.setItems(GameMain.hero.bagItems);
				bagGrid.enableCellLayout();
				bagGrid.setGrid(3, 7, 3, 7, 0, 0);
				bagGrid.enableScrollBar();
				elements.addElement(new Byte((byte) 4));
				elements.addElement(bagGrid);
				// 背包分类
				UiPanel tabPanel;
				(tabPanel = new UiPanel(15, 200, 30, 90, (byte) 0, 2, false)).setShowIdleCursor(false);
				for (int i = 0; i < 3; i++)
				{
					UiWidget tab;
					(tab = new UiWidget(17, 217 + (GameMain.fontHeight + 1) * i, 210, 250, i + 8)).setSelectable(true);
					// The first tab starts with frame 27 and the others with 19. Switching tabs in
					// updateScreen swaps these frame numbers to mark the current tab.
					if (i == 0)
					{
						tab.addRepeatRow(26, 27, GameMain.font.stringWidth(tabNames[i]), -2, -5, 20);
					} else
					{
						tab.addRepeatRow(26, 19, GameMain.font.stringWidth(tabNames[i]), -2, -5, 20);
					}
					tab.setTexts(tabNames);
					tab.addText(i, 3, -5, 20, 0, 16777215);
					tabPanel.addWidget(tab);
				}
				tabPanel.setGrid(3, 1, 3, 1, 0, 0);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(tabPanel);
				// Links let the arrow keys carry focus between the shop grid, the bag grid and the
				// tab column.
				shopGrid.link(null, tabPanel, null, null, null);
				bagGrid.link(shopGrid, null, tabPanel, null, null);
				tabPanel.link(shopGrid, null, null, bagGrid, null);
				return;
			}
			// Save slots. The slot index starts at 0. The marker image (26, 13, 2) in the body
			// sits at y 40 for slot 0, and the up and down keys move it to 40 + slot * 105.
			case 9:
			{
				GameMain.slotIndex = 0;
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(2, 3, 2, 3, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 0, -1, 0);
				UiWidget body;
				(body = new UiWidget(12, 50, 210, 250, 1)).setSelectable(false);
				body.addPanelBox(26, 3, 192, 72, 15, 20, 0, 1, 0, 0, 20);
				body.addPanelBox(26, 3, 192, 72, 15, 125, 0, 1, 0, 0, 20);
				body.addImage(26, 13, 2, 230, 40, 24);
				body.addImage(27, 14, -1, 115, -13, 20);
				background.addWidget(body);
				// 两个存档位
				for (int i = 0; i < 2; i++)
				{
					UiWidget slot;
					(slot = new UiWidget(30, 70 + i * 105, 185, 65, i)).setSelectable(false);
					// A slot with records shows four texts. Camera.saveDates holds five values per
					// slot: value 0 is followed by a fixed suffix, and values 1 to 4 are joined
					// into a date and time. Slot 1 therefore reads indices 5 to 9. An empty slot
					// shows one placeholder text.
					if (GameMain.getRecordCount(i) > 0)
					{
						String[] label = new String[4];
						label[0] = TextUtil.getLine(ResourceManager.texts[4], i + 3);
						label[1] = TextUtil.getLine(ResourceManager.texts[4], 5);
						label[2] = Camera.saveDates[1 + i * 5] + "  " + "\u6708" + "  "
								+ Camera.saveDates[2 + i * 5] + "  " + "\u65e5" + "  "
								+ Camera.saveDates[3 + i * 5] + " " + ":" + " "
								+ Camera.saveDates[4 + i * 5];
						label[3] = Camera.saveDates[0 + i * 5] + "   " + "\u7ea7";
						slot.setTexts(label);
						slot.addText(0, 80, 5 + 0 * GameMain.fontHeight, 20, 0, 16777215);
						slot.addText(1, 15, 5 + 1 * GameMain.fontHeight, 20, 0, 16777215);
						slot.addText(2, 15, 5 + 2 * GameMain.fontHeight, 20, 0, 16777215);
						slot.addText(3, 80, 5 + 1 * GameMain.fontHeight, 20, 0, 16777215);
						slot.addImage(26, 13, 0, 180, 40, 24);
					} else
					{
						slot.setTexts(new String[]
						{ "\u65e0\u5b58\u6863" });
						slot.addText(0, 80, 20, 20, 0, 16777215);
						slot.addImage(26, 13, 1, 180, 40, 24);
					}
					background.addWidget(slot);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				return;
			}
			// Text pages. Text block 3, split on newlines, feeds a DialogState stored as a tag-1
			// pair. updateScreen pages it with up and down and goes to screen 7 on key codes
			// 536870912L or 1073741824L.
			case 10:
			{
				String[] text = TextUtil.split(ResourceManager.texts[3], '\n');
				DialogState dialog = new DialogState(5, text, 0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 0);
				Popup.stateMode = 0;
				dialog.start();
				elements.addElement(new Byte((byte) 1));
				elements.addElement(dialog);
				return;
			}
			// Adds no pairs; the action menu is opened through MenuController instead.
			case 11:
				MenuController.openWithMenu(0, buildActionMenu());
				break;
			case 12:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 34, -1, 0);
				UiWidget button = new UiWidget(20, 20, 150, 24, 0);
				String[] label = new String[5];
				for (int i = 0; i < label.length; i++)
				{
					label[i] = TextUtil.getLine(ResourceManager.texts[13], i);
				}
				button.setTexts(label);
				button.addTextArea(0, 155, 50, 30, 175, 20, 0, 16777215, 0, 1);
				background.addWidget(button);
				UiPanel listPanel;
				(listPanel = new UiPanel(40, 70, 160, 200, (byte) 0, 1, true)).setGrid(1, 5, 1, 5, 0, 0);
				for (int i = 0; i < 5; i++)
				{
					int[] xs = { 70, 170, 70, 170, 120 };
					int[] ys = { 80, 80, 140, 140, 110 };
					UiWidget entry;
					(entry = new UiWidget(xs[i], ys[i], 150, 24, i + 1)).addImage(26, i + 35, -1, 0, 18, 20);
					// If isChallengeLocked(i) is true, one of two images is added. When
					// isChallengeUnlocked(i) is also true, an animated image plays and
					// unlockChallenge(i) is called; otherwise a static image is added.
					if (GameMain.isChallengeLocked(i))
					{
						if (GameMain.isChallengeUnlocked(i))
						{
							entry.addAnimatedImage(46, 0, 4, 2, 0, 18, 1, 5);
							GameMain.unlockChallenge(i);
						} else
						{
							entry.addImage(46, 0, 0, 0, 18, 20);
						}
					}
					entry.setCursorImage(29, 0, 0, 3, 20, 20);
					listPanel.addWidget(entry);
				}
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(listPanel);
				return;
			}
			case 13:
			{
				UiPanel background;
				(background = new UiPanel(0, 0, Camera.screenWidth, Camera.screenHeight, (byte) 8, 0, true)).setGrid(7, 2, 7, 2, 0, 0);
				background.setDrawRect(0, 0, Camera.screenWidth, Camera.screenHeight, 0, 16777215);
				background.setIcon(Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, 34, -1, 0);
				UiWidget button;
				(button = new UiWidget(20, 20, 150, 24, 0)).visible = false;
				background.addWidget(button);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(background);
				// 副本说明
				UiPanel infoPanel;
				(infoPanel = new UiPanel(40, 70, 160, 200, (byte) 0, 1, false)).setGrid(7, 2, 7, 2, 0, 0);
				UiWidget info;
				(info = new UiWidget(120, 30, 150, 24, 0)).addImage(26, 41, -1, 0, 130, 20);
				info.addImage(26, 35 + selectedChallenge, 4, -50, 54, 20);
				String[] names = new String[4];
				for (int i = 0; i < names.length; i++)
				{
					if (i == 3)
					{
						names[i] = TextUtil.getLine(ResourceManager.texts[13], 5);
					} else
					{
						names[i] = TextUtil.getLine(ResourceManager.texts[13], i + 6 + 3 * selectedChallenge);
					}
				}
				info.setTexts(names);
				info.addTextArea(0, 80, 160, -8, 80, 20, 0, 16777215, 0, 0);
				infoPanel.addWidget(info);
				// 副本选项
				UiPanel optionPanel;
				(optionPanel = new UiPanel(40, 70, 160, 200, (byte) 0, 2, true)).setGrid(4, 1, 4, 1, 0, 0);
				for (int i = 0; i < 4; i++)
				{
					UiWidget option;
					(option = new UiWidget(70, 95 + i * 30, 150, 24, i)).setSelectable(true);
					option.addImage(26, i + 42, -1, 0, 18, 20);
					option.setCursorImage(29, 0, 0, 3, 20, 20);
					optionPanel.addWidget(option);
				}
				// 副本成绩
				UiPanel resultPanel;
				(resultPanel = new UiPanel(40, 70, 160, 200, (byte) 0, 3, true)).setGrid(4, 1, 4, 1, 0, 0);
				UiWidget result;
				(result = new UiWidget(120, 30, 150, 24, 0)).addImage(26, 46, -1, 0, 130, 20);
				result.visible = false;
				// A pending result is shown once, from challengeStats, and the flag is consumed.
				// Otherwise, when bestStats row 0 is non-zero, the best record is loaded but stays
				// hidden until option 3 makes the widget visible. Both branches fill stat rows 1,
				// 4, 2 and 3.
				if (resultPending)
				{
					resultPending = false;
					result.visible = true;
					result.addNumber(30, 6, GameMain.challengeStats[1][selectedChallenge], 40, 68, 1, 0);
					result.addNumber(30, 6, GameMain.challengeStats[4][selectedChallenge], 35, 92, 1, 0);
					result.addNumber(30, 6, GameMain.challengeStats[2][selectedChallenge], 50, 115, 1, 0);
					result.addNumber(30, 6, GameMain.challengeStats[3][selectedChallenge], 50, 140, 1, 0);
					result.addAnimatedImage(getStarIcon(), 0, 7, 3, 30, 180, 2, 20);
				} else if (GameMain.bestStats[0][selectedChallenge] != 0)
				{
					result.addNumber(30, 6, GameMain.bestStats[1][selectedChallenge], 40, 68, 1, 0);
					result.addNumber(30, 6, GameMain.bestStats[4][selectedChallenge], 35, 92, 1, 0);
					result.addNumber(30, 6, GameMain.bestStats[2][selectedChallenge], 50, 115, 1, 0);
					result.addNumber(30, 6, GameMain.bestStats[3][selectedChallenge], 50, 140, 1, 0);
					result.addAnimatedImage(getStarIcon(), 0, 7, 3, 30, 180, 2, 20);
				}
				resultPanel.addWidget(result);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(infoPanel);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(optionPanel);
				elements.addElement(new Byte((byte) 4));
				elements.addElement(resultPanel);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Runs one frame and returns true only from the call that executes phase 2. closed is cleared
	 * on entry, so the flag never carries over to a later call.
	 */
	public static boolean updateScreen()
	{
		closed = false;
		switch (phase)
		{
			// 创建界面
			case 0:
				// Stale pairs are dropped before the build. A screen id outside 0 to 13 leaves
				// elements empty.
				elements.removeAllElements();
				switch (screenId)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						buildScreen(screenId);
						break;
					default:
						break;
				}
				// Input handling starts on the following call, not on the frame that built the
				// screen.
				phase = 1;
				break;
			// 处理输入
			case 1:
				// While a dialog is open, only the top one receives input and the screen
				// underneath gets none, although paint still draws it.
				if (dialogCount != 0)
				{
					MenuController dialog = dialogStack.elementAt(dialogCount - 1);
					dialog.dispatchSelection();
					break;
				}
				screenInput: switch (screenId)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						// A screen that built no pairs is closed at once through resetAll.
						if (elements.isEmpty())
						{
							resetAll();
						}
						// Key code 1073741824L closes the UI from any screen except 9, 10 and 13,
						// which handle that key themselves.
						if (GameMain.canvas.isKeyPressed(1073741824L) && screenId != 10 && screenId != 9 && screenId != 13)
						{
							resetAll();
							break;
						}
						// Panels are visited in pair order, and only those with selected set react
						// to keys. A plain break ends the current panel's handling and lets the
						// loop continue to the next panel. break screenInput ends all input
						// handling for the frame.
						for (int i = 0; i < elements.size() / 2; i++)
						{
							// Index (i << 1) + 1 skips the Byte tag and reads the Drawable of pair
							// i.
							Drawable nowElement = (Drawable) elements.elementAt((i << 1) + 1);
							UiPanel nowPanel = null;
							if (nowElement.getType() == 4)
							{
								nowPanel = (UiPanel) nowElement;
							} else if (nowElement.getType() == 1)
							{
								// A DialogState is updated every frame before its keys are
								// checked. Other keys leave the page as it is.
								DialogState nowState;
								(nowState = (DialogState) nowElement).update();
								if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
								{
									nowState.pageUp();
									continue;
								}
								if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
								{
									nowState.pageDown();
									continue;
								}
								if (!GameMain.canvas.isKeyPressed(536870912L) && !GameMain.canvas.isKeyPressed(1073741824L))
								{
									continue;
								}
								switchScreen((byte) 7);
								continue;
							}
							if (nowPanel.selected)
							{
								switch (screenId)
								{
									// The page keys (33554432L forward, 8388608L back) switch
									// screens only while inputEnabled is true; back from this
									// first screen wraps to screen 7. Arrow keys move the cursor
									// only in panels whose id is not 0.
									case 0:
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) 7);
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPrevious();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNext();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPreviousColumn();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												break screenInput;
											}
											break;
										}
										if (!GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L))
										{
										}
										break;
									case 1:
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											// For ids 1 to 3, up and down pass focus along the
											// linked cycle. Setting i past the end stops the loop,
											// so the list that just gained focus does not handle
											// the same key press in this pass.
											if (nowPanel.getPanelId() != 0 && nowPanel.getPanelId() != 5 && nowPanel.selected)
											{
												if (nowPanel.getPanelId() == 4)
												{
													nowPanel.selectPrevious();
													break;
												}
												nowPanel.movePreviousLinked();
												i = elements.size() / 2;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0 && nowPanel.getPanelId() != 5 && nowPanel.selected)
											{
												if (nowPanel.getPanelId() == 4)
												{
													nowPanel.selectNext();
													break;
												}
												nowPanel.moveNextLinked();
												i = elements.size() / 2;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (nowPanel.getPanelId() != 0 && nowPanel.selected)
											{
												nowPanel.selectPreviousColumn();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0 && nowPanel.selected)
											{
												nowPanel.selectNextColumn();
												break screenInput;
											}
											break;
										}
										// When none of the three confirm codes was newly pressed,
										// a held confirm key refines the selected locked item
										// every frame. Releasing all three resets craftStartTime,
										// so the next hold starts again at one soul.
										if (!GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L) && !GameMain.canvas.isKeyPressed(256L))
										{
											// 按住确认键时持续精炼，松开后重新计时
											if (!GameMain.canvas.isKeyHeld(2097152L) && !GameMain.canvas.isKeyHeld(536870912L) && !GameMain.canvas.isKeyHeld(256L))
											{
												craftStartTime = -1L;
												break;
											}
											// startRefine runs only for ids 1 and 2. The soul
											// counter, widget 2 of the background, is rebuilt for
											// ids 1 to 3.
											if (nowPanel.getPanelId() > 0 && nowPanel.getPanelId() < 4 && nowPanel.selected)
											{
												short selectedIndex = (short) nowPanel.getSelectedIndex();
												if (nowPanel.getPanelId() == 1)
												{
													startRefine(nowPanel, selectedIndex, (byte) 0);
												} else if (nowPanel.getPanelId() == 2)
												{
													startRefine(nowPanel, selectedIndex, (byte) 1);
												}
												getPanel(0).replaceWidget(2, createSoulWidget(162, 65, 2));
											}
											break;
										}
										// A new confirm press on an unlocked item opens choice
										// menu 20. A locked id-3 item shows a message instead, and
										// locked id-1 or id-2 items only end the loop.
										if (nowPanel.getPanelId() != 0 && nowPanel.selected)
										{
											short selectedIndex = (short) nowPanel.getSelectedIndex();
											if (nowPanel.getPanelId() == 2 && GameMain.hero.isUnlocked(getEquipItem(selectedIndex, (byte) 1), (byte) 1))
											{
												MenuController.openWithMenu(20, buildChoiceMenu());
											} else if (nowPanel.getPanelId() == 1 && GameMain.hero.isUnlocked(getEquipItem(selectedIndex, (byte) 0), (byte) 0))
											{
												MenuController.openWithMenu(20, buildChoiceMenu());
											} else if (nowPanel.getPanelId() == 3)
											{
												if (GameMain.hero.isUnlocked(getEquipItem(selectedIndex, (byte) 2), (byte) 2))
												{
													MenuController.openWithMenu(20, buildChoiceMenu());
												} else
												{
													Story.showMessage(1, "\u67aa\u68b0\u9700\u901a\u8fc7\u526f\u672c\u4efb\u52a1\u83b7\u5f97", 0, null);
												}
											}
											i = elements.size() / 2;
										}
										break;
									// Skill page. Whenever the upgrade list (id 4) moves, the
									// combo widget at its new index in pair 2 is rebuilt.
									// Direction 0 on up or down resets the key scroll; 1 on left
									// and 2 on right scroll it.
									case 2:
									{
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											nowPanel.selectPrevious();
											if (nowPanel.getPanelId() == 4)
											{
												int selectedIndex = nowPanel.getSelectedIndex();
												getPanel(2).replaceWidget(selectedIndex, createSkillComboWidget(0, 220, selectedIndex, 0));
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											nowPanel.selectNext();
											if (nowPanel.getPanelId() == 4)
											{
												int selectedIndex = nowPanel.getSelectedIndex();
												getPanel(2).replaceWidget(selectedIndex, createSkillComboWidget(0, 220, selectedIndex, 0));
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											nowPanel.selectPreviousColumn();
											if (nowPanel.getPanelId() == 4)
											{
												int selectedIndex = nowPanel.getSelectedIndex();
												getPanel(2).replaceWidget(selectedIndex, createSkillComboWidget(0, 220, selectedIndex, 1));
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												if (nowPanel.getPanelId() == 4)
												{
													int selectedIndex = nowPanel.getSelectedIndex();
													getPanel(2).replaceWidget(selectedIndex, createSkillComboWidget(0, 220, selectedIndex, 2));
												}
											}
											break;
										}
										// Upgrades act on key release rather than press, and only
										// from the upgrade list.
										if (!GameMain.canvas.isKeyReleased(2097152L) && !GameMain.canvas.isKeyReleased(536870912L) && !GameMain.canvas.isKeyReleased(256L)
												|| nowPanel.getPanelId() != 4)
										{
											break;
										}
										int selectedIndex = nowPanel.getSelectedIndex();
										// On success, four widgets are refreshed. The upgrade
										// button is rebuilt, losing its entries once the skill is
										// maxed, and gains a flash animation. The soul counter,
										// the combo row in pair 2 and the status row in pair 4 are
										// also rebuilt.
										if (GameMain.hero.unlockSkill(selectedIndex))
										{
											UiWidget upgradeWidget = createSkillUpgradeWidget(0, 0, selectedIndex);
											if (GameMain.hero.isSkillMaxed(selectedIndex))
											{
												upgradeWidget.commands = null;
											}
											upgradeWidget.addAnimatedImage(37, 9, 6, 1, 0, 0, 1, 5);
											nowPanel.replaceWidget(selectedIndex, upgradeWidget);
											getPanel(0).replaceWidget(2, createSoulWidget(222, 148, 2));
											getPanel(2).replaceWidget(selectedIndex, createSkillComboWidget(0, 220, selectedIndex, 0));
											getPanel(4).replaceWidget(selectedIndex, createSkillNameWidget(0, 220, selectedIndex));
										}
										break;
									}
									// Task page. The body text is set from the neighbouring task's
									// entry before the cursor moves, so the index used is
									// getSelectedIndex() - 1 or + 1. The bounds checks keep that
									// index inside taskTexts.
									case 3:
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0 && nowPanel.getSelectedIndex() > 0)
											{
												getWidget(1, getPanel(0)).setText(
														taskTexts.elementAt(nowPanel.getSelectedIndex() - 1)[0], 0, 0);
												nowPanel.selectPrevious();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN) && nowPanel.getPanelId() != 0
												&& nowPanel.getSelectedIndex() < taskTexts.size() - 1)
										{
											getWidget(1, getPanel(0)).setText(
													taskTexts.elementAt(nowPanel.getSelectedIndex() + 1)[0], 0, 0);
											nowPanel.selectNext();
											break screenInput;
										}
										break;
									// Map page. Arrow keys call findNeighbour with up 2, left 3,
									// down 0 and right 1. The indicator's first image entry is
									// then moved to the new cell + 7, and the map text shows that
									// cell's name. Up and left are ignored on cell 0, and down and
									// right on the last cell.
									case 4:
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (cursorCell > 0)
											{
												cursorCell = findNeighbour(cursorCell, 2);
												short[] marker;
												(marker = getWidget(2, getPanel(0)).findElement((byte) 4, 0))[4] = (short) (cellPositions[cursorCell][0] + 7);
												marker[5] = (short) (cellPositions[cursorCell][1] + 7);
												getWidget(1, getPanel(0)).setText(cellNames[cursorCell][0], 0, 0);
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (cursorCell > 0)
											{
												cursorCell = findNeighbour(cursorCell, 3);
												short[] marker;
												(marker = getWidget(2, getPanel(0)).findElement((byte) 4, 0))[4] = (short) (cellPositions[cursorCell][0] + 7);
												marker[5] = (short) (cellPositions[cursorCell][1] + 7);
												getWidget(1, getPanel(0)).setText(cellNames[cursorCell][0], 0, 0);
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (cursorCell < cellPositions.length - 1)
											{
												cursorCell = findNeighbour(cursorCell, 0);
												short[] marker;
												(marker = getWidget(2, getPanel(0)).findElement((byte) 4, 0))[4] = (short) (cellPositions[cursorCell][0] + 7);
												marker[5] = (short) (cellPositions[cursorCell][1] + 7);
												getWidget(1, getPanel(0)).setText(cellNames[cursorCell][0], 0, 0);
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT) && cursorCell < cellPositions.length - 1)
										{
											cursorCell = findNeighbour(cursorCell, 1);
											short[] marker;
											(marker = getWidget(2, getPanel(0)).findElement((byte) 4, 0))[4] = (short) (cellPositions[cursorCell][0] + 7);
											marker[5] = (short) (cellPositions[cursorCell][1] + 7);
											getWidget(1, getPanel(0)).setText(cellNames[cursorCell][0], 0, 0);
										}
										break;
									// Craft page. The craft animation advances by one step per
									// call before any key is checked.
									case 5:
									{
										// 合成动画
										if (craftTimer > 0)
										{
											// Counts down from 12 and flips the frame whenever the
											// new count is a multiple of 4, so the frame flips at
											// 8, 4 and 0.
											if (--craftTimer % 4 == 0)
											{
												craftFrame = craftFrame == 1 ? 0 : 1;
											}
											getPanel(0).replaceWidget(1, createCraftWidget(12, 50, 1, craftFrame));
											// At zero the outcome is rolled with
											// Item.rollChance(slot 0 id + 1). Success sets
											// craftResult to 1 and adds one category-8 stone with
											// id slot 0 + 1, so a slot id of 2 yields id 3.
											// Failure sets craftResult to 2 and gives back one
											// stone with the slot 0 id. The slots stay filled
											// until resetCraftSlots runs.
											if (craftTimer == 0)
											{
												getPanel(0).replaceWidget(1, createCraftWidget(12, 50, 1, 1));
												if (Item.rollChance(GameMain.hero.activeSlots[0] + 1))
												{
													GameMain.craftResult = 1;
													getWidget(1, getPanel(0)).addAnimatedImage(37, 0, 14, 3, 179, 49, 1, 20);
													GameMain.hero.addItem((short) (GameMain.hero.activeSlots[0] + 1), (byte) 8, false, null);
													Item crafted = Player2.findItemOfType((short) (GameMain.hero.activeSlots[0] + 1), (byte) 8);
													getWidget(1, getPanel(0)).addImage(31, 8, crafted.attributes[9], 179, 49, 20);
												} else
												{
													GameMain.craftResult = 2;
													getWidget(1, getPanel(0)).addAnimatedImage(36, 0, 16, 3, 66, 62, 1, 20);
													GameMain.hero.addItem(GameMain.hero.activeSlots[0], (byte) 8, false, null);
												}
											}
										}
										// Every key branch below calls resetCraftSlots first,
										// which clears the slots and result icons of a finished
										// craft before the new action.
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											resetCraftSlots();
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											resetCraftSlots();
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											resetCraftSlots();
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPrevious();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											resetCraftSlots();
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNext();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											resetCraftSlots();
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPreviousColumn();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											resetCraftSlots();
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												break screenInput;
											}
											break;
										}
										if (!GameMain.canvas.isKeyPressed(256L) && !GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L))
										{
											break;
										}
										resetCraftSlots();
										if (nowPanel.getPanelId() != 0)
										{
											// Button 0 starts the 12-frame animation only when
											// slots 0 and 1 both hold a stone. Button 1 removes
											// the last entry of craft widget 1 once per filled
											// slot, then returns the stones through clearSlots.
											if (nowPanel.getPanelId() == 1)
											{
												// 合成
												if (nowPanel.getSelectedIndex() == 0)
												{
													if (GameMain.hero.activeSlots[0] != -1 && GameMain.hero.activeSlots[1] != -1)
													{
														craftTimer = 12;
													} else
													{
														Story.showMessage(1, "\u8bf7\u653e\u7f6e\u5408\u6210\u9b54\u77ff\u77f3", 0, null);
													}
												}
												// 卸下
												if (nowPanel.getSelectedIndex() == 1)
												{
													for (int j = 0; j < GameMain.hero.activeSlots.length; j++)
													{
														if (GameMain.hero.activeSlots[j] != -1)
														{
															getWidget(1, getPanel(0)).removeElement(getWidget(1, getPanel(0)).commands.size() - 1);
														}
													}
													clearSlots();
												}
												break;
											}
											if (nowPanel.getPanelId() == 2 && nowPanel.getSelectedIndex() < nowPanel.items.size())
											{
												short selectedIndex = (short) nowPanel.getSelectedIndex();
												Item stone;
												// A stone with id 30 goes only to slot 2. Other
												// stones whose id + 1 is a multiple of 5 (4, 9, 14
												// and so on) are refused. Slot 0 takes any other
												// stone, and slot 1 only a stone with the same id as
												// slot 0. Each placement removes the stone from the
												// bag and adds its icon to craft widget 1.
												if ((stone = (Item) nowPanel.items.elementAt(selectedIndex)).header[0] == 30)
												{
													// 几率魔矿石
													if (GameMain.hero.activeSlots[2] == -1)
													{
														GameMain.hero.removeItem(selectedIndex, (byte) stone.header[1], false, null);
														GameMain.hero.activeSlots[2] = stone.header[0];
														getWidget(1, getPanel(0)).addImage(31, 8, stone.attributes[9], 54, 49, 20);
														break;
													}
													Story.showMessage(1, "\u51e0\u7387\u9b54\u77ff\u77f3\u5df2\u653e\u7f6e", 0, null);
													break;
												}
												if ((stone.header[0] + 1) % 5 == 0)
												{
													Story.showMessage(1, "\u9876\u7ea7\u9b54\u77ff\u77f3\u65e0\u6cd5\u7ee7\u7eed\u5408\u6210", 0, null);
													break;
												}
												if (GameMain.hero.activeSlots[0] == -1)
												{
													GameMain.hero.removeItem(selectedIndex, (byte) stone.header[1], false, null);
													GameMain.hero.activeSlots[0] = stone.header[0];
													getWidget(1, getPanel(0)).addImage(31, 8, stone.attributes[9], 73, 30, 20);
													break;
												}
												if (GameMain.hero.activeSlots[1] == -1)
												{
													if (GameMain.hero.activeSlots[0] != stone.header[0])
													{
														Story.showMessage(1, "\u9009\u53d6\u7684\u9b54\u77ff\u77f3\u7b49\u7ea7\u6216\u7c7b\u578b\u4e0d\u5408\u9002", 0, null);
														break;
													}
													GameMain.hero.removeItem(selectedIndex, (byte) stone.header[1], false, null);
													GameMain.hero.activeSlots[1] = stone.header[0];
													getWidget(1, getPanel(0)).addImage(31, 8, stone.attributes[9], 72, 66, 20);
													// 两块都放好后把焦点移到“合成”按钮
													nowPanel.selected = false;
													// With both main slots full, focus moves to the
													// button panel at its first cell, so the next
													// confirm press hits the craft button.
													getPanel(1).selected = true;
													UiPanel grid = getPanel(1);
													grid.cursorRow = 0;
													grid.cursorColumn = 0;
													grid.firstRow = 0;
													grid.firstColumn = 0;
													break;
												}
												Story.showMessage(1, "\u9b54\u77ff\u77f3\u5df2\u653e\u7f6e\u5b8c\u6bd5\u8bf7\u70b9\u51fb\u5408\u6210\u6216\u8005\u70b9\u51fb\u5378\u4e0b", 0, null);
											}
										}
										break;
									}
									case 6:
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) (screenId + 1));
											break screenInput;
										}
										break;
									// Menu list. The page-forward key wraps to screen 0. Confirm
									// dispatches on advance(): 0 opens screen 10; 1 opens the save
									// screen unless in tutorial; 2 opens a yes/no dialog as menu
									// 23; 3 calls canvas.setState(4, …); 4 opens the action menu
									// unless in tutorial.
									case 7:
										if (GameMain.canvas.isKeyPressed(8388608L) && inputEnabled)
										{
											switchScreen((byte) (screenId - 1));
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(33554432L) && inputEnabled)
										{
											switchScreen((byte) 0);
											break screenInput;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPrevious();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNext();
												break screenInput;
											}
											break;
										}
										if (!GameMain.canvas.isKeyPressed(256L) && !GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L)
												|| nowPanel.getPanelId() == 0)
										{
											break;
										}
										switch (nowPanel.advance())
										{
											case 0:
												switchScreen((byte) 10);
												break;
											case 1:
												if (GameMain.isTutorial())
												{
													Story.showMessage(1, "\u6559\u5b66\u6a21\u5f0f\u4e0d\u80fd\u4fdd\u5b58", 0, null);
													break;
												}
												switchScreen((byte) 9);
												break;
											case 2:
											{
												// 确认返回主菜单
												String[] labelItem = { "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
												UiPanel dialogGrid;
												(dialogGrid = createDialogGrid(180, 40)).setGrid(1, 1, 1, 1, 0, 0);
												dialogGrid.layoutCells = true;
												UiWidget ui = new UiWidget(180, 30, 0);
												ui.labels = labelItem;
												ui.addText(0, 90 - GameMain.cjkCharWidth * 15 / 4, 15, 20, 0, 16777215);
												dialogGrid.addWidget(ui);
												MenuController.openWithMenu(23, dialogGrid);
												break;
											}
											case 3:
												GameMain.canvas.setState(4, false, true, false);
												break;
											case 4:
												if (GameMain.isTutorial())
												{
													Story.showMessage(1, "\u6559\u5b66\u6a21\u5f0f\u4e0d\u80fd\u4f7f\u7528", 0, null);
													break;
												}
												MenuController.openWithMenu(0, buildActionMenu());
												break;
											default:
												break;
										}
										break screenInput;
									// Shop. The gold number entry is rewritten every frame, split
									// into the low 16 bits in [3] and the high bits in [4]. For
									// example, 70000 gives 4464 and 1.
									case 8:
									{
										short[] goldNumber;
										(goldNumber = getWidget(0, getPanel(0)).findElement((byte) 14, 0))[3] = (short) GameMain.hero.gold;
										goldNumber[4] = (short) (GameMain.hero.gold >> 16);
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0)
											{
												// 切换背包分类
												if (nowPanel.getPanelId() == 2)
												{
													// The tab index is checked before the cursor moves,
													// so the items loaded belong to the tab being
													// entered: tab 0 gets bagItems, tab 1 magicStones
													// and tab 2 consumables. Frame 27 moves to the new
													// tab's widget and frame 19 to the old one.
													switch (nowPanel.getSelectedIndex())
													{
														case 1:
															getPanel(2).setItems(GameMain.hero.bagItems);
															getWidget(0, getPanel(3)).findElement((byte) 12, 0)[2] = 27;
															getWidget(1, getPanel(3)).findElement((byte) 12, 0)[2] = 19;
															break;
														case 2:
															getPanel(2).setItems(GameMain.hero.magicStones);
															getWidget(1, getPanel(3)).findElement((byte) 12, 0)[2] = 27;
															getWidget(2, getPanel(3)).findElement((byte) 12, 0)[2] = 19;
															break;
														default:
															break;
													}
												}
												nowPanel.selectPrevious();
												// Both calls run after every move, but
												// fillItemDetail acts only when the panel id
												// matches. As a result, only the shop (id 1) or bag
												// (id 3) detail is updated, in name-only mode.
												fillItemDetail(nowPanel, 0, GameMain.shopItems, true, 1);
												fillItemDetail(nowPanel, 0, nowPanel.items, true, 3);
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0)
											{
												if (nowPanel.getPanelId() == 2)
												{
													switch (nowPanel.getSelectedIndex())
													{
														case 0:
															getPanel(2).setItems(GameMain.hero.magicStones);
															getWidget(0, getPanel(3)).findElement((byte) 12, 0)[2] = 19;
															getWidget(1, getPanel(3)).findElement((byte) 12, 0)[2] = 27;
															break;
														case 1:
															getPanel(2).setItems(GameMain.hero.consumables);
															getWidget(1, getPanel(3)).findElement((byte) 12, 0)[2] = 19;
															getWidget(2, getPanel(3)).findElement((byte) 12, 0)[2] = 27;
															break;
														default:
															break;
													}
												}
												nowPanel.selectNext();
												fillItemDetail(nowPanel, 0, GameMain.shopItems, true, 1);
												fillItemDetail(nowPanel, 0, nowPanel.items, true, 3);
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPreviousColumn();
												fillItemDetail(nowPanel, 0, GameMain.shopItems, true, 1);
												fillItemDetail(nowPanel, 0, nowPanel.items, true, 3);
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												fillItemDetail(nowPanel, 0, GameMain.shopItems, true, 1);
												fillItemDetail(nowPanel, 0, nowPanel.items, true, 3);
												break screenInput;
											}
											break;
										}
										if (!GameMain.canvas.isKeyPressed(256L) && !GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L)
												|| nowPanel.getPanelId() == 0)
										{
											break;
										}
										// Buy menu 77 opens only on an actual shop item, and sell
										// menu 78 only on a filled bag cell, because grid cells
										// can outnumber items.
										int selectedId = nowPanel.advance();
										int panelId;
										if ((panelId = nowPanel.getPanelId()) == 1)
										{
											if (selectedId < GameMain.shopItems.size())
											{
												MenuController.openMenu(77, 120, 60, new String[]
												{ "\u8d2d\u4e70", "\u53d6\u6d88" }, null);
											}
											break screenInput;
										}
										if (panelId == 3 && selectedId < nowPanel.items.size())
										{
											MenuController.openMenu(78, 120, 60, new String[]
											{ "\u5356\u51fa", "\u53d6\u6d88" }, null);
										}
										break screenInput;
									}
									// Save page. Key code 1073741824L leaves: it resumes the game
									// through phase 2 when GameMain.inGame is set, and otherwise
									// goes back to screen 7.
									case 9:
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											GameMain.slotIndex = 0;
											getWidget(0, getPanel(0)).findElement((byte) 4, 0)[5] = (short) (40 + GameMain.slotIndex * 105);
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											GameMain.slotIndex = 1;
											getWidget(0, getPanel(0)).findElement((byte) 4, 0)[5] = (short) (40 + GameMain.slotIndex * 105);
											break;
										}
										if (!GameMain.canvas.isKeyPressed(256L) && !GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L))
										{
											if (GameMain.canvas.isKeyPressed(1073741824L))
											{
												if (GameMain.inGame)
												{
													phase = 2;
													GameMain.resume();
													break;
												}
												switchScreen((byte) 7);
											}
											break;
										}
										if (GameMain.saveGame(GameMain.slotIndex))
										{
											GameMain.saveDate(GameMain.slotIndex);
											if (GameMain.inGame)
											{
												phase = 2;
												GameMain.resume();
												Story.showMessage(1, "          "
														+ TextUtil.split(ResourceManager.texts[4], '\n')[13], 0, null);
												break;
											}
											Story.showMessage(1, "          "
													+ TextUtil.split(ResourceManager.texts[4], '\n')[13], 0, null);
											switchScreen((byte) 9);
										}
										break;
									// Challenge list. The title text is refreshed one call after
									// left or right set listRefreshPending, using panel 1's new
									// index to pick one of five lines.
									case 12:
										if (listRefreshPending)
										{
											String[] label = new String[5];
											for (int j = 0; j < label.length; j++)
											{
												label[j] = TextUtil.getLine(ResourceManager.texts[13], j);
											}
											getWidget(0, getPanel(0)).setText(label[getPanel(1).getSelectedIndex()], 0, 0);
											listRefreshPending = false;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPrevious();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNext();
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPreviousColumn();
												listRefreshPending = true;
												break screenInput;
											}
											break;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												listRefreshPending = true;
												break screenInput;
											}
											break;
										}
										if (!GameMain.canvas.isKeyPressed(256L) && !GameMain.canvas.isKeyPressed(2097152L) && !GameMain.canvas.isKeyPressed(536870912L)
												|| nowPanel.getPanelId() == 0)
										{
											break;
										}
										// Confirm stores the chosen index in selectedChallenge and
										// opens screen 13, unless isChallengeLocked reports that
										// challenge as locked.
										if (GameMain.isChallengeLocked(selectedChallenge = nowPanel.advance()))
										{
											Story.showMessage(1, "\u526f\u672c\u672a\u5f00\u542f", 0, null);
											break screenInput;
										}
										switchScreen((byte) 13);
										break screenInput;
									// Challenge detail. Up and down on the options set
									// detailRefreshPending, so on the next call the info text
									// shows the line for the new option index.
									case 13:
										if (detailRefreshPending)
										{
											String[] label = new String[4];
											for (int j = 0; j < label.length; j++)
											{
												if (j == 3)
												{
													label[j] = TextUtil.getLine(ResourceManager.texts[13], 5);
												} else
												{
													label[j] = TextUtil.getLine(ResourceManager.texts[13], j + 6 + 3 * selectedChallenge);
												}
											}
											getWidget(0, getPanel(1)).setText(label[getPanel(2).getSelectedIndex()], 0, 0);
											detailRefreshPending = false;
										}
										if (GameMain.canvas.isKeyPressed(Camera.KEY_UP))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPrevious();
												detailRefreshPending = true;
												break screenInput;
											}
										} else if (GameMain.canvas.isKeyPressed(Camera.KEY_DOWN))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNext();
												detailRefreshPending = true;
												break screenInput;
											}
										} else if (GameMain.canvas.isKeyPressed(Camera.KEY_LEFT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectPreviousColumn();
												break screenInput;
											}
										} else if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT))
										{
											if (nowPanel.getPanelId() != 0)
											{
												nowPanel.selectNextColumn();
												break screenInput;
											}
										} else if ((GameMain.canvas.isKeyPressed(256L) || GameMain.canvas.isKeyPressed(2097152L) || GameMain.canvas.isKeyPressed(536870912L))
												&& nowPanel.getPanelId() == 2)
										{
											// Option 3 shows the result widget. Any other option
											// first checks for a visible result: if there is one,
											// it is hidden, the dungeon result is cleared and the
											// list reopens. Otherwise pendingAction is set, the
											// challenge starts with the option returned by
											// advance(), and the UI closes.
											if (nowPanel.advance() != 3)
											{
												// 正在显示结算结果时，确认键返回副本列表
												if (getWidget(0, getPanel(3)).visible)
												{
													getWidget(0, getPanel(3)).visible = false;
													GameMain.clearDungeonResult();
													selectedChallenge = 0;
													switchScreen((byte) 12);
													break screenInput;
												}
												pendingAction = true;
												int choice = nowPanel.advance();
												GameMain.startChallenge(selectedChallenge, choice);
												resetAll();
												break screenInput;
											}
											getWidget(0, getPanel(3)).visible = true;
										}
										// Key code 1073741824L first hides a visible result; a
										// second press returns to screen 12.
										if (GameMain.canvas.isKeyPressed(1073741824L))
										{
											if (getWidget(0, getPanel(3)).visible)
											{
												getWidget(0, getPanel(3)).visible = false;
												break screenInput;
											}
											selectedChallenge = 0;
											switchScreen((byte) 12);
											break screenInput;
										}
										break;
									default:
										break;
								}
							}
						}
						break;
					default:
						break;
				}
				// Every pair gets isAlive() once per frame after screen input. Frames where a
				// dialog takes the input skip this loop, because that path breaks out of the phase
				// switch.
				for (int i = 0; i < elements.size() / 2; i++)
				{
					Drawable nowElement = (Drawable) elements.elementAt((i << 1) + 1);
					nowElement.isAlive();
				}
				break;
			// 关闭界面
			case 2:
				// Closing drops all pairs, resets the item selection fields and sets the flag that
				// this call returns.
				elements.removeAllElements();
				pendingCode = 0;
				selectedItem = 0;
				closed = true;
				System.out.println("uis_close");
				break;
			default:
				break;
		}
		return closed;
	}

	/**
	 * Draws count half-units as icons: a full icon (frame 0) for each pair of units and a half
	 * icon (frame 1) for an odd unit left over. Icons start at x 18 and step by 20. For example,
	 * count 5 gives full icons at 18 and 38 and a half icon at 58; count 0 draws nothing.
	 */
	private static void addProgressIcons(UiWidget widget, int count, int x, int y, int spacing)
	{
		int last = 0;
		for (int i = 0; i < count - 1; i += 2)
		{
			last = i + 2;
			widget.addImage(26, 47, 0, 18 + i * 10, y, 20);
		}
		if (last < count)
		{
			widget.addImage(26, 47, 1, 18 + last * 10, y, 20);
		}
	}

	/** 解析 "方向:长度/方向:长度" 格式的连线 */
	private static byte[][] parseConnections(String rawText)
	{
		// Returns null for an empty string. Otherwise it returns one entry per '/' part, where a
		// part without exactly one ':' is stored as null. For example, "2:4/4:3" gives {{2, 4},
		// {4, 3}}.
		if (!rawText.equals("") && rawText != null)
		{
			Vector<byte[]> exits = new Vector<byte[]>();
			String[] paths = GameUtil.split(rawText, '/');
			for (int i = 0; i < paths.length; i++)
			{
				String[] exitParts = GameUtil.split(paths[i], ':');
				byte[] entry;
				if (exitParts.length != 2)
				{
					System.out.println("The format of connection line error.");
					entry = null;
				} else
				{
					byte dir = Byte.parseByte(exitParts[0]);
					byte length = Byte.parseByte(exitParts[1]);
					entry = new byte[]
					{ dir, length };
				}
				exits.addElement(entry);
			}
			byte[][] result = new byte[exits.size()][2];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = exits.elementAt(i);
			}
			return result;
		}
		return null;
	}

	/**
	 * Draws pairs in list order, so later pairs cover earlier ones. When a dialog is open, it then
	 * draws a centred backdrop frame, the dialog's popup if there is one, and its menu on top.
	 */
	public static void paint(Graphics graphics)
	{
		for (int i = 0; i < elements.size() / 2; i++)
		{
			Drawable nowElement = (Drawable) elements.elementAt((i << 1) + 1);
			nowElement.render(graphics);
		}
		if (dialogCount != 0)
		{
			MenuController currentDialog = dialogStack.elementAt(dialogCount - 1);
			ResourceManager.uiSprites[26].drawFrame(graphics, Camera.screenWidth >> 1, Camera.screenHeight >> 1, 26, -1, 20);
			if (currentDialog.popup != null)
			{
				currentDialog.popup.render(graphics);
			}
			currentDialog.menu.render(graphics);
		}
	}

	/** 把合成槽中的魔矿石放回背包 */
	private static void clearSlots()
	{
		// Each filled slot (not -1) puts one stone of that id back as a category-8 item and is
		// marked empty.
		for (int i = 0; i < GameMain.hero.activeSlots.length; i++)
		{
			if (GameMain.hero.activeSlots[i] != -1)
			{
				GameMain.hero.addItem(GameMain.hero.activeSlots[i], (byte) 8, false, null);
				GameMain.hero.activeSlots[i] = -1;
			}
		}
	}

	/**
	 * Updates the socket icons in pair 6 for the equipped item at itemIndex, one widget per
	 * socket, by editing each widget's second image entry. A filled socket gets set 8 and frame
	 * slotId - 1; an empty one gets set 10 and frame 0.
	 */
	public static void refreshSlotIcons(int itemIndex)
	{
		Item item = (Item) GameMain.hero.equippedItems.elementAt(itemIndex);
		for (int i = 0; i < item.slotIds.length; i++)
		{
			short[] row = getWidget(i, getPanel(6)).findElement((byte) 4, 1);
			if (item.slotIds[i] != -1)
			{
				row[3] = (short) (item.slotIds[i] - 1);
				row[2] = 8;
			} else
			{
				row[3] = 0;
				row[2] = 10;
			}
		}
	}

	/**
	 * The frame picks image 8 or 9 of set 26, and any frame outside 0 to 1 gives null.
	 */
	private static UiWidget createCraftWidget(int x, int y, int unused, int frame)
	{
		if (frame >= 0 && frame <= 1)
		{
			UiWidget ui = new UiWidget(x, y, 210, 250, 1);
			ui.enabled = false;
			ui.addImage(26, frame + 8, -1, 120, 50, 20);
			ui.addPanelBox(26, 3, 200, 50, 10, 190, 0, 1, 0, 0, 20);
			ui.addPanelBox(26, 3, 200, 8, 10, 110, 0, 1, 0, 0, 20);
			ui.addImage(27, 24, -1, 30, 130, 20);
			return ui;
		}
		return null;
	}

	/**
	 * Per-row difference, x minus y, over the eight display rows. For example, attributes[5] of 30
	 * against an equipped 20 gives diff[2] = 10. Rows 0 and 1 always come out as 0.
	 */
	private static short[] diffStats(Item x, Item y)
	{
		short[] diff = new short[8];
		short[] xValues = statValues(x);
		short[] yValues = statValues(y);
		for (int i = 0; i < diff.length; i++)
		{
			diff[i] = (short) (xValues[i] - yValues[i]);
		}
		return diff;
	}

	/**
	 * Copies attributes[5] to [10] into rows 2 to 7, leaving rows 0 and 1 at 0.
	 */
	private static short[] statValues(Item item)
	{
		short[] row = new short[8];
		row[2] = item.attributes[5];
		row[3] = item.attributes[6];
		row[4] = item.attributes[7];
		row[5] = item.attributes[8];
		row[6] = item.attributes[9];
		row[7] = item.attributes[10];
		return row;
	}

	/**
	 * Shows details for the item under the panel's cursor, but only when the panel id equals
	 * panelId and the cursor is on an actual item. With type 1 it also performs the item's action:
	 * equipping for categories 0 to 5, a use menu for category 7 and a socket menu for category 8.
	 */
	public static void fillItemDetail(UiPanel panel, int type, Vector items, boolean nameOnly, int panelId)
	{
		if (panel.getPanelId() == panelId && panel.getSelectedIndex() < items.size())
		{
			Item item = (Item) items.elementAt(panel.getSelectedIndex());
			short[] diff = new short[8];
			String description;
			switch (item.header[1])
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// Equipping requires item.attributes[2] to be no higher than the hero's level.
					// On success, the category's label, its eight stat texts and two image entries
					// of widget header[1] in pair 1 are updated.
					if (type == 1)
					{
						// 等级足够时装备
						if (item.attributes[2] <= GameMain.hero.level)
						{
							GameMain.hero.equip((byte) item.header[1], item);
							selectedLabels[item.header[1]] = item.texts[1];
							for (int i = 0; i < 8; i++)
							{
								statTexts[item.header[1]][i] = String.valueOf(item.attributes[i + 3]);
							}
							getWidget((byte) item.header[1], getPanel(1)).findElement((byte) 4, 2)[3] = item.attributes[13];
							getWidget((byte) item.header[1], getPanel(1)).findElement((byte) 4, 1)[3] = item.attributes[15];
							item = (Item) items.elementAt(panel.getSelectedIndex());
						} else
						{
							Story.showMessage(1, "\u7b49\u7ea7\u4e0d\u8db3", 0, null);
						}
					}
					description = item.texts[1];
					// Equipment is compared with the hero's equipped item of the same category.
					// Categories 6 to 8 show zero differences, and unknown categories get an empty
					// description.
					diff = diffStats(item, (Item) GameMain.hero.equippedItems.elementAt(item.header[1]));
					break;
				case 6:
					description = item.texts[1];
					for (int i = 0; i < diff.length; i++)
					{
						diff[i] = 0;
					}
					break;
				case 7:
					if (type == 1)
					{
						// attributes[1] values of 7 and 8 select menus 72 and 71; other values
						// open no menu but still record selectedItem.
						selectedItem = panel.getSelectedIndex();
						if (item.attributes[1] == 7)
						{
							MenuController.openMenu(72, 120, 80, new String[]
							{ "\u4f7f\u7528", "\u53d6\u6d88" }, null);
						} else if (item.attributes[1] == 8)
						{
							MenuController.openMenu(71, 120, 80, new String[]
							{ "\u4f7f\u7528", "\u53d6\u6d88" }, null);
						}
					}
					description = item.texts[5];
					for (int i = 0; i < diff.length; i++)
					{
						diff[i] = 0;
					}
					break;
				case 8:
					if (type == 1)
					{
						MenuController.openMenu(74, 120, 100, new String[]
						{ "\u9576\u5d4c", "\u53d6\u6d88" }, null);
					}
					description = item.texts[0];
					for (int i = 0; i < diff.length; i++)
					{
						diff[i] = 0;
					}
					break;
				default:
					description = "";
					break;
			}
			// Full mode writes the description to widget 1 and rewrites stat widget 2. Entries
			// after the first eight are removed to clear the previous arrows. Each row's style
			// field [2] then becomes 0 (no change), 1 (lower, frame-0 arrow) or 2 (higher, frame-1
			// arrow), with the absolute difference drawn beside it.
			if (!nameOnly)
			{
				getWidget(1, getPanel(0)).setText(description, 0, 0);
				// 清除上次留下的增减箭头
				for (int i = getWidget(2, getPanel(0)).commands.size() - 1; i > 7; i--)
				{
					getWidget(2, getPanel(0)).removeElement(i);
				}
				for (int i = 0; i < 8; i++)
				{
					int[] stats = { GameMain.hero.vitality, GameMain.hero.strength, GameMain.hero.agility,
							GameMain.hero.power, GameMain.hero.defense, GameMain.hero.xpBonus, GameMain.hero.extraA,
							GameMain.hero.extraV };
					short[] row = getWidget(2, getPanel(0)).findElement((byte) 14, i);
					if (diff[i] != 0)
					{
						if (diff[i] < 0)
						{
							getWidget(2, getPanel(0)).addImage(26, 10, 0, row[5] + 28, row[6], row[8]);
							row[2] = 1;
						} else
						{
							getWidget(2, getPanel(0)).addImage(26, 10, 1, row[5] + 28, row[6], row[8]);
							row[2] = 2;
						}
						getWidget(2, getPanel(0)).addNumber(row[1], 3, Math.abs(diff[i]), row[5] + 25, row[6], row[7], row[8]);
					} else
					{
						row[2] = 0;
					}
					// The shown total is the hero's stat plus the difference, split into the low
					// 16 bits in [3] and the high bits in [4]. For example, 120 with a difference
					// of -15 shows 105, a down arrow and 15.
					row[3] = (short) (stats[i] + diff[i]);
					row[4] = (short) (stats[i] + diff[i] >> 16);
				}
				return;
			}
			// Name-only mode just puts the description into widget 0 of pair 0.
			getWidget(0, getPanel(0)).setText(description, 0, 0);
		}
	}

	/**
	 * Returns the Drawable of pair index when its type is 4, and null otherwise.
	 */
	public static UiPanel getPanel(int index)
	{
		if (index <= elements.size() - 1 && index >= 0)
		{
			Drawable nowElement;
			if ((nowElement = (Drawable) elements.elementAt((index << 1) + 1)).getType() != 4)
			{
				return null;
			}
			return (UiPanel) nowElement;
		}
		return null;
	}

	/**
	 * Panel entries use the same tag and Drawable pair layout. This returns entry index when its
	 * type is 3, and null otherwise or for a null panel.
	 */
	public static UiWidget getWidget(int index, UiPanel panel)
	{
		if (panel != null && index <= panel.entries.size() - 1 && index >= 0)
		{
			Drawable entry;
			if ((entry = (Drawable) panel.entries.elementAt((index << 1) + 1)).getType() != 3)
			{
				return null;
			}
			return (UiWidget) entry;
		}
		return null;
	}

	/** 合成结束后再操作时清空合成槽和结果图标 */
	private static void resetCraftSlots()
	{
		// Acts only after a craft has finished (craftResult non-zero). It clears the result,
		// empties every slot without returning stones, removes craft widget entries beyond the
		// first four and rebuilds widget 1 at frame 0.
		if (GameMain.craftResult != 0)
		{
			GameMain.craftResult = 0;
			for (int i = 0; i < GameMain.hero.activeSlots.length; i++)
			{
				if (GameMain.hero.activeSlots[i] != -1)
				{
					GameMain.hero.activeSlots[i] = -1;
				}
			}
			for (int i = getWidget(1, getPanel(0)).commands.size() - 1; i > 3; i--)
			{
				getWidget(1, getPanel(0)).removeElement(getWidget(1, getPanel(0)).commands.size() - 1);
			}
			getPanel(0).replaceWidget(1, createCraftWidget(12, 50, 1, 0));
			return;
		}
	}

	/** 按方向 (0=下 1=右 2=上 3=左) 找最近的地图单元格 */
	private static int findNeighbour(int cell, int direction)
	{
		// Looks for the closest used cell strictly beyond the current one along the key direction.
		// Distance is the gap along that axis plus the absolute sideways offset. Ties keep the
		// lower index, and with no candidate the cell is returned unchanged. For example, going
		// right from (64, 77), a cell at (90, 77) scores 26 and beats one at (77, 103), which
		// scores 13 + 26 = 39.
		int bestDistance = -1;
		int nearest = -1;
		for (int j = 0; j < cellPositions.length; j++)
		{
			if (cell != j && (cellPositions[j][0] != 25 || cellPositions[j][1] != 12))
			{
				switch (direction)
				{
					case 0:
						if (cellPositions[j][1] > cellPositions[cell][1]
								&& (bestDistance == -1 || cellPositions[j][1] - cellPositions[cell][1]
										+ Math.abs(cellPositions[j][0] - cellPositions[cell][0]) < bestDistance))
						{
							nearest = j;
							bestDistance = cellPositions[j][1] - cellPositions[cell][1]
									+ Math.abs(cellPositions[j][0] - cellPositions[cell][0]);
						}
						break;
					case 1:
						if (cellPositions[j][0] > cellPositions[cell][0]
								&& (bestDistance == -1 || cellPositions[j][0] - cellPositions[cell][0]
										+ Math.abs(cellPositions[j][1] - cellPositions[cell][1]) < bestDistance))
						{
							nearest = j;
							bestDistance = cellPositions[j][0] - cellPositions[cell][0]
									+ Math.abs(cellPositions[j][1] - cellPositions[cell][1]);
						}
						break;
					case 2:
						if (cellPositions[j][1] < cellPositions[cell][1]
								&& (bestDistance == -1 || -cellPositions[j][1] + cellPositions[cell][1]
										+ Math.abs(cellPositions[j][0] - cellPositions[cell][0]) < bestDistance))
						{
							nearest = j;
							bestDistance = -cellPositions[j][1] + cellPositions[cell][1]
									+ Math.abs(cellPositions[j][0] - cellPositions[cell][0]);
						}
						break;
					case 3:
						if (cellPositions[j][0] < cellPositions[cell][0]
								&& (bestDistance == -1 || -cellPositions[j][0] + cellPositions[cell][0]
										+ Math.abs(cellPositions[j][1] - cellPositions[cell][1]) < bestDistance))
						{
							nearest = j;
							bestDistance = -cellPositions[j][0] + cellPositions[cell][0]
									+ Math.abs(cellPositions[j][1] - cellPositions[cell][1]);
						}
						break;
					default:
						break;
				}
			}
		}
		if (nearest != -1)
		{
			return nearest;
		}
		return cell;
	}

	/**
	 * Replaces all entries of pair panelIndex with one widget per socket of the item. Widgets are
	 * 27 pixels apart starting at x screenWidth / 8 + 30, which is 60 on a 240-wide screen, and
	 * each shows frame slotId - 1 of set 8.
	 */
	protected static void fillSlots(Item item, int panelIndex)
	{
		UiPanel panel = getPanel(panelIndex);
		panel.entries.removeAllElements();
		for (int i = 0; i < item.slotIds.length; i++)
		{
			UiWidget ui;
			(ui = new UiWidget(Camera.screenWidth / 8 + 30 + i * 27, 103, 30, 30, i)).addImage(26, 11, 4, 0, -5, 20);
			ui.addImage(31, 8, item.slotIds[i] - 1, 10, 5, 20);
			ui.setCursorImage(29, 0, 0, 11, 6, 20);
			panel.addWidget(ui);
			panel.setGrid(1, 4, 1, 4, 0, 0);
		}
	}

	/** 把背包中的魔矿石镶嵌到当前选中的装备上 */
	protected static boolean insertGem(short index)
	{
		// Inserts the magic stone at index into socket socketIndex of the item under the focused
		// equipment list on screen 1; list ids 1, 2 and 3 map to item types 0, 1 and 2. Returns
		// false for an index outside magicStones or a stone whose attributes[0] is 6, and true
		// after inserting.
		int socket = socketIndex;
		if (index <= GameMain.hero.magicStones.size() - 1 && index >= 0)
		{
			Item stone = (Item) GameMain.hero.magicStones.elementAt(index);
			Item equipment = null;
			Item equippedItem = null;
			for (int i = 0; i < elements.size() / 2; i++)
			{
				Drawable element = (Drawable) elements.elementAt((i << 1) + 1);
				if (element.getType() == 4)
				{
					UiPanel panel;
					short selected = (short) (panel = (UiPanel) element).getSelectedIndex();
					if (panel.selected && screenId == 1)
					{
						if (panel.getPanelId() == 1)
						{
							equipment = getEquipItem(selected, (byte) 0);
							equippedItem = GameMain.hero.getEquipped((byte) 0);
							break;
						}
						if (panel.getPanelId() == 2)
						{
							equipment = getEquipItem(selected, (byte) 1);
							equippedItem = GameMain.hero.getEquipped((byte) 1);
							break;
						}
						if (panel.getPanelId() == 3)
						{
							equipment = getEquipItem(selected, (byte) 2);
							equippedItem = GameMain.hero.getEquipped((byte) 2);
							break;
						}
					}
				}
			}
			if (stone == null && equipment == null)
			{
				return false;
			}
			if (stone.attributes[0] == 6)
			{
				return false;
			}
			// 已装备时先去掉加成，镶嵌后再加回
			if (equipment == equippedItem)
			{
				// When the target is the equipped piece, its stats are removed before the socket
				// changes and added back afterwards (the last argument is true, then false). This
				// way the hero's totals include the new stone exactly once.
				Item.applyStats(GameMain.hero, equipment, 5, true);
			}
			if (equipment.isSlotFree(socket))
			{
				equipment.equipInSlot(socket, stone);
			} else
			{
				equipment.unequip(socket);
				equipment.equipInSlot(socket, stone);
			}
			if (equipment == equippedItem)
			{
				Item.applyStats(GameMain.hero, equipment, 5, false);
			}
			// The stone leaves the bag only after it has been inserted.
			GameMain.hero.removeItem(index, (byte) 8, false, null);
			return true;
		}
		return false;
	}

	/**
	 * Equips the item under the focused equipment list while screen 1 is active. List ids 1, 2 and
	 * 3 equip types 0, 1 and 2, and the first selected list found wins.
	 */
	public static void equipSelected()
	{
		for (int i = 0; i < elements.size() / 2; i++)
		{
			Drawable element = (Drawable) elements.elementAt((i << 1) + 1);
			if (element.getType() == 4)
			{
				UiPanel panel;
				short selected = (short) (panel = (UiPanel) element).getSelectedIndex();
				if (panel.selected && screenId == 1)
				{
					if (panel.getPanelId() == 1)
					{
						Item item = getEquipItem(selected, (byte) 0);
						GameMain.hero.equip((byte) 0, item);
						return;
					}
					if (panel.getPanelId() == 2)
					{
						Item item = getEquipItem(selected, (byte) 1);
						GameMain.hero.equip((byte) 1, item);
						return;
					}
					if (panel.getPanelId() == 3)
					{
						Item item = getEquipItem(selected, (byte) 2);
						GameMain.hero.equip((byte) 2, item);
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds the socket dialog for the item under the focused list on screen 1, falling back to
	 * type 0, index 0 when no list qualifies. The 106 by 162 panel is centred; on a 240 by 320
	 * screen it starts at (67, 79), and the icon sits 19 pixels right of and 84 pixels below that
	 * corner.
	 */
	public static UiPanel buildItemDialog()
	{
		short selected = 0;
		int itemType = 0;
		for (int i = 0; i < elements.size() / 2; i++)
		{
			Drawable element = (Drawable) elements.elementAt((i << 1) + 1);
			if (element.getType() == 4)
			{
				UiPanel panel;
				short index = (short) (panel = (UiPanel) element).getSelectedIndex();
				if (panel.selected && screenId == 1)
				{
					selected = index;
					if (panel.getPanelId() == 1)
					{
						itemType = 0;
						break;
					}
					if (panel.getPanelId() == 2)
					{
						itemType = 1;
						break;
					}
					if (panel.getPanelId() == 3)
					{
						itemType = 2;
						break;
					}
				}
			}
		}
		int panelX = Camera.screenWidth - 106 >> 1;
		int panelY = Camera.screenHeight - 162 >> 1;
		int gridPosX = panelX + 19;
		int gridPosY = panelY + 84;
		Item equipment = getEquipItem(selected, (byte) itemType);
		UiPanel base;
		(base = new UiPanel(panelX, panelY, 106, 162, (byte) 3, 1, true)).setGrid(1, 3, 1, 3, 0, 0);
		base.highlight(737888, 737888);
		base.setTitleImage(27, 26, -1, 20);
		base.showScrollBar = false;
		// The 1 by 3 grid takes its items from equipment.getEquipped().
		base.setItems(equipment.getEquipped());
		base.setItemLayout(20, 92, 33, 20);
		UiWidget equipIcon = createEquipIcon(selected, (byte) itemType, gridPosX, gridPosY, 32, 0, 34, -42);
		String[] texts = new String[2];
		texts[0] = equipment.texts[18];
		int color;
		// The second text line reflects equipment.activated, with a different colour argument for
		// each state.
		if (equipment.activated)
		{
			texts[1] = "\uff08\u6fc0\u6d3b\uff09";
			color = 65280;
		} else
		{
			texts[1] = "\uff08\u672a\u6fc0\u6d3b\uff09";
			color = 16711680;
		}
		// texts[17] must hold at least three '/'-separated numbers. Each one becomes image frame
		// number + 25, drawn at x 1, 34 and 67.
		String[] icons = GameUtil.split(equipment.texts[17], '/');
		equipIcon.labels = texts;
		equipIcon.addText(0, (106 - texts[0].length() * GameMain.cjkCharWidth - 34) / 2 + 9, 18, 20, 0, 16711680);
		equipIcon.addText(1, (106 - texts[1].length() * GameMain.cjkCharWidth - 34) / 2, 34, 20, 0, color);
		for (int i = 0; i < 3; i++)
		{
			equipIcon.addImage(26, Short.parseShort(icons[i]) + 25, 0, i * 33 + 1, 8, 20);
		}
		base.addWidget(equipIcon);
		base.layoutCells = true;
		return base;
	}

	/**
	 * Centres a panel of the given size and gives it a BoxWidget background, stored as a tag-6
	 * pair in children. The box is added only if its getType() reports 6.
	 */
	private static UiPanel createDialogGrid(int width, int height)
	{
		UiPanel dialogGrid = new UiPanel(Camera.screenWidth - width >> 1, Camera.screenHeight - height >> 1,
				width, height, (byte) 4, 1, true);
		BoxWidget box = new BoxWidget(Camera.screenWidth - width >> 1, Camera.screenHeight - height >> 1,
				width, height, 16);
		box.fillColor = 737888;
		box.loadLayout((byte) 0);
		Drawable decoration = box;
		if (6 == decoration.getType())
		{
			dialogGrid.children.addElement(new Byte((byte) 6));
			dialogGrid.children.addElement(decoration);
		}
		return dialogGrid;
	}

	private static UiPanel buildActionMenu()
	{
		String[] labels = new String[]
		{ "\u8840\u5305\u8865\u7ed9", "\u89d2\u8272\u5347\u7ea7", "\u8d2d\u4e70\u7ea2\u9b42",
		"\u6781\u54c1\u88c5\u5907", "\u9876\u7ea7\u5b9d\u77f3" };
		return createMenuPanel(labels, 80, 175, 30);
	}

	public static UiPanel buildGemPanel()
	{
		String[] labels = new String[]
		{ "\u9876\u7ea7\u653b\u5f3a\u5b9d\u77f3", "\u9876\u7ea7\u514d\u75ab\u5b9d\u77f3",
		"\u9876\u7ea7\u8840\u91cf\u5b9d\u77f3", "\u9876\u7ea7\u62a4\u7532\u5b9d\u77f3",
		"\u9876\u7ea7\u91cd\u51fb\u5b9d\u77f3", "\u9876\u7ea7\u66b4\u51fb\u5b9d\u77f3" };
		return createMenuPanel(labels, 130, 210, 30);
	}

	/**
	 * One 30-pixel row per title. Each text is centred on width / 2 by estimating its width as
	 * length times cjkCharWidth; for example, width 80 with four characters of width 12 gives x
	 * 16.
	 */
	private static UiPanel createMenuPanel(String[] titles, int width, int height, int rowHeight)
	{
		UiPanel menu;
		(menu = createDialogGrid(width, height)).setGrid(titles.length, 1, titles.length, 1, 0, 0);
		menu.layoutCells = true;
		for (int i = 0; i < titles.length; i++)
		{
			UiWidget ui = new UiWidget(width, 30, i);
			ui.enabled = true;
			ui.labels = titles;
			ui.addText(i, (width >> 1) - GameMain.cjkCharWidth * titles[i].length() / 2, 7, 20, 0, 16777215);
			ui.setCursorImage(29, 0, 0, width >> 1, 15, 20);
			menu.addWidget(ui);
		}
		return menu;
	}

	/**
	 * Three buttons, each drawing frames 2i and 2i + 1 of image 25 at the same spot.
	 */
	private static UiPanel buildChoiceMenu()
	{
		UiPanel menu;
		(menu = createDialogGrid(80, 100)).setGrid(3, 1, 3, 1, 0, 0);
		menu.layoutCells = true;
		for (int i = 0; i < 3; i++)
		{
			UiWidget button = new UiWidget(80, 30, i);
			button.enabled = true;
			button.addImage(27, 25, i << 1, 40, 15, 20);
			button.addImage(27, 25, (i << 1) + 1, 40, 15, 20);
			button.setCursorImage(29, 0, 0, 40, 15, 20);
			menu.addWidget(button);
		}
		return menu;
	}

	/**
	 * An unlocked item shows frame index of its type's sprite: 28, 30 or 29 for types 0, 1 and 2.
	 * A locked item shows lockedFrame plus a raw entry with the image field layout that also
	 * carries the progress percentage in [7].
	 */
	private static UiWidget createEquipIcon(short index, byte itemType, int x, int y, int width, int height,
			int imageX, int imageY)
	{
		int sprite = 0;
		int lockedFrame = 0;
		int progressFrame = 0;
		switch (itemType)
		{
			case 0:
				sprite = 28;
				lockedFrame = 7;
				progressFrame = 8;
				break;
			case 1:
				sprite = 30;
				lockedFrame = 6;
				progressFrame = 7;
				break;
			case 2:
				sprite = 29;
				lockedFrame = 4;
				progressFrame = 4;
				break;
			default:
				break;
		}
		UiWidget ui = new UiWidget(x, y, width, height, index);
		Item item = getEquipItem(index, itemType);
		if (GameMain.hero.isUnlocked(item, itemType))
		{
			ui.addImage(26, sprite, index, imageX, imageY, 20);
		} else
		{
			ui.addImage(26, sprite, lockedFrame, imageX, imageY, 20);
			int progress = GameMain.hero.progressPercent(item, itemType);
			// 精炼进度条
			short[] bar = new short[8];
			bar[0] = 4;
			bar[1] = 26;
			bar[2] = (short) sprite;
			bar[3] = (short) progressFrame;
			bar[4] = (short) imageX;
			bar[5] = (short) imageY;
			bar[6] = 20;
			bar[7] = (short) progress;
			if (ui.commands == null)
			{
				ui.commands = new Vector();
			}
			ui.commands.addElement(bar);
		}
		return ui;
	}

	/**
	 * Wraps createEquipIcon for types 0 to 2, returning null for other types. It adds the name
	 * text and, while the item is locked, a centred unlock hint. The hint depends first on whether
	 * item.header[1] is 2, then on Player2.isMaxTier, and otherwise shows the remaining soul count
	 * from remainingProgress.
	 */
	private static UiWidget createEquipWidget(short index, byte itemType, int x, int y)
	{
		UiWidget ui;
		switch (itemType)
		{
			case 0:
				ui = createEquipIcon(index, itemType, 0, 0, 30, 60, 0, 0);
				break;
			case 1:
				ui = createEquipIcon(index, itemType, 0, 0, 30, 60, 0, 0);
				break;
			case 2:
				ui = createEquipIcon(index, itemType, 0, 0, 30, 60, 0, 0);
				break;
			default:
				return null;
		}
		Item item = getEquipItem(index, itemType);
		String[] texts = new String[2];
		texts[0] = item.texts[14];
		int numberLength = 0;
		if (item.header[1] == 2)
		{
			texts[1] = "\uff08\u67aa\u68b0\u9700\u901a\u8fc7\u526f\u672c\u83b7\u5f97\uff09";
		} else if (Player2.isMaxTier(item))
		{
			texts[1] = "\uff08\u8bf7\u524d\u5f80\u77ed\u4fe1\u5546\u57ce\u8d2d\u4e70\uff09";
		} else
		{
			texts[1] = "\uff08\u8fd8\u9700\u8981" + GameMain.hero.remainingProgress(item, itemType) + "\u9b42\u5f00\u542f\uff09";
			numberLength = String.valueOf(GameMain.hero.remainingProgress(item, itemType)).length();
		}
		ui.labels = texts;
		ui.setCursorImage(29, 0, 0, 0, 0, 20);
		// 装备名称
		short[] nameText = new short[14];
		// Raw text entry whose field 1 is the index into ui.labels: 0 draws the name, and the hint
		// entry below uses 1.
		nameText[0] = 1;
		nameText[1] = 0;
		nameText[2] = 30;
		nameText[3] = 225;
		nameText[4] = 20;
		nameText[5] = 0;
		nameText[6] = 0;
		nameText[7] = -1;
		nameText[8] = 255;
		nameText[9] = 1;
		nameText[10] = 2;
		nameText[11] = 1;
		nameText[12] = nameText[2];
		nameText[13] = nameText[3];
		if (ui.commands == null)
		{
			ui.commands = new Vector();
		}
		ui.commands.addElement(nameText);
		if (!GameMain.hero.isUnlocked(item, itemType))
		{
			// 居中显示开启条件
			int hintX = Camera.screenWidth / 2 - ((texts[1].length() << 1) - numberLength) * GameMain.cjkCharWidth / 4;
			// Centring counts digits as half width: x = screenWidth / 2 - (2 * length - digits) *
			// cjkCharWidth / 4. With a 240-pixel screen, a 10-character hint containing 3 digits
			// and a character width of 12, x = 120 - 17 * 12 / 4 = 69.
			short[] hintText = new short[14];
			hintText[0] = 1;
			hintText[1] = 1;
			hintText[2] = (short) hintX;
			hintText[3] = 278;
			hintText[4] = 20;
			hintText[5] = 0;
			hintText[6] = 255;
			hintText[7] = -1;
			hintText[8] = 255;
			hintText[9] = 1;
			hintText[10] = -1;
			hintText[11] = 0;
			hintText[12] = hintText[2];
			hintText[13] = hintText[3];
			if (ui.commands == null)
			{
				ui.commands = new Vector();
			}
			ui.commands.addElement(hintText);
		}
		return ui;
	}

	/** 按住确认键时，按持续秒数投入魂来精炼装备 */
	private static void startRefine(UiPanel panel, short index, byte itemType)
	{
		// Runs once per frame of a confirm-key hold, and only for items that are locked and not at
		// max tier. The first frame records the start time and asks for 1 soul. Later frames ask
		// for 1 + elapsed whole seconds, capped at remainingProgress, so a 2.5-second hold asks
		// for 3 per frame.
		Item item = getEquipItem(index, itemType);
		if (!GameMain.hero.isUnlocked(item, itemType) && !Player2.isMaxTier(item))
		{
			int seconds = 1;
			if (craftStartTime > 0L)
			{
				seconds = (int) (1L + (System.currentTimeMillis() - craftStartTime) / 1000L);
				if (GameMain.hero.remainingProgress(item, itemType) < seconds)
				{
					seconds = GameMain.hero.remainingProgress(item, itemType);
				}
			} else
			{
				craftStartTime = System.currentTimeMillis();
			}
			// If the hero cannot pay, smaller amounts are tried down to 1, and the first
			// affordable amount is added as progress. With no souls, nothing changes.
			for (int amount = seconds; amount > 0; amount--)
			{
				if (GameMain.hero.spendSouls(amount))
				{
					GameMain.hero.addProgress(item, itemType, amount);
					break;
				}
			}
			// The widget is rebuilt to show the new progress, and it gets a flash animation when
			// this call unlocked the item.
			UiWidget itemWidget = createEquipWidget(index, itemType, 0, 0);
			if (GameMain.hero.isUnlocked(item, itemType))
			{
				itemWidget.addAnimatedImage(37, 9, 6, 1, 0, 0, 1, 5);
			}
			panel.replaceWidget(index, itemWidget);
			return;
		}
	}

	/**
	 * Maps a list index to an item id by type: type 0 uses the index, type 1 index + 11, type 2
	 * index + 7 and type 8 the index. For example, type 1 with index 2 finds id 13. Other types
	 * return null.
	 */
	private static Item getEquipItem(short index, byte itemType)
	{
		switch (itemType)
		{
			case 0:
				return Player2.findItemOfType(index, (byte) 0);
			case 1:
				return Player2.findItemOfType((short) (index + 11), (byte) 1);
			case 2:
				return Player2.findItemOfType((short) (index + 7), (byte) 2);
			case 8:
				return Player2.findItemOfType(index, (byte) 8);
			default:
				return null;
		}
	}

	/**
	 * Centred 161 by 111 panel listing the hero's magic stones in a 4 by 5 grid.
	 */
	public static UiPanel buildGemGrid()
	{
		UiPanel panel;
		(panel = new UiPanel(Camera.screenWidth - 161 >> 1, Camera.screenHeight - 111 >> 1, 161, 111, (byte) 3, 1, true)).highlight(737888, 737888);
		panel.setTitleImage(27, 27, -1, 20);
		panel.setGrid(4, 5, 4, 5, 0, 0);
		panel.showScrollBar = false;
		panel.setItems(GameMain.hero.magicStones);
		panel.setItemLayout(47, 15, 21, 20);
		panel.layoutCells = true;
		return panel;
	}

	/** 显示当前魂的数量 */
	private static UiWidget createSoulWidget(int x, int y, int unused)
	{
		// Reads souls once when built; callers replace the widget after souls change.
		UiWidget ui = new UiWidget(x, y, 64, 16, 2);
		ui.addNumber(30, 6, GameMain.hero.souls, 0, 0, 3, 0);
		return ui;
	}

	/** 根据副本评级选择星级图标 */
	private static byte getStarIcon()
	{
		// Ranks 0 to 4 map to images 47 to 51, and any other rank falls back to 47.
		switch (GameMain.getRank(GameMain.getChallengeScore(selectedChallenge)))
		{
			case 0:
				return 47;
			case 1:
				return 48;
			case 2:
				return 49;
			case 3:
				return 50;
			case 4:
				return 51;
			default:
				return 47;
		}
	}

	/**
	 * An unlocked skill that is not maxed shows a text label; a locked skill shows image (26, 31,
	 * 2). An unlocked, maxed skill shows nothing.
	 */
	private static UiWidget createSkillUpgradeWidget(int x, int y, int index)
	{
		UiWidget ui = new UiWidget(0, 0, 32, 32, index);
		if (GameMain.hero.isSkillUnlocked(index))
		{
			if (!GameMain.hero.isSkillMaxed(index))
			{
				String[] label = { "\u5347\u7ea7" };
				ui.labels = label;
				ui.addText(0, -16, -10, 20, 0, 16777215);
			}
		} else
		{
			ui.addImage(26, 31, 2, 0, 0, 5);
		}
		return ui;
	}

	/** 显示技能连招，direction 为 0 复位、1 左移、2 右移 */
	private static UiWidget createSkillComboWidget(int x, int y, int index, int direction)
	{
		// Texts are the skill name, two fixed words and a placeholder. A locked skill shows only
		// the placeholder.
		UiWidget ui = new UiWidget(x, y, 150, 24, index);
		String[] text = { GameMain.hero.getSkillName(index), "\u7b49\u5f85", "\u6309\u4f4f", "\uff1f\uff1f\uff1f\uff1f" };
		ui.labels = text;
		if (!GameMain.hero.isSkillUnlocked(index))
		{
			ui.addText(3, 93, 5, 20, 0, 16777215);
			return ui;
		}
		// In the hint string, each digit is a key, '+' joins keys, '0' draws text 1, and a digit
		// followed by '.' draws text 2 with a wider gap. Dots are not counted toward length, so
		// "12.3" has length 3.
		String raw = GameMain.hero.getSkillHint(index);
		int dots = 0;
		for (int i = 0; i < raw.length(); i++)
		{
			if (raw.charAt(i) == '.')
			{
				dots++;
			}
		}
		// 最多同时显示 5 个按键
		int visible = 5;
		int length;
		// At most five keys are shown at once; shorter hints show all of theirs.
		if ((length = raw.length() - dots) < 5)
		{
			visible = length;
		}
		// textOffset is static and shared by every combo widget. Direction 1 steps left and 2
		// steps right, clamped to 0 through length - visible, and the step skips over a '.' it
		// lands on. Direction 0 resets it.
		switch (direction)
		{
			case 0:
				textOffset = 0;
				break;
			case 1:
				if (--textOffset < 0)
				{
					textOffset = 0;
					break;
				}
				if (raw.charAt(textOffset) == '.')
				{
					textOffset--;
				}
				break;
			case 2:
				if (++textOffset > length - visible)
				{
					textOffset = length - visible;
					break;
				}
				if (raw.charAt(textOffset) == '.')
				{
					textOffset++;
				}
				break;
			default:
				break;
		}
		char next = '\0';
		int keyX = 39;
		int iconY = 4 + GameMain.fontHeight + 15;
		// Characters are consumed from remaining, starting at textOffset, one key per loop step.
		// keyX starts at 39 and advances 30 per key, plus 15 extra after a '0' and 45 before a
		// held key. For example, "1+2" places the key, plus and key images at x 39, 69 and 99.
		String remaining = raw.substring(textOffset);
		if (textOffset > 0)
		{
			ui.addImage(26, 31, 6, 19, iconY, 5);
		}
		for (int sx = textOffset; sx < visible + textOffset; sx++)
		{
			ui.addText(0, 25, 5, 20, 0, 16777215);
			char current = remaining.charAt(0);
			next = '\0';
			if (remaining.length() > 1)
			{
				next = remaining.charAt(1);
			}
			if (current == '+')
			{
				ui.addImage(26, 31, 1, keyX, iconY, 5);
				remaining = remaining.substring(1);
			} else if (current == '0')
			{
				ui.addText(1, keyX - 12, iconY - 8, 20, 16711680, 16777215);
				remaining = remaining.substring(1);
				keyX += 15;
			} else if (next == '.')
			{
				ui.addText(2, keyX - 12, iconY - 8, 20, 0, 16777215);
				keyX += 45;
				ui.addImage(26, 31, 0, keyX, iconY, 5);
				// Digit '1' maps to frame 0, '2' to frame 1, and so on.
				ui.addImage(26, 32, current - 48 - 1, keyX, iconY, 5);
				remaining = remaining.substring(2);
			} else
			{
				ui.addImage(26, 31, 0, keyX, iconY, 5);
				ui.addImage(26, 32, current - 48 - 1, keyX, iconY, 5);
				remaining = remaining.substring(1);
			}
			keyX += 30;
		}
		// The right arrow appears only while more keys lie beyond the visible window; the left
		// arrow above appears only when textOffset is above 0.
		if (textOffset < length - visible)
		{
			ui.addImage(26, 31, 7, keyX - 8, iconY, 5);
		}
		return ui;
	}

	/**
	 * Shows the status string of skill index as the widget's only text.
	 */
	private static UiWidget createSkillNameWidget(int x, int y, int index)
	{
		String[] texts = { GameMain.hero.getSkillStatus(index) };
		UiWidget ui = new UiWidget(x, y, 150, 24, 0);
		ui.labels = texts;
		ui.addText(0, 25, 25, 20, 16711680, 16777215);
		return ui;
	}

	public static void resetAll()
	{
		// Sets phase 2 so the next updateScreen closes the UI, and drops dialogs and pairs right
		// away so nothing more is drawn.
		phase = 2;
		dialogStack.removeAllElements();
		elements.removeAllElements();
	}

	/**
	 * Shows a finished challenge: the result is flagged so that screen 13 displays challengeStats
	 * once, and page input is enabled again.
	 */
	public static void showDungeonResult()
	{
		resultPending = true;
		inputEnabled = true;
		openScreen((byte) 13);
	}

	/**
	 * Blocks the page-switch keys on screens 0 to 7 until enableInput or showDungeonResult runs.
	 */
	public static void disableInput()
	{
		inputEnabled = false;
	}

	public static void enableInput()
	{
		inputEnabled = true;
	}
}
