package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
        implements Drawable {
    private short left;
    private short top;
    private short width, height;
    private byte flags;
    private short max, value;
    private byte marginX, marginY;

    public ScrollBar(int x, int y, int w, int h, int f) {
        this.left = ((short) x);
        this.top = ((short) y);
        this.width = ((short) w);
        this.height = ((short) h);
        this.flags = ((byte) f);
    }

    public final void reset(int v, int m) {
        this.value = ((short) v);
        this.max = ((byte) m);
    }

    public final void setPadding(int marginX, int marginY) {
        this.marginX = ((byte) marginX);
        this.marginY = ((byte) marginY);
    }

    @Override
    public final void render(Graphics g) {
        if ((flags & 2) != 0) {
            byte pX = this.marginX;
            byte pnX = this.flags;
            short x = this.left;
            short y = this.top;
            short w = this.width;
            short h = this.height;
            byte pY = this.marginY;
            short value = this.value;
            short max = this.max;
            short v = value;
            short n = h;
            short n2 = w;
            short n3 = y;
            short n4 = x;
            byte b = pY;
            byte b2 = pnX;
            byte b3 = pX;
            Graphics g2 = g;
            if (max <= 0) {
                return;
            }
            short[] coords = new short[4];
            ResourceManager.uiSprites[b3].computeBounds(coords, 0, 0, b, 0);
            int startW = coords[2] - coords[0];
            int startH = coords[3] - coords[1];
            ResourceManager.uiSprites[b3].computeBounds(coords, 0, 0, b, 2);
            int scrollBarW = coords[2] - coords[0];
            int scrollBarH = coords[3] - coords[1];
            ResourceManager.uiSprites[b3].computeBounds(coords, 0, 0, b, 3);
            int repeatW = coords[2] - coords[0];
            int repeatH = coords[3] - coords[1];
            if ((b2 & 4) != 0) {
                int progress2 = (n - (startH << 1) - scrollBarH) * v / max;
                ResourceManager.setClip(g2, n4, n3 + startH, n2, n - (startH << 1));
                for (int startY = 0; startY < n - (startH << 1); startY += repeatH) {
                    ResourceManager.uiSprites[b3].drawFrame(g2, n4 + (n2 - repeatW >> 1), n3 + startH + startY, b, 3, 20);
                }
                ResourceManager.setClip(g2, 0, 0, Camera.screenWidth, Camera.screenHeight);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4 + (n2 - startW >> 1), n3, b, 0, 20);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4 + (n2 - startW >> 1), n3 + n - startH, b, 1, 20);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4 + (n2 - scrollBarW >> 1), n3 + startH + progress2, b, 2, 20);
            } else {
                int progress2 = (n2 - (startW << 1) - scrollBarW) * v / max;
                ResourceManager.setClip(g2, n4 + startW, n3, n2 - (startW << 1), n);
                for (int startX = 0; startX < n2 - (startW << 1); startX += repeatW) {
                    ResourceManager.uiSprites[b3].drawFrame(g2, n4 + startW + startX, n3 + (n - repeatH >> 1), b, 3, 20);
                }
                ResourceManager.setClip(g2, 0, 0, Camera.screenWidth, Camera.screenHeight);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4, n3 + (n - startH >> 1), b, 0, 20);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4 + n2 - startW, n3 + (n - startH >> 1), b, 1, 20);
                ResourceManager.uiSprites[b3].drawFrame(g2, n4 + startW + progress2, n3 + (n - startH >> 1), b, 2, 20);
            }
        } else {
            byte pnX = this.flags;
            short x = this.left;
            short y = this.top;
            short w = this.width;
            short h = this.height;
            short value = this.value;
            short max = this.max;
            short v = value;
            short n = h;
            short n2 = w;
            short n3 = y;
            short n4 = x;
            byte b2 = pnX;
            Graphics g2 = g;
            if (max <= 0) {
                return;
            }
            if ((b2 & 4) != 0) {
                int progress2 = (n - 24 - 12) * v / max;
                g2.setColor(4997945);
                g2.fillRect(n4, n3 + 12, n2, n - 24);
                g2.setColor(7037035);
                g2.drawRect(n4, n3 + 12, n2, n - 24);
                g2.setColor(7037035);
                g2.fillTriangle(n4 + (n2 - 12 >> 1), n3 + 12, n4 + (n2 - 12 >> 1) + 6, n3, n4 + (n2 - 12 >> 1) + 12,
                        n3 + 12);
                g2.fillTriangle(n4 + (n2 - 12 >> 1), n3 + n - 12, n4 + (n2 - 12 >> 1) + 6, n3 + n, n4 + (n2 - 12 >> 1) + 12,
                        n3 + n - 12);
                g2.fillRect(n4 + (n2 - 12 >> 1), n3 + 12 + progress2, 12, 12);
            } else {
                int progress2 = (n2 - 24 - 12) * v / max;
                g2.setColor(4997945);
                g2.fillRect(n4 + 12, n3, n2 - 24, n);
                g2.setColor(7037035);
                g2.drawRect(n4 + 12, n3, n2 - 24, n);
                g2.setColor(7037035);
                g2.fillTriangle(n4 + 12, n3 + (n - 12 >> 1), n4, n3 + (n - 12 >> 1) + 6, n4 + 12,
                        n3 + (n - 12 >> 1) + 12);
                g2.fillTriangle(n4 + n2 - 12, n3 + (n - 12 >> 1), n4 + n2, n3 + (n - 12 >> 1) + 6, n4 + n2 - 12,
                        n3 + (n - 12 >> 1) + 12);
                g2.fillRect(n4 + 12 + progress2, n3 + (n - 12 >> 1), 12, 12);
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
