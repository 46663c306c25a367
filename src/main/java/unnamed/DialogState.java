package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paged typewriter text box: the body of every Popup and, alone, UiManager's full-screen help text.
 * style: 0 talk (typed in, the player turns the pages), 1 typed in and turns its pages by itself,
 * 2 message or option box and 5 full-screen help (shown at once).
 * flags: bit 1 = y is the bottom edge of the box, bit 2 = framed box (otherwise the box is filled black).
 */
public final class DialogState implements Drawable {
    static final class Pointer {
        // speaker portrait: slide offset (0 once in place) and bob offset while the text is typed
        int slideOffset;
        short bobOffset;
    }

    private static final int TYPE_SPEED = 2;
    private static final int SLIDE_START = 40;
    private static final int SLIDE_STEP = 8;
    private static final int AUTO_DELAY = 34;
    private static final int FRAME_COLOR = 0xffffff;
    private static final int FILL_COLOR = 0x102040;
    // text colours selected by "&n" in the text, "*" returns to the first
    private static final int[] TEXT_COLORS = {0xffffff, 0xffff00, 0x3cff00, 0xff0000, 0xff9900, 0x00ccff};

    public Script script;
    public Pointer pointer = new Pointer();
    private final int style;
    private final byte flags;
    private final int boxX;
    private final int boxY;
    private final int boxW;
    private final int boxH;
    private int ticks;
    private int waitTicks;

    public DialogState(int style, String[] pages, int x, int y, int w, int h, byte flags) {
        this.style = style;
        this.flags = flags;
        boxX = x;
        // Bit 1 turns y into the bottom edge: y 320 with h 90 puts the top at 230, and Script gets
        // that top.
        boxY = (flags & 1) != 0 ? y - h : y;
        boxW = w;
        boxH = h;
        // Only styles 0 and 1 type their text in; every other style shows it at once.
        script = new Script(pages, x, boxY, w, h, style <= 1);
        // The portrait slides in from 40 at 8 per tick, so it is in place after five ticks.
        pointer.slideOffset = SLIDE_START;
    }

    public void start() {
        script.startPage();
        pointer.slideOffset = SLIDE_START;
        pointer.bobOffset = 0;
        waitTicks = 0;
    }

    // per frame: typewriter progress, portrait slide and bob, automatic page turn
    public void tick() {
        if (script == null) {
            return;
        }
        ticks++;
        if (pointer.slideOffset > 0) {
            pointer.slideOffset -= SLIDE_STEP;
            if (pointer.slideOffset < 0) {
                pointer.slideOffset = 0;
            }
        }
        if (!script.isPageShown()) {
            script.type(TYPE_SPEED);
            // The bob toggles between 0 and 1 every two ticks, and only while typing.
            pointer.bobOffset = (short) ((ticks >> 1) & 1);
            // Reset while typing, so the automatic turn waits AUTO_DELAY ticks from the moment the
            // page is complete.
            waitTicks = 0;
        } else {
            pointer.bobOffset = 0;
            // Only style 1 turns pages by itself. script.update on the last page sets done, which
            // ends isAlive.
            if (style == 1 && !script.done && ++waitTicks >= AUTO_DELAY) {
                waitTicks = 0;
                script.update();
            }
        }
    }

    public void update() {
        tick();
    }

    // shows the page at once
    public void skip() {
        if (script != null) {
            script.skip();
        }
    }

    public void nextPage() {
        if (script != null) {
            script.turnPage(1);
        }
    }

    public void pageDown() {
        nextPage();
    }

    public void pageUp() {
        if (script != null) {
            script.turnPage(-1);
        }
    }

    /**
     * After reset, tick, render and the page calls do nothing, and isAlive is false.
     */
    public void reset() {
        script = null;
    }

    public void render(Graphics graphics) {
        if (script == null) {
            return;
        }
        if ((flags & 2) != 0) {
            TileView.fillRoundRectPair(graphics, boxX, boxY, 0, FRAME_COLOR, FILL_COLOR, boxW, boxH, 8, 8);
        } else {
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY, boxW, boxH);
        }
        graphics.setFont(GameMain.font);
        // Instant boxes report Integer.MAX_VALUE, so every visible line is drawn whole.
        int remaining = script.shownChars();
        int color = TEXT_COLORS[0];
        int lineY = script.boxY + script.margin;
        for (int row = 0; row < script.visibleLines && remaining > 0; row++) {
            int index = script.scroll + row;
            if (index >= script.lines.length) {
                break;
            }
            String line = script.lines[index];
            // The typed budget runs across lines in order. Colour marks count toward it, so "&2"
            // costs two typed characters.
            int count = remaining < line.length() ? remaining : line.length();
            remaining -= line.length();
            // The colour carries on to the next line until a '*' or another mark.
            color = drawLine(graphics, line, count, script.textX(), lineY, color);
            lineY += script.lineHeight() + script.margin;
        }
    }

    // draws the first count characters of a line, reading the colour marks; returns the colour in use
    private static int drawLine(Graphics graphics, String line, int count, int x, int y, int color) {
        for (int i = 0; i < count; i++) {
            char c = line.charAt(i);
            // A mark takes the next character as a digit 0..5; other characters after '&' are
            // consumed without effect. A '&' at the end of a line is drawn as text.
            if (c == '&' && i + 1 < line.length()) {
                int mark = line.charAt(++i) - '0';
                if (mark >= 0 && mark < TEXT_COLORS.length) {
                    color = TEXT_COLORS[mark];
                }
                continue;
            }
            if (c == '*') {
                color = TEXT_COLORS[0];
                continue;
            }
            graphics.setColor(color);
            graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += GameMain.font.charWidth(c);
        }
        return color;
    }

    public boolean isAlive() {
        return script != null && !script.done;
    }

    public byte getType() {
        return 1;
    }
}
