/*
 * Runs queued story scripts a step at a time. hasFinished takes the pair at the front of pending
 * (a byte[] holding mode, NPC number and trigger, followed by the acting Enemy) and hands the
 * matching opcode table to runOpcodes. runOpcodes walks the packed header and operand arrays from
 * the shared counter pc and runs each command whose trigger and state nibbles match. When a
 * command must wait it sets phase to 1, and later calls poll canResume, which advances frames
 * until the awaited effect ends. Per-map state bytes live in mapStates and go through cellValue,
 * which queues writes for unloaded maps in pendingEvents until flushPending applies them.
 */
package unnamed;

import java.util.Vector;
import CE.Camera;
import CE.ResourceManager;

/**
 * All state is static, so only one script can run at a time, and pc, phase and started carry it
 * across calls to hasFinished.
 */
public final class Story {
    /**
     * Entries come in pairs: a byte[] event header at an even index, then the Enemy it concerns.
     * hasFinished reads elements 0 and 1 and removes both together, so an odd entry would shift
     * every later pair.
     */
    protected static Vector pending = new Vector();
    /**
     * Actor of the running event, taken from pending; only script mode 2 passes it on to
     * runOpcodes, and it is cleared when the event completes.
     */
    private static Enemy currentActor;
    /**
     * Copied from event[0]. 0 runs the global table, 1 runs map table 0, 2 runs map table npcNo;
     * other values leave the event unfinished.
     */
    private static byte scriptMode;
    protected static byte npcNo;
    /**
     * Compared against the top nibble of each header word, so only commands tagged with this
     * trigger run.
     */
    protected static byte trigger;
    protected static byte[] npcStates;
    /**
     * Indexed by map id, then by slot. A null row means that map's states are not loaded, and
     * cellValue then reports 0xF.
     */
    protected static byte[][] mapStates;
    /**
     * Used as the state value for global scripts, matched against the second nibble of each
     * header.
     */
    protected static byte globalState;
    /**
     * Index of the next command. It survives between calls so a yielded script resumes after the
     * command that yielded, and canResume reads pc - 1 to find that command.
     */
    private static short pc;
    /**
     * False until the front event is unpacked; set back to false once the event completes, so the
     * next pair starts from pc 0.
     */
    private static boolean started = false;
    /**
     * 0 means commands are executing; 1 means the last command is waiting and canResume is polled
     * instead.
     */
    private static byte phase;
    /**
     * Each entry is an int[] of {map index, slot, value} held for a map whose state row is still
     * null.
     */
    public static Vector pendingEvents = new Vector();
    /**
     * These four bounds are stored by move command type 0 and handed to findPath by every later
     * type 1 move, so a type 0 must come first for the area to apply.
     */
    private static int areaX = 0;
    private static int areaY = 0;
    private static int areaW = 0;
    private static int areaH = 0;

