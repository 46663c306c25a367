package CE;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private byte format;

   //ID bity 22..31, X bity 11..21, Y bity 0..10
   public int[][] cells;
   public int cellCount;
   private int[][] cellParts;
   private byte[] partFlags;
   public short[][] partRects;
   private int[][] childRefs;
   private Vector objects;
	private int[] imageIds;
	private boolean boundsSet = false;
	public TileMap(int format) {
      this.format = (byte)format;
	}
	
	public final void drawFrame(Graphics g, int ax, int ay, int layerIndex, int partIndex, int drawParams) {
      paintPart(g, 0, ax, ay, layerIndex, partIndex, drawParams, Camera.screenWidth, Camera.screenHeight);
      if (partIndex >= 0) return;
      int ix = layerIndex % cells[0].length;
      int[] cellRef = new int[] { cells[0][ix] };
      int id = cellRef[0] >> 22 & 1023;
      if (childRefs[id] == null || childRefs[id].length <= 0) return;
      for (int c = 0; c < childRefs[id].length; c++) {
         int rID = childRefs[id][c] >> 22 & 1023;
         int rX = (childRefs[id][c] >> 11 & 2047) - 1024;
         int rY = (childRefs[id][c] >> 0 & 2047) - 1024;
         DrawablePart obj = (DrawablePart)objects.elementAt(rID);
         obj.draw(g, ax + rX, ay + rY);
      }
	}
	
	public final void paintPart(Graphics g, int layerIndex, int ax, int ay, int cellIndex, int partIndex, int drawParams, int width, int height) {
      int ix = cellIndex % cells[layerIndex].length;
      int[] cellRef = new int[] { cells[layerIndex][ix] };
      int cX = (cellRef[0] >> 11 & 2047) - 1024;
      int cY = (cellRef[0] >> 0 & 2047) - 1024;
      int cID = cellRef[0] >> 22 & 1023;
      int[] parts = cellParts[cID];
      for(int p = 0; p < parts.length; p++) {
         if (partIndex >= 0 && p != partIndex) continue;
			int i = parts[p] >> 22 & 511;
			int rX = (parts[p] >> 11 & 2047) - 1024;
			int rY = (parts[p] >> 0 & 2047) - 1024;
         int vX = ax + (cX + rX);
         int vY = ay + (cY + rY);
         int id = imageIds[i];
         int f = parts[p] >> 31 & 1;
         if (f != 0) {
            int set = ResourceManager.uiLinks[i] >> 8 & 255;
            int seq = ResourceManager.uiLinks[i] >> 0 & 0xFF;
            int a = ResourceManager.uiSprites[set].firstPartIndex(seq);
            id = ResourceManager.uiSprites[set].imageIds[a];
         }
         ResourceManager.drawImage(g, id, vX, vY, 0, width, height, drawParams);
      }
	}
   
   private int firstPartIndex(int cellIndex) {
      int ix = cellIndex % cells[0].length;
      int[] cellRef = new int[] { cells[0][ix] };
      int id = cellRef[0] >> 22 & 1023;
      int[] parts = cellParts[id];
      return parts[0] >> 22 & 511;
   }
	
	public final int getPartCount(int layerIndex, int cellIndex) {
		int ix = cellIndex % cells[layerIndex].length;
		int[] ref = new int[] { cells[layerIndex][ix] };
		int i = ref[0] >> 22 & 1023;
		return cellParts[i].length;
	}

	public final byte getPartType(int layerIndex, int cellIndex){
      int cellID = cells[layerIndex][cellIndex];
      int[] cellRef = new int[] { cellID };
      int cID = cellRef[0] >> 22 & 1023;
      return (byte)(partFlags[cID] >> 4 & 15);
	}
   
   public final short[] getPartRect(int layerIndex, int cellIndex, int partIndex) {
      int cID = cells[layerIndex][cellIndex];
      int cL = cID >> 22 & 1023;
      if (partRects[cL] == null) return null;
      int o = partRects[cL][partIndex] << 2;
      short[] a = new short[4];
      a[0] = ResourceManager.cellIndexes[o + 0];
      a[1] = ResourceManager.cellIndexes[o + 1];
      a[2] = ResourceManager.cellIndexes[o + 2];
      a[3] = ResourceManager.cellIndexes[o + 3];
      return a;
   }
   
   public final int getRectCount(int layerIndex, int cellIndex) {
      int cID = cells[layerIndex][cellIndex];
      int cL = cID >> 22 & 1023;
      if (partRects[cL] == null) return 0;
      return partRects[cL].length;
   }
	
	public final void computeBounds(short[] rects, int ox, int oy, int cellIndex, int partIndex) {
      expandBounds(0, rects, ox, oy, cellIndex, partIndex);
	}
	
	public final void expandBounds(int layerIndex, short[] rects, int ox, int oy, int cellIndex, int partIndex) {
		boundsSet = false;
		int ix = cellIndex % cells[layerIndex].length;
		int[] ref = new int[] { cells[layerIndex][ix] };
		int cX = (ref[0] >> 11 & 2047) - 1024;
      int cY = (ref[0] >> 0 & 2047) - 1024;
		int id = ref[0] >> 22 & 1023;
		int[] p = cellParts[id];
		if (p.length <= 0) return;
		if(partIndex > p.length - 1) return;
		for(int k = 0; k < p.length; k++){
			if(partIndex >= 0 && k != partIndex) continue;
			int i = p[k] >> 22 & 511;
			int rX = (p[k] >> 11 & 2047) - 1024;
			int rY = (p[k] >> 0 & 2047) - 1024;
			int vX = ox + (cX + rX);
			int vY = oy + (cY + rY);
         int v = imageIds[i];
         int f = p[k] >> 31 & 1;
         if (f != 0) {
            int set = ResourceManager.uiLinks[i] >> 8 & 255;
            int seq = ResourceManager.uiLinks[i] >> 0 & 0xFF;
            int a = ResourceManager.uiSprites[set].firstPartIndex(seq);
            v = ResourceManager.uiSprites[set].imageIds[a];
         }
         int f3 = v >> 18 & 16383;
         int a3 = v >> 4 & 16383;
         int r = v >> 0 & 15;
         Image img = ResourceManager.images[f3][a3];
			if (img == null) continue;
         int w = img.getWidth();
			int h = img.getHeight();
			//otocenie o 90 alebo 270 stupnov vymeni sirku a vysku
			if (r == 1 || r == 3) {
				int x = w;
				w = h;
				h = x;
			}
			if(!boundsSet){
				boundsSet = true;
				rects[0] = (short)(vX - (w >> 1));
				rects[1] = (short)(vY - (h >> 1));
				rects[2] = (short)(rects[0] + w);
				rects[3] = (short)(rects[1] + h);
			}else{
				int x0 = vX - (w >> 1);
				int y0 = vY - (h >> 1);
				rects[0] = (short)ResourceManager.min(rects[0], x0);
				rects[1] = (short)ResourceManager.min(rects[1], y0);
				rects[2] = (short)ResourceManager.max(rects[2], x0 + w);
				rects[3] = (short)ResourceManager.max(rects[3], y0 + h);
			}
		}
	}
	
	public final short[] getBounds(int cellType) {
		short[] bounds = new short[4];
      boolean boundsSet = false;

      for (int i = 0; i < this.cells[cellType].length; i++) {
         short[] rect = new short[4];
         expandBounds(cellType, rect, 0, 0, i, -1);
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
	
   public final int[] getUniqueIds() {
      int i = 0;
      Vector uids = new Vector();
      uids = collectUniqueIds(this.imageIds);
      int[] tmp = new int[uids.size()];
      for (i = 0; i < tmp.length; i++) {
         tmp[i] = ((Integer)uids.elementAt(i)).intValue();
      }
      uids.removeAllElements();
      return tmp;
   }

   private static Vector collectUniqueIds(int[] imageIds) {
      int x = 0;
      Vector u = new Vector();
      for (int i = 0; i < imageIds.length; i++) {
         int f = imageIds[i] >> 18 & 16383;
         int a = imageIds[i] >> 4 & 16383;
         boolean c = false;
         int id = f << 14 | a;
         for (int p = 0; p < u.size(); p++) {
            x = ((Integer)u.elementAt(p)).intValue();
            if (x == id) {
               c = true;
               break;
            }
         }
         if (c) continue;
         u.addElement(new Integer(id));
      }
      return u;
   }
	
	public final void load(DataInputStream in0) {
		try{
			int i = 0;
			int c = 0;
			short n = 0;
			byte id = 0;
         short f = 0;
         short s = (short)(in0.readShort());
			imageIds = new int[s];
			imageIds = (int[])ResourceManager.readArray(in0, imageIds.length, 1);
         if (this.format == 1) {
            n = (short)(in0.readShort());
            cellParts = new int[n][];
            partFlags = new byte[n];
            partRects = new short[n][];
            for (i = 0; i < cellParts.length; i++) {
               f = (short)(in0.readShort());
               cellParts[i] = (int[])ResourceManager.readArray(in0, f, 1);
               partFlags[i] = in0.readByte();
               if ((partFlags[i] & 1) != 0) {
                  partRects[i] = (short[])ResourceManager.readArray(in0, 0, 2);
               }
            }
            cellCount = in0.readInt();
            s = (short)(in0.readShort());
            cells = new int[s][];
            for (i = 0; i < s; i++) {
               cells[i] = (int[])ResourceManager.readArray(in0, 0, 1);
            }
         }else{
            n = (short)(in0.readShort());
            if(n > 0){
               objects = new Vector(n);
               for (c = 0; c < n; c++) {
                  id = in0.readByte();
                  DrawablePart o = new DrawablePart(id);
                  switch(id) {
                     case 3:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           o.data = (byte[])ResourceManager.readArray(in0, 4, 3);
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 1:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           o.value = in0.readInt();
                           o.label = in0.readUTF();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 2:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           i = in0.readByte();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 6:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           o.data = (byte[])ResourceManager.readArray(in0, 1, 3);
                           o.value = in0.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 5:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           o.data = (byte[])ResourceManager.readArray(in0, 2, 3);
                           o.value = in0.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     case 4:
                        try{
                           o.coords = (short[])ResourceManager.readArray(in0, 2, 2);
                           o.data = (byte[])ResourceManager.readArray(in0, 1, 3);
                           o.value = in0.readInt();
                        }catch(Exception e){
                           e.printStackTrace();
                        }
                        break;
                     default:
                        break;
                  }
                  objects.addElement(o);
               }
            }
            s = (short)(in0.readShort());
            cellParts = new int[s][];
            partFlags = new byte[s];
            childRefs = new int[s][];
            for(int p = 0; p < cellParts.length; p++){
               short idx = (short)(in0.readShort());
               cellParts[p] = (int[])ResourceManager.readArray(in0, idx, 1);
               partFlags[p] = in0.readByte();
               if ((partFlags[p] & 2) != 0) {
                  childRefs[p] = (int[])ResourceManager.readArray(in0, 0, 1);
               }
            }
            cells = new int[1][];
            cells[0] = (int[])ResourceManager.readArray(in0, 0, 1);
         }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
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
