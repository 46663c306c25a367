package unnamed;

import CE.Camera;
import CE.ResourceManager;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A widget built from a list of draw commands. Each command is a short[] whose element 0 is the
 * type code that render switches on, and ints wider than 16 bits are stored as a low and a high
 * half. Odd type codes are drawn only while the widget is both selected and enabled.
 */
public final class UiWidget implements Drawable {

    public short originX;
    public short originY;
    public short width;
    public short height;
    public boolean selected;
    public boolean visible;
    public boolean enabled;
    /**
     * Null until the first add call. findElement needs it non-null, while render and removeElement
     * accept null.
     */
    public Vector commands;
    /**
     * TEXT_LINE commands index this with cmd[1].
     */
    public String[] labels;
    /** Pre-wrapped scroll text lines (computed when scroll-text command is added). */
    private String[] wrappedLines;

    /** Creates an item at the given position with the given size; the last argument is not used. */
    public UiWidget(int x, int y, int w, int h, int bgUnused) {
        this.originX = (short) x;
        this.originY = (short) y;
        this.width = (short) w;
        this.height = (short) h;
        this.visible = true;
        this.touchable = false;
        this.enabled = true;
    }

    /** Lets the pointer select this item (see UiPanel.isAlive); the argument is ignored. */
    public final void enableTouch(boolean value) {
        this.touchable = true;
    }

    public final void setSelectable(boolean selectable) {
        // When false, odd-typed commands stop drawing even while selected.
        this.enabled = selectable;
    }

    public boolean touchable;

    /** Creates an item at the origin with the given size; the last argument is not used. */
    public UiWidget(int w, int h, int bgUnused) {
        // Origin stays at 0,0 and touchable stays false.
        this.width = (short) w;
        this.height = (short) h;
        this.visible = true;
        this.enabled = true;
    }

    public final void setTexts(String[] labels) {
        this.labels = labels;
    }

    // ── Command builders ──