    /**
     * Called once per frame. Each call advances the front event by at most one run of commands or
     * one wait check, and returns true only when the queue is empty afterwards.
     */
    protected static boolean hasFinished() {
        if (pending.size() > 0) {
            // The first call for a new event unpacks its header and resets pc, so leftover
            // progress from an earlier event never carries over.
            if (!started) {
                started = true;
                pc = 0;
                byte[] event = (byte[]) pending.firstElement();
                scriptMode = event[0];
                npcNo = event[1];
                trigger = event[2];
                // The element after the header must be an Enemy or null, or this cast fails.
                currentActor = (Enemy) pending.elementAt(1);
            }

            // The hero's idle check runs only while commands execute, not while a wait is being
            // polled.
            if (phase == 0) {
                GameMain.hero.checkIdle();
            }

            boolean done;
            switch (scriptMode) {
                case 0: {
                    switch (phase) {
                        case 0: {
                            done = runOpcodes(
                                    ResourceManager.globalOperands,
                                    ResourceManager.globalOpHeaders,
                                    trigger,
                                    globalState,
                                    ResourceManager.texts,
                                    null);
                        }
                            break;
                        // When the awaited effect has ended, phase drops back to 0, but done stays
                        // false, so commands resume only on the next call.
                        case 1:
                            if (canResume(ResourceManager.globalOperands, ResourceManager.globalOpHeaders)) {
                                phase = 0;
                            }
                            // fall through: done stays false
                        default:
                            done = false;
                    }
                }
                    break;

                case 1: {
                    switch (phase) {
                        case 0:
                            // Map scripts read slot 0 of the current map as their state, through
                            // cellValue with index -1.
                            done = runOpcodes(
                                    ResourceManager.mapOperands[0],
                                    ResourceManager.mapOpHeaders[0],
                                    trigger,
                                    cellValue(-1, 0, 0, false),
                                    ResourceManager.mapStrings[0],
                                    null);
                            break;
                        case 1:
                            if (canResume(ResourceManager.mapOperands[0], ResourceManager.mapOpHeaders[0])) {
                                phase = 0;
                            }
                            // fall through
                        default:
                            done = false;
                    }
                }
                    break;

                case 2: {
                    switch (phase) {
                        case 0:
                            // npcNo serves both as the table index and as the state slot in the
                            // current map, and the event's actor is passed so commands can act on
                            // it.
                            done = runOpcodes(
                                    ResourceManager.mapOperands[npcNo],
                                    ResourceManager.mapOpHeaders[npcNo],
                                    trigger,
                                    cellValue(-1, npcNo, 0, false),
                                    ResourceManager.mapStrings[npcNo],
                                    currentActor);
                            break;
                        case 1:
                            if (canResume(ResourceManager.mapOperands[npcNo], ResourceManager.mapOpHeaders[npcNo])) {
                                phase = 0;
                            }
                            // fall through
                        default:
                            done = false;
                    }
                }
                    break;

                // No branch changes scriptMode while an event is started, so an unknown mode keeps
                // that event at the head of the queue.
                default:
                    done = false;
            }

            // Both removes are needed: the first drops the header, and the second drops the actor
            // that has moved into slot 0.
            if (done) {
                started = false;
                currentActor = null;
                pending.removeElementAt(0);
                pending.removeElementAt(0);
            }
        }

        // Even after an event finishes, another queued pair makes this return false, so the caller
        // keeps polling.
        if (pending.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs commands from pc until one yields (returns false) or the table ends or a map change
     * occurs (returns true). npcState is matched against each header's condition nibble, and actor
     * is the Enemy that unqualified commands act on.
     */
    private static boolean runOpcodes(
            int[] operand,
            short[] header,
            int trigger,
            int npcState,
            String[] textPool,
            Enemy actor) {
        // State 15 is what cellValue returns for a missing map row or an out-of-range slot, so
        // such scripts count as finished without running.
        if (operand == null || npcState == 15) {
            return true;
        }

        while (pc < operand.length) {

            // For trigger 4 the hero is forced back to state 0 on each loop pass while state[7] is
            // not -1, including passes over commands that do not match.
            if (trigger == 4 && GameMain.hero.state[7] != -1) {
                GameMain.hero.setState(0, GameMain.hero.state[9], false, false, false);
                GameMain.hero.walkSteps = 0;
                GameMain.hero.resetReaction();
            }

            // pc is advanced before the command runs, so a yield resumes at the following command
            // and canResume finds the current one at pc - 1.
            short cur = pc++;
            // Header layout: bits 12-15 trigger, bits 8-11 required state, bits 0-7 command. For
            // example, 0x4203 runs command 3 only when trigger is 4 and npcState is 2; a state
            // nibble of 0 matches any state.
            if (((header[cur] >> 12) & 0xF) == trigger &&
                    ((((header[cur] >> 8) & 0xF) == 0 || ((header[cur] >> 8) & 0xF) == npcState))) {

                boolean yield = false;
                int cmd;
                switch (cmd = header[cur] & 0xFF) {

                    case 0: { // subtitle
                        // Operand: bits 28-31 popup mode, bits 21-27 text index into textPool,
                        // bits 18-20 style. Phase stays 0, so the next call continues straight
                        // after this command.
                        int p1 = (operand[cur] >> 28) & 0xF;
                        int p2 = (operand[cur] >> 21) & 0x7F;
                        int p3 = (operand[cur] >> 18) & 0x7;
                        showMessage(p1, textPool[p2], p3, actor);
                        yield = true;
                        break;
                    }

                    case 1: { // change map
                        // Operand: 6-bit map id, then x, y and direction in 7 bits each, stored
                        // plus one so a field of 0 decodes to -1, then a 2-bit value and a 3-bit
                        // value. A field of 11 gives x = 10.
                        int mapId = (operand[cur] >> 26) & 0x3F;
                        int x     = ((operand[cur] >> 19) & 0x7F) - 1;
                        int y     = ((operand[cur] >> 12) & 0x7F) - 1;
                        int dir   = ((operand[cur] >> 5)  & 0x7F) - 1;
                        int snap  = (operand[cur] >> 3)  & 0x3;
                        int bank  = operand[cur] & 0x7;

                        // For map 0x33 the decoded coordinates are doubled, so x 10 becomes 20.
                        if (mapId == 0x33) {
                            // Global scripts change map at once. Other modes store the start
                            // fields and, for this map only, push console step 6 instead of
                            // changing map. Either way the script ends here.
                            if (Story.scriptMode == 0) {
                                GameMain.changeMap(mapId, x << 1, y << 1, dir, snap, bank);
                            } else {
                                GameMain.mapIndex  = (byte) mapId;
                                GameMain.startX   = (short)(x << 1);
                                GameMain.startY   = (short)(y << 1);
                                GameMain.startAction  = (byte) dir;
                                GameMain.startDirection  = (byte) snap;
                                GameMain.startLayer  = (byte) bank;
                                GameMain.consoleStep = 0;
                                GameMain.pushConsole((byte) 6);
                            }
                            return true;
                        } else {
                            // Outside mode 0 the start fields are filled as well as changing the
                            // map, so both paths leave the same spawn data behind.
                            if (Story.scriptMode == 0) {
                                GameMain.changeMap(mapId, x, y, dir, snap, bank);
                            } else {
                                GameMain.mapIndex  = (byte) mapId;
                                GameMain.startX   = (short) x;
                                GameMain.startY   = (short) y;
                                GameMain.startAction  = (byte) dir;
                                GameMain.startDirection  = (byte) snap;
                                GameMain.startLayer  = (byte) bank;
                                GameMain.consoleStep = 0;
                                GameMain.changeMap(mapId, x, y, dir, snap, bank);
                            }
                            return true;
                        }
                    }

                    case 2: { // update actor position
                        // The low 20 bits go into pos[2] truncated to a short. Without an actor
                        // the command does nothing.
                        int value = operand[cur] & 0xFFFFF;
                        if (actor != null) {
                            actor.pos[2] = (short) value;
                        }
                        break;
                    }

                    case 3: { // set cell value
                        // Operand: bits 12-19 map index, bits 4-11 slot, bits 0-3 value. Because
                        // cellValue is used, a write to an unloaded map is queued rather than
                        // lost.
                        int cellIdx = (operand[cur] >> 12) & 0xFF;
                        int slot    = (operand[cur] >> 4)  & 0xFF;
                        int val     = operand[cur] & 0xF;
                        cellValue(cellIdx, slot, val, true);
                        break;
                    }

                    case 4: { // move actor
                        // Operand: bits 29-31 type, bit 28 wait flag, bits 21-27 actor id, then x
                        // and y in 7 bits each (minus one), then a 7-bit value.
                        int type      = (operand[cur] >> 29) & 0x7;
                        int yieldFlag = (operand[cur] >> 28) & 0x1;
                        int actorId   = (operand[cur] >> 21) & 0x7F;
                        int x         = ((operand[cur] >> 14) & 0x7F) - 1;
                        int y         = ((operand[cur] >> 7)  & 0x7F) - 1;
                        int val       = operand[cur] & 0x7F;

                        Enemy who = actor;

                        switch (type) {
                            case 0:
                                // Type 0 reuses the fields as area bounds. x and y already had one
                                // subtracted, so an encoded 5 is stored as 4.
                                areaX = (byte) actorId;
                                areaY = (byte) x;
                                areaW = (byte) y;
                                areaH = (byte) val;
                                break;

                            case 1:
                                // An actor id of 0 keeps the script's actor, and 1 selects the
                                // hero through findActor.
                                if (actorId > 0) who = findActor(actorId);
                                GameMain.findPath(who, x, y, val, areaX, areaY, areaW, areaH);
                                who.followingPath = true;
                                break;
                        }

                        // With the wait flag set, canResume keeps polling until the hero and every
                        // listed actor have emptied their waypoint lists.
                        if (yieldFlag == 1) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 5: { // action
                        // Operand: bits 28-31 type, bits 21-27 actor id, then a1 and a2 in 7 bits
                        // each (minus one), then a 7-bit delay.
                        int type    = (operand[cur] >> 28) & 0xF;
                        int actorId = (operand[cur] >> 21) & 0x7F;
                        int a1      = ((operand[cur] >> 14) & 0x7F) - 1;
                        int a2      = ((operand[cur] >> 7)  & 0x7F) - 1;
                        int delay   = operand[cur] & 0x7F;

                        Enemy who = actor;

                        // Type 0 never looks an actor up. It uses the script's actor and writes
                        // actorId into state[2], which is the field findActor later matches on.
                        if (actorId > 0 && type != 0) {
                            who = findActor(actorId);
                        }
                        // A missing actor is only reported here; the cases below still read who.
                        if (who == null) {
                            System.out.println("actor is null");
                        }

                        boolean doYield = false;
                        switch (type) {
                            case 0:
                                who.state[2] = (byte) actorId;
                                who.setupFromId(a1);
                                who.setState(a2, delay, false, true, false);
                                break;
                            case 1:
                                who.setupFromId(a1);
                                // In end mode the delay is fixed at 3 whatever the script encodes.
                                if (GameMain.isEndMode()) delay = 3;
                                who.setState(a2, delay, false, true, false);
                                break;
                            case 2:
                                who.setLayer(a1);
                                break;
                            case 3:
                                who.setState(a1, a2, false, true, false);
                                who.moveStage = (byte) delay;
                                // A positive move stage makes the script wait; canResume type 3
                                // releases it once every actor with a move stage reports moved.
                                if (who.moveStage > 0) {
                                    phase = 1;
                                    doYield = true;
                                    break;
                                }
                                doYield = false;
                                break;
                            case 4: // changepos
                                // Type 4 takes a1 and a2 as raw tile coordinates, while type 10
                                // below doubles them first.
                                who.state[0] = (short) a1;
                                who.state[1] = (short) a2;
                                ResourceManager.computeTilePos(who.state[0], who.state[1], who.pos);
                                doYield = false;
                                break;
                            case 5:
                                // Type 5 toggles HUD elements. In end mode a1 and a2 drive the
                                // guide and heart flags; otherwise a2 selects energy (2), rage (1)
                                // or hides both (3), and other values leave them unchanged.
                                if (GameMain.isEndMode()) {
                                    GameMain.showGuide = a1 == 1;
                                    GameMain.showStatus    = true;
                                    GameMain.showHeart = a2 == 1;
                                    GameMain.heartFrames  = 0;
                                } else {
                                    GameMain.showStatus = a1 == 1;
                                    if (a2 == 2) GameMain.showEnergy = true;
                                    else if (a2 == 1) GameMain.showRage = true;
                                    else if (a2 == 3) {
                                        GameMain.showEnergy = false;
                                        GameMain.showRage = false;
                                    }
                                }
                                doYield = false;
                                break;
                            case 6:
                                // The first a1 power cells are filled to 100 and cellIndex points
                                // at the last filled one. With a1 = 3, cells 0 to 2 become 100 and
                                // cellIndex becomes 2; an a1 larger than the vector leaves the
                                // cells alone.
                                GameMain.hero.paused2 = 1 == a1;
                                if (a1 > 0 && a1 <= GameMain.powerCells.size()) {
                                    for (int idx = 0; idx < a1; idx++) {
                                        GameMain.powerCells.setElementAt(new Integer(100), idx);
                                    }
                                    GameMain.cellIndex = (byte)(a1 - 1);
                                }
                                GameMain.hero.skillUnlocked[a2] = true;
                                doYield = false;
                                break;
                            case 7: // setViewId
                                who.state[8] = (byte) a1;
                                doYield = false;
                                break;
                            case 8: // increase/decrease treasure
                                // The item id is a1 + actorId * 100, so actorId 2 and a1 5 give
                                // 205. A delay of 10 removes the item; any other delay adds it.
                                if (delay == 10) {
                                    GameMain.hero.removeItem((short)(a1 + actorId * 100), (byte) a2, true, null);
                                } else {
                                    GameMain.hero.addItem((short)(a1 + actorId * 100), (byte) a2, true, null);
                                }
                                doYield = false;
                                break;
                            case 9: // set stage
                                // Type 9 reuses actorId as the stage index and delay as the boss
                                // kill count, and locks the menu.
                                GameMain.hero.furyMode = false;
                                Player2.bossKills = delay;
                                Player2.stageIndex = actorId;
                                GameMain.hero.frameCap = a2;
                                GameMain.menuLocked = true;
                                if (GameMain.isHardMode()) {
                                    TileView.barSpeed = 4;
                                    TileView.barTarget = (short)(Camera.screenHeight / 8);
                                    if (TileView.barHeight <= 0) TileView.barHeight = 1;
                                }
                                // Unless the stage index is 0x3F, the script's actor and the hero
                                // are placed at fixed coordinates, with the hero 28 units lower.
                                if (Player2.stageIndex != 0x3F) {
                                    findActor(actorId);
                                    who.pos[0] = 200;
                                    who.pos[1] = 200;
                                    GameMain.hero.pos[0] = 200;
                                    GameMain.hero.pos[1] = 228;
                                }
                                // When a2 is 0, applyCommand 6 with b = 1 applies the jump effect
                                // to the hero (findActor(1) returns the hero) using delay as the
                                // frame, and marks the hero dead.
                                if (a2 == 0) {
                                    applyCommand(6, 0, 1, delay);
                                    GameMain.hero.isDead = true;
                                } else {
                                    GameMain.hero.isDead = false;
                                }
                                // menuLocked was set to true just above, so this yields in the
                                // normal case, and canResume type 9 waits until menuLocked becomes
                                // false.
                                if (GameMain.menuLocked) {
                                    phase = 1;
                                    doYield = true;
                                    break;
                                }
                                doYield = false;
                                break;
                            case 10: // change sprite position
                                who.state[0] = (short)(a1 << 1);
                                who.state[1] = (short)(a2 << 1);
                                ResourceManager.computeTilePos(who.state[0], who.state[1], who.pos);
                                doYield = false;
                                break;
                            case 0xB: { // equip item
                                // Same id scheme as type 8: a1 + actorId * 100, with a2 as the
                                // item category.
                                Item found = Player2.findItemOfType((short)(a1 + actorId * 100), (byte) a2);
                                GameMain.hero.equip((byte) a2, found);
                                doYield = false;
                                break;
                            }
                            case 0xC: {
                                // The reward list is rebuilt from a1 and its first entry is given
                                // to the hero, so pickReward must leave at least one entry.
                                GameMain.resetReward();
                                GameMain.pickReward(a1);
                                Item heldItem = (Item) GameMain.rewards.elementAt(0);
                                GameMain.hero.addItem(
                                        heldItem.header[0],
                                        (byte) heldItem.header[1],
                                        true, null);
                                doYield = false;
                                break;
                            }
                            case 0xD:
                                // Runs only while not activated. It yields without setting phase,
                                // so the next call continues with the following command.
                                if (!GameMain.activated) {
                                    GameMain.eventIndex = (byte) a1;
                                    GameMain.transition(5, 0, 5);
                                    GameMain.flushPurchases();
                                    doYield = true;
                                    break;
                                }
                                doYield = false;
                                break;
                            case 0xE: { // use a key
                                boolean found = false;
                                // Only the first consumable with category 7 and attribute[1] of 12
                                // is removed. The message is shown when the scan reaches the last
                                // item without a match, or when the list is empty.
                                for (int idx = 0; idx < GameMain.hero.consumables.size(); idx++) {
                                    Item held = (Item) GameMain.hero.consumables.elementAt(idx);
                                    if (held.header[1] == 7 && held.attributes[1] == 12) {
                                        GameMain.hero.removeItem(held.header[0], (byte) 7, true, null);
                                        found = true;
                                        break;
                                    }
                                    if (idx == GameMain.hero.consumables.size() - 1) {
                                        GameMain.hero.addFloatText("您没有钥匙了", 0x3CFF00, -1, -1);
                                    }
                                }
                                if (GameMain.hero.consumables.size() == 0) {
                                    GameMain.hero.addFloatText("您没有钥匙了", 0x3CFF00, -1, -1);
                                }
                                if (!found) {
                                    // Without a key, pc jumps to command 100 and the loop
                                    // continues from there; a table shorter than that simply ends
                                    // the script.
                                    Story.pc = 100; // no key: jump to position 100
                                }
                                doYield = false;
                                break;
                            }
                            case 0xF: { // reward
                                Player2 hero = GameMain.hero;
                                // Particles appear at the hero's position shifted by the view
                                // offsets and 40 units upward.
                                int px = hero.pos[0] + ResourceManager.viewState[6];
                                int py = hero.pos[1] + ResourceManager.viewState[7] - 40;
                                switch (a2) {
                                    // Amounts are delay * 10, so a delay of 5 adds 50 experience
                                    // or souls.
                                    case 1: hero.addExp(delay * 10, true);     break;
                                    case 2: hero.addSouls(delay * 10, true); break;
                                    case 3: hero.refillEnergy();                break;
                                    case 4: hero.fullHeal();              break;
                                    case 5: hero.refillFury();                  break;
                                    case 7: {
                                        // Below 1000 nothing is given. From 1000 to 4999 the hero
                                        // gains 100 plus up to 400 experience; from 5000 to 6999 a
                                        // category 7 item with a random index up to 9; otherwise
                                        // 100 plus up to 400 souls.
                                        int rand = GameUtil.randomUpTo(9999);
                                        System.out.println("随机数" + rand);
                                        if (rand < 1000) {
                                            System.out.println("没有奖励");
                                        } else if (rand < 5000) {
                                            int expGain = 100 + GameUtil.randomUpTo(400);
                                            GameMain.hero.addExp(expGain, true);
                                            hero.spawnParticles(px, py, hero.state[9], 7);
                                        } else if (rand < 7000) {
                                            int potIdx = GameUtil.randomUpTo(9);
                                            GameMain.hero.addItem((short) potIdx, (byte) 7, true, null);
                                            System.out.println("获得" + (potIdx + 1) + "级治疗药水");
                                        } else {
                                            int soulGain = 100 + GameUtil.randomUpTo(400);
                                            GameMain.hero.addSouls(soulGain, true);
                                            hero.spawnParticles(px, py, hero.state[9], 7);
                                        }
                                        break;
                                    }
                                }
                                doYield = false;
                                break;
                            }
                            default:
                                doYield = false;
                                break;
                        }
                        if (doYield) {
                            yield = true;
                        }
                        break;
                    }

                    case 6: { // sprite info
                        // Operand: bits 28-31 mode, then four 7-bit fields p1 to p4. Modes 0 and 1
                        // pass tile coordinates straight through, 2 and 6 use world positions, 4
                        // uses the screen centre, and 5 doubles the tile coordinates.
                        int mode = (operand[cur] >> 28) & 0xF;
                        int p1   = (operand[cur] >> 21) & 0x7F;
                        int p2   = (operand[cur] >> 14) & 0x7F;
                        int p3   = (operand[cur] >> 7)  & 0x7F;
                        int p4   = operand[cur] & 0x7F;

                        // world position of the tile, used by the spawn modes
                        short[] pos = new short[2];
                        // Computed for every mode even though only mode 2 uses this first result;
                        // mode 6 recomputes it from doubled coordinates.
                        ResourceManager.computeTilePos(p2, p3, pos);

                        switch (mode) {
                            case 0: GameMain.spawnActor(p2, p3, p1, p4);   break;
                            case 1: GameMain.spawnObject(p2, p3, p1, p4); break;
                            case 2: GameMain.spawnActor(p4, pos[0], pos[1], p1, null); break;
                            case 4: GameMain.spawnActor(p4,
                                    Camera.screenWidth >> 1,
                                    Camera.screenHeight >> 1, p1, null); break;
                            case 5: GameMain.spawnActor(p2 << 1, p3 << 1, p1, p4); break;
                            case 6:
                                ResourceManager.computeTilePos(p2 << 1, p3 << 1, pos);
                                GameMain.spawnActor(p4, pos[0], pos[1], p1, null);
                                break;
                        }
                        // Bit 2 is set after every sprite info command, including modes that spawn
                        // nothing.
                        GameMain.repaintFlags |= 2;
                        break;
                    }

                    case 7: { // sprite motion
                        // Operand: bits 28-31 mode, bit 27 wait, bits 20-26 effect id, then p2 and
                        // p3 in 7 bits each (minus one), then a 6-bit delay.
                        int mode  = (operand[cur] >> 28) & 0xF;
                        int wait  = (operand[cur] >> 27) & 0x1;
                        int p1    = (operand[cur] >> 20) & 0x7F;
                        int p2    = ((operand[cur] >> 13) & 0x7F) - 1;
                        int p3    = ((operand[cur] >> 6)  & 0x7F) - 1;
                        int delay = operand[cur] & 0x3F;

                        // The latest projectile whose state[2] equals p1 is used. If none exists
                        // the motion is skipped, but the wait flag still applies.
                        ActorSprite sprite = findEffect(p1);
                        if (sprite != null) {
                            switch (mode) {
                                case 0: sprite.setFrame(delay, p2, p3, 3);       break;
                                case 1:
                                    sprite.setFrame(2, p2, 0, 3);
                                    sprite.state[8] = (byte) p3;
                                    sprite.phase = (byte) delay;
                                    break;
                                case 2: sprite.setLayer(p2);                       break;
                                // The second argument is scaled by ten, so p2 = 3 gives 30.
                                case 3: sprite.setVelocity(delay, p3, p2 * 10);  break;
                                case 4: sprite.state[8] = (byte) p3;               break;
                                case 5: {
                                    short[] worldPos = new short[2];
                                    ResourceManager.computeTilePos(p2, p3, worldPos);
                                    sprite.setPosition(worldPos[0], worldPos[1]);
                                    break;
                                }
                                case 6:
                                    sprite.setFrame(8, p2, 0, 3);
                                    sprite.state[8] = (byte) p3;
                                    sprite.phase = 4;
                                    GameMain.scrollX = 0;
                                    break;
                            }
                        }
                        if (wait == 1) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 8: { // set variables
                        // Same layout as command 3, but mapStates is written directly, so nothing
                        // is queued for an unloaded map, and a value of 0 leaves the slot
                        // unchanged.
                        int cellIdx = (operand[cur] >> 12) & 0xFF;
                        int slot    = (operand[cur] >> 4)  & 0xFF;
                        int val     = operand[cur] & 0xF;
                        if (mapStates[cellIdx] != null) {
                            if (val > 0) {
                                mapStates[cellIdx][slot] = (byte) val;
                            }
                            // On the current map, actors whose state[8] equals the slot get
                            // state[7] set to -1, which canResume's path and movement checks also
                            // test.
                            if (cellIdx == ResourceManager.mapId) {
                                for (int idx = 0; idx < GameMain.actors.size(); idx++) {
                                    Enemy e = (Enemy) GameMain.actors.elementAt(idx);
                                    if (e.state[8] == slot) {
                                        e.state[7] = -1;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 9: { // effect
                        // Operand: bits 27-31 effect code, bit 26 wait, bits 16-25 first value
                        // (minus one), then two 8-bit values; the decoded values go straight to
                        // applyCommand.
                        int p1 = (operand[cur] >> 27) & 0x1F;
                        int wait = (operand[cur] >> 26) & 0x1;
                        int v1 = ((operand[cur] >> 16) & 0x3FF) - 1;
                        int v2 = (operand[cur] >> 8)   & 0xFF;
                        int v3 = operand[cur] & 0xFF;
                        applyCommand(p1, v1, v2, v3);
                        if (wait == 1) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 10: { // set state
                        // Operand: bits 28-31 state opcode, then four 7-bit arguments. Opcode 12
                        // sets blackScreen in applyState, so it always waits, and canResume
                        // command 10 holds the script until blackScreen is cleared.
                        int p1   = (operand[cur] >> 28) & 0xF;
                        int p2   = (operand[cur] >> 21) & 0x7F;
                        int p3   = (operand[cur] >> 14) & 0x7F;
                        int v1   = (operand[cur] >> 7)  & 0x7F;
                        int stay = operand[cur] & 0x7F;
                        applyState(p1, p2, p3, v1, stay, actor);
                        if (p1 == 12) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 11: { // pops away dialog
                        // Yields without setting phase, so the script continues on the next call.
                        GameMain.popDialog();
                        yield = true;
                        break;
                    }

                    case 12: { // dialog box
                        // The text at v2 is split on '#' into a one-column label table before
                        // screen 3 opens.
                        int v1 = (operand[cur] >> 14) & 0x3F;
                        int v2 = (operand[cur] >> 8)  & 0x3F;
                        TextUtil.split(textPool[v1], '\n');

                        String[] split = TextUtil.split(textPool[v2], '#');
                        UiManager.labelTable = new String[split.length][1];
                        for (int j = 0; j < split.length; j++) {
                            UiManager.labelTable[j][0] = split[j];
                        }
                        UiManager.openScreen((byte) 3);
                        yield = true;
                        break;
                    }

                    case 13: { // camera
                        // Operand: bits 29-31 scope, bit 28 wait, then x, y and zoom in 7 bits
                        // each.
                        int scope   = (operand[cur] >> 29) & 0x7;
                        int wait    = (operand[cur] >> 28) & 0x1;
                        int x       = (operand[cur] >> 21) & 0x7F;
                        int yPos    = (operand[cur] >> 14) & 0x7F;
                        int zoom    = (operand[cur] >> 7)  & 0x7F;

                        switch (scope) {
                            // Scopes 0, 2 and 5 move the camera to a tile (5 doubles the
                            // coordinates); 1 and 4 follow an actor; 3 sets scroll fields; 6 and 7
                            // jump to a tile at zoom 300 behind a black screen and run one frame.
                            case 0: {
                                short[] pos = new short[2];
                                ResourceManager.computeTilePos(x, yPos, pos);
                                TileView.setCameraTarget(2, pos[0], pos[1], zoom);
                                break;
                            }
                            case 1:
                                TileView.setTargetActor(0, findActor(x));
                                break;
                            case 2: {
                                short[] pos = new short[2];
                                ResourceManager.computeTilePos(x, yPos, pos);
                                TileView.setCameraTarget(1, pos[0], pos[1], zoom);
                                break;
                            }
                            case 3:
                                TileView.mode        = 3;
                                TileView.frameCounter    = x;
                                TileView.frameIndex      = yPos;
                                TileView.phaseIndex         = zoom;
                                TileView.phaseCount         = 0;
                                TileView.scrollSpeed      = 0;
                                break;
                            case 4:
                                TileView.setTargetActor(4, findActor(x));
                                break;
                            case 5: {
                                short[] pos = new short[2];
                                ResourceManager.computeTilePos(x << 1, yPos << 1, pos);
                                TileView.setCameraTarget(2, pos[0], pos[1], zoom);
                                break;
                            }
                            case 6: {
                                short[] pos = new short[2];
                                ResourceManager.computeTilePos(x, yPos, pos);
                                TileView.setCameraTarget(2, pos[0], pos[1], 300);
                                GameMain.blackScreen = true;
                                GameMain.processFrame();
                                break;
                            }
                            case 7: {
                                short[] pos = new short[2];
                                ResourceManager.computeTilePos(x << 1, yPos << 1, pos);
                                TileView.setCameraTarget(2, pos[0], pos[1], 300);
                                GameMain.blackScreen = true;
                                GameMain.processFrame();
                                break;
                            }
                        }
                        // With the wait flag, canResume waits for scopes 0, 1, 2 and 5 until the
                        // camera reaches its target; other scopes resume at once.
                        if (wait == 1) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 14: {
                        // Category sits in bits 15-19 and wait in bits 7-9, and only a wait value
                        // of exactly 1 yields. Category 7 acts on the script's actor; any other
                        // value becomes the hero's sub-state, which canResume waits on until it
                        // returns to 0.
                        int category = (operand[cur] >> 15) & 0x1F;
                        int wait     = (operand[cur] >> 7) & 0x7;
                        if (category == 7) {
                            actor.state[7]  = -1;
                        } else {
                            GameMain.hero.subState = (byte) category;
                        }
                        if (wait == 1) {
                            phase = 1;
                            yield = true;
                        }
                        break;
                    }

                    case 15: // no-op
                        break;
                }

                // Returning false leaves pc just past this command, so the next call resumes after
                // it.
                if (yield) {
                    return false;
                }
            }
        }

        // After the last command, trigger 4 scripts run a check over the 0x25 mission entries
        // before reporting completion.
        if (pc >= operand.length) {
            if (trigger == 4) {
                for (int idx = 0; idx < 0x25; idx++) {
                    // Mission data sits in the missions vector: element 0 holds each mission's
                    // status, 0x10 a '\'-separated condition string, 0x12 and 0x13 map values, and
                    // 3 a level limit. A status 0 mission on the current scene is accepted when
                    // its limits match and the actor and state slot named in the string agree.
                    if (((byte[]) GameMain.missions.elementAt(0))[idx] == 0
                            && actor != null
                            && ResourceManager.mapId == GameMain.missionScenes[idx]) {
                        String wait = ((String[]) GameMain.missions.elementAt(0x10))[idx];
                        if (wait.equals("0")) continue;
                        // With a condition string such as "a\3\2", accepting needs the actor's
                        // state[8] to be 3 and slot 3 of the current map to hold 2; a string of
                        // "0" skips the mission.
                        String[] parts = TextUtil.split(wait, '\\');
                        for (int idx2 = 0; idx2 < 0x25; idx2++) {
                            if (((byte[]) GameMain.missions.elementAt(0x13))[idx] == idx2) {
                                if (GameMain.missionMaps[idx2]
                                        == ((byte[]) GameMain.missions.elementAt(0x12))[idx]) {
                                    if (((byte[]) GameMain.missions.elementAt(3))[idx]
                                            <= GameMain.hero.level
                                            && actor.state[8] == Integer.parseInt(parts[1])
                                            && cellValue(-1, Integer.parseInt(parts[1]), 0, false)
                                            == Integer.parseInt(parts[2])) {
                                        applyState(0, idx, 1, 0, 0, actor);
                                    }
                                }
                            }
                        }
                    }
                    // Missions with status 1 or 2 finish through applyState(1) when element 0x11's
                    // string names the current map id, the actor's state[8] and the required slot
                    // value.
                    if ((1 == ((byte[]) GameMain.missions.elementAt(0))[idx]
                            || 2 == ((byte[]) GameMain.missions.elementAt(0))[idx])
                            && actor != null) {
                        String teleport = ((String[]) GameMain.missions.elementAt(0x11))[idx];
                        if (!teleport.equals("0")) {
                            String[] parts = TextUtil.split(teleport, '\\');
                            if (ResourceManager.mapId == Integer.parseInt(parts[0])
                                    && actor.state[8] == Integer.parseInt(parts[1])
                                    && cellValue(-1, Integer.parseInt(parts[1]), 0, false)
                                    == Integer.parseInt(parts[2])) {
                                applyState(1, idx, 1, 0, 0, actor);
                            }
                        }
                    }
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether the command at pc - 1 has finished its effect. Most branches run one game
     * frame first, so each poll moves the game along; true tells hasFinished to return to phase 0.
     */
    private static boolean canResume(int[] operand, short[] header) {
        if (operand == null) return true;

        int cur = pc - 1;
        switch (header[cur] & 0xFF) {
            // Path waits end only when the hero and every listed actor have empty waypoint lists,
            // and followingPath is cleared as each one finishes.
            case 4:
                GameMain.processFrame();
                if (GameMain.hero.followingPath) {
                    if (GameMain.hero.waypoints != null && GameMain.hero.waypoints.size() > 0) return false;
                    GameMain.hero.followingPath = false;
                }
                for (int idx = GameMain.actors.size() - 1; idx >= 0; idx--) {
                    Enemy e = (Enemy) GameMain.actors.elementAt(idx);
                    if (e.state[7] != -1 && e.followingPath) {
                        if (e.waypoints != null && e.waypoints.size() > 0) return false;
                        e.followingPath = false;
                    }
                }
                return true;

            // Type 3 waits while the hero or any listed actor has a move stage but has not moved
            // yet; type 9 waits while the menu is locked.
            case 5: {
                int type = (operand[cur] >> 28) & 0xF;
                GameMain.processFrame();
                switch (type) {
                    case 3:
                        if (GameMain.hero.state[7] != -1
                                && GameMain.hero.moveStage >= 1
                                && !GameMain.hero.moved) {
                            return false;
                        }
                        for (int idx = GameMain.actors.size() - 1; idx >= 0; idx--) {
                            Enemy e = (Enemy) GameMain.actors.elementAt(idx);
                            if (e.state[7] != -1 && e.moveStage >= 1 && !e.moved) {
                                return false;
                            }
                        }
                        break;
                    case 9:
                        if (GameMain.menuLocked) return false;
                        break;
                }
                return true;
            }

            // Sprite modes 0 to 4 and 6 wait while any projectile with id 100 or more is in a
            // phase and not done; mode 5 does not wait.
            case 7: {
                int type = (operand[cur] >> 28) & 0xF;
                GameMain.processFrame();
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        for (int idx = GameMain.projectiles.size() - 1; idx >= 0; idx--) {
                            ActorSprite sprite = (ActorSprite) GameMain.projectiles.elementAt(idx);
                            if (sprite.state[2] >= 100 && sprite.phase >= 1 && !sprite.phaseDone) {
                                return false;
                            }
                        }
                        break;
                }
                return true;
            }

            // Each effect type waits on its own counter, and types without a case resume at once.
            case 9: {
                int type = (operand[cur] >> 27) & 0x1F;
                GameMain.processFrame();
                switch (type) {
                    case 0:
                        GameMain.repaintFlags |= 1;
                        if (TileView.shakeTimer > 0) return false;
                        break;
                    case 1:
                        GameMain.repaintFlags |= 1;
                        // The bar is done once within one step of its target: height 20, target 24
                        // and speed 4 give a gap of 4, which is not greater than 4, so it resumes.
                        if (Math.abs(TileView.barHeight - TileView.barTarget) > Math.abs(TileView.barSpeed)) {
                            return false;
                        }
                        break;
                    case 2:
                        GameMain.repaintFlags |= 1;
                        if (TileView.flashTimer > 0) return false;
                        break;
                    case 4:
                        if (TileView.fadeActive && TileView.fadeRemaining > 1) return false;
                        break;
                    case 5:
                        // The counter drops on each poll: starting at 3, two polls return false
                        // and the third returns true.
                        if (--TileView.pendingEffect > 0) return false;
                        break;
                }
                return true;
            }

            // Only command 10 with opcode 12 reaches this wait, which lasts until blackScreen is
            // cleared.
            case 10:
                GameMain.processFrame();
                if (GameMain.blackScreen) return false;
                return true;

            // Only camera scopes 0, 1, 2 and 5 run a frame and wait for the current position to
            // reach the target.
            case 13: {
                int type = (operand[cur] >> 29) & 0x7;
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        GameMain.processFrame();
                        if (TileView.curX != TileView.targetX || TileView.curY != TileView.targetY) {
                            return false;
                        }
                        break;
                }
                return true;
            }

            case 14:
                GameMain.processFrame();
                if (GameMain.hero.subState != 0) return false;
                return true;

            // Commands that never set phase to 1 are not polled here; any other command resumes at
            // once.
            default:
                return true;
        }
    }

    /**
     * A negative index means the current map. Reads return the stored byte, or 0xF when the row is
     * missing or the slot is out of range. Writes return 0, and a write to a missing row is queued
     * while an out-of-range slot is ignored.
     */
    public static byte cellValue(int index, int slot, int value, boolean write) {
        if (index < 0) index = ResourceManager.mapId;

        byte[] states = mapStates[index];
        if (states == null) {
            if (write) {
                int[] entry = { index, slot, value };
                pendingEvents.addElement(entry);
            }
            return 0xF;
        }

        if (slot < 0 || slot >= states.length) return 0xF;

        if (write) {
            states[slot] = (byte) value;
            return 0;
        }
        return states[slot];
    }

    /**
     * Applies the queued writes for one map and removes them; idx-- keeps the entry that slides
     * into the removed position from being skipped. mapStates[index] must already be set, since a
     * write to a null row is queued again at the end and the loop would meet it again.
     */
    public static void flushPending(int index) {
        for (int idx = 0; idx < pendingEvents.size(); idx++) {
            int[] e = (int[]) pendingEvents.elementAt(idx);
            if (index == e[0]) {
                cellValue(e[0], e[1], e[2], true);
                pendingEvents.removeElementAt(idx);
                idx--;
            }
        }
    }

    /**
     * Builds one popup per text line (or a single popup for mode 7) using geometry chosen by mode,
     * queues them on GameMain.dialogs and then pops the first. Each line must be non-empty because
     * its first character is read.
     */
    public static void showMessage(int mode, String dialog, int style, Enemy who) {
        String[] lines = TextUtil.split(dialog, '\n');
        int x           = 0;
        int y           = Camera.screenHeight;
        int w           = Camera.screenWidth;
        int h           = 90;
        int closeMode   = 0;
        int dialogType  = 0;
        boolean autoClose = false;

        // The defaults are a full-width box at the screen bottom, 90 high. Modes 0 and 6 can turn
        // the speaking actor toward the hero, and mode 15 only closes dialogs and adds nothing.
        switch (mode) {
            case 0:
                dialogType = 0;
                switch (style) {
                    case 1:
                        // turn toward the hero
                        if (who != null) {
                            // Style 1 faces right (1) when the hero is further right than the
                            // actor, otherwise left (0).
                            if (GameMain.hero.pos[0] > who.pos[0]) {
                                who.setState(who.state[10], 1, false, false, false);
                            } else {
                                who.setState(who.state[10], 0, false, false, false);
                            }
                        }
                        break;
                    case 2:
                        if (who != null) {
                            byte[] dir = new byte[4];
                            who.computeDirection(dir, GameMain.hero.pos[0], GameMain.hero.pos[1]);
                            who.setState(who.state[10], dir[0], false, false, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                dialogType = 0; x = 20; w = Camera.screenWidth - 40; h = 0; closeMode = 2; break;
            case 2:
                dialogType = 2; closeMode = 1; y = Camera.screenHeight; h = 104; break;
            case 4:
                dialogType = 0; closeMode = 0; autoClose = true; break;
            case 5:
                dialogType = 4; x = 20; y = Camera.screenHeight / 3; w = Camera.screenWidth - 40;
                h = GameMain.font.getHeight() * 3; closeMode = 2; break;
            case 6:
                dialogType = 0; y = 80; closeMode = 0;
                switch (style) {
                    case 2:
                        if (who != null) {
                            byte[] dir = new byte[4];
                            who.computeDirection(dir, GameMain.hero.pos[0], GameMain.hero.pos[1]);
                            who.setState(who.state[10], dir[0], false, false, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                dialogType = 3; x = 20; w = Camera.screenWidth - 40; h = 104;
                y = Camera.screenHeight / 3; closeMode = 2; break;
            case 15: // clear
                GameMain.closeDialogs();
                return;
            default:
                break;
        }

        for (int idx = 0; idx < lines.length; idx++) {
            char first = lines[idx].charAt(0);
            int faceFrame = 0;

            // A line such as "@105Guard:Hello" drops the marker and the digit 1, takes face frame
            // 5 from "05", then strips the speaker "Guard" up to the first ':', leaving "Hello".
            if (first == '@') {
                lines[idx] = lines[idx].substring(1);
                Integer.parseInt(lines[idx].substring(0, 1)); // face position digit, parsed but not used
                lines[idx] = lines[idx].substring(1);
                faceFrame  = Integer.parseInt(lines[idx].substring(0, 2));
                lines[idx] = lines[idx].substring(2);
            }

            String full = lines[idx];
            String name = "";
            for (int ch = 0; ch < full.length(); ch++) {
                char c = full.charAt(ch);
                if (c == ':') {
                    name = full.substring(0, ch);
                    break;
                }
            }
            if (name.length() > 0) {
                lines[idx] = lines[idx].substring(name.length() + 1);
            }

            // Mode 1 sizes the box to the wrapped text plus three font lines, at least three lines
            // plus 5, and centres it vertically; with a 16-high font the minimum is 53.
            if (1 == mode) {
                h = TextUtil.getTextBlockHeight(
                        lines[idx], w, (byte) GameMain.font.getHeight(), (byte) 5)
                        + GameMain.font.getHeight() * 3;
                if (h < GameMain.font.getHeight() * 3 + 5) {
                    h = GameMain.font.getHeight() * 3 + 5;
                }
                y = Camera.screenHeight / 2 + h / 2;
            }
            // The mode 7 height is recomputed for each line, but only the value from the last line
            // is used, scaled by the line count minus one.
            if (7 == mode) {
                h = TextUtil.getTextBlockHeight(
                        lines[idx], w, (byte) GameMain.font.getHeight(), (byte) 5)
                        * (lines.length - 1)
                        + GameMain.font.getHeight() * 3;
                if (h < GameMain.font.getHeight() * 3 + GameMain.font.getHeight() / 2) {
                    System.out.println("1111");
                    h = GameMain.font.getHeight() * 3 + GameMain.font.getHeight() / 2;
                }
                y = Camera.screenHeight / 2 + h / 2;
            }

            // Mode 7 skips every line but the last, so a single popup receives the whole array.
            if (7 == mode && idx < lines.length - 1) continue; // one box holds all the lines
            Popup popup;
            if (7 == mode) {
                popup = new Popup((byte) dialogType, closeMode, lines, x, y, w, h, (byte) 3);
            } else {
                popup = new Popup((byte) dialogType, closeMode, lines[idx], x, y, w, h, (byte) 3);
            }
            // The face frame comes from the '@' prefix (0 when absent), and mode 4 popups start
            // marked finished.
            popup.spriteIndex   = (short) faceFrame;
            popup.finished   = autoClose;
            GameMain.dialogs.addElement(popup);
        }

        // Shows the first queued popup once all lines are added.
        GameMain.popDialog();
    }

    /**
     * Scans from the end, so when ids repeat the most recently added sprite wins; returns null if
     * none match.
     */
    private static ActorSprite findEffect(int animId) {
        for (int idx = GameMain.projectiles.size() - 1; idx >= 0; idx--) {
            ActorSprite sprite = (ActorSprite) GameMain.projectiles.elementAt(idx);
            if (sprite.state[2] == animId) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Id 1 always means the hero. Other ids match state[2] from the newest actor backwards, and
     * null comes back when none match.
     */
    public static Enemy findActor(int actorId) {
        if (actorId == 1) return GameMain.hero;
        for (int idx = GameMain.actors.size() - 1; idx >= 0; idx--) {
            Enemy e = (Enemy) GameMain.actors.elementAt(idx);
            if (e.state[2] == actorId) return e;
        }
        return null;
    }

    /**
     * Codes 0 to 5 drive screen effects (shake, bars, flash, blackout, fade, pending effect).
     * Codes 6 and 7 give actor b an effect frame and loop mode, and differ only in placement 2
     * versus 1.
     */
    private static void applyCommand(int code, int a, int b, int c) {
        switch (code) {
            case 0:
                TileView.setShake(a, b, c);
                break;
            case 1:
                TileView.barSpeed  = (byte) a;
                TileView.barTarget = (short) b;
                if (TileView.barHeight <= 0) TileView.barHeight = 1;
                break;
            case 2:
                TileView.flashTimer = (byte) a;
                break;
            case 3:
                TileView.blackout = a != 0;
                break;
            case 4:
                TileView.startFade(a == 0, b, c);
                break;
            case 5:
                TileView.setPendingEffect(a);
                break;
            case 6: { // jumptoxy
                // b is an actor id as findActor takes it, and 1 selects the hero; the actor must
                // exist for these codes.
                Enemy who = findActor(b);
                who.effectFrame = c;
                who.effectLoopMode  = a;
                who.effectPlacement  = 2;
                break;
            }
            case 7: { // follow
                Enemy who = findActor(b);
                who.effectFrame = c;
                who.effectLoopMode  = a;
                who.effectPlacement  = 1;
                break;
            }
        }
    }

    /**
     * Runs state and quest commands from command 10 and the mission checks. p1 is a mission index
     * for opcodes 0 and 1, and who is only used by opcode 7.
     */
    private static void applyState(int opcode, int p1, int p2, int p3, int p4, Enemy who) {
        switch (opcode) {
            case 0: // accept quest
                ((byte[]) GameMain.missions.elementAt(0))[p1] = (byte) p2;
                // The per-type counter is indexed by the mission's type byte from element 5, so
                // accepting and finishing must pair up to keep it balanced.
                GameMain.missionLimits[((byte[]) GameMain.missions.elementAt(5))[p1]]++;
                GameMain.missionTimers[p1] = 0;
                if (((byte[]) GameMain.missions.elementAt(5))[p1] != 2
                        && ((byte[]) GameMain.missions.elementAt(5))[p1] != 5) {
                    String taskMsg = "&3接受" + ((String[]) GameMain.missions.elementAt(1))[p1] + "任务";
                }
                GameMain.activateMissions(((String[]) GameMain.missions.elementAt(0xD))[p1]);
                // Type 1 missions move straight to status 2 after acceptance; the flag in element
                // 0x14 records whether p4 was 1.
                if (((byte[]) GameMain.missions.elementAt(5))[p1] == 1) {
                    ((byte[]) GameMain.missions.elementAt(0))[p1] = 2;
                }
                ((boolean[]) GameMain.missions.elementAt(0x14))[p1] = p4 == 1;
                break;

            case 1: // finish quest
                // Types other than 1 are released at once. Type 1 first activates the element 0xE
                // string and sets status 2, so the release below also runs. p2 of 0 shows the
                // completion string.
                GameMain.missionLimits[((byte[]) GameMain.missions.elementAt(5))[p1]]--;
                if (((byte[]) GameMain.missions.elementAt(5))[p1] != 1) {
                    releaseSlot(p1, p2 == 0);
                    break;
                }
                GameMain.activateMissions(((String[]) GameMain.missions.elementAt(0xE))[p1]);
                ((byte[]) GameMain.missions.elementAt(0))[p1] = 2;
                if (((byte[]) GameMain.missions.elementAt(0))[p1] == 2) {
                    releaseSlot(p1, p2 == 0);
                }
                break;

            case 2: // setbgm
                // Every actor is set up again from its own type id after the track changes.
                GameMain.musicTrack = (byte) p2;
                int count = GameMain.actors.size();
                for (int idx = 0; idx < count; idx++) {
                    Enemy e = (Enemy) GameMain.actors.elementAt(idx);
                    e.setupFromId(e.typeId);
                }
                break;

            case 3: // call item
                // Equips the item at index p3 in category p2; with p4 of 0 the matching item is
                // also given to the hero.
                GameMain.hero.equip((byte) p2, GameMain.items[p3]);
                if (p4 == 0) {
                    Item unlocked = Player2.findItemOfType((short) p3, (byte) p2);
                    GameMain.hero.giveItem(unlocked, (byte) p2);
                }
                break;

            case 4:
                GameMain.hero.setState(0, GameMain.hero.state[9], false, false, true);
                break;

            case 5: // enable skill
                GameMain.hero.skillLevel[p2]    = 1;
                GameMain.hero.skillUnlocked[p2] = true;
                break;

            case 6:
                break;

            case 7:
                who.effectFrame = p2;
                who.effectLoopMode  = 0;
                who.effectPlacement  = 2;
                break;

            case 8:
                UiManager.openScreen((byte) 9);
                GameMain.inGame = true;
                break;

            case 9: {
                // p3 values 99, 32 and 31 are special cases; any other p3 is wrapped in a one-byte
                // entry and added to the hero's storage.
                if (p3 == 0x63) { // 99
                    if (p4 == 0) {
                        GameMain.storyFlagA = true;
                        GameMain.storyFlagB = false;
                    } else {
                        GameMain.storyFlagA = false;
                        GameMain.storyFlagB = true;
                    }
                } else if (p3 == 0x20) { // 32
                    byte[] entry = new byte[1];
                    entry[0] = (byte) p2;
                    Vector wrapper = new Vector();
                    wrapper.addElement(entry);
                    GameMain.hero.pendingEvents.addElement(wrapper);
                    GameMain.hero.lastSkill = (byte) p4;
                    GameMain.hero.mode2     = (byte) p4;
                } else if (p3 == 0x1F) { // 31
                    GameMain.hero.equipIndex = (byte) p4;
                    GameMain.hero.stance     = (byte) p4;
                } else {
                    byte[] entry = new byte[1];
                    entry[0] = (byte) p3;
                    Vector wrapper = new Vector();
                    wrapper.addElement(entry);
                    GameMain.hero.storage.addElement(wrapper);
                }
                break;
            }

            case 10:
                // p2 of 0 opens screen 12 and idles the hero; otherwise p4 0 starts combat on map
                // 47 and p4 1 ends it on map 12.
                if (p2 == 0) {
                    UiManager.openScreen((byte) 12);
                    GameMain.hero.setState(0, GameMain.hero.state[9], false, false, false);
                } else {
                    switch (p4) {
                        case 0: GameMain.startCombat();
                            GameMain.changeMap(47, 8, 10, 0, 2, 2); break;
                        case 1: GameMain.endCombat();
                            GameMain.changeMap(0xC, 10, 10, 0, 2, 2); break;
                    }
                }
                break;

            case 11:
                // The channel passed on is p4 - 1, so p4 = 1 selects channel 0.
                int channel = p4 - 1;
                GameMain.bgmPlayer = ResourceManager.createPlayer(p2, p3);
                GameMain.playMusic((byte) p3, GameMain.bgmPlayer, channel, true, 0);
                break;

            case 12:
                // Setting blackScreen here is what canResume command 10 waits on.
                GameMain.pushConsole((byte) 0);
                GameMain.consoleStep = 0;
                GameMain.blackScreen = true;
                break;

            case 13: { // set sound
                int trackId = 0;
                // p2 0 turns sound off and skips the volume call; 1, 2 and 3 set 10, 60 and 90 and
                // re-enable sound; other values pass 0.
                switch (p2) {
                    case 0:
                        Camera.setSoundEnabled(false);
                        // fall through
                    case 1:
                        trackId = 10;
                        break;
                    case 2:
                        trackId = 60;
                        break;
                    case 3:
                        trackId = 90;
                        break;
                }
                if (p2 != 0) {
                    ResourceManager.setVolume(Camera.getPlayer(0), trackId);
                    Camera.setSoundEnabled(true);
                }
                break;
            }

            case 14:
                if (p2 == 0) {
                    GameMain.reviveAvailable = true;
                } else if (p2 == 1) {
                    Item learnedStone = Player2.findItemOfType((short) p3, (byte) 8);
                    GameMain.hero.magicStones.insertElementAt(learnedStone, 0);
                } else if (p2 == 2) {
                    GameMain.needsRedraw = true;
                } else if (p2 == 3) {
                    GameMain.needsRedraw = false;
                } else if (p2 == 4) {
                    // p2 of 4 levels the hero up p3 times, and unmatched p2 values do nothing.
                    for (int j = 0; j < p3; j++) {
                        GameMain.hero.levelUp();
                    }
                }
                break;

            case 15:
                // 20 is mapped to -1, so any other value is stored as given.
                GameMain.loadTipIndex = (byte) p2;
                if (p2 == 20) GameMain.loadTipIndex = -1;
                break;
        }
    }

    /**
     * Closes a mission. It bumps hero counter 0, optionally activates the element 0xF string,
     * marks status 4 and counts the mission under its map from element 0x13.
     */
    private static void releaseSlot(int missionNo, boolean showMessage) {
        GameMain.hero.incrementCounter((byte) 0);
        if (showMessage) {
            GameMain.activateMissions(
                    ((String[]) GameMain.missions.elementAt(0xF))[missionNo]);
        }

        // Type 0 missions take back their required items: element 6 holds the item id and element
        // 7 the count, so a count of 3 removes it three times.
        if (((byte[]) GameMain.missions.elementAt(5))[missionNo] == 0) {
            for (int idx = 0; idx < ((short[]) GameMain.missions.elementAt(7))[missionNo]; idx++) {
                GameMain.hero.removeItem(
                        ((short[]) GameMain.missions.elementAt(6))[missionNo],
                        (byte) 6, true, null);
            }
        }

        ((byte[]) GameMain.missions.elementAt(0))[missionNo] = 4;
        GameMain.missionMaps[((byte[]) GameMain.missions.elementAt(0x13))[missionNo]]++;
    }

    /**
     * Side 0 stores offsetX and remaps links 1 to 7 onto 1 + value, so a value of 2 maps to 3;
     * side 2 does the same for links 8 to 11; other sides are ignored.
     */
    public static void setShortcut(int side, int value) {
        switch (side) {
            case 0:
                GameMain.offsetX = (byte) value;
                ResourceManager.remapUiLinks(1, 7, 1 + GameMain.offsetX);
                break;
            case 2:
                GameMain.offsetY = (byte) value;
                ResourceManager.remapUiLinks(8, 11, 8 + GameMain.offsetY);
                break;
        }
    }
}
