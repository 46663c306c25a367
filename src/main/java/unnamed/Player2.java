/*
 * The player hero, built on Enemy, which turns key input into actions and keeps the character's
 * progression, inventory and combat numbers. Each frame updateAction runs the logic for the
 * current action; several of those branches call onAnimEnd, which reads keyState, matches the
 * recorded gesture sequence against combo patterns and picks the next action through setState and
 * beginSkill. Hits resolved during checkCollisions go through onHit, which rolls hit modifiers,
 * then applyDamage, which turns them into damage and calls grantKillReward. Skill data lives in
 * parallel arrays filled from ResourceManager table 1, and the fury-mode timer and buff fields are
 * static, so they are shared by every instance. save and load must write and read the same fields
 * in the same order after the base class data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import CE.Camera;
import CE.ResourceManager;

/**
 * Reads the inherited state array by fixed slots: 10 holds the current action compared against
 * action ids, 9 the direction 0-3 (or -1 while running straight), 6 the frame index compared with
 * frameCount(), 7 the animation row chosen by setAnimation, and on targets slot 5 selects their
 * kind.
 */
public final class Player2 extends Enemy
{
	/**
	 * Eighteen rows of one to six ints each; row 0 holds a single zero.
	 */
	public static int[][] skillSlotLayouts = {
		new int[1], new int[]{9,13,17}, new int[]{9,13,9,21}, new int[]{9,9,13,9,13,21}, new int[]{9,21,21,51},
		new int[]{9,13,39}, new int[]{9,9,47,47,47}, new int[]{9,21,89,35}, new int[]{35}, new int[]{35},
		new int[]{75}, new int[]{79}, new int[]{71}, new int[]{39}, new int[]{89}, new int[]{67}, new int[]{83}, new int[]{1}
	};
	// 技能的名称
	private static String[] skillMenuNames = {
		"死亡旋律", "埋葬", "毒汁", "毁灭之锤", "血色黄昏", "地狱之风", "悲伤回响", "断魂", "黑色预言", "巨剑",
		"乱舞", "剑山", "战神"
	};
	/**
	 * Unlock flags indexed by skill flag number; onAnimEnd tests them directly (16 dash, 17 bow,
	 * 18 the state-48 strike, 19 fury mode) and the menu reaches them through skillFlagIndex.
	 */
	public boolean[] skillUnlocked = new boolean[20];
	/**
	 * Skill id stored by beginSkill; when recovery state 21 ends, ids 0, 1 and 12 raise GameMain
	 * flags 1, 0 and 2, and the field is then put back to -1.
	 */
	private int pendingActionId = -1;
	/**
	 * Direction queued for one extra step: when the current action is 1 or 20 and this is not -1,
	 * updateAction moves once at moveSpeed and then clears it.
	 */
	public byte pendingSlot = -1;
	// 按键
	private Camera keyState = null;
	// 连击次数
	public int comboCount = 0;
	/**
	 * Frames since the last hit; applyDamage zeroes it and updateAction post-increments it, so the
	 * combo drops on the 42nd update without a hit, when the old value 41 is first above 40.
	 */
	public int comboTimer = 0;

	/** 技能等级 */
	public short[] skillLevel = new short[21];
	// 技能倍率
	private short[] skillRatio = new short[21];
	/**
	 * Stun chance per skill row in percent, read by stunChance; resetData and resetSkills
	 * overwrite entries 0-19 with 20 after loading table column 4.
	 */
	private byte[] skillStunChance = new byte[21];
	/**
	 * Base value of a skill from table column 1; skillValue adds skillPerLevel times the level to
	 * it.
	 */
	protected byte[] skillBase = new byte[21];
	/**
	 * Growth per level from table column 2, used by skillValue.
	 */
	private byte[] skillPerLevel = new byte[21];
	public byte[] skillCap = new byte[21];
	public String[] skillTitles  = new String[21];
	public String[] skillDescriptions  = new String[21];
	// 每个技能各等级的数值，下标为技能等级
	private static short[][] skillValueTable = new short[][]{
		new short[]{   0,  50,  50,  50,  50,  50 },
		new short[]{   0,  110,120,130,140,150,160,170,180,190,200 },
		new short[]{   0,  50,  60,  70,  80,  90,100,110,120,130,140 },
		new short[]{   0,  30,  30,  30,  30,  30, 30 },
		new short[]{   0,   1,   2,   3,   4,   5,  6 },
		new short[]{   0,  80,100,130 },
		new short[]{   0,  20, 80,180 },
		new short[]{   0, 200 },
		new short[]{   0, 250 },
		new short[]{   0,   3,  5,  7,  9, 11 },
		new short[]{   0,   1,  2,  3,  4,  5 },
		new short[]{   0,  10, 20, 30, 40, 50 },
		new short[]{   0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
		new short[]{   0,  3,  6,  9, 12, 15, 18, 21, 24, 27, 30 },
		new short[]{   0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10 },
		new short[]{   0,100, 400, 900,1600,2500 },
		new short[]{   0,20,   80,180, 320, 500, 720, 980,1280,1620,2000 },
		new short[]{   0,  1,   2,  3,   4,   5 },
		new short[]{   0,  1,   2,  3,   4,   5 },
		new short[]{ 150, 160,170, 180, 190, 200 },
		new short[]{   0,   1,   2,  3,   4,   5 },
	};

	/**
	 * Four static timers, shared by every instance and zeroed by resetData.
	 */
	private static long[] buffTimers = new long[4];

	// 开始蓄力
	private static long buffStartTime = 0L;
	// 持续时间
	private static int buffDuration = 15000;

	public boolean paused2 = false;

	/**
	 * Six equipment slots holding the equipped item's header[0], or -1 when empty; resetData sets
	 * all six to -1 and equip uses -1 to choose between filling and swapping.
	 */
	public short[] equippedIds = new short[6];

	/**
	 * Equipped Item objects at the index of their slot; equip pads with nulls so positions match,
	 * which means the vector can be shorter than six and getEquipped has to check its size.
	 */
	public Vector equippedItems = new Vector();

	/**
	 * resetData writes -1 into the three entries of GameMain.hero's copy.
	 */
	public short[] activeSlots = new short[3];

	/**
	 * Gear of types 0-5; addItem refuses new gear once the size reaches bagCapacity, and
	 * removeItem finds entries by reference, not by id.
	 */
	public Vector bagItems = new Vector();

	/** 角色身上携带的魔矿石 */
	public Vector magicStones = new Vector();

	/** 当前能量 */
	public short energy;

	/** 狂暴能量 */
	public short fury;

	private int[] skillTimers;

	/**
	 * onAnimEnd allows the state-48 strike only while this is zero; it is saved and loaded as an
	 * int.
	 */
	private int chargeTicks;

	public Vector storage;

	public byte equipIndex;

	byte stance;

	public Vector pendingEvents;

	byte lastSkill;

	byte mode2;

	// 血瓶数量
	public short bloodVials;

	// 按装备品质显示的颜色
	private static int[] qualityColors = new int[]{
		7433320,
		610444,
		9177438,
		12550912
	};

	// 默认包囊容量
	private int bagCapacity;

	/**
	 * Items of types 6 and 7, kept index-aligned with consumableCounts; removeItem removes
	 * matching positions from both vectors together so the pairing holds.
	 */
	public Vector consumables;

	/** 消耗品 */
	public Vector consumableCounts;

	/** 浮动字符串 */
	protected Vector floatTexts;

	private boolean dirty2;

	protected boolean inCombat;

	protected boolean inBoss;

	protected boolean canSave;

	/**
	 * 0 for plain attacks and 1 once beginSkill starts a skill; when an attack animation ends, a
	 * nonzero value routes through recovery state 21 instead of straight to idle.
	 */
	private int actionType;

	/**
	 * Charge tier from holding the attack key: -1 for none, 0 to 2 for tiers; on release, tiers 0,
	 * 1 and 2 start actions 14, 15 and 16 with skills 13, 14 and 15.
	 */
	private int storedPower;

	/**
	 * beginSkill and cancelAction put it to 0; on release, a positive value sends the hero to idle
	 * and then stores -1.
	 */
	private int waitFrames;

	/**
	 * Effect actor shown while charging; ensureChargeEffect respawns it when it is null or
	 * finished.
	 */
	private ActorSprite chargeEffect;

	/** 闪烁状态 */
	private boolean blinkOn;

	/**
	 * Frame count for the invincibility blink in draw: the hero is drawn while it is 3 or less and
	 * skipped when it passes 3, so after the first cycle one draw in four is skipped.
	 */
	private int blinkCounter;

	/** 升级特效 */
	private ActorSprite levelUpEffect;

	/** 升级帧 */
	private int levelUpFrame;

	/** 升级特效总帧 */
	private int levelUpFrames;

	/** 升级特效激活状态 */
	private boolean levelUpActive;

	/**
	 * draw moves to the next level-up frame once levelUpTick exceeds this; with the value 1 set by
	 * levelUp, each effect frame lasts two draws.
	 */
	private int levelUpDelay;

	/** 升级计时器 */
	private int levelUpTick;

	/**
	 * Recent centre points, as int[2], for the fury trail; drawTrail keeps at most six.
	 */
	private TrailBuffer trail;

	/**
	 * Bounds filled by sprites.expandBounds: entries 0 and 2 are the x edges and 1 and 3 the y
	 * edges, as drawTrail takes the centre from them.
	 */
	private short[] trailBox;

	/**
	 * Set by the roll in onHit and consumed and cleared by applyDamage, so it affects a single
	 * hit.
	 */
	protected boolean criticalHit;

	protected boolean heavyHit;

	/**
	 * Doubles the hit in applyDamage and raises hitGrade to 2.
	 */
	private boolean doubleHit;

	/**
	 * Armed at the end of applyDamage for the next hit; while set, onHit skips the
	 * double/critical/heavy roll.
	 */
	private boolean rageStrike;

	/**
	 * Forward speed in the auto-run actions 20 and 47; steerSpeed is added when steering in
	 * direction 1 and subtracted in direction 3.
	 */
	public static int runSpeed = 12;

	public static int steerSpeed = 6;

	private Vector bubbles;

	public boolean isAttacking;

	public boolean isDefending;

	public boolean isStunned;

	public boolean isRunning;

	public static int bossKills = 0;
	public static int stageIndex = 0;

	public boolean isDead;

	protected boolean isHidden;

	protected long lastFrameTime;

	/**
	 * Completion flags for 17 items of categories 0-2, indexed by header[0].
	 */
	private boolean[] itemUnlocked;
	/**
	 * Progress per item toward its attributes[12] threshold, indexed by header[0].
	 */
	private short[] itemProgress;
	/**
	 * isMaxTier treats id weaponTier - 1 = 6 as the last type-0 item.
	 */
	public static byte weaponTier = 7;
	public static byte armorTier = 6;
	public static byte ringTier = 4;
	public static byte totalTier;

	/**
	 * Runs in textual order with the static field initialisers, so totalTier becomes 7 + 4 = 11
	 * before the later statScale initialiser copies it.
	 */
	static
	{
		armorTier = 6;
		totalTier = (byte)(weaponTier + ringTier);
	}

	/**
	 * Soul cost per menu id 0-12; ids 0 and 1 stay 0, and unlockSkill adds 500 after each upgrade
	 * of ids 11 and up.
	 */
	private int[] skillCosts;
	/**
	 * Rank per menu id; ids 11 and 12 can climb to 3, and rank 11 picks the weapon multiplier of
	 * the state-48 strike while rank 12 picks the fury-mode duration.
	 */
	private int[] skillRanks;
	private int[] skillIds;
	private String[] skillHints;
	/**
	 * Maps menu id to the skillUnlocked index; for example menu 11 maps to flag 18 and menu 12 to
	 * flag 19.
	 */
	private int[] skillFlagIndex;

	/**
	 * Eight statistics counters indexed by type; this class adds to 1 on item completion, 3 for a
	 * new best combo, 5 for level-5 stones and 7 for souls earned.
	 */
	private int[] counters;

	/**
	 * Reserve health that updateAction pours into health while health is below half of maxHealth.
	 */
	public int bonusBlood;
	/**
	 * Length in milliseconds of the invincibility window started by startInvincibility.
	 */
	private long silenceDuration;
	private long silenceStart;
	/**
	 * True while the invincibility window runs; isInvincible clears it once silenceDuration has
	 * elapsed since silenceStart.
	 */
	private boolean silenced;
	/** 统计页第二项（已完成的武器与枪械数）的满值 */
	public static int statScale = totalTier;
	/** 护送地图存档中的角色 */
	public static int heroRole;

	public int experience;
	public int nextExperience;
	/**
	 * Currency earned through grantKillReward and spent by spendSouls on skill unlocks and
	 * upgrades.
	 */
	public int souls;
	public short attributePoints;
	public short skillPoints;
	/**
	 * Allocated points; initStats derives health, power and the three secondary stats from these
	 * three fields and level.
	 */
	public short baseHP;
	public short baseAtk;
	public short baseWis;
	public short vitality;
	public short strength;
	public short agility;
	public int luck;
	/**
	 * Set on frame 2 of action 22 and cleared each time setAnimation starts an animation.
	 */
	public boolean attackFrame;
	/**
	 * 0 for a normal hit, 1 after a critical or heavy hit, 2 after a double or rage hit;
	 * applyDamage passes it to grantKillReward as the reward rank.
	 */
	public int hitGrade;
	/**
	 * Step counter shared by the slide-in action 19 (counts up) and the slide action 59 (counts
	 * down by 2).
	 */
	public int slideStep;
	public int facing;
	public boolean isPlayer;
	public byte weaponEffect;
	public boolean hasWeaponEffect;
	/**
	 * Reset by onStageStart and by directional movement; checkIdle compares it against 5.
	 */
	public int idleFrames;
	public int lastAction;
	public boolean recovering;
	public boolean holdReleased;
	public byte subState;
	public Vector actionList = new Vector();
	public Vector inputQueue = new Vector();
	public int queueDelay = -1;
	public int queueInterval;
	public int replayDelay;
	public int replayInterval;
	public boolean infiniteEnergy;
	public byte pushDirection = -1;
	public short[] mapHistory;
	public short[] shortcuts;
	public boolean[] unlockedFlags;
	public short[] recordValues;
	public TrailBuffer shortcutBar = new TrailBuffer();
	public boolean storyFlag1;
	public boolean storyFlag2;
	public boolean storyFlag3;
	public boolean storyFlag4;
	public boolean storyFlag5;
	public boolean storyFlag6;
	public boolean pointsAssigned;
	public boolean captured;
	public short captureValue;
	public short role;

	/**
	 * Builds an empty hero with no charge (storedPower -1), nothing equipped yet and input taken
	 * from GameMain.canvas.
	 */
	public Player2()
	{
		super((byte)1);
		energy = 0;
		fury = 0;
		skillTimers = new int[2];
		chargeTicks = 0;
		storage = new Vector();
		equipIndex = -1;
		stance = 0;
		pendingEvents = new Vector();
		lastSkill = -1;
		mode2 = 0;
		bloodVials = 0;
		// Gear bag limit; addItem also refuses consumables once more than 40 stacks (bagCapacity
		// << 1) are held and stones once more than 20 are held.
		bagCapacity = 20;
		consumables = new Vector();
		consumableCounts = new Vector();
		floatTexts = new Vector();
		dirty2 = false;
		inCombat = false;
		inBoss = false;
		canSave = false;

		actionType = 0;
		storedPower = -1;
		waitFrames = 0;
		chargeEffect = null;
		blinkCounter = 0;
		levelUpActive = false;
		trail = new TrailBuffer();
		trailBox = new short[4];
		criticalHit = false;
		heavyHit = false;
		doubleHit = false;
		rageStrike = false;
		bubbles = new Vector();
		isAttacking = false;
		isDefending = false;
		isStunned = false;
		isRunning = false;
		isDead = false;
		isHidden = false;
		lastFrameTime = 0L;
		itemUnlocked = new boolean[17];
		itemProgress = new short[17];
		// Thirteen menu entries; indices 0 and 1 keep cost 0.
		skillCosts    = new int[13];
		skillCosts[2] = 100;
		skillCosts[3] = 200;
		skillCosts[4] = 300;
		skillCosts[5] = 400;
		skillCosts[6] = 400;
		skillCosts[7] = 200;
		skillCosts[8] = 400;
		skillCosts[9] = 900;
		skillCosts[10]= 500;
		skillCosts[11] = 1000;
		skillCosts[12] = 1000;
		skillRanks    = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		skillIds      = new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 16, 17 };
		skillHints    = new String[] { "5+5+5.", "5+5+5+5", "5+0+5+5+5+5+5", "5+5.", "5+5+0+5", "5+0+5+5.", "5+5.+0+5", "5", "5", "7", "7", "1", ":" };
		// Entry 0 keeps 0, so menu id 0 uses flag 0.
		skillFlagIndex = new int[13];
		skillFlagIndex[1] = 1;
		skillFlagIndex[2] = 2;
		skillFlagIndex[3] = 3;
		skillFlagIndex[4] = 4;
		skillFlagIndex[5] = 5;
		skillFlagIndex[6] = 6;
		skillFlagIndex[7] = 14;
		skillFlagIndex[8] = 15;
		skillFlagIndex[9] = 10;
		skillFlagIndex[10] = 11;
		skillFlagIndex[11] = 18;
		skillFlagIndex[12] = 19;
		counters = new int[8];
		bonusBlood = 0;
		silenceDuration = 0L;
		silenceStart = 0L;
		silenced = false;
		// Every key test in this class reads from this object.
		keyState = GameMain.canvas;
		isPlayer = true;
	}

