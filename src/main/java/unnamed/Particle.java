package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;

/**
 * A single particle in a particle system. Holds its own kind, position,
 * velocity and visual parameters, and is rendered differently based on
 * particle kind.
 */
final class Particle {

    /* ---------------------------- pixel data ----------------------------- */

    private static int[] shadowPixels; // default shadow: translucent black
    private static int[] shadowPixelsAlt; // alt shadow: translucent red
    private static int[] glowPixels;
    private static int[] sparkPixels;
    private static int[] bigSparkPixels;

    static {
        // Each array is a square image read row by row (16 = 4x4, 9 = 3x3, 25 = 5x5). Unset
        // entries are 0, which is fully transparent because draw passes processAlpha true.
        shadowPixels = new int[16];   // used by render mode 4
        shadowPixels[1] = 0x33000000;
        shadowPixels[2] = 0x33000000;
        shadowPixels[4] = 0x33000000;
        shadowPixels[5] = 0x66000000;
        shadowPixels[6] = 0x66000000;
        shadowPixels[7] = 0x33000000;
        shadowPixels[8] = 0x33000000;
        shadowPixels[9] = 0x66000000;
        shadowPixels[10] = 0x66000000;
        shadowPixels[11] = 0x33000000;
        shadowPixels[13] = 0x33000000;
        shadowPixels[14] = 0x33000000;

        shadowPixelsAlt = new int[16];  // replaces shadowPixels when GameMain.soundEnabled is set
        shadowPixelsAlt[1] = 0x33FF0000;
        shadowPixelsAlt[2] = 0x33FF0000;
        shadowPixelsAlt[4] = 0x33FF0000;
        shadowPixelsAlt[5] = 0x66FF0000;
        shadowPixelsAlt[6] = 0x66FF0000;
        shadowPixelsAlt[7] = 0x33FF0000;
        shadowPixelsAlt[8] = 0x33FF0000;
        shadowPixelsAlt[9] = 0x66FF0000;
        shadowPixelsAlt[10] = 0x66FF0000;
        shadowPixelsAlt[11] = 0x33FF0000;
        shadowPixelsAlt[13] = 0x33FF0000;
        shadowPixelsAlt[14] = 0x33FF0000;

        glowPixels = new int[16];    // used by render mode 7 (soft orange glow)
        glowPixels[1] = 0x33FFBE21;
        glowPixels[2] = 0x33FFBE21;
        glowPixels[4] = 0x33FFBE21;
        glowPixels[5] = 0x66FFBE21;
        glowPixels[6] = 0x66FFBE21;
        glowPixels[7] = 0x33FFBE21;
        glowPixels[8] = 0x33FFBE21;
        glowPixels[9] = 0x66FFBE21;
        glowPixels[10] = 0x66FFBE21;
        glowPixels[11] = 0x33FFBE21;
        glowPixels[13] = 0x33FFBE21;
        glowPixels[14] = 0x33FFBE21;

        sparkPixels = new int[9];    // used by render mode 5 (small orange spark)
        sparkPixels[1] = 0xFFFF4E00;
        sparkPixels[3] = 0xFFFF4E00;
        sparkPixels[4] = 0xFFFFDE00;
        sparkPixels[5] = 0xFFFF4E00;
        sparkPixels[7] = 0xFFFF4E00;

        bigSparkPixels = new int[25]; // used by render mode 6 (larger spark)
        bigSparkPixels[2] = 0xFFFF4E00;
        bigSparkPixels[6] = 0xFFFF4E00;
        bigSparkPixels[7] = 0xFFFFDE00;
        bigSparkPixels[8] = 0xFFFF4E00;
        bigSparkPixels[10] = 0xFFFF4E00;
        bigSparkPixels[11] = 0xFFFFDE00;
        bigSparkPixels[12] = 0xFFFF0018;
        bigSparkPixels[13] = 0xFFFFDE00;
        bigSparkPixels[14] = 0xFFFF4E00;
        bigSparkPixels[16] = 0xFFFF4E00;
        bigSparkPixels[17] = 0xFFFFDE00;
        bigSparkPixels[18] = 0xFFFF4E00;
        bigSparkPixels[22] = 0xFFFF4E00;
    }

    /* --------------------------- fixed fields ----------------------------- */

    private int kind;

    /* -------------------- configurable visual properties ------------------ */

    int color = 0xFF600000; // ARGB fill color (default dark red)

    /* ------------------------ size & life cycle ---------------------------- */

    private int size = 1;
    private int sizeMin = 1;
    private int sizeMax = 1;
    private int sizeGrowth = 0;  // fixed-point growth rate
    private int sizeGrowthJitter = 0;
    private int sizeFixed;       // size in fixed point, grown by sizeGrowth each update
    private int life = 100;
    private int lifeMin = 100;
    private int lifeMax = 100;
    private int repeat = 0;

    /* --------------------------- motion --------------------------------- */

    int posX;
    int posY;
    private int originX;
    private int originY;
    public boolean active;
    private int speed = 0;
    private int speedMin = 0;
    private int speedMax = 0;
    private int accel = 0;
    private int accelRange = 0;

    /* --------------------------- angle ---------------------------------- */

    private int angle = 0;
    private int angleMin = 0;
    private int angleMax = 0;
    private int angleSpeed = 0;
    private int angleSpeedJitter = 0;

    /* ---------------------------- constructor --------------------------- */

    /**
     * @param renderMode rendering kind:
     *                   0 = square, 1 = filled circle, 4 = shadow,
     *                   5 = spark (small), 6 = spark (big), 7 = glow,
     *                   8 = sprite; other kinds draw nothing
     */
    public Particle(int renderMode) {
        kind = renderMode;
    }

