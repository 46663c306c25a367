/*
 * Holds packed frame data read from a stream, and draws it or measures its screen bounds. A cell
 * int packs an ID in bits 22..31 plus X and Y offsets; the ID selects a list of parts in
 * cellParts, and each part packs an image-table index, a link flag and its own offsets. Format 1
 * reads several layers of cells and optional rectangle lists. Any other format reads DrawablePart
 * objects, a single layer and per-cell child references. load must run before any draw or query
 * method, and clear drops what load built.
 */
package CE;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * A value of 1 selects the multi-layer layout in load; any other value selects the object-list
	 * layout.
	 */
	private byte format;

   //ID bity 22..31, X bity 11..21, Y bity 0..10
   public int[][] cells;
   /**
    * Set only by a format-1 load and reset to 0 by clear.
    */
   public int cellCount;
   /**
    * Indexed by cell ID. Each part packs an imageIds index in bits 22..30, a link flag in bit 31,
    * X in bits 11..21 and Y in bits 0..10, with both offsets stored plus 1024.
    */
   private int[][] cellParts;
   /**
    * Indexed by cell ID. Bit 0 marks a rectangle list (format 1), bit 1 marks child references
    * (other format), and bits 4..7 are returned by getPartType.
    */
   private byte[] partFlags;
   /**
    * Each entry is a rectangle number; multiplied by 4 it gives the start of four shorts in
    * ResourceManager.rectCoords. An entry is null when flag bit 0 was clear, and the whole array
    * is allocated only by a format-1 load.
    */
   public short[][] partRects;
   /**
    * Packed like cells, except that the ID field selects an element of objects instead of a
    * cellParts entry.
    */
   private int[][] childRefs;
   /**
    * DrawablePart instances in stream order, filled only by the object-list format.
    */
   private Vector objects;
	/**
	 * Each packed id holds a group in bits 18..31, an index in bits 4..17 and a transform in bits
	 * 0..3.
	 */
	private int[] imageIds;
	/**
	 * Cleared at the start of each expandBounds call; it tells whether rect already holds the
	 * first measured part.
	 */
	private boolean boundsSet = false;
	public TileMap(int format) {
      this.format = (byte)format;
	}
	
	/**
	 * Paints the layer-0 cell for frameIndex, then draws that cell's child objects only when the
	 * whole frame was drawn. Child offsets are added to ax and ay without the cell's own offset.
	 */
	public final void drawFrame(Graphics g, int ax, int ay, int frameIndex, int partIndex, int anchor) {
      paintPart(g, 0, ax, ay, frameIndex, partIndex, anchor, Camera.screenWidth, Camera.screenHeight);
      if (partIndex >= 0) return;
      // frameIndex wraps around the layer, so frameIndex 7 on a 5-cell layer uses cell 2. A
      // negative index gives a negative remainder, so callers must pass values of zero or more.
      int ix = frameIndex % cells[0].length;
      int cellRef = cells[0][ix];
      int id = cellRef >> 22 & 1023;
      // Cells whose flag bit 1 was clear at load have no child list.
      if (childRefs[id] == null || childRefs[id].length <= 0) return;
      for (int c = 0; c < childRefs[id].length; c++) {
         int rID = childRefs[id][c] >> 22 & 1023;
         // The stored value removes the 1024 bias: a field of 1014 gives rX = -10.
         int rX = (childRefs[id][c] >> 11 & 2047) - 1024;
         int rY = (childRefs[id][c] >> 0 & 2047) - 1024;
         DrawablePart obj = (DrawablePart)objects.elementAt(rID);
         obj.draw(g, ax + rX, ay + rY);
      }
	}
	
	/**
	 * Screen position is the anchor plus the cell offset plus the part offset. For example, ax
	 * 100, a cell X field of 1034 (+10) and a part X field of 1019 (-5) give vX 105.
	 */
	public final void paintPart(Graphics g, int layerIndex, int ax, int ay, int cellIndex, int partIndex, int anchor, int width, int height) {
      int ix = cellIndex % cells[layerIndex].length;
      int cellRef = cells[layerIndex][ix];
      int cX = (cellRef >> 11 & 2047) - 1024;
      int cY = (cellRef >> 0 & 2047) - 1024;
      int cID = cellRef >> 22 & 1023;
      int[] parts = cellParts[cID];
      for(int p = 0; p < parts.length; p++) {
         // A negative partIndex draws every part. A partIndex at or beyond the part count draws
         // nothing.
         if (partIndex >= 0 && p != partIndex) continue;
			int imageIndex = parts[p] >> 22 & 511;
			int rX = (parts[p] >> 11 & 2047) - 1024;
			int rY = (parts[p] >> 0 & 2047) - 1024;
         int vX = ax + (cX + rX);
         int vY = ay + (cY + rY);
         int imageId = imageIds[imageIndex];
         int linked = parts[p] >> 31 & 1;
         // A linked part takes its image from the first part of another sprite. uiLinks, indexed
         // by the same imageIndex, packs the sprite set in bits 8..15 and the sequence in bits
         // 0..7.
         if (linked != 0) {
            int set = ResourceManager.uiLinks[imageIndex] >> 8 & 255;
            int seq = ResourceManager.uiLinks[imageIndex] >> 0 & 0xFF;
            // uiSprites holds TileMap instances, since this private method and the private
            // imageIds are reached through it.
            int first = ResourceManager.uiSprites[set].firstImageIndex(seq);
            imageId = ResourceManager.uiSprites[set].imageIds[first];
         }
         ResourceManager.drawImage(g, imageId, vX, vY, 0, width, height, anchor);
      }
	}
   
   /**
    * Returns the image-table index of the first part of a layer-0 cell, wrapping the index. The
    * cell must have at least one part.
    */
   private int firstImageIndex(int cellIndex) {
      int ix = cellIndex % cells[0].length;
      int cellRef = cells[0][ix];
      int id = cellRef >> 22 & 1023;
      int[] parts = cellParts[id];
      return parts[0] >> 22 & 511;
   }
	
	public final int getPartCount(int layerIndex, int cellIndex) {
		int ix = cellIndex % cells[layerIndex].length;
		int ref = cells[layerIndex][ix];
		int i = ref >> 22 & 1023;
		return cellParts[i].length;
	}

	/**
	 * Unlike getPartCount, this does not wrap cellIndex, so it must already lie within the layer.
	 */
	public final byte getPartType(int layerIndex, int cellIndex){
      int cellID = cells[layerIndex][cellIndex];
      int cID = cellID >> 22 & 1023;
      return (byte)(partFlags[cID] >> 4 & 15);
	}
   
   /**
    * Builds a new four-short copy of one rectangle; rectangle number 3 reads rectCoords 12..15.
    * Returns null for cells without a list. It needs a format-1 load, because only that path
    * allocates partRects.
    */
   public final short[] getPartRect(int layerIndex, int cellIndex, int partIndex) {
      int cellRef = cells[layerIndex][cellIndex];
      int cID = cellRef >> 22 & 1023;
      if (partRects[cID] == null) return null;
      int offset = partRects[cID][partIndex] << 2;
      short[] rect = new short[4];
      rect[0] = ResourceManager.rectCoords[offset + 0];
      rect[1] = ResourceManager.rectCoords[offset + 1];
      rect[2] = ResourceManager.rectCoords[offset + 2];
      rect[3] = ResourceManager.rectCoords[offset + 3];
      return rect;
   }
   
   public final int getRectCount(int layerIndex, int cellIndex) {
      int cellRef = cells[layerIndex][cellIndex];
      int cID = cellRef >> 22 & 1023;
      if (partRects[cID] == null) return 0;
      return partRects[cID].length;
   }
	
	public final void computeBounds(short[] rect, int ox, int oy, int cellIndex, int partIndex) {
      expandBounds(0, rect, ox, oy, cellIndex, partIndex);
	}
	
	/**
	 * Writes into rect the union of the boxes of the selected parts, each box centred on the
	 * part's position. If no selected part has a loaded image, rect keeps its previous contents.
	 */
	public final void expandBounds(int layerIndex, short[] rect, int ox, int oy, int cellIndex, int partIndex) {
		boundsSet = false;
		int ix = cellIndex % cells[layerIndex].length;
		int ref = cells[layerIndex][ix];
		int cX = (ref >> 11 & 2047) - 1024;
      int cY = (ref >> 0 & 2047) - 1024;
		int id = ref >> 22 & 1023;
		int[] parts = cellParts[id];
		// An empty cell, or a partIndex past the last part, returns before anything is written.
		if (parts.length <= 0) return;
		if(partIndex > parts.length - 1) return;
		for(int k = 0; k < parts.length; k++){
			if(partIndex >= 0 && k != partIndex) continue;
			int imageIndex = parts[k] >> 22 & 511;
			int rX = (parts[k] >> 11 & 2047) - 1024;
			int rY = (parts[k] >> 0 & 2047) - 1024;
			int vX = ox + (cX + rX);
			int vY = oy + (cY + rY);
         int imageId = imageIds[imageIndex];
         int linked = parts[k] >> 31 & 1;
         if (linked != 0) {
            int set = ResourceManager.uiLinks[imageIndex] >> 8 & 255;
            int seq = ResourceManager.uiLinks[imageIndex] >> 0 & 0xFF;
            int first = ResourceManager.uiSprites[set].firstImageIndex(seq);
            imageId = ResourceManager.uiSprites[set].imageIds[first];
         }
         // The same packing as imageIds: group, index within the group, then transform.
         int group = imageId >> 18 & 16383;
         int index = imageId >> 4 & 16383;
         int transform = imageId >> 0 & 15;
         Image img = ResourceManager.images[group][index];
			// Parts whose image is not loaded add nothing to the box.
			if (img == null) continue;
         int w = img.getWidth();
			int h = img.getHeight();
			//otocenie o 90 alebo 270 stupnov vymeni sirku a vysku
			if (transform == 1 || transform == 3) {
				int swap = w;
				w = h;
				h = swap;
			}
			if(!boundsSet){
				boundsSet = true;
				// Centering uses half the size rounded down: vX 50 with width 21 gives 40..61.
				rect[0] = (short)(vX - (w >> 1));
				rect[1] = (short)(vY - (h >> 1));
				rect[2] = (short)(rect[0] + w);
				rect[3] = (short)(rect[1] + h);
			}else{
				int x0 = vX - (w >> 1);
				int y0 = vY - (h >> 1);
				// Results are cast back to short, so coordinates outside the short range wrap.
				rect[0] = (short)ResourceManager.min(rect[0], x0);
				rect[1] = (short)ResourceManager.min(rect[1], y0);
				rect[2] = (short)ResourceManager.max(rect[2], x0 + w);
				rect[3] = (short)ResourceManager.max(rect[3], y0 + h);
			}
		}
	}
	
	/**
	 * Takes the union of every cell in the layer placed at origin 0,0. The local boundsSet is
	 * separate from the field. A cell with no loaded images leaves its fresh rect at zeros, and
	 * those zeros still join the union. An empty layer returns all zeros.
	 */
	public final short[] getBounds(int layerIndex) {
		short[] bounds = new short[4];
      boolean boundsSet = false;

      for (int i = 0; i < this.cells[layerIndex].length; i++) {
         short[] rect = new short[4];
         expandBounds(layerIndex, rect, 0, 0, i, -1);
			if(!boundsSet){
				boundsSet = true;
				bounds[0] = rect[0];
				bounds[1] = rect[1];
				bounds[2] = rect[2];
				bounds[3] = rect[3];
			}else{
				bounds[0] = (short)ResourceManager.min(rect[0], bounds[0]);
				bounds[1] = (short)ResourceManager.min(rect[1], bounds[1]);
				bounds[2] = (short)ResourceManager.max(rect[2], bounds[2]);
				bounds[3] = (short)ResourceManager.max(rect[3], bounds[3]);
			}
      }
		return bounds;
	}
	
   /**
    * Copies the unique group/index pairs into an int array in first-seen order, then empties the
    * temporary Vector.
    */
   public final int[] getUniqueIds() {
      int i = 0;
      Vector uids = new Vector();
      uids = collectUniqueIds(this.imageIds);
      int[] ids = new int[uids.size()];
      for (i = 0; i < ids.length; i++) {
         ids[i] = ((Integer)uids.elementAt(i)).intValue();
      }
      uids.removeAllElements();
      return ids;
   }

   /**
    * Drops the transform bits, so rotated uses of one image count once. Group 2 with index 5
    * becomes 2<<14|5 = 32773. Each id is checked by a linear scan of the ids already kept.
    */
   private static Vector collectUniqueIds(int[] imageIds) {
      int existing = 0;
      Vector ids = new Vector();
      for (int i = 0; i < imageIds.length; i++) {
         int group = imageIds[i] >> 18 & 16383;
         int index = imageIds[i] >> 4 & 16383;
         boolean found = false;
         int id = group << 14 | index;
         for (int p = 0; p < ids.size(); p++) {
            existing = ((Integer)ids.elementAt(p)).intValue();
            if (existing == id) {
               found = true;
               break;
            }
         }
         if (found) continue;
         ids.addElement(new Integer(id));
      }
      return ids;
   }
	
	/**
	 * Reads the image table, then the layout chosen by format. Any exception is printed and ends
	 * the load, leaving whatever fields were assigned by then.
	 */
	public final void load(DataInputStream in) {
		try{
			int i = 0;
			int c = 0;
			short n = 0;
			byte type = 0;
         short partCount = 0;
         short s = in.readShort();
			imageIds = new int[s];
			// The array allocated above only supplies its length; the result of readArray replaces
			// it.
			imageIds = (int[])ResourceManager.readArray(in, imageIds.length, 1);
         if (this.format == 1) {
            n = in.readShort();
            cellParts = new int[n][];
            partFlags = new byte[n];
            partRects = new short[n][];
            for (i = 0; i < cellParts.length; i++) {
               partCount = in.readShort();
               cellParts[i] = (int[])ResourceManager.readArray(in, partCount, 1);
               partFlags[i] = in.readByte();
               // A rectangle list follows the flag byte only when bit 0 is set.
               if ((partFlags[i] & 1) != 0) {
                  partRects[i] = (short[])ResourceManager.readArray(in, 0, 2);
               }
            }
            // After the cell table come cellCount, the number of layers, and then each layer's
            // cell array.
            cellCount = in.readInt();
            s = in.readShort();
            cells = new int[s][];
            for (i = 0; i < s; i++) {
               cells[i] = (int[])ResourceManager.readArray(in, 0, 1);
            }
         }else{
            n = in.readShort();
            if(n > 0){
               objects = new Vector(n);
               for (c = 0; c < n; c++) {
                  type = in.readByte();
                  DrawablePart part = new DrawablePart(type);
                  // The type byte decides which fields follow in the stream. An unlisted type
                  // reads nothing more but is still added.
                  switch(type) {
                     case 3:
                        // Each case catches its own exception, so a failed read is printed and the
                        // part is still appended.
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           part.data = (byte[])ResourceManager.readArray(in, 4, 3);
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 1:
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           part.color = in.readInt();
                           part.label = in.readUTF();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 2:
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           i = in.readByte();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 6:
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           part.data = (byte[])ResourceManager.readArray(in, 1, 3);
                           part.color = in.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 5:
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           part.data = (byte[])ResourceManager.readArray(in, 2, 3);
                           part.color = in.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 4:
                        try{
                           part.coords = (short[])ResourceManager.readArray(in, 2, 2);
                           part.data = (byte[])ResourceManager.readArray(in, 1, 3);
                           part.color = in.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     default:
                        break;
                  }
                  objects.addElement(part);
               }
            }
            s = in.readShort();
            cellParts = new int[s][];
            partFlags = new byte[s];
            // Allocated for every cell ID, but filled only for IDs whose flag bit 1 is set.
            childRefs = new int[s][];
            for(int p = 0; p < cellParts.length; p++){
               short length = in.readShort();
               cellParts[p] = (int[])ResourceManager.readArray(in, length, 1);
               partFlags[p] = in.readByte();
               if ((partFlags[p] & 2) != 0) {
                  childRefs[p] = (int[])ResourceManager.readArray(in, 0, 1);
               }
            }
            // This layout always has exactly one layer.
            cells = new int[1][];
            cells[0] = (int[])ResourceManager.readArray(in, 0, 1);
         }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires cells and cellParts to be set, as after a load that got that far. Objects are
	 * removed from the end so each removal shifts nothing. The Vector itself is kept but left
	 * empty, and each part's references are dropped.
	 */
	public final void clear(){
		for(int i = 0; i < this.cells.length; i++){
			this.cells[i] = null;
		}
		this.cells = null;
		for(int i = 0; i < this.cellParts.length; i++){
			this.cellParts[i] = null;
		}
		this.cellParts = null;
      if (this.partRects != null) {
         for (int i = 0; i < this.partRects.length; i++) {
            this.partRects[i] = null;
         }
         this.partRects = null;
      }
      if (this.childRefs != null) {
         for (int i = 0; i < this.childRefs.length; i++) {
            this.childRefs[i] = null;
         }
         this.childRefs = null;
      }
      if (this.objects != null) {
         for (int i = this.objects.size() - 1; i >= 0; i--) {
            DrawablePart o = (DrawablePart)this.objects.elementAt(i);
            o.coords = null;
            o.data = null;
            o.label = null;
            this.objects.removeElementAt(i);
         }
      }
      this.partFlags = null;
		this.imageIds = null;
      this.cellCount = 0;
	}

}
