/*
 * Static helpers for a MIDP game, grouped as text layout (wrapping, splitting, substring
 * replacement, line lookup), menu input and anchor arithmetic, per-frame enemy behaviour updaters,
 * and translucent fills and edge-flash drawing. The enemy updaters drive a small step machine on
 * Enemy.nextAction and request animation states through Enemy.setState, judging distances against
 * GameMain.hero.pos and pacing decisions with GameMain.frameCounter. Several updaters share one
 * tail: step 2 waits for the caller's end flag, and step 3 counts attackCount up past 10 before
 * returning to step 0. The counters and frame-modulo tests advance once per call, so their timings
 * assume one call per frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import CE.Camera;
import CE.ResourceManager;

/**
 * Holds no instances; every member is static, and the private fields are shared by all callers.
 */
public final class TextUtil {
    /**
     * Passing -1 for leftIndex or rightIndex skips that side; each drawn side paints two frames of
     * the same sprite list, the second one 6 pixels higher.
     */
    public static void drawSoftKeys(Graphics g, int listId, int x1, int x2, int y, int leftIndex, int rightIndex) {
        if (leftIndex != -1) {
            // 0x24 is Graphics.BOTTOM|Graphics.LEFT, so the left key hangs from its bottom-left
            // corner at (x1, y).
            ResourceManager.uiSprites[listId].paintPart(g, 0, x1, y, 14, leftIndex, 0x24, Camera.screenWidth, Camera.screenHeight);
            ResourceManager.uiSprites[listId].paintPart(g, 0, x1, y - 6, 14, leftIndex - 1, 0x24, Camera.screenWidth, Camera.screenHeight);
        }

        if (rightIndex != -1) {
            // 0x28 is Graphics.BOTTOM|Graphics.RIGHT; the right key uses frames rightIndex+1 and
            // rightIndex, the second one shifted 10 pixels left.
            ResourceManager.uiSprites[listId].paintPart(g, 0, x2, y, 14, rightIndex + 1, 0x28, Camera.screenWidth, Camera.screenHeight);
            ResourceManager.uiSprites[listId].paintPart(g, 0, x2 - 10, y - 6, 14, rightIndex, 0x28, Camera.screenWidth, Camera.screenHeight);
        }

    }

    /**
     * Breaks text into lines no wider than maxWidth as measured by f, starting a new line at each
     * '\n' and wherever appending the next character would reach maxWidth. For example, "ab\ncd"
     * gives {"ab", "cd"}, and empty text gives an empty array.
     */
    public static String[] wrapText(Font f, String text, int maxWidth, int skipMarkup, boolean dummy) {
        Vector<String> lines = new Vector<String>();
        int count = text.length();
        String line = "";
        // Width of markup characters seen so far on the current line; it is subtracted from the
        // measured width so markup takes no room.
        int markupWidth = 0;

        int w;
        for(int i = 0; i < count; ++i) {
            char ch = text.charAt(i);
            if (ch == 10) {
                lines.addElement(line);
                line = "";
            } else {
                // With skipMarkup == 1, '&', '*' and the character right after an '&' are counted
                // as markup and excluded from the width test.
                if (skipMarkup == 1 && (ch == '&' || ch == '*' || i > 0 && text.charAt(i - 1) == '&')) {
                    markupWidth += f.charWidth(ch);
                }

                String candidate = line + ch;
                // Reaching maxWidth is enough to break, so a line's measured width stays strictly
                // below maxWidth; the overflowing character opens the next line.
                if ((w = f.stringWidth(candidate) - markupWidth) >= maxWidth) {
                    markupWidth = 0;
                    lines.addElement(line);
                    line = "" + ch;
                } else {
                    line = candidate;
                }
            }
        }

        // A trailing newline leaves line empty here, so no empty last line is added.
        if (line.length() > 0) {
            lines.addElement(line);
        }

        String[] lineArray = null;
        lineArray = new String[lines.size()];

        for(w = 0; w < lines.size(); ++w) {
            lineArray[w] = lines.elementAt(w);
        }

        lines.removeAllElements();
        return lineArray;
    }

    /**
     * Splits on every occurrence of separator and keeps empty pieces: "a,,b" gives {"a", "", "b"},
     * a trailing separator yields a trailing "", and text without the separator comes back as a
     * one-element array.
     */
    public static String[] split(String text, char separator) {
        Vector<String> parts = new Vector<String>();

        int index;
        while((index = text.indexOf(separator)) >= 0) {
            parts.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }

        parts.addElement(text);
        String[] result = new String[parts.size()];

        for(int i = 0; i < parts.size(); ++i) {
            result[i] = parts.elementAt(i);
        }

        parts.removeAllElements();
        return result;
    }