	/**
	 * Derives stats from the allocated points and level, then recomputes derived values and caps
	 * health; with all points 0 at level 1 it gives baseMaxHealth 160, power 20 and vitality,
	 * strength and agility 20 each.
	 */
	protected final void initStats()
	{
		baseMaxHealth = (baseHP << 3) + 160 + 8 * (level - 1);
		power = (short)(baseAtk * 6 + 20 + 4 * (level - 1));
		vitality = (short)(baseHP + baseWis * 3 + 20 + (level - 1));
		strength = (short)(baseAtk + 20 + (level - 1));
		agility = (short)(2 * baseWis + 20 + (level - 1));
		recalcDerived();
		clampStats();
	}

	/**
	 * Threshold for the next level is ((level+1)^3 - level^3) * 5; at level 1 that is (8 - 1) * 5
	 * = 35, so experience must exceed 35, and 35 is then taken from it.
	 */
	protected final boolean checkLevelUp()
	{
		if (experience > ((level + 1) * (level + 1) * (level + 1) - level * level * level) * 5)
		{
			experience -= ((level + 1) * (level + 1) * (level + 1) - level * level * level) * 5;
			return true;
		}
		return false;
	}

	/**
	 * Adds fixed gains (50 max health, 12 power, 5 vitality, 2 strength, 2 agility), refills
	 * health, starts the level-up effect and text, then calls itself again while checkLevelUp
	 * keeps succeeding and level is at most 98.
	 */
	protected final void levelUp()
	{
		// A negative balance is raised to 0 before the level is added.
		if (experience < 0)
		{
			experience = 0;
		}
		level++;
		baseMaxHealth += 50;
		power += 12;
		vitality += 5;
		strength += 2;
		agility += 2;
		recalcDerived();
		clampStats();
		// Refilled after recalcDerived so the new maxHealth is used.
		health = maxHealth;
		levelUpEffect = GameMain.spawnActor(2, 0, 0, 65, this);
		levelUpFrame = 0;
		// The effect length is the number of cells in the sprite's first row; draw stops the
		// effect after that many frames.
		levelUpFrames = levelUpEffect.sprites.cells[0].length;
		levelUpActive = true;
		levelUpDelay = 1;
		levelUpTick = 0;
		addFloatText(new StringBuffer().append("角色等级升至").append(level).append("级").toString(), 0x3CFF00, -1, -1);
		if (checkLevelUp() && level <= 98)
		{
			levelUp();
		}
	}

