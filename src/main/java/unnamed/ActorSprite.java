package unnamed;

import CE.Camera;
import CE.ResourceManager;
import CE.TileMap;
import javax.microedition.lcdui.Graphics;

public final class ActorSprite
{

    public ActorSprite()
    {
        pos = new short[6];
        state = new short[13];
        slist = new short[4];
    }

    public final void init(int i, int j, int k, TileMap tilemap, Enemy enemy)
    {
        target = enemy;
        gSprite = tilemap;
        pos[0] = (short)j;
        pos[1] = (short)k;
        short aword0[] = ResourceManager.computeTileCoords(j, k, null, true);
        state[0] = (byte)aword0[0];
        state[1] = (byte)aword0[1];
        state[2] = (byte)i;
        state[3] = 1;
        state[4] = 0;
        state[5] = (byte)(gSprite.cellCount >> 4 & 0x3f);
        state[6] = 0;
        state[7] = -1;
        state[10] = -1;
        active = true;
        finished = false;
    }

    public final void setPosition(int i, int j)
    {
        pos[0] = (short)i;
        pos[1] = (short)j;
        short aword0[] = ResourceManager.computeTileCoords(i, j, null, true);
        state[0] = (byte)aword0[0];
        state[1] = (byte)aword0[1];
    }

    public final void setStep(int i)
    {
        state[11] = (byte)i;
    }

    public final void setVelocity(int i, int j, int k)
    {
        state[9] = (byte)i;
        pos[2] = (short)j;
        pos[3] = (short)k;
    }

    public final void startMove(int i, int j)
    {
        pos[2] = 10;
        dir = j;
    }

    public final void reset()
    {
        arcStep = 0;
        arcVelocity = 0;
        scrX = 96;
        short aword0[] = new short[2];
        aword0[1] = (short)(GameUtil.randomUpTo(3) * 40);
        groundOffset = aword0;
    }

    public final void setFrame(int i, int j, int k, int l)
    {
        state[6] = 0;
        state[9] = 0;
        state[7] = (byte)j;
        state[10] = (byte)i;
        state[11] = (byte)l;
        state[12] = (byte)k;
        if(state[7] > -1)
            gSprite.expandBounds(state[7], slist, 0, 0, state[6], -1);
    }