    /**
     * Rebuilds the string by searching the shrinking remainder for target. For "a-b-c", "-" and
     * "+": the first match gives "a+" with rest "b-c", the second gives "a+b+" with rest "c", and
     * the result is "a+b+c".
     */
    public static String replaceAll(String text, String target, String replacement) {
        String rest = text;
        // This is a reference comparison, so only the very same String object for target and
        // replacement takes the shortcut.
        if (target == replacement) {
            return text;
        } else {
            int pos = rest.indexOf(target);

            String result;
            for(result = ""; pos >= 0; pos = rest.indexOf(target)) {
                result = result + rest.substring(0, pos) + replacement;
                pos += target.length();
                // Once pos reaches the original text's length, the remainder is emptied and the
                // search loop ends.
                if (pos >= text.length()) {
                    rest = "";
                    break;
                }

                rest = rest.substring(pos);
            }

            result = result + rest;
            return result;
        }
    }

    /**
     * The height is the wrapped line count times gapH, plus a 5-pixel margin above, between and
     * below the lines. For example, 3 lines with gapH 12 give 36 + 4 * 5 = 56.
     */
    public static int getTextBlockHeight(String str, int maxWidth, byte gapH, byte gapV) {
        String[] lines = wrapText(GameMain.font, str, maxWidth, 1, true);
        return lines.length * gapH + (lines.length + 1) * 5;
    }

    /**
     * Returns the line at zero-based index n, splitting on '\n'. For "a\nb\nc" and n = 1 it
     * returns "b"; n of zero or less returns the first line, and an index past the last line
     * returns "".
     */
    public static String getLine(String content, int n) {
        String line = "";
        int pos = 0;

        while(content.length() > 0) {
            if ((pos = content.indexOf(10)) < 0) {
                line = content;
                content = "";
            } else {
                line = content.substring(0, pos);
                content = content.substring(pos + 1);
            }

            if (n <= 0) {
                return line;
            }

            --n;
        }

        return "";
    }

    /**
     * The mode bits work as follows: 1 enables left and right, 2 enables up and down, and 4 wraps
     * around the ends. Up or left is checked before down or right. For example, val 0, len 5 and
     * mode 6 with up held gives 4; without bit 4 the value stays at 0.
     */
    public static short scroll(short val, int len, int mode) {
        if (GameMain.canvas.isKeyHeld(Camera.KEY_UP) && (mode & 2) != 0 || GameMain.canvas.isKeyHeld(Camera.KEY_LEFT) && (mode & 1) != 0) {
            if (val > 0) {
                --val;
            } else if ((mode & 4) != 0) {
                val = (short)(len - 1);
            }
        } else if (GameMain.canvas.isKeyHeld(Camera.KEY_DOWN) && (mode & 2) != 0 || GameMain.canvas.isKeyHeld(Camera.KEY_RIGHT) && (mode & 1) != 0) {
            // Down or right stops at len - 1, or wraps to 0 when bit 4 is set.
            if (val + 1 < len) {
                ++val;
            } else if ((mode & 4) != 0) {
                val = 0;
            }
        }

        return val;
    }

    /**
     * Turns an anchor code into the top-left corner of a w-by-h box. Code 0 keeps the point, 1
     * subtracts w, 2 subtracts w/2, 3 subtracts h, 4 subtracts both, 5 subtracts w/2 and h, and 6
     * subtracts w/2 and h/2. For example, x = 100, w = 40 and anchor 2 give 80. Unknown codes
     * leave the point as it is.
     */
    public static short[] adjustAnchor(int x, int y, int w, int h, byte anchor) {
        switch(anchor) {
            case 0:
                break;
            case 1:
                x = (short)(x - w);
                break;
            case 2:
                x = (short)(x - (w >> 1));
                break;
            case 3:
                y = (short)(y - h);
                break;
            case 4:
                x = (short)(x - w);
                y = (short)(y - h);
                break;
            case 5:
                x = (short)(x - (w >> 1));
                y = (short)(y - h);
                break;
            case 6:
                x = (short)(x - (w >> 1));
                y = (short)(y - (h >> 1));
        }

        // Both coordinates are narrowed to short, so values outside the short range wrap.
        return new short[]{(short)x, (short)y};
    }

