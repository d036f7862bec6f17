import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font, loaded from a .gfnt resource (FontLoader in GameMenuCanvas). A .gfnt file is plain text, one
 * key=value a line ('#' starts a comment): face (system, monospace, proportional), style (plain, or any of bold,
 * italic, underlined) and size (small, medium, large) name the MIDP system font the glyphs are drawn with, and
 * color (RRGGBB in hex) is the colour of the text.
 */
public class Font2 {
	/** The system font the glyphs are drawn with. */
	public Font font;
	/** Text colour 0xRRGGBB. */
	public int color = 0xFFFFFF;
	/** Line height in pixels. */
	public int fontHeight;
	/** Pixels above the baseline. */
	public int ascent;
	/** Pixels below the baseline. */
	public int descent;
	/** Pixels from the top of a line to its baseline. */
	public int baseline;

	public Font2(String path) throws IOException {
		InputStream in = Font2.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no font " + path);
		}
		StringBuffer text = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read()) {
			text.append((char) c);
		}
		in.close();
		int face = Font.FACE_SYSTEM;
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_MEDIUM;
		int start = 0;
		while (start < text.length()) {
			int end = text.toString().indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.toString().substring(start, end).trim();
			start = end + 1;
			int split = line.indexOf('=');
			if (line.startsWith("#") || split < 0) {
				continue;
			}
			String key = line.substring(0, split).trim();
			String value = line.substring(split + 1).trim();
			if (key.equals("face")) {
				face = value.equals("monospace") ? Font.FACE_MONOSPACE
						: value.equals("proportional") ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
			} else if (key.equals("style")) {
				style = (value.indexOf("bold") >= 0 ? Font.STYLE_BOLD : 0)
						| (value.indexOf("italic") >= 0 ? Font.STYLE_ITALIC : 0)
						| (value.indexOf("underlined") >= 0 ? Font.STYLE_UNDERLINED : 0);
			} else if (key.equals("size")) {
				size = value.equals("small") ? Font.SIZE_SMALL
						: value.equals("large") ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
			} else if (key.equals("color")) {
				color = Integer.parseInt(value, 16);
			}
		}
		font = Font.getFont(face, style, size);
		fontHeight = font.getHeight();
		baseline = font.getBaselinePosition();
		ascent = baseline;
		descent = fontHeight - baseline;
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** Draws the text in the font's colour with its top left corner at (x, y). */
	public void drawString(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y, color);
	}

	/** Draws the text in the colour 0xRRGGBB with its top left corner at (x, y). */
	public void drawString(Graphics g, String s, int x, int y, int rgb) {
		g.setFont(font);
		g.setColor(rgb);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
