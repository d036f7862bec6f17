import java.util.Vector;

/**
 * The list of menu options GameMenuCanvas shows over the main menu and over a paused game. Each option is a row:
 * a background (frame 0 of the options.png animation, frame 1 while it is highlighted, or rectangles of the
 * colours given), its icon and its text, centred. UP/DOWN move the highlight round the list and FIRE chooses the
 * highlighted option: the owner's onTimer(menu, option id) is called; after that the menu takes no more keys,
 * unless the option keeps it open (the volume line). An adjustable option shows arrows beside it while it is
 * highlighted (the owner handles its LEFT/RIGHT keys); setOptionText changes an option's text.
 */
public class OptionsMenu extends SpriteGroup implements ActionSink {

	/** Row backgrounds built by prepare() and shared by the menus made later. */
	private static Animation[] rowFrames;

	private GameMenuCanvas owner;
	private Animation itemBackground;
	private Font2 font;

	private int paddingX;
	private int bottomMargin;
	private int itemPadding;
	private int itemOffset;
	private int scale = 1;
	private int[] colors;
	private int[] highlightColors;

	/** 0 left edge, 1 right edge, 2 centre of the rows at the menu's x. */
	private int alignment = 2;
	/** -1 not anchored, 0 top, 1 centre, 2 bottom of the list at anchorY. */
	private int anchorMode = -1;
	private int anchorY;

	private Vector options = new Vector();
	private int selected = 0;
	private boolean chosen = false;

	/** One row of the list. */
	private static final class Option {
		int id;
		boolean adjustable;
		boolean closeOnSelect;
		SpriteGroup row;
		Animation background;
		TextWidget text;
		Animation textFrame;
		Sprite label;
		Sprite leftArrow;
		Sprite rightArrow;
	}

	/**
	 * @param owner the canvas told about the chosen option
	 * @param itemBackground the row background: frame 0 normal, frame 1 highlighted
	 * @param font the font of the option texts
	 */
	public OptionsMenu(GameMenuCanvas owner, Animation itemBackground, Font2 font) {
		this.owner = owner;
		this.itemBackground = itemBackground;
		this.font = font;
		// Options chosen with FIRE reach the owner through this listener, not this menu's own
		// onTimer.
		this.listener = owner;
	}

	/** True once prepare() has built the shared row backgrounds. */
	public static boolean isPrepared() {
		return rowFrames != null;
	}

	/** Builds the backgrounds of that many rows once, for all menus. */
	public void prepare(int itemCount) {
		// Replaces any earlier set. Colours set before this call go into the shared frames.
		rowFrames = new Animation[itemCount];
		for (int i = 0; i < itemCount; i++) {
			rowFrames[i] = createBackground(i);
		}
	}

	private Animation createBackground(int index) {
		Drawable normal = itemBackground.getFrameAt(0);
		// A one-frame background uses the same frame when highlighted.
		Drawable highlighted = itemBackground.getFrames().length > 1 ? itemBackground.getFrameAt(1) : normal;
		// Custom colours always build new frames; the shared ones are reused only without them.
		if (colors != null || highlightColors != null) {
			int[] b = normal.getBounds();
			if (colors != null) {
				EmptyFrame rect = new EmptyFrame(b[0], b[1], b[2], b[3]);
				rect.setColor(colors);
				normal = rect;
			}
			if (highlightColors != null) {
				EmptyFrame rect = new EmptyFrame(b[0], b[1], b[2], b[3]);
				rect.setColor(highlightColors);
				highlighted = rect;
			}
		} else if (rowFrames != null && index < rowFrames.length && rowFrames[index] != null) {
			return rowFrames[index];
		}
		Animation background = new Animation(false);
		background.setFrames(new Drawable[] {normal, highlighted});
		// Paused so the frame changes only through setFrame.
		background.pause();
		return background;
	}

	/** Gap in pixels between a row's edge and its text. */
	public void setPaddingX(int padding) {
		this.paddingX = padding;
	}

	/** Gap in pixels between the bottom of the list and the anchor y (bottom anchoring). */
	public void setBottomMargin(int margin) {
		this.bottomMargin = margin;
	}