    /**
     * Consumes the next entry of e.chosenSkills and maps it to a nextAction step. Skills 0 to 2
     * map to 1, 3 to 6, 4 to 7, 5 to 4, 6 to 3, 7 to 8, 9 to 14 and 10 to 15; any other value
     * leaves nextAction unchanged.
     */
    private static void stepScript(Enemy e) {
        try {
            // When the cursor has run past the list, a new list is rolled and the cursor restarts
            // at 0 before it is read.
            if (e.skillCursor >= e.chosenSkills.length) {
                e.rollSkills();
                e.skillCursor = 0;
            }
        } catch (Exception ex) {
            // An exception here is only printed, and the lookup below still runs with whatever
            // cursor and list remain.
            ex.printStackTrace();
        }

        // The cursor is advanced right after the read, so each call uses exactly one entry.
        switch(e.chosenSkills[e.skillCursor++]) {
            case 0:
                e.nextAction = 1;
                break;
            case 1:
                e.nextAction = 1;
                break;
            case 2:
                e.nextAction = 1;
                break;
            case 3:
                e.nextAction = 6;
                break;
            case 4:
                e.nextAction = 7;
                break;
            case 5:
                e.nextAction = 4;
                break;
            case 6:
                e.nextAction = 3;
                break;
            case 7:
                e.nextAction = 8;
                break;
            case 8:
            case 11:
            case 12:
            default:
                break;
            case 9:
                e.nextAction = 14;
                break;
            case 10:
                e.nextAction = 15;
        }

    }

    /**
     * Only acts while nextAction is 0. It switches to state 31 when the hero is inside a square of
     * half-side sightRange around the enemy and that state is not already active.
     */
    public static void checkPlayerNearby(Enemy e) {
        switch(e.nextAction) {
            case 0:
                if (31 != e.state[10] && Math.abs(GameMain.hero.pos[0] - e.pos[0]) < e.sightRange && Math.abs(GameMain.hero.pos[1] - e.pos[1]) < e.sightRange) {
                    e.setState(31, 0, false, false, false);
                }
        }

    }

    /**
     * Direction flag for updateBob, where 0 means moving up (the offset falls) and 1 means moving
     * down; it is static, so all bobbing enemies share it.
     */
    private static int bobDown = 0;
    /**
     * Vertical offset shared by every enemy that updateBob moves; it swings between -32 and 32 in
     * steps of 2.
     */
    private static int bobOffset = 0;
    /**
     * Bobs an enemy in state 0 around its home row. Starting from 0, the offset falls to -32 over
     * 16 calls, flips, and on the way back up reaches 0, which triggers state 60.
     */
    public static void updateBob(Enemy e) {
        if (-1 == e.state[10]) {
            return;
        }

        if (e.state[10] == 0) {
            if (bobDown == 0) {
                bobOffset -= 2;
                if (bobOffset < -30) {
                    bobDown = 1;
                }
            } else {
                bobOffset += 2;
                if (bobOffset > 30) {
                    bobDown = 0;
                }
            }

            // The row index in state[16] is scaled by 24 pixels per row, and the shared offset is
            // added to it.
            e.pos[1] = (short)(e.state[16] * 24 + bobOffset);
            if (bobOffset == 0) {
                e.setState(60, 0, false, false, false);
            }
        }

    }

    /**
     * Does nothing once health is negative. In state -1 it places the enemy on a random tile near
     * home (state[15], state[16]) and starts state 40. Otherwise, on every 50th frame, it picks
     * state 62 when the hero is within 100 pixels on both axes and state 41 when the hero is
     * farther away.
     */
    public static void updateRoam(Enemy e) {
        if (e.health < 0) {
            return;
        }

        int signX;
        int signY;
        if (-1 == e.state[10]) {
            signX = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
            signY = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
            // Each axis gets a random sign times randomUpTo(3) tiles of offset from home, and
            // computeTilePos converts the tile into pixels in e.pos.
            e.state[0] = (short)(e.state[15] + signX * GameUtil.randomUpTo(3));
            e.state[1] = (short)(e.state[16] + signY * GameUtil.randomUpTo(3));
            ResourceManager.computeTilePos(e.state[0], e.state[1], e.pos);
            e.setState(40, e.state[9], false, false, false);
        } else if (Math.abs(e.pos[0] - GameMain.hero.pos[0]) < 100 && Math.abs(e.pos[1] - GameMain.hero.pos[1]) < 100) {
            if (GameMain.frameCounter % 50 == 0) {
                e.setState(62, e.state[9], false, false, false);
            }
        } else {
            if (GameMain.frameCounter % 50 == 0) {
                e.setState(41, e.state[9], false, false, false);
            }

        }
    }

