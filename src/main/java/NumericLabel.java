/**
 * Sprite group containing prefix (optional) and number.
 *
 */
public final class NumericLabel extends SpriteGroup {

	// Sprite holding the number text
	private Sprite numberSprite;
	private MessageLabel text;
	private int digits;
	
    // Vertical offset applied to text labels: half of baseline plus descent.
    public static int lineOffset = 0;
    
	private static Font2 font;
	private static Container style;
	static {
		// The font is loaded here first because the style takes its height from it.
		style = new Container(loadFont().fontHeight, 3, 56, GameCanvas.width);
	}
	
	private static Font2 loadFont() {
		if (font != null) {
			return font;
		}
		
		// If the bundled font fails to load, the game canvas font is used.
		try {
			if ("/TeachersPetBold8px.gfnt".length() > 0) {
				font = new Font2("/TeachersPetBold8px.gfnt");
				lineOffset = (font.baseline + font.descent)/2;				
				return font;
			}
		} catch (Exception e) {}

		font = ((GameMenuCanvas)GameCanvas.instance).getFont();
		lineOffset = (font.baseline + font.descent)/2;
		return font;		
	}
	
	public static void setFont(Font2 newFont) {
		// lineOffset follows the new font, but style keeps the height taken at class
		// initialisation.
		font = newFont;
		lineOffset = (font.baseline + font.descent)/2;
	}

	/**
	Creates a number label with the given text as prefix.
	*/
	public NumericLabel(String text, int maxDigits) {
		this(new Animation(new MessageLabel(loadFont(), style, text, null)), ":", maxDigits, 0);
	}
	
	/**
	 * @param prefix animation shown before the number
	 * @param right gap between the prefix and the number
	 */
	public NumericLabel(Animation prefix, String delimiter, int maxDigits, int right) {
		this(new Sprite(prefix), delimiter, maxDigits, right);
	}

	private NumericLabel(Sprite prefix, String delimiter, int maxDigits, int right) {
		if (font == null) {
			loadFont();
		}
		this.digits = maxDigits;
		// This field holds the delimiter string, not the prefix sprite.
		this.prefix = delimiter;
		
		String maxedValue;
		// The first text is as wide as the maximum value so the prefix aligns with it. maxDigits 3
		// with ":" gives ":" plus the value padded to 3 digits.
		if (maxDigits > 0) {
			if (delimiter == null) {
				maxedValue = GameCanvas.padNumber(0, maxDigits);	
			} else {
				maxedValue = delimiter + GameCanvas.padNumber(0, maxDigits);
			}
		} else {
			if (delimiter == null) {
				maxedValue = "0";
			} else {
				maxedValue = delimiter + "0";
			}			
		}

		
		text = new MessageLabel(font, style, maxedValue, null);
		numberSprite = new Sprite(new Animation(text));
		addSprite(numberSprite);
		// The prefix sits right-aligned to the left edge of the number, separated by the right
		// gap.
		prefix.alignRight(numberSprite.getBounds()[0] - right);
		
		if (prefix.layer.getFrameAt(0) instanceof MessageLabel) {
			// Account for differing heights in labels. A bit hacky.
			prefix.position[1] += lineOffset;
		}
		
		numberSprite.position[1] += lineOffset;

		addSprite(prefix);
	}
	
	public final void setValue(int val) {
		// Update the number text
		if (digits > 0) {
			// A null delimiter shows the number alone; padding applies only when digits is above
			// 0.
			if (prefix == null) {
				text.setText(GameCanvas.padNumber(val, digits));		
			} else {
				text.setText(prefix + GameCanvas.padNumber(val, digits));
			}
		} else {
			if (prefix == null) {
				text.setText(String.valueOf(val));		
			} else {
				text.setText(prefix + String.valueOf(val));
			}		
		}     
	}
	
	// Text placed before the number
	private String prefix;
}
