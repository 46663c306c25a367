/*
 * Shows a paged text dialog held in a DialogState and reports when it should close. The mode is
 * kept in the static stateMode, so the latest init sets it for every Popup. start must run before
 * update, because it opens the script's first page and sets started. update ticks the state and
 * then applies the mode's close rule: mode 0 waits for key input, mode 2 waits for the script to
 * finish, mode 3 is a page selector and mode 4 waits for skipRequested. render draws the state and
 * then either the selector marker or a sliding sprite.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import CE.TileMap;
import javax.microedition.lcdui.Graphics;

public final class Popup {
    public static byte stateMode;

    private DialogState state;
    public boolean started;
    public byte scrollIndex;
    public short spriteIndex;
    public byte selectedIndex;
    public boolean finished;
    /**
     * Static, so it is shared by all popups; mode 4 closes on the next update after it becomes
     * true.
     */
    public static boolean skipRequested;

    public Popup(byte mode, int spriteId, String[] pages, int scrollOffset, int top, int height, int left, byte flags) {
        selectedIndex = -1;
        started = false;
        scrollIndex = 0;
        spriteIndex = 0;
        finished = false;
        init(mode, spriteId, pages, scrollOffset, top, height, left, (byte) 3);
    }

    public Popup(byte mode, int spriteId, String text, int scrollOffset, int top, int height, int left, byte flags) {
        selectedIndex = -1;
        started = false;
        scrollIndex = 0;
        spriteIndex = 0;
        finished = false;

        String[] pages = new String[]{text};
        init(mode, spriteId, pages, scrollOffset, top, height, left, flags);
    }

    public final void initWithText(byte mode, int spriteId, String text, int scrollOffset, int top, int height, int left, byte flags) {
        String[] pages = new String[]{text};
        init((byte) 0, 5, pages, scrollOffset, top, height, left, (byte) 6);
    }

    /**
     * Each call replaces the whole DialogState, so any earlier progress is lost.
     */
    public final void init(byte mode, int spriteId, String[] pages, int scrollOffset, int top, int height, int left, byte flags) {
        stateMode = mode;
        state = new DialogState(spriteId, pages, scrollOffset, top, height, left, flags);
    }

    public final void start() {
        state.script.startPage();
        started = true;
    }

    /**
     * Returns true when the popup should close; the state is ticked first, even on a frame that
     * closes it.
     */
    public final boolean update() {
        state.tick();

        switch (stateMode) {
            case 3:
                // move the selection within the page range
                scrollIndex = (byte) TextUtil.scroll(scrollIndex, state.script.pages.length - 1, 2);
                state.script.scroll = (byte) (state.script.getPageStart(scrollIndex + 1) - state.script.visibleLines);
                if (state.script.scroll < 0) {
                    state.script.scroll = 0;
                }

                if (GameMain.canvas.isKeyPressed(538968320L)) {
                    return true;
                }
                break;

            case 4:
                if (skipRequested) {
                    return true;
                }
                break;

            case 0:
                GameMain.addKeyArea(GameMain.fullScreenKeys[0]);
                if (GameMain.canvas.isKeyPressed(538968320L)) {
                    // Confirm moves the script on and closes only once it reports done.
                    state.script.update();
                    if (state.script.done) {
                        return true;
                    }
                } else if (GameMain.canvas.isKeyPressed(1073741824L)) {
                    state.skip();
                } else if (GameMain.canvas.isKeyPressed(Camera.KEY_RIGHT)) {
                    state.nextPage();
                }
                break;

            case 2:
                if (state.script.done) {
                    return true;
                }
                break;
        }

        return false;
    }

    public final void stop() {
        started = false;
        state.reset();
    }

    public final void render(Graphics g) {
        state.render(g);
        if (state.script == null) {
            return;
        }

        // The marker sits 20 pixels in from the box's far edge and steps by lineHeight plus margin
        // per line between the scroll position and the selected page's start; with start 8, scroll
        // 6, lineHeight 10 and margin 2 that is 24 pixels past startX.
        if (stateMode == 3) {
            TileMap sheet = ResourceManager.uiSprites[32];
            int y = state.script.boxX + state.script.boxWidth - 20;
            int startX = state.script.boxY + state.script.margin + (state.script.lineHeight() >> 1);
            int col = state.script.getPageStart(scrollIndex) - state.script.scroll;
            int x = startX + col * (state.script.lineHeight() + state.script.margin);
            sheet.paintPart(g, 0, y, x, 6, -1, 0, Camera.screenWidth, Camera.screenHeight);
        } else if (stateMode == 0 && spriteIndex > 0) {
            int mapIndex = GameMain.findClassIndex(1, (27 + spriteIndex) - 1);
            mapIndex = ResourceManager.classTable[1][mapIndex];

            short yOffset = 0;
            // The bob offset is added only while slideOffset is below 2.
            if (state.pointer.slideOffset < 2) {
                yOffset = state.pointer.bobOffset;
            }

            TileMap sheet = ResourceManager.models[mapIndex];
            sheet.paintPart(g, 0, Camera.screenWidth / 2, state.pointer.slideOffset + yOffset, 0, -1, 0, Camera.screenWidth, Camera.screenHeight);
        }
    }

    public final void advance() {
        state.script.skip();
    }

    /**
     * Done once scroll reaches the total line count minus the visible lines plus one, e.g. 10
     * lines with 4 visible needs scroll 7.
     */
    public final boolean isFinished() {
        Script script = state.script;
        int total = Script.countLines(script.pages);
        int target = total - script.visibleLines + 1;
        if (script.scroll < target) {
            return false;
        }
        return true;
    }
}
