import javax.microedition.lcdui.Graphics;

/**
 * The one-line name field of the high-score screen: at most maxLength characters, edited with the phone keys
 * (game actions, as the auto-repeat sends them, raw arrow/clear key codes or the keypad digits). Up/down (2/8) step
 * the character at the cursor through A-Z and 0-9, starting a new character at the end; right/fire (6/5) move the
 * cursor on to a new character; left/clear (4) delete the last character. The field is a box of the container's
 * width, aligned and anchored like a MessageLabel; the cursor is a block in the font's colour with the character
 * under it drawn in the given colour.
 */
public class TextEntry extends Sprite {
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private Font2 font;
	private Container style;
	private int cursorColor;
	private int maxLength;
	private StringBuffer text = new StringBuffer();
	private int cursor;
	private MessageLabel label;
	private int[] background;
	private int[] fieldBounds = new int[4];

	public TextEntry(ActionSink owner, Font2 font, Container style, int[] cursorColor, int maxLength, Container unused) {
		this.listener = owner;
		this.font = font;
		this.style = style;
		// Packs r, g, b into 0xRRGGBB. Each component must be 0 to 255, or it spills into its
		// neighbour.
		this.cursorColor = (cursorColor[0] << 16) | (cursorColor[1] << 8) | cursorColor[2];
		this.maxLength = maxLength;
		this.label = new MessageLabel(font, style, "", null);
	}

	public void setText(String name) {
		text.setLength(0);
		// Names longer than maxLength are cut to their first maxLength characters.
		text.append(name.length() > maxLength ? name.substring(0, maxLength) : name);
		// The cursor goes after the text to start a new character. On a full field it sits on the
		// last character instead, for example on index 2 for "ABC" with maxLength 3.
		cursor = text.length() < maxLength ? text.length() : maxLength - 1;
		label.setText(text.toString());
	}

	public String getText() {
		return text.toString();
	}

	/** Colour {r, g, b} of the box, null for none. */
	public void setBackground(int[] rgb) {
		background = rgb;
	}

	public void onKeyPressed(int key) {
		switch (key) {
			// 1, 6, 5, 8 and 2 are the MIDP game actions UP, DOWN, RIGHT, FIRE and LEFT. 50, 56,
			// 53, 54 and 52 are the keypad digits 2, 8, 5, 6 and 4.
			case 1:
			case -1:
			case 50:
				step(1);
				break;
			case 6:
			case -2:
			case 56:
				step(-1);
				break;
			case 5:
			case 8:
			case -4:
			case -5:
			case 53:
			case 54:
				// The cursor stands at text.length() only while there is room, so a repeated
				// right/fire adds no empty character and step never appends past maxLength.
				if (cursor < text.length() && text.length() < maxLength) {
					cursor = text.length();
				}
				break;
			case 2:
			case -3:
			case -8:
			case 52:
				// Deletes the last character wherever the cursor is, then leaves the cursor on a
				// new character slot.
				if (text.length() > 0) {
					text.setLength(text.length() - 1);
					cursor = text.length();
				}
				break;
			default:
				return;
		}
		label.setText(text.toString());
	}

	private void step(int direction) {
		int n = CHARACTERS.length();
		int i = cursor < text.length() ? CHARACTERS.indexOf(text.charAt(cursor)) : -1;
		// A new character starts at 'A' going up and at '9' going down. Otherwise the index wraps:
		// 'Z'+1 is '0', and 'A'-1 is (0-1+36)%36 = 35, which is '9'. Adding n keeps the remainder
		// non-negative.
		i = i < 0 ? (direction > 0 ? 0 : n - 1) : (i + direction + n) % n;
		if (cursor < text.length()) {
			text.setCharAt(cursor, CHARACTERS.charAt(i));
		} else {
			text.append(CHARACTERS.charAt(i));
		}
	}

	public int[] getBounds() {
		int align = style.getAlignment();
		// Alignment 1 puts the box to the left of the position, 2 centres it on the position, and
		// anything else puts it to the right.
		fieldBounds[0] = position[0] - (align == 1 ? style.width : align == 2 ? style.width / 2 : 0);
		fieldBounds[1] = position[1] - font.baseline;
		fieldBounds[2] = style.width;
		fieldBounds[3] = font.fontHeight;
		// The same array is refilled on each call, so callers must not keep it across calls.
		return fieldBounds;
	}

	public boolean drawAt(int x, int y, Graphics g) {
		int[] bounds = getBounds();
		if (background != null) {
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0] - position[0], y + bounds[1] - position[1], bounds[2], bounds[3]);
		}
		label.paint(g, x, y);
		int cursorX = x + label.getBounds()[0] + font.stringWidth(text.toString().substring(0, cursor));
		String under = cursor < text.length() ? text.toString().substring(cursor, cursor + 1) : "";
		g.setColor(font.color);
		// At a new slot the block is the width of "A", and no character is drawn over it.
		g.fillRect(cursorX, y - font.baseline, font.stringWidth(cursor < text.length() ? under : "A"), font.fontHeight);
		font.drawString(g, under, cursorX, y - font.baseline, cursorColor);
		return true;
	}
}