	/** Gap in pixels between two rows. */
	public void setItemPadding(int padding) {
		this.itemPadding = padding;
	}

	/** How far in pixels a row's text sits below the row's centre. */
	public void setItemOffset(int offset) {
		this.itemOffset = offset;
	}

	/** Factor applied to the paddings, margin and offset (1 = as given). */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/** Colour {r, g, b} of the rows, null for the background frames. */
	public void setColors(int[] rgb) {
		this.colors = rgb;
	}

	/** Colour {r, g, b} of the highlighted row, null for its background frame. */
	public void setHighlightColors(int[] rgb) {
		this.highlightColors = rgb;
	}

	public void addOption(String label, Animation icon, int id) {
		addOption(label, icon, id, false, true);
	}

	/**
	 * @param adjustable LEFT/RIGHT change the option (arrows are shown beside it while highlighted)
	 * @param closeOnSelect FIRE ends the menu's input; otherwise the owner is told at once and the menu stays
	 */
	public void addOption(String label, Animation icon, int id, boolean adjustable, boolean closeOnSelect) {
		Option option = new Option();
		option.id = id;
		option.adjustable = adjustable;
		option.closeOnSelect = closeOnSelect;
		option.row = new SpriteGroup();
		// Without custom colours this row index gets the shared background, so its highlight frame
		// shows in every menu using it.
		option.background = createBackground(options.size());
		option.background.setFrame(0);
		Sprite background = new Sprite(option.background);
		option.row.addSprite(background);
		int[] rowBounds = option.background.getExtent();

		Sprite iconSprite = new Sprite(icon);
		iconSprite.position[1] = 0;
		// Paddings, scale and offset are applied when the option is added, so set them first.
		iconSprite.alignLeft(rowBounds[0] + paddingX * scale);
		option.row.addSprite(iconSprite);

		// The text width is the row less the padding on both sides: 120 wide, padding 4, scale 2
		// gives 104.
		option.text = new TextWidget(font, new Container(-1, 0, 2, rowBounds[2] - (paddingX * scale << 1)), label, null);
		option.textFrame = new Animation(option.text);
		option.label = new Sprite(option.textFrame);
		option.row.addSprite(option.label);
		placeLabel(option);

		if (adjustable && owner.arrowSprites != null) {
			option.leftArrow = new Sprite(owner.arrowSprites[1]);
			// The arrows sit outside the row's left and right edges, paddingX * scale away.
			option.leftArrow.alignRight(rowBounds[0] - paddingX * scale);
			option.leftArrow.hide();
			option.row.addSprite(option.leftArrow);
			option.rightArrow = new Sprite(owner.arrowSprites[3]);
			option.rightArrow.alignLeft(rowBounds[0] + rowBounds[2] + paddingX * scale);
			option.rightArrow.hide();
			option.row.addSprite(option.rightArrow);
		}

		// Rows are spaced by this row's height plus the gap, so all rows are taken to be as tall
		// as this one. Height 20 and gap 2 put row 3 at 66 - rowBounds[1].
		int pitch = rowBounds[3] + itemPadding * scale;
		// Subtracting rowBounds[1] puts the row's top, not its origin, on the pitch line.
		option.row.position[1] = options.size() * pitch - rowBounds[1];
		placeRow(option);
		addSprite(option.row);
		options.addElement(option);
		// The row at the selected index starts highlighted (the first one by default).
		showHighlight(options.size() - 1, options.size() - 1 == selected);
		// The list grew, so its anchor is applied again.
		applyAnchor();
	}

	private void placeLabel(Option option) {
		option.textFrame.refreshExtent();
		int[] textBounds = option.text.getBounds();
		option.label.position[0] = 0;
		// The text's centre sits itemOffset * scale below the row's origin.
		option.label.alignTop(0 - textBounds[3] / 2 + itemOffset * scale);
	}