    /**
     * While in state 0, the enemy counts waitTicks (except on map 30) and on every 50th frame
     * picks state 31 when randomUpTo(100) is below 40, or state 54 otherwise.
     */
    public static void updateRespawn(Enemy e) {
        int i;
        int signX;
        if (e.state[10] == 0) {
            if (ResourceManager.mapId != 30) {
                ++e.waitTicks;
            }

            if (GameMain.frameCounter % 50 == 0) {
                if (GameUtil.randomUpTo(100) < 40) {
                    e.setState(31, e.state[9], false, false, false);
                } else {
                    e.setState(54, e.state[9], false, false, false);
                }
            }
        }

        // After more than 300 ticks, this enemy moves to state 43, and every member of Enemy.squad
        // is restored to full health, placed on a random tile near its home, and set to state 40.
        if (e.waitTicks > 300) {
            e.waitTicks = 0;
            e.setState(43, 0, false, false, false);

            for(i = 0; i < Enemy.squad.size(); ++i) {
                Enemy member = (Enemy)Enemy.squad.elementAt(i);
                member.health = member.maxHealth;
                signX = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
                int signY = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
                member.state[0] = (byte)(member.state[15] + signX * GameUtil.randomUpTo(3));
                member.state[1] = (byte)(member.state[16] + signY * GameUtil.randomUpTo(3));
                ResourceManager.computeTilePos(member.state[0], member.state[1], member.pos);
                member.setState(40, 0, false, false, false);
            }
        }

    }

    /**
     * Matches updateRoam, except that when the hero is farther than 100 pixels, on every 50th
     * frame the enemy jumps to the hero's position and enters state 63.
     */
    public static void updateFollow(Enemy e) {
        if (e.health < 0) {
            return;
        }

        int signX;
        int signY;
        if (-1 == e.state[10]) {
            signX = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
            signY = GameUtil.randomUpTo(2) == 1 ? 1 : -1;
            e.state[0] = (byte)(e.state[15] + signX * GameUtil.randomUpTo(3));
            e.state[1] = (byte)(e.state[16] + signY * GameUtil.randomUpTo(3));
            ResourceManager.computeTilePos(e.state[0], e.state[1], e.pos);
            e.setState(40, e.state[9], false, false, false);
        } else if (Math.abs(e.pos[0] - GameMain.hero.pos[0]) < 100 && Math.abs(e.pos[1] - GameMain.hero.pos[1]) < 100) {
            if (GameMain.frameCounter % 50 == 0) {
                e.setState(62, e.state[9], false, false, false);
            }
        } else {
            if (GameMain.frameCounter % 50 == 0) {
                e.pos[0] = GameMain.hero.pos[0];
                e.pos[1] = GameMain.hero.pos[1];
                e.setState(63, 0, false, false, false);
            }

        }
    }

    /**
     * A defeat count of 4 or more is reset and sends this enemy to state 41 on layer 1. Ranged
     * types then count waitTicks and enter state 43 when end is set. Other types, in state 0 and
     * on every 400th frame, pick state 44 above 30% health and state 45 at or below it.
     */
    public static void updateAggro(Enemy e, boolean end) {
        if (Enemy.defeatedCount >= 4) {
            Enemy.defeatedCount = 0;
            e.setState(41, 0, false, false, false);
            e.setLayer(1);
        }

        if (e.isRangedType()) {
            ++e.waitTicks;
            if (end) {
                e.setState(43, 0, false, false, false);
            }
        } else if (e.state[10] == 0 && GameMain.frameCounter % 400 == 0) {
            // The product is taken before the division, so health 25 of 100 gives 25 and selects
            // state 45.
            if (e.health * 100 / e.maxHealth > 30) {
                e.setState(44, 0, false, false, false);
            } else {
                e.setState(45, 0, false, false, false);
            }
        }

    }

