/*
 * Runs one short-lived effect, projectile or floating number that is animated from a TileMap
 * sprite sheet. init must come first because it stores the map and the enemy. setFrame then picks
 * an animation and a mode; until it does, update and draw do nothing because state[7] is -1. Each
 * update first advances the frame timer, then applies an optional phase hold while the console is
 * in state 4 or 5, then runs the behaviour for mode state[10]. Hit tests and attacks go through
 * hitsEnemy, GameMain and the stored enemy, and an effect ends itself by setting state[7] and
 * state[10] back to -1.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import CE.TileMap;
import javax.microedition.lcdui.Graphics;

public final class ActorSprite
{

    /**
     * pos uses slots 0 to 3 for x, y, speed and remaining distance; state uses the 13 slots listed
     * beside its field; bounds receives the frame extents from expandBounds.
     */
    public ActorSprite()
    {
        pos = new short[6];
        state = new short[13];
        bounds = new short[4];
    }

    /**
     * Stores the map whose cells and cellCount drive timing, and the enemy that is later passed to
     * findEnemyAt and used as the attacker. The pixel position is turned into tile coordinates and
     * cast to byte, so they are kept in the range -128..127. Frame, tick and part type are reset,
     * and animation and mode are set to -1, so the object stays idle until setFrame.
     */
    public final void init(int kind, int x, int y, TileMap map, Enemy enemy)
    {
        target = enemy;
        sprites = map;
        pos[0] = (short)x;
        pos[1] = (short)y;
        short tile[] = ResourceManager.computeTileCoords(x, y, null, true);
        state[0] = (byte)tile[0];
        state[1] = (byte)tile[1];
        state[2] = (byte)kind;
        state[3] = 1;
        state[4] = 0;
        // The attack id is bits 4 to 9 of cellCount; for example, cellCount 0x125 gives 0x12,
        // which is 18.
        state[5] = (byte)(sprites.cellCount >> 4 & 0x3f);
        state[6] = 0;
        state[7] = -1;
        state[10] = -1;
        active = true;
        finished = false;
    }

    /**
     * The tile coordinates are recomputed along with the pixels because getSortKey uses state[0]
     * and state[1] in tile view modes.
     */
    public final void setPosition(int x, int y)
    {
        pos[0] = (short)x;
        pos[1] = (short)y;
        short tile[] = ResourceManager.computeTileCoords(x, y, null, true);
        state[0] = (byte)tile[0];
        state[1] = (byte)tile[1];
    }

    public final void setLayer(int layer)
    {
        state[11] = (byte)layer;
    }

    /**
     * Sets up mode 1 travel: the direction goes to GameMain.findStep, speed is the pixels per
     * update, and distance is what is left to cover.
     */
    public final void setVelocity(int direction, int speed, int distance)
    {
        state[9] = (byte)direction;
        pos[2] = (short)speed;
        pos[3] = (short)distance;
    }

    /**
     * Modes 3 and 10 read pos[2] and moveAngle in applyDrift on every update; here pos[2] is set
     * to 10.
     */
    public final void startMove(int speed, int angle)
    {
        pos[2] = 10;
        moveAngle = angle;
    }

    /**
     * Prepares the mode 6 arc: the step and velocity start at zero, scrX starts at screen x 96,
     * and the ground line is 160 plus a random multiple of 40.
     */
    public final void reset()
    {
        arcStep = 0;
        arcVelocity = 0;
        scrX = 96;
        short offset[] = new short[2];
        offset[1] = (short)(GameUtil.randomUpTo(3) * 40);
        groundOffset = offset;
    }

    /**
     * Restarts the animation at frame 0 and clears the direction. expandBounds runs only for a
     * real animation, because -1 means none.
     */
    public final void setFrame(int mode, int anim, int hitFlags, int layer)
    {
        state[6] = 0;
        state[9] = 0;
        state[7] = (byte)anim;
        state[10] = (byte)mode;
        state[11] = (byte)layer;
        state[12] = (byte)hitFlags;
        if(state[7] > -1)
            sprites.expandBounds(state[7], bounds, 0, 0, state[6], -1);
    }

    /**
     * animEnded is true only on the update where the frame wraps to 0; the mode handlers below use
     * it to count down the loops left in state[8].
     */
    public final void update()
    {
        boolean animEnded = false;
        if(state[7] <= -1)
            return;
        // The low 4 bits of cellCount give the ticks for each unit of part type.
        int frameDelay = sprites.cellCount & 0xf;
        // The part type is read only when the tick counter is 0, which is at the start of each
        // frame.
        if(state[4] == 0)
            try
            {
                state[3] = sprites.getPartType(state[7], state[6]);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                state[3] = sprites.getPartType(state[7], state[6]);
            }
        state[4]++;
        // Masking keeps the tick counter in 0..127, so the byte cast never goes negative.
        state[4] = (byte)(state[4] & 0x7f);
        int interval = frameDelay * state[3];
        // Example: a delay of 3 and part type 2 give 6, so the frame advances on every sixth
        // update. An interval below 2 advances on every update, and this also avoids taking a
        // modulo by zero.
        if(interval < 2 || state[4] % interval == 0)
        {
            state[4] = 0;
            int frameCount = sprites.cells[state[7]].length;
            int oldFrame = state[6];
            // After the last frame the animation wraps to 0 and marks both finished and animEnded.
            if(state[6] + 1 < frameCount)
                state[6]++;
            else
            {
                state[6] = 0;
                finished = true;
                animEnded = true;
            }
            if(oldFrame != state[6])
                sprites.expandBounds(state[7], bounds, 0, 0, state[6], -1);
        }
        GameMain.repaintFlags |= 1;
        // In console states 4 and 5 the phase can override the animation. Phase 4 waits until
        // scrollX reaches 140. Phase 2 waits until the animation ends with at most one loop left.
        // Both then pin the last frame and move to phase 3, which keeps holding it and skips mode
        // logic. Phase 1 returns to phase 0 on the same end condition and carries on.
        if(GameMain.consoleState == 4 || GameMain.consoleState == 5)
        {
            boolean holdLastFrame = false;
            phaseDone = false;
            switch(phase)
            {
            default:
                break;

            case 4:
                if(GameMain.scrollX >= 140)
                {
                    state[6] = (byte)(sprites.cells[state[7]].length - 1);
                    phase = 3;
                    holdLastFrame = true;
                    phaseDone = true;
                }
                break;

            case 2:
                if(animEnded && state[8] <= 1)
                {
                    state[6] = (byte)(sprites.cells[state[7]].length - 1);
                    phase = 3;
                    holdLastFrame = true;
                    phaseDone = true;
                }
                break;

            case 1:
                if(animEnded && state[8] <= 1)
                {
                    phaseDone = true;
                    phase = 0;
                }
                break;

            case 3:
                phaseDone = true;
                state[6] = (byte)(sprites.cells[state[7]].length - 1);
                holdLastFrame = true;
                break;
            }
            if(holdLastFrame)
                return;
        }
        switch((byte)state[10])
        {
        default:
            break;

        case 0:
            // Mode 0 follows the hero and tests hits with the current frame's rectangle. It
            // expires when its loops run out, unless the hero is in fury mode.
            pos[0] = GameMain.hero.pos[0];
            pos[1] = GameMain.hero.pos[1];
            if(animEnded)
            {
                if(state[8] > 0)
                    state[8]--;
                if(state[8] == 0 && !GameMain.hero.furyMode)
                {
                    state[7] = -1;
                    state[10] = -1;
                }
            }
            hitsEnemy(pos[0], pos[1], state[7], state[6]);
            break;

        case 1:
            if(pos[3] > 0)
            {
                // If the remaining distance goes below zero, the last step is shortened by the
                // overshoot. For example, distance 4 and speed 10 give -6, so the step becomes 4.
                pos[3] -= pos[2];
                if(pos[3] < 0)
                    pos[2] = (short)(pos[2] + pos[3]);
                short step[] = GameMain.findStep(pos[0], pos[1], pos[2], state[9]);
                short nextX = step[0];
                short nextY = step[1];
                // The position moves only when hitsEnemy reports an enemy at the candidate point;
                // otherwise the object stays where it is while its distance still runs down.
                if(hitsEnemy(nextX, nextY, 0, 0))
                {
                    pos[0] = nextX;
                    pos[1] = nextY;
                    short tile[] = ResourceManager.computeTileCoords(pos[0], pos[1], null, true);
                    state[0] = (byte)tile[0];
                    state[1] = (byte)tile[1];
                    GameMain.repaintFlags |= 2;
                }
            }
            break;

        case 2:
            if(animEnded)
            {
                if(state[8] > 0)
                    state[8]--;
                if(state[8] == 0)
                {
                    state[7] = -1;
                    state[10] = -1;
                }
            }
            break;

        case 14:
            // Modes 14 and 5 step digitTick through the frame count of uiSprites[39] or
            // uiSprites[24]; draw uses digitTick as an index into digitFrames.
            digitTick++;
            if(digitTick > ResourceManager.uiSprites[39].cells[0].length - 1)
            {
                digitTick = 0;
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 15:
            // Counting from tick 0, the effect expires on the 19th update.
            tick++;
            if(tick > 18)
            {
                tick = 0;
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 5:
            digitTick++;
            if(digitTick > ResourceManager.uiSprites[24].cells[0].length - 1)
            {
                digitTick = 0;
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 13:
            // Mirrors the hero's animation, offset by lastAction times 16. When the hero is both
            // attacking and stunned, the index is also moved down by 76; for example, hero
            // animation 90 with lastAction 1 gives 90-84+8+16, which is 30.
            pos[0] = GameMain.hero.pos[0];
            pos[1] = GameMain.hero.pos[1];
            if(GameMain.hero.isAttacking && GameMain.hero.isStunned)
                state[7] = (short)((GameMain.hero.state[7] - 84) + 8 + (GameMain.hero.lastAction << 4));
            else
                state[7] = (short)(GameMain.hero.state[7] + (GameMain.hero.lastAction << 4));
            if(animEnded)
            {
                if(state[8] > 0)
                    state[8]--;
                if(state[8] == 0 && !GameMain.hero.recovering)
                {
                    state[7] = -1;
                    state[10] = -1;
                }
            }
            break;

        case 12:
            // Modes 12, 16 and 17 last until timers[0], timers[1] or timers[2] of the target
            // become negative.
            if(target.timers[0] < 0)
            {
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 16:
            if(target.timers[1] < 0)
            {
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 17:
            if(target.timers[2] < 0)
            {
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 7:
            // scrX is in screen space, so subtracting the view offset gives the world x; it then
            // moves left by Player2.runSpeed on each update.
            pos[0] = (short)(scrX - ResourceManager.viewState[6]);
            scrX -= Player2.runSpeed;
            if(animEnded)
            {
                if(state[8] > 0)
                    state[8]--;
                if(state[8] == 0)
                {
                    state[7] = -1;
                    state[10] = -1;
                }
            }
            break;

        case 3:
            // The shot is dropped once it is more than a full screen past any edge. For the hit
            // test, the target's layer is set to the hero's layer and restored afterwards. A hit
            // switches to mode 2 with animation 1 and attacks the hero with the attack id.
            applyDrift();
            int shotX = pos[0] + ResourceManager.viewState[6];
            int shotY = pos[1] + ResourceManager.viewState[7];
            if(shotX < -Camera.screenWidth || shotY < -Camera.screenHeight || shotX > Camera.screenWidth * 2 || shotY > Camera.screenHeight * 2)
                state[7] = -1;
            byte shotLayer = target.getLayer();
            target.setLayer(GameMain.hero.getLayer());
            if(hitsEnemy(pos[0], pos[1], 0, 0))
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(GameMain.hero, (byte)state[5]);
            }
            target.setLayer(shotLayer);
            break;

        case 4:
            // Uses the current frame's rectangle, so attackTarget is called on every update in
            // which hitsEnemy finds an enemy, until the animation ends.
            byte blastLayer = target.getLayer();
            target.setLayer(GameMain.hero.getLayer());
            if(hitsEnemy(pos[0], pos[1], state[7], state[6]))
                target.attackTarget(GameMain.hero, (byte)state[5]);
            target.setLayer(blastLayer);
            if(animEnded)
            {
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 10:
            applyDrift();
            int boltX = pos[0] + ResourceManager.viewState[6];
            int boltY = pos[1] + ResourceManager.viewState[7];
            if(boltX < -Camera.screenWidth || boltY < -Camera.screenHeight || boltX > Camera.screenWidth * 2 || boltY > Camera.screenHeight * 2)
                state[7] = -1;
            byte boltLayer = target.getLayer();
            target.setLayer(GameMain.hero.getLayer());
            // An attack happens only when an enemy was found and that enemy's canBeHit returns
            // false; the struck enemy is passed as the one being attacked.
            if(hitsEnemy(pos[0], pos[1], 0, 0) && unit != null && !unit.canBeHit())
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(unit, (byte)state[5]);
                target.setLayer(boltLayer);
            } else
            {
                target.setLayer(boltLayer);
            }
            break;

        case 6:
            // arc: scrolls right while rising, then falls back toward the ground line
            pos[0] = (short)(scrX - ResourceManager.viewState[6]);
            // Velocity falls by 1 for steps 1 to 9, reaching -9, and then rises again, so the shot
            // goes up and then comes back down.
            scrX += 4;
            pos[1] += arcVelocity;
            arcStep++;
            if(arcStep < 10)
                arcVelocity--;
            else
                arcVelocity++;
            pos[0] += Player2.runSpeed;
            int arcX = pos[0] + ResourceManager.viewState[6];
            int arcY = pos[1] + ResourceManager.viewState[7];
            if(arcX < -Camera.screenWidth || arcY < -Camera.screenHeight || arcX > Camera.screenWidth * 2 || arcY > Camera.screenHeight * 2)
                state[7] = -1;
            byte arcLayer = target.getLayer();
            target.setLayer(GameMain.hero.getLayer());
            // After step 10, passing the ground line turns the shot into mode 7. A hit is checked
            // afterwards and overrides that with mode 2.
            if(arcStep > 10 && arcY > 160 + groundOffset[1])
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 7;
            }
            if(hitsEnemy(pos[0], pos[1], 0, 0))
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(GameMain.hero, (byte)state[5]);
            }
            target.setLayer(arcLayer);
            break;

        case 8:
            break;

        case 11:
            // Mode 11 ends immediately on its first update.
            state[7] = -1;
            state[10] = -1;
            break;
        }
    }

    private void applyDrift()
    {
        // The speed is converted to fixed point and scaled by the cosine and sine of moveAngle,
        // then turned back into whole pixels with FixedTrig.
        int speed = FixedTrig.toFixed(pos[2]);
        int dx = FixedTrig.multiply(FixedTrig.cos(moveAngle), speed);
        int dy = FixedTrig.multiply(FixedTrig.sin(moveAngle), speed);
        pos[0] += FixedTrig.toInt(dx);
        pos[1] += FixedTrig.toInt(dy);
    }

    /**
     * Returns false when the low 4 bits of the hit flags are zero, when the frame has no part
     * rectangle, or when bit 4 is clear. Otherwise it offsets the part rectangle to (x, y) and
     * asks GameMain.findEnemyAt, passing the target. A struck enemy is kept in unit for mode 10.
     */
    private boolean hitsEnemy(int x, int y, int anim, int frame)
    {
        if((state[12] & 0xf) != 0)
        {
            short partRect[] = sprites.getPartRect(anim, frame, 0);
            if(partRect == null)
                return false;
            short box[] = {
                (short)(x + partRect[0]), (short)(y + partRect[1]), (short)(x + partRect[2]), (short)(y + partRect[3])
            };
            if((state[12] & 8) != 0)
            {
                int left = box[0] + ResourceManager.viewState[6];
                int top = box[1] + ResourceManager.viewState[7];
                int right = box[2] + ResourceManager.viewState[6];
                int bottom = box[3] + ResourceManager.viewState[7];
                short screenBox[] = {
                    (short)left, (short)top, (short)right, (short)bottom
                };
            }
            if((state[12] & 4) != 0)
            {
                Enemy struck = GameMain.findEnemyAt(box, target);
                if(struck != null)
                {
                    unit = struck;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * View modes below 2 sort by y. Other view modes sort by tile row times 100 plus 100 minus the
     * column; for example, row 3 and column 5 give 395.
     */
    protected final int getSortKey(int viewMode)
    {
        if(viewMode < 2)
            return pos[1];
        else
            return state[1] * 100 + 100 - state[0];
    }

    protected final int getLayer()
    {
        return state[11];
    }

    public final void draw(Graphics g)
    {
        // Phase 4 draws the scroller even when no animation is set.
        if(4 == phase)
            GameMain.drawScroller(g);
        if(state[7] <= -1)
            return;
        int offsetX = ResourceManager.viewState[6];
        int screenX = pos[0] + offsetX;
        int offsetY = ResourceManager.viewState[7];
        int screenY = pos[1] + offsetY;
        // Kinds 3 and 4 draw the value's decimal digits from right to left. Each character minus
        // '0' selects a glyph, digitTick picks the frame through digitFrames, and the kind 3 font
        // depends on whether the hero's hit was critical or heavy.
        if(3 == state[2])
        {
            short bounds[] = new short[4];
            char digits[];
            int count = (digits = String.valueOf(value).toCharArray()).length;
            for(int index = count - 1; index >= 0; index--)
            {
                int digit = digits[index] - 48;
                ResourceManager.uiSprites[24].computeBounds(bounds, 0, 0, digitTick, index);
                if(GameMain.hero.criticalHit)
                    ResourceManager.uiSprites[44].drawFrame(g, screenX + bounds[0], screenY + bounds[1], digitFrames[digitTick], digit, 3);
                else
                if(GameMain.hero.heavyHit)
                    ResourceManager.uiSprites[45].drawFrame(g, screenX + bounds[0], screenY + bounds[1], digitFrames[digitTick], digit, 3);
                else
                    ResourceManager.uiSprites[22].drawFrame(g, screenX + bounds[0], screenY + bounds[1], digitFrames[digitTick], digit, 3);
            }

        } else
        if(4 == state[2])
        {
            short bounds[] = new short[4];
            char digits[];
            int count = (digits = String.valueOf(value).toCharArray()).length;
            for(int index = count - 1; index >= 0; index--)
            {
                int digit = digits[index] - 48;
                ResourceManager.uiSprites[39].computeBounds(bounds, 0, 0, digitTick, index);
                ResourceManager.uiSprites[38].drawFrame(g, screenX + bounds[0], screenY + bounds[1], digitFrames[digitTick], digit, 20);
            }

        } else
        if(5 == state[2])
            ResourceManager.uiSprites[28].drawFrame(g, screenX, screenY, iconFrame, -1, 20);
        else
        {
            // Painting is clipped to the viewport before the sprite part is drawn.
            ResourceManager.setClip(g, ResourceManager.viewport[0], ResourceManager.viewport[1], ResourceManager.viewport[2], ResourceManager.viewport[3]);
            try
            {
                sprites.paintPart(g, state[7], screenX, screenY, state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
            }
            catch(Exception e)
            {
                sprites.paintPart(g, state[7], screenX, screenY, state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
                e.printStackTrace();
            }
        }
        // Mode 6 also draws a marker at the arc's ground line.
        if(6 == state[10])
        {
            ResourceManager.uiSprites[25].drawFrame(g, screenX, 160 + groundOffset[1], 0, 0, 20);
        }
    }

    /**
     * Restarts the digit animation for the new number.
     */
    public final void setValue(int amount)
    {
        value = amount;
        digitTick = 0;
    }

    protected boolean active;
    protected boolean finished;
    protected TileMap sprites;
    /**
     * Slots 0 and 1 are world pixels; the screen position is these plus
     * ResourceManager.viewState[6] and viewState[7].
     */
    protected short pos[];
    // [0],[1] tile coords, [2] kind, [3] part type, [4] tick, [5] attack id, [6] frame,
    // [7] animation, [8] loops left, [9] direction, [10] mode, [11] layer, [12] hit flags
    protected short state[];
    private short bounds[];
    private int moveAngle;
    protected byte phase;
    protected boolean phaseDone;
    private short groundOffset[] = new short[2];
    private static byte digitFrames[];
    private int scrX;
    private int arcStep;
    private int arcVelocity;
    private int value;
    private int digitTick;
    public int tick;
    public int iconFrame;
    /**
     * The enemy last found by hitsEnemy.
     */
    private Enemy unit;
    private Enemy target;

    /**
     * Maps digitTick to a glyph frame for the 18 ticks it can take; digitTick must stay below 18
     * for draw to index this table.
     */
    static 
    {
        byte frames[] = new byte[18];
        frames[0] = 3;
        frames[1] = 2;
        frames[2] = 1;
        frames[4] = 3;
        frames[5] = 2;
        frames[6] = 1;
        frames[12] = 1;
        frames[13] = 1;
        frames[14] = 2;
        frames[15] = 2;
        digitFrames = frames;
    }
}
