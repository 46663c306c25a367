/*
 * Shows a full-screen page of text with page arrows, a page counter and two labels along the
 * bottom, then returns the display to the previous screen. runLoop makes this canvas current and
 * blocks the calling thread in a 300 ms sleep loop until close clears running and restores the
 * previous displayable. Key and pointer input either flip pageIndex, close the screen, or start a
 * UrlLauncher thread. The package-level static accessors expose the MIDlet, the three URLs read
 * from application properties, and the current page.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas
        extends Canvas {
    private MIDlet midlet;
    private Displayable previous;
    private final Font font = Font.getFont(0, 0, 8);
    private String[][] pages;
    private String tipText;
    private int width;
    private int height;
    /**
     * Width of one CJK character. Every text width here is estimated as character count times this
     * value.
     */
    private int hanWidth;
    private int digitWidth;
    private int pageIndex;
    /**
     * Set from the pages table in the constructor; pageIndex wraps within 0..pageCount-1.
     */
    private final int pageCount;
    private boolean running;
    private String[] urls;

    public SplashCanvas(final MIDlet midlet, final Displayable previous) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.previous = previous;
        // Layout uses a fixed 240 by 320 area rather than the size reported by the canvas.
        this.width = 240;
        this.height = 320;
        this.hanWidth = this.font.charWidth('一');
        this.digitWidth = this.font.charWidth('1');
        this.pages = new String[][]{
                {
                        "龙世界３", "命运之轮已经开转动！"
                },
                {
                        "终极西游nova伏魔传", "nova版权官方唯一授权手游精品。"
                },
                {
                        "幻想天空战记水晶之翼", "天空中的奥秘，奇妙的旅程。"
                }
        };
        this.tipText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        this.pageIndex = 0;
        this.pageCount = this.pages.length;
        this.urls = new String[3];
        // Each URL comes from an application property; getAppProperty returns null when the key is
        // absent.
        this.urls[0] = midlet.getAppProperty("Tj1Url");
        this.urls[1] = midlet.getAppProperty("Tj2Url");
        this.urls[2] = midlet.getAppProperty("Tj3Url");
        this.running = false;
    }

    /**
     * Resets pageIndex to 0 and blocks the caller until close sets running to false.
     */
    public final void runLoop() {
        Display.getDisplay(this.midlet).setCurrent(this);
        this.running = true;
        this.pageIndex = 0;
        while (this.running) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void close() {
        this.running = false;
        Display.getDisplay(this.midlet).setCurrent(this.previous);
    }

    protected final void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        // Draws the current page's two lines followed by the tip text. y advances by 25 for every
        // wrapped line already drawn, so a one-line title and subtitle place the tip at y = 55.
        final String[] texts = {this.pages[this.pageIndex][0], this.pages[this.pageIndex][1], this.tipText};
        final int[] colors = {16776960, 65280, 16711680};
        int lines = 0;
        for (int i = 0; i < texts.length; ++i) {
            lines += this.drawWrapped(graphics, texts[i], 5 + lines * 25, 25, 10, colors[i]);
        }
        // page arrows and page counter
        final int arrowY = this.height - 10;
        // Each arrow is three vertical strokes 1, 3 and 7 pixels tall at offsets 0, 1 and 3 from
        // its tip, forming a small triangle 30 pixels left or right of center.
        final int leftX = (this.width >> 1) - 30;
        graphics.setColor(16711935);
        graphics.drawLine(leftX, arrowY, leftX, arrowY);
        graphics.drawLine(leftX + 1, arrowY - 1, leftX + 1, arrowY + 1);
        graphics.drawLine(leftX + 3, arrowY - 3, leftX + 3, arrowY + 3);
        final int rightX = (this.width >> 1) + 30;
        graphics.setColor(16711935);
        graphics.drawLine(rightX, arrowY, rightX, arrowY);
        graphics.drawLine(rightX - 1, arrowY - 1, rightX - 1, arrowY + 1);
        graphics.drawLine(rightX - 3, arrowY - 3, rightX - 3, arrowY + 3);
        final int centerX = this.width >> 1;
        final String pageLabel = new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString();
        // Centering assumes every label character is as wide as a digit, so "1/3" counts as three
        // digit widths.
        final int halfLabelWidth = pageLabel.length() * this.digitWidth / 2;
        graphics.setColor(65535);
        graphics.drawString(pageLabel, centerX - halfLabelWidth, arrowY - 8, 20);
        graphics.setColor(16777215);
        graphics.drawString("免费下载", 5, this.height - 24, 20);
        // The right label is right-aligned 5 pixels from the edge, using hanWidth per character.
        graphics.drawString("返回", this.width - 5 - "返回".length() * this.hanWidth, this.height - 24, 20);
    }

    /**
     * Returns the number of lines drawn. Text that fits within width minus twice the margin is
     * centered on one line. Otherwise it finds the first prefix that overflows, draws the prefix
     * one character shorter, centered, and recurses on the rest one lineHeight lower. With width
     * 240, margin 10 and hanWidth 12, up to 18 characters fit; 25 characters draw 18 at x = (240 -
     * 228 + 12) / 2 = 12, then 7 more on the next line.
     */
    private int drawWrapped(Graphics graphics, String text, int y, int lineHeight, int margin, int color) {
        final int textWidth = text.length() * this.hanWidth;
        if (this.width >= textWidth + (margin << 1)) {
            graphics.setColor(color);
            graphics.drawString(text, this.width - textWidth >> 1, y, 20);
            return 1;
        }
        for (int l = 0; l < text.length(); ++l) {
            final int prefixWidth = text.substring(0, l + 1).length() * this.hanWidth;
            if (this.width < prefixWidth + (margin << 1)) {
                graphics.setColor(color);
                graphics.drawString(text.substring(0, l), this.width - prefixWidth + this.hanWidth >> 1, y, 20);
                return 1 + this.drawWrapped(graphics, text.substring(l), y + lineHeight, lineHeight, margin, color);
            }
        }
        return 1;
    }

    /**
     * Key -7 closes, -6 and -5 open the URL, and -3 and -4 step back and forward through the
     * pages.
     */
    protected final void keyPressed(final int keyCode) {
        if (keyCode == -7) {
            this.close();
        } else if (keyCode == -6 || keyCode == -5) {
            this.openUrl();
        } else if (keyCode == -3) {
            this.prevPage();
        } else if (keyCode == -4) {
            this.nextPage();
        }
    }

    private void prevPage() {
        // Stepping back from page 0 wraps to the last page; stepping forward from the last page
        // wraps to 0.
        if (--this.pageIndex < 0) {
            this.pageIndex = this.pageCount - 1;
        }
        this.repaint();
    }

    private void nextPage() {
        if (++this.pageIndex > this.pageCount - 1) {
            this.pageIndex = 0;
        }
        this.repaint();
    }

    /**
     * Only taps in the bottom 40 pixels count. The left 50 pixels open the URL, the right 50
     * close, and 30-pixel zones just left and right of center flip pages; a tap exactly at center
     * does nothing.
     */
    protected final void pointerPressed(final int x, final int y) {
        if (y > this.height - 40) {
            if (x < 50) {
                this.openUrl();
            } else if (x > this.width - 50) {
                this.close();
            } else if (x > this.width / 2 - 30 && x < this.width / 2) {
                this.prevPage();
            } else if (x > this.width / 2 && x < this.width / 2 + 30) {
                this.nextPage();
            }
        }
    }

    /**
     * The launcher runs on its own thread and receives this canvas; the caller then sleeps 100 ms.
     */
    private void openUrl() {
        new Thread(new UrlLauncher(this)).start();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Package-level static accessors give other classes read access to the private midlet, urls
     * and pageIndex.
     */
    static MIDlet getMidlet(final SplashCanvas splashCanvas) {
        return splashCanvas.midlet;
    }

    static String[] getUrls(final SplashCanvas splashCanvas) {
        return splashCanvas.urls;
    }

    static int getPageIndex(final SplashCanvas splashCanvas) {
        return splashCanvas.pageIndex;
    }

}
