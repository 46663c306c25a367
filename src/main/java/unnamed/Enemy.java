/*
 * Models one actor on a tile map: its kind-specific animation, per-tick behaviour, movement,
 * combat, item drops and save data. Most of its state lives in two short arrays: pos holds the
 * pixel position plus a candidate next step, and state holds tile, frame, kind, direction, action
 * and layer slots. A caller runs init after construction, then update each tick and draw each
 * frame. update advances the frame counter, runs either the per-kind behaviour routines in
 * TextUtil or the moveStage hold logic, and then updateAction, the state machine keyed by the
 * action in state[10]. Hits flow from checkCollisions or the draw-time chain and beam effects
 * through attackEnemy or attackTarget to applyDamage, and death passes through checkDeath, the
 * action-4 drop roll and onDefeated.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import CE.Camera;
import CE.ResourceManager;
import CE.TileMap;

/**
 * Non-final hooks a subclass can replace are onAnimEnd, update, setAnimation, updateAction, draw,
 * drawOverlay, drawExtra, getModifier, attackEnemy, applyDamage, load and save; most other methods
 * are final or private, so the meaning of each pos and state slot is shared by every subclass.
 * Static fields share squads, levers, the burst countdown and a leader across all instances.
 */
public class Enemy {
   /**
    * Animation sheet for this actor. cells[anim] holds one packed int per frame, and bits 22–31 of
    * that int select the part whose rectangles checkCollisions tests. cellCount packs the frame
    * speed in its low 4 bits and the walk step in bits 11–15.
    */
   protected TileMap sprites;
   protected static int targetCount = 0;
   protected static int targetTimer = 0;
   private static byte sharedMode = 0;
   private boolean flagged = false;
   protected int frameCap = 0;
   /**
    * Pixel position is in pos[0] and pos[1]. moveTowards and the action-34 push write the
    * candidate next position into pos[3] and pos[4], and copy it back only when the move is
    * accepted.
    */
   protected short[] pos;
   /**
    * Slots: 0/1 tile x/y, 3 part type used in frame timing, 4 ticks within the frame (0–127), 5
    * kind, 6 frame, 7 animation row (-1 hides the actor and stops its animation), 8 trigger id, 9
    * direction 0–3, 10 current action, 11 layer, 12 sub state, 13 floor, 14 extra frame delay.
    * Slots 15–17 exist only for kinds given a longer array in the constructor.
    */
   protected short[] state;
   /**
    * Set by checkHitPlayer when its area overlaps hitBox. update runs the main behaviour for most
    * kinds only while it is true, and it is saved and loaded.
    */
   protected boolean touchingPlayer;
   /**
    * Cleared by checkHitPlayer when the margin box around the actor misses the viewport, and set
    * again at the start of each such check.
    */
   protected boolean onScreen;
   protected int rowIndex;
   /**
    * Screen-space bounds filled by checkHitPlayer through expandBounds. drawHealthBar reads its
    * width and the action-34 fall reads its height, so both see the values from the last visible
    * check.
    */
   private short[] hitBox;
   /**
    * Queue of short[]{tileX, tileY} targets. Action 3 walks to the first entry, removes it once
    * within one walk step, and returns to action 0 when the queue empties.
    */
   protected Vector waypoints;
   protected static boolean paused;
   /**
    * Read only while consoleState is 4 or 5. Stage 1 waits for the animation to end, then clears
    * itself; stage 2 waits, then freezes on the last frame and moves to stage 3; stage 3 keeps the
    * last frame. While holding, update returns before updateAction.
    */
   protected byte moveStage;
   /**
    * Set in update when a moveStage hold completes or is being held; cleared at the start of that
    * branch each tick.
    */
   protected boolean moved;
   int teleportAttack = 0;
   public static byte defeatedCount = 0;
   /**
    * Shared by every actor. Actions 44 and 45 count it down once per finished animation and shoot
    * on each count except the first, so a burst of five cycles fires four shots before the counter
    * resets to 5.
    */
   private static byte burstShotsLeft = 5;
   /**
    * Tick counter for action 43 on kind 40, which moves to action 42 after 300 ticks; init resets
    * it for kinds 32 and 40.
    */
   public short waitTicks = 0;
   /**
    * Shared registry of kinds 33, 41 and 42 in registration order. init and load clear it only
    * when enemyCount is 0. Action 42 and the kind-34 death walk it to reset every member.
    */
   public static Vector squad = new Vector();
   /**
    * False while an actor is in burst action 44 or 45; set back to true when the burst countdown
    * resets.
    */
   public static boolean burstReady = true;
   /**
    * Direction given at init to kinds 41 and 42: 1 for squad indexes 0 and 2, 3 for the others.
    * Action 42 restarts each member facing this direction.
    */
   private int groupDirection = 0;
   /**
    * Number of registered squad members; also serves as the next squadIndex.
    */
   public static byte enemyCount = 0;
   private byte squadIndex = 0;
   public int randomDelay = 0;
   /**
    * Number of registered levers; each lever stores its registration index in state[16].
    */
   static byte leverCount = 0;
   /**
    * Lever actors (kinds 50–53) in registration order, checked by actions 49–52 for the solved
    * pattern. The list is cleared only when leverCount is 0 at registration.
    */
   private static Vector levers = new Vector();
   /**
    * Single shared actor, set by init for kind 32 or by load when the saved flag is true. Action 4
    * on kind 34 and the kind-33 roam check read its action.
    */
   public static Enemy leader;
   protected boolean locked = false;
   boolean stuck = false;
   /**
    * Row offset used by animation code 2, which selects row 4 + forcedDirection; at its initial
    * value of -1 that is row 3.
    */
   int forcedDirection = -1;
   /**
    * Three countdown slots, all set to -100 by resetTimers. update runs the behaviour routines
    * only while timers[0] is 0 or below.
    */
   public short[] timers = new short[3];
   boolean hidden = false;
   boolean frozen = false;
   protected boolean active = false;
   /**
    * Incremented on each tick of actions 1 and 2; cleared when animation code 3 starts or when the
    * waypoint queue empties.
    */
   int walkSteps = 0;
   /**
    * Beam attack progress for kind 36. Phase 1 is the targeted burst drawn at the recorded hero
    * spot and phase 2 is the directional beam; draw advances both and resets this to 0.
    */
   private int beamPhase = 0;
   /**
    * Chain attack progress for kinds 35 and 37: 1 extends, 2 retracts, 3 finished. The action code
    * holds the frame until draw reports phase 3.
    */
   private int chainPhase = 0;
   /**
    * Step counter shared by the chain and beam effects; during a chain it is also the number of
    * links drawn.
    */
   private int effectStep = 0;
   /**
    * Records which side of the actor the hero was on when the chain started, on the axis across
    * the facing direction; draw flips the link offsets with these flags.
    */
   private boolean chainUp = false;
   private boolean chainLeft = false;
   /**
    * Limits the kind-35 chain to one hit per throw.
    */
   private boolean chainHit = false;
   /**
    * Reused by kinds 35–37. For chains it holds the per-link step on each axis; for the kind-36
    * burst it holds the hero's recorded pixel position.
    */
   private int[] distance = new int[2];
   /**
    * 0 while rising and 1 while falling during action 39.
    */
   public int jumpPhase;
   /**
    * Rising ticks in the current jump; the rise on each tick is 12 minus this value.
    */
   private int jumpTicks;
   /**
    * True until a jump records its origin. update also treats kind 4's animation as not ended
    * while it is false.
    */
   private boolean firstJump;
   /**
    * Hero pixel position captured at jump start. The jump steers toward its x and lands once the
    * actor is below its y.
    */
   private int[] jumpOrigin;
   /**
    * Tick counter for the death drifts (actions 29 and 30) and the action-65 loop; cleared by
    * certain animation codes and by resetAttack.
    */
   protected int recoilTicks;
   public boolean invulnerable;
   /**
    * When true, the action-34 push-back turns into action 29 instead.
    */
   boolean fallsOnHit;
   /**
    * Suppresses the slide during action 28; cleared when action 28 or 34 ends.
    */
   boolean skipKnockback;
   /**
    * Screen offset added in draw while a shake runs; cleared when the shake ends.
    */
   private int shakeOffsetX;
   private int shakeOffsetY;
   /**
    * Set together with baseRange from the data table (column 3 times 10) in setupFromId; 200 until
    * then.
    */
   public short sightRange;
   /**
    * Set to 3 when a ranged shot, jump, chain or beam action finishes, or when a reaction ends;
    * init resets it to 0.
    */
   public byte attackDelay;
   public byte nextAction;
   private int aiTimer;
   int[] altPath;
   /**
    * Axis flag for stepTowards and stepTowardsAvoid: false moves along x, true along y.
    */
   boolean movingVertically;
   /**
    * This field and the ones after it up to axisChanged hold stepTowardsAvoid's memory between
    * calls: the previous axis and position, the calls spent detouring, and whether it is near the
    * target or has just switched axis.
    */
   private boolean lastVertical;
   private short lastX;
   private short lastY;
   private int blockedTicks;
   private boolean detouring;
   private boolean nearTarget;
   private boolean axisChanged;
   /**
    * Cleared during reactions 25–28 and set again when they end; update also sets it true at the
    * start of each tick.
    */
   boolean canAct;
   /**
    * Cleared when a reaction ends or when resetReaction runs.
    */
   boolean hitReacting;
   protected byte team;
   /**
    * Shared playback position for drawAnimation, so every caller of that preview advances the same
    * sequence.
    */
   private static int demoAnimIndex = 0;
   private static int demoFrame = 0;
   private boolean shaking;
   private int shakeTicks;
   private boolean shakeFlip;
   private int shakeX;
   private int shakeY;
   /**
    * Margin around the actor for the visibility test in checkHitPlayer. It is static, so it holds
    * the value from the last actor checked.
    */
   private static short viewMargin = 200;
   /**
    * Particle bursts added by spawnParticles, then advanced and drawn by drawEffects.
    */
   private TrailBuffer effects;
   /**
    * One-shot flags for the half-health and low-health trigger events in checkRescueHeal; re-armed
    * after each defeat.
    */
   private boolean halfHealthEventPending;
   private boolean lowHealthEventPending;
   /**
    * Current hit points. applyDamage floors it at -1, and checkDeath treats any negative value as
    * dead.
    */
   public int health;
   /**
    * setupFromId sets this directly; recalcMaxHealth replaces it with baseMaxHealth plus
    * bonusMaxHealth.
    */
   public int maxHealth;
   public int baseMaxHealth;
   public int bonusMaxHealth;
   public short baseDefense;
   public short bonusDefense;
   public short typeId;
   public short level;
   public short defense;
   public short power;
   public short moveSpeed;
   private short baseRange;
   public short extraA;
   public short extraV;
   public short xpBonus;
   public short bountyXp;
   private int extraInt;
   public int dropChance;
   public int gold;
   public short bonusRes;
   public short bonusSpd;
   public short bonusCrit;
   public short bonusLuck;
   /**
    * Parallel lists loaded from the data table: skill ids with their weights, and skill sequences
    * with their weights. All are stored as strings and parsed by rollSkills when used.
    */
   private Vector skillNames;
   private Vector skillRates;
   private Vector skillSequences;
   private Vector sequenceRates;
   /**
    * Item ids from table column 5, one per drop category; a negative id disables that category.
    */
   public Vector dropItems;
   /**
    * Weights per drop category, compared with a roll from randomUpTo(10000); rebuilt from the
    * level by buildDropRates.
    */
   public Vector dropRateStrings;
   /**
    * Seconds before one of the isMonsterKind kinds revives after its animation row is cleared; 0
    * turns revival off.
    */
   private byte respawnSeconds;
   private int respawnTicks;
   public byte extraByte;
   public boolean furyMode;
   public boolean extraFlag;
   public byte extraKind;
   /**
    * Skill ids chosen by rollSkills: either a single id or a whole sequence from skillSequences.
    */
   public int[] chosenSkills;
   public int skillCursor;
   /**
    * Copied from GameMain.difficulty at construction; setupFromId adds ten levels per step of it.
    */
   private int difficulty;
   /**
    * Effect overlay played by drawProjectile: animation row (-1 for none), current frame, loop
    * mode (0 loops, 1 plays once) and placement (1 draws at a fixed screen spot).
    */
   protected int effectAnim;
   protected int effectFrame;
   protected int effectLoopMode;
   protected int effectPlacement;
   private short[] effectBounds;
   /**
    * applyDamage asks the target's buffs how much of a hit is reflected back to the attacker.
    */
   protected Buffs buffs;
   public byte missionState;
   public byte missionFlag;
   public byte missionMark;
   public boolean collidable = true;
   public boolean followingPath;
   public int attackCount;
   public boolean axisToggle;
   public static Vector effectList = new Vector();

   /**
    * Sets most fields to their start values. The state array length depends on kind so that kinds
    * using slots 15, 16 or 17 have room: 16 slots for kinds 1, 2 and 60, 17 for the long list, 18
    * for kinds 5–7, 43 and 50–53, and 15 for every other kind. The kind goes into state[5], where
    * every kind switch in the class reads it.
    */
   public Enemy(byte kind) {
      new Vector();
      this.jumpPhase = 0;
      this.jumpTicks = 0;
      this.firstJump = true;
      this.jumpOrigin = null;
      this.recoilTicks = 0;
      this.invulnerable = false;
      this.fallsOnHit = false;
      this.skipKnockback = false;
      this.shakeOffsetX = 0;
      this.shakeOffsetY = 0;
      this.sightRange = 200;
      this.attackDelay = 0;
      this.nextAction = 0;
      this.aiTimer = 0;
      this.altPath = null;
      this.movingVertically = false;
      this.lastVertical = false;
      this.lastX = 0;
      this.lastY = 0;
      this.blockedTicks = 0;
      this.detouring = false;
      this.nearTarget = false;
      this.axisChanged = false;
      this.canAct = true;
      this.hitReacting = false;
      this.shaking = false;
      this.shakeTicks = 0;
      this.shakeFlip = false;
      this.shakeX = 0;
      this.shakeY = 0;
      this.effects = new TrailBuffer();
      this.halfHealthEventPending = true;
      this.lowHealthEventPending = true;
      this.health = 0;
      this.maxHealth = 0;
      this.baseMaxHealth = 0;
      this.bonusMaxHealth = 0;
      this.baseDefense = 0;
      this.bonusDefense = 0;
      this.typeId = 0;
      this.level = 0;
      this.defense = 0;
      this.power = 0;
      this.moveSpeed = 0;
      this.baseRange = 0;
      this.extraA = 0;
      this.extraV = 0;
      this.xpBonus = 0;
      this.bountyXp = 0;
      this.extraInt = 0;
      this.dropChance = 0;
      this.gold = 0;
      this.bonusRes = 0;
      this.bonusSpd = 0;
      this.bonusCrit = 0;
      this.bonusLuck = 0;
      this.skillNames = new Vector();
      this.skillRates = new Vector();
      this.skillSequences = new Vector();
      this.sequenceRates = new Vector();
      this.dropItems = new Vector();
      this.dropRateStrings = new Vector();
      new Vector();
      new Vector();
      this.respawnSeconds = 0;
      this.respawnTicks = 0;
      this.extraByte = 0;
      this.furyMode = false;
      this.extraFlag = false;
      this.extraKind = 0;
      this.chosenSkills = null;
      this.skillCursor = 0;
      // Difficulty is read once here, so setupFromId uses the value from construction even if
      // GameMain.difficulty changes later.
      this.difficulty = GameMain.difficulty;
      this.effectAnim = -1;
      this.effectFrame = 0;
      this.effectLoopMode = -1;
      this.effectPlacement = 0;
      this.buffs = new Buffs(this);
      switch(kind) {
      case 1:
      case 2:
      case 60:
         this.pos = new short[5];
         this.state = new short[16];
         break;
      case 3:
      case 4:
      case 8:
      case 9:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 40:
      case 41:
      case 42:
         this.pos = new short[5];
         this.state = new short[17];
         break;
      case 5:
      case 43:
         this.pos = new short[5];
         this.state = new short[18];
         break;
      case 6:
      case 7:
      case 50:
      case 51:
      case 52:
      case 53:
         this.pos = new short[5];
         this.state = new short[18];
         break;
      default:
         this.pos = new short[5];
         this.state = new short[15];
      }

      this.state[5] = kind;
      this.hitBox = new short[4];
   }

   /**
    * Hook called from update in console state 3, in a menu, or in view mode 4 with console state
    * 5; empty in this class.
    */
   protected void onAnimEnd(boolean frameAdvanced) {
   }

