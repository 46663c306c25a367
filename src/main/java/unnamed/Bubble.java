package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Particle emitter: releases its particles from an emission area at a set
 * timing, moves and paints them, and while {@link #homing} is set steers them
 * toward ({@link #targetX}, {@link #targetY}).
 */
final class Bubble {

    /**
     * Particles are reused, never created here: emit restarts inactive ones in round-robin order,
     * starting at next.
     */
    private Particle[] particles;
    private int next;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    /**
     * count and interval default to one particle every tick until setTiming is called.
     */
    private int count = 1;
    private int interval = 1;
    private int tick;

    /** Ticks left; counts down by one per {@link #advance()} and goes negative. */
    public int timer;
    public int kind;
    /** While set, the particles home on (targetX, targetY). */
    public boolean homing;
    public int targetX;
    public int targetY;
    /** Homing step per tick, fixed point (FixedTrig). */
    public int homingStep;

    public Bubble() {
    }

    /** Stores the particles and places them at (x, y), which is also the default emission point. */
    public final void setParticles(Particle[] ps, int x, int y) {
        particles = ps;
        next = 0;
        minX = maxX = x;
        minY = maxY = y;
        for (int i = 0; i < ps.length; i++) {
            ps[i].setOrigin(x, y);
        }
    }

    /** Emission area: particles start at a random point of x0..x1, y0..y1. */
    public final void setBounds(int x0, int x1, int y0, int y1) {
        minX = x0;
        maxX = x1;
        minY = y0;
        maxY = y1;
    }

    /** Emits {@code count} particles every {@code interval} ticks. */
    public final void setTiming(int count, int interval) {
        this.count = count;
        this.interval = interval;
        tick = 0;
    }

    /**
     * One tick: emit on schedule, move the active particles, pull them toward the target, then
     * count the timer down. Does nothing until setParticles has run.
     */
    public final void advance() {
        if (particles == null) {
            return;
        }

        // An interval of 0 or below emits every tick and keeps the modulo from dividing by zero.
        // With interval 3, emission happens on ticks 0, 3, 6 and so on.
        if (interval <= 0 || tick % interval == 0) {
            emit(count);
        }
        ++tick;

        // Converted once per tick. A step that rounds to 0 or below turns homing off even while
        // homing is set.
        int step = FixedTrig.toInt(homingStep);
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (!p.active) {
                continue;
            }
            p.update();
            if (homing && step > 0) {
                int dx = targetX - p.posX;
                int dy = targetY - p.posY;
                // The distance is the larger axis gap, so the larger axis moves exactly step and
                // the other moves in proportion. dx 30, dy 10 and step 5 move the particle by 5
                // and 1 (integer division).
                int dist = Math.max(Math.abs(dx), Math.abs(dy));
                // Within one step the particle lands on the target and goes inactive. This also
                // keeps dist above zero for the division below.
                if (dist <= step) {
                    p.posX = targetX;
                    p.posY = targetY;
                    p.active = false;
                } else {
                    p.posX += dx * step / dist;
                    p.posY += dy * step / dist;
                }
            }
        }

        --timer;
    }

    /**
     * Each slot is scanned at most once, so a pool that is nearly full emits fewer than n
     * particles, or none.
     */
    private void emit(int n) {
        for (int tried = 0; tried < particles.length && n > 0; tried++) {
            Particle p = particles[next];
            next = (next + 1) % particles.length;
            if (!p.active) {
                p.setOrigin(GameUtil.randomRange(minX, maxX), GameUtil.randomRange(minY, maxY));
                p.activate();
                --n;
            }
        }
    }

    public final void paint(Graphics g, int dx, int dy) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            particles[i].draw(g, dx, dy);
        }
    }
}
