/*
 * Draws one rectangular panel in three passes: a fill, a border, then optional corner decorations.
 * The fill is either a sprite frame tiled over the area inside the margins or a solid rectangle in
 * fillColor. The border is either sprite edges and corners or a plain outline in borderColor. The
 * flags given to the constructor choose each variant. Position, size, colours and sprite choices
 * are public fields, so callers may change them between calls to render. The corner sheet,
 * animation and frame come from a layout table through loadLayout, which must run before render
 * whenever corners are enabled.
 */
package unnamed;

import CE.Camera;
import CE.ResourceManager;
import javax.microedition.lcdui.Graphics;

public final class BoxWidget implements Drawable {
   public short x;
   public short y;
   public short width;
   public short height;
   /**
    * Only the constructor assigns this, so the drawing variants are fixed for the widget's life.
    */
   private int flags;
   /**
    * Used only when the tiled-sprite fill is off.
    */
   public int fillColor = 0xffffff;
   /**
    * Index into ResourceManager.uiSprites for the tiled fill; the row and column bytes below pick
    * the frame passed to computeBounds and drawFrame.
    */
   public byte fillStyle;
   public byte fillStyleRow;
   public byte fillStyleCol;
   /**
    * Used for the one-pixel outline only when the sprite border is off.
    */
   public int borderColor = 0;
   /**
    * Sheet index for the sprite border. Frames 0 to 3 of borderRow are the corners and frames 4 to
    * 7 are the top, left, bottom and right edges.
    */
   public byte borderStyle;
   public byte borderRow;
   /**
    * Inset applied on each side of the fill, so the fill is width minus twice marginX. For
    * example, width 100 with marginX 4 fills from x+4 across 92 pixels.
    */
   public byte marginX;
   public byte marginY;
   /**
    * The three corner fields are written only by loadLayout; until then they are zero.
    */
   private byte cornerSheet;
   private byte cornerAnimation;
   private byte cornerFrame;
   public byte textureX;
   public byte textureY;


   /**
    * Narrows every int to short, so values outside the short range wrap.
    */
   public BoxWidget(int x, int y, int width, int height, int flags) {
      this.x = (short)x;
      this.y = (short)y;
      this.width = (short)width;
      this.height = (short)height;
      this.flags = flags;
   }

   /**
    * Copies columns 0 to 4 of row layoutIndex, so that row of Drawable.boxLayouts needs at least
    * five entries.
    */
   public final void loadLayout(byte layoutIndex) {
      this.cornerSheet = Drawable.boxLayouts[layoutIndex][0];
      this.cornerAnimation = Drawable.boxLayouts[layoutIndex][1];
      this.cornerFrame = Drawable.boxLayouts[layoutIndex][2];
      this.textureX = Drawable.boxLayouts[layoutIndex][3];
      this.textureY = Drawable.boxLayouts[layoutIndex][4];
   }

