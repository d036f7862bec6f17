import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn in a Font2 and laid out by a Container (TextBlock in GameMenuCanvas): split at '\n', wrapped between
 * words to the container's width and each line aligned by it. Like WrappedText, its x anchor is where the lines
 * start, end or are centred (the container's alignment) and its y anchor is the baseline of a single line; a text of
 * several lines is centred on the same place. Padding is {left, top, right, bottom} and is part of the bounds.
 */
public class MessageLabel implements Drawable {
	private Font2 font;
	private Container container;
	private int[] padding;
	private int[] background;
	private String[] lines;
	private int[] lineX;
	private int top;
	private int pitch;
	private int[] bounds = new int[4];

	public MessageLabel(Font2 font, Container container, String text, int[] padding) {
		this.font = font;
		this.container = container;
		this.padding = padding == null ? new int[4] : padding;
		setText(text);
	}

	public void setText(String text) {
		Vector wrapped = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int i = start;
			while (i < end) {
				if (text.charAt(i) == ' ') {
					i++;
					continue;
				}
				int j = i;
				while (j < end && text.charAt(j) != ' ') {
					j++;
				}
				String word = text.substring(i, j);
				if (line.length() > 0 && font.stringWidth(line + " " + word) > container.width) {
					wrapped.addElement(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
				i = j;
			}
			wrapped.addElement(line);
			if (end >= text.length()) {
				break;
			}
			start = end + 1;
		}

		int align = container.getAlignment();
		int lineHeight = container.lineHeight < 0 ? font.fontHeight : container.lineHeight;
		pitch = lineHeight + container.lineSpacing;
		lines = new String[wrapped.size()];
		lineX = new int[lines.length];
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) wrapped.elementAt(i);
			int w = font.stringWidth(lines[i]);
			lineX[i] = align == 1 ? -w : align == 2 ? -w / 2 : 0;
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		top = 0 - font.baseline - (lines.length - 1) * pitch / 2;
		bounds[0] = (align == 1 ? -maxWidth : align == 2 ? -maxWidth / 2 : 0) - padding[0];
		bounds[1] = top - padding[1];
		bounds[2] = maxWidth + padding[0] + padding[2];
		bounds[3] = lines.length * pitch - container.lineSpacing + padding[1] + padding[3];
	}

	/** Colour {r, g, b} filled behind the text, null for none. */
	public void setBackground(int[] rgb) {
		background = rgb;
	}

	public boolean paint(Graphics g, int x, int y) {
		if (background != null) {
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
		}
		for (int i = 0; i < lines.length; i++) {
			font.drawString(g, lines[i], x + lineX[i], y + top + i * pitch);
		}
		return true;
	}

	public int[] getBounds() {
		return bounds;
	}
}
