/*
 * Defines the contract for game objects that can draw themselves, report whether they are alive
 * and give a type code. It also holds shared lookup tables as interface fields, which are
 * implicitly public, static and final and are built once when the interface is initialized. Most
 * tables come from builder methods on the nested Tables class. Only the references are final, so
 * any code that writes into an array changes it for every user.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implemented by drawable game objects. Also holds shared constant data
 * tables.
 */
public interface Drawable {

    /* ---------------------- fields with computed defaults --------------- */

    // RGB colours.
    int[] palette = Tables.buildPalette();

    /**
     * Small tables are written inline; only the larger ones use a builder.
     */
    byte[][] directions = {{-1, 1}, {-1, -1}, {1, 2}};

    byte[][] spawnTable = Tables.buildSpawnTable();

    byte[][] ruleTable = Tables.buildRuleTable();
    byte[][] cornerTable = Tables.buildCornerTable();
    byte[][] edgeTable = Tables.buildEdgeTable();

    byte[][] boxLayouts = {{35, 10, 8, 20, 12}};
    byte[][] gapTable = {{5, 35, 10, 12}};

    byte[][] levelTable = Tables.buildLevelTable();

    /* ---------------------------- structure ------------------------------ */

    void render(Graphics graphics);

    boolean isAlive();

    byte getType();

    /* ----------------------- computed defaults --------------------------- */

    // a class, not static interface methods: MicroEmulator's class rewriting turns calls of
    // static interface methods into plain method references, and the interface fails to load
    final class Tables {
    static int[] buildPalette() {
        // The top byte is zero, so these are plain 0xRRGGBB values of the kind
        // Graphics.setColor(int) takes.
        int[] colors = new int[4];
        colors[0] = 0x00000000; // black
        colors[1] = 0x00FFFFFF; // white
        colors[2] = 0x000000FF; // blue
        colors[3] = 0x00FF0000; // red
        return colors;
    }

    static byte[][] buildSpawnTable() {
        // New byte arrays are zero-filled, so entries left unset read as 0; row 2, for example,
        // ends up as {0x05, 0, 0, 0}.
        byte[][] table = new byte[3][];
        byte[] row0 = new byte[4];
        row0[0] = 0x1A;
        row0[1] = 0x01;
        table[0] = row0;
        byte[] row1 = new byte[4];
        row1[0] = 0x40;
        row1[1] = 0x01;
        table[1] = row1;
        byte[] row2 = new byte[4];
        row2[0] = 0x05;
        table[2] = row2;
        return table;
    }

    static byte[][] buildRuleTable() {
        byte[][] table = new byte[2][];
        byte[] row0 = new byte[4];
        row0[0] = 0x23;
        row0[2] = 0x05;
        row0[3] = 0x05;
        table[0] = row0;
        byte[] row1 = new byte[4];
        row1[0] = 0x23;
        row1[1] = 0x0A;
        row1[2] = 0x02;
        row1[3] = 0x02;
        table[1] = row1;
        return table;
    }

    /**
     * A single row of three bytes; index 0 keeps its zero default.
     */
    static byte[][] buildCornerTable() {
        byte[][] table = new byte[1][];
        byte[] row0 = new byte[3];
        row0[1] = 0x05;
        row0[2] = 0x05;
        table[0] = row0;
        return table;
    }

    static byte[][] buildEdgeTable() {
        byte[][] table = new byte[1][];
        byte[] row0 = new byte[3];
        row0[0] = 0x23;
        row0[1] = 0x03;
        table[0] = row0;
        return table;
    }

    static byte[][] buildLevelTable() {
        // Each of the six rows holds nine bytes, and any index not assigned stays 0. In every row,
        // index 0 is left at 0 and index 8 is set to -1. Index 2 is -1 only in rows 1 and 4, and
        // index 7 is unset only in row 1.
        byte[][] table = new byte[6][];
        byte[] w0 = new byte[9];
        w0[1] = 0x01;
        w0[3] = 0x08;
        w0[4] = 0x01;
        w0[5] = 0x05;
        w0[6] = 0x42;
        w0[7] = 0x02;
        w0[8] = -1;
        table[0] = w0;

        byte[] w1 = new byte[9];
        w1[1] = 0x01;
        w1[2] = -1;
        w1[3] = 0x08;
        w1[5] = 0x05;
        w1[6] = 0x04;
        w1[8] = -1;
        table[1] = w1;

        byte[] w2 = new byte[9];
        w2[1] = 0x01;
        w2[3] = 0x08;
        w2[4] = 0x01;
        w2[5] = 0x05;
        w2[6] = 0x41;
        w2[7] = 0x02;
        w2[8] = -1;
        table[2] = w2;

        byte[] w3 = new byte[9];
        w3[1] = 0x01;
        w3[3] = 0x08;
        w3[5] = 0x05;
        w3[6] = 0x40;
        w3[7] = 0x02;
        w3[8] = -1;
        table[3] = w3;

        byte[] w4 = new byte[9];
        w4[1] = 0x01;
        w4[2] = -1;
        w4[3] = 0x08;
        w4[5] = 0x05;
        w4[6] = 0x02;
        w4[7] = 0x02;
        w4[8] = -1;
        table[4] = w4;

        byte[] w5 = new byte[9];
        w5[1] = 0x02;
        w5[3] = 0x08;
        w5[4] = 0x01;
        w5[5] = 0x05;
        w5[6] = 0x21;
        w5[7] = 0x02;
        w5[8] = -1;
        table[5] = w5;
        return table;
    }
    }
}