	/**
	 * Puts a new game's hero back to level 1 with full energy and fury, reloads the skill table
	 * rows, locks skills except flags 0, 1 and 12, and empties equipment, consumables and
	 * counters.
	 */
	protected final void resetData()
	{
		experience = 0;
		gold = 0;
		comboCount = 0;
		energy = 200;
		fury = 200;
		for (int i = 0; i < skillTimers.length; i++)
		{
			skillTimers[i] = 0;
		}
		chargeTicks = 0;
		level = 1;
		attributePoints = 0;
		baseHP = 0;
		baseAtk = 0;
		baseWis = 0;
		initStats();
		// Three power cells, each starting at 0.
		GameMain.cellCount = 3;
		GameMain.powerCells.removeAllElements();
		for (int s = 0; s < GameMain.cellCount; s++)
		{
			GameMain.powerCells.addElement(new Integer(0));
		}
		// Loads table 1 columns 1-4 into base, per-level, ratio and stun chance for each of the 21
		// rows.
		for (int i = 0; i < 21; i++)
		{
			skillLevel[i] = 1;
			skillBase[i] = (byte)ResourceManager.readField(ResourceManager.tables[1], i, 1, 0, null, false);
			skillPerLevel[i] = (byte)ResourceManager.readField(ResourceManager.tables[1], i, 2, 0, null, false);
			skillRatio[i] = (short)ResourceManager.readField(ResourceManager.tables[1], i, 3, 0, null, false);
			skillStunChance[i] = (byte)ResourceManager.readField(ResourceManager.tables[1], i, 4, 0, null, false);
		}
		// Covers indices 0-19 only, so after it skillLevel holds 2 there while entry 20 stays 1;
		// the stun chance read above is replaced by 20.
		for (int i = 0; i < skillUnlocked.length; i++)
		{
			skillLevel[i] += 1;
			skillUnlocked[i] = false;
			skillStunChance[i] = 20;
		}

		skillUnlocked[1] = true;
		skillUnlocked[0] = true;
		skillUnlocked[12] = true;

		// Levels 6 and 7 are put back to 1.
		skillLevel[6] = 1;
		skillLevel[7] = 1;
		for (int i = 0; i < buffTimers.length; i++)
		{
			buffTimers[i] = 0;
		}
		souls = 0;
		for (int i = 0; i < GameMain.hero.activeSlots.length; i++)
		{
			if (GameMain.hero.activeSlots[i] != -1)
			{
				GameMain.hero.activeSlots[i] = -1;
			}
		}
		consumables.removeAllElements();
		for (int i = 0; i < equippedIds.length; i++)
		{
			equippedIds[i] = -1;
		}
		equippedItems.removeAllElements();
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = 0;
		}
		// Set after initStats so health matches the freshly computed maximum.
		health = maxHealth;
	}

	/**
	 * Puts an item into a slot (which doubles as the item type), moving any previous item back to
	 * the bag. Item.applyStats receives false for the item entering and true for the one leaving,
	 * the bag entry is removed by reference, slots 0-3 update the Story shortcut, buffs are
	 * rebuilt from every non-null equipped item, and slot 0 refreshes the weapon effect from
	 * attributes[15]. Returns false on every path.
	 */
	public final boolean equip(byte slot, Item item)
	{
		if (-1 == equippedIds[slot])
		{
			equippedIds[slot] = item.header[0];
			int numItems = equippedItems.size();
			if (numItems <= slot)
			{
				for (int i = numItems; i < slot; i++)
				{
					equippedItems.addElement(null);
				}
				equippedItems.addElement(item);
			}
			else
			{
				equippedItems.setElementAt(item, slot);
			}
			Item.applyStats(this, item, 5, false);
			removeItem(equippedIds[slot], slot, false, item);
			if (slot < 4)
			{
				Story.setShortcut(slot, item.attributes[13]);
			}
		}
		else
		{
			Item oldItem = (Item)equippedItems.elementAt(slot);
			Item.applyStats(this, oldItem, 5, true);
			addItem(equippedIds[slot], slot, false, oldItem);
			equippedIds[slot] = item.header[0];
			equippedItems.setElementAt(item, slot);
			Item.applyStats(this, item, 5, false);
			removeItem(equippedIds[slot], slot, false, item);
			if (slot < 4)
			{
				Story.setShortcut(slot, item.attributes[13]);
			}
		}
		buffs.reset();
		for (int i = 0; i < equippedItems.size(); i++)
		{
			if (equippedItems.elementAt(i) != null)
			{
				Item eq = (Item)equippedItems.elementAt(i);
				buffs.applyEffects(eq);
			}
		}
		if (slot == 0)
		{
			Item wep = (Item)equippedItems.elementAt(slot);
			if (wep.attributes[15] > 0)
			{
				weaponEffect = (byte)(wep.attributes[15] - 1);
				hasWeaponEffect = true;
			}
			else
			{
				hasWeaponEffect = false;
			}
		}
		return false;
	}

	/**
	 * Looks up GameMain.items by position, where an id equals its array index; returns null when
	 * the id is out of range or the stored header[0] differs.
	 */
	public static Item findEquipment(short id)
	{
		Item res = null;
		Item[] arr = GameMain.items;
		if ((id >= 0) && (id < arr.length))
		{
			if (id == arr[id].header[0])
			{
				res = arr[id];
			}
			else
			{
				res = null;
			}
		}
		else
		{
			res = null;
		}
		return res;
	}

	/**
	 * Types 0-5 share GameMain.items, 6, 7 and 8 use their own arrays, and other types give null;
	 * a hit needs both header[0] equal to the id and header[1] equal to the type.
	 */
	public static Item findItemOfType(short id, byte type)
	{
		Item res = null;
		Item[] arr = null;
		switch (type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			arr = GameMain.items;
			break;
		case 6:
			arr = GameMain.materialItems;
			break;
		case 7:
			arr = GameMain.petItems;
			break;
		case 8:
			arr = GameMain.specialItems;
			break;
		default:
			return null;
		}
		if ((id >= 0) && (id < arr.length))
		{
			if ((id == arr[id].header[0]) && (type == arr[id].header[1]))
			{
				res = arr[id];
			}
			else
			{
				res = null;
			}
		}
		else
		{
			res = null;
		}
		return res;
	}

	/**
	 * Removes one item of the given type and returns true on success. Gear (types 0-5) is matched
	 * by reference; types 6 and 7 take one from the first stack with that id and drop the stack at
	 * zero; type 8 reads id as a position in magicStones. A type-7 item with attributes[1] of 7
	 * also lowers bloodVials, not below 0.
	 */
	public final boolean removeItem(short id, byte type, boolean display, Item item)
	{
		switch (type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			for (int i = 0; i < bagItems.size(); i++)
			{
				Item invItem = (Item)bagItems.elementAt(i);
				if (invItem == item)
				{
					bagItems.removeElementAt(i);
					if (display)
					{
						addFloatText(new StringBuffer().append("失去").append(invItem.texts[0]).toString(), 0x3CFF00, type, invItem.attributes[3]);
					}
					return true;
				}
			}
			break;
		case 6:
			for (int i = 0; i < consumables.size(); i++)
			{
				Item inv = (Item)consumables.elementAt(i);
				if ((inv.header[1] == 6) && (inv.header[0] == id))
				{
					int[] count = (int[])consumableCounts.elementAt(i);
					count[0] -= 1;
					consumableCounts.setElementAt(count, i);
					if (count[0] <= 0)
					{
						consumableCounts.removeElementAt(i);
						consumables.removeElementAt(i);
					}
					if (display)
					{
						addFloatText(new StringBuffer().append("失去").append(inv.texts[0]).toString(), 0x3CFF00, type, inv.attributes[0]);
					}
					return true;
				}
			}
			break;
		case 7:
			for (int i = 0; i < consumables.size(); i++)
			{
				Item inv = (Item)consumables.elementAt(i);
				if ((inv.header[1] == 7) && (inv.header[0] == id))
				{
					int[] count = (int[])consumableCounts.elementAt(i);
					count[0] -= 1;
					consumableCounts.setElementAt(count, i);
					if (count[0] <= 0)
					{
						consumableCounts.removeElementAt(i);
						consumables.removeElementAt(i);
					}
					if (display)
					{
						addFloatText(new StringBuffer().append("失去").append(inv.texts[0]).toString(), 0x3CFF00, type, inv.attributes[3]);
					}
					if (inv.attributes[1] == 7)
					{
						bloodVials -= 1;
						if (bloodVials < 0)
						{
							bloodVials = 0;
						}
					}
					return true;
				}
			}
			break;
		case 8:
			for (int i = 0; i < magicStones.size(); i++)
			{
				Item stone = (Item)magicStones.elementAt(i);
				if (i == id)
				{
					magicStones.removeElementAt(i);
					if (display)
					{
						if (stone.header[0] == 30)
							addFloatText("失去几率石", 0x3CFF00, type, 10);
						else
							addFloatText(new StringBuffer().append("失去").append(stone.attributes[7]).append("级魔矿石").toString(), 0x3CFF00, type, stone.attributes[7] - 1);
					}
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Adds one item of the given type and returns true on success, false when the bag is full or
	 * findItemOfType gives null. Types 6 and 7 stack by id up to 99: a stack holding 99 is passed
	 * over and a new stack opens when none has room, so a stack at 98 becomes 99 while the next
	 * add starts a fresh one. For gear, a null item adds the catalogue instance.
	 */
	public final boolean addItem(short id, byte type, boolean display, Item item)
	{
		switch (type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			if (bagItems.size() >= bagCapacity)
			{
				addFloatText("装备包囊已满", 0x3CFF00, -1, -1);
				return false;
			}
			Item gearItem = findItemOfType(id, type);
			if (gearItem != null)
			{
				if (display)
				{
					addFloatText(new StringBuffer().append("获得 ").append(gearItem.texts[0]).toString(), qualityColors[gearItem.attributes[15]], type, gearItem.attributes[3]);
				}
				if (item == null)
				{
					bagItems.addElement(gearItem);
				}
				else
				{
					bagItems.addElement(item);
				}
				return true;
			}
			break;
		case 6:
			if (consumables.size() > bagCapacity << 1)
			{
				addFloatText("道具包囊已满", 0x3CFF00, -1, -1);
				return false;
			}
			Item consumable = findItemOfType(id, type);
			if (consumable != null)
			{
				if (display)
				{
					addFloatText(new StringBuffer().append("获得 ").append(consumable.texts[0]).toString(), 0x3CFF00, type, consumable.attributes[0]);
				}
				if (consumables.size() == 0)
				{
					int[] count = new int[2];
					count[0] = 1;
					consumables.addElement(consumable);
					consumableCounts.addElement(count);
					return true;
				}
				for (int i = 0; i < consumables.size(); i++)
				{
					Item existingConsumable = (Item)consumables.elementAt(i);
					if ((existingConsumable.header[1] != 6) || (existingConsumable.header[0] != id))
						 continue;
					int[] count = (int[])consumableCounts.elementAt(i);
					if (count[0] > 98)
						continue;
					count[0] += 1;
					consumableCounts.setElementAt(count, i);
					return true;
				}
				consumables.addElement(consumable);
				int[] count = new int[2];
				count[0] = 1;
				consumableCounts.addElement(count);
				return true;
			}
			break;
		case 7:
			if (consumables.size() > bagCapacity << 1)
			{
				addFloatText("道具包囊已满", 0x3CFF00, -1, -1);
				return false;
			}
			Item recovery = findItemOfType(id, type);
			if (recovery != null)
			{
				if (display)
				{
					addFloatText(new StringBuffer().append("获得 ").append(recovery.texts[0]).toString(), 0x3CFF00, type, recovery.attributes[3]);
				}
				if (recovery.attributes[1] == 7)
				{
					bloodVials += 1;
				}
				if (consumables.size() == 0)
				{
					int[] count = new int[2];
					count[0] = 1;
					consumables.addElement(recovery);
					consumableCounts.addElement(count);
					return true;
				}
				for (int i = 0; i < consumables.size(); i++)
				{
					Item existingRecovery = (Item)consumables.elementAt(i);
					if ((existingRecovery.header[1] != 7) || (existingRecovery.header[0] != id))
						 continue;
					int[] count = (int[])consumableCounts.elementAt(i);
					if (count[0] > 98)
						continue;
					count[0] += 1;
					consumableCounts.setElementAt(count, i);
					return true;
				}
				consumables.addElement(recovery);
				int[] count = new int[2];
				count[0] = 1;
				consumableCounts.addElement(count);
				return true;
			}
			break;
		case 8:
			if (magicStones.size() > bagCapacity)
			{
				addFloatText("魔矿石包囊已满", 0x3CFF00, -1, -1);
				return false;
			}
			Item magicStone = findItemOfType(id, type);
			if (magicStone != null)
			{
				if (display)
				{
					if (magicStone.header[0] == 30)
						addFloatText("获得几率石", 0x3CFF00, type, magicStone.attributes[9]);
					else
						addFloatText(new StringBuffer().append("获得 ").append(magicStone.attributes[7]).append("级魔矿石").toString(), 0x3CFF00, type, magicStone.attributes[9]);
				}
				magicStones.addElement(magicStone);
				// Level-5 stones count toward counter 5 of GameMain.hero.
				if (magicStone.attributes[7] == 5)
					GameMain.hero.addCounter((byte)5, 1);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * The type argument is not read; the result depends on consumables alone.
	 */
	public final boolean isBagEmpty(byte type)
	{
		if (consumables.size() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears shared enemy targeting, stops any level-up effect and sets scroll speed from bits
	 * 11-15 of sprites.cellCount ((cellCount >> 11) & 0x1F, so 0-31). In end mode it starts action
	 * 19 with scrolling halted and queues and processes a stage event.
	 */
	protected final void onStageStart()
	{
		idleFrames = 0;
		Enemy.effectList.removeAllElements();
		Enemy.leader = null;
		Enemy.targetTimer = 0;
		Enemy.targetCount = 0;
		stopLevelUpEffect();

		TileView.scrollSpeed = sprites.cellCount >> 11 & 0x1F;
		moveSpeed = (byte)TileView.scrollSpeed;
		if (GameMain.isEndMode())
		{
			setState(19, 0, false, false, false);

			TileView.scrollSpeed = 0;
			GameMain.queueEvent((byte)2, (byte)0, (byte)8, null);
			GameMain.processEvents();
		}
	}

	/**
	 * With no key pressed or held and the current action not 3, returns the hero to idle 0; after
	 * more than 5 idle frames an idle animation in state[15] starts action 59 instead. Skipped
	 * when the action is -1 or in end mode.
	 */
	public final void checkIdle()
	{
		if (-1 == state[10]) return;
		if (GameMain.isEndMode()) return;
		if ((keyState.pressedKeys == 0L)
				&& (keyState.heldKeys == 0L)
				&& (3 != state[10]))
		{
			if (4 == GameMain.consoleState)
			{
				idleFrames = 0;
				setState(0, state[9], false, false, false);
				return;
			}
			if (idleFrames > 5)
			{
				if (state[15] == 0)
				{
					setState(59, state[9], false, false, false);
					idleFrames = 0;
					return;
				}
				if (state[10] == 1)
				{
					setState(0, state[9], false, false, false);
					return;
				}
			}
			else if (state[10] == 1)
			{
				setState(0, state[9], false, false, false);
				idleFrames = 0;
			}
		}
	}

	/**
	 * The && chain stops early, so GameMain.usePowerCells(1) is reached only when skill 16 is
	 * unlocked and the current action is not 0, 1 or 59.
	 */
	private boolean canDash()
	{
		if ((skillUnlocked[16]) && (state[10] != 0)
				&&   (1 != state[10])
				&& (59 != state[10])
				&& (GameMain.usePowerCells(1)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Stores two vector entries per message, the text and an int[4] of y, colour, icon type and
	 * icon index. The y starts at screenHeight - 30 plus fontHeight times the number of messages
	 * already held, so the first message of an empty list starts exactly on that line.
	 */
	protected final void addFloatText(String text, int color, int iconType, int iconIndex)
	{
		int[] msgData = new int[4];
		msgData[0] = (Camera.screenHeight - 30 + GameMain.fontHeight * (floatTexts.size() / 2));
		msgData[1] = color;
		msgData[2] = iconType;
		msgData[3] = iconIndex;
		floatTexts.addElement(text);
		floatTexts.addElement(msgData);
	}

	/**
	 * Messages whose y lies below screenHeight - 30 are skipped; an icon is drawn at x 48 when
	 * both icon fields are set, and the text at x 56.
	 */
	protected final void drawFloatTexts(Graphics g)
	{
		int count = floatTexts.size() / 2;
		for (int i = 0; i < count; i++)
		{
			int[] msgData = (int[])floatTexts.elementAt((i << 1) + 1);
			if (msgData[0] > Camera.screenHeight - 30)
				continue;
			if ((msgData[2] != -1) && (msgData[3] != -1))
			{
				ResourceManager.uiSprites[31].drawFrame(g, 48, msgData[0] + 8, msgData[2], msgData[3], 20);
			}
			g.setColor(((int[])floatTexts.elementAt((i << 1) + 1))[1]);
			g.drawString(floatTexts.elementAt(i << 1).toString(), 56, msgData[0], 20);
		}
	}

	/**
	 * Central input step. In end mode it only steers the run; otherwise special keys are tried
	 * first (131072 fury strike, 8388608 power-cell skills, then 8 potion, 1024 fury mode, 65536
	 * bow, or a direction dash). Then, unless locked, a release of the attack keys resolves a
	 * charged release or a combo, holding them builds charge, and a direction press starts
	 * walking.
	 */
	protected final void onAnimEnd(boolean frameAdvanced)
	{
		// A negative health value means the hero is down, so input is ignored.
		if (health < 0)
		{
			return;
		}
		if (GameMain.isEndMode())
		{
			short dir = -1;
			Player2 hero = this;
			if ((hero.keyState.pressedKeys == 0L)
					&& (hero.keyState.heldKeys == 0L))
			{
				// No key at all clears the direction to -1, which makes the run go straight.
				hero.state[9] = -1;
			}
			else if (hero.keyState.isKeyPressed(Camera.KEY_UP))
			{
				dir = 2;
			}
			else if (hero.keyState.isKeyPressed(Camera.KEY_LEFT))
			{
				dir = 3;
			}
			else if (hero.keyState.isKeyPressed(Camera.KEY_RIGHT))
			{
				dir = 1;
			}
			else if (hero.keyState.isKeyPressed(Camera.KEY_DOWN))
			{
				dir = 0;
			}
			// Action 19 is the slide-in, so steering waits until it has ended.
			if ((dir >= 0) && (19 != hero.state[10]))
			{
				hero.setState(20, dir, false, false, false);
				GameMain.repaintFlags |= 1;
			}
			return;
		}
		if ((keyState.isKeyPressed(131072L)) && ((byte)state[10] != 48))
		{
			// The && chain means consumeFury, which empties fury, runs only when skill 18 is
			// unlocked and chargeTicks is zero.
			if ((skillUnlocked[18]) && (chargeTicks == 0) && (consumeFury()))
			{
				setState(48, state[9], false, false, false);
				beginSkill(1, 18);
				return;
			}
		}
		else if ((keyState.isKeyPressed(8388608L)) && (canAct))
		{
			// Skills 10, 11 and 12 are tried in that order at 3, 2 and 1 power cells; the first
			// unlocked one whose cost GameMain.usePowerCells accepts wins.
			if ((skillUnlocked[10]) && (GameMain.usePowerCells(3)))
			{
				setState(18, state[9], false, false, false);
				beginSkill(1, 10);
				return;
			}
			if ((skillUnlocked[11]) && (GameMain.usePowerCells(2)))
			{
				setState(17, state[9], false, false, false);
				beginSkill(1, 11);
				return;
			}
			if ((skillUnlocked[12]) && (GameMain.usePowerCells(1)))
			{
				setState(46, state[9], false, false, false);
				beginSkill(1, 12);
				return;
			}
		}
		else
		{
			if ((keyState.isKeyPressed(8L)) && (canAct))
			{
				if (!GameMain.potionsEnabled)
				{
					return;
				}
				if (GameMain.isEndMode()) return;
				if (health == maxHealth)
				{
					addFloatText("您的血量已满", 0x3CFF00, -1, -1);
					cancelAction();
					return;
				}
				// The first type-7 entry with attributes[1] of 7 heals by its attributes[2] and
				// one is removed; if the loop reaches the last entry without a match the message
				// is shown, e.g. two non-vial entries give it at i = 1.
				for (int i = 0; i < consumables.size(); i++)
				{
					Item item = (Item)consumables.elementAt(i);
					if ((item.header[1] == 7) && (item.attributes[1] == 7))
					{
						heal(item.attributes[2]);
						removeItem(item.header[0], (byte)7, true, null);
						break;
					}
					if (i != consumables.size() - 1) continue;
					addFloatText("您没有血瓶了", 0x3CFF00, -1, -1);
				}
				// An empty list skips the loop, so the message is shown here instead.
				if (consumables.size() == 0)
				{
					addFloatText("您没有血瓶了", 0x3CFF00, -1, -1);
				}
				cancelAction();
				return;
			}
			if ((keyState.isKeyPressed(1024L)) && (canAct))
			{
				if (!skillUnlocked[19])
				{
					return;
				}
				if (furyMode) return;
				if (GameMain.isBuffBlocked()) return;
				if (consumeFury())
				{
					furyMode = true;

					// Ranks 1, 2 and 3 last 15, 20 and 30 seconds; another rank keeps the previous
					// static buffDuration.
					switch (skillRanks[12])
					{
					case 1:
						buffDuration = 15000;
						break;
					case 2:
						buffDuration = 20000;
						break;
					case 3:
						buffDuration = 30000;
						break;
					}
					buffStartTime = System.currentTimeMillis();
					return;
				}
				addFloatText("能量不足", 0x3CFF00, -1, -1);
				return;
			}
			if (keyState.isKeyPressed(65536L))
			{
				if (skillUnlocked[17])
				{
					Item bow = getEquipped((byte)2);
					boolean canShoot = false;
					if (bow != null)
					{
						// Energy cost is the bow's attributes[11] times buffs.energyCostRate(),
						// truncated by the int cast; with too little energy nothing is spent and
						// no shot starts.
						int cost = (int)(bow.attributes[11] * buffs.energyCostRate());
						if (energy >= cost)
						{
							energy -= cost;
							canShoot = true;
						}
						else
						{
							canShoot = false;
						}
					}
					else canShoot = false;
					if (canShoot)
					{
						if (state[10] != 0)
						{
							cancelAction();
						}
						// Action 23 starts when not already running and restarts with force set
						// once its frame reaches the last one.
						if (23 != state[10])
						{
							setState(23, state[9], false, false, false);
						}
						else if (state[6] >= frameCount() - 1)
						{
							setState(23, state[9], false, false, true);
						}
					}
				}
			}
			else if (keyState.isKeyPressed(Camera.KEY_UP))
			{
				// Up and left dashes obey GameMain.isMovementRestricted; right and down do not
				// test it.
				if (!GameMain.isMovementRestricted() && canDash())
				{
					setState(24, 2, false, false, true);
					return;
				}
			}
			else if (keyState.isKeyPressed(Camera.KEY_LEFT))
			{
				if (!GameMain.isMovementRestricted() && canDash())
				{
					setState(24, 3, false, false, true);
					return;
				}
			}
			else if (keyState.isKeyPressed(Camera.KEY_RIGHT))
			{
				if (canDash())
				{
					setState(24, 1, false, false, true);
					return;
				}
			}
			else if (keyState.isKeyPressed(Camera.KEY_DOWN) && canDash())
			{
				setState(24, 0, false, false, true);
				return;
			}
		}
		short key = -1;
		checkIdle();
		// Skills started with type 1 set locked until recovery ends, so the normal controls below
		// stay off meanwhile.
		if (locked) return;
		Player2 hero = this;
		// 轻攻击：按键松开时根据按键序列判定连招
		if ((locked) || (!hero.canAct) || (!hero.keyState.isKeyReleased(2097408L)))
		{
		}
		else
		{
			if (GameMain.dialogFinished)
			{
				GameMain.clearGestures();
				GameMain.dialogFinished = false;
			}
			// With no dialog open and consoleState 3, releasing attack also fires the touched
			// trigger's event.
			if (((UiManager.dialogCount < 0) || (UiManager.dialogStack == null) || (UiManager.dialogStack.size() == 0)) && (GameMain.consoleState == 3))
			{
				if ((GameMain.touchedTrigger) && (GameMain.queueEvent((byte)2, GameMain.touchedTriggerId, (byte)7, null)))
				{
					GameMain.processEvents();
				}
			}
			hero.actionType = 0;
			// A stored charge tier takes priority over combo matching, and beginSkill then clears
			// it back to -1.
			switch (hero.storedPower)
			{
			case 0:
				hero.spawnSplash(16, 0, 0, hero.state[9]);
				hero.setState(14, hero.state[9], false, false, false);
				hero.beginSkill(0, 13);
				break;
			case 1:
				hero.spawnSplash(16, 0, 0, hero.state[9]);
				hero.setState(15, hero.state[9], false, false, false);
				hero.beginSkill(0, 14);
				break;
			case 2:
				hero.spawnSplash(16, 0, 0, hero.state[9]);
				hero.setState(16, hero.state[9], false, false, false);
				hero.beginSkill(0, 15);
				break;
			default:
				// Branches are tried top to bottom and the first match wins, so a pattern checked
				// early hides a later one that the same gesture sequence would also satisfy;
				// unlocked skill patterns sit among the plain combos at fixed points, and the last
				// fallback plays action 5 whenever the last input was 1.
				if (hero.waitFrames > 0)
				{
					hero.setState(0, hero.state[9], false, false, false);
					hero.waitFrames = -1;
				}
				if (hero.skillUnlocked[4])
				{
					if ((GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(0)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(9, hero.state[9], false, false, false);
						hero.beginSkill(1, 4);
						break;
					}
				}
				if (hero.skillUnlocked[2])
				{
					if ((GameMain.comboKeyIs(6, 1)) && (GameMain.comboKeyIs(5, 0)) && (GameMain.comboKeyIs(4, 1)) && (GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(7, hero.state[9], false, false, false);
						hero.beginSkill(1, 2);
						break;
					}
				}
				if (GameMain.comboKeyIs(5, 1))
				{
					if ((GameMain.comboKeyIs(4, 0)) && (GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(6, hero.state[9], false, false, false);
						break;
					}
				}
				if (GameMain.comboKeyIs(4, 1))
				{
					if ((GameMain.comboKeyIs(3, 0)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(5, hero.state[9], false, false, false);
						break;
					}
				}
				if (GameMain.comboKeyIs(3, 1))
				{
					if ((GameMain.comboKeyIs(2, 0)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(6, hero.state[9], false, false, false);
						break;
					}
				}
				if (GameMain.comboKeyIs(2, 1))
				{
					if ((GameMain.comboGapIs(0)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(5, hero.state[9], false, false, false);
						break;
					}
				}
				if (hero.skillUnlocked[8])
				{
					if (GameMain.comboKeyIs(3, 1))
					{
						if ((GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(0)) && (GameMain.comboLastIs(1)))
						{
							hero.setState(10, hero.state[9], false, false, false);
							hero.beginSkill(1, 8);
							break;
						}
					}
				}
				if (hero.skillUnlocked[6])
				{
					if (GameMain.comboKeyIs(3, 1))
					{
						if ((GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
						{
							hero.setState(14, hero.state[9], false, false, false);
							hero.beginSkill(1, 6);
							break;
						}
					}
				}
				if (GameMain.comboKeyIs(2, 1))
				{
					if ((GameMain.comboGapIs(2)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(5, hero.state[9], false, false, false);
						break;
					}
				}
				if (hero.skillUnlocked[1])
				{
					if ((GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(7, hero.state[9], false, false, false);
						hero.beginSkill(1, 1);
						break;
					}
				}
				if (GameMain.comboKeyIs(2, 1))
				{
					if ((GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
					{
						hero.setState(5, hero.state[9], false, false, false);
						break;
					}
				}
				if ((GameMain.comboGapIs(1)) && (GameMain.comboLastIs(1)))
				{
					hero.setState(6, hero.state[9], false, false, false);
					break;
				}
				if (GameMain.comboLastIs(1))
				{
					hero.setState(5, hero.state[9], false, false, false);
				}
				break;
			}
		}
		// 重攻击：按住时根据按键序列判定连招与蓄力
		if ((locked) || (!hero.canAct) || (!hero.keyState.isKeyHeld(2097408L)))
		{
		}
		else
		{
			// Held attack is checked in this order: skill 0, skill 5 and plain heavy combos, skill
			// 3, then charge tiers 2, 1 and 0, so the highest tier whose conditions hold is
			// stored.
			hero.actionType = 0;
			if ((hero.skillUnlocked[0]) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(8, hero.state[9], false, false, false);
				hero.beginSkill(1, 0);
			}
			else if ((hero.skillUnlocked[5]) && (GameMain.comboKeyIs(5, 1)) && (GameMain.comboKeyIs(4, 0)) && (GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(12, hero.state[9], false, false, true);
				hero.beginSkill(1, 5);
			}
			else if ((GameMain.comboKeyIs(4, 1)) && (GameMain.comboKeyIs(3, 0)) && (GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(12, hero.state[9], false, false, false);
			}
			else if ((GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 0)) && (GameMain.comboGapIs(1)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(12, hero.state[9], false, false, false);
			}
			else if ((hero.skillUnlocked[3]) && (GameMain.comboKeyIs(4, 1)) && (GameMain.comboKeyIs(3, 2)) && (GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(11, hero.state[9], false, false, false);
				hero.beginSkill(1, 3);
			}
			else if ((GameMain.comboKeyIs(3, 1)) && (GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(7, hero.state[9], false, false, false);
			}
			else if ((GameMain.comboKeyIs(2, 1)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(7, hero.state[9], false, false, false);
			}
			else if ((GameMain.comboGapIs(1)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(7, hero.state[9], false, false, false);
			}
			else if ((hero.skillUnlocked[15])
					&& ((hero.furyMode) || ((GameMain.comboKeyIs(6, 2)) && (GameMain.comboKeyIs(5, 2)) && (GameMain.comboKeyIs(4, 2)) && (GameMain.comboKeyIs(3, 2))))
					&& (GameMain.comboKeyIs(2, 2)) && (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(13, hero.state[9], false, false, false);
				hero.ensureChargeEffect();
				if (hero.storedPower == 1)
				{
					hero.spawnSplash(20, 0, 20, 0);
				}
				hero.storedPower = 2;
				System.out.println(new StringBuffer().append("storePowerLevel").append(hero.storedPower).toString());
			}
			else if ((hero.skillUnlocked[14])
					&& ((hero.furyMode) || ((GameMain.comboKeyIs(3, 2)) && (GameMain.comboKeyIs(2, 2))))
					&& (GameMain.comboGapIs(2)) && (GameMain.comboLastIs(2)))
			{
				hero.setState(13, hero.state[9], false, false, false);
				hero.ensureChargeEffect();
				hero.storedPower = 1;
				System.out.println(new StringBuffer().append("storePowerLevel").append(hero.storedPower).toString());
			}
			else if ((hero.skillUnlocked[13]) && (GameMain.comboLastIs(2)))
			{
				hero.setState(13, hero.state[9], false, false, false);
				hero.storedPower = 0;
				System.out.println(new StringBuffer().append("storePowerLevel").append(hero.storedPower).toString());
			}
		}
		// Any direction press first drops pending input through cancelAction; up and left are then
		// ignored under movement restriction.
		if (keyState.isKeyPressed(Camera.KEY_UP))
		{
			cancelAction();
			if (!GameMain.isMovementRestricted())
			{
				key = 2;
			}
		}
		else if (keyState.isKeyPressed(Camera.KEY_LEFT))
		{
			cancelAction();
			if (!GameMain.isMovementRestricted())
			{
				key = 3;
			}
		}
		else if (keyState.isKeyPressed(Camera.KEY_RIGHT))
		{
			cancelAction();
			key = 1;
		}
		else if (keyState.isKeyPressed(Camera.KEY_DOWN))
		{
			cancelAction();
			key = 0;
		}
		// Walking starts only while canAct, which attack actions keep false until their last five
		// frames.
		if ((key >= 0) && (canAct))
		{
			idleFrames = 0;
			setState(1, key, false, false, false);
			GameMain.repaintFlags |= 1;
		}
	}

	/**
	 * After the base update, ends fury mode once more than buffDuration milliseconds have passed
	 * since buffStartTime.
	 */
	protected final void update()
	{
		super.update();
		if (furyMode)
		{
			long currentTime = System.currentTimeMillis();
			long elapsed = currentTime - buffStartTime;
			// 检查是否超过持续时间
			if (elapsed > buffDuration) {
				furyMode = false;
			}
			System.out.println("剩余时间:"+(buffDuration-elapsed)+"ms");
		}
	}

	/**
	 * Stores the skill as pending, clears any charge and the gesture history, and for type 1 locks
	 * input; the lock is lifted when recovery 21 or dash 24 ends or when setAnimation returns to
	 * idle.
	 */
	private void beginSkill(int type, int id)
	{
		waitFrames = 0;
		storedPower = -1;
		pendingActionId = id;
		actionType = type;
		if (1 == type)
		{
			locked = true;
		}
		GameMain.clearGestures();
	}


	/**
	 * Keeps one live charge effect, spawning a new one when none exists or the old one has
	 * finished.
	 */
	private void ensureChargeEffect()
	{
		if (chargeEffect == null)
		{
			spawnChargeEffect();
		}
		else if (chargeEffect.finished)
		{
			spawnChargeEffect();
		}
	}

	/**
	 * Spawns a kind-2 actor at the hero's position and sets it to row 2 in the facing direction,
	 * one layer above the hero.
	 */
	private void spawnChargeEffect()
	{
		short dir = state[9];

		chargeEffect = null;
		short x = pos[0];
		byte dirX = GameMain.DIRECTIONS[state[9]][0];
		chargeEffect = GameMain.spawnActor(2, x + 0, pos[1], 16, null);
		if (chargeEffect != null)
		{
			chargeEffect.setFrame(2, dir, 0, getLayer() + 1);
		}
	}

	/**
	 * While invincible, one draw in four is skipped after the first cycle to make the hero blink.
	 * The level-up effect is drawn only while UiManager.phase is 2, and its frame counter advances
	 * only then; the label rises one pixel per effect frame above the hero.
	 */
	protected final void draw(Graphics g)
	{
		if (isInvincible())
		{
			if (blinkCounter > 3)
			{
				blinkOn = !blinkOn;
				blinkCounter = 0;
			}
			else
			{
				super.draw(g);
			}
			blinkCounter += 1;
		}
		else
		{
			super.draw(g);
		}
		if ((levelUpActive) && (UiManager.phase == 2))
		{
			int x = pos[0] + ResourceManager.viewState[6];
			int y = pos[1] + ResourceManager.viewState[7];
			levelUpEffect.sprites.paintPart(g, 0, x, y, levelUpFrame, -1, 20,
							Camera.screenWidth, Camera.screenHeight);
			g.setColor(16711680);
			g.drawString("升级", x - 10, y - levelUpFrame - 40, 20);
			levelUpTick += 1;
			if (levelUpTick > levelUpDelay)
			{
				levelUpFrame += 1;
				levelUpTick = 0;
			}
			if (levelUpFrame >= levelUpFrames)
			{
				stopLevelUpEffect();
			}
		}
	}

	/**
	 * Ends the level-up effect and drops the sprite reference.
	 */
	private void stopLevelUpEffect()
	{
		levelUpActive = false;
		levelUpEffect = null;
	}

	/**
	 * Draws a red afterimage while in fury mode or at effectsLevel 0. In idle or walk (actions 0
	 * and 1) it links the current body centre to the newest point and appends the centre, keeping
	 * six; in other actions it drops the oldest point each draw so the trail shrinks away. Outside
	 * these modes the trail is emptied.
	 */
	protected final void drawTrail(Graphics g)
	{
		if ((furyMode) || (ResourceManager.effectsLevel == 0))
		{
			sprites.expandBounds(state[7], trailBox, pos[0],
					pos[1], state[6], sprites.getPartCount(state[7],
							state[6]) - 1);
			int centerX = trailBox[0]
					+ ((trailBox[2] - trailBox[0]) >> 1);
			int centerY = trailBox[1]
					+ ((trailBox[3] - trailBox[1]) >> 1) - 1;
			if (trail.size() > 1)
			{
				if ((1 == state[10]) || (state[10] == 0))
				{
					int[] lastPos = (int[])trail.last();
					g.setColor(16711680);
					g.drawLine(centerX + ResourceManager.viewState[6], centerY + ResourceManager.viewState[7],
							lastPos[0] + ResourceManager.viewState[6], lastPos[1] + ResourceManager.viewState[7]);
					g.drawLine(centerX + ResourceManager.viewState[6], centerY + ResourceManager.viewState[7] + 1,
							lastPos[0] + ResourceManager.viewState[6], lastPos[1] + ResourceManager.viewState[7] + 1);
				}
				for (int i = 0; i < trail.size() - 1; i++)
				{
					int[] from = (int[])trail.get(i);
					int[] to = (int[])trail.get(i + 1);
					// Alpha rises toward the newer end: with six points segments 0-4 get 0, 42,
					// 85, 127 and 170, placed in the top byte of the colour.
					int alpha = i * 255 / trail.size();
					int glow = 0xFF0000;
					int color = glow | (alpha << 24);
					ImageSwirl.drawAntialiasedLine(g, from[0] + ResourceManager.viewState[6], from[1] + ResourceManager.viewState[7] + 1,
							to[0] + ResourceManager.viewState[6], to[1] + ResourceManager.viewState[7] + 1, color);
					ImageSwirl.drawAntialiasedLine(g, from[0] + ResourceManager.viewState[6], from[1] + ResourceManager.viewState[7],
							to[0] + ResourceManager.viewState[6], to[1] + ResourceManager.viewState[7], color);
				}
			}
			if ((1 != state[10]) && (0 != state[10]))
			{
				if (trail.size() > 0)
				{
					trail.remove(0);
				}
			}
			else
			{
				trail.add(new int[]{centerX, centerY});
				if (trail.size() > 6)
				{
					trail.remove(0);
				}
			}
		}
		else if (trail.size() > 0)
		{
			trail.clear();
		}
	}

	/**
	 * Maps an action id to its skill table row, e.g. action 9 to row 4 and action 46 to row 11;
	 * other actions give -1, which callers treat as no skill.
	 */
	private static int skillIndexOf(int effectId)
	{
		switch (effectId)
		{
		case 9:
			return 4;
		case 10:
			return 5;
		case 11:
			return 6;
		case 16:
			return 10;
		case 17:
			return 12;
		case 12:
			return 7;
		case 8:
			return 3;
		case 7:
			return 2;
		case 6:
			return 1;
		case 5:
			return 0;
		case 14:
			return 8;
		case 15:
			return 9;
		case 18:
			return 13;
		case 46:
			return 11;
		}
		return -1;
	}

	/**
	 * base + level * perLevel for the action's row, or 0 when the level is 0 or the action has no
	 * row; base 10, growth 2 and level 2 give 14.
	 */
	protected final int skillValue(int effectKind)
	{
		int skillIdx = skillIndexOf(effectKind);
		if ((skillIdx >= 0) && (skillIdx < 21))
		{
			byte lvl = (byte)skillLevel[skillIdx];
			if (lvl == 0) return 0;
			return skillBase[skillIdx] + lvl * skillPerLevel[skillIdx];
		}
		return 0;
	}

	/**
	 * Reads skillValueTable by row and current level directly, not through skillIndexOf, so the
	 * level must stay within the row's length. With the levels resetData leaves, row 11 gives 20,
	 * row 13 gives 6, row 14 gives 2, row 18 gives 2, row 19 gives 170 and row 20 gives 1.
	 */
	private int skillTableValue(int effectId)
	{
		int i = effectId;
		if ((effectId >= 0) && (i < 21))
		{
			byte lvl = (byte)skillLevel[i];
			return skillValueTable[i][lvl];
		}
		return 0;
	}

	/**
	 * Needs at least 200 fury and empties it to 0 whatever the excess was.
	 */
	private boolean consumeFury()
	{
		if (fury >= 200)
		{
			fury = 0;
			return true;
		}
		return false;
	}

	/**
	 * Rank 0, 1, 2 and 3 give fury 10, 20, 30, 10 and souls 1, 2, 3, 5; the soul count is scaled
	 * by buffs.getSoulMult() and cast to int before being added and counted.
	 */
	private void grantKillReward(int rank)
	{
		int furyGain = 0;
		int soulGain;
		switch (rank)
		{
		case 1:
			furyGain = 20;
			soulGain = 2;
			break;
		case 2:
			furyGain = 30;
			soulGain = 3;
			break;
		case 3:
			furyGain = 10;
			soulGain = 5;
			break;
		case 0:
			furyGain = 10;
			soulGain = 1;
			break;
		default:
			furyGain = 0;
			soulGain = 0;
			break;
		}
		soulGain = (int)(soulGain * buffs.getSoulMult());
		fury += furyGain;
		addSouls(soulGain, false);
		addCounter((byte)7, soulGain);
		if (GameMain.challengeActive)
		{
			GameMain.challengeStats[5][GameMain.challengeIndex] += soulGain;
		}
	}

	/**
	 * Turns one hit into damage: power^2 / (power + 4 * defence), e.g. power 100 against defence
	 * 25 gives 10000 / 200 = 50. The skill ratio scales it in percent, heavy adds half, critical
	 * and double each double it, rage multiplies by twice row 19's value over 100, then a random
	 * 95-plus-roll percent is applied with a floor of 1, and the result is doubled as dealt.
	 * Afterwards it grants rewards, clears the modifiers and rolls fury side effects.
	 */
	protected final void applyDamage(Enemy target, byte skill)
	{
		comboCount += 1;
		if (UiManager.pendingAction)
		{
			GameMain.challengeStats[4][GameMain.challengeIndex] = Math.max(GameMain.challengeStats[4][GameMain.challengeIndex], comboCount);
		}
		// comboCount grows by one per hit, so adding 1 whenever it passes counters[3] keeps that
		// counter equal to the best combo.
		if (comboCount > counters[3])
		{
			addCounter((byte)3, 1);
		}
		comboTimer = 0;
		int skillRatio = 0;
		int amount = 0;
		int skillIdx = skillIndexOf(state[10]);
		if ((skillIdx >= 0) && (skillIdx < 21))
		{
			skillRatio = this.skillRatio[skillIdx];
		}
		else
		{
			skillRatio = 0;
		}
		int targetDefense = (int)(target.defense * buffs.getTargetDefenseMult());
		if (state[10] == 48)
		{
			// The state-48 strike uses the weapon's attributes[7] instead of power, times 3, 4 or
			// 6 for skillRanks[11] of 1, 2 or 3.
			Item wep = (Item)equippedItems.elementAt(0);
			short weaponAttack = wep.attributes[7];

			switch (skillRanks[11])
			{
			case 1:
				weaponAttack *= 3;
				System.out.println("300%武器攻击");
				break;
			case 2:
				weaponAttack <<= 2;
				System.out.println("400%武器攻击");
				break;
			case 3:
				weaponAttack *= 6;
				System.out.println("600%武器攻击");
				break;
			}
			short scaled = (short)(weaponAttack * buffs.getDamageMult());

			amount = scaled * scaled / (scaled + targetDefense * 4);
		}
		else
		{
			amount = power * power / (power + targetDefense * 4);
		}

		if (skillRatio != 0)
		{
			amount = amount * skillRatio / 100;
		}
		if (heavyHit)
		{
			amount += amount >> 1;
		}
		if (criticalHit)
		{
			amount += amount;
		}
		if (doubleHit)
		{
			amount += amount;
		}
		if (rageStrike)
		{
			// The shift applies before the division: 40 with value 170 gives (6800 << 1) / 100 =
			// 136.
			amount = (amount * skillTableValue(19) << 1) / 100;
		}
		amount = amount * (GameUtil.randomUpTo(10)
				+ 95) / 100;
		if (amount <= 0)
		{
			amount = 1;
		}
		if (GameMain.isEndMode())
		{
			amount = 9999;
		}
		int dealt = amount << 1;
		heal(buffs.applyLifeSteal(dealt));
		target.spawnHitEffect(dealt, -10, 40);
		// An invulnerable target still shows the number but loses no health.
		if (!target.invulnerable)
		{
			target.health -= dealt;
		}
		// Later checks overwrite earlier ones, so a double or rage hit reports 2 even when a
		// critical also applied.
		hitGrade = 0;
		if (criticalHit)
		{
			if (GameMain.challengeActive)
			{
				GameMain.challengeStats[3][GameMain.challengeIndex] = Math.max(GameMain.challengeStats[3][GameMain.challengeIndex], dealt);
			}
			target.showHitLabel(0, -20, 70);
			hitGrade = 1;
		}
		if (heavyHit)
		{
			if (GameMain.challengeActive)
			{
				GameMain.challengeStats[2][GameMain.challengeIndex] = Math.max(GameMain.challengeStats[2][GameMain.challengeIndex], dealt);
			}
			target.showHitLabel(1, -20, 70);
			hitGrade = 1;
		}
		if (doubleHit)
		{
			target.showHitLabel(2, -20, 70);
			hitGrade = 2;
		}
		if (rageStrike)
		{
			target.showHitLabel(2, -20, 70);
			hitGrade = 2;
		}
		// A target counts as killed only below 0 health; a surviving target marked fallsOnHit
		// gives the rank-3 reward.
		if (target.health < 0)
		{
			grantKillReward(hitGrade);
		}
		else if (target.fallsOnHit)
		{
			grantKillReward(3);
		}

		// Cleared before the rage roll below, so a newly armed rageStrike carries to the next hit
		// alone.
		heavyHit = false;
		criticalHit = false;
		doubleHit = false;
		rageStrike = false;

		// Two independent fury-mode rolls against row 11, each healing 1% of maxHealth; particles
		// appear only when a heal overflows the cap.
		if (GameUtil.randomUpTo(100)
				< skillTableValue(11) && furyMode)
		{
			health += maxHealth / 100;
			if (health > maxHealth)
			{
				health = maxHealth;
				trySpawnParticles(target.pos[0]
						+ ResourceManager.viewState[6],
						target.pos[1]
								+ ResourceManager.viewState[7], state[9],
								10);
			}
		}
		if (GameUtil.randomUpTo(100)
				< skillTableValue(11) && furyMode)
		{
			health += maxHealth / 100;
			if (health > maxHealth)
			{
				health = maxHealth;
				trySpawnParticles(target.pos[0] + ResourceManager.viewState[6], target.pos[1] + ResourceManager.viewState[7], state[9], 10);
			}
		}
		if (GameUtil.randomUpTo(100)
				< skillTableValue(13) && furyMode)
		{
			target.timers[2] = 900;
			target.spawnAura(19, 0, 0, 0, 17);
		}
		if (GameUtil.randomUpTo(100)
				< skillTableValue(14) && furyMode)
		{
			target.timers[1] = 250;
		}
		// Rolled whether or not fury mode is on, arming rage for the following hit.
		if (GameUtil.randomUpTo(100) < skillTableValue(20))
		{
			rageStrike = true;
		}
	}

	/**
	 * Resolves the hero hitting a target. Targets of kind 60 only react to the bow when flag 7 is
	 * set and take no damage. Otherwise, unless rage is armed, a roll of 0-9999 falls into three
	 * consecutive bands for double, critical and heavy; then the target reacts according to the
	 * attacking action, and targets of kinds 50-53 are finished with a 9999 marker instead of
	 * applyDamage.
	 */
	protected final void onHit(Enemy target)
	{
		if (60 == target.state[5])
		{
			if ((23 == state[10]) && (GameMain.checkFlag(7)))
			{
				target.spawnSplash(11, 0, 20, 0);
				target.setState(4, Enemy.opposite(state[9]), false, false, false);
			}
			return;
		}
		short attackSpeedValue = agility;
		short weaponPower = strength;
		short playerLevel = level;
		Player2 hero = this;
		// 掷骰决定本次攻击是否触发暴击等效果
		if (!rageStrike)
		{
			int roll = GameUtil.randomUpTo(10000);

			// Agility 40, strength 30 and level 10 give 696000000 / 120000 / 792 = 7, plus 300,
			// plus 200 from row 18 = 507, i.e. 5.07%.
			int doubleChance = attackSpeedValue * 58 * weaponPower * 100 * 100 / 120000 / (44 * (playerLevel + 8)) + 300 + hero.skillTableValue(18) * 100;
			// Agility 40 at level 10 gives 232000 / 792 = 292, i.e. 2.92%.
			int critChance = attackSpeedValue * 58 * 100 * 100 / 100 / (44 * (playerLevel + 8));
			int heavyChance = weaponPower * 112 * 100 * 100 / 100 / (54 * (playerLevel + 12));
			// Below level 5 the bands are fixed: double up to 1000, critical to 4000, heavy to
			// 6000.
			if (playerLevel < 5)
			{
				doubleChance = 1000;
				critChance = 3000;
				heavyChance = 2000;
			}

			if (roll > 0 &&  roll < doubleChance)
			{
				hero.doubleHit = true;

			}
			else if (roll > doubleChance && roll < doubleChance + critChance)
			{
				hero.criticalHit = true;

			}
			else if (roll > doubleChance + critChance && roll < doubleChance + critChance + heavyChance)
			{
				hero.heavyHit = true;
			}
		}
		switch (state[10])
		{
		case 5:
		case 6:
		case 7:
			target.spawnSplash(11, 20, 20, 0);
			if (28 == target.state[10])
			{
				target.setState(34, Enemy.opposite(state[9]), false, false, false);
				target.state[4] = 0;
				target.state[14] += 100;
			}
			else
			{
				target.setState(26, Enemy.opposite(state[9]), false, false, false);
			}
			target.moveTowards(4, state[9]);
			break;
		case 8:
		case 12:
			// A target that canBlock passes into action 28 and is not knocked back.
			if (target.canBlock())
			{
				if (28 != target.state[10])
				{
					target.setState(28, Enemy.opposite(state[9]), false, false, false);
				}
				break;
			}
			target.spawnSplash(11, 20, 20, 0);
			target.setState(26, Enemy.opposite(state[9]), false, false, false);
			target.moveTowards(4, state[9]);
			break;
		case 9:
		case 10:
		case 11:
		case 17:
		case 18:
		case 46:
		case 48:
			if (17 != state[10] && 48 != state[10])
			{
				spawnSplash(13, 0, 20, 0);
			}
			state[14] += 3;
			if (28 == target.state[10])
			{
				target.setState(34, Enemy.opposite(state[9]), false, false, false);
				target.state[4] = 0;
				target.state[14] = 100;
				// The stun roll uses stunChance of the current action; under movement restriction
				// it succeeds without the roll.
				if ((target.isStunnable()) && ((GameUtil.randomUpTo(100) < stunChance(state[10])) || (GameMain.isMovementRestricted())))
				{
					target.fallsOnHit = true;
					if (GameMain.soundEnabled)
					{
						TileView.flash((byte)10, 16711680);
					}
					else
					{
						TileView.flash((byte)10, 16777215);
					}
				}
				break;
			}
			target.setState(27, Enemy.opposite(state[9]), false, false, false);
			target.state[4] = 0;
			target.state[14] += 3;
			if ((target.isStunnable()) && ((GameUtil.randomUpTo(100) < stunChance(state[10])) || (GameMain.isMovementRestricted())))
			{
				if (GameMain.soundEnabled)
				{
					TileView.flash((byte)10, 16711680);
				}
				else
				{
					TileView.flash((byte)10, 16777215);
				}
			}
			break;
		case 14:
		case 15:
			target.spawnSplash(11, 20, 20, 0);
			target.setState(26, Enemy.opposite(state[9]), false, false, false);
			target.moveTowards(4, state[9]);
			break;
		case 16:
			target.spawnSplash(11, 20, 20, 0);
			if (34 != target.state[10])
			{
				if (28 == target.state[10])
				{
					target.setState(34, Enemy.opposite(state[9]), false, false, false);
				}
				else if (target.canBlock())
				{
					target.setState(28, Enemy.opposite(state[9]), false, false, false);
				}
				else
				{
					target.setState(26, Enemy.opposite(state[9]), false, false, false);
				}
			}
			target.moveTowards(4, state[9]);
			break;
		case 20:
			if (28 != target.state[10])
			{
				target.setState(28, 3, false, false, false);
			}
			break;
		case 23:
			if (28 == target.state[10])
			{
				target.spawnSplash(11, 0, 60, 0);
				// The bow's follow-up against action 28 applies only while the target is more than
				// three frames from its animation end.
				if (target.state[6] < target.frameCount() - 3)
				{
					target.state[4] = 0;
					target.state[14] += 5;
					target.skipKnockback = true;
					target.startShake(4, -2, 2);
					target.trySpawnParticles(target.pos[0] + ResourceManager.viewState[6], target.pos[1] + ResourceManager.viewState[7] - 40 - 40, target.state[9], 4);
				}
				break;
			}
			target.spawnSplash(11, 0, 20, 0);
			target.setState(26, Enemy.opposite(state[9]), false, false, false);
			break;
		default:
			break;
		}

		if ((50 != target.state[5]) && (51 != target.state[5]) && (52 != target.state[5]) && (53 != target.state[5]))
		{
			applyDamage(target, (byte)0);
			return;
		}
		target.spawnHitEffect(9999, 20, 80);
		target.setState(53, 0, false, false, true);
	}

	/**
	 * Chooses the animation row for an action and direction and restarts it, but only when forced
	 * or when action or direction changed. Directional actions take a base row plus dir 0-3, e.g.
	 * action 7 facing 3 uses row 23. It then stores the action in state[15], the direction in
	 * state[9], and zeroes the frame and slot 4.
	 */
	protected final void setAnimation(int action, int dir, boolean force)
	{
		if ((force) || (action != state[10]) || (dir != state[9]))
		{
			switch (action)
			{
			case -1:
				state[7] = -1;
				break;
			case 0:
				state[7] = (byte)dir;
				locked = false; // idle again: a skill cut short (hit, death, story) must not keep the input locked
				break;
			case 1:
				state[7] = (byte)(dir + 4);
				break;
			case 2:
				state[7] = (byte)(4 + facing);
				break;
			case 3:
				state[7] = (byte)(dir + 4);
				break;
			case 5:
				state[7] = (byte)(dir + 8);
				break;
			case 6:
				state[7] = (byte)(dir + 12);
				break;
			case 7:
				state[7] = (byte)(dir + 20);
				break;
			case 8:
				state[7] = (byte)(dir + 16);
				break;
			case 9:
				state[7] = (byte)(dir + 38);
				break;
			case 10:
				state[7] = (byte)(dir + 42);
				break;
			case 11:
			case 46:
				state[7] = (byte)(dir + 50);
				break;
			case 12:
				state[7] = (byte)(dir + 46);
				break;
			case 13:
				state[7] = (byte)(dir + 30);
				break;
			case 14:
				state[7] = (byte)(dir + 34);
				break;
			case 15:
				state[7] = (byte)(dir + 34);
				break;
			case 16:
				state[7] = (byte)(dir + 74);
				break;
			case 17:
				state[7] = (byte)(dir + 70);
				break;
			case 18:
				state[7] = (byte)(dir + 78);
				break;
			case 19:
				state[7] = 3;
				break;
			case 20:
				state[7] = 2;
				break;
			case 21:
				state[7] = (byte)(dir + 26);
				break;
			case 22:
				state[7] = (byte)(dir + 62);
				break;
			case 23:
				state[7] = (byte)(dir + 66);
				break;
			case 24:
				state[7] = (byte)(dir + 86);
				break;
			case 25:
				state[7] = (byte)(dir + 90);
				break;
			case 26:
				state[7] = (byte)(dir + 54);
				break;
			case 47:
				state[7] = 4;
				break;
			case 48:
				state[7] = (byte)(dir + 82);
				break;
			case 56:
				if ((3 == dir) || (1 == dir))
				{
					state[7] = 94;
				}
				else if ((2 == dir) || (0 == dir))
				{
					state[7] = 95;
				}
				break;
			case 59:
				slideStep = 0;
				state[7] = (byte)(dir + 96);
				break;
			case 61:
				state[7] = 5;
				break;
			default:
				break;
			}
			state[15] = (byte)action;
			attackFrame = false;
			state[6] = 0;
			state[9] = (byte)dir;
			state[4] = 0;
		}
	}

	/**
	 * Per-frame step after the base class: refills from reserve health, applies regeneration,
	 * handles defeat (action 4), moves a queued step, expires the combo, then runs the current
	 * action's logic. Attack actions keep canAct false except near their end, charged releases and
	 * the bow call onAnimEnd for input, the run actions scroll the map, and recovery and dash lift
	 * the input lock.
	 */
	protected final void updateAction(byte current, boolean animEnded)
	{
		super.updateAction(current, animEnded);
		// 血量低于一半时从储备血量中补充
		if (health < maxHealth >> 1)
		{
			int amount;
			// Takes at most the gap to maxHealth: maxHealth 1000, health 400 and reserve 5000 give
			// 600, leaving health 1000 and reserve 4400.
			if (bonusBlood > maxHealth - health)
			{
				amount = maxHealth - health;
			}
			else
			{
				amount = bonusBlood;
			}
			bonusBlood -= amount;
			health += amount;
		}
		heal(buffs.tickRegen());
		if (4 == current)
		{
			// With GameMain.immortal set, defeat becomes a full heal and idle.
			if (GameMain.immortal)
			{
				health = maxHealth;
				setState(0, state[9], false, false, false);
			}
			else if (GameMain.challengeActive)
			{
				revive();
				GameMain.failChallenge();
				GameMain.changeMap(12, 10, 10, 0, 2, 2);
			}
			else
			{
				setState(-1, state[9], false, false, false);
				// A one-time revive moves the hero to map 1 with full health; without it the run
				// ends via transition or the failure message.
				if (GameMain.reviveAvailable)
				{
					GameMain.reviveAvailable = false;
					GameMain.changeMap(1, 18, 18, 0, 0, 3);
					health = maxHealth;
				}
				else
				{
					if (GameMain.skipGameOver)
					{
						GameMain.transition(1, 0, 1);
						GameMain.flushPurchases();
						return;
					}
					Story.showMessage(1, "游戏失败", 0, null);
					GameMain.returnToMenu = true;
				}
			}
		}
		if ((1 == current || 20 == current) && pendingSlot != -1)
		{
			moveTowards(moveSpeed, pendingSlot);
			pendingSlot = -1;
		}
		if (comboCount > 0 && comboTimer++ > 40)
		{
			comboCount = 0;
			comboTimer = 0;
		}
		switch (current)
		{
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 17:
		case 18:
		case 46:
			// In swirl phase 3 it blurs a point 50 px ahead horizontally and 35 px vertically in
			// the facing direction and shifts both bands by 20 while startBand is negative, then
			// rebuilds the image and moves to phase 4.
			if (ImageSwirl.phase == 3)
			{
				if (ImageSwirl.startBand < 0)
				{
					ImageSwirl.blurPixels(0, 0, 0, 0, pos[0] + ResourceManager.viewState[6] + 50 * GameMain.DIRECTIONS[state[9]][0],
							pos[1] + ResourceManager.viewState[7] + 35 * GameMain.DIRECTIONS[state[9]][1]);
					ImageSwirl.startBand += 20;
					ImageSwirl.endBand += 20;
				}
				else
				{
					ImageSwirl.image = null;
					ImageSwirl.image = Image.createRGBImage(null, 0, 0, true);
					ImageSwirl.image.getGraphics();
					ImageSwirl.phase = 4;
				}
			}
			canAct = false;
			// Opening canAct for the last five frames is what lets the next combo input chain from
			// this attack.
			if (state[6] >= frameCount() - 5)
			{
				canAct = true;
			}
			if (animEnded)
			{
				ImageSwirl.phase = 0;
				if (actionType != 0)
				{
					canAct = false;
					setState(21, state[9], false, false, false);
				}
				else
				{
					canAct = true;
					setState(0, state[9], false, false, false);
				}
			}
			checkCollisions();
			return;
		case 14:
			canAct = false;
			onAnimEnd(animEnded);
			moveTowards(8, state[9]);
			checkCollisions();
			return;
		case 15:
			canAct = false;
			onAnimEnd(animEnded);
			moveTowards(12, state[9]);
			checkCollisions();
			return;
		case 16:
			canAct = false;
			onAnimEnd(animEnded);
			moveTowards(12, state[9]);
			checkCollisions();
			return;
		case 19:
		{
			// slideStep counts up from 0, so the hero moves 10, 9, ... 1 px per frame from frame 7
			// until it reaches 10.
			int distance = slideStep - 10;
			if ((state[6] >= 7) && (!animEnded) && (-distance > 0))
			{
				slideStep += 1;
				moveTowards(-distance, 1);
			}
			if (animEnded)
			{
				TileView.scrollSpeed = runSpeed;
				setState(20, -1, false, false, false);
				return;
			}
			break;
		}
		case 20:
		case 47:
		{
			// Straight runs at runSpeed (12), steering 1 at 18, steering 3 at 6, and other
			// directions move sideways by steerSpeed as well as forward.
			if (-1 == state[9])
			{
				moveTowards(runSpeed, 1);
			}
			else if (1 == state[9])
			{
				moveTowards(runSpeed + steerSpeed, 1);
			}
			else if (3 == state[9])
			{
				moveTowards(runSpeed - steerSpeed, 1);
			}
			else
			{
				moveTowards(steerSpeed, state[9]);
				moveTowards(runSpeed, 1);
			}
			int prevScreenX = pos[0] + ResourceManager.viewState[6];
			// 走到当前段末尾时卷动到下一段
			if (-ResourceManager.viewState[6] >= ResourceManager.tileSize[0] * (TileView.frameCounter - 4))
			{
				if (--TileView.phaseIndex > 0)
				{
					TileView.curX = TileView.targetX = ResourceManager.tileSize[0] * (TileView.frameIndex + 1);
					ResourceManager.scrollTo(TileView.targetX, TileView.targetY, false, true);
					pos[0] = (short)(prevScreenX - ResourceManager.viewState[6]);
					TileView.phaseCount += 1;
					GameMain.queueEvent((byte)2, (byte)(TileView.phaseCount + 1), (byte)8, null);
					GameMain.processEvents();
					for (int i = 0; i < GameMain.actors.size(); i++)
					{
						Enemy enemy = (Enemy)GameMain.actors.elementAt(i);
						if (6 == enemy.state[5])
						{
							enemy.setState(35, enemy.state[9], false, false, false);
						}
						else if ((1 != enemy.state[5]) && (31 != enemy.state[5]))
						{
							enemy.setState(0, enemy.state[9], false, false, false);
						}
					}
				}
				else
				{
					TileView.phaseIndex = 0;
				}
			}
			int screenX = pos[0] + ResourceManager.viewState[6];
			// Keeps the hero at least 20 px from both screen edges.
			if (screenX < 20)
			{
				pos[0] = (short)(20 - ResourceManager.viewState[6]);
			}
			else if (screenX > Camera.screenWidth - 20)
			{
				pos[0] = (short)(Camera.screenWidth - 20 - ResourceManager.viewState[6]);
			}
			if (47 == current)
			{
				if (animEnded)
				{
					setState(20, -1, false, false, false);
					return;
				}
				break;
			}
			checkCollisions();
			return;
		}
		// Recovery after a type-1 skill: at its end input unlocks and the pending skill id can
		// raise a GameMain flag.
		case 21:
			canAct = false;
			if (animEnded)
			{
				setState(0, state[9], false, false, false);
				canAct = true;
				locked = false;
				switch (pendingActionId)
				{
				case 0:
					GameMain.raiseFlag(1);
					break;
				case 1:
					GameMain.raiseFlag(0);
					break;
				case 12:
					GameMain.raiseFlag(2);
					break;
				}
				pendingActionId = -1;
				return;
			}
			break;
		case 22:
			if (2 == state[6])
			{
				attackFrame = true;
				return;
			}
			break;
		case 23:
		{
			// Power is scaled by buffs.getRangeMult() only around checkCollisions, so bow hits
			// resolved there use the scaled value and power is restored afterwards.
			short originalAttack = power;
			power = (short)(power * buffs.getRangeMult());
			onAnimEnd(animEnded);
			checkCollisions();
			power = originalAttack;
			return;
		}
		case 24:
			canAct = false;
			// Dash moves 10 px per frame and at its end unlocks input and raises flag 3.
			moveTowards(10, state[9]);
			if (animEnded)
			{
				setState(0, state[9], false, false, false);
				canAct = true;
				locked = false;
				GameMain.raiseFlag(3);
				return;
			}
			break;
		case 48:
			canAct = false;
			if (animEnded)
			{
				ImageSwirl.phase = 0;
				if (actionType != 0)
				{
					canAct = false;
					setState(21, state[9], false, false, false);
				}
				else
				{
					canAct = true;
					setState(0, state[9], false, false, false);
				}
			}
			checkCollisions();
			return;
		case 56:
			// Shots spawn on frames 3-6, only for directions 2 and 1.
			if (2 == state[9])
			{
				if ((state[6] > 2) && (state[6] < 7))
				{
					spawnProjectile(16, 2);
				}
			}
			else if ((1 == state[9]) && (state[6] > 2) && (state[6] < 7))
			{
				spawnProjectile(16, 1);
			}
			onAnimEnd(animEnded);
			break;
		case 59:
		{
			// Slide slows by 2 per frame from moveSpeed: with moveSpeed 6 it moves 6, 4 and 2,
			// then stops.
			int newPos = moveSpeed + slideStep;
			if (newPos > 0)
			{
				slideStep -= 2;
				moveTowards(newPos, state[9]);
			}
			onAnimEnd(animEnded);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Creates a burst of 50 particles, their colour chosen by GameMain.soundEnabled, in a Bubble
	 * 40 px above the hero, and queues it for drawParticles.
	 */
	public final void spawnParticles()
	{
		Particle[] particles = new Particle[50];
		int i = 0;
		while (i < particles.length)
		{
			particles[i] = new Particle(1);
			if (GameMain.soundEnabled)
			{
				particles[i].color = 16711680;
			}
			else
			{
				particles[i].color = 0;
			}
			particles[i].setLifeRange(10, 10);
			particles[i].setSizeRange(1, 4, "0", "0");
			particles[i].setSpeedRange(2, 4, "0", "0");
			particles[i].setAngleRange(225, 315, 0, 0);
			i++;
		}
		Bubble bubble = new Bubble();
		int bubbleX = pos[0] + ResourceManager.viewState[6];
		int bubbleY = pos[1] + ResourceManager.viewState[7] - 40;

		bubble.setParticles(particles, bubbleX, bubbleY);
		bubble.setBounds(bubbleX - 20, bubbleX + 20, bubbleY + 50, bubbleY + 30);
		bubble.setTiming(10, 5);
		bubbles.addElement(bubble);
	}

	/**
	 * Advances and paints each bubble; when one's timer falls below -40 the first bubble in the
	 * list is removed.
	 */
	public final void drawParticles(Graphics g)
	{
		for (int i = 0; i < bubbles.size(); i++)
		{
			Bubble bubble = (Bubble)bubbles.elementAt(i);
			bubble.advance();
			bubble.paint(g, 0, 0);
			if (bubble.timer < -40)
			{
				bubbles.removeElementAt(0);
			}
		}
	}

	/**
	 * Returns the stun chance of the action's skill row, or 0 with no row or level 0; after
	 * resetData rows 0-19 hold 20, so a 20% chance.
	 */
	private int stunChance(int skillId)
	{
		int skillIndex = skillIndexOf(skillId);
		if ((skillIndex >= 0) && (skillIndex < 21))
		{
			byte lvl = (byte)skillLevel[skillIndex];
			if (lvl == 0) return 0;
			return skillStunChance[skillIndex];
		}
		return 0;
	}

	/**
	 * Adds health, capped at maxHealth.
	 */
	private void heal(int amount)
	{
		health += amount;
		if (health > maxHealth) health = maxHealth;
	}

	protected final void fullHeal()
	{
		heal(maxHealth);
	}

	/**
	 * 200 is also the amount consumeFury needs, so the refill makes fury skills usable at once.
	 */
	protected final void refillEnergy()
	{
		energy = 200;
	}

	protected final void refillFury()
	{
		fury = 200;
	}

	/**
	 * The float text and log appear only when animated is true.
	 */
	protected final void addSouls(int reward, boolean animated)
	{
		souls += reward;
		if (animated)
		{
			addFloatText(new StringBuffer().append("获得 ").append(reward).append("魂").toString(), 0x3CFF00, -1, -1);
			System.out.println(new StringBuffer().append("增加").append(reward).append("魂").toString());
		}
	}

	/**
	 * Shows the gain on GameMain.hero whatever the animated flag.
	 */
	protected final void addExp(int exp, boolean animated)
	{
		experience += exp;
		GameMain.hero.addFloatText(new StringBuffer().append("获得 ").append(exp).append("经验").toString(), 0x3CFF00, -1, -1);
		System.out.println(new StringBuffer().append("获得").append(exp).append("经验").toString());
	}

	/**
	 * Reads the hero after the base data in save's order: energy (short), chargeTicks (int), fury
	 * (short), 17 unlock booleans, 17 progress shorts, 13 rank ints, 13 cost ints, 8 counter ints
	 * and bonusBlood (int). Invincibility is cleared because its timing is not stored.
	 */
	protected final void load(DataInputStream dis) throws IOException
	{
		super.load(dis);
		energy = dis.readShort();
		chargeTicks = dis.readInt();
		fury = dis.readShort();
		for (int i = 0; i < itemUnlocked.length; i++)
		{
			itemUnlocked[i] = dis.readBoolean();
		}
		for (int i = 0; i < itemProgress.length; i++)
		{
			itemProgress[i] = dis.readShort();
		}
		for (int i = 0; i < skillRanks.length; i++)
		{
			skillRanks[i] = dis.readInt();
		}
		for (int i = 0; i < skillCosts.length; i++)
		{
			skillCosts[i] = dis.readInt();
		}
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = dis.readInt();
		}
		silenced = false;
		bonusBlood = dis.readInt();
	}

	/**
	 * Must stay in step with load field for field, or later data reads from the wrong offset.
	 */
	protected final void save(DataOutputStream dos) throws IOException
	{
		super.save(dos);
		dos.writeShort(energy);
		dos.writeInt(chargeTicks);
		dos.writeShort(fury);
		for (int i = 0; i < itemUnlocked.length; i++)
		{
			dos.writeBoolean(itemUnlocked[i]);
		}
		for (int i = 0; i < itemProgress.length; i++)
		{
			dos.writeShort(itemProgress[i]);
		}
		for (int i = 0; i < skillRanks.length; i++)
		{
			dos.writeInt(skillRanks[i]);
		}
		for (int i = 0; i < skillCosts.length; i++)
		{
			dos.writeInt(skillCosts[i]);
		}
		for (int i = 0; i < counters.length; i++)
		{
			dos.writeInt(counters[i]);
		}
		dos.writeInt(bonusBlood);
	}

	/**
	 * For categories 0-2 returns attributes[12] minus progress, e.g. threshold 100 and progress 30
	 * give 70; an id outside the array gives 0.
	 */
	public final short remainingProgress(Item item, byte category)
	{
		short header = item.header[0];
		short[] progressArray = null;
		switch (category)
		{
		case 0:
		case 1:
		case 2:
			progressArray = itemProgress;
			break;
		}
		if ((header >= 0) && (header <= progressArray.length - 1))
		{
			int maxProgress = item.attributes[12];
			int remaining = maxProgress - progressArray[header];
			return (short)remaining;
		}
		return 0;
	}

	/**
	 * True when an item of category 0-2 with an in-range id has been completed.
	 */
	public final boolean isUnlocked(Item item, byte category)
	{
		short header = item.header[0];
		boolean[] unlockArray = null;
		switch (category)
		{
		case 0:
		case 1:
		case 2:
			unlockArray = itemUnlocked;
			break;
		}
		if ((header >= 0) && (header <= unlockArray.length - 1))
		{
			return unlockArray[header];
		}
		return false;
	}

	/**
	 * Adds progress unless the item is the last tier; once progress reaches attributes[12],
	 * giveItem runs.
	 */
	public final void addProgress(Item item, byte category, int amount)
	{
		if (isMaxTier(item)) return;
		short header = item.header[0];
		short[] progressArray = null;
		switch (category)
		{
		case 0:
		case 1:
		case 2:
			progressArray = itemProgress;
			break;
		}
		progressArray[header] += amount;
		if (progressArray[header] < item.attributes[12])
		{
		}
		else
		{
			giveItem(item, category);
		}
	}

	/**
	 * Last tiers are type-0 id 6 and type-1 id 7 + 4 + 6 - 1 = 16.
	 */
	public static boolean isMaxTier(Item item)
	{
		if ((item.header[1] == 0) && (item.header[0] == weaponTier - 1))
		{
			return true;
		}
		if ((item.header[1] == 1) && (item.header[0] == weaponTier + ringTier + armorTier - 1))
		{
			return true;
		}
		return false;
	}

	/**
	 * Categories 0 and 2 fall through into case 1 after adding 1 to counter 1, so category 1 marks
	 * completion without counting. The flag is set and the item is added with the category as its
	 * type.
	 */
	public final void giveItem(Item item, byte category)
	{
		short header = item.header[0];
		boolean[] completionArray = null;
		switch (category)
		{
		case 0:
		case 2:
			addCounter((byte)1, 1);
		case 1:
			completionArray = itemUnlocked;
			break;
		}
		completionArray[header] = true;
		addItem((byte)header, category, false, item);
	}

	/**
	 * Percent of the threshold reached, e.g. 30 of 120 gives 25; a threshold below 1 or a null
	 * item gives 0.
	 */
	public final int progressPercent(Item item, byte category)
	{
		if (item == null)
		{
			return 0;
		}
		short header = item.header[0];
		short[] progressArray = null;
		switch (category)
		{
		case 0:
		case 1:
		case 2:
			progressArray = itemProgress;
		}
		int maxProgress = item.attributes[12];
		if (maxProgress < 1)
		{
			return 0;
		}
		return progressArray[header] * 100 / maxProgress;
	}

	/**
	 * Null when the slot lies beyond the vector; an empty slot inside it can also hold null.
	 */
	public final Item getEquipped(byte slot)
	{
		if (slot < equippedItems.size())
		{
			return (Item)equippedItems.elementAt(slot);
		}
		return null;
	}

	public final int getSkillId(int id)
	{
		return skillIds[id];
	}

	/**
	 * Ids 11 and up show their rank once unlocked, e.g. the name followed by " LV.2".
	 */
	public final String getSkillName(int id)
	{
		if ((id >= 11) && (isSkillUnlocked(id)))
		{
			return new StringBuffer().append(skillMenuNames[id]).append(" LV.").append(skillRanks[id]).toString();
		}
		return skillMenuNames[id];
	}

	public final String getSkillHint(int id)
	{
		return skillHints[id];
	}

	/**
	 * Goes through skillFlagIndex, so menu id 7 reads flag 14.
	 */
	public final boolean isSkillUnlocked(int id)
	{
		return skillUnlocked[skillFlagIndex[id]];
	}

	/**
	 * Ids below 11 have no ranks and count as maxed; ranked skills stop at 3.
	 */
	public final boolean isSkillMaxed(int id)
	{
		if (id < 11)
		{
			return true;
		}
		if (skillRanks[id] == 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Text for the menu: ids below 11 show unlock state or unlock cost, ids 11 and up show locked,
	 * maxed or upgrade cost.
	 */
	public final String getSkillStatus(int id)
	{
		if (id < 11)
		{
			if (isSkillUnlocked(id))
			{
				if ((id == 7) || (id == 8))
				{
					return "已开启，长按5键发动";
				}
				return "技能已开启";
			}
			return new StringBuffer().append("开启技能需消耗魂：").append(skillCosts[id]).toString();
		}
		if (!isSkillUnlocked(id))
		{
			return "技能未开启";
		}
		if (isSkillMaxed(id))
		{
			return "技能等级已经达到上限";
		}
		return new StringBuffer().append("升级技能需消耗魂：").append(skillCosts[id]).toString();
	}

	/**
	 * Spends only when the full cost is available; otherwise souls stay unchanged.
	 */
	public final boolean spendSouls(int cost)
	{
		if (cost <= souls)
		{
			souls -= cost;
			return true;
		}
		return false;
	}

	/**
	 * Ids below 11 are one-time unlocks; ids 11 and up are upgrades of an already unlocked skill
	 * below rank 3. Each upgrade adds a rank and 500 to the cost, so id 11 costs 1000 for rank 2
	 * and 1500 for rank 3.
	 */
	public final boolean unlockSkill(int id)
	{
		if ((id < 11) && (skillUnlocked[skillFlagIndex[id]]))
		{
			return false;
		}
		if ((id >= 11) && ((!isSkillUnlocked(id)) || (isSkillMaxed(id))))
		{
			return false;
		}
		boolean success = spendSouls(skillCosts[id]);
		System.out.println(skillFlagIndex[id]);
		if (success)
		{
			skillUnlocked[skillFlagIndex[id]] = true;
			if (id >= 11)
			{
				skillRanks[id] += 1;
				skillCosts[id] += 500;
			}
		}
		return success;
	}

	/**
	 * Full health, fury and energy, then idle.
	 */
	public final void revive()
	{
		Player2 hero = this;
		hero.health = hero.maxHealth;
		hero.fury = 200;
		hero.energy = 200;
		setState(0, state[9], false, false, false);
	}

	public final void incrementCounter(byte type)
	{
		addCounter(type, 1);
	}

	/**
	 * The type must be 0-7 to index counters.
	 */
	private void addCounter(byte type, int times)
	{
		counters[type] += times;
	}

	public final int getCounter(byte type)
	{
		return counters[type];
	}

	/**
	 * luck * 58 / 100 / 585 plus the buff's dodge chance, e.g. luck 10000 gives 5800 / 585 = 9
	 * before the bonus.
	 */
	public final int luckRating()
	{
		int scaled = luck * 58;
		int r = scaled / 100;
		r /= 585;
		int dodgeBonus = buffs.getDodgeChance();
		return r + dodgeBonus;
	}

	public final boolean isBonusHpEmpty()
	{
		if (bonusBlood <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Adds a fixed 5000 to the reserve; the argument is not read.
	 */
	public final void addBonusHp(int times)
	{
		bonusBlood += 5000;
	}

	/**
	 * Lazily ends the window once silenceDuration milliseconds have passed since silenceStart.
	 */
	public final boolean isInvincible()
	{
		if (silenced)
		{
			long currentTime = System.currentTimeMillis();
			long elapsed = currentTime - silenceStart;
			silenced = elapsed < silenceDuration;
			System.out.println(new StringBuffer().append("无敌时间:").append(System.currentTimeMillis() - silenceStart).toString());
		}
		return silenced;
	}

	/**
	 * Starts a 10000 ms window counted from now.
	 */
	public final void startInvincibility()
	{
		silenced = true;
		silenceDuration = 10000L;
		silenceStart = System.currentTimeMillis();
	}

	/**
	 * Max health must be recomputed before defence and before clampStats caps health.
	 */
	protected final void recalcDerived()
	{
		recalcMaxHealth();
		recalcDefense();
	}

	/**
	 * Lowers health to maxHealth when above it; low health is left alone.
	 */
	protected final void clampStats()
	{
		if (health > maxHealth)
		{
			health = maxHealth;
		}
	}

	// 放弃待执行的输入动作（蓄力等级、排队的移动方向）
	private void cancelAction()
	{
		// Clearing storedPower keeps a later attack release from firing a charged move.
		pendingSlot = -1;
		storedPower = -1;
		waitFrames = 0;
	}

	// 弓箭：向 dir 方向射出 id 号飞行物
	private void spawnProjectile(int id, int dir)
	{
		ActorSprite shot = GameMain.spawnActor(1, pos[0], pos[1], id, this);
		if (shot != null)
		{
			// Moves at speed 10 along the angle of the direction's (y, x) pair, computed in fixed
			// point.
			shot.startMove(10, FixedTrig.atan2(FixedTrig.toFixed(GameMain.DIRECTIONS[dir][1]), FixedTrig.toFixed(GameMain.DIRECTIONS[dir][0])));
			shot.setFrame(3, 0, 4, getLayer() + 1);
		}
	}

	// 读档后重新读取技能表的成长、倍率与眩晕几率（基础值由 GameMain 读取）
	public final void resetSkills()
	{
		// skillBase and skillLevel are left as they are.
		for (int i = 0; i < 21; i++)
		{
			skillPerLevel[i] = (byte)ResourceManager.readField(ResourceManager.tables[1], i, 2, 0, null, false);
			skillRatio[i] = (short)ResourceManager.readField(ResourceManager.tables[1], i, 3, 0, null, false);
			skillStunChance[i] = (byte)ResourceManager.readField(ResourceManager.tables[1], i, 4, 0, null, false);
		}
		for (int i = 0; i < skillUnlocked.length; i++)
		{
			skillStunChance[i] = 20;
		}
	}

	public final void addMoney(int amount)
	{
		gold += amount;
	}

	// 统计页的 8 项数值
	public final int getStat(byte i)
	{
		return counters[i];
	}
}
