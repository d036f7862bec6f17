/**
 * The layout style of a text block (TextStyle in GameMenuCanvas), read by MessageLabel, TextWidget and TextEntry.
 * new Container(lineHeight, lineSpacing, flags, width):
 * lineHeight = pixels per line, -1 for the font's fontHeight;
 * lineSpacing = extra pixels between two lines;
 * flags = alignment in the low two bits (flags &amp; 3): 0 left, 1 right, 2 centre, i.e. the text starts at, ends at
 * or is centred on the x it is drawn at (e.g. 32 left, 33 right, 26 and 34 centre; the other bits are kept as given);
 * width = the width in pixels the text is wrapped to (Integer.MAX_VALUE: no wrapping).
 */
public class Container {
	public int lineHeight;
	public int lineSpacing;
	public int flags;
	public int width;

	public Container(int lineHeight, int lineSpacing, int flags, int width) {
		this.lineHeight = lineHeight;
		this.lineSpacing = lineSpacing;
		this.flags = flags;
		this.width = width;
	}

	/** 0 left, 1 right, 2 centre. */
	public int getAlignment() {
		return flags & 3;
	}
}
