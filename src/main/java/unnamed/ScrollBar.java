/*
 * Draws a scroll bar whose thumb sits at value/max along a track between two end caps. It is
 * vertical when flags bit 4 is set, otherwise horizontal. Flags bit 2 selects a sprite skin from
 * ResourceManager.uiSprites: frames 0 and 1 are the caps, 2 the thumb and 3 a repeated track tile.
 * Without bit 2, the bar is built from rectangles and triangles with 12-pixel caps and thumb.
 * reset must store a positive max before anything is drawn, and setSprite must run before sprite
 * mode is used.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
        implements Drawable {
    private short left;
    private short top;
    private short width, height;
    /**
     * Bit 2 selects sprite mode and bit 4 the vertical layout.
     */
    private byte flags;
    private short max, value;
    private byte sheet, animation;

    public ScrollBar(int x, int y, int w, int h, int flags) {
        this.left = ((short) x);
        this.top = ((short) y);
        this.width = ((short) w);
        this.height = ((short) h);
        this.flags = ((byte) flags);
    }

    public final void reset(int value, int max) {
        this.value = ((short) value);
        // max is narrowed to a byte, so reset(0, 200) stores -56 and render then draws nothing.
        this.max = ((byte) max);
    }

    public final void setSprite(int sheet, int animation) {
        this.sheet = ((byte) sheet);
        this.animation = ((byte) animation);
    }

    @Override
    public final void render(Graphics g) {
        if ((flags & 2) != 0) {
            byte sheet = this.sheet;
            byte flags = this.flags;
            short x = this.left;
            short y = this.top;
            short w = this.width;
            short h = this.height;
            byte animation = this.animation;
            short value = this.value;
            short max = this.max;
            // A max of zero or less returns early, which also avoids dividing by zero.
            if (max <= 0) {
                return;
            }
            short[] coords = new short[4];
            // Frame sizes are measured from their bounds at the origin: the start cap here, then
            // the thumb and the track tile.
            ResourceManager.uiSprites[sheet].computeBounds(coords, 0, 0, animation, 0);
            int startW = coords[2] - coords[0];
            int startH = coords[3] - coords[1];
            ResourceManager.uiSprites[sheet].computeBounds(coords, 0, 0, animation, 2);
            int scrollBarW = coords[2] - coords[0];
            int scrollBarH = coords[3] - coords[1];
            ResourceManager.uiSprites[sheet].computeBounds(coords, 0, 0, animation, 3);
            int repeatW = coords[2] - coords[0];
            int repeatH = coords[3] - coords[1];
            if ((flags & 4) != 0) {
                // Thumb travel is the height minus both caps and the thumb, scaled by value/max.
                // With h 100, caps 10 and thumb 20, the travel is 60, so value 5 of max 10 gives
                // 30.
                int progress = (h - (startH << 1) - scrollBarH) * value / max;
                ResourceManager.setClip(g, x, y + startH, w, h - (startH << 1));
                for (int startY = 0; startY < h - (startH << 1); startY += repeatH) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each tile is centred across the
                    // bar's width.
                    ResourceManager.uiSprites[sheet].drawFrame(g, x + (w - repeatW >> 1), y + startH + startY, animation, 3, 20);
                }
                ResourceManager.setClip(g, 0, 0, Camera.screenWidth, Camera.screenHeight);
                ResourceManager.uiSprites[sheet].drawFrame(g, x + (w - startW >> 1), y, animation, 0, 20);
                ResourceManager.uiSprites[sheet].drawFrame(g, x + (w - startW >> 1), y + h - startH, animation, 1, 20);
                ResourceManager.uiSprites[sheet].drawFrame(g, x + (w - scrollBarW >> 1), y + startH + progress, animation, 2, 20);
            } else {
                // The horizontal layout uses the same travel formula applied to widths.
                int progress = (w - (startW << 1) - scrollBarW) * value / max;
                ResourceManager.setClip(g, x + startW, y, w - (startW << 1), h);
                for (int startX = 0; startX < w - (startW << 1); startX += repeatW) {
                    ResourceManager.uiSprites[sheet].drawFrame(g, x + startW + startX, y + (h - repeatH >> 1), animation, 3, 20);
                }
                ResourceManager.setClip(g, 0, 0, Camera.screenWidth, Camera.screenHeight);
                ResourceManager.uiSprites[sheet].drawFrame(g, x, y + (h - startH >> 1), animation, 0, 20);
                ResourceManager.uiSprites[sheet].drawFrame(g, x + w - startW, y + (h - startH >> 1), animation, 1, 20);
                ResourceManager.uiSprites[sheet].drawFrame(g, x + startW + progress, y + (h - startH >> 1), animation, 2, 20);
            }
        } else {
            byte flags = this.flags;
            short x = this.left;
            short y = this.top;
            short w = this.width;
            short h = this.height;
            short value = this.value;
            short max = this.max;
            if (max <= 0) {
                return;
            }
            if ((flags & 4) != 0) {
                // Two 12-pixel caps and a 12-pixel thumb leave h - 36 of travel. With h 120, value
                // 1 and max 2, the thumb sits 42 pixels below the top cap.
                int progress = (h - 24 - 12) * value / max;
                g.setColor(4997945);
                g.fillRect(x, y + 12, w, h - 24);
                g.setColor(7037035);
                g.drawRect(x, y + 12, w, h - 24);
                g.setColor(7037035);
                // The arrow triangles fill the cap areas, pointing up past the track's top and
                // down past its bottom.
                g.fillTriangle(x + (w - 12 >> 1), y + 12, x + (w - 12 >> 1) + 6, y, x + (w - 12 >> 1) + 12,
                        y + 12);
                g.fillTriangle(x + (w - 12 >> 1), y + h - 12, x + (w - 12 >> 1) + 6, y + h, x + (w - 12 >> 1) + 12,
                        y + h - 12);
                g.fillRect(x + (w - 12 >> 1), y + 12 + progress, 12, 12);
            } else {
                int progress = (w - 24 - 12) * value / max;
                g.setColor(4997945);
                g.fillRect(x + 12, y, w - 24, h);
                g.setColor(7037035);
                g.drawRect(x + 12, y, w - 24, h);
                g.setColor(7037035);
                // In the horizontal layout the arrows point left and right.
                g.fillTriangle(x + 12, y + (h - 12 >> 1), x, y + (h - 12 >> 1) + 6, x + 12,
                        y + (h - 12 >> 1) + 12);
                g.fillTriangle(x + w - 12, y + (h - 12 >> 1), x + w, y + (h - 12 >> 1) + 6, x + w - 12,
                        y + (h - 12 >> 1) + 12);
                g.fillRect(x + 12 + progress, y + (h - 12 >> 1), 12, 12);
            }
        }
    }

    public final byte getType() {
        return 0;
    }

    @Override
    public final boolean isAlive() {
        return false;
    }
}