    public final void update()
    {
        boolean flag = false;
        if(state[7] <= -1)
            return;
        int i = gSprite.cellCount & 0xf;
        if(state[4] == 0)
            try
            {
                state[3] = gSprite.getPartType(state[7], state[6]);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                state[3] = gSprite.getPartType(state[7], state[6]);
            }
        state[4]++;
        state[4] = (byte)(state[4] & 0x7f);
        int j = i * state[3];
        if(j < 2 || state[4] % j == 0)
        {
            state[4] = 0;
            int l = gSprite.cells[state[7]].length;
            int i1 = state[6];
            if(state[6] + 1 < l)
                state[6]++;
            else
            {
                state[6] = 0;
                finished = true;
                flag = true;
            }
            if(i1 != state[6])
                gSprite.expandBounds(state[7], slist, 0, 0, state[6], -1);
        }
        GameMain.repaintFlags |= 1;
        if(GameMain.consoleState == 4 || GameMain.consoleState == 5)
        {
            boolean flag1 = false;
            phaseDone = false;
            switch(phase)
            {
            default:
                break;

            case 4:
                if(GameMain.scrollX >= 140)
                {
                    state[6] = (byte)(gSprite.cells[state[7]].length - 1);
                    phase = 3;
                    flag1 = true;
                    phaseDone = true;
                }
                break;

            case 2:
                if(flag && state[8] <= 1)
                {
                    state[6] = (byte)(gSprite.cells[state[7]].length - 1);
                    phase = 3;
                    flag1 = true;
                    phaseDone = true;
                }
                break;

            case 1:
                if(flag && state[8] <= 1)
                {
                    phaseDone = true;
                    phase = 0;
                }
                break;

            case 3:
                phaseDone = true;
                state[6] = (byte)(gSprite.cells[state[7]].length - 1);
                flag1 = true;
                break;
            }
            if(flag1)
                return;
        }
        switch((byte)state[10])
        {
        default:
            break;

        case 0:
            pos[0] = GameMain.hero.pos[0];
            pos[1] = GameMain.hero.pos[1];
            if(flag)
            {
                if(state[8] > 0)
                    state[8]--;
                if(state[8] == 0 && !GameMain.hero.halfSpeed)
                {
                    state[7] = -1;
                    state[10] = -1;
                }
            }
            canMove(pos[0], pos[1], state[7], state[6]);
            break;

        case 1:
            if(pos[3] > 0)
            {
                pos[3] -= pos[2];
                if(pos[3] < 0)
                    pos[2] = (short)(pos[2] + pos[3]);
                short aword1[] = GameMain.findStep(pos[0], pos[1], pos[2], state[9]);
                short word2 = aword1[0];
                short word4 = aword1[1];
                if(canMove(word2, word4, 0, 0))
                {
                    pos[0] = word2;
                    pos[1] = word4;
                    short aword2[] = ResourceManager.computeTileCoords(pos[0], pos[1], null, true);
                    state[0] = (byte)aword2[0];
                    state[1] = (byte)aword2[1];
                    GameMain.repaintFlags |= 2;
                }
            }
            break;

        case 2:
            if(flag)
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
            digitTick++;
            TileMap dc1 = ResourceManager.uiSprites[39];
            if(digitTick > dc1.cells[0].length - 1)
            {
                digitTick = 0;
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 15:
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
            TileMap dc = ResourceManager.uiSprites[24];
            if(digitTick > dc.cells[0].length - 1)
            {
                digitTick = 0;
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 13:
            pos[0] = GameMain.hero.pos[0];
            pos[1] = GameMain.hero.pos[1];
            if(GameMain.hero.isAttacking && GameMain.hero.isStunned)
                state[7] = (short)((GameMain.hero.state[7] - 84) + 8 + (GameMain.hero.lastAction << 4));
            else
                state[7] = (short)(GameMain.hero.state[7] + (GameMain.hero.lastAction << 4));
            if(flag)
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
            pos[0] = (short)(scrX - ResourceManager.viewState[6]);
            scrX -= Player2.attackSpeed;
            if(flag)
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
            applyDrift();
            int i2 = ResourceManager.viewState[6];
            int k2 = pos[0] + i2;
            int i3 = ResourceManager.viewState[7];
            int l2 = pos[1] + i3;
            if(k2 < -Camera.screenWidth || l2 < -Camera.screenHeight || k2 > Camera.screenWidth * 2 || l2 > Camera.screenHeight * 2)
                state[7] = -1;
            byte byte0 = target.getMoveState();
            target.setMoveState(GameMain.hero.getMoveState());
            if(canMove(pos[0], pos[1], 0, 0))
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(GameMain.hero, (byte)state[5]);
            }
            target.setMoveState(byte0);
            break;

        case 4:
            byte byte3 = target.getMoveState();
            target.setMoveState(GameMain.hero.getMoveState());
            if(canMove(pos[0], pos[1], state[7], state[6]))
                target.attackTarget(GameMain.hero, (byte)state[5]);
            target.setMoveState(byte3);
            if(flag)
            {
                state[7] = -1;
                state[10] = -1;
            }
            break;

        case 10:
            applyDrift();
            int j2 = ResourceManager.viewState[6];
            int l3 = pos[0] + j2;
            int j3 = ResourceManager.viewState[7];
            int i4 = pos[1] + j3;
            if(l3 < -Camera.screenWidth || i4 < -Camera.screenHeight || l3 > Camera.screenWidth * 2 || i4 > Camera.screenHeight * 2)
                state[7] = -1;
            byte byte1 = target.getMoveState();
            target.setMoveState(GameMain.hero.getMoveState());
            if(canMove(pos[0], pos[1], 0, 0) && unit != null && !unit.canBeHit())
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(unit, (byte)state[5]);
                target.setMoveState(byte1);
            } else
            {
                target.setMoveState(byte1);
            }
            break;

        case 6:
            // arc: scrolls right while rising, then falls back toward the ground line
            pos[0] = (short)(scrX - ResourceManager.viewState[6]);
            scrX += 4;
            pos[1] += arcVelocity;
            arcStep++;
            if(arcStep < 10)
                arcVelocity--;
            else
                arcVelocity++;
            pos[0] += Player2.attackSpeed;
            int k3 = ResourceManager.viewState[6];
            int l4 = pos[0] + k3;
            int j4 = ResourceManager.viewState[7];
            int k4 = pos[1] + j4;
            if(l4 < -Camera.screenWidth || k4 < -Camera.screenHeight || l4 > Camera.screenWidth * 2 || k4 > Camera.screenHeight * 2)
                state[7] = -1;
            byte byte2 = target.getMoveState();
            target.setMoveState(GameMain.hero.getMoveState());
            if(arcStep > 10 && k4 > 160 + groundOffset[1])
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 7;
            }
            if(canMove(pos[0], pos[1], 0, 0))
            {
                state[6] = 0;
                state[7] = 1;
                state[10] = 2;
                target.attackTarget(GameMain.hero, (byte)state[5]);
            }
            target.setMoveState(byte2);
            break;

        case 8:
            break;

        case 11:
            state[7] = -1;
            state[10] = -1;
            break;
        }
    }

    private void applyDrift()
    {
        int i = FixedTrig.toFixed(pos[2]);
        int j = FixedTrig.multiply(FixedTrig.cos(dir), i);
        int k = FixedTrig.multiply(FixedTrig.sin(dir), i);
        pos[0] += FixedTrig.toInt(j);
        pos[1] += FixedTrig.toInt(k);
    }

    private boolean canMove(int i, int j, int k, int l)
    {
        if((state[12] & 0xf) != 0)
        {
            short aword0[] = gSprite.getPartRect(k, l, 0);
            if(aword0 == null)
                return false;
            short aword1[] = {
                (short)(i + aword0[0]), (short)(j + aword0[1]), (short)(i + aword0[2]), (short)(j + aword0[3])
            };
            if((state[12] & 8) != 0)
            {
                int i1 = ResourceManager.viewState[6];
                int k1 = aword1[0] + i1;
                int i2 = ResourceManager.viewState[7];
                int k2 = aword1[1] + i2;
                int i3 = ResourceManager.viewState[6];
                int k3 = aword1[2] + i3;
                int i4 = ResourceManager.viewState[7];
                int k4 = aword1[3] + i4;
                short aword2[] = {
                    (short)k1, (short)k2, (short)k3, (short)k4
                };
            }
            if((state[12] & 4) != 0)
            {
                Enemy driver = GameMain.findEnemyAt(aword1, target);
                if(driver != null)
                {
                    unit = driver;
                    return true;
                }
            }
        }
        return false;
    }

    protected final int getHeight(int i)
    {
        if(i < 2)
            return pos[1];
        else
            return state[1] * 100 + 100 - state[0];
    }

    protected final int getHoldTime()
    {
        return state[11];
    }

    public final void draw(Graphics g)
    {
        if(4 == phase)
            GameMain.drawScroller(g);
        if(state[7] <= -1)
            return;
        int i = ResourceManager.viewState[6];
        int j = pos[0] + i;
        int k = ResourceManager.viewState[7];
        int l = pos[1] + k;
        if(3 == state[2])
        {
            short aword0[] = new short[4];
            char ac[];
            int i1 = (ac = String.valueOf(value).toCharArray()).length;
            for(int l1 = i1 - 1; l1 >= 0; l1--)
            {
                int i2 = ac[l1] - 48;
                ResourceManager.uiSprites[24].computeBounds(aword0, 0, 0, digitTick, l1);
                if(GameMain.hero.criticalHit)
                    ResourceManager.uiSprites[44].drawFrame(g, j + aword0[0], l + aword0[1], digitFrames[digitTick], i2, 3);
                else
                if(GameMain.hero.heavyHit)
                    ResourceManager.uiSprites[45].drawFrame(g, j + aword0[0], l + aword0[1], digitFrames[digitTick], i2, 3);
                else
                    ResourceManager.uiSprites[22].drawFrame(g, j + aword0[0], l + aword0[1], digitFrames[digitTick], i2, 3);
            }

        } else
        if(4 == state[2])
        {
            short aword1[] = new short[4];
            char ac1[];
            int j1 = (ac1 = String.valueOf(value).toCharArray()).length;
            for(int j2 = j1 - 1; j2 >= 0; j2--)
            {
                int l2 = ac1[j2] - 48;
                ResourceManager.uiSprites[39].computeBounds(aword1, 0, 0, digitTick, j2);
                ResourceManager.uiSprites[38].drawFrame(g, j + aword1[0], l + aword1[1], digitFrames[digitTick], l2, 20);
            }

        } else
        if(5 == state[2])
            ResourceManager.uiSprites[28].drawFrame(g, j, l, iconFrame, -1, 20);
        else
        {
            ResourceManager.setClip(g, ResourceManager.viewport[0], ResourceManager.viewport[1], ResourceManager.viewport[2], ResourceManager.viewport[3]);
            try
            {
                gSprite.paintPart(g, state[7], j, l, state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
            }
            catch(Exception e)
            {
                gSprite.paintPart(g, state[7], j, l, state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
                e.printStackTrace();
            }
        }
        if(6 == state[10])
        {
            ResourceManager.uiSprites[25].drawFrame(g, j, 160 + groundOffset[1], 0, 0, 20);
        }
    }

    public final void setValue(int i)
    {
        value = i;
        digitTick = 0;
    }

    protected boolean active;
    protected boolean finished;
    protected TileMap gSprite;
    protected short pos[];
    // [0],[1] tile coords, [2] kind, [3] part type, [4] tick, [5] attack id, [6] frame,
    // [7] animation, [8] loops left, [9] direction, [10] mode, [11] hold time, [12] hit flags
    protected short state[];
    private short slist[];
    private int dir;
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
    private Enemy unit;
    private Enemy target;

    static 
    {
        byte abyte0[] = new byte[18];
        abyte0[0] = 3;
        abyte0[1] = 2;
        abyte0[2] = 1;
        abyte0[4] = 3;
        abyte0[5] = 2;
        abyte0[6] = 1;
        abyte0[12] = 1;
        abyte0[13] = 1;
        abyte0[14] = 2;
        abyte0[15] = 2;
        digitFrames = abyte0;
    }
}
