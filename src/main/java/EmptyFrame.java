/*
 * A drawable rectangle: paint sets the {r, g, b} colour and fills or outlines rect shifted by the
 * given point, and getBounds returns that same rect array, so setRect also changes bounds callers
 * hold.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A frame that is a rectangle {x, y, w, h} relative to the sprite, filled or outlined in one colour.
 */
public class EmptyFrame implements Drawable {
	public int[] rect;
	/**
	 * Read as red, green, blue by paint; setColor keeps the caller's array itself.
	 */
	public int[] color = {0, 0, 0};
	public boolean filled = true;

	public EmptyFrame() {
		this(0, 0, 0, 0);
	}

	public EmptyFrame(int x, int y, int w, int h) {
		this.rect = new int[] {x, y, w, h};
	}

	public final void setRect(int x, int y, int w, int h) {
		this.rect[0] = x;
		this.rect[1] = y;
		this.rect[2] = w;
		this.rect[3] = h;
	}

	public void setColor(int[] rgb) {
		this.color = rgb;
	}

	public final int[] getColor() {
		return this.color;
	}

	public final void setFilled(boolean filled) {
		this.filled = filled;
	}

	public boolean paint(Graphics g, int x, int y) {
		g.setColor(this.color[0], this.color[1], this.color[2]);
		if (this.filled) {
			g.fillRect(x + this.rect[0], y + this.rect[1], this.rect[2], this.rect[3]);
		} else {
			// An outline covers one pixel more in each direction than a fill, e.g. width 10 spans
			// 11 pixels.
			g.drawRect(x + this.rect[0], y + this.rect[1], this.rect[2], this.rect[3]);
		}
		return true;
	}

	public int[] getBounds() {
		return this.rect;
	}
}