    /**
     * Only runs while Enemy.paused is set and the state is not 40, 41 or 43. It cycles nextAction
     * through 0, 2 and 3 and back to 0.
     */
    public static void updateWander(Enemy e, boolean end) {
        if (43 != e.state[10] && 40 != e.state[10] && 41 != e.state[10]) {
            if (!Enemy.paused) {
                return;
            }

            switch(e.nextAction) {
                case 0:
                    if (!e.isRangedType()) {
                        // In step 0, non-ranged enemies count randomDelay down; when it drops
                        // below 0, it is re-rolled with randomRange(40, 100) and an attack (state
                        // 31) starts.
                        --e.randomDelay;
                        if (e.randomDelay < 0) {
                            e.randomDelay = GameUtil.randomRange(40, 100);
                            e.nextAction = 2;
                            e.setState(31, e.state[9], false, false, false);
                        }
                    }
                    break;
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                default:
                    break;
                case 2:
                    if (end) {
                        e.nextAction = 3;
                    }
                    break;
                case 3:
                    ++e.attackCount;
                    // Step 3 lasts 11 calls after a reset to 0, because the return to step 0 needs
                    // attackCount above 10.
                    if (e.attackCount > 10) {
                        e.attackCount = 0;
                        e.nextAction = 0;
                    }
            }
        }


    }

    /**
     * Skips enemies in state 32 or with negative health. In step 1 the enemy walks toward the
     * fixed point (144, 120) until another actor with state[5] == 6 and a non-negative state[7]
     * comes within 20 pixels on both axes, and then it attacks.
     */
    public static void updateAttackState(Enemy e, boolean end) {
        if ( e.state[10] == 32 ) {
            return;
        }
        if ( e.health < 0 ) {
            return ;
        }

        int minDistance = 20;
        switch(e.nextAction) {
            case 0:
                if (!e.isRangedType()) {
                    e.nextAction = 1;
                }
                break;
            case 1:
                // look for a nearby enemy of type 6
                int direction = -1;
                for (int i = 0; i < GameMain.actors.size(); i++) {
                    Enemy other = (Enemy)GameMain.actors.elementAt(i);
                    if (other.state[7] > -1 && other.state[5] == 6) {
                        int distanceX = Math.abs(other.pos[0] - e.pos[0]);
                        int distanceY = Math.abs(other.pos[1] - e.pos[1]);
                        if (distanceX < minDistance && distanceY < minDistance) {
                            direction = other.pos[0] < other.pos[0] ? 3 : 1;
                            break;
                        }

                        if (distanceY < minDistance && distanceX < minDistance) {
                            direction = other.pos[1] < e.pos[1] ? 2 : 0;
                            break;
                        }
                    }
                }

                // Only whether direction is still -1 matters here, so any match found by the loop
                // ends the approach.
                if (-1 == direction) {
                    e.axisToggle = true;
                    e.stepTowardsAvoid((short)144, (short)120);
                } else {
                    e.setState(31, e.state[9], false, false, false);
                    e.nextAction = 2;
                }
                break;
            case 2:
                if (end) {
                    e.nextAction = 3;
                }
                break;
            case 3:
                ++e.attackCount;
                if (e.attackCount > 10) {
                    e.attackCount = 0;
                    e.nextAction = 0;
                }
        }

    }

