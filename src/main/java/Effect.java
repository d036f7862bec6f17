import javax.microedition.lcdui.Graphics;

/**
 * A sprite showing a number, drawn digit by digit with the frames of a 10-frame digit Animation (frame d is digit d)
 * and zero-padded to its number of digits. The anchors take Graphics values: setHorizontalAlign(Graphics.HCENTER)
 * centres the number on the sprite's x, Graphics.RIGHT ends it there, any other value starts it there;
 * setVerticalAlign(Graphics.VCENTER) centres it on the sprite's y, any other value draws the digit frames at their
 * own offsets from it. setSpacing sets the gap in pixels between two digits.
 */
public class Effect extends Sprite {
	private Animation digits;
	private int digitCount;
	private int horizontalAlign;
	private int verticalAlign;
	private int spacing;
	private String text;
	private int[] numberBounds = new int[4];

	public Effect(int x, int y, int digitCount, Animation digits) {
		super(x, y);
		this.digits = digits;
		this.digitCount = digitCount;
		setValue(0);
	}

	public void setValue(int value) {
		text = GameCanvas.padNumber(value, digitCount);
	}

	public void setHorizontalAlign(int anchor) {
		horizontalAlign = anchor;
	}

	public void setVerticalAlign(int anchor) {
		verticalAlign = anchor;
	}

	public void setSpacing(int pixels) {
		spacing = pixels;
	}

	public int[] getBounds() {
		int width = spacing * (text.length() - 1);
		for (int i = 0; i < text.length(); i++) {
			width += digits.getFrameAt(text.charAt(i) - '0').getBounds()[2];
		}
		int[] extent = digits.getExtent();
		numberBounds[0] = position[0] - (horizontalAlign == Graphics.HCENTER ? width / 2 : horizontalAlign == Graphics.RIGHT ? width : 0);
		numberBounds[1] = position[1] + (verticalAlign == Graphics.VCENTER ? -extent[3] / 2 : extent[1]);
		numberBounds[2] = width;
		numberBounds[3] = extent[3];
		return numberBounds;
	}

	public boolean drawAt(int x, int y, Graphics g) {
		int[] bounds = getBounds();
		int left = x + bounds[0] - position[0];
		int frameY = y + bounds[1] - position[1] - digits.getExtent()[1];
		for (int i = 0; i < text.length(); i++) {
			Drawable digit = digits.getFrameAt(text.charAt(i) - '0');
			digit.paint(g, left - digit.getBounds()[0], frameY);
			left += digit.getBounds()[2] + spacing;
		}
		return true;
	}
}