   /**
    * Places the actor on a tile and resets its per-life state; it must run before update or draw
    * because it sets sprites and the layer. The animation row and the action both start at -1.
    * Kinds 1, 3, 4, 8, 9, 32–38 and 43 return with row -1, which keeps them hidden and unanimated
    * until something else calls setState; the other kinds start an animation here.
    */
   protected final void init(int tileX, int tileY, TileMap sprite, int triggerId, int rowIndex) {
      this.sprites = sprite;
      this.rowIndex = rowIndex;
      this.state[0] = (short)tileX;
      this.state[1] = (short)tileY;
      ResourceManager.computeTilePos(this.state[0], this.state[1], this.pos);
      this.state[2] = 0;
      this.state[3] = 1;
      this.state[4] = 0;
      this.state[6] = 0;
      this.state[7] = this.state[10] = -1;
      // Stored as a byte; the trigger checks elsewhere in the class act only when this value is
      // above 0.
      this.state[8] = (byte)triggerId;
      this.state[9] = 0;
      this.active = true;
      // Default layer is 2; kind 4 uses 5, and several kinds set their own layer below.
      this.state[11] = 2;
      this.resetTimers();
      this.touchingPlayer = false;
      this.onScreen = true;
      this.attackDelay = 0;
      switch(this.state[5]) {
      case 1:
         this.state[2] = 1;
         return;
      case 2:
         this.setState(0, 0, false, false, false);
         return;
      case 3:
      case 8:
      case 9:
      case 35:
      case 36:
      case 38:
         // Kinds 3, 8, 9, 35, 36 and 38 remember their start tile in slots 15 and 16.
         this.state[15] = this.state[0];
         this.state[16] = this.state[1];
         return;
      case 4:
         this.state[11] = 5;
         this.state[15] = this.state[0];
         this.state[16] = this.state[1];
         return;
      case 5:
      case 6:
         // Kinds 5 and 6 start inactive with the hit counter in state[17] at 0; checkCollisions
         // advances that counter.
         this.active = false;
         this.state[17] = 0;
         this.setState(35, 3, false, false, false);
         return;
      case 7:
      case 60:
         this.active = false;
         break;
      case 30:
         this.setState(55, 0, false, false, false);
         return;
      case 31:
         this.setState(0, 3, false, false, false);
         this.setLayer(3);
         this.state[16] = this.state[1];
         return;
      case 32:
         // Kind 32 becomes the shared leader and restarts the squad's defeat count.
         defeatedCount = 0;
         this.waitTicks = 0;
         leader = this;
         return;
      case 33:
         // The first member registered after the count returns to 0 clears the old list, so a
         // squad is rebuilt from scratch once counting restarts.
         if(enemyCount == 0) {
            squad.removeAllElements();
         }

         squad.addElement(this);
         this.squadIndex = enemyCount;
         ++enemyCount;
         this.state[15] = this.state[0];
         this.state[16] = this.state[1];
         return;
      case 34:
         this.state[15] = this.state[0];
         this.state[16] = this.state[1];
         return;
      case 37:
         return;
      case 40:
         this.setState(0, 3, false, false, false);
         this.setLayer(0);
         defeatedCount = 0;
         this.waitTicks = 0;
         return;
      case 41:
      case 42:
         this.setLayer(1);
         if(enemyCount == 0) {
            squad.removeAllElements();
         }

         squad.addElement(this);
         this.squadIndex = enemyCount;
         ++enemyCount;
         this.randomDelay = GameUtil.randomRange(40, 100);
         // Squad indexes 0 and 2 start facing direction 1 and every other index direction 3;
         // groupDirection keeps this for action 42.
         if(this.squadIndex != 0 && 2 != this.squadIndex) {
            this.groupDirection = 3;
            this.setState(0, 3, false, false, false);
            return;
         }

         this.groupDirection = 1;
         this.setState(0, 1, false, false, false);
         return;
      case 43:
         this.state[17] = 0;
         return;
      case 44:
         this.state[2] = 20;
         break;
      case 50:
      case 51:
      case 52:
      case 53:
         // Levers cannot take damage. Each records its registration index in state[16] and starts
         // in action 49.
         this.invulnerable = true;
         if(leverCount == 0) {
            levers.removeAllElements();
         }

         levers.addElement(this);
         this.state[16] = leverCount;
         ++leverCount;
         this.setState(49, 3, false, false, false);
         return;
      case 61:
         // Kind 61 starts inactive but visible, facing direction 1.
         this.active = false;
         this.setState(0, 1, false, false, false);
         return;
      default:
         break;
      }

      // Kinds that break out of the switch (7, 44, 60 and unlisted kinds) start in action 0 facing
      // direction 0.
      this.setState(0, 0, false, false, false);
   }

   /**
    * Sub state and layer are kept as bytes in state[12] and state[11]; updateDirectionState
    * changes both as the actor crosses tile codes.
    */
   protected final void setSubState(int value) {
      this.state[12] = (byte)value;
   }

   /**
    * Floor index in state[13]; updateDirectionState also writes the tile code there.
    */
   public final void setFloor(int level) {
      this.state[13] = (byte)level;
   }

   private byte getSubState() {
      return (byte)this.state[12];
   }

   protected final void setLayer(int value) {
      this.state[11] = (byte)value;
   }

   protected final byte getLayer() {
      return (byte)this.state[11];
   }

   /**
    * One tick. It advances the tick counter in state[4] and moves to the next frame once the delay
    * is reached, runs the behaviour routines or the moveStage hold depending on consoleState, and
    * passes the action to updateAction together with whether the animation wrapped. Per-kind
    * upkeep follows. Hidden actors (row -1) skip the frame logic, so animEnded stays false for
    * them.
    */
   protected void update() {
      this.canAct = true;
      boolean frameAdvanced = false;
      boolean animEnded = false;
      if(this.state[7] > -1) {
         // Frame speed comes from the low 4 bits of cellCount; the delay is speed times part type
         // plus state[14]. With speed 3, part type 2 and no extra delay the frame changes every 6
         // ticks, and kind 1 in fury mode halves that to 3.
         int speed = this.sprites.cellCount & 15;
         if(this.state[4] == 0) {
            // The part type is re-read at the first tick of each frame because it can differ per
            // frame.
            this.state[3] = this.sprites.getPartType(this.state[7], this.state[6]);
         }

         ++this.state[4];
         // Masked to 0–127. If the delay exceeds 127, the count wraps to 0 after 128 ticks, which
         // also passes the modulo test, so the frame then advances every 128 ticks.
         this.state[4] = (byte)(this.state[4] & 127);
         int delay;
         if(this.state[5] == 1) {
            if(this.furyMode) {
               delay = (speed * this.state[3] + this.state[14]) / 2;
            } else {
               delay = speed * this.state[3] + this.state[14];
            }
         } else {
            delay = speed * this.state[3] + this.state[14];
         }

         // A delay under 2 advances every tick, even when stuck. Otherwise the frame moves only
         // when the tick count is a multiple of the delay and the actor is not stuck.
         if(delay < 2 || this.state[4] % delay == 0 && !this.stuck) {
            this.state[4] = 0;
            int length = this.sprites.cells[this.state[7]].length;
            if(this.state[6] + 1 < length) {
               ++this.state[6];
               // While movement is restricted and the hero has not released its hold, kind 1
               // cannot pass the hero's frameCap. It freezes there and starts the effect overlay,
               // using the bossKills value as its row.
               if(GameMain.isMovementRestricted() && !GameMain.hero.holdReleased && this.state[5] == 1 && this.state[6] > GameMain.hero.frameCap) {
                  this.state[6] = (byte)GameMain.hero.frameCap;
                  this.effectAnim = Player2.bossKills;
                  this.effectLoopMode = 0;
               }
            } else {
               this.state[6] = 0;
               // Wrapping to frame 0 reports animEnded, except for kind 4 in the middle of a jump,
               // when firstJump is false.
               if(this.state[5] != 4 || this.firstJump) {
                  animEnded = true;
               }
            }

            // Bit 1 of repaintFlags asks for a redraw after any frame change. state[14] is cleared
            // because the extra delay applies to one frame only.
            GameMain.repaintFlags |= 1;
            frameAdvanced = true;
            this.state[14] = 0;
         }
      }

      // respawn after the configured number of seconds (50 ms per tick)
      if(this.state[7] == -1 && this.isMonsterKind() && this.respawnSeconds > 0 && ++this.respawnTicks > this.respawnSeconds * 1000 / 50) {
         // Revival restores full health and restarts action 0 in the last direction; setState also
         // sets the animation row again, so the actor becomes visible. With respawnSeconds 5 the
         // limit is 100 ticks, so revival happens on the 101st tick.
         this.respawnTicks = 0;
         this.health = this.maxHealth;
         this.setState(0, this.state[9], false, false, false);
      }

      // Console states 4 and 5 replace the behaviour routines with the moveStage hold logic; every
      // other console state takes the behaviour branch.
      if(GameMain.consoleState != 4 && GameMain.consoleState != 5) {
         // Behaviour runs only when timers[0] has counted down to 0 or below and movement is not
         // restricted. Kind 34, and kind 33 while the leader is in action 43, first get their
         // follow or roam routines.
         if(this.timers[0] <= 0 && !GameMain.isMovementRestricted()) {
            if(34 == this.state[5]) {
               TextUtil.updateFollow(this);
            } else if(33 == this.state[5] && 43 == leader.state[10]) {
               TextUtil.updateRoam(this);
            }

            // The main behaviour needs an action other than -1 or 4 plus touchingPlayer, or the
            // actor must be kind 9 on map 46; kind 1 never runs it.
            if((!this.isIdle() && this.touchingPlayer || 9 == this.state[5] && ResourceManager.mapId == 46) && 1 != this.state[5]) {
               // In end mode only kinds 7 and 31 act in this branch.
               if(GameMain.isEndMode()) {
                  if(7 == this.state[5]) {
                     TextUtil.checkPlayerNearby(this);
                  } else if(31 == this.state[5]) {
                     TextUtil.updateBob(this);
                  }
               } else {
                  // When a reaction or fall action (those isRangedType accepts) finishes its
                  // animation, attackDelay is set to 3.
                  if(this.isRangedType() && animEnded) {
                     this.attackDelay = 3;
                  }

                  // Kinds 3, 8, 9, 30 and 35–39 use the combat routine, except kind 9 on map 46,
                  // which uses its own attack routine. Kinds 4, 40, 41/42 and 32 use the jitter,
                  // aggro, wander and respawn routines; other kinds have no routine here.
                  if(3 != this.state[5] && 8 != this.state[5] && 30 != this.state[5] && 9 != this.state[5] && 35 != this.state[5] && 36 != this.state[5] && 37 != this.state[5] && 38 != this.state[5] && 39 != this.state[5]) {
                     if(4 == this.state[5]) {
                        TextUtil.updateJitter(this, animEnded);
                     } else if(40 == this.state[5]) {
                        TextUtil.updateAggro(this, animEnded);
                     } else if(41 != this.state[5] && 42 != this.state[5]) {
                        if(32 == this.state[5]) {
                           TextUtil.updateRespawn(this);
                        }
                     } else {
                        TextUtil.updateWander(this, animEnded);
                     }
                  } else if(9 == this.state[5] && ResourceManager.mapId == 46) {
                     TextUtil.updateAttackState(this, animEnded);
                  } else {
                     TextUtil.updateCombat(this, animEnded);
                  }
               }
            }
         }
      } else {
         // In these console states kind 9 on map 46 is sent back to action 0 unless it is in
         // action 32.
         if(9 == this.state[5] && ResourceManager.mapId == 46 && this.state[10] != 32) {
            this.setState(0, this.state[9], false, false, false);
         }

         this.moved = false;
         boolean holdFrame;
         switch(this.moveStage) {
         case 1:
            if(animEnded) {
               this.moved = true;
               this.moveStage = 0;
               holdFrame = true;
               break;
            }

            holdFrame = false;
            break;
         case 2:
            if(animEnded) {
               // Indexes cells with state[7], so stages 2 and 3 need a visible animation row.
               this.state[6] = (byte)(this.sprites.cells[this.state[7]].length - 1);
               this.moveStage = 3;
               this.moved = true;
               holdFrame = true;
               break;
            }

            holdFrame = false;
            break;
         case 3:
            this.state[6] = (byte)(this.sprites.cells[this.state[7]].length - 1);
            this.moved = true;
            holdFrame = true;
            break;
         default:
            holdFrame = false;
         }

         // A held frame skips updateAction and the upkeep below for this tick.
         if(holdFrame) {
            return;
         }
      }

      // Runs after the behaviour routines, so it acts on any action they just chose, using the
      // animEnded value from this tick's frame step.
      this.updateAction((byte)this.state[10], animEnded);
      // Calls onAnimEnd with frameAdvanced in console state 3, in view mode 4 with console state
      // 5, or in a menu.
      if(GameMain.consoleState == 3 || TileView.mode == 4 && GameMain.consoleState == 5 || GameMain.inMenu) {
         this.onAnimEnd(frameAdvanced);
      }

      // Kind 1 also scrolls the hero's floating texts, which are stored as pairs. The [0] of the
      // pair's second element is decremented each tick until it reaches the limit, 80 pixels above
      // the screen bottom; then the pair is removed and i steps back so the next pair is not
      // skipped. With a 320-pixel screen the limit is 240.
      if(this.state[5] == 1) {
         int limit = Camera.screenHeight - 30 - 50;

         for(int i = 0; i < GameMain.hero.floatTexts.size() / 2; ++i) {
            int[] entry;
            if((entry = (int[])GameMain.hero.floatTexts.elementAt((i << 1) + 1))[0] > limit) {
               --entry[0];
            } else {
               // Removing twice at the same index drops both halves of the pair, since the second
               // element shifts into place after the first removal.
               GameMain.hero.floatTexts.removeElementAt(i << 1);
               GameMain.hero.floatTexts.removeElementAt(i << 1);
               --i;
            }
         }
      }

      // While kind 31 has an action, it is pinned so its screen x is 120 (draw adds viewState[6]
      // back) and kept on layer 3.
      if(31 == this.state[5] && -1 != this.state[10]) {
         this.pos[0] = (short)(120 - ResourceManager.viewState[6]);
         this.setLayer(3);
      }

   }