    /**
     * Main melee driver for non-ranged enemies, stepping through nextAction. Step 0 asks
     * stepScript for a plan once the hero is within sightRange. Steps 1, 6, 7 and 8 close in until
     * getDirectionToPlayer reports alignment, then request an attack state. Step 4 walks home, and
     * step 16 turns toward the hero. Steps 2 and 3 form the shared wind-down.
     */
    public static void updateCombat(Enemy e, boolean end) {
        if ( e.health < 0 ) {
            return ;
        }

        switch(e.nextAction) {
            case 0: {
                if (!e.isRangedType()) {

                    if ((Math.abs(GameMain.hero.pos[0] - e.pos[0]) < e.sightRange &&
                                    Math.abs(GameMain.hero.pos[1] - e.pos[1]) < e.sightRange)) {
                        e.axisToggle = false;
                        stepScript(e);
                        return;
                    }
                    else if (Math.abs(GameMain.hero.pos[0] - e.pos[0]) > Camera.screenWidth / 2) {
                        return;
                    }

                }
                break;
            }
            case 1:
            case 6:
                if (!e.isRangedType()) {
                    short minDistance = 29;
                    // Only state[5] == 38 widens the alignment reach to 80 pixels; all other kinds
                    // use 29.
                    if (35 != e.state[5] && 38 == e.state[5]) {
                        minDistance = 80;
                    }

                    int i = getDirectionToPlayer(e, minDistance, 29);
                    // For state[5] == 39 the direction is forced to 0, so that kind attacks
                    // without approaching.
                    if (39 == e.state[5]) i = 0;

                    if ( -1 == i ) {
                        e.stepTowardsAvoid(GameMain.hero.pos[0], GameMain.hero.pos[1]);
                    } else {
                        if (1 == e.nextAction) {
                            e.setState(31, e.state[9], false, false, false);
                        } else if ( 6 == e.nextAction) {
                            // In step 6, state[5] == 35 enters the state-66 stance and moves to
                            // step 16 instead of the usual wind-down.
                            if (35 == e.state[5]) {
                                System.out.println("防御了");
                                e.setState(66, e.state[9], false, false, false);
                                e.nextAction = 16;
                                e.axisToggle = false;
                                return ;
                            } else {
                                e.setState(32, e.state[9], false, false, false);
                            }
                        }

                        e.axisToggle = false;
                        e.nextAction = 2;
                    }
                }
                break;
            case 2:
                if (end) {
                    e.nextAction = 3;
                }
                break;
            case 3:
                ++e.attackCount;
                if (e.attackCount > 10) {
                    e.attackCount = 0;
                    e.nextAction = 0;
                }
                break;
            case 4:
                if (!e.isRangedType()) {
                    short[] tile = new short[2];
                    // Step 4 converts the home tile to pixels each call and moves toward it; on
                    // arrival the enemy goes to step 5 in state 0.
                    ResourceManager.computeTilePos(e.state[15], e.state[16], tile);
                    if (e.stepTowards(tile[0], tile[1])) {
                        e.nextAction = 5;
                        e.setState(0, e.state[9], false, false, true);
                    }
                }
                break;
            case 5:
                if (e.isRangedType()) {
                    return;
                }
                break;
            case 7:
                if (!e.isRangedType()) {
                    // In step 7 the reach along the aim axis is 300 pixels and the side tolerance
                    // is 29 (10 for state[5] == 36). Kinds other than 30, 36 and 38 move to step 2
                    // without a new state.
                    short range = 300;
                    int direction = getDirectionToPlayer(e, range, 29);
                    if (36 == e.state[5]) {
                        direction = getDirectionToPlayer(e, range, 10);
                    }
                    if ( -1 == direction ) {
                        e.stepTowardsAvoid(GameMain.hero.pos[0], GameMain.hero.pos[1]);
                    } else {
                        if (30 == e.state[5]) {
                            e.setState(54, e.state[9], false, false, false);
                        } else if ( 36 == e.state[5] ){
                            e.setState(70, direction, false, false, false);
                        } else if ( 38 == e.state[5] ) {
                            e.setState(72, direction, false, false, false);
                            // The two rolls are independent: the first below 20 picks 75, then a
                            // second roll below 60 picks 74, and anything else picks 73.
                            if ( GameUtil.randomUpTo(100) < 20 ) {
                                e.teleportAttack = 75;
                            } else if ( GameUtil.randomUpTo( 100) < 60 ) {
                                e.teleportAttack = 74;
                            } else {
                                e.teleportAttack = 73;
                            }
                        }
                        e.nextAction = 2;
                    }
                }
                break;
            case 8:
                if (!e.isRangedType()) {
                    short minDistance = 29;
                    if (9 == e.state[5]) {
                        minDistance = 100;
                    } else if ( 35 == e.state[5]) {
                        minDistance = 100;
                        // For state[5] == 35, a stance still held in state 66 is dropped to state
                        // 0 before the distance check.
                        if (e.state[10] == 66) {
                            System.out.println("防御解除了");
                            e.setState(0, e.state[9], false, false, false);
                        }
                    } else if ( 36 == e.state[5]) {
                        minDistance = 100;
                    } else if ( 37 == e.state[5]) {
                        minDistance = 100;
                    }
                    int i = getDirectionToPlayer(e, minDistance, 29);
                    if (-1 == i) {
                        e.stepTowardsAvoid(GameMain.hero.pos[0], GameMain.hero.pos[1]);
                    } else {
                        if (35 == e.state[5]) {
                            e.setState(67, i, false, false, false);
                        } else if ( 36 == e.state[5]) {
                            e.setState(69, i, false, false, false);
                        } else if ( 37 == e.state[5] ) {
                            e.setState(71, i, false, false, false);
                        } else {
                            // Kinds other than 35, 36 and 37 use state 64, facing the returned
                            // direction.
                            e.setState(64, i, false, false, false);
                        }
                        e.axisToggle = false;
                        e.nextAction = 2;
                    }
                }
                break;
            case 16: {
                short minDistance = 100;
                int i = getDirectionToPlayer(e, minDistance, 29);
                if ((i > -1) && i != e.state[9] ) {  // 转换角度
                    // The facing is stored twice: state[7] holds the direction plus 20, and
                    // state[9] holds the raw direction.
                    e.state[7] = (byte)(i + 20);
                    e.state[9] = (short)i;
                }
                if (end) {
                    e.nextAction = 0;
                }
                break;
            }
        }

    }