    public final void addHeroAnimation(int x, int y, int set, int[] coords) {
        // Type 8: three values passed to the hero draw call, then the clip rectangle
        short[] cmd = new short[8];
        // Type 8 is even, so it is drawn whether or not the widget is selected. coords needs at
        // least four entries, used as clip x, y, width and height.
        cmd[0] = 8;
        cmd[1] = (short) x;
        cmd[2] = (short) y;
        cmd[3] = (short) set;
        cmd[4] = (short) coords[0];
        cmd[5] = (short) coords[1];
        cmd[6] = (short) coords[2];
        cmd[7] = (short) coords[3];
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * A negative outlineColor turns the outline off.
     */
    public final void addText(int labelIdx, int x, int y, int anchor, int outlineColor, int textColor) {
        // Type 0 (TEXT_LINE): label index, x, y, anchor, outline color (two halves), text color (two halves),
        // position mode, visible line count, scroll step, start x, start y
        // Lines in the label are separated by '/'
        short[] cmd = new short[14];
        cmd[0] = 0;          // type
        cmd[1] = (short) labelIdx;
        cmd[2] = (short) x;
        cmd[3] = (short) y; cmd[4] = (short) anchor;
        cmd[5] = (short) outlineColor;         // outline color in two halves
        cmd[6] = (short) (outlineColor >> 16);
        cmd[7] = (short) textColor;         // text color in two halves
        cmd[8] = (short) (textColor >> 16);
        cmd[9] = 0;  // position mode (0 = relative to origin, otherwise absolute)
        // Render moves cmd[3] while scrolling. cmd[12] and cmd[13] keep the starting x and y, and
        // cmd[13] is both the clip top and the reset point.
        cmd[10] = -1; cmd[11] = 0; cmd[12] = cmd[2]; cmd[13] = cmd[3]; // no clipping, no scrolling, start position
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * Only x, y, clipWidth, clipHeight, color and scrollSpeed are used, and label 0 supplies the
     * text, so setTexts must come first. A widget holds a single wrappedLines array, so a second
     * type 18 command would draw the same lines.
     */
    public final void addTextArea(int labelIdx, int clipWidth, int clipHeight,
                                        int x, int y, int anchor, int outlineColor, int color, int scrollOffset, int scrollSpeed) {
        // Type 18 (SCROLLING_TEXT): x, y, anchor, outline color, text color, scroll offset, scroll step, clip width, clip height
        short[] cmd = new short[13];
        cmd[0] = 18;    // type
        cmd[1] = 0;     // unused
        cmd[2] = (short) x; cmd[3] = (short) y; cmd[4] = 20; // anchor = top-left
        cmd[5] = 0; cmd[6] = 0; cmd[7] = (short) color; // outline color black, text color (lo, hi)
        cmd[8] = (short) (color >> 16);
        cmd[9] = 0;     // scroll offset
        cmd[10] = (short) scrollSpeed;  // scrollSpeed
        cmd[11] = (short) clipWidth; // clip and wrap width
        cmd[12] = (short) clipHeight;        // clip height
        // Wrap the first label to the clip width
        wrappedLines = TextUtil.wrapText(GameMain.font, labels[0], cmd[11], 1, true);
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /** Update scroll text: wrap the given text and reset the scroll offset. */
    public final void setText(String scrollText, int unused, int unused2) {
        // Needs a type 18 command from addTextArea. With none, findElement returns null (or throws
        // while the list is null) and the next line throws NullPointerException.
        short[] cmd = findElement((byte) 18, 0);
        cmd[9] = 0; // reset scroll offset for new text
        // Wraps to the stored clip width cmd[11], so the width given to addTextArea still applies.
        wrappedLines = TextUtil.wrapText(GameMain.font, scrollText, cmd[11], 1, true);
    }

    /**
     * A frame of -1 draws every part of the animation, and the last slot of -1 leaves fill
     * clipping off.
     */
    public final void addImage(int sheet, int animation, int frame, int x, int y, int anchor) {
        // Type 4 (SPRITE_FRAME): sprite sheet, animation, frame (-1 = all), x, y, anchor, fill percent (-1 = none)
        short[] cmd = new short[8];
        cmd[0] = 4;  // type
        cmd[1] = (short) sheet; cmd[2] = (short) animation; cmd[3] = (short) frame;
        cmd[4] = (short) x; cmd[5] = (short) y; cmd[6] = (short) anchor; cmd[7] = -1;
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * animSpeed must not be zero because render takes frameCounter modulo it. loopMode 0 repeats,
     * 1 stops and hides after the last index, and 2 stops and keeps drawing.
     */
    public final void addAnimatedImage(int sheet, int firstFrame, int totalFrames, int animSpeed,
                                         int x, int y, int loopMode, int anchor) {
        // Type 20 (ANIMATED_SPRITE): sprite sheet, first index, span, delay, x, y, anchor, current index, loop mode
        short[] cmd = new short[10];
        cmd[0] = 20; // type
        cmd[1] = (short) sheet; cmd[2] = (short) firstFrame; cmd[3] = (short) totalFrames; cmd[4] = (short) animSpeed;
        cmd[5] = (short) x; cmd[6] = (short) y; cmd[7] = (short) anchor;
        cmd[8] = (short) firstFrame; cmd[9] = (short) loopMode;
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    // ── Command lookup/remove ──

    /** Returns the index-th command of the given type, or null if there is none. */
    public final short[] findElement(byte type, int index) {
        // Throws NullPointerException until something has been added, since commands is still
        // null.
        int size = commands.size();
        if (size == 0) return null;
        int count = 0;
        for (int i = 0; i < size; i++) {
            short[] cmd = (short[]) commands.elementAt(i);
            // index counts only commands of this type, so index 1 is the second match, not list
            // position 1.
            if (cmd[0] == type && count == index) return cmd;
            if (cmd[0] == type) count++;
        }
        return null;
    }

    /**
     * index is a position in the whole list across all types, not the per-type index that
     * findElement takes.
     */
    public final void removeElement(int index) {
        if (commands != null) {
            commands.removeElementAt(index);
        }
    }

    // ── Specialized wrappers ──

    public final void setCursorImage(int sheet, int animation, int frame, int x, int y, int anchor) {
        // Only x and y are used, with sheet 29, frame 0 and top-left anchor fixed. Type 5 is odd,
        // so the cursor shows only while the widget is selected and enabled.
        short[] cmd = new short[8];
        cmd[0] = 5;     // type
        cmd[1] = 29;              // sprite sheet
        cmd[2] = 0; cmd[3] = 0;              // animation 0, frame 0
        cmd[4] = (short)x; cmd[5] = (short)y;
        cmd[6] = 20;              // anchor = top-left
        cmd[7] = -1;              // no fill percentage
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * Only width, height, x and y are used. Sheet 26, animation 3, interior tiles on, background
     * off and top-left anchor are fixed.
     */
    public final void addPanelBox(int sheet, int animation, int width, int height, int x, int y,
                                  int interiorFlag, int backgroundFlag, int backgroundSheet, int backgroundAnimation, int anchor) {
        // Type 10 (BOX_GRID):
        //              cmd[1] sprite sheet, cmd[2] animation, cmd[3] width, cmd[4] height, cmd[5] x, cmd[6] y,
        //              cmd[7] interior flag (0 = draw tiles), cmd[8] anchor
        //              cmd[9] cellW, cmd[10] cellH, cmd[11] columns, cmd[12] rows
        //              cmd[13] background flag (0 = draw background), cmd[14] tile offset x, cmd[15] tile offset y
        //              cmd[16] background sprite sheet, cmd[17] background animation
        short[] cmd = new short[18];
        cmd[0] = 10;   // type
        cmd[1] = 26; cmd[2] = 3; cmd[3] = (short) width; cmd[4] = (short) height;
        cmd[5] = (short) x; cmd[6] = (short) y;
        cmd[7] = 0; cmd[8] = 20;    // draw interior tiles, anchor = top-left
        short[] cellBounds = new short[4];
        ResourceManager.uiSprites[26].computeBounds(cellBounds, 0, 0, 3, 0);
        // The cell size is the bounds of frame 0. It must be non-zero for the column and row
        // divisions below.
        cmd[9] = (short) (cellBounds[2] - cellBounds[0]);    // cellW from bounds
        cmd[10] = (short) (cellBounds[3] - cellBounds[1]);   // cellH from bounds
        // Two border cells plus whole cells between them, rounded down. Width 100 with 16-pixel
        // cells gives (100 - 32) / 16 + 2 = 6 columns.
        cmd[11] = (short) ((width - (cmd[9] << 1)) / cmd[9] + 2);   // columns
        cmd[12] = (short) ((height - (cmd[10] << 1)) / cmd[10] + 2); // rows
        cmd[13] = 1;  // no background
        short[] offsetBounds = new short[4];
        ResourceManager.uiSprites[26].computeBounds(offsetBounds, 0, 0, 3, 1);
        // The tile offset comes from the bounds of frame 1.
        cmd[14] = (short) (offsetBounds[2] - offsetBounds[0]); cmd[15] = (short) (offsetBounds[3] - offsetBounds[1]);
        cmd[16] = 0; cmd[17] = 0;         // background sprite
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * Only animation, totalWidth, x and y are used, with sheet 26 and top-left anchor fixed.
     * Frames 0, 1 and 2 are the left cap, middle and right cap.
     */
    public final void addRepeatRow(int sheet, int animation, int totalWidth, int x, int y, int anchor) {
        // Type 12 (REPEAT_ROW): sprite sheet, animation, total width, x, y, anchor, left cap width, middle width, repeat count
        short[] cmd = new short[10];
        cmd[0] = 12;
        cmd[1] = 26; cmd[2] = (short) animation; cmd[3] = (short) totalWidth; cmd[4] = (short) x; cmd[5] = (short) y; cmd[6] = 20;
        short[] leftBounds = new short[4];
        short[] buf = new short[4];
        short[] rightBounds = new short[4];
        ResourceManager.uiSprites[26].computeBounds(leftBounds, 0, 0, animation, 0);
        ResourceManager.uiSprites[26].computeBounds(buf, 0, 0, animation, 1);
        ResourceManager.uiSprites[26].computeBounds(rightBounds, 0, 0, animation, 2);
        int rightW = rightBounds[2] - rightBounds[0];
        cmd[7] = (short) (leftBounds[2] - leftBounds[0]);
        cmd[8] = (short) (buf[2] - buf[0]);
        // Counts the middle segments between the caps, plus one to cover the remainder. Total 100
        // with caps of 8 and a middle of 10 gives 84 / 10 + 1 = 9 segments, and the right cap then
        // starts at x + 8 + 90 = 98.
        cmd[9] = (short) ((totalWidth - cmd[7] - rightW) / cmd[8] + 1);
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /**
     * The digits are drawn at the widget origin offset by padX and padY, not at a position of
     * their own. value must not be negative, because a '-' would reach Integer.parseInt and throw
     * NumberFormatException.
     */
    public final void addNumber(int sheet, int animation, int value, int padX, int padY, int spacing, int align) {
        // Type 14 (NUMBER_DISPLAY): sprite sheet, animation, value (two halves), padX, padY, spacing, align, digit width
        short[] cmd = new short[10];
        cmd[0] = 14; // type
        cmd[1] = (short) sheet; cmd[2] = (short) animation;
        cmd[3] = (short) value; cmd[4] = (short) (value >> 16); // value in two halves
        cmd[5] = (short) padX; cmd[6] = (short) padY;
        cmd[7] = (short) spacing; cmd[8] = (short) align;
        short[] bounds = new short[4];
        ResourceManager.uiSprites[sheet].computeBounds(bounds, 0, 0, animation, 0);
        // The width of digit frame 0 is the step used between every digit.
        cmd[9] = (short) (bounds[2] - bounds[0]); // digitWidth from sprite bounds
        if (commands == null) commands = new Vector();
        commands.addElement(cmd);
    }

    /** Draw a number using sprite font digits. align != 0 draws left to right, align == 0 right-aligned before x. */
    private static void drawDigits(Graphics g, short sheet, short animation, String s,
                                    short x, short y, short padX, short padY,
                                    short spacing, short digitW, short align, int anchor) {
        // The anchor argument is not used, and every digit is drawn top-left.
        if (align != 0) {
            // Left to right, starting two digit cells after x
            for (int i = 0; i < s.length(); i++) {
                // Each character is the frame index, so digit 7 draws frame 7 of the animation.
                int digit = Integer.parseInt(s.substring(i, i + 1));
                ResourceManager.uiSprites[sheet].drawFrame(g,
                    x + (i + 2) * (spacing + digitW) + padX, y + padY, animation, digit, 20);
            }
        } else {
            // Right to left, ending at x - 7, anchor 20
            for (int i = s.length() - 1; i >= 0; i--) {
                int digit = Integer.parseInt(s.substring(i, i + 1));
                // The last digit sits at x - 7 and earlier digits step left by spacing + digitW.
                // For "42" with spacing 1 and width 6, '2' is at x - 7 and '4' at x - 14.
                int drawX = x - 7 - (s.length() - 1 - i) * (spacing + digitW);
                ResourceManager.uiSprites[sheet].drawFrame(g,
                    drawX + padX, y + padY, animation, digit, 20);
            }
        }
    }

    // ── render ──

    /** Dispatch on the cmd[0] type code. Honors selected/enabled flags. */
    public final void render(Graphics g) {
        // Nothing is drawn while not visible.
        if (!visible) return;
        if (commands == null) return;
        int count = commands.size();
        if (count == 0) return;
        // Odd-typed commands are drawn only when selected AND enabled
        boolean showAll = selected && enabled;
        // Several cases write back into their own command (the TEXT_LINE y, the SCROLLING_TEXT
        // offset, animation indexes), so every render call advances them and the call rate sets
        // their speed.
        for (int ci = 0; ci < count; ci++) {
                short[] cmd = (short[]) commands.elementAt(ci);
                // When not selected OR not enabled, only draw even-typed commands (type % 2 == 0)
                if (!showAll && cmd[0] % 2 != 0) continue;
                if (ci > count - 1) continue;  // guard: don't draw if cmd index >= allowed count
                // cmd[0] = type code
                switch (cmd[0]) {
                case 0: // TEXT_LINE
                    {
                        int tx;
                        int ty;
                        int clipTop;
                        if (cmd[9] == 0) {
                            tx = cmd[2] + originX;
                            ty = cmd[3] + originY;
                            clipTop = cmd[13] + originY;
                        } else {
                            tx = cmd[2];
                            ty = cmd[3];
                            clipTop = cmd[13];
                        }
                        int w = Camera.screenWidth;
                        int innerH = cmd[10] * (GameMain.fontHeight - 1);
                        // cmd[10] is the number of visible lines, and -1 turns off clipping and
                        // scrolling. Each render moves the text up by cmd[11] pixels inside a clip
                        // innerH tall, for example 3 lines at fontHeight 12 give 33.
                        if (cmd[10] > -1) {
                            cmd[3] -= cmd[11];
                            g.setClip(0, clipTop, w, innerH);
                        }
                        int textHeight = 0;
                        int offset = 0;
                        int slashIdx = 0;
                        // The low half is masked because it comes back sign-extended: 0xFFFFFF is
                        // stored as -1 and 255 and rebuilt as 255 << 16 | 0xFFFF. A stored -1, -1
                        // rebuilds to -1, which draws no outline.
                        int outColor = cmd[6] << 16 | cmd[5] & 0xffff;
                        int col = cmd[8] << 16 | cmd[7] & 0xffff;
                        String label = labels[cmd[1]];
                        // Character 47 is '/'. Each segment is drawn one fontHeight lower.
                        while ((slashIdx = label.indexOf(47)) != -1) {
                            drawOutlinedText(g, label.substring(0, slashIdx),
                                tx, ty + offset, outColor, col, cmd[4]);
                            offset += GameMain.fontHeight;
                            label = label.substring(slashIdx + 1);
                        }
                        drawOutlinedText(g, label, tx, ty + offset, outColor, col, cmd[4]);
                        textHeight = offset + GameMain.fontHeight;
                        // Once the text has moved above its start y, it is put back innerH below
                        // the start so it scrolls into the window again.
                        if (ty + textHeight < cmd[13]) {
                            cmd[3] = (short) (cmd[13] + innerH);
                        }
                        g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                        break;
                    }

                // Same as case 0, but the odd code means the line shows only while the widget is
                // selected and enabled.
                case 1: // STATIC_TEXT_LINE (same logic as TEXT_LINE)
                    {
                        int tx;
                        int ty;
                        int clipTop;
                        if (cmd[9] == 0) {
                            tx = cmd[2] + originX;
                            ty = cmd[3] + originY;
                            clipTop = cmd[13] + originY;
                        } else {
                            tx = cmd[2];
                            ty = cmd[3];
                            clipTop = cmd[13];
                        }
                        int w = Camera.screenWidth;
                        int innerH = cmd[10] * (GameMain.fontHeight - 1);
                        if (cmd[10] > -1) {
                            cmd[3] -= cmd[11];
                            g.setClip(0, clipTop, w, innerH);
                        }
                        int textHeight = 0;
                        int offset = 0;
                        int slashIdx = 0;
                        int outColor = cmd[6] << 16 | cmd[5] & 0xffff;
                        int col = cmd[8] << 16 | cmd[7] & 0xffff;
                        String label = labels[cmd[1]];
                        while ((slashIdx = label.indexOf(47)) != -1) {
                            drawOutlinedText(g, label.substring(0, slashIdx),
                                tx, ty + offset, outColor, col, cmd[4]);
                            offset += GameMain.fontHeight;
                            label = label.substring(slashIdx + 1);
                        }
                        drawOutlinedText(g, label, tx, ty + offset, outColor, col, cmd[4]);
                        textHeight = offset + GameMain.fontHeight;
                        if (ty + textHeight < cmd[13]) {
                            cmd[3] = (short) (cmd[13] + innerH);
                        }
                        g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                        break;
                    }

                case 4: // SPRITE_FRAME
                case 5: // SPRITE_CLIP (same render as SPRITE_FRAME)
                    // Fill clipping — only the bottom cmd[7] percent is drawn when cmd[7] in [0,99]
                    if (cmd[7] >= 0 && cmd[7] < 100) {
                        // A cmd[7] of 0..99 keeps only the bottom part, so height 40 at 25 percent
                        // clips to the lowest 10 rows. -1, or 100 and above, draws the whole
                        // frame.
                        short[] buf = new short[4];
                        ResourceManager.uiSprites[cmd[1]].expandBounds(0, buf, 0, 0, cmd[2], cmd[3]);
                        int px = originX + cmd[4] + buf[0];
                        int py = originY + cmd[5] + buf[1];
                        int pw = buf[2] - buf[0];
                        int ph = buf[3] - buf[1];
                        int clipH = cmd[7] * ph / 100;
                        int clipY = py + ph - clipH;
                        g.setClip(px, clipY, pw, clipH);
                    }
                    // A frame of -1 draws every part of the animation in turn, and any other
                    // negative frame draws nothing.
                    if (cmd[3] == -1) {
                        for (int fi = 0; fi < ResourceManager.uiSprites[cmd[1]].getPartCount(0, cmd[2]); fi++) {
                            ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                originX + cmd[4], originY + cmd[5], cmd[2], fi, cmd[6]);
                        }
                    } else if (cmd[3] < -1) {
                        // Negative frame → restore full screen clip and draw nothing
                        g.setClip(0, 0, 240, 320);
                        break;
                    } else {
                        ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                            originX + cmd[4], originY + cmd[5], cmd[2], cmd[3], cmd[6]);
                    }
                    // Restore full screen clip after fill clipping
                    g.setClip(0, 0, 240, 320);
                    break;

                case 6: // FILL_ROUND_RECT
                case 7: // FILL_ROUND_RECT_CLIPPED
                    TileView.fillRoundRectPair(g, originX + cmd[1], originY + cmd[2], 1,
                        cmd[8] | cmd[7], cmd[9] | cmd[10], cmd[3], cmd[4], cmd[5], cmd[6]);
                    break;

                case 8: // DRAW_HERO_SPRITE
                case 9:
                    // The clip is in screen coordinates and the hero is drawn with cmd[1..3] as
                    // given. The widget origin is not applied.
                    g.setClip(cmd[4], cmd[5], cmd[6], cmd[7]);
                    GameMain.hero.drawAnimation(g, cmd[1], cmd[2], cmd[3]);
                    // Restore full screen clip before next command
                    g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                    break;

                // The clip is inset half a cell on every side, hiding the outer half of the border
                // tiles. The background, tiles and borders all draw inside it.
                case 10: // BOX_GRID
                    // Set clip to container bounds (cmd[5..6] + half-extents → width/height -1)
                    g.setClip(originX + cmd[5] + cmd[9]/2, originY + cmd[6] + cmd[10]/2,
                              cmd[3] - cmd[9], cmd[4] - cmd[10] - 1);
                    // Draw background if cmd[13] == 0
                    if (cmd[13] == 0) {
                        // The background is drawn first so tiles and borders land on top. It is
                        // placed at the widget origin and ignores cmd[5] and cmd[6].
                        ResourceManager.uiSprites[cmd[16]].drawFrame(g,
                            originX, originY, cmd[17], 0, cmd[8]);
                    }
                    // Loop through grid cells
                    for (int j = 0; j < cmd[11]; j++)
                        for (int k = 0; k < cmd[12]; k++) {
                            // Draw tile interior cell (skip when cmd[7] is set)
                            if (cmd[7] == 0)
                                ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                    originX + cmd[14] + cmd[9] * j + cmd[5],
                                    originY + cmd[15] + cmd[10] * k + cmd[6],
                                    cmd[2], 0, cmd[8]);
                            // Left border (on first column)
                            if (j == 0)
                                ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                    originX + cmd[5],
                                    originY + cmd[15] + cmd[10] * k + cmd[6],
                                    cmd[2], 5, cmd[8]);
                            // Right border
                            if (j == cmd[11] - 1)
                                ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                    originX + cmd[9] + cmd[14] + cmd[9] * j + cmd[5],
                                    originY + cmd[15] + cmd[10] * k + cmd[6],
                                    cmd[2], 6, cmd[8]);
                            // Top border (on first row)
                            if (k == 0)
                                ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                    originX + cmd[14] + cmd[9] * j + cmd[5],
                                    originY + cmd[6],
                                    cmd[2], 7, cmd[8]);
                            // Bottom border
                            if (k == cmd[12] - 1)
                                ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                    originX + cmd[14] + cmd[9] * j + cmd[5],
                                    originY + cmd[10] + cmd[15] + cmd[10] * k + cmd[6],
                                    cmd[2], 8, cmd[8]);
                        }
                    // Window border rectangle (container boundary)
                    g.setColor(12115);
                    // Drawn last, on top of the tiles. drawRect covers width + 1 and height + 1
                    // pixels, so the -1 and -2 make it exactly fill the clip.
                    g.drawRect(originX + cmd[5] + cmd[9]/2, originY + cmd[6] + cmd[10]/2,
                               cmd[3] - cmd[9] - 1, cmd[4] - cmd[10] - 2);
                    g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
                    break;

                // The middle segments are drawn first so the caps are drawn over any overlap.
                case 12: // REPEAT_ROW
                    // Middle segments
                    for (int j = 0; j < cmd[9]; j++)
                        ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                            originX + cmd[7] + cmd[8] * j + cmd[4], originY + cmd[5], cmd[2], 1, cmd[6]);
                    // Left cap, then right cap
                    ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                        originX + cmd[4], originY + cmd[5], cmd[2], 0, cmd[6]);
                    ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                        originX + cmd[7] + cmd[8] * cmd[9] + cmd[4], originY + cmd[5], cmd[2], 2, cmd[6]);
                    break;

                case 14: // NUMBER_DISPLAY
                    {
                        // Rebuilds the 32-bit value, masking the low half against sign extension.
                        int val = (cmd[4] << 16) | (cmd[3] & 0xFFFF);
                        String s = new StringBuffer().append(val).toString();
                        drawDigits(g, cmd[1], cmd[2], s, originX, originY,
                                  cmd[5], cmd[6], cmd[7], cmd[9], cmd[8], 20);
                        break;
                    }

                // cmd[4] must be non-zero. The index runs 0..cmd[3] and then restarts at 0.
                case 16: // ANIMATED_SPRITE variant
                    // Advance frame timer
                    if ((GameMain.frameCounter % cmd[4]) == 0) cmd[8]++;
                    // Wrap around after the last frame
                    if (cmd[8] > cmd[3]) cmd[8] = 0;
                    ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                        originX + cmd[5], originY + cmd[6], cmd[2], cmd[8], cmd[7]);
                    break;