	private void placeRow(Option option) {
		int[] rowBounds = option.background.getExtent();
		if (alignment == 0) {
			// Alignment puts the row's left edge, right edge or centre at x = 0 of the menu.
			option.row.position[0] = 0 - rowBounds[0];
		} else if (alignment == 1) {
			option.row.position[0] = 0 - rowBounds[0] - rowBounds[2];
		} else {
			option.row.position[0] = 0 - rowBounds[0] - rowBounds[2] / 2;
		}
	}

	private void showHighlight(int index, boolean on) {
		if (index < 0 || index >= options.size()) {
			return;
		}
		Option option = (Option) options.elementAt(index);
		option.background.setFrame(on ? 1 : 0);
		if (option.leftArrow != null) {
			if (on) {
				option.leftArrow.show();
				option.rightArrow.show();
			} else {
				option.leftArrow.hide();
				option.rightArrow.hide();
			}
		}
	}

	/** Highlights the option at that index. */
	public void setSelected(int index) {
		if (index < 0 || index >= options.size()) {
			return;
		}
		// The old row loses its highlight and arrows before the new one gets them.
		showHighlight(selected, false);
		selected = index;
		showHighlight(selected, true);
	}

	/** Id of the highlighted option, -1 when there is none. */
	public int getSelectedId() {
		// True only for an empty list, since setSelected keeps the index in range.
		if (selected >= options.size()) {
			return -1;
		}
		return ((Option) options.elementAt(selected)).id;
	}

	/**
	 * Places the list at y.
	 * @param mode 0 its top, 1 its centre, 2 its bottom (less the bottom margin) at y
	 */
	public void setAnchor(int mode, int y) {
		this.anchorMode = mode;
		this.anchorY = y;
		applyAnchor();
	}

	private void applyAnchor() {
		if (anchorMode == 0) {
			alignTop(anchorY);
		} else if (anchorMode == 1) {
			int[] bounds = getBounds();
			// Moved by the difference, so the list's vertical centre lands on anchorY.
			position[1] += anchorY - (bounds[1] + bounds[3] / 2);
		} else if (anchorMode == 2) {
			alignBottom(anchorY - bottomMargin * scale);
		}
	}

	/** @param align 0 the rows start, 1 they end, 2 they are centred at the menu's x */
	public void setAlignment(int align) {
		this.alignment = align;
		for (int i = 0; i < options.size(); i++) {
			placeRow((Option) options.elementAt(i));
		}
	}

	/** Changes the text of the option with that id. */
	public void setOptionText(int id, String unused, String text) {
		for (int i = 0; i < options.size(); i++) {
			Option option = (Option) options.elementAt(i);
			// Every option with that id gets the text.
			if (option.id == id) {
				option.text.setText(text);
				placeLabel(option);
			}
		}
	}

	/** UP/DOWN (2/8) move the highlight, FIRE (5) chooses; nothing after an option closed the menu. */
	public void onKeyPressed(int key) {
		if (chosen || options.size() == 0) {
			return;
		}
		// Game actions UP 1, DOWN 6 and FIRE 8, or the number keys 2, 8 and 5 (key codes 50, 56,
		// 53).
		switch (GameCanvas.instance.getGameAction(key)) {
			case 1:
			case 50:
				// The highlight wraps from first to last and back.
				setSelected(selected == 0 ? options.size() - 1 : selected - 1);
				break;
			case 6:
			case 56:
				setSelected(selected == options.size() - 1 ? 0 : selected + 1);
				break;
			case 8:
			case 53: {
				Option option = (Option) options.elementAt(selected);
				// Set before the owner is told. An option that keeps the menu open lets keys keep
				// coming.
				chosen = option.closeOnSelect;
				if (listener != null) {
					listener.onTimer(this, option.id);
				}
				break;
			}
			default:
				break;
		}
	}

	public void onDeactivated(Sprite sprite) {
	}

	public boolean canMove(Sprite sprite) {
		return true;
	}

	public boolean canAct(Sprite sprite) {
		return true;
	}

	public boolean onMotionEvent(Sprite sprite, int axis, int event) {
		return true;
	}

	/** 12051 (the option images changed) needs nothing: the rows draw the current frames. */
	public void onTimer(Sprite sprite, int code) {
	}
}