    /**
     * Returns a facing toward the hero when the enemy is roughly in line with it, and -1
     * otherwise. Horizontal alignment means dx < minDistance and dy < sideDistance, and it gives 3
     * when the hero's x is smaller and 1 otherwise. Vertical alignment is checked second and gives
     * 2 when the hero's y is smaller and 0 otherwise. For example, an enemy at (100, 100), a hero
     * at (80, 110) and both limits at 29 return 3.
     */
    private static int getDirectionToPlayer(Enemy e, int minDistance, int sideDistance) {
        int distanceX = Math.abs(GameMain.hero.pos[0] - e.pos[0]);
        int distanceY = Math.abs(GameMain.hero.pos[1] - e.pos[1]);
        if (distanceX < minDistance && distanceY < sideDistance) {
            return GameMain.hero.pos[0] < e.pos[0] ? 3 : 1;
        } else if (distanceY < minDistance && distanceX < sideDistance) {
            return GameMain.hero.pos[1] < e.pos[1] ? 2 : 0;
        } else {
            return -1;
        }
    }

    /**
     * For non-ranged enemies in steps 0, 1, 7 and 8, it pushes the enemy toward a random waypoint
     * near its home tile. Each time a waypoint is reached, a new one is chosen and the next step
     * is decided.
     */
    public static void updateJitter(Enemy e, boolean end) {
        if (e.isRangedType()) {
            return;
        }
        switch(e.nextAction) {
            case 0:
            case 1:
            case 7:
            case 8:
                if (!e.isRangedType()) {
                    // The home target is in pixels: the tile indices times the tile size on each
                    // axis.
                    int[] targetPos = new int[]{e.state[15] * ResourceManager.tileSize[0], e.state[16] * ResourceManager.tileSize[1]};
                    // The waypoint is created on the first use only, and later calls keep it until
                    // it is reached.
                    if (e.altPath == null) {
                        e.altPath = new int[2];
                        if (GameUtil.randomUpTo(100) < 50) {
                            e.altPath[0] = targetPos[0] + GameUtil.randomSigned(50);
                        } else {
                            e.altPath[0] = targetPos[0] - GameUtil.randomSigned(50);
                        }

                        if (GameUtil.randomUpTo(100) < 50) {
                            e.altPath[1] = targetPos[1] - GameUtil.randomSigned(30);
                        } else {
                            e.altPath[1] = targetPos[1] + GameUtil.randomSigned(30);
                        }
                    }

                    byte delta = 2;
                    // These are signed differences, so the test passes when the enemy is less than
                    // 2 pixels past the waypoint, or anywhere before it, on both axes.
                    if (e.pos[0] - e.altPath[0] < delta && e.pos[1] - e.altPath[1] < delta) {
                        if (GameUtil.randomUpTo(100) < 50) {
                            e.altPath[0] = targetPos[0] + GameUtil.randomSigned(50);
                        } else {
                            e.altPath[0] = targetPos[0] - GameUtil.randomSigned(50);
                        }

                        if (GameUtil.randomUpTo(100) < 50) {
                            e.altPath[1] = targetPos[1] - GameUtil.randomSigned(30);
                        } else {
                            e.altPath[1] = targetPos[1] + GameUtil.randomSigned(30);
                        }

                        // Step 7 starts state 38 and step 8 starts state 39 with jumpPhase reset,
                        // and both continue with the step-2 wind-down; steps 0 and 1 draw the next
                        // plan from stepScript.
                        if (e.nextAction != 0 && 1 != e.nextAction) {
                            if (7 == e.nextAction) {
                                e.setState(38, e.state[9], false, false, true);
                                e.nextAction = 2;
                            } else if (8 == e.nextAction) {
                                e.jumpPhase = 0;
                                e.setState(39, e.state[9], false, false, true);
                                e.nextAction = 2;
                            }
                        } else {
                            stepScript(e);
                        }
                    }

                    // The push uses the offset from the waypoint on every call, whether or not a
                    // new waypoint was just picked.
                    e.knockBack(e.pos[0] - e.altPath[0], e.pos[1] - e.altPath[1]);
                    return;
                }
                break;
            case 2:
                if (end) {
                    e.nextAction = 3;
                }
                break;
            case 3:
                ++e.attackCount;
                if (e.attackCount > 10) {
                    e.attackCount = 0;
                    e.nextAction = 0;
                }
            // Step 3 falls through into these empty cases, so they add nothing after the counter
            // update.
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
        }

    }

