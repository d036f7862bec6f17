import javax.microedition.lcdui.Graphics;

/**
 * A sprite holding child sprites, kept in priority order (lowest drawn first) and positioned relative to the
 * group. Each tick it updates its children, then lets them act, and drops those that are no longer active.
 * Children whose flag 0x400 is cleared are frozen: drawn but not updated.
 */
public class SpriteGroup extends Sprite {

	/** The redraw mode of a layer drawn as usual. */
	public static int normalRedrawMode = 0;

	/** How the canvas redraws this layer (804001 while the game is paused under the menu). */
	public int redrawMode = normalRedrawMode;

	/** Lowest and highest child; children link through nextSprite (upwards) and prevSprite (downwards). */
	private Sprite bottom;
	private Sprite top;

	/** Fixed bounds {x, y, w, h} relative to the position, or null for the union of the children. */
	private int[] fixedBounds;

	private int[] groupBounds = new int[4];

	private int[] background;

	private Sprite[] pass = new Sprite[8];

	public SpriteGroup() {
	}

	public SpriteGroup(int x, int y, int w, int h) {
		this.fixedBounds = new int[] {x, y, w, h};
	}

	public final void addSprite(Sprite sprite) {
		this.removeSprite(sprite);
		Sprite above = this.bottom;
		while (above != null && above.priority <= sprite.priority) {
			above = above.nextSprite;
		}
		sprite.nextSprite = above;
		if (above == null) {
			sprite.prevSprite = this.top;
			this.top = sprite;
		} else {
			sprite.prevSprite = above.prevSprite;
			above.prevSprite = sprite;
		}
		if (sprite.prevSprite == null) {
			this.bottom = sprite;
		} else {
			sprite.prevSprite.nextSprite = sprite;
		}
	}

	public final void addSprite(Sprite sprite, int priority) {
		sprite.priority = priority;
		this.addSprite(sprite);
	}

	public final void removeSprite(Sprite sprite) {
		for (Sprite child = this.bottom; child != null; child = child.nextSprite) {
			if (child == sprite) {
				if (sprite.prevSprite == null) {
					this.bottom = sprite.nextSprite;
				} else {
					sprite.prevSprite.nextSprite = sprite.nextSprite;
				}
				if (sprite.nextSprite == null) {
					this.top = sprite.prevSprite;
				} else {
					sprite.nextSprite.prevSprite = sprite.prevSprite;
				}
				sprite.prevSprite = null;
				sprite.nextSprite = null;
				return;
			}
		}
	}

	public final void clear() {
		while (this.bottom != null) {
			this.removeSprite(this.bottom);
		}
	}

	/** The top-most child; follow prevSprite to visit the others. */
	public final Sprite firstSprite() {
		return this.top;
	}

	/** Colour the group's bounds are filled with before the children are drawn, null for none. */
	public final void setBackground(int[] rgb) {
		this.background = rgb;
	}

	public final int[] getBackground() {
		return this.background;
	}

	/** The bounds are the children's, computed when asked: nothing to recompute after children moved. */
	public void layout() {
	}

	/** Makes the canvas clear the screen and redraw everything on its next paint. */
	public void invalidate() {
		GameCanvas.instance.clipUpdated = false;
	}

	boolean update(byte tick) {
		if (!super.update(tick)) {
			return false;
		}
		int count = 0;
		for (Sprite child = this.bottom; child != null; child = child.nextSprite) {
			if (count == this.pass.length) {
				Sprite[] larger = new Sprite[count << 1];
				System.arraycopy(this.pass, 0, larger, 0, count);
				this.pass = larger;
			}
			this.pass[count++] = child;
		}
		for (int i = 0; i < count; i++) {
			if (this.pass[i].hasFlag(0x400)) {
				this.pass[i].update(tick);
			}
		}
		for (int i = 0; i < count; i++) {
			if (this.pass[i].hasFlag(0x400)) {
				this.pass[i].canProceed(tick);
			}
		}
		for (int i = 0; i < count; i++) {
			if (!this.pass[i].hasFlag(0x40)) {
				this.removeSprite(this.pass[i]);
			}
			this.pass[i] = null;
		}
		return true;
	}

	public boolean drawAt(int x, int y, Graphics graphics) {
		if (this.background != null) {
			int[] bounds = this.getBounds();
			graphics.setColor(this.background[0], this.background[1], this.background[2]);
			graphics.fillRect(bounds[0] - this.position[0] + x, bounds[1] - this.position[1] + y, bounds[2], bounds[3]);
		}
		for (Sprite child = this.bottom; child != null; child = child.nextSprite) {
			child.updateAndDraw(x, y, graphics);
		}
		return true;
	}

	/** The fixed bounds, or the union of the children's, offset by the position. */
	public int[] getBounds() {
		if (this.fixedBounds != null) {
			this.groupBounds[0] = this.fixedBounds[0];
			this.groupBounds[1] = this.fixedBounds[1];
			this.groupBounds[2] = this.fixedBounds[2];
			this.groupBounds[3] = this.fixedBounds[3];
		} else if (this.bottom == null) {
			this.groupBounds[0] = 0;
			this.groupBounds[1] = 0;
			this.groupBounds[2] = 0;
			this.groupBounds[3] = 0;
		} else {
			int left = Integer.MAX_VALUE;
			int topEdge = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int bottomEdge = Integer.MIN_VALUE;
			for (Sprite child = this.bottom; child != null; child = child.nextSprite) {
				int[] bounds = child.getBounds();
				left = Math.min(left, bounds[0]);
				topEdge = Math.min(topEdge, bounds[1]);
				right = Math.max(right, bounds[0] + bounds[2]);
				bottomEdge = Math.max(bottomEdge, bounds[1] + bounds[3]);
			}
			this.groupBounds[0] = left;
			this.groupBounds[1] = topEdge;
			this.groupBounds[2] = right - left;
			this.groupBounds[3] = bottomEdge - topEdge;
		}
		this.groupBounds[0] += this.position[0];
		this.groupBounds[1] += this.position[1];
		return this.groupBounds;
	}
}
