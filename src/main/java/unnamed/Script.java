package unnamed;

import java.util.Vector;

/**
 * Text layout and pager inside a DialogState: every page (or option) is wrapped to the box width with
 * TextUtil.wrapText into one list of lines; visibleLines of them are shown from line scroll, typed in
 * a few characters per frame unless the box shows its text at once.
 * boxX and boxWidth hold the box x and width, boxY the y of the box top (the first line starts margin below it).
 */
public final class Script {
    private static final int PADDING = 8;
    private static final int CURSOR_SPACE = 24;

    // text width of the last box laid out; countLines wraps with it
    private static int wrapWidth = 200;

    public String[] pages;
    public int visibleLines;
    public byte scroll;
    public boolean done;
    public int boxX;
    public int boxWidth;
    public int boxY;
    public int margin;

    String[] lines;
    private short[] pageStarts;
    private final boolean instant;
    private int shown;

    public Script(String[] pages, int x, int y, int w, int h, boolean typed) {
        this.pages = pages;
        boxX = x;
        boxWidth = w;
        boxY = y;
        margin = 5;
        instant = !typed;
        // wrapWidth is static, so every new Script changes the width countLines uses. A box 240
        // wide wraps at 240 - 8 - 24 = 208.
        wrapWidth = w - PADDING - CURSOR_SPACE;
        Vector all = new Vector();
        // One extra entry holds the total line count, so page p spans pageStarts[p] up to
        // pageStarts[p + 1].
        pageStarts = new short[pages.length + 1];
        for (int p = 0; p < pages.length; p++) {
            pageStarts[p] = (short) all.size();
            String[] wrapped = TextUtil.wrapText(GameMain.font, pages[p], wrapWidth, 1, true);
            for (int i = 0; i < wrapped.length; i++) {
                all.addElement(wrapped[i]);
            }
        }
        pageStarts[pages.length] = (short) all.size();
        lines = new String[all.size()];
        all.copyInto(lines);
        // Counts the lines that fit, each with its margin: h 90, margin 5 and font height 16 give
        // 85 / 21 = 4. Never below 1.
        visibleLines = (h - margin) / (lineHeight() + margin);
        if (visibleLines < 1) {
            visibleLines = 1;
        }
    }

    // back to the first page, typing starts again
    public void startPage() {
        scroll = 0;
        shown = 0;
        done = false;
    }

    // confirm: finish typing the page, else turn to the next page, after the last one done
    public void update() {
        if (!isPageShown()) {
            skip();
        } else if (scroll + visibleLines < lines.length) {
            turnPage(1);
        } else {
            done = true;
        }
    }

    // shows everything of the current page at once
    public void skip() {
        shown = pageChars();
    }

    // index of the first wrapped line of page (or option) page
    public int getPageStart(int page) {
        if (page <= 0) {
            return 0;
        }
        if (page >= pages.length) {
            return lines.length;
        }
        return pageStarts[page];
    }

    public int lineHeight() {
        return GameMain.fontHeight;
    }

    // total number of wrapped lines of the pages
    public static int countLines(String[] pages) {
        int count = 0;
        for (int p = 0; p < pages.length; p++) {
            count += TextUtil.wrapText(GameMain.font, pages[p], wrapWidth, 1, true).length;
        }
        return count;
    }

    // moves one page (visibleLines lines) forward or back
    void turnPage(int dir) {
        int first = scroll + dir * visibleLines;
        if (first < 0) {
            first = 0;
        }
        if (first >= lines.length || first == scroll) {
            return;
        }
        scroll = (byte) first;
        shown = 0;
    }

    // types n more characters of the page
    void type(int n) {
        if (!isPageShown()) {
            // May overshoot the page by up to n - 1 characters, which is why isPageShown compares
            // with >=.
            shown += n;
        }
    }

    boolean isPageShown() {
        return instant || shown >= pageChars();
    }

    // number of characters of the page to draw, counted from line scroll
    int shownChars() {
        return instant ? Integer.MAX_VALUE : shown;
    }

    int textX() {
        return boxX + PADDING;
    }

    /**
     * Counts the window's characters, colour marks included, matching how render spends
     * shownChars.
     */
    private int pageChars() {
        int count = 0;
        for (int i = scroll; i < scroll + visibleLines && i < lines.length; i++) {
            count += lines[i].length();
        }
        return count;
    }
}