    /**
     * Edge-flash strip built lazily by drawHurtFlash and cached for all later calls.
     */
    private static Image gradientImage;

    /**
     * Fills width by height pixels with an ARGB color at the origin of g's current translation. A
     * fully opaque alpha uses a plain fillRect, a zero alpha draws nothing, and any other alpha
     * goes through a drawRGB buffer with alpha processing.
     */
    public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color) {
        if (width > 0 && height > 0) {
            int a = -16777216 & color;
            if (a == -16777216) {
                g.setColor(color);
                g.fillRect(0, 0, width, height);
            } else if (a != 0) {
                int[] data = new int[width * height];
                data[0] = color;

                // fill the buffer by doubling the already copied part
                int len;
                // Each pass copies the filled prefix onto the next block, doubling it. For 10
                // pixels the copies are 1, 2, 4 and then a final 2, so only about log2(n)
                // arraycopy calls are needed.
                for(int filled = 1; filled < data.length; filled += len) {
                    len = filled;
                    if (filled + len > data.length) {
                        len = data.length - filled;
                    }

                    System.arraycopy(data, 0, data, filled, len);
                }

                g.drawRGB(data, 0, width, 0, 0, width, height, true);
            }

        }
    }

    /**
     * Slide-in distance for the edge strips; each draw lowers it by one until it reaches 0, where
     * the strips sit fully off screen.
     */
    public static byte gradientOffset = 0;
    /**
     * Draws a 20-pixel gradient strip along all four screen edges. The left strip sits at
     * gradientOffset - 20, the right one is mirrored, and the top and bottom ones are rotated
     * copies.
     */
    public static void drawHurtFlash(Graphics g) {
        int width = 20;
        // The colors are chosen only when the image is first built, so a later change to
        // GameMain.soundEnabled does not affect the cached strip.
        if (gradientImage == null) {
            int colorBegin = 0;
            int colorEnd = 0;
            if (GameMain.soundEnabled) {
                colorBegin = -65536;
                colorEnd = 16711680;
            } else {
                colorBegin = -1;
                colorEnd = 16777215;
            }

            int startGreen = colorBegin >> 8 & 255;
            int startBlue = colorBegin & 255;
            int endGreen = colorEnd >> 8 & 255;
            int endBlue = colorEnd & 255;
            int maxLength = 0;
            // The strip is as long as the larger screen side, so the same image covers both the
            // vertical and the rotated horizontal edges.
            if (Camera.screenHeight > Camera.screenWidth) {
                maxLength = Camera.screenHeight;
            } else {
                maxLength = Camera.screenWidth;
            }

            int[] buffer = new int[maxLength * width];

            for(int i = 0; i < maxLength; i++) {
                if (i == 0) {
                    for(int j = 0; j < width; j++) {
                        // Alpha falls from 255 at the edge by 255/20 per column: column 0 gives
                        // 255, column 10 gives 128 and column 19 gives 13. Red stays at 255, and
                        // green and blue move linearly from the start color toward the end color.
                        int alpha = 255 - j * 255 / width;
                        int red = 255 - j * 0 / width;
                        int green = startGreen - (startGreen - endGreen) * j / width;
                        int blue = startBlue - (startBlue - endBlue) * j / width;
                        buffer[j + i * width] = ((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
                    }
                } else {
                    // Only the first row is computed; each later row is a copy of it.
                    System.arraycopy(buffer, 0, buffer, i * width, width);
                }
            }

            gradientImage = Image.createRGBImage(buffer, width, maxLength, true);
        }

        g.drawRegion(gradientImage, 0, 0, width, Camera.screenHeight, Sprite.TRANS_NONE, gradientOffset - 20, 0, 0);
        g.drawRegion(gradientImage, 0, 0, width, Camera.screenHeight, Sprite.TRANS_MIRROR, Camera.screenWidth - gradientOffset, 0, 0);
        g.drawRegion(gradientImage, 0, 0, width, Camera.screenWidth, Sprite.TRANS_ROT90, 0, gradientOffset - 20, 0);
        g.drawRegion(gradientImage, 0, 0, width, Camera.screenWidth, Sprite.TRANS_MIRROR_ROT90, 0, Camera.screenHeight - gradientOffset, 0);
        // Each call brings the strips 1 pixel closer to the off-screen position, so setting
        // gradientOffset to 20 shows the full strips and lets them slide away over 20 calls.
        if (gradientOffset > 0) {
            --gradientOffset;
        }

    }
}
