import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame that is an image, or a region of one, drawn centred on the sprite's position plus an offset.
 */
public class ImageFrame implements Drawable {
	private Image image;
	private int[] region;
	private int left;
	private int top;
	private int[] bounds;

	public ImageFrame(Image image) {
		this(0, 0, image, null, null);
	}

	/**
	 * @param x offset of the centre
	 * @param y offset of the centre
	 * @param image the image
	 * @param region the part {x, y, w, h} of the image to draw, null for all of it
	 * @param bounds the frame's bounds {x, y, w, h}, null for those of the drawn part
	 */
	public ImageFrame(int x, int y, Image image, int[] region, int[] bounds) {
		this.image = image;
		this.region = region == null ? new int[] {0, 0, image.getWidth(), image.getHeight()} : region;
		this.left = x - this.region[2] / 2;
		this.top = y - this.region[3] / 2;
		this.bounds = bounds == null ? new int[] {this.left, this.top, this.region[2], this.region[3]} : bounds;
	}

	public boolean paint(Graphics g, int x, int y) {
		g.drawRegion(this.image, this.region[0], this.region[1], this.region[2], this.region[3], 0,
				x + this.left, y + this.top, Graphics.TOP | Graphics.LEFT);
		return true;
	}

	public int[] getBounds() {
		return this.bounds;
	}
}