   // Flags: 8 tiles a sprite as fill, 2 draws a sprite border, 16 adds corner sprites.
   public final void render(Graphics graphics) {
      if ((this.flags & 8) != 0) {
         short[] bounds = new short[4];
         // Only the differences bounds[2]-bounds[0] and bounds[3]-bounds[1] are used, so the
         // screen-centre anchor passed here does not affect the tile size.
         ResourceManager.uiSprites[this.fillStyle].computeBounds(bounds, Camera.screenWidth >> 1, Camera.screenHeight >> 1, this.fillStyleRow, this.fillStyleCol);
         int tileWidth = bounds[2] - bounds[0];
         int tileHeight = bounds[3] - bounds[1];
         // The clip keeps the overhanging last row and column of tiles inside the margin-inset
         // area.
         ResourceManager.setClip(graphics, this.x + this.marginX, this.y + this.marginY, this.width - (this.marginX << 1), this.height - (this.marginY << 1));

         // Tiling starts at the box origin, not the inset. For example, width 50 with 16-pixel
         // tiles gives offsets 0, 16, 32 and 48, and the clip trims the last tile.
         for(int offsetX = 0; offsetX < this.width; offsetX += tileWidth) {
            for(int offsetY = 0; offsetY < this.height; offsetY += tileHeight) {
               ResourceManager.uiSprites[this.fillStyle].drawFrame(graphics, this.x + offsetX, this.y + offsetY, this.fillStyleRow, this.fillStyleCol, 20);
            }
         }

         // Restores the full-screen clip so the border and anything drawn later is not cut to the
         // fill area.
         ResourceManager.setClip(graphics, 0, 0, Camera.screenWidth, Camera.screenHeight);
      } else {
         graphics.setColor(this.fillColor);
         graphics.fillRect(this.x + this.marginX, this.y + this.marginY, this.width - (this.marginX << 1), this.height - (this.marginY << 1));
      }

      if ((this.flags & 2) != 0) {
         byte style = this.borderStyle;
         int left = this.x;
         int top = this.y;
         int boxWidth = this.width;
         int boxHeight = this.height;
         byte row = this.borderRow;
         short[] bounds = new short[4];
         // The top edge frame (4) gives the horizontal step and the left edge frame (5) the
         // vertical step.
         ResourceManager.uiSprites[style].computeBounds(bounds, 0, 0, row, 4);
         int edgeWidth = bounds[2] - bounds[0];
         ResourceManager.uiSprites[style].computeBounds(bounds, 0, 0, row, 5);
         int edgeHeight = bounds[3] - bounds[1];

         // Edges start one tile in and stop one tile before the far side, leaving room for the
         // corners. For example, width 64 with 16-pixel edges draws at 16 and 32.
         for(int pos = edgeWidth; pos < boxWidth - edgeWidth; pos += edgeWidth) {
            ResourceManager.uiSprites[style].drawFrame(graphics, pos + left, top, row, 4, 20);
            ResourceManager.uiSprites[style].drawFrame(graphics, pos + left, top + boxHeight, row, 6, 20);
         }

         for(int pos = edgeHeight; pos < boxHeight - edgeHeight; pos += edgeHeight) {
            ResourceManager.uiSprites[style].drawFrame(graphics, left, top + pos, row, 5, 20);
            ResourceManager.uiSprites[style].drawFrame(graphics, boxWidth + left, top + pos, row, 7, 20);
         }

         // Corners are drawn after the edges so they cover the edge ends: top-left, top-right,
         // bottom-right, bottom-left.
         ResourceManager.uiSprites[style].drawFrame(graphics, left, top, row, 0, 20);
         ResourceManager.uiSprites[style].drawFrame(graphics, left + boxWidth, top, row, 1, 20);
         ResourceManager.uiSprites[style].drawFrame(graphics, left + boxWidth, top + boxHeight, row, 2, 20);
         ResourceManager.uiSprites[style].drawFrame(graphics, left, top + boxHeight, row, 3, 20);
      } else {
         graphics.setColor(this.borderColor);
         // MIDP drawRect covers width+1 by height+1 pixels, so the outline's right and bottom
         // lines sit at x+width and y+height, matching where the sprite border draws.
         graphics.drawRect(this.x, this.y, this.width, this.height);
      }

      if ((this.flags & 16) != 0) {
         int left = this.x;
         int top = this.y;
         int boxWidth = this.width;
         int boxHeight = this.height;
         // Uses the same corner order as the border, with cornerFrame+0 to +3 taken from the
         // loaded layout.
         ResourceManager.uiSprites[this.cornerSheet].drawFrame(graphics, left, top, this.cornerAnimation, this.cornerFrame, 20);
         ResourceManager.uiSprites[this.cornerSheet].drawFrame(graphics, left + boxWidth, top, this.cornerAnimation, this.cornerFrame + 1, 20);
         ResourceManager.uiSprites[this.cornerSheet].drawFrame(graphics, left + boxWidth, top + boxHeight, this.cornerAnimation, this.cornerFrame + 2, 20);
         ResourceManager.uiSprites[this.cornerSheet].drawFrame(graphics, left, top + boxHeight, this.cornerAnimation, this.cornerFrame + 3, 20);
      }

   }

   /**
    * Fixed type code 6 for every box widget.
    */
   public final byte getType() {
      return 6;
   }

   /**
    * Always reports not alive.
    */
   public final boolean isAlive() {
      return false;
   }
}
