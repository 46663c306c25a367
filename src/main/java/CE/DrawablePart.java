package CE;

import javax.microedition.lcdui.Graphics;

/**
 * A vector primitive attached to the frames of a UI map (TileMap format 0), read by
 * {@link TileMap#load} and drawn by {@link TileMap#drawFrame} at the frame position plus the
 * child offset. Type 1 is a text (xy, colour, string), type 5 a filled rectangle
 * (xy, width and height bytes, colour); types 2, 3, 4 and 6 draw nothing.
 */
final class DrawablePart {
	byte type;
	short[] coords;
	byte[] data;
	int color;
	String label;

	DrawablePart(byte type) {
		this.type = type;
	}

	/**
	 * Anchor 20 is TOP | LEFT, so coords give the top-left corner; the width and height bytes are
	 * read unsigned (0 to 255).
	 */
	void draw(Graphics g, int x, int y) {
		switch (type) {
		case 1:
			g.setColor(color);
			g.drawString(label, x + coords[0], y + coords[1], 20);
			break;
		case 5:
			g.setColor(color);
			g.fillRect(x + coords[0], y + coords[1], data[0] & 255, data[1] & 255);
			break;
		default:
			break;
		}
	}
}