    /**
     * Sets both the origin and the current position; activate later returns the particle to this
     * origin.
     */
    public final void setOrigin(int x, int y) {
        originX = x;
        posX = x;
        originY = y;
        posY = y;
    }

    /** Reset a particle to its origin and randomise its motion parameters. */
    public final void activate() {
        active = true;
        posX = originX;
        posY = originY;
        randomize();
    }

    /* -------------------------- update / render ------------------------- */

    public final void update() {
        if (!active) {
            return;
        }
        // active is taken from life before the decrement, so a particle with life n stays active
        // for n+1 updates. It still moves on the update that deactivates it.
        active = life >= 0;
        life--;

        // A repeating particle reseeds in the same update that its life runs out, so it never goes
        // inactive.
        if (repeat == 1 && life < 0) {
            activate();
        }

        angle += angleSpeed;
        speed += accel;
        // Clamped at 0, so a negative accel slows the particle to a stop but never reverses it.
        speed = speed > 0 ? speed : 0;
        sizeFixed += sizeGrowth;
        // size is the whole part of sizeFixed, so growth below one unit per update shows only
        // after several updates.
        size = FixedTrig.toInt(sizeFixed);

        // angle is a plain integer and is turned into fixed point before toRadians. speed is
        // already fixed point from randomize.
        int heading = FixedTrig.toRadians(FixedTrig.toFixed(angle));
        int dx = FixedTrig.multiply(FixedTrig.cos(heading), speed);
        int dy = FixedTrig.multiply(FixedTrig.sin(heading), speed);

        posX += FixedTrig.toInt(dx);
        posY += FixedTrig.toInt(dy);
    }

    /**
     * Draw the particle. Each kind draws itself a specific way.
     *
     * @param g        graphics context
     * @param offsetX  world X offset
     * @param offsetY  world Y offset
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (!active) {
            return;
        }
        // This swaps a static one way only: once soundEnabled is seen, every particle uses the alt
        // shadow and nothing swaps it back.
        if (GameMain.soundEnabled && shadowPixels != shadowPixelsAlt) {
            shadowPixels = shadowPixelsAlt;
        }

        switch (kind) {
        case 0:
            g.setColor(color);
            g.fillRect(posX + offsetX, posY + offsetY, size, size);
            break;

        case 1:
            g.setColor(color);
            g.fillArc(posX + offsetX, posY + offsetY, size, size, 0, 360);
            break;

        case 2:
            break;

        case 4:
            // Offset 0 and scanlength 4 match the 4x4 array; a different scanlength would shear
            // the image.
            g.drawRGB(shadowPixels, 0, 4, posX + offsetX, posY + offsetY, 4, 4, true);
            break;

        case 5:
            g.drawRGB(sparkPixels, 0, 3, posX + offsetX, posY + offsetY, 3, 3, true);
            break;

        case 6:
            g.drawRGB(bigSparkPixels, 0, 5, posX + offsetX, posY + offsetY, 5, 5, true);
            break;

        case 7:
            g.drawRGB(glowPixels, 0, 4, posX + offsetX, posY + offsetY, 4, 4, true);
            break;

        case 8:
            ResourceManager.uiSprites[25].paintPart(g, 0, posX + offsetX, posY + offsetY, 1, size, 20, Camera.screenWidth, Camera.screenHeight);
            break;

        default:
            break;
        }
    }

    /* -------------------------- size range ------------------------------- */

    public final void setSizeRange(int minSize, int maxSize, String growthStr, String jitterStr) {
        sizeMin = minSize;
        sizeMax = maxSize;
        // Growth and jitter are parsed as fixed-point strings. Growth is added to sizeFixed on
        // every update.
        sizeGrowth = FixedTrig.parseFixed(growthStr);
        sizeGrowthJitter = FixedTrig.parseFixed(jitterStr);
    }

    /* ---------------------------- life --------------------------------- */

    public final void setLifeRange(int min, int max) {
        lifeMin = min;
        lifeMax = max;
    }

    /** Flag this particle to reseed itself when it dies (for repeating emitters). */
    public final void setRepeat(int min, int max) {
        repeat = 1;
    }

    /** Reseed life, angle, speed and size using the configured ranges. */
    public final void randomize() {
        // Life, angle, speed and size are drawn fresh here. angleSpeed, accel and sizeGrowth
        // instead get a random offset added to their current value, so the offsets build up across
        // reseeds until the matching set call restores the base.
        life = GameUtil.randomRange(lifeMin, lifeMax);
        angle = GameUtil.randomRange(angleMin, angleMax);
        angleSpeed += GameUtil.randomSigned(angleSpeedJitter);
        // speedMin and speedMax are whole units; speed itself is kept in fixed point.
        speed = FixedTrig.toFixed(GameUtil.randomRange(speedMin, speedMax));
        accel += GameUtil.randomSigned(accelRange);
        size = GameUtil.randomRange(sizeMin, sizeMax);
        sizeFixed = FixedTrig.toFixed(size);
        sizeGrowth += GameUtil.randomSigned(sizeGrowthJitter);
    }

    /* -------------------------- speed range ------------------------------ */

    public final void setSpeedRange(int minSpd, int maxSpd, String accelStr, String accelRangeStr) {
        speedMin = minSpd;
        speedMax = maxSpd;
        accel = FixedTrig.parseFixed(accelStr);
        accelRange = FixedTrig.parseFixed(accelRangeStr);
    }

    /* --------------------------- angle range ----------------------------- */

    public final void setAngleRange(int minAngle, int maxAngle, int speed, int speedRange) {
        angleMin = minAngle;
        angleMax = maxAngle;
        angleSpeed = speed;
        angleSpeedJitter = speedRange;
    }
}