                case 18: // SCROLLING_TEXT
                    // The clip is one pixel wider on each side so the ±1 outline copies are not
                    // cut off.
                    g.setClip(originX + cmd[2] - 1, originY + cmd[3], cmd[11] + 2, cmd[12]);
                    for (int lineIdx = 0; lineIdx < wrappedLines.length; lineIdx++) {
                        // Draw outline if outline color is valid (cmd[5] >= 0)
                        if (cmd[5] >= 0) {
                            g.setColor(cmd[6] << 16 | cmd[5] & 0xffff);
                            g.drawString(wrappedLines[lineIdx], originX + cmd[2] - 1,
                                originY + cmd[3] + lineIdx * GameMain.fontHeight - cmd[9], cmd[4]);
                            g.drawString(wrappedLines[lineIdx], originX + cmd[2] + 1,
                                originY + cmd[3] + lineIdx * GameMain.fontHeight - cmd[9], cmd[4]);
                            g.drawString(wrappedLines[lineIdx], originX + cmd[2],
                                originY + cmd[3] + lineIdx * GameMain.fontHeight - 1 - cmd[9], cmd[4]);
                            g.drawString(wrappedLines[lineIdx], originX + cmd[2],
                                originY + cmd[3] + lineIdx * GameMain.fontHeight + 1 - cmd[9], cmd[4]);
                        }
                        g.setColor(cmd[8] << 16 | cmd[7] & 0xffff);
                        g.drawString(wrappedLines[lineIdx], originX + cmd[2],
                            originY + cmd[3] + lineIdx * GameMain.fontHeight - cmd[9], cmd[4]);
                    }
                    // The offset grows by the scroll step each render, so the text moves up by
                    // that much.
                    cmd[9] += cmd[10];
                    // Once every line is past the top, the offset restarts at minus the clip
                    // height so the first line enters at the bottom edge. For example, 5 lines at
                    // fontHeight 12 restart after 60, and with clip height 40 the offset becomes
                    // -40.
                    if (cmd[9] >= GameMain.fontHeight * wrappedLines.length) {
                        cmd[9] = (short) -cmd[12];
                    }
                    break;