   /**
    * Turns an action code and direction into an animation row in state[7]. Codes -1, 0, 1, 2 and 3
    * first get generic rows: -1 hides, 0 uses the direction as the row, 1 and 3 use direction + 4,
    * and 2 uses 4 + forcedDirection. Each kind's table may then override the row; codes a kind
    * does not list keep the generic row or the previous one. Unless a branch returns, the frame,
    * tick and stuck flag are reset and the direction is stored.
    */
   protected void setAnimation(int anim, int dir, boolean force) {
      switch(anim) {
      case -1:
         this.state[7] = (byte)anim;
         break;
      case 0:
         this.state[7] = (byte)dir;
         break;
      case 1:
         // Walk codes 1 and 3 do not restart when the same code and direction are already running,
         // unless force is set, so reissuing the same walk each tick keeps its frame. Returning
         // here also skips the reset at the end.
         if(!force && anim == this.state[10] && dir == this.state[9]) {
            return;
         }

         this.state[7] = (byte)(dir + 4);
         break;
      case 2:
         this.state[7] = (byte)(4 + this.forcedDirection);
         break;
      case 3:
         if(!force && anim == this.state[10] && dir == this.state[9]) {
            return;
         }

         this.state[7] = (byte)(dir + 4);
         this.walkSteps = 0;
         break;
      default:
         break;
      }

      mapping: {
         switch(this.state[5]) {
         // Example: kind 3 hit with code 27 while facing direction 2 gets row 14 and its recoil
         // counter cleared. Kind 3 with code 34 returns without resetting the frame.
         case 3:
         case 8:
            switch(anim) {
            case 4:
               this.state[7] = (byte)(dir + 48);
               break;
            case 25:
               this.state[7] = (byte)dir;
               break;
            case 26:
               this.state[7] = (byte)(dir + 8);
               break;
            case 27:
               this.state[7] = (byte)(dir + 12);
               this.recoilTicks = 0;
               break;
            case 28:
               this.state[7] = (byte)(dir + 16);
               break;
            case 29:
               this.state[7] = (byte)(dir + 40);
               break;
            case 30:
               this.state[7] = (byte)(dir + 44);
               break;
            case 31:
               this.state[7] = (byte)(dir + 28);
               break;
            case 32:
               this.state[7] = (byte)(dir + 32);
               break;
            case 33:
               this.state[7] = (byte)(dir + 36);
               break;
            case 34:
               this.recoilTicks = 0;
               return;
            default:
               break;
            }
            break mapping;
         case 4:
            switch(anim) {
            case 4:
            case 26:
            case 27:
            case 28:
               this.state[7] = 8;
               break;
            case 38:
               this.state[7] = 9;
               break;
            case 39:
               this.state[7] = 10;
               break;
            default:
               break;
            }
            break mapping;
         case 5:
            switch(anim) {
            case 4:
               this.state[7] = 3;
               break;
            case 35:
               this.state[7] = 0;
               break;
            case 36:
               this.state[7] = 2;
               break;
            case 37:
               this.state[7] = 1;
               break;
            default:
               break;
            }
            break mapping;
         // Kind 6 leaves the inner switch with a plain break rather than break mapping, so it is
         // the only kind that reaches the switch after the labelled block.
         case 6:
            break;
         case 7:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 31:
               this.state[7] = 1;
               break;
            default:
               break;
            }
            break mapping;
         case 9:
            switch(anim) {
            case 4:
               this.state[7] = (byte)(dir + 28);
               break;
            case 25:
               this.state[7] = (byte)dir;
               break;
            case 26:
               this.state[7] = (byte)(dir + 20);
               break;
            case 27:
               this.state[7] = (byte)(dir + 20);
               this.recoilTicks = 0;
               break;
            case 29:
            case 30:
               this.state[7] = (byte)(dir + 28);
               break;
            case 31:
               this.state[7] = (byte)(dir + 8);
               break;
            case 32:
               this.state[7] = (byte)(dir + 12);
               break;
            case 64:
               this.state[7] = (byte)(dir + 16);
               break;
            case 65:
               this.state[7] = (byte)(dir + 24);
               break;
            default:
               break;
            }
            break mapping;
         case 30:
            switch(anim) {
            case 0:
               this.state[7] = 2;
               break;
            case 4:
               this.state[7] = 15;
               break;
            case 26:
               this.state[7] = (byte)(dir + 2);
               break;
            case 27:
               this.state[7] = (byte)(dir + 6);
               break;
            case 40:
               this.state[7] = 1;
               break;
            case 54:
               this.state[7] = (byte)(dir + 10);
               break;
            case 55:
               this.state[7] = 0;
               break;
            default:
               break;
            }
            break mapping;
         case 31:
            switch(anim) {
            case 0:
               this.state[7] = 1;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 60:
               this.state[7] = 2;
               break;
            default:
               break;
            }
            break mapping;
         case 32:
            switch(anim) {
            case 0:
               this.state[7] = 2;
               break;
            case 4:
               this.state[7] = 8;
               break;
            case 26:
            case 27:
               this.state[7] = 4;
               break;
            case 31:
               this.state[7] = 5;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 41:
               this.state[7] = 1;
               break;
            case 42:
               this.state[7] = 0;
               break;
            case 43:
               this.state[7] = 3;
               break;
            case 54:
               this.state[7] = 6;
               break;
            default:
               break;
            }
            break mapping;
         case 33:
            switch(anim) {
            case 0:
               this.state[7] = 2;
               break;
            case 4:
               this.state[7] = 1;
               break;
            case 26:
            case 27:
               this.state[7] = 3;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 41:
               this.state[7] = 1;
               break;
            case 62:
               this.state[7] = 4;
               break;
            case 63:
               this.state[7] = 5;
               break;
            default:
               break;
            }
            break mapping;
         case 34:
            switch(anim) {
            case 0:
               this.state[7] = 2;
               break;
            case 4:
               this.state[7] = 1;
               break;
            case 26:
            case 27:
               this.state[7] = 3;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 41:
               this.state[7] = 1;
               break;
            case 42:
               this.state[7] = 0;
               break;
            case 62:
               this.state[7] = 4;
               break;
            case 63:
               this.state[7] = 5;
               break;
            default:
               break;
            }
            break mapping;
         case 35:
            switch(anim) {
            case 4:
               this.state[7] = (byte)(dir + 32);
               break;
            case 25:
               this.state[7] = (byte)dir;
               break;
            case 26:
               this.state[7] = (byte)(dir + 12);
               break;
            case 27:
               this.state[7] = (byte)(dir + 12);
               this.recoilTicks = 0;
               break;
            case 29:
            case 30:
               this.state[7] = (byte)(dir + 32);
               break;
            case 31:
               this.state[7] = (byte)(dir + 8);
               break;
            case 65:
               this.state[7] = (byte)(dir + 16);
               break;
            case 66:
               this.state[7] = (byte)(dir + 20);
               break;
            case 67:
               this.state[7] = (byte)(dir + 24);
               break;
            default:
               break;
            }
            break mapping;
         case 36:
            switch(anim) {
            case 0:
            case 1:
               this.state[7] = 0;
               break;
            case 4:
               this.state[7] = 4;
               break;
            case 26:
            case 27:
               this.state[7] = 1;
               break;
            case 29:
               this.state[7] = 6;
               break;
            case 30:
               this.state[7] = 7;
               break;
            case 69:
               this.state[7] = 2;
               break;
            case 70:
               this.state[7] = 5;
               break;
            default:
               break;
            }
            break mapping;
         case 37:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 4:
            case 71:
               this.state[7] = 1;
               break;
            default:
               break;
            }
            break mapping;
         case 38:
            switch(anim) {
            case 0:
               this.state[7] = (byte)dir;
               break;
            case 1:
               this.state[7] = (byte)(dir + 4);
               break;
            case 4:
               this.state[7] = 24;
               break;
            case 26:
            case 27:
               this.state[7] = (byte)(dir + 20);
               this.recoilTicks = 0;
               break;
            case 31:
               this.state[7] = (byte)(dir + 8);
               break;
            case 72:
               this.state[7] = (byte)(dir + 25);
               break;
            case 73:
               this.state[7] = (byte)(dir + 29);
               break;
            case 74:
               this.state[7] = (byte)(dir + 12);
               break;
            case 75:
               this.state[7] = (byte)(dir + 16);
               break;
            default:
               break;
            }
            break mapping;
         case 39:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 31:
               this.state[7] = 1;
               break;
            default:
               this.state[7] = 0;
               break;
            }
            break mapping;
         case 40:
            switch(anim) {
            case 0:
               this.state[7] = 1;
               break;
            case 4:
               this.setLayer(0);
               this.state[7] = 8;
               break;
            case 26:
            case 27:
            case 28:
               this.state[7] = 2;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 41:
               this.state[7] = 3;
               break;
            case 42:
               this.state[7] = 4;
               break;
            case 43:
               this.state[7] = 7;
               break;
            case 44:
               this.state[7] = 5;
               break;
            case 45:
               this.state[7] = 6;
               break;
            default:
               break;
            }
            break mapping;
         case 41:
         case 42:
            switch(anim) {
            case 0:
               this.state[7] = 1;
               break;
            case 26:
            case 27:
            case 28:
               this.state[7] = 3;
               break;
            case 31:
               this.state[7] = 2;
               break;
            case 40:
               this.state[7] = 0;
               break;
            case 41:
               this.state[7] = 4;
               break;
            case 43:
               this.state[7] = 5;
               break;
            default:
               break;
            }
            break mapping;
         case 43:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 26:
            case 27:
               this.state[7] = 1;
               break;
            case 57:
               this.state[7] = 3;
               break;
            case 77:
               this.state[7] = 2;
               break;
            default:
               break;
            }
            break mapping;
         case 44:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 76:
               this.state[7] = 1;
               break;
            default:
               break;
            }
            break mapping;
         // Levers record codes 0, 49, 50, 51 and 52 in state[15]. Action 53 reads that value to
         // pick the next position in the cycle 49, 50, 51, 52, 49.
         case 50:
         case 51:
         case 52:
         case 53:
            switch(anim) {
            case 0:
            case 49:
               this.state[7] = 0;
               this.state[15] = (byte)anim;
               break;
            case 4:
               this.state[7] = 0;
               break;
            case 50:
               this.state[7] = 1;
               this.state[15] = (byte)anim;
               break;
            case 51:
               this.state[7] = 2;
               this.state[15] = (byte)anim;
               break;
            case 52:
               this.state[7] = 3;
               this.state[15] = (byte)anim;
               break;
            case 53:
               this.state[7] = 4;
               break;
            default:
               break;
            }
            break mapping;
         case 60:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 4:
               this.state[7] = 3;
               break;
            case 35:
               this.state[7] = 2;
               break;
            case 57:
               this.state[7] = 1;
               break;
            case 58:
               this.state[7] = 4;
               break;
            default:
               break;
            }
            break mapping;
         case 61:
            switch(anim) {
            case 0:
               this.state[7] = 0;
               break;
            case 4:
               this.state[7] = 1;
               break;
            case 35:
               this.state[7] = 2;
               break;
            default:
               break;
            }
            break mapping;
         default:
            break mapping;
         }

         // kind 6's mappings
         switch(anim) {
         case 4:
            this.state[7] = 1;
            break;
         case 35:
            this.state[7] = 0;
            break;
         default:
            break;
         }
      }

      // Clearing stuck lets update advance frames again. The frame and tick restart at 0, and the
      // direction is saved for later steps.
      this.stuck = false;
      this.state[6] = 0;
      this.state[9] = (byte)dir;
      this.state[4] = 0;
   }

   /**
    * Applies the rewards and bookkeeping of a defeat: bounty experience for the listed kinds, a
    * level-up check, the trigger's defeat event, challenge and counter updates, and progress on
    * matching active missions. Called when the death animation of action 4 ends, and also from
    * actions 29, 30 and 77, and from action 41 on map 3.
    */
   private void onDefeated() {
      if((3 == this.state[5] || 4 == this.state[5] || 8 == this.state[5] || 9 == this.state[5] || 30 == this.state[5] || 40 == this.state[5] || 41 == this.state[5] || 42 == this.state[5] || 34 == this.state[5] || 33 == this.state[5] || 32 == this.state[5] || 35 == this.state[5] || 36 == this.state[5] || 37 == this.state[5] || 38 == this.state[5]) && this.bountyXp > 0) {
         GameMain.hero.experience += this.bountyXp;
      }

      GameMain.tryLevelUp();
      // Bit 2 of the trigger's mask requests an event on defeat; the event is queued and processed
      // at once.
      if(this.state[8] > 0 && (ResourceManager.triggerMasks[this.state[8]] >> 2 & 1) == 1) {
         GameMain.queueEvent((byte)2, (byte)this.state[8], (byte)2, this);
         GameMain.processEvents();
      }

      if(GameMain.challengeActive) {
         ++GameMain.challengeStats[1][GameMain.challengeIndex];
      }

      // Kind 43 increments hero counter 2; every other kind increments counter 6.
      if(this.state[5] == 43) {
         GameMain.hero.incrementCounter((byte)2);
      } else {
         GameMain.hero.incrementCounter((byte)6);
      }

      if(this.state[5] == 101) {
         ++GameMain.killCount;
      }

      int[] targets = GameMain.findActiveMissions(3);

      // Missions from findActiveMissions(3), and in the next loop from findActiveMissions(2), gain
      // a missionTimers step when their target kind (missions element 6) equals this kind. A -1
      // marks an empty slot, and during a challenge only missions flagged in element 20 count.
      for(int i = 0; i < targets.length; ++i) {
         if(-1 != targets[i] && (!GameMain.challengeActive || ((boolean[])GameMain.missions.elementAt(20))[targets[i]]) && this.state[5] == ((short[])GameMain.missions.elementAt(6))[targets[i]]) {
            ++GameMain.missionTimers[targets[i]];
         }
      }

      int[] secondaryTargets = GameMain.findActiveMissions(2);

      for(int i = 0; i < secondaryTargets.length; ++i) {
         if(-1 != secondaryTargets[i] && (!GameMain.challengeActive || ((boolean[])GameMain.missions.elementAt(20))[secondaryTargets[i]]) && this.state[5] == ((short[])GameMain.missions.elementAt(6))[secondaryTargets[i]]) {
            ++GameMain.missionTimers[secondaryTargets[i]];
            System.out.println(new StringBuffer("Target").append(GameMain.missionTimers[secondaryTargets[i]]).toString());
         }
      }

   }

   /**
    * Fires at most once per life for each of two trigger bits. Bit 14 fires when health drops
    * below half and raises it to 49 percent; bit 12 fires below a tenth and raises it to 9
    * percent; each then runs the trigger's event. With maxHealth 1000, a drop to 480 becomes 490,
    * and a later drop to 80 becomes 90.
    */
   private void checkRescueHeal() {
      if(this.state[8] > 0 && (ResourceManager.triggerMasks[this.state[8]] >> 14 & 1) == 1 && this.health < this.maxHealth / 2 && this.halfHealthEventPending) {
         this.halfHealthEventPending = false;
         this.health = this.maxHealth * 49 / 100;
         GameMain.queueEvent((byte)2, (byte)this.state[8], (byte)14, this);
         GameMain.processEvents();
      }

      if(this.state[8] > 0 && (ResourceManager.triggerMasks[this.state[8]] >> 12 & 1) == 1 && this.health < this.maxHealth / 10 && this.lowHealthEventPending) {
         this.lowHealthEventPending = false;
         this.health = this.maxHealth * 9 / 100;
         GameMain.queueEvent((byte)2, (byte)this.state[8], (byte)12, this);
         GameMain.processEvents();
      }

   }

   /**
    * Setting each slot to -100 leaves timers[0] below 0, so update's behaviour gate opens straight
    * away.
    */
   protected final void resetTimers() {
      for(int i = 0; i < 3; ++i) {
         this.timers[i] = -100;
      }

   }

   /**
    * Per-tick step of the action state machine keyed by current (state[10]). It moves walkers,
    * follows waypoints, plays reactions and death, rolls drops, and runs jumps, bursts, chains,
    * beams, teleports and the lever puzzle, usually returning to action 0 when an animation ends.
    * Actions that break out of the switch (31, 32 and 73–75) reach checkCollisions at the end; the
    * others return first, and several of them call it themselves.
    */
   protected void updateAction(byte current, boolean animEnded) {
      switch(current) {
      case 0:
         // Action 0 only checks for death, and not in end mode.
         if(!GameMain.isEndMode()) {
            this.checkDeath();
         }
         return;
      case 1:
      case 2:
         ++this.walkSteps;
         // Kind 1 in fury mode walks at double speed and sets the view's scroll speed to match.
         if(this.state[5] == 1 && this.furyMode) {
            this.moveTowards(this.moveSpeed << 1, this.state[9]);
            TileView.scrollSpeed = this.moveSpeed << 1;
            return;
         }

         this.moveTowards(this.moveSpeed, this.state[9]);
         return;
      case 3: {
         // The walk step comes from bits 11–15 of cellCount, and a waypoint counts as reached
         // within one step on both axes. Even with no waypoints the actor keeps stepping in its
         // current direction through findStep.
         int step = this.sprites.cellCount >> 11 & 31;
         byte[] directions = new byte[5];
         short[] target = new short[2];
         if(this.waypoints != null && this.waypoints.size() > 0) {
            short[] waypoint = (short[])this.waypoints.firstElement();
            ResourceManager.computeTilePos(waypoint[0], waypoint[1], target);
            if(Math.abs(this.pos[0] - target[0]) <= step && Math.abs(this.pos[1] - target[1]) <= step) {
               this.waypoints.removeElement(waypoint);
            } else {
               this.computeDirection(directions, target[0], target[1]);
               this.setState(this.state[10], directions[0], false, true, false);
            }

            if(this.waypoints.size() == 0) {
               this.walkSteps = 0;
               this.setState(0, this.state[9], false, false, false);
            }
         }

         // Tile coordinates are recomputed from the new pixel position so tile-based checks follow
         // the move.
         short[] next = GameMain.findStep(this.pos[0], this.pos[1], step, this.state[9]);
         this.pos[0] = next[0];
         this.pos[1] = next[1];
         short[] tile = ResourceManager.computeTileCoords(this.pos[0], this.pos[1], null, true);
         this.state[0] = tile[0];
         this.state[1] = tile[1];
         GameMain.repaintFlags |= 2;
         return;
      }
      case 4:
         // Kind 36 keeps testing its attack rectangles during action 4.
         if(36 == this.state[5]) {
            this.checkCollisions();
         }

         // When the death animation ends: kind 60 moves to action 57 and raises flags 7 and 34;
         // kind 34 on map 9 puts the leader in action 43 and revives the squad in action 40; kind
         // 33 adds to defeatedCount; other kinds hide and, if active, roll a drop. All of them
         // then run onDefeated and re-arm the rescue events.
         if(animEnded) {
            this.resetTimers();
            drops: {
               if(60 == this.state[5]) {
                  this.setState(57, this.state[9], false, false, false);
                  GameMain.raiseFlag(7);
                  GameMain.raiseFlag(34);
               } else if(34 == this.state[5]) {
                  if(9 == ResourceManager.mapId) {
                     leader.setState(43, 0, false, false, false);

                     for(int i = 0; i < squad.size(); ++i) {
                        Enemy member;
                        (member = (Enemy)squad.elementAt(i)).health = member.maxHealth;
                        member.setState(40, 0, false, false, false);
                     }
                  }

                  this.setState(-1, this.state[9], false, false, false);
               } else if(33 == this.state[5]) {
                  ++defeatedCount;
                  this.setState(-1, this.state[9], false, false, false);
               } else {
                  this.setState(-1, this.state[9], false, false, false);
                  if(this.active) {
                     // One roll picks the category whose cumulative band contains it, using the
                     // weights from buildDropRates. At level 20 the bands run 0–500 (gold,
                     // category 0), 500–1000, 1000–1500, 1500–1750, 1750–1850, 1850–1900,
                     // 1900–2250 and 2250–3000; a roll above the last band drops nothing.
                     int roll = GameUtil.randomUpTo(10000);
                     int rate0 = Integer.parseInt((String)this.dropRateStrings.elementAt(0));
                     int rate1 = Integer.parseInt((String)this.dropRateStrings.elementAt(1));
                     int rate2 = Integer.parseInt((String)this.dropRateStrings.elementAt(2));
                     int rate3 = Integer.parseInt((String)this.dropRateStrings.elementAt(3));
                     int rate4 = Integer.parseInt((String)this.dropRateStrings.elementAt(4));
                     int rate5 = Integer.parseInt((String)this.dropRateStrings.elementAt(5));
                     int rate6 = Integer.parseInt((String)this.dropRateStrings.elementAt(6));
                     int rate7 = Integer.parseInt((String)this.dropRateStrings.elementAt(7));
                     // Drop record layout: [0] category (-1 for none), [1] item id, [2]/[3] pixel
                     // position, [4] and [5] values taken from the item (category 0 uses 7 and 4),
                     // [6] layer. moveTowards reads it when kind 1 walks over the drop.
                     short[] drop = new short[7];
                     drop[2] = this.pos[0];
                     drop[3] = this.pos[1];
                     drop[6] = this.state[11];
                     if(roll > 0 && roll < rate0) {
                        drop[0] = 0;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(0));
                        // A negative item id for the category leaves the drop block without adding
                        // anything.
                        if(drop[1] < 0) {
                           break drops;
                        }

                        drop[4] = 7;
                        drop[5] = 4;
                     } else if(roll > rate0 && roll < rate0 + rate1) {
                        drop[0] = 1;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(1));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        // Each category looks up its item differently: category 1 by type 7,
                        // categories 2 to 5 as equipment, 6 by type 8 and 7 by type 6. The
                        // attribute copied into drop[5] changes with the category.
                        Item item = Player2.findItemOfType(drop[1], (byte)7);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[3];
                     } else if(roll > rate0 + rate1 && roll < rate0 + rate1 + rate2) {
                        drop[0] = 2;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(2));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        Item item = Player2.findEquipment(drop[1]);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[13];
                     } else if(roll > rate0 + rate1 + rate2 && roll < rate0 + rate1 + rate2 + rate3) {
                        drop[0] = 3;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(3));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        Item item = Player2.findEquipment(drop[1]);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[13];
                     } else if(roll > rate0 + rate1 + rate2 + rate3 && roll < rate0 + rate1 + rate2 + rate3 + rate4) {
                        drop[0] = 4;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(4));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        Item item = Player2.findEquipment(drop[1]);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[13];
                     } else if(roll > rate0 + rate1 + rate2 + rate3 + rate4 && roll < rate0 + rate1 + rate2 + rate3 + rate4 + rate5) {
                        drop[0] = 5;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(5));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        Item item = Player2.findEquipment(drop[1]);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[13];
                     } else if(roll > rate0 + rate1 + rate2 + rate3 + rate4 + rate5 && roll < rate0 + rate1 + rate2 + rate3 + rate4 + rate5 + rate6) {
                        drop[0] = 6;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(6));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        Item item = Player2.findItemOfType(drop[1], (byte)8);
                        drop[4] = item.header[1];
                        drop[5] = item.attributes[9];
                     } else if(roll > rate0 + rate1 + rate2 + rate3 + rate4 + rate5 + rate6 && roll < rate0 + rate1 + rate2 + rate3 + rate4 + rate5 + rate6 + rate7) {
                        drop[0] = 7;
                        drop[1] = (short)Integer.parseInt((String)this.dropItems.elementAt(7));
                        if(drop[1] < 0) {
                           break drops;
                        }

                        // Item id 100 in the last category turns the drop off.
                        if(drop[1] != 100) {
                           Item item = Player2.findItemOfType(drop[1], (byte)6);
                           drop[4] = item.header[1];
                           drop[5] = item.attributes[0];
                        } else {
                           drop[0] = -1;
                        }
                     } else {
                        drop[0] = -1;
                     }

                     // Only active actors add the drop to GameMain.cursorItems, where kind 1 can
                     // collect it.
                     if(drop[0] != -1 && this.active) {
                        GameMain.cursorItems.addElement(drop);
                     }
                  }
               }
            }

            this.resetTimers();
            this.onDefeated();
            this.halfHealthEventPending = true;
            this.lowHealthEventPending = true;
            return;
         }
         return;
      case 25:
         // Reaction 25 blocks acting until its animation ends, then returns to action 0.
         this.canAct = false;
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
            this.canAct = true;
            this.hitReacting = false;
            return;
         }
         return;
      case 26:
         // While on frame 2, the reaction spawns a splash (except for kind 43) and a particle
         // burst 40 pixels above the actor in screen space.
         if(2 == this.state[6] && !animEnded) {
            if(43 != this.state[5]) {
               this.spawnSplash(10, 0, 20, this.state[9]);
            }

            this.trySpawnParticles(this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] - 40, this.state[9], 4);
         }

         this.canAct = false;
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
            this.canAct = true;
            this.hitReacting = false;
         }

         // The rescue heal runs before the death check, so an armed trigger can lift a negative
         // health back up before checkDeath sees it.
         this.checkRescueHeal();
         this.checkDeath();
         return;
      case 27:
         if(2 == this.state[6] && !animEnded) {
            this.trySpawnParticles(this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] - 40, this.state[9], 4);
         }

         this.canAct = false;
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
            this.canAct = true;
            this.hitReacting = false;
         }

         this.checkRescueHeal();
         this.checkDeath();
         return;
      // Action 28 slides the actor away from its facing after frame 2 unless skipKnockback is set:
      // 1 pixel per tick, or 10 in end mode. When the animation ends it goes to action 33 and
      // checks for death.
      case 28:
         if(GameMain.isEndMode()) {
            if(2 == this.state[6] && !animEnded) {
               this.spawnSplash(10, 0, 40, this.state[9]);
            }
         } else if(2 == this.state[6] && !animEnded) {
            this.spawnSplash(12, 0, 20, 0);
            this.spawnSplash(10, 0, 40, this.state[9]);
            this.trySpawnParticles(this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] - 40, this.state[9], 4);
         }

         if(this.state[6] > 2 && !this.skipKnockback) {
            if(GameMain.isEndMode()) {
               this.moveTowards(10, (this.state[9] + 2) % 4);
            } else {
               this.moveTowards(1, (this.state[9] + 2) % 4);
            }
         }

         this.canAct = false;
         if(animEnded) {
            this.setState(33, this.state[9], false, false, false);
            this.canAct = true;
            this.hitReacting = false;
            this.skipKnockback = false;
            this.checkDeath();
            return;
         }
         return;
      case 29: {
         int drift;
         // Drift starts at -8 and grows by one per tick, so pos[0] rises by 8, 7, … 1 pixels. The
         // cap at 7 keeps drift at -1 afterwards, so this fall keeps moving 1 pixel sideways and 3
         // down per tick until the animation ends.
         if((drift = -8 + this.recoilTicks) != 0) {
            ++this.recoilTicks;
            if(this.recoilTicks > 7) {
               this.recoilTicks = 7;
            }

            this.pos[0] -= drift;
            this.pos[1] += 3;
         }

         if(animEnded) {
            this.spawnSplash(15, 0, 0, 0);
            this.setState(-1, this.state[9], false, false, false);
            if(GameMain.checkFlag(4)) {
               GameMain.raiseFlag(4);
            }

            this.onDefeated();
            return;
         }
         return;
      }
      case 30: {
         int drift;
         // Without a cap the drift runs 8, 7, … 1 and stops at 0 once recoilTicks reaches 8, a
         // total sideways shift of 36 pixels.
         if((drift = -8 + this.recoilTicks) != 0) {
            ++this.recoilTicks;
            this.pos[0] -= drift;
         }

         if(animEnded) {
            this.spawnSplash(15, 0, 0, 0);
            this.setState(-1, this.state[9], false, false, false);
            if(GameMain.checkFlag(4)) {
               GameMain.raiseFlag(4);
            }

            this.onDefeated();
            return;
         }
         return;
      }
      case 31:
         // Attacks 31 and 32 return to action 0 when their animation ends, then check collisions
         // below.
         this.resetAttack(animEnded);
         break;
      case 32:
         // Kind 9 on map 46 neither ends action 32 nor checks collisions here.
         if(9 == this.state[5] && ResourceManager.mapId == 46) {
            System.out.println("11111");
            return;
         }

         this.resetAttack(animEnded);
         break;
      case 33:
         this.resetAttack(animEnded);
         return;
      case 34:
         // On tick 7 of the current frame the knockback spawns its splash, and particles 80 pixels
         // up.
         if(this.state[4] == 7) {
            this.spawnSplash(10, 0, 60, this.state[9]);
            this.trySpawnParticles(this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] - 40 - 40, this.state[9], 4);
         }

         if(animEnded) {
            this.setState(33, this.state[9], false, false, false);
            this.skipKnockback = false;
            this.checkDeath();
            return;
         }

         // Past tick 7 of each frame the actor is pushed 20 pixels opposite its facing if the path
         // is free. With fallsOnHit it switches to action 29 instead, and pos[1] changes by
         // hitBox[1] minus hitBox[3], the negative of the box height.
         if(this.state[4] > 7) {
            if(this.fallsOnHit) {
               this.setState(29, this.state[9], false, false, false);
               this.state[4] = 0;
               this.state[14] = 0;
               this.pos[1] += this.hitBox[1] - this.hitBox[3];
               return;
            }

            short dir = this.state[9];
            // Kinds for which isBlockingState is true are not pushed, and neither are hidden
            // actions.
            if(!this.isBlockingState() && this.state[10] != -1) {
               // pushed back opposite to the facing direction
               switch(dir) {
               case 0:
                  dir = 2;
                  break;
               case 1:
                  dir = 3;
                  break;
               case 2:
                  dir = 0;
                  break;
               case 3:
                  dir = 1;
                  break;
               default:
                  break;
               }

               short[] next = GameMain.findStep(this.pos[0], this.pos[1], 20, dir);
               this.pos[3] = next[0];
               this.pos[4] = next[1];
               short[] box = this.sprites.getPartRect(0, 0, 0);
               box[0] += this.pos[3];
               box[1] += this.pos[4];
               box[2] += this.pos[3];
               box[3] += this.pos[4];
               Enemy blocker = GameMain.findEnemyAt(box, this);
               // evalMove's low byte holds blocking bits. The value-2 bit means passable and is
               // cleared when checkHitBox reports an overlap; bit 16 is added from checkOffscreen.
               int blockFlags = GameMain.evalMove(box, this, dir, this.getSubState());
               if(GameMain.checkHitBox(box, this)) {
                  blockFlags &= ~2;
               } else {
                  this.state[14] = 0;
               }

               if(1 == TileView.mode) {
                  blockFlags |= GameMain.checkOffscreen(box);
               }

               // When the actor with state[2] = 1 pushes in console state 3, a blocker that has a
               // trigger id is put into reaction 26, facing opposite this actor's direction.
               if(this.state[2] == 1 && GameMain.consoleState == 3 && blocker != null && blocker.state[8] > 0) {
                  blocker.setState(26, opposite(this.state[9]), false, false, false);
                  this.state[14] = 0;
               }

               int flags;
               if(((flags = blockFlags | GameMain.checkOffscreen(box)) & 16) != 0) {
                  this.state[14] = 0;
               }

               // The push lands only if nothing blocks and the low byte is clear, or if the
               // passable bit 2 is set.
               if(blocker == null && (flags & 255) <= 0 || (flags & 2) != 0) {
                  this.pos[0] = this.pos[3];
                  this.pos[1] = this.pos[4];
                  short[] tile = ResourceManager.computeTileCoords(this.pos[0], this.pos[1], null, true);
                  this.state[0] = tile[0];
                  this.state[1] = tile[1];
                  this.updateDirectionState(this.state[0], this.state[1]);
                  GameMain.repaintFlags |= 2;
               }
            }
         }

         this.checkCollisions();
         return;
      case 37:
         if(animEnded) {
            // Kind 5 goes from action 37 to 36; kind 6 hides.
            if(5 == this.state[5]) {
               this.setState(36, this.state[9], false, false, false);
               return;
            }

            if(6 == this.state[5]) {
               this.setState(-1, this.state[9], false, false, false);
               return;
            }
         }
         return;
      case 38:
         if(animEnded) {
            // Fires a shot aimed at the hero's current position, then sets attackDelay to 3.
            this.shootAtTarget(14, 0, 0, GameMain.hero.pos, 0);
            this.setState(0, this.state[9], false, false, false);
            this.attackDelay = 3;
            return;
         }
         return;
      case 39:
         // Rise phase: the actor climbs 12, 11, … 0 pixels over 13 ticks (78 in total) while
         // closing 10 pixels per tick in x toward where the hero stood when the jump began. The
         // fall phase drops 20 pixels per tick and lands once the actor is below that y.
         if(this.jumpPhase == 0) {
            if(this.firstJump) {
               this.firstJump = false;
               // firstJump guards the capture so the origin is taken once per jump. It stays false
               // until landing, which also keeps update from reporting animEnded for kind 4
               // mid-jump.
               this.jumpOrigin = new int[2];
               this.jumpOrigin[0] = GameMain.hero.pos[0];
               this.jumpOrigin[1] = GameMain.hero.pos[1];
            }

            this.pos[1] -= 12 - this.jumpTicks;
            ++this.jumpTicks;
            if(this.pos[0] > this.jumpOrigin[0] + 10) {
               this.pos[0] -= 10;
            } else if(this.pos[0] < this.jumpOrigin[0] - 10) {
               this.pos[0] += 10;
            }

            if(this.jumpTicks > 12) {
               this.jumpPhase = 1;
               this.jumpTicks = 0;
            }
         }

         if(1 == this.jumpPhase) {
            this.pos[1] += 20;
            this.checkCollisions();
            if(this.pos[1] > this.jumpOrigin[1]) {
               this.jumpPhase = 0;
               this.setState(0, this.state[9], false, false, false);
               this.firstJump = true;
               this.jumpOrigin = null;
               this.attackDelay = 3;
               return;
            }
         }
         return;
      case 40:
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
            return;
         }
         return;
      case 41:
         // Kinds other than 33 and 34 move from action 41 to 43 when it ends, and on map 3 this
         // counts as a defeat. Kinds 33 and 34 hide instead.
         if(34 != this.state[5] && 33 != this.state[5]) {
            if(animEnded) {
               this.setState(43, 0, false, false, false);
               if(ResourceManager.mapId == 3) {
                  this.onDefeated();
                  return;
               }
            }
            return;
         }

         if(animEnded) {
            this.setState(-1, 0, false, false, false);
            return;
         }
         return;
      case 42:
         // Action 42 drops the actor to layer 0 and restarts every squad member in action 40,
         // facing its groupDirection.
         if(animEnded) {
            this.setLayer(0);
            this.setState(0, 0, false, false, false);

            for(int i = 0; i < squad.size(); ++i) {
               Enemy member;
               (member = (Enemy)squad.elementAt(i)).setState(40, member.groupDirection, false, false, false);
            }
            return;
         }
         return;
      case 43:
         // Kind 40 waits 300 ticks in action 43 before action 42 and can still die meanwhile. Kind
         // 32 leaves action 43 once two squad defeats are counted.
         if(40 == this.state[5]) {
            if(++this.waitTicks > 300) {
               this.waitTicks = 0;
               this.setState(42, 0, false, false, false);
            }

            this.checkDeath();
            return;
         }

         if(32 == this.state[5] && defeatedCount >= 2) {
            defeatedCount = 0;
            this.setState(0, 0, false, false, false);
            return;
         }
         return;
      case 44:
         burstReady = false;
         if(animEnded) {
            if(burstShotsLeft < 5) {
               // The shot uses a random frame from randomUpTo(2) and is drawn one layer above the
               // actor.
               int frame = GameUtil.randomUpTo(2);
               ActorSprite shot;
               if((shot = GameMain.spawnActor(1, this.pos[0], this.pos[1], 18, this)) != null) {
                  shot.setFrame(4, frame, 4, this.getLayer() + 1);
               }
            }

            if(--burstShotsLeft > 0) {
               this.setState(44, this.state[9], false, false, false);
               return;
            }

            burstShotsLeft = 5;
            this.setState(0, this.state[9], false, false, false);
            burstReady = true;
            return;
         }
         return;
      case 45:
         burstReady = false;
         if(animEnded) {
            if(burstShotsLeft < 5) {
               this.shootAtTarget(17, 0, 0, GameMain.hero.pos, 0);
            }

            if(--burstShotsLeft > 0) {
               this.setState(45, this.state[9], false, false, false);
               return;
            }

            burstShotsLeft = 5;
            this.setState(0, this.state[9], false, false, false);
            burstReady = true;
            return;
         }
         return;
      case 49:
      case 50:
      case 51:
      case 52:
         // When a lever animation ends the puzzle is checked. A lever counts as matched when kind
         // 50 is in action 49, 51 in 50, 52 in 51 or 53 in 52. With flag 5 checked, four matches
         // raise flag 5; on map 42 two matches raise flag 33, and on map 44 three raise flag 35.
         if(animEnded) {
            if(GameMain.checkFlag(5)) {
               int matched = 0;

               for(int i = 0; i < levers.size(); ++i) {
                  Enemy lever = (Enemy)levers.elementAt(i);
                  if(50 == lever.state[5] && 49 == lever.state[10]) {
                     ++matched;
                  } else if(51 == lever.state[5] && 50 == lever.state[10]) {
                     ++matched;
                  } else if(52 == lever.state[5] && 51 == lever.state[10]) {
                     ++matched;
                  } else if(53 == lever.state[5] && 52 == lever.state[10]) {
                     ++matched;
                  }
               }

               if(matched >= 4) {
                  GameMain.raiseFlag(5);
               }
            }

            if(42 == ResourceManager.mapId || 44 == ResourceManager.mapId) {
               int matched = 0;

               for(int i = 0; i < levers.size(); ++i) {
                  Enemy lever = (Enemy)levers.elementAt(i);
                  if(50 == lever.state[5] && 49 == lever.state[10]) {
                     ++matched;
                  } else if(51 == lever.state[5] && 50 == lever.state[10]) {
                     ++matched;
                  } else if(52 == lever.state[5] && 51 == lever.state[10]) {
                     ++matched;
                  } else if(53 == lever.state[5] && 52 == lever.state[10]) {
                     ++matched;
                  }
               }

               if(42 == ResourceManager.mapId) {
                  if(matched >= 2) {
                     GameMain.raiseFlag(33);
                     return;
                  }
                  return;
               }

               if(matched >= 3) {
                  GameMain.raiseFlag(35);
               }
               return;
            }
            return;
         }
         return;
      case 53:
         if(animEnded) {
            // Uses the code setAnimation saved in state[15] to step the lever to its next
            // position; 52 wraps to 49.
            switch(this.state[15]) {
            case 49:
               this.setState(50, this.state[9], false, false, false);
               return;
            case 50:
               this.setState(51, this.state[9], false, false, false);
               return;
            case 51:
               this.setState(52, this.state[9], false, false, false);
               return;
            case 52:
               this.setState(49, this.state[9], false, false, false);
               break;
            default:
               break;
            }
            return;
         }
         return;
      case 54:
         // Fires at the start of frame 3, when the tick counter is 0.
         if(this.state[6] == 3 && this.state[4] == 0) {
            this.shootAtTarget(19, 0, 0, GameMain.hero.pos, 0);
         }

         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
            this.attackDelay = 3;
            return;
         }
         return;
      case 55:
         // Action 55 waits until the hero is within 100 pixels on both axes, then starts action
         // 40.
         if(Math.abs(this.pos[0] - GameMain.hero.pos[0]) < 100 && Math.abs(this.pos[1] - GameMain.hero.pos[1]) < 100) {
            this.setState(40, this.state[9], false, false, false);
            return;
         }
         return;
      case 60:
         if(animEnded) {
            ActorSprite shot;
            // spawnActor may return null, so the shot is configured only when one was created.
            if((shot = GameMain.spawnActor(1, this.pos[0], this.pos[1], 17, this)) != null) {
               shot.reset();
               shot.setFrame(6, 0, 4, this.getLayer() + 1);
            }

            this.setState(0, this.state[9], false, false, false);
            return;
         }
         return;
      case 62:
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
         }

         this.checkCollisions();
         return;
      case 63:
         if(animEnded) {
            this.setState(-1, this.state[9], false, false, false);
         }

         this.checkCollisions();
         return;
      case 64:
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
         }

         // Action 64 lunges 10 pixels per tick during frames 4 to 10.
         if(this.state[6] > 3 && this.state[6] < 11) {
            this.moveTowards(10, this.state[9]);
         }

         this.checkCollisions();
         return;
      case 65:
         // The animation loops until recoilTicks passes 40, then resetAttack ends it.
         ++this.recoilTicks;
         if(animEnded) {
            if(this.recoilTicks > 40) {
               this.resetAttack(animEnded);
               return;
            }

            this.setState(65, this.state[9], false, false, false);
            return;
         }
         return;
      case 66:
         this.moveTowards(this.moveSpeed / 2, this.state[9]);
         return;
      case 67:
         // At frame 7 the chain sets its per-link step to a tenth of the distance to the hero,
         // adding 20 on the cross axis before dividing, and records which side the hero is on.
         // Example: facing 0 with the hero 100 away in x and 30 in y gives steps of 10 and 5.
         if(7 == this.state[6]) {
            this.chainPhase = 1;
            this.distance[0] = Math.abs(this.pos[0] - GameMain.hero.pos[0]);
            this.distance[1] = Math.abs(this.pos[1] - GameMain.hero.pos[1]);
            this.chainHit = false;
            switch(this.state[9]) {
            case 0:
            case 2:
               if(this.pos[0] > GameMain.hero.pos[0]) {
                  this.chainLeft = true;
               } else {
                  this.chainLeft = false;
               }

               this.distance[1] += 20;
               break;
            case 1:
            case 3:
               if(this.pos[1] > GameMain.hero.pos[1]) {
                  this.chainUp = true;
               } else {
                  this.chainUp = false;
               }

               this.distance[0] += 20;
               break;
            default:
               break;
            }

            this.distance[0] /= 10;
            this.distance[1] /= 10;
         }

         // Frames past 8 are clamped so the pose holds while draw extends and retracts the chain;
         // the action ends only after draw sets chainPhase to 3.
         if(this.state[6] > 8) {
            this.state[6] = 8;
            if(3 == this.chainPhase) {
               this.chainPhase = 0;
               this.setState(0, this.state[9], false, false, false);
               this.attackDelay = 3;
               return;
            }
         }
         return;
      case 68:
         if(animEnded) {
            this.shootAtTarget(14, 0, 0, GameMain.hero.pos, 0);
            this.setState(0, this.state[9], false, false, false);
            this.attackDelay = 3;
            return;
         }
         return;
      case 69:
         // When the cast ends, the beam burst is placed at the hero's current pixel position, and
         // draw does the rest.
         if(animEnded && this.beamPhase == 0) {
            this.beamPhase = 1;
            this.effectStep = 0;
            this.distance[0] = GameMain.hero.pos[0];
            this.distance[1] = GameMain.hero.pos[1];
            return;
         }
         return;
      case 70:
         // Frame 4 starts the directional beam, and the frame is held at 10 until draw ends it.
         if(4 == this.state[6]) {
            this.beamPhase = 2;
            this.effectStep = 0;
         }

         if(this.state[6] > 10) {
            this.state[6] = 10;
            return;
         }
         return;
      case 71:
         // Same chain setup as action 67, but started at frame 1 and held at frame 7.
         if(1 == this.state[6]) {
            this.chainPhase = 1;
            this.distance[0] = Math.abs(this.pos[0] - GameMain.hero.pos[0]);
            this.distance[1] = Math.abs(this.pos[1] - GameMain.hero.pos[1]);
            switch(this.state[9]) {
            case 0:
            case 2:
               if(this.pos[0] > GameMain.hero.pos[0]) {
                  this.chainLeft = true;
               } else {
                  this.chainLeft = false;
               }

               this.distance[1] += 20;
               break;
            case 1:
            case 3:
               if(this.pos[1] > GameMain.hero.pos[1]) {
                  this.chainUp = true;
               } else {
                  this.chainUp = false;
               }

               this.distance[0] += 20;
               break;
            default:
               break;
            }

            this.distance[0] /= 10;
            this.distance[1] /= 10;
         }

         if(this.state[6] > 7) {
            this.state[6] = 7;
            if(3 == this.chainPhase) {
               this.chainPhase = 0;
               this.setState(0, this.state[9], false, false, false);
               this.attackDelay = 3;
               return;
            }
         }
         return;
      case 72:
         if(animEnded) {
            // Teleport: the actor lands 30 pixels from the hero for follow-up 73 and 50 otherwise,
            // on a random side, facing 1, 3, 0 or 2 for the smaller-x, larger-x, smaller-y and
            // larger-y positions, then starts teleportAttack.
            int offset = 50;
            switch(this.teleportAttack) {
            case 73:
               offset = 30;
               break;
            case 74:
               offset = 50;
               break;
            default:
               break;
            }

            switch(GameUtil.randomUpTo(3)) {
            case 0:
               this.pos[0] = (short)(GameMain.hero.pos[0] - offset);
               this.pos[1] = GameMain.hero.pos[1];
               this.state[9] = 1;
               break;
            case 1:
               this.pos[0] = (short)(GameMain.hero.pos[0] + offset);
               this.pos[1] = GameMain.hero.pos[1];
               this.state[9] = 3;
               break;
            case 2:
               this.pos[0] = GameMain.hero.pos[0];
               this.pos[1] = (short)(GameMain.hero.pos[1] - offset);
               this.state[9] = 0;
               break;
            case 3:
               this.pos[0] = GameMain.hero.pos[0];
               this.pos[1] = (short)(GameMain.hero.pos[1] + offset);
               this.state[9] = 2;
               break;
            default:
               break;
            }

            this.setState(this.teleportAttack, this.state[9], false, false, false);
            return;
         }
         return;
      case 73:
      case 74:
      case 75:
         if(animEnded) {
            this.setState(0, this.state[9], false, false, false);
         }
         break;
      case 77:
         // Kind 43's final action moves to action 57 and runs the defeat bookkeeping.
         if(animEnded) {
            this.setState(57, this.state[9], false, false, false);
            this.resetTimers();
            this.onDefeated();
            this.halfHealthEventPending = true;
            this.lowHealthEventPending = true;
            return;
         }
         return;
      default:
         return;
      }

      // Shared collision test for the actions that break out of the switch.
      this.checkCollisions();
   }

   /**
    * True for kinds 3–9, 30, 35–38, 40–43, 50–53 and 60. It gates revival in update, and
    * checkCollisions skips pairs where both actors are such kinds, except on map 46.
    */
   private boolean isMonsterKind() {
      return 3 != this.state[5] && 8 != this.state[5] && 30 != this.state[5] && 4 != this.state[5] && 35 != this.state[5] && 9 != this.state[5] && 5 != this.state[5] && 6 != this.state[5] && 7 != this.state[5] && 40 != this.state[5] && 41 != this.state[5] && 42 != this.state[5] && 50 != this.state[5] && 51 != this.state[5] && 52 != this.state[5] && 53 != this.state[5] && 43 != this.state[5] && 36 != this.state[5] && 37 != this.state[5] && 38 != this.state[5] && 60 != this.state[5] ? false : true;
   }

   /**
    * Ends an attack or reaction only when its animation has ended: recoil is cleared, the actor
    * returns to action 0 in the same direction, and it can act again.
    */
   protected final void resetAttack(boolean animEnded) {
      if(animEnded) {
         this.recoilTicks = 0;
         this.setState(0, this.state[9], false, false, false);
         this.canAct = true;
         this.hitReacting = false;
      }

   }

   /**
    * Returns true when the actor must not be hit; every caller here skips the target when it is
    * true. It is true for negative health; for actions 18, 24, 25, 29, 30, 39, 48, 57, 62, 63, 67,
    * 68, 72–75 and 77; for kinds 7, 31, 44, 59, 61 and 62; for kind 40 in actions 0, 40–42, 44 and
    * 45; for kinds 41 and 42 in actions 31, 40, 41 and 43; and for kind 32 in action 43.
    */
   protected final boolean canBeHit() {
      if(this.health < 0) {
         return true;
      } else if(29 != this.state[10] && 30 != this.state[10] && 39 != this.state[10] && 18 != this.state[10] && 48 != this.state[10] && 24 != this.state[10] && 57 != this.state[10] && 25 != this.state[10] && 63 != this.state[10] && 67 != this.state[10] && 62 != this.state[10] && 68 != this.state[10] && 72 != this.state[10] && 73 != this.state[10] && 74 != this.state[10] && 75 != this.state[10] && 77 != this.state[10]) {
         if(7 != this.state[5] && 59 != this.state[5] && 61 != this.state[5] && 31 != this.state[5] && 62 != this.state[5] && 44 != this.state[5]) {
            if(40 == this.state[5] && (this.state[10] == 0 || 40 == this.state[10] || 41 == this.state[10] || 42 == this.state[10] || 44 == this.state[10] || 45 == this.state[10])) {
               return true;
            }

            if(41 != this.state[5] && 42 != this.state[5] || 31 != this.state[10] && 43 != this.state[10] && 40 != this.state[10] && 41 != this.state[10]) {
               return 32 == this.state[5] && 43 == this.state[10];
            }

            return true;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * True for kinds 5, 6, 7, 30–34, 37, 39, 40–43, 50–53 and 62. For these kinds moveTowards,
    * snapToTile and both stepTowards methods do nothing, and the action-34 push is skipped.
    */
   private boolean isBlockingState() {
      return 6 != this.state[5] && 5 != this.state[5] && 30 != this.state[5] && 7 != this.state[5] && 40 != this.state[5] && 41 != this.state[5] && 42 != this.state[5] && 50 != this.state[5] && 51 != this.state[5] && 52 != this.state[5] && 53 != this.state[5] && 43 != this.state[5] && 31 != this.state[5] && 34 != this.state[5] && 32 != this.state[5] && 33 != this.state[5] && 62 != this.state[5] && 37 != this.state[5] && 39 != this.state[5] ? false : true;
   }

   /**
    * True only for kinds 3 and 8.
    */
   protected final boolean isStunnable() {
      return 8 != this.state[5] && 3 != this.state[5] ? false : true;
   }

   /**
    * When flag 4 is raised it flashes the view, with a colour that depends on soundEnabled, and
    * reports true. Otherwise it is true only for kinds 3, 8, 9, 35 and 36 that are not
    * invulnerable.
    */
   protected final boolean updateStatusIcon() {
      if(GameMain.checkFlag(4)) {
         if(GameMain.soundEnabled) {
            TileView.flash((byte)10, 16711680);
         } else {
            TileView.flash((byte)10, 16777215);
         }

         return true;
      }

      if(3 != this.state[5] && 9 != this.state[5] && 35 != this.state[5] && 8 != this.state[5] && 36 != this.state[5] || this.invulnerable) {
         return false;
      }

      return true;
   }

   /**
    * True for kind 32, in end mode, during actions 40 and 63, and for kinds 4, 40 and 59.
    */
   protected final boolean canBlock() {
      if(32 == this.state[5]) {
         return true;
      } else if(GameMain.isEndMode()) {
         return true;
      } else if(40 != this.state[10] && 63 != this.state[10]) {
         return 4 != this.state[5] && 59 != this.state[5] && 40 != this.state[5] ? false : true;
      } else {
         return true;
      }
   }

   /**
    * Tests this actor's attack rectangles for the current frame against other actors and applies
    * hits. It runs only on tick 0 of a frame, so each frame is tested once however long it lasts.
    * Each rectangle of the part selected by bits 22–31 of the frame's cell is moved to world
    * space. On map 46 every actor in GameMain.actors is tested, elsewhere only visibleActors,
    * skipping itself, targets excluded by canBeHit, and, except on map 46, pairs of isMonsterKind
    * kinds.
    */
   protected final void checkCollisions() {
      if(this.state[4] == 0 && -1 != this.state[7]) {
         int part = this.sprites.cells[this.state[7]][this.state[6]] >> 22 & 1023;
         int rectCount = this.sprites.partRects[part] == null ? 0 : this.sprites.partRects[part].length;

         for(int r = 0; r < rectCount; ++r) {
            short[] rect;
            if((rect = this.sprites.getPartRect(this.state[7], this.state[6], r)) != null) {
               rect[0] = (short)(this.pos[0] + rect[0]);
               rect[1] = (short)(this.pos[1] + rect[1]);
               rect[2] = (short)(this.pos[0] + rect[2]);
               rect[3] = (short)(this.pos[1] + rect[3]);
               boolean hit = false;
               if(46 == ResourceManager.mapId) {
                  for(int i = 0; i < GameMain.actors.size(); ++i) {
                     Enemy other;
                     if((other = (Enemy)GameMain.actors.elementAt(i)) != this && (!this.isMonsterKind() || !other.isMonsterKind() || 46 == ResourceManager.mapId) && !other.canBeHit()) {
                        // collidesWith needs the layers to be within one of each other; a kind-4
                        // target is tested on its own layer instead.
                        byte layer = this.getLayer();
                        if(4 == other.state[5]) {
                           layer = other.getLayer();
                        }

                        if(other.collidesWith(rect, layer)) {
                           this.state[14] = 0;
                           other.state[14] = 0;
                           if(1 == other.state[5]) {
                              this.resetReaction();
                           }

                           // Kinds 5, 43 and 6 react instead of taking damage. Kinds 5 and 43
                           // count hits in state[17] and act on every fourth hit: kind 5 goes from
                           // 35 to 37 or from 36 to 4, and kind 43 goes to 77 after its usual
                           // reaction 26. Kind 6 goes straight to action 4.
                           if(5 == other.state[5]) {
                              other.spawnSplash(11, 0, 20, 0);
                              if(other.state[17]++ > 2) {
                                 other.state[17] = 0;
                                 if(35 == other.state[10]) {
                                    other.setState(37, this.state[9], false, false, false);
                                 } else if(36 == other.state[10]) {
                                    other.setState(4, this.state[9], false, false, false);
                                 }
                              }
                           } else if(5 == other.state[5]) {
                              other.spawnSplash(11, 0, 20, 0);
                              if(other.state[17]++ > 2) {
                                 other.state[17] = 0;
                                 if(35 == other.state[10]) {
                                    other.setState(37, this.state[9], false, false, false);
                                 } else if(36 == other.state[10]) {
                                    other.setState(4, this.state[9], false, false, false);
                                 }
                              }
                           } else if(43 == other.state[5]) {
                              other.spawnSplash(12, 0, 20, 0);
                              other.setState(26, this.state[9], false, false, false);
                              if(other.state[17]++ > 2) {
                                 other.state[17] = 0;
                                 other.setState(77, this.state[9], false, false, false);
                              }
                           } else if(6 == other.state[5]) {
                              if(GameMain.isEndMode()) {
                                 if(GameMain.soundEnabled) {
                                    TileView.flash((byte)10, 16711680);
                                 } else {
                                    TileView.flash((byte)10, 16777215);
                                 }

                                 other.setState(4, this.state[9], false, false, false);
                              } else {
                                 other.spawnSplash(12, 0, 20, 0);
                                 other.setState(4, this.state[9], false, false, false);
                              }
                           } else {
                              // Any other target takes the normal attack through attackEnemy.
                              hit = true;
                              this.attackEnemy(other);
                           }
                        }
                     }
                  }

                  // A hit by kind 1 charges power cells by getModifier of its action divided by
                  // 100 on map 46, and by the undivided value on other maps.
                  if(hit && 1 == this.state[5]) {
                     GameMain.chargePowerCells(this.getModifier(this.state[10]) / 100);
                  }
                  continue;
               }

               for(int i = 0; i < GameMain.visibleActors.size(); ++i) {
                  Enemy other;
                  if((other = (Enemy)GameMain.visibleActors.elementAt(i)) != this && (!this.isMonsterKind() || !other.isMonsterKind() || 46 == ResourceManager.mapId) && !other.canBeHit()) {
                     byte layer = this.getLayer();
                     // Here the target's layer is used when either side is kind 4.
                     if(4 == other.state[5] || this.state[5] == 4) {
                        layer = other.getLayer();
                     }

                     if(other.collidesWith(rect, layer)) {
                        this.state[14] = 0;
                        other.state[14] = 0;
                        if(1 == other.state[5]) {
                           this.resetReaction();
                        }

                        if(5 == other.state[5]) {
                           other.spawnSplash(11, 0, 20, 0);
                           if(other.state[17]++ > 2) {
                              other.state[17] = 0;
                              if(35 == other.state[10]) {
                                 other.setState(37, this.state[9], false, false, false);
                              } else if(36 == other.state[10]) {
                                 other.setState(4, this.state[9], false, false, false);
                              }
                           }
                        } else if(5 == other.state[5]) {
                           other.spawnSplash(11, 0, 20, 0);
                           if(other.state[17]++ > 2) {
                              other.state[17] = 0;
                              if(35 == other.state[10]) {
                                 other.setState(37, this.state[9], false, false, false);
                              } else if(36 == other.state[10]) {
                                 other.setState(4, this.state[9], false, false, false);
                              }
                           }
                        } else if(35 == other.state[5] && other.state[10] == 66) {
                           other.spawnSplash(20, 0, 20, 0);
                        } else if(43 == other.state[5]) {
                           other.spawnSplash(12, 0, 20, 0);
                           other.setState(26, this.state[9], false, false, false);
                           if(other.state[17]++ > 2) {
                              other.state[17] = 0;
                              other.setState(77, this.state[9], false, false, false);
                           }
                        } else if(6 == other.state[5]) {
                           if(GameMain.isEndMode()) {
                              if(GameMain.soundEnabled) {
                                 TileView.flash((byte)10, 16711680);
                              } else {
                                 TileView.flash((byte)10, 16777215);
                              }

                              other.setState(4, this.state[9], false, false, false);
                           } else {
                              other.spawnSplash(12, 0, 20, 0);
                              other.setState(4, this.state[9], false, false, false);
                           }
                        } else {
                           hit = true;
                           this.attackEnemy(other);
                        }
                     }
                  }
               }

               if(hit && 1 == this.state[5]) {
                  GameMain.chargePowerCells(this.getModifier(this.state[10]));
               }
            }
         }
      }
   }

   /**
    * offsetX is scaled by the x component of the facing direction from GameMain.DIRECTIONS, and
    * offsetY raises the effect. Nothing is configured when spawnActor returns null; otherwise the
    * effect is drawn one layer above the actor.
    */
   protected final void spawnSplash(int effectId, int offsetX, int offsetY, int frame) {
      ActorSprite splash;
      if((splash = GameMain.spawnActor(2, this.pos[0] + GameMain.DIRECTIONS[this.state[9]][0] * offsetX, this.pos[1] - offsetY, effectId, null)) != null) {
         splash.setFrame(2, frame, 0, this.getLayer() + 1);
      }

   }

   /**
    * Spawns effect actor 19 at the actor's position, one layer above it.
    */
   protected final void spawnAura(int effectId, int offsetX, int offsetY, int frame, int extra) {
      ActorSprite aura;
      if((aura = GameMain.spawnActor(2, this.pos[0], this.pos[1], 19, this)) != null) {
         aura.setFrame(17, 0, 0, this.getLayer() + 1);
      }

   }

   /**
    * Floating number showing value, offset horizontally by offsetX and raised by offsetY.
    */
   protected final void spawnNumber(int value, int offsetX, int offsetY) {
      ActorSprite number;
      if((number = GameMain.spawnActor(3, this.pos[0] + offsetX, this.pos[1] - offsetY, 1, null)) != null) {
         number.setValue(value);
         number.setFrame(5, 0, 0, this.getLayer() + 1);
      }

   }

   /**
    * Shows label frame value 20 pixels left of and 70 above the actor; applyDamage uses frame 3
    * when a hit is avoided.
    */
   protected final void showHitLabel(int value, int offsetX, int offsetY) {
      ActorSprite block;
      if((block = GameMain.spawnActor(5, this.pos[0] - 20, this.pos[1] - 70, 1, null)) != null) {
         block.tick = 0;
         block.iconFrame = value;
         block.setFrame(15, value, 0, this.getLayer() + 1);
      }

   }

   /**
    * Damage number drawn 10 pixels left of and 30 above the actor.
    */
   protected final void spawnHitEffect(int value, int offsetX, int offsetY) {
      ActorSprite effect;
      if((effect = GameMain.spawnActor(4, this.pos[0] - 10, this.pos[1] - 30, 1, null)) != null) {
         effect.setValue(value);
         effect.setFrame(14, 0, 0, this.getLayer() + 1);
      }

   }

   /**
    * Aims with fixed-point atan2 from the spawned shot's position to the target, adds angleOffset
    * in degrees converted to fixed-point radians, and launches the shot at speed 10.
    */
   private void shootAtTarget(int actorId, int offsetX, int offsetY, short[] target, int angleOffset) {
      ActorSprite shot;
      if((shot = GameMain.spawnActor(1, this.pos[0], this.pos[1], actorId, this)) != null) {
         int angle = FixedTrig.atan2(FixedTrig.toFixed(target[1] - shot.pos[1]), FixedTrig.toFixed(target[0] - shot.pos[0]));
         shot.startMove(10, angle + FixedTrig.toRadians(FixedTrig.toFixed(angleOffset)));
         shot.setFrame(3, 0, 4, this.getLayer() + 1);
      }

   }

   /**
    * Tries to move step pixels in dir. It builds the footprint from part rectangle 0 of frame 0 at
    * the candidate position and asks GameMain for a blocking actor and tile flags. For the
    * state[2] = 1 actor (or kind 9 on map 46) in console state 3, or view mode 4 with console
    * state 5, touched triggers queue events that can cancel the move. The move applies when
    * nothing blocks, the passable bit is set, or the blocker is in a knockback action.
    */
   protected final void moveTowards(int step, int dir) {
      if(this.isBlockingState()) {
         return;
      }

      if(this.state[7] != -1) {
         short[] next = GameMain.findStep(this.pos[0], this.pos[1], step, dir);
         this.pos[3] = next[0];
         this.pos[4] = next[1];
         short[] box = this.sprites.getPartRect(0, 0, 0);
         box[0] += this.pos[3];
         box[1] += this.pos[4];
         box[2] += this.pos[3];
         box[3] += this.pos[4];
         Enemy blocker = GameMain.findEnemyAt(box, this);
         int flags;
         // evalMove packs the tile's trigger id in bits 8 and up and the blocking bits in the low
         // byte.
         byte tileTrigger = (byte)((flags = GameMain.evalMove(box, this, dir, this.getSubState())) >> 8);
         if(GameMain.checkHitBox(box, this)) {
            flags &= ~2;
         }

         // In view mode 1, a footprint flagged 16 by checkOffscreen cancels the move entirely.
         if(1 == TileView.mode && ((flags |= GameMain.checkOffscreen(box)) & 16) != 0) {
            return;
         }

         boolean pushThrough = false;
         GameMain.touchedTrigger = false;
         // Blockers in action 34 or 28 do not stop the mover.
         if(blocker != null && (blocker.state[10] == 34 || blocker.state[10] == 28)) {
            pushThrough = true;
         }

         if((this.state[2] == 1 || 9 == this.state[5] && ResourceManager.mapId == 46) && (GameMain.consoleState == 3 || TileView.mode == 4 && GameMain.consoleState == 5)) {
            if(blocker != null && blocker.state[8] > 0) {
               GameMain.touchedTriggerId = (byte)blocker.state[8];
               GameMain.touchedTrigger = true;
               GameMain.queueEvent((byte)2, (byte)blocker.state[8], (byte)4, blocker);
               // If the touched actor completes an active type-4 mission, the mover stops in
               // action 0 without moving.
               if(GameMain.hasActiveMission(4) && GameMain.completeMissions(blocker.state[8])) {
                  this.setState(0, this.state[9], false, false, false);
                  return;
               }
            }

            if(tileTrigger > 0) {
               // Tile trigger mask bits: bit 4 queues event 4 and stops the mover if the event was
               // queued; otherwise bit 5 queues event 5. Bit 7 also records the trigger as
               // touched.
               if((ResourceManager.triggerMasks[tileTrigger] >> 4 & 1) == 1) {
                  if(GameMain.queueEvent((byte)2, tileTrigger, (byte)4, null)) {
                     this.setState(0, this.state[9], false, false, false);
                  }
               } else if((ResourceManager.triggerMasks[tileTrigger] >> 5 & 1) == 1) {
                  GameMain.queueEvent((byte)2, tileTrigger, (byte)5, null);
               }

               if((ResourceManager.triggerMasks[tileTrigger] >> 7 & 1) == 1) {
                  GameMain.touchedTriggerId = tileTrigger;
                  GameMain.touchedTrigger = true;
               }
            }

            // Queued events are processed before the move is applied.
            GameMain.processEvents();
         }

         if(blocker == null && (flags & 255) <= 0 || (flags & 2) != 0 || pushThrough) {
            this.pos[0] = this.pos[3];
            this.pos[1] = this.pos[4];
            short[] tile = ResourceManager.computeTileCoords(this.pos[0], this.pos[1], null, true);
            this.state[0] = tile[0];
            this.state[1] = tile[1];
            this.updateDirectionState(this.state[0], this.state[1]);
            GameMain.repaintFlags |= 2;
            if(this.state[5] == 1) {
               // Kind 1 collects each drop within 7 pixels of the drop's centre. Category 0 adds
               // gold and a float text with the amount; other categories go through addItem and
               // stay on the map if it returns false. i steps back after a removal so the next
               // drop is not skipped.
               for(int i = 0; i < GameMain.cursorItems.size(); ++i) {
                  short[] item = (short[])GameMain.cursorItems.elementAt(i);
                  if(this.collidesWith(new short[]{(short)(item[2] - 7), (short)(item[3] - 7), (short)(item[2] + 7), (short)(item[3] + 7)}, this.getLayer())) {
                     if(item[0] == 0) {
                        GameMain.hero.gold += item[1];
                        GameMain.hero.addFloatText(new StringBuffer("获得 ").append(item[1]).append("金币").toString(), 3997440, 7, 4);
                        GameMain.cursorItems.removeElementAt(i);
                        --i;
                     } else if(GameMain.hero.addItem(item[1], (byte)item[4], true, null)) {
                        GameMain.cursorItems.removeElementAt(i);
                        --i;
                     }
                  }
               }
               return;
            }
         }
      }
   }

   /**
    * Moves exactly 16 pixels in dir without any collision test, then updates the tile, the layer
    * state and the repaint flag.
    */
   protected final void snapToTile(int step, int dir) {
      if(this.isBlockingState()) {
         return;
      }

      if(this.state[10] != -1) {
         short[] next = GameMain.findStep(this.pos[0], this.pos[1], 16, dir);
         short nextX = next[0];
         short nextY = next[1];
         short[] partRect = this.sprites.getPartRect(0, 0, 0);
         short[] box = new short[]{(short)(nextX + partRect[0]), (short)(nextY + partRect[1]), (short)(nextX + partRect[2]), (short)(nextY + partRect[3])};
         this.pos[0] = nextX;
         this.pos[1] = nextY;
         short[] tile = ResourceManager.computeTileCoords(this.pos[0], this.pos[1], null, true);
         this.state[0] = tile[0];
         this.state[1] = tile[1];
         this.updateDirectionState(this.state[0], this.state[1]);
         GameMain.repaintFlags |= 2;
      }
   }

   /**
    * Maps 0 to 2, 2 to 0 and 1 to 3, 3 to 1; -1 also maps to 3, and any other value maps to -1.
    */
   protected static int opposite(int dir) {
      switch(dir) {
      case -1:
      case 1:
         return 3;
      case 0:
         return 2;
      case 2:
         return 0;
      case 3:
         return 1;
      default:
         return -1;
      }
   }

   /**
    * True while the action is 26–30, 33, 34 or 65.
    */
   public final boolean isRangedType() {
      return 26 != this.state[10] && 27 != this.state[10] && 28 != this.state[10] && 29 != this.state[10] && 30 != this.state[10] && 33 != this.state[10] && 34 != this.state[10] && 65 != this.state[10] ? false : true;
   }

   /**
    * Splits the walk step from cellCount between the axes in proportion to |dx| and |dy|, and
    * moves against the sign of each. Example: step 8, dx 30, dy 10 gives 6 pixels in x and 2 in y,
    * both negative. With dx and dy both 0 the full step goes to both axes in the positive
    * direction.
    */
   protected final void knockBack(int dx, int dy) {
      int step = this.sprites.cellCount >> 11 & 31;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int stepX = step;
      int stepY = step;
      if(absX != 0 || absY != 0) {
         stepX = step * absX / (absX + absY);
         stepY = step - stepX;
      }

      this.pos[0] += (short)((dx > 0 ? -1 : 1) * stepX);
      this.pos[1] += (short)((dy > 0 ? -1 : 1) * stepY);
   }

   /**
    * Moves one axis at a time: along x until within moveSpeed of targetX, then along y, returning
    * true each time an axis snaps to the target. When neither helper starts a walk because the
    * coordinate already equals the target, the coordinate is snapped and the axis switches. The
    * walking itself is done by the walk action the helpers set.
    */
   protected final boolean stepTowards(short targetX, short targetY) {
      if(this.isBlockingState()) {
         return true;
      } else {
         short speed = this.moveSpeed;
         if(!this.movingVertically) {
            if(!this.tryMoveRight(targetX) && !this.tryMoveLeft(targetX)) {
               this.pos[0] = targetX;
               this.movingVertically = true;
            }

            if(Math.abs(this.pos[0] - targetX) <= speed) {
               this.pos[0] = targetX;
               this.movingVertically = true;
               return true;
            }
         } else {
            if(!this.tryMoveDown(targetY) && !this.tryMoveUp(targetY)) {
               this.pos[1] = targetY;
               this.movingVertically = false;
            }

            if(Math.abs(this.pos[1] - targetY) <= speed) {
               this.pos[1] = targetY;
               this.movingVertically = false;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Like stepTowards, but recovers from being stuck. If the position has not changed since the
    * last call and the axis was not just switched, it swaps axes, and when already within
    * moveSpeed of the target on either axis it enters detour mode. On that call the first
    * direction tried, chosen by a random coin, is taken whichever side the target is on.
    */
   protected final boolean stepTowardsAvoid(short targetX, short targetY) {
      if(this.isBlockingState()) {
         return true;
      }

      short speed = this.moveSpeed;
      if(this.detouring) {
         this.lastX = this.pos[0];
         this.lastY = this.pos[1];
         // In detour mode each call first checks whether the current walk has brought the actor
         // within moveSpeed of the target on an axis, snapping and leaving detour mode if so.
         // nearTarget holds off that check for the first call. Otherwise the call returns false
         // and the walk already set continues, with an axis switch after more than 10 such calls.
         if(Math.abs(this.pos[0] - targetX) <= speed && !this.nearTarget) {
            this.pos[0] = targetX;
            this.movingVertically = true;
            this.blockedTicks = 0;
            this.detouring = false;
            this.axisChanged = true;
         } else if(Math.abs(this.pos[1] - targetY) <= speed && !this.nearTarget) {
            this.pos[1] = targetY;
            this.movingVertically = false;
            this.blockedTicks = 0;
            this.detouring = false;
            this.axisChanged = true;
         } else {
            ++this.blockedTicks;
            this.nearTarget = false;
            if(this.blockedTicks <= 10) {
               return false;
            }

            this.blockedTicks = 0;
            this.detouring = false;
            this.movingVertically = !this.movingVertically;
            this.axisChanged = true;
         }
      } else {
         // no progress since the last step: switch axis
         if(this.lastX == this.pos[0] && this.lastY == this.pos[1] && !this.axisChanged) {
            this.movingVertically = !this.movingVertically;
            this.lastVertical = this.movingVertically;
            if(Math.abs(this.pos[1] - targetY) <= speed || Math.abs(this.pos[0] - targetX) <= speed) {
               this.nearTarget = true;
               this.detouring = true;
            }
         } else {
            this.axisChanged = false;
         }

         this.lastX = this.pos[0];
         this.lastY = this.pos[1];
      }

      if(this.lastVertical != this.movingVertically) {
         this.axisChanged = true;
      }

      this.lastVertical = this.movingVertically;
      int coin = GameUtil.randomUpTo(10);
      if(!this.movingVertically) {
         if(coin < 5) {
            if(!this.tryMoveRight(targetX) && !this.tryMoveLeft(targetX)) {
               this.pos[0] = targetX;
               this.movingVertically = true;
            }
         } else if(!this.tryMoveLeft(targetX) && !this.tryMoveRight(targetX)) {
            this.pos[0] = targetX;
            this.movingVertically = true;
         }

         if(Math.abs(this.pos[0] - targetX) <= speed && !this.detouring) {
            this.pos[0] = targetX;
            this.movingVertically = true;
            this.axisChanged = true;
            return true;
         }
      }

      if(this.movingVertically) {
         if(coin < 5) {
            if(!this.tryMoveDown(targetY) && !this.tryMoveUp(targetY)) {
               this.pos[1] = targetY;
               this.movingVertically = false;
            }
         } else if(!this.tryMoveUp(targetY) && !this.tryMoveDown(targetY)) {
            this.pos[1] = targetY;
            this.movingVertically = false;
         }

         if(Math.abs(this.pos[1] - targetY) <= speed && !this.detouring) {
            this.pos[1] = targetY;
            this.movingVertically = false;
            this.axisChanged = true;
            return true;
         }
      }

      return false;
   }

   /**
    * Starts walk action 1 in direction 3 when pos[0] is greater than targetX, or in any case while
    * detouring, and returns whether it did.
    */
   private boolean tryMoveRight(short targetX) {
      if(this.pos[0] <= targetX && !this.detouring) {
         return false;
      } else {
         this.setState(1, 3, false, false, false);
         return true;
      }
   }

   /**
    * Walk in direction 1 when pos[0] is less than targetX, or while detouring.
    */
   private boolean tryMoveLeft(short targetX) {
      if(this.pos[0] >= targetX && !this.detouring) {
         return false;
      } else {
         this.setState(1, 1, false, false, false);
         return true;
      }
   }

   /**
    * Walk in direction 2 when pos[1] is greater than targetY, or while detouring.
    */
   private boolean tryMoveDown(short targetY) {
      if(this.pos[1] <= targetY && !this.detouring) {
         return false;
      } else {
         this.setState(1, 2, false, false, false);
         return true;
      }
   }

   /**
    * Walk in direction 0 when pos[1] is less than targetY, or while detouring.
    */
   private boolean tryMoveUp(short targetY) {
      if(this.pos[1] >= targetY && !this.detouring) {
         return false;
      } else {
         this.setState(1, 0, false, false, false);
         return true;
      }
   }

   /**
    * Index of the last frame of the current row, or 0 when hidden.
    */
   protected final int frameCount() {
      if(this.state[7] >= 0) {
         return this.sprites.cells[this.state[7]].length - 1;
      } else {
         return 0;
      }
   }

   /**
    * setAnimation runs first because its repeat check compares against the previous action still
    * in state[10]; the new action is then stored as a byte.
    */
   protected final void setState(int anim, int dir, boolean unused1, boolean unused2, boolean force) {
      this.setAnimation(anim, dir, force);
      this.state[10] = (byte)anim;
   }

   /**
    * Preview player that cycles through the animation rows listed in
    * Player2.skillSlotLayouts[set], using this actor's own row only as a visibility check. The
    * frame advances on even frameCounter values, and after a row's last frame the next row starts;
    * an out-of-range set falls back to 0. The position is static, so all previews share it.
    */
   public final void drawAnimation(Graphics g, int x, int y, int set) {
      if(this.state[7] <= -1) {
         return;
      }

      if(set >= Player2.skillSlotLayouts.length) {
         set = 0;
      }

      if(demoAnimIndex >= Player2.skillSlotLayouts[set].length) {
         demoAnimIndex = 0;
      }

      int anim = Player2.skillSlotLayouts[set][demoAnimIndex];
      if(GameMain.frameCounter % 2 == 0) {
         if(++demoFrame > this.sprites.cells[anim].length - 1) {
            demoFrame = 0;
            demoAnimIndex = ++demoAnimIndex % Player2.skillSlotLayouts[set].length;
         }
      }

      this.sprites.paintPart(g, anim, x, y, demoFrame, -1, 0, Camera.screenWidth, Camera.screenHeight);
   }

   /**
    * Draws the actor at its screen position (pixel position plus the view offset in viewState[6]
    * and [7], plus any shake), then the extra, effect and overlay layers, then the kind-specific
    * chain or beam, and finally steps the shake. Hidden actors still draw their particle effects.
    * The chain and beam hits are applied here, so their timing follows draw calls rather than
    * update ticks.
    */
   protected void draw(Graphics g) {
      if(this.state[7] <= -1) {
         this.drawEffects(g);
         return;
      }

      int x = this.pos[0] + ResourceManager.viewState[6] + this.shakeOffsetX;
      int y = this.pos[1] + ResourceManager.viewState[7] + this.shakeOffsetY;
      // The health bar is skipped for kinds 31 and 1 in end mode, and for kind 61 otherwise.
      if(GameMain.isEndMode()) {
         if(31 != this.state[5] && 1 != this.state[5]) {
            this.drawHealthBar(g, x, y);
         }
      } else if(61 != this.state[5]) {
         this.drawHealthBar(g, x, y);
      }

      // Clipped to the viewport before the sprite is painted.
      ResourceManager.setClip(g, ResourceManager.viewport[0], ResourceManager.viewport[1], ResourceManager.viewport[2], ResourceManager.viewport[3]);
      this.sprites.paintPart(g, this.state[7], x, y, this.state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
      this.drawExtra(g);
      this.drawEffects(g);
      this.drawOverlay(g);
      switch(this.state[5]) {
      case 35:
         // Each link i is offset by i times the per-link step on both axes, with signs from the
         // facing direction and the recorded side of the hero.
         if(this.chainPhase != 0 && 3 != this.chainPhase) {
            int linkX = 0;
            int linkY = 0;

            for(int i = 0; i < this.effectStep; ++i) {
               switch(this.state[9]) {
               case 0:
                  linkY = y + this.distance[1] * i;
                  if(this.chainLeft) {
                     linkX = x - this.distance[0] * i;
                     break;
                  }

                  linkX = x + this.distance[0] * i;
                  break;
               case 1:
                  linkX = x + this.distance[0] * i;
                  if(this.chainUp) {
                     linkY = y - this.distance[1] * i;
                     break;
                  }

                  linkY = y + this.distance[1] * i;
                  break;
               case 2:
                  linkY = y - this.distance[1] * i;
                  if(this.chainLeft) {
                     linkX = x - this.distance[0] * i;
                     break;
                  }

                  linkX = x + this.distance[0] * i;
                  break;
               case 3:
                  linkX = x - this.distance[0] * i;
                  if(this.chainUp) {
                     linkY = y - this.distance[1] * i;
                     break;
                  }

                  linkY = y + this.distance[1] * i;
                  break;
               default:
                  break;
               }

               // Links use part 4 of the model in classTable[1][1]; the last link also draws the
               // head, using the facing direction as its part.
               short spriteIndex = ResourceManager.classTable[1][1];
               ResourceManager.models[spriteIndex].paintPart(g, 4, linkX, linkY, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
               if(i == this.effectStep - 1) {
                  ResourceManager.models[spriteIndex].paintPart(g, this.state[9], linkX, linkY, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
                  // the chain head pulls the hero towards it
                  if(2 == this.chainPhase && Math.abs(GameMain.hero.pos[0] - linkX + ResourceManager.viewState[6]) < 20 && Math.abs(GameMain.hero.pos[1] - linkY + ResourceManager.viewState[7]) < 20 && (Math.abs(GameMain.hero.pos[0] - this.pos[0]) >= 40 || Math.abs(GameMain.hero.pos[1] - this.pos[1]) >= 40)) {
                     // The hit applies once per throw, while the pull repeats each draw. The pull
                     // needs the head within 20 pixels of the hero and the hero at least 40 pixels
                     // from the actor on some axis, so it stops short of the actor.
                     if(!this.chainHit && !GameMain.hero.canBeHit()) {
                        this.attackEnemy(GameMain.hero);
                        this.chainHit = true;
                     }

                     GameMain.hero.pos[0] = (short)(linkX - ResourceManager.viewState[6]);
                     GameMain.hero.pos[1] = (short)(linkY - ResourceManager.viewState[7]);
                  }
               }
            }

            // While extending, effectStep grows to 12 before phase 2. While retracting it shrinks
            // until it passes 0; then phase 3 tells action 67 or 71 to finish.
            if(1 == this.chainPhase) {
               if(this.effectStep++ > 10) {
                  this.chainPhase = 2;
               }
            } else if(2 == this.chainPhase && this.effectStep-- <= 0) {
               this.effectStep = 0;
               this.chainPhase = 3;
            }
         }
         break;
      case 36:
         // Burst phase: the effect row 3 plays at the recorded spot, one frame per two draws, and
         // hits the hero if within 20 pixels when step 4 is reached. It ends after the last frame
         // of row 3.
         if(1 == this.beamPhase) {
            int beamX = this.distance[0] + ResourceManager.viewState[6];
            int beamY = this.distance[1] + ResourceManager.viewState[7] + 10;
            this.sprites.paintPart(g, 3, beamX, beamY, this.effectStep, -1, 0, Camera.screenWidth, Camera.screenHeight);
            if(GameMain.frameCounter % 2 == 0) {
               ++this.effectStep;
               if(4 == this.effectStep && Math.abs(GameMain.hero.pos[0] - this.distance[0]) < 20 && Math.abs(GameMain.hero.pos[1] - this.distance[1]) < 20) {
                  this.attackEnemy(GameMain.hero);
               }
            }

            if(this.effectStep >= this.sprites.cells[3].length) {
               this.beamPhase = 0;
               this.effectStep = 0;
               this.setState(0, 0, false, false, false);
            }
            break;
         }

         // Beam phase: three rectangles with widths (or heights) of 0, 2 and 4 pixels run from the
         // actor one screen length in the facing direction. A reaction action (isRangedType)
         // cancels the beam.
         if(2 == this.beamPhase) {
            if(this.isRangedType()) {
               this.beamPhase = 0;
               this.effectStep = 0;
               break;
            }

            int originX = this.pos[0] + ResourceManager.viewState[6];
            int originY = this.pos[1] + ResourceManager.viewState[7];
            int[] rectX = new int[3];
            int[] rectY = new int[3];
            int[] rectW = new int[3];
            int[] rectH = new int[3];
            int[] colors = new int[]{16768477, 16742263, 16711680};
            switch(this.state[9]) {
            case 0:
               for(int i = 0; i < 3; ++i) {
                  rectX[i] = originX - i;
                  rectY[i] = originY;
                  rectW[i] = i * 2;
                  rectH[i] = Camera.screenHeight;
               }
               break;
            case 1:
               for(int i = 0; i < 3; ++i) {
                  rectX[i] = originX;
                  rectY[i] = originY - i;
                  rectW[i] = Camera.screenWidth;
                  rectH[i] = i * 2;
               }
               break;
            case 2:
               for(int i = 0; i < 3; ++i) {
                  rectX[i] = originX - i;
                  rectY[i] = originY - Camera.screenHeight;
                  rectW[i] = i * 2;
                  rectH[i] = Camera.screenHeight;
               }
               break;
            case 3:
               for(int i = 0; i < 3; ++i) {
                  rectX[i] = originX - Camera.screenWidth;
                  rectY[i] = originY - i;
                  rectW[i] = Camera.screenWidth;
                  rectH[i] = i * 2;
               }
               break;
            default:
               break;
            }

            // From step 38 on, all three rectangles take the first one's size, narrowing the beam
            // to a single line before it ends after step 40.
            if(this.effectStep == 38 || this.effectStep == 39) {
               for(int i = 1; i < 3; ++i) {
                  rectX[i] = rectX[i - 1];
                  rectY[i] = rectY[i - 1];
                  rectW[i] = rectW[i - 1];
                  rectH[i] = rectH[i - 1];
               }
            } else if(this.effectStep > 39) {
               for(int i = 1; i < 3; ++i) {
                  rectX[i] = rectX[0];
                  rectY[i] = rectY[0];
                  rectW[i] = rectW[0];
                  rectH[i] = rectH[0];
               }
            }

            for(int i = 0; i < 3; ++i) {
               g.setColor(colors[i]);
               g.drawRect(rectX[i], rectY[i], rectW[i], rectH[i]);
            }

            ++this.effectStep;
            // Every tenth step the third rectangle is tested, in screen space, against a 60 by 60
            // box around the hero that runs from 20 before to 40 after its position.
            if(this.effectStep % 10 == 0 && GameMath.intersects(new short[]{(short)rectX[2], (short)rectY[2], (short)(rectX[2] + rectW[2]), (short)(rectY[2] + rectH[2])}, new short[]{(short)(GameMain.hero.pos[0] + ResourceManager.viewState[6] - 20), (short)(GameMain.hero.pos[1] + ResourceManager.viewState[7] - 20), (short)(GameMain.hero.pos[0] + ResourceManager.viewState[6] + 40), (short)(GameMain.hero.pos[1] + ResourceManager.viewState[7] + 40)}) && !GameMain.hero.canBeHit()) {
               this.attackEnemy(GameMain.hero);
            }

            if(this.effectStep > 40) {
               this.beamPhase = 0;
               this.effectStep = 0;
               this.setState(0, 0, false, false, false);
            }
         }
         break;
      case 37:
         // Kind 37's chain uses its own row 2 for links and does not pull. It hits only while
         // retracting, when exactly 9 links are drawn and the tip is within 20 pixels of the hero.
         if(this.chainPhase != 0 && 3 != this.chainPhase) {
            int linkX = 0;
            int linkY = 0;

            for(int i = 0; i < this.effectStep; ++i) {
               switch(this.state[9]) {
               case 0:
                  linkY = y + this.distance[1] * i;
                  if(this.chainLeft) {
                     linkX = x - this.distance[0] * i;
                     break;
                  }

                  linkX = x + this.distance[0] * i;
                  break;
               case 1:
                  linkX = x + this.distance[0] * i;
                  if(this.chainUp) {
                     linkY = y - this.distance[1] * i;
                     break;
                  }

                  linkY = y + this.distance[1] * i;
                  break;
               case 2:
                  linkY = y - this.distance[1] * i;
                  if(this.chainLeft) {
                     linkX = x - this.distance[0] * i;
                     break;
                  }

                  linkX = x + this.distance[0] * i;
                  break;
               case 3:
                  linkX = x - this.distance[0] * i;
                  if(this.chainUp) {
                     linkY = y - this.distance[1] * i;
                     break;
                  }

                  linkY = y + this.distance[1] * i;
                  break;
               default:
                  break;
               }

               this.sprites.paintPart(g, 2, linkX, linkY, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
               if(i == this.effectStep - 1 && 2 == this.chainPhase && 9 == this.effectStep && Math.abs(GameMain.hero.pos[0] - linkX + ResourceManager.viewState[6]) < 20 && Math.abs(GameMain.hero.pos[1] - linkY + ResourceManager.viewState[7]) < 20 && !GameMain.hero.canBeHit()) {
                  this.attackEnemy(GameMain.hero);
               }
            }

            if(1 == this.chainPhase) {
               if(this.effectStep++ > 10) {
                  this.chainPhase = 2;
               }
            } else if(2 == this.chainPhase && this.effectStep-- <= 0) {
               this.effectStep = 0;
               this.chainPhase = 3;
            }
         }
         break;
      default:
         break;
      }

      // Each draw alternates the offset between (2, -2) and (-2, 2) for four draws, then clears
      // it.
      if(this.shaking) {
         this.shakeFlip = !this.shakeFlip;
         this.shakeOffsetX = this.shakeFlip ? -this.shakeX : this.shakeX;
         this.shakeOffsetY = this.shakeFlip ? -this.shakeY : this.shakeY;
         if(--this.shakeTicks == 0) {
            this.shaking = false;
            this.shakeOffsetX = 0;
            this.shakeOffsetY = 0;
         }
      }

   }

   /**
    * Starts a four-draw shake of 2 pixels on each axis; draw applies it.
    */
   protected final void startShake(int unused1, int unused2, int unused3) {
      this.shaking = true;
      this.shakeTicks = 4;
      this.shakeOffsetY = 0;
      this.shakeX = -2;
      this.shakeY = 2;
   }

   /**
    * Returns whether area overlaps the actor's current frame bounds, compared in screen
    * coordinates, and records the result in touchingPlayer. Actors farther than viewMargin from
    * the viewport (80 for kinds 5 and 59, 200 otherwise) skip the bounds update and count as not
    * touching. A change in the result requests a repaint.
    */
   protected final boolean checkHitPlayer(short[] area) {
      if(this.state[7] <= -1) {
         return false;
      }

      boolean hit = false;
      this.onScreen = true;
      int screenX = this.pos[0] + ResourceManager.viewState[6];
      int screenY = this.pos[1] + ResourceManager.viewState[7];
      switch(this.state[5]) {
      case 5:
      case 59:
         viewMargin = 80;
         break;
      default:
         viewMargin = 200;
         break;
      }

      short[] view = new short[]{(short)(screenX - viewMargin), (short)(screenY - viewMargin), (short)(screenX + viewMargin), (short)(screenY + viewMargin)};
      boolean visible;
      if(!GameMath.intersects(ResourceManager.viewport, view)) {
         this.onScreen = false;
         visible = false;
      } else {
         visible = true;
      }

      if(visible) {
         int drawX = this.pos[0] + ResourceManager.viewState[6];
         int drawY = this.pos[1] + ResourceManager.viewState[7];
         this.sprites.expandBounds(this.state[7], this.hitBox, drawX, drawY, this.state[6], -1);
         hit = GameMath.intersects(area, this.hitBox);
      }

      if(this.touchingPlayer != hit) {
         GameMain.repaintFlags |= 2;
         this.touchingPlayer = hit;
      }

      return hit;
   }

   /**
    * Fills four directions ranked for reaching a target: [0] the main axis toward it, [1] the
    * other axis toward it, [2] that other axis away, [3] the main axis away. The vector is
    * stretched ten times before conversion so short pixel distances still give a tile difference.
    * Ties favour x, and a zero difference picks the negative-side direction. Example: tile dx 3,
    * dy -1 gives 1, 2, 0, 3.
    */
   protected final void computeDirection(byte[] directions, int targetX, int targetY) {
      short[] tile = ResourceManager.computeTileCoords((targetX - this.pos[0]) * 10 + this.pos[0], (targetY - this.pos[1]) * 10 + this.pos[1], null, true);
      int dx = tile[0] - this.state[0];
      int dy = tile[1] - this.state[1];
      if(Math.abs(dy) > Math.abs(dx)) {
         if(dy > 0) {
            directions[0] = 0;
            directions[3] = 2;
         } else {
            directions[0] = 2;
            directions[3] = 0;
         }

         if(dx > 0) {
            directions[1] = 1;
            directions[2] = 3;
         } else {
            directions[1] = 3;
            directions[2] = 1;
         }

      } else {
         if(dx > 0) {
            directions[0] = 1;
            directions[3] = 3;
         } else {
            directions[0] = 3;
            directions[3] = 1;
         }

         if(dy > 0) {
            directions[1] = 0;
            directions[2] = 2;
         } else {
            directions[1] = 2;
            directions[2] = 0;
         }

      }
   }

   /**
    * Depth key: pixel y for modes 0 and 1, otherwise tile y times 100 plus 100 minus tile x, so
    * tile (3, 5) gives 597.
    */
   protected final int getSortKey(int mode) {
      return mode < 2 ? this.pos[1] : this.state[1] * 100 + 100 - this.state[0];
   }

   /**
    * True for action -1 or 4.
    */
   private boolean isIdle() {
      return this.state[10] != -1 && this.state[10] != 4 ? false : true;
   }

   /**
    * Idle actors never collide, nor do actors more than one layer away. Otherwise each rectangle
    * of animation 0, frame 0 is placed at computeTileCoords of the position (with the false flag)
    * and tested against area; the first overlap returns true.
    */
   protected final boolean collidesWith(short[] area, byte layer) {
      if(this.isIdle()) {
         return false;
      } else if(Math.abs(layer - this.getLayer()) > 1) {
         return false;
      } else {
         int rectCount;
         try {
            rectCount = this.sprites.getRectCount(0, 0);
         } catch (Exception e) {
            rectCount = this.sprites.getRectCount(0, 0);
            e.printStackTrace();
         }

         for(int i = 0; i < rectCount; ++i) {
            short[] rect = this.sprites.getPartRect(0, 0, i);
            short[] origin = ResourceManager.computeTileCoords(this.pos[0], this.pos[1], null, false);
            boolean hit;
            if(hit = GameMath.intersects(area, new short[]{(short)(origin[0] + rect[0]), (short)(origin[1] + rect[1]), (short)(origin[0] + rect[2]), (short)(origin[1] + rect[3])})) {
               return hit;
            }
         }

         return false;
      }
   }

   /**
    * Turns toward the centre of a tile using computeDirection's main direction and starts walk
    * action 3, whose updateAction step moves the actor.
    */
   protected final void faceAndMove(int tileX, int tileY) {
      short[] target = new short[2];
      byte[] directions = new byte[4];
      ResourceManager.computeTilePos(tileX, tileY, target);
      this.computeDirection(directions, target[0], target[1]);
      this.setState(3, directions[0], false, false, false);
   }

   /**
    * Reacts to the tile type under the actor, ignoring codes outside 0–7. From sub state 0, code 0
    * sets layer 2 and codes 1 or 3 become the sub state. From 1 or 3, code 0 returns to layer 2
    * and sub state 0. From 2 or 4, codes 1 or 3 raise the layer by one and become the sub state.
    * The code is also written to state[13].
    */
   private void updateDirectionState(int tileX, int tileY) {
      byte code;
      if((code = GameMain.getTileType(tileX, tileY)) >> 3 != 0) {
         return;
      }

      switch(this.state[12]) {
      case 0:
         if(code == 0) {
            this.state[13] = (byte)code;
            this.setLayer(2);
            return;
         }

         if(code != 1 && code != 3) {
            break;
         }

         this.state[13] = (byte)code;
         this.setSubState(code);
         return;
      case 1:
      case 3:
         if(code == 0) {
            this.state[13] = (byte)code;
            this.setLayer(2);
            this.setSubState(0);
            return;
         }
         break;
      case 2:
      case 4:
         if(code != 1 && code != 3) {
            break;
         }

         this.state[13] = (byte)code;
         this.setLayer(this.getLayer() + 1);
         this.setSubState(code);
         break;
      default:
         break;
      }

   }

   /**
    * Reads fields in exactly the order save writes them, so a change must be made in both. The
    * arrays replace pos and state wholesale with their saved lengths. Kind 33 re-registers in the
    * squad, and a true final flag makes this actor the leader.
    */
   protected void load(DataInputStream stream) throws IOException {
      this.pos = (short[])ResourceManager.readArray(stream, 0, 2);
      this.state = (short[])ResourceManager.readArray(stream, 0, 2);
      this.rowIndex = stream.readInt();
      this.health = stream.readInt();
      this.maxHealth = stream.readInt();
      this.level = stream.readShort();
      this.defense = stream.readShort();
      this.power = stream.readShort();
      this.extraA = stream.readShort();
      this.xpBonus = stream.readShort();
      this.bountyXp = stream.readShort();
      this.dropChance = stream.readInt();
      this.extraInt = stream.readInt();
      this.bonusRes = stream.readShort();
      this.bonusSpd = stream.readShort();
      this.bonusCrit = stream.readShort();
      this.bonusLuck = stream.readShort();
      this.typeId = stream.readShort();
      this.touchingPlayer = stream.readBoolean();
      this.moveSpeed = stream.readShort();
      this.baseRange = stream.readShort();
      this.active = stream.readBoolean();
      this.gold = stream.readInt();
      if(stream.readBoolean()) {
         leader = this;
      }

      if(this.state[5] == 33) {
         if(enemyCount == 0) {
            squad.removeAllElements();
         }

         squad.addElement(this);
         this.squadIndex = enemyCount;
         ++enemyCount;
      }

   }

   /**
    * Writes the persisted fields, ending with a flag for whether this actor is the leader.
    */
   protected void save(DataOutputStream stream) throws IOException {
      ResourceManager.writeArray(stream, this.pos, 2);
      ResourceManager.writeArray(stream, this.state, 2);
      stream.writeInt(this.rowIndex);
      stream.writeInt(this.health);
      stream.writeInt(this.maxHealth);
      stream.writeShort(this.level);
      stream.writeShort(this.defense);
      stream.writeShort(this.power);
      stream.writeShort(this.extraA);
      stream.writeShort(this.xpBonus);
      stream.writeShort(this.bountyXp);
      stream.writeInt(this.dropChance);
      stream.writeInt(this.extraInt);
      stream.writeShort(this.bonusRes);
      stream.writeShort(this.bonusSpd);
      stream.writeShort(this.bonusCrit);
      stream.writeShort(this.bonusLuck);
      stream.writeShort(this.typeId);
      stream.writeBoolean(this.touchingPlayer);
      stream.writeShort(this.moveSpeed);
      stream.writeShort(this.baseRange);
      stream.writeBoolean(this.active);
      stream.writeInt(this.gold);
      if(leader != this) {
         stream.writeBoolean(false);
         return;
      }

      stream.writeBoolean(true);
   }

   /**
    * Skipped for kind 4 and during action 29. Outside the tutorial it draws UI frame 25 at the
    * actor. In the tutorial it draws a 60-pixel-tall fade bar centred on x, its width the hit box
    * width capped at 60, shifted by phase minus 20; phase is the tile column of pos[0] within a
    * span of viewState[10] tiles. Example: tile width 16, span 10, pos[0] 200 gives phase 2; at
    * phase 0 the bar is not shifted.
    */
   private void drawHealthBar(Graphics g, int x, int y) {
      if(4 != this.state[5] && 29 != this.state[10]) {
         if(!GameMain.isTutorial()) {
            ResourceManager.uiSprites[25].drawFrame(g, x, y, 0, 0, 20);
            return;
         }

         int phase = this.pos[0] % (ResourceManager.viewState[10] * ResourceManager.tileSize[0]) / ResourceManager.tileSize[0];
         g.setColor(16711680);
         int width;
         int barWidth = (width = this.hitBox[2] - this.hitBox[0]) > 60 ? 60 : width;
         int left = x - barWidth / 2;
         int top = y;
         int shiftedLeft = left + phase - 20;
         int bottom = top + 60;
         if(phase == 0) {
            ImageSwirl.drawFadeBar(g, left, left, top, bottom, barWidth, 0);
            return;
         }

         ImageSwirl.drawFadeBar(g, left, shiftedLeft, top, bottom, barWidth, 0);
      }
   }

   /**
    * Builds a burst of 50 particles spread over a 60-degree cone chosen by direction and adds it
    * to effects; drawEffects then animates the burst toward the hero.
    */
   protected final void spawnParticles(int x, int y, int direction, int particleType) {
      Bubble bubble = new Bubble();
      Particle[] particles = new Particle[50];

      for(int i = 0; i < particles.length; ++i) {
         particles[i] = new Particle(particleType);
         particles[i].setSizeRange(0, 2, "0", "0");
         particles[i].setRepeat(1, 0);
         particles[i].setSpeedRange(10, 18, "-1", "0.2");
         switch(direction) {
         case 0:
            particles[i].setAngleRange(240, 300, 0, 0);
            break;
         case 1:
            particles[i].setAngleRange(150, 210, 0, 0);
            break;
         case 2:
            particles[i].setAngleRange(60, 120, 0, 0);
            break;
         case 3:
            particles[i].setAngleRange(30, -30, 0, 0);
            break;
         default:
            break;
         }

         particles[i].randomize();
      }

      bubble.setParticles(particles, x, y);
      bubble.setBounds(x, x + 40, y, y + 40);
      bubble.setTiming(1, 10);
      bubble.timer = 20;
      bubble.kind = 1;
      bubble.homing = false;
      this.effects.add(bubble);
   }

   /**
    * Kinds 1 and 43 get no particle bursts.
    */
   protected final void trySpawnParticles(int x, int y, int direction, int particleType) {
      if(1 != this.state[5] && 43 != this.state[5]) {
         this.spawnParticles(x, y, direction, particleType);
      }
   }

   /**
    * Advances and paints each burst. Homing turns on at timer 10, the hero's own particles start
    * at timer 2, and each draw retargets the burst to 40 pixels above the hero's screen position.
    * A timer below -10 removes the entry at index 0.
    */
   private void drawEffects(Graphics g) {
      for(int i = 0; i < this.effects.size(); ++i) {
         Bubble bubble;
         (bubble = (Bubble)this.effects.get(i)).advance();
         bubble.paint(g, 0, 0);
         if(bubble.timer == 10) {
            bubble.homing = true;
         }

         if(bubble.timer == 2) {
            GameMain.hero.spawnParticles();
         }

         int targetX = GameMain.hero.pos[0] + ResourceManager.viewState[6];
         int targetY = GameMain.hero.pos[1] + ResourceManager.viewState[7] - 40;
         bubble.targetX = targetX;
         bubble.targetY = targetY;
         bubble.homingStep = FixedTrig.parseFixed("16");
         this.effects.put(i, bubble);
         if(bubble.timer < -10) {
            this.effects.remove(0);
         }
      }

   }

   /**
    * Empty hook, drawn after the effects.
    */
   public void drawOverlay(Graphics g) {
   }

   /**
    * Picks the actor's next skill plan by weight. The skill and sequence weights are summed and
    * one roll is drawn over the total; a roll within the skill share picks a single skill id, and
    * a larger one picks a whole sequence. Example: skill weights 30 and 70 with a roll of 40 pick
    * the second skill. Nothing happens when both weight lists are empty.
    */
   public final void rollSkills() {
      if(this.skillRates.size() == 0 && this.sequenceRates.size() == 0) {
         return;
      }

      int total = 0;

      for(int i = 0; i < this.skillRates.size(); ++i) {
         total += Integer.parseInt((String)this.skillRates.elementAt(i));
      }

      int skillTotal = total;

      for(int i = 0; i < this.sequenceRates.size(); ++i) {
         total += Integer.parseInt((String)this.sequenceRates.elementAt(i));
      }

      int roll;
      if((roll = GameUtil.randomUpTo(total)) <= skillTotal) {
         int index = pickWeightedIndex(this.skillRates, roll);
         this.chosenSkills = new int[1];
         this.chosenSkills[0] = Integer.parseInt((String)this.skillNames.elementAt(index));
         return;
      }

      int index = pickWeightedIndex(this.sequenceRates, roll);
      this.chosenSkills = (int[])this.skillSequences.elementAt(index);
   }

   /**
    * Returns the first index whose band, from the cumulative sum minus its weight up to the
    * cumulative sum, contains roll; each prefix sum is recomputed from scratch. Bands share their
    * edges, so a roll on a boundary picks the lower index. Returns 0 when no band matches.
    */
   private static int pickWeightedIndex(Vector weights, int roll) {
      for(int i = 0; i < weights.size(); ++i) {
         int sum = 0;

         for(int j = i; j >= 0; --j) {
            sum += Integer.parseInt((String)weights.elementAt(j));
         }

         if(roll >= sum - Integer.parseInt((String)weights.elementAt(i)) && roll <= sum) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Replaces target with the '/'-separated fields of one cell of data table 3 (row id, the given
    * column); an empty first field leaves target cleared. Example: "12/30/7" gives three string
    * entries.
    */
   protected static void loadPropList(int id, Vector target, int column) {
      String[] raw = new String[]{""};
      ResourceManager.readField(ResourceManager.tables[3], id, column, 0, raw, false);
      String text = raw[0];
      String[] parts;
      if((parts = TextUtil.split(text, '/')).length == 0) {
         System.out.println(new StringBuffer("enemy").append(id).append("'s propSkill").append(column).append(" has no data").toString());
      }

      target.removeAllElements();
      if(parts.length == 0 || parts[0].equals("")) {
         return;
      }

      for(int i = 0; i < parts.length; ++i) {
         target.addElement(parts[i]);
      }

   }

   /**
    * Bonus for an action code; this class returns 0 for every action.
    */
   protected int getModifier(int current) {
      return 0;
   }

   /**
    * Clears the reaction flag and GameMain's gestures; checkCollisions calls it when this actor
    * hits kind 1.
    */
   protected final void resetReaction() {
      this.hitReacting = false;
      GameMain.clearGestures();
   }

   /**
    * Empty hook, drawn before the effects.
    */
   protected void drawExtra(Graphics g) {
   }

   /**
    * Skill-based hit. It does nothing when a kind-1 target finds the hero invincible, when
    * immunity is pending, or when canBeHit excludes the target. For the listed attacker kinds,
    * skills 7, 17 and 18 knock the target back and skills 14 and 19 give reaction 26 in place.
    * Kind 31 sparks, shakes the view and puts the target in action 47. Damage follows in every
    * case that passes the checks.
    */
   protected final void attackTarget(Enemy target, byte skill) {
      if(target.state[5] == 1 && GameMain.hero.isInvincible() || GameMain.pendingImmunity) {
         return;
      }

      if(target.canBeHit()) {
         return;
      }

      switch(this.state[5]) {
      case 3:
      case 4:
      case 8:
      case 30:
      case 32:
      case 34:
      case 36:
      case 40:
      case 41:
      case 42:
         switch(skill) {
         case 7:
         case 17:
         case 18:
            target.spawnSplash(11, 20, 20, 0);
            if(28 == target.state[10]) {
               target.setState(34, opposite(this.state[9]), false, false, false);
               target.state[4] = 0;
               // A target already in action 28 goes to 34; the added 100 ticks of delay hold its
               // first knockback frame, and update clears the delay when the frame changes.
               target.state[14] += 100;
            } else {
               target.setState(26, opposite(this.state[9]), false, false, true);
            }

            // The target is pushed 4 pixels in the attacker's facing direction, subject to
            // moveTowards' blocking rules.
            target.moveTowards(4, this.state[9]);
            this.applyDamage(target, skill);
            return;
         case 14:
         case 19:
            target.setState(26, target.state[9], false, false, true);
            this.applyDamage(target, skill);
            return;
         default:
            this.applyDamage(target, skill);
            return;
         }
      case 31: {
         ActorSprite spark;
         if((spark = GameMain.spawnActor(2, this.pos[0] - 40, this.pos[1] - 40, 10, null)) != null) {
            spark.setFrame(2, 0, 0, this.getLayer() + 1);
         }

         target.setState(47, target.state[9], false, false, true);
         TileView.setShake(10, 2, 20);
         break;
      }
      default:
         break;
      }

      this.applyDamage(target, skill);
   }

   /**
    * Hit driven by the current action; callers check canBeHit first. In end mode only kind 7 acts,
    * with a spark and a shake but no damage. Otherwise the listed kinds knock the target back, as
    * attackTarget does for skills 7, 17 and 18, when the action is one of the listed strike codes;
    * every other case only deals damage.
    */
   protected void attackEnemy(Enemy target) {
      if(target.state[5] == 1 && GameMain.hero.isInvincible() || GameMain.pendingImmunity) {
         return;
      }

      if(GameMain.isEndMode()) {
         switch(this.state[5]) {
         case 7: {
            ActorSprite spark;
            if((spark = GameMain.spawnActor(2, this.pos[0] - 40, this.pos[1] - 40, 10, null)) != null) {
               spark.setFrame(2, 0, 0, this.getLayer() + 1);
            }

            target.setState(47, target.state[9], false, false, true);
            TileView.setShake(10, 2, 20);
            break;
         }
         default:
            break;
         }
         return;
      }

      switch(this.state[5]) {
      case 3:
      case 4:
      case 8:
      case 9:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
         switch(this.state[10]) {
         case 4:
         case 31:
         case 32:
         case 39:
         case 62:
         case 63:
         case 64:
         case 67:
         case 69:
         case 70:
         case 71:
         case 73:
         case 74:
         case 75:
            target.spawnSplash(11, 20, 20, 0);
            if(28 == target.state[10]) {
               target.setState(34, opposite(this.state[9]), false, false, false);
               target.state[4] = 0;
               target.state[14] += 100;
            } else {
               target.setState(26, opposite(this.state[9]), false, false, true);
            }

            target.moveTowards(4, this.state[9]);
            this.applyDamage(target, (byte)0);
            return;
         default:
            this.applyDamage(target, (byte)0);
            return;
         }
      default:
         break;
      }

      this.applyDamage(target, (byte)0);
   }

   /**
    * Nothing happens in end mode. Damage is power squared over (power + 4 × defense), or 1 if that
    * is negative; power 157 against defense 50 gives 24649 / 357 = 69. A roll under the hero's
    * luck rating shows label 3 and deals nothing. Otherwise the number is shown and, unless the
    * target is invulnerable, its buffs reflect part back to the attacker and the target loses the
    * amount, floored at -1.
    */
   protected void applyDamage(Enemy target, byte skill) {
      if(GameMain.isEndMode()) {
         return;
      }

      // A pending UI action counts the hit in challenge statistic 6.
      if(UiManager.pendingAction) {
         ++GameMain.challengeStats[6][GameMain.challengeIndex];
      }

      short attack = this.power;
      int raw;
      int amount = (raw = attack * attack / (attack + 4 * target.defense)) < 0 ? 1 : raw;
      if(GameUtil.randomUpTo(100) < GameMain.hero.luckRating()) {
         target.showHitLabel(3, -20, 70);
      } else {
         target.spawnHitEffect(amount, -10, 30);
         if(!target.invulnerable) {
            int reflected = target.buffs.applyReflect(amount);
            this.health -= reflected;
            if(reflected > 0) {
               this.spawnHitEffect(reflected, -10, 30);
            }

            target.health -= amount;
            if(target.health < 0) {
               target.health = -1;
            }
         }
      }

      TextUtil.gradientOffset = 20;
   }

   /**
    * Loads stats from row id of data table 3 and derives the rest from the level; an id of -1
    * leaves the actor untouched. Level is the table value plus ten per difficulty step, plus the
    * hero's level, capped at maxLevel. A table value of 255 means level 0, which makes the actor
    * invulnerable. Example: table value 2, difficulty 1, hero level 8 gives level 20, health 4200,
    * defense 100, power 297 and bounty 140.
    */
   protected final void setupFromId(int id) {
      if(-1 == id) {
         return;
      }

      this.active = true;
      this.typeId = (short)id;
      int baseLevel = ResourceManager.readField(ResourceManager.tables[3], id, 1, 0, null, false);
      this.level = (short)(baseLevel + this.difficulty * 10);
      if(baseLevel == 255) {
         this.level = 0;
      } else {
         this.level = (short)(GameMain.hero.level + this.level);
         if(this.level > GameMain.maxLevel) {
            this.level = GameMain.maxLevel;
         }
      }

      this.invulnerable = false;
      if(this.level == 0) {
         this.invulnerable = true;
      }

      this.health = this.maxHealth = this.level * this.level * 10 + 200;
      this.defense = (short)(this.level * 5);
      this.power = (short)(17 + this.level * 14);
      // Column 2 gives the move speed, column 3 times 10 the sight range, and column 4 the revival
      // delay in seconds. Kind 9 on map 46 moves faster by the difficulty.
      this.moveSpeed = (byte)ResourceManager.readField(ResourceManager.tables[3], id, 2, 0, null, false);
      if(this.state[5] == 9 && ResourceManager.mapId == 46) {
         this.moveSpeed += this.difficulty;
      }

      this.sightRange = this.baseRange = (short)(ResourceManager.readField(ResourceManager.tables[3], id, 3, 0, null, false) * 10);
      this.respawnSeconds = (byte)ResourceManager.readField(ResourceManager.tables[3], id, 4, 0, null, false);
      this.bountyXp = (short)(this.level * 7);
      this.respawnTicks = 0;
      // Skills come from columns 6 and 7 and drop items from column 5; mismatched list lengths
      // only print a warning. buildDropRates must follow the level calculation because the weights
      // depend on level, and rollSkills needs the skill lists loaded.
      loadPropList(id, this.skillNames, 6);
      loadPropList(id, this.skillRates, 7);
      if(this.skillNames.size() != this.skillRates.size()) {
         System.out.println(new StringBuffer("enemy").append(id).append("'s prop Skill & Rate is not match").toString());
      }

      loadPropList(id, this.dropItems, 5);
      this.buildDropRates(this.level);
      if(this.dropItems.size() != this.dropRateStrings.size()) {
         System.out.println(new StringBuffer("enemy").append(id).append("'s propDrop Item & Rate is not match").toString());
      }

      this.rollSkills();
   }

   /**
    * Ten weights: two fixed at 500 and eight that shrink as level approaches 120, each (120 −
    * level) times 10, 5, 2, 1, 7, 15, 15 and 15, times 100 over 200. At level 20 they are 500,
    * 500, 500, 250, 100, 50, 350, 750, 750 and 750; at level 120 the last eight are 0.
    */
   protected final void buildDropRates(int level) {
      this.dropRateStrings.removeAllElements();
      this.dropRateStrings.addElement("500");
      this.dropRateStrings.addElement("500");
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 10 * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 5 * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level << 1) * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 7 * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 15 * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 15 * 100 / 200));
      this.dropRateStrings.addElement(String.valueOf((120 - level) * 15 * 100 / 200));
   }

   /**
    * Negative health means dead. Kinds 41 and 42 instead play action 41, count a squad defeat and
    * refill their health; every other kind is forced into death action 4.
    */
   private void checkDeath() {
      if(this.health < 0) {
         if(41 == this.state[5] || 42 == this.state[5]) {
            this.setState(41, this.state[9], false, false, false);
            ++defeatedCount;
            this.health = this.maxHealth;
            return;
         }

         this.setState(4, this.state[9], false, false, true);
      }

   }

   /**
    * Plays the effect overlay from the model found by findClassIndex(1, 59). It is drawn 27 pixels
    * below the actor while movement is restricted, at the fixed screen spot (20, 125) for
    * placement 1, and otherwise raised by the height of the actor's current row bounds. The frame
    * advances every draw; at the end, loop mode 1 clears the effect and mode 0 restarts it.
    */
   final void drawProjectile(Graphics g) {
      if(this.effectAnim > -1) {
         this.effectBounds = this.sprites.getBounds(this.state[7]);
         int layer = GameMain.findClassIndex(1, 59);
         short spriteIndex = ResourceManager.classTable[1][layer];
         if(GameMain.isMovementRestricted()) {
            ResourceManager.models[spriteIndex].paintPart(g, this.effectAnim, this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] + 27, this.effectFrame, -1, 0, Camera.screenWidth, Camera.screenHeight);
         } else if(this.effectPlacement == 1) {
            ResourceManager.models[spriteIndex].paintPart(g, this.effectAnim, 20, 125, this.effectFrame, -1, 0, Camera.screenWidth, Camera.screenHeight);
         } else {
            ResourceManager.models[spriteIndex].paintPart(g, this.effectAnim, this.pos[0] + ResourceManager.viewState[6], this.pos[1] + ResourceManager.viewState[7] - (this.effectBounds[3] - this.effectBounds[1]), this.effectFrame, -1, 0, Camera.screenWidth, Camera.screenHeight);
         }

         ++this.effectFrame;
         if(this.effectFrame > ResourceManager.models[spriteIndex].cells[this.effectAnim].length - 1) {
            if(this.effectLoopMode == 1) {
               this.effectFrame = 0;
               this.effectAnim = -1;
               return;
            }

            if(this.effectLoopMode == 0) {
               this.effectFrame = 0;
            }
         }
      }

   }

   /**
    * maxHealth becomes baseMaxHealth plus bonusMaxHealth; health itself is not adjusted.
    */
   protected final void recalcMaxHealth() {
      this.maxHealth = this.baseMaxHealth + this.bonusMaxHealth;
   }

   /**
    * defense becomes baseDefense plus bonusDefense, truncated to a short.
    */
   protected final void recalcDefense() {
      this.defense = (short)(this.baseDefense + this.bonusDefense);
   }
}
