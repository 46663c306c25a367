/*
 * Small shared helpers for drawing, random numbers and text splitting; every method is static and
 * the random helpers all draw from one generator seeded with the clock at class load.
 */
package unnamed;

import CE.Camera;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameUtil {
    private static Random random = new Random(System.currentTimeMillis());

    public static final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Camera.screenWidth, Camera.screenHeight);
    }

    /**
     * Both bounds are inclusive and may come in either order; for 3 and 5 the remainder is taken
     * modulo 3, giving 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    public static int randomUpTo(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * The remainder keeps the sign of the raw draw, so the result spans minus max to max.
     */
    public static int randomSigned(int max) {
        return random.nextInt() % (max + 1);
    }

    /**
     * Returns null for null text; otherwise adjacent or trailing separators yield empty entries,
     * so "a,,b," splits into "a", "", "b" and "".
     */
    public static String[] split(String text, char sep) {
        if (text == null || sep < 0) {
            return null;
        }

        Vector parts = new Vector();
        String[] result;

        String remaining = text;
        int idx = remaining.indexOf(sep);
        while (idx != -1) {
            parts.addElement(remaining.substring(0, idx));
            remaining = remaining.substring(idx + 1);
            idx = remaining.indexOf(sep);
        }

        parts.addElement(remaining);
        result = new String[parts.size()];

        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }

        return result;
    }
}