                case 20: // ANIMATED_SPRITE
                    {
                        // Modes 3 and 4 are end states and no longer advance.
                        if ((GameMain.frameCounter % cmd[4]) == 0 && cmd[9] < 3) {
                            cmd[8]++;
                        }
                        // The end is passed once the index exceeds first + span. With first 10 and
                        // span 3, indexes 10..13 are shown and mode 0 jumps from 14 back to 10
                        // before drawing. Mode 1 becomes 3 and stops drawing, and mode 2 becomes 4
                        // and keeps drawing index 14.
                        if (cmd[8] > cmd[3] + cmd[2]) {
                            if (cmd[9] == 0) cmd[8] = cmd[2];
                            else if (cmd[9] == 1) cmd[9] = 3;
                            else if (cmd[9] == 2) cmd[9] = 4;
                        }
                        if (cmd[9] != 3) {
                            // The current index fills the animation argument and the frame is -1.
                            ResourceManager.uiSprites[cmd[1]].drawFrame(g,
                                originX + cmd[5], originY + cmd[6], cmd[8], -1, cmd[7]);
                        }
                        break;
                    }

                } // end switch
                // Restore screen clip to full after every command
                ResourceManager.setClip(g, 0, 0, Camera.screenWidth, Camera.screenHeight);
            } // end for
    }

    /** Helper: draw text with 4-pixel outline (offsets by ±1 in each direction). */
    private static void drawOutlinedText(Graphics g, String s, int x, int y,
                                          int outColor, int col, int anchor) {
        // Negative colors skip the four ±1 copies and draw only the main text.
        if (outColor >= 0) {
            g.setColor(outColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(col);
        g.drawString(s, x, y, anchor);
    }

    // ── Drawable ──

    /** Always returns false. */
    public final boolean isAlive() { return false; }

    public final byte getType() { return 3; }
}
