/*
 * Animates one map object. init places it from map coordinates and reads its kind and hit box from
 * the packed TileMap value. update advances a tick counter, steps the frame when the counter
 * reaches the delay interval, and rebuilds the hit box when the frame changes. While the box
 * overlaps the viewport, update also adds the object to GameMain.activeObjects. paint draws the
 * current frame shifted by the view scroll. init must run before any other method, since the
 * others read the map it stores.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import CE.TileMap;
import javax.microedition.lcdui.Graphics;

public final class SceneObject {
    private TileMap map;
    private short[] position;
    protected short[] state;
    protected short[] hitBox;
    private short[] hitOffset;
    protected boolean touching;
    protected boolean needsRedraw;

    public SceneObject() {
        // State slots: 0 and 1 are map x and y, 2 the model id, 3 the per-frame delay multiplier,
        // 4 the tick counter, 5 the kind, 6 the current frame, and 7 the part index into map.cells
        // (a negative value disables update and paint).
        this.state = new short[11];
        this.position = new short[2];
        this.hitBox = new short[4];
        this.hitOffset = new short[4];
    }

    protected final void init(int x, int y, TileMap map, int modelId, int level) {
        this.map = map;
        // The model id is narrowed to a byte, so ids above 127 wrap to negative values.
        state[2] = (byte) modelId;
        this.state[0] = (short) x;
        this.state[1] = (short) y;
        ResourceManager.computeTilePos(state[0], state[1], position);
        this.state[3] = 1;
        this.state[4] = 0;
        // bits 4..10 of the packed map value hold the sprite kind
        this.state[5] = (byte) (this.map.cellCount >> 4 & 127);
        this.state[6] = 0;
        this.state[7] = this.state[10] = 0;
        this.touching = this.needsRedraw = false;
        // Kinds 5 and 6 get a box centred on the object, sized from viewState[8] and viewState[9],
        // instead of the map part bounds.
        if (6 == this.state[5] || 5 == this.state[5]) {
            hitOffset[0] = (short) (-ResourceManager.viewState[8]);
            hitOffset[1] = (short) (-ResourceManager.viewState[9]);
            hitOffset[2] = ResourceManager.viewState[8];
            hitOffset[3] = ResourceManager.viewState[9];
            this.hitBox[0] = (short) (-ResourceManager.viewState[8]);
            this.hitBox[1] = (short) (-ResourceManager.viewState[9]);
            this.hitBox[2] = ResourceManager.viewState[8];
            this.hitBox[3] = ResourceManager.viewState[9];
        } else {
            // hitOffset takes the array returned by getBounds for part state[7], which was set to
            // 0 just above.
            hitOffset = this.map.getBounds(this.state[7]);
            this.map.expandBounds(this.state[7], this.hitBox, this.position[0], this.position[1], this.state[6], -1);
        }
    }

    protected final void update() {
        if (this.state[7] > -1) {
            // low 4 bits of the packed map value hold the frame delay
            byte frameDelay = (byte) (this.map.cellCount & 15);
            // The multiplier is re-read from the part only when the counter is 0, that is at the
            // start of each frame.
            if (this.state[4] == 0) {
                this.state[3] = this.map.getPartType(this.state[7], this.state[6]);
            }
            // Kind 5 drifts one pixel left and one pixel down per tick. Once x falls below -77, it
            // restarts at viewState[8] + 77 with y at -30.
            if (5 == state[5]) {
                --this.position[0];
                ++this.position[1];
                if (-77 > position[0]) {
                    position[0] = (short) (ResourceManager.viewState[8] + 77);
                    this.position[1] = -30;
                }
            }
            ++this.state[4];
            // Masking keeps the counter in 0..127.
            state[4] = (byte) (state[4] & 127);
            // Example: frame delay 3 and multiplier 2 give an interval of 6, so the frame advances
            // every sixth tick. An interval of 0 or 1 advances every tick and skips the modulo.
            int interval = frameDelay * state[3];
            if (2 > interval || state[4] % interval == 0) {
                state[4] = 0;
                int frameCount = this.map.cells[this.state[7]].length;
                int oldFrame = this.state[6];
                // After the last frame the animation loops back to frame 0.
                if (this.state[6] + 1 < frameCount) {
                    ++this.state[6];
                } else {
                    this.state[6] = 0;
                }
                // Single-frame parts never change frame, so their bounds are not rebuilt.
                if (oldFrame != this.state[6]) {
                    this.map.expandBounds(this.state[7], this.hitBox, this.position[0], this.position[1], this.state[6], -1);
                }
                // Bit 1 of repaintFlags is raised on a frame step; bit 2 is raised below when
                // visibility flips.
                GameMain.repaintFlags |= 1;
            }
            this.needsRedraw = false;
            short[] view = ResourceManager.viewport;
            // hitBox is in map space, so adding viewState[6] and viewState[7] moves it to screen
            // space for the viewport test.
            short[] box = {(short) (this.hitBox[0] + ResourceManager.viewState[6]), (short) (ResourceManager.viewState[7] + this.hitBox[1]), (short) (this.hitBox[2] + ResourceManager.viewState[6]), (short) (ResourceManager.viewState[7] + this.hitBox[3])};
            boolean visible = GameMath.intersects(view, box);
            if (this.touching != visible) {
                GameMain.repaintFlags |= 2;
                this.touching = visible;
            }
            if (this.touching) {
                GameMain.activeObjects.addElement(this);
            }
        }
    }

    /**
     * Tests the position plus hitOffset against the viewport. A miss clears touching, but this
     * method never sets it.
     */
    protected final boolean checkCollision() {
        int screenX = this.position[0] + ResourceManager.viewState[6];
        int screenY = this.position[1] + ResourceManager.viewState[7];
        short[] view = ResourceManager.viewport;
        short[] box = {(short) (screenX + hitOffset[0]), (short) (screenY + hitOffset[1]), (short) (screenX + hitOffset[2]), (short) (screenY + hitOffset[3])};
        if (!GameMath.intersects(view, box)) {
            touching = false;
            return false;
        }
        return true;
    }

    /**
     * View modes 0 and 1 sort by pixel y. Other modes use row * 100 + 100 - column, so (x 3, y 2)
     * gives 297: higher rows sort later, and larger x sorts earlier within a row.
     */
    protected final int getSortKey(int viewMode) {
        if (viewMode < 2) {
            return this.position[1];
        }
        return this.state[1] * 100 + 100 - this.state[0];
    }

    /**
     * Bits 11..15 of the packed map value give the layer.
     */
    protected final int getLayer() {
        return (byte) (this.map.cellCount >> 11 & 31);
    }

    protected final void paint(Graphics g) {
        if (this.state[7] > -1) {
            int screenX = this.position[0] + ResourceManager.viewState[6];
            int screenY = this.position[1] + ResourceManager.viewState[7];
            // The full screen size is passed as the drawing limit.
            this.map.paintPart(g, this.state[7], screenX, screenY, this.state[6], -1, 0, Camera.screenWidth, Camera.screenHeight);
        }
    }
}
