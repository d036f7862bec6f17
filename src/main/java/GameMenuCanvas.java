import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * GameMenuCanvas creates a GameCanvas with built in game menu.
 * This includes:
 * <ul><li>Splash Screens
 * <li>Main Option Menu
 * <li>High Score Screen
 * <li>About Screen
 * <li>Instruction Screen
 * <li>Confirmation Dialog Screen
 * </ul>
 */
public abstract class GameMenuCanvas extends GameCanvas implements MenuListener, ActionSink
{

	/**
	 * Resource name of the first splash; loadLocalizedImage first tries a language-suffixed
	 * variant of it and falls back to this plain name.
	 */
	private static String splash1Name = "splash_1.png";
	public static String splash2Name = "splash_2.png";

	/** The size of the grid system. */
	public static int gridSize;

	/** the size of the head's up display bar */
	public static int hudSize;

	/**
	 * Built-in more-games settings; initializeGame uses them only when gmgMode is longer than one
	 * character, otherwise it reads the GMG-Mode and GMG-URL application properties instead.
	 */
	private static String gmgMode = "";
	private static String gmgUrl = "";

	/**
	 * Built-in rate-me settings, used the same way as the more-games pair: a mode longer than one
	 * character wins over the RATEME-Mode and RATEME-URL application properties.
	 */
	private static String rateMeMode = "";
	private static String rateMeUrl = "";

	/** These fields define the playable area on screen. */
	public static int gameWidth = -1;
	/**
	 * Both start at -1 until configureGrid runs; applyGameHeight stores the height without the
	 * HUD, and configureGrid then clamps both values to the real canvas.
	 */
	public static int gameHeight = -1;

	/** the size of the arrow */
	private static int arrowWidth;
	private static int arrowHeight;

	public static boolean backFlag = false;

	public static boolean rateMeAvailable = false;
	/**
	 * Allowed play time in milliseconds, compared against the accumulated playTime; a value of
	 * zero or less disables every trial check, and savePlaytime then returns without writing.
	 */
	private static long trialEnd = -1;
	/**
	 * Limits the rate-me prompt to one showing per run; tick sets it and no code here clears it.
	 */
	private static boolean ratePromptShown = false;
	/**
	 * Persisted in PlaycountStamp with playCount and ratePromptCount; the prompt is due once
	 * playCount reaches this value, and showing it moves the value five plays ahead.
	 */
	private static int nextRateMeCount;
	/**
	 * Number of rate-me prompts shown so far; tick stops prompting after three, and a successful
	 * open of the rating URL sets it to Integer.MAX_VALUE.
	 */
	private static int ratePromptCount;
	/**
	 * Incremented once in each initializeGame call and saved immediately, so it counts launches
	 * rather than individual games.
	 */
	private static int playCount;
	/**
	 * Accumulated play in milliseconds across sessions, read from PlaytimeStamp; savePlaytime adds
	 * the time elapsed since startTime before storing it.
	 */
	private static long playTime;
	/**
	 * Reset whenever a new or continued game starts (modes 107 and 109); savePlaytime measures
	 * elapsed play from this moment.
	 */
	private static long startTime = System.currentTimeMillis();

	private static boolean loadedFlag = false;

	/** use a custom index to choose the default menu location */
	public static int defaultMenuIndex = -1;

	/**
	 * Passed to OptionsMenu.setColors every time createOptionsMenu builds the menu.
	 */
	public static int[] optionColors = null;

	private static int[] textColors = null;

	/**
	 * Passed to OptionsMenu.setScale when the options menu is built.
	 */
	private static int buttonScale = 1;

	/**
	 * Y anchor of the options menu; the static initializer runs before gridSize is set, so the
	 * constructor recomputes it as height minus gridSize.
	 */
	private static int menuY = height - gridSize;

	/**
	 * Offset and padding of option items, handed to OptionsMenu in createOptionsMenu.
	 */
	public static int optionOffset = 1;

	private static int optionPadding = 3;

	/**
	 * Horizontal padding and bottom margin of the options menu; configureGrid resets both to
	 * gridSize / 4, which is 4 for a grid of 18.
	 */
	private static int menuPaddingX = gridSize / 4;
	public static int menuBottomMargin = gridSize / 4;

	/**
	 * Offsets used when the HUD panel is placed against the slot button in createItem and when the
	 * button is drawn into each HUD image in layoutHudPanel.
	 */
	public static int hudOffsetY = -1;
	private static int hudOffsetX = -1;

	/**
	 * Digit count of the HUD score; it also sizes the panel, whose width grows by one digit width
	 * per digit.
	 */
	private static int scoreDigits = 7;

	/** Colour of the heads up display background when useImageMenu is false. */
	private static int[] blankColor = { 0,  0,  0 };

	private static boolean soundOn = false;

	/** Controls whether the key hints &quot;# &quot; and &quot;* &quot; are put before the soft-key items */
	public static boolean showKeyHints = true;

	/** Controls if an image is used for the Heads Up Display. If it is not, a blank coloured rectangle is used. */
	public static boolean useImageMenu = true;

	/** Controls if the head's up display is used */
	private static boolean hasMenu = true;

	/** Enables the get more games option */
	public static boolean gmgEnabled = false;

	/** Enables the rate me prompt */
	private static boolean rateMeEnabled = true;

	/** show the instruction item while a game is suspended */
	private static boolean showInstructionsItem = true;

	private boolean pendingInit = false;

	private boolean sawExit = false;

	/** width and padding of dialog boxes */
	private static int boxWidth;
	/**
	 * Box width, padding and text inset are chosen per grid size in configureGrid and shape the
	 * language list and dialog boxes.
	 */
	private static int boxPadding;

	/** padding around text */
	private static int textInset;

	/**
	 * Blink period given to arrows and page controls so they all flash at the picker's active
	 * rate.
	 */
	public static final byte BLINK_PERIOD = ArrowPicker.ACTIVE;

	/**
	 * Slot picker on the main menu, created with list id 12046 so createItem and chooseItem build
	 * and handle its cells.
	 */
	private ArrowPicker arrowPicker;
	/**
	 * Options menu layer; every showOptions call builds a new one, and it is removed when a game
	 * resumes or screens are released.
	 */
	private SpriteGroup optionsLayer;
	private ArrowPicker pendingLayer;
	private Animation[] optionImages;
	public Animation backSprite;

	/**
	 * Built in initializeGame; checks scores against the table, runs name entry and builds the
	 * high score list screen.
	 */
	private HighScoreScreen highScoreScreen;

	/**
	 * Set by showMenu; the next tick either opens the rate-me prompt or calls finishTransition, so
	 * teardown happens in tick rather than inside the caller.
	 */
	private boolean gameEndPending;
	/**
	 * Set when the player picks the slot option from a suspended game; once that game ends,
	 * finishTransition and exitHighscores return to the slot picker (mode 110) instead of the
	 * options menu.
	 */
	private boolean resumeAfterLoad;

	/** countdown until the click sound is played */
	private int focusedItem;

	/**
	 * URL opened by openGmgUrl; the upsell screen replaces it with the buy-now URL before opening
	 * it.
	 */
	private String gmgTargetUrl = "";
	private String rateMeTargetUrl = "";

	/** indicates if the properties needs to fallback to another language type */
	private boolean propertiesFallback = false;

	/**
	 * Clip rectangle saved while the landscape warning or a suspended game forces a full-screen
	 * clip; restored when portrait returns or the game resumes.
	 */
	private int[] savedClipRect;

	/** cache of loaded sound ids */
	private Hashtable soundIds = new Hashtable();

	/** identifier for the click sound */
	private static int clickSoundId = -1;

	/**
	 * Game screen held while the options menu or a page covers it; many menu branches test it for
	 * null to choose between starting fresh and resuming.
	 */
	private SpriteGroup pendingScreen;

	private static int[] splashColor = {0, 0x88, 0};

	/**
	 * Layer background saved before an instruction or about page replaces it, and put back when
	 * the page closes.
	 */
	private static int[] savedPalette;

	/**
	 * System fonts chosen by grid size in the constructor; bold is used for the instruction page
	 * title and regular for body text.
	 */
	private Font regularFont;
	private Font boldFont;

	/** index of current screen */
	private int pageIndex;

	/** the number of instruction pages */
	private int pageCount;

	/** the instruction and about screen strings */
	private Vector pageTexts;

	private SpriteGroup instructionLayer;
	private Sprite prevArrow;
	private Sprite nextArrow;
	private Sprite prevButton;
	private Sprite nextButton;

	/**
	 * Y just below the last text block of the current page, relative to the page top; tick and
	 * updateScroll compare it with the screen height to decide whether the page can scroll.
	 */
	private int textBottomY;

	private static int[] pageBackground;
	private static int[] pageTextColor;

	/**
	 * Size of one slot button; configureGrid sets it from the grid (18 gives 144 by 198), and
	 * createButtonSprites replaces it with half the buttons.png width and height.
	 */
	public static int buttonSheetWidth;
	public static int buttonSheetHeight;

	/**
	 * Fixed-point grid values; scaleValue and scaleToTarget return their input unchanged while
	 * scaledGrid equals GameCanvas.FIXED_ONE.
	 */
	private static int baseGrid;
	private static int scaledGrid;

	/**
	 * Vertical centre of the slot picker, computed on the first showMainMenu call and kept for
	 * later visits.
	 */
	private static int pickerY = -1;

	/**
	 * Length of the optionImages array; initializeGame adds one when more-games stays enabled.
	 */
	private static int optionIconCount = 8;

	/**
	 * Wrap margins: buildInstructionPage wraps text to the screen width minus twice dialogPadding.
	 */
	private static int dialogMargin = gridSize + gridSize / 2;

	/** size of gaps around the dialog */
	private static int dialogPadding = gridSize;

	private int optionIndex = 0;
	/**
	 * Chosen slot, 0 to 3; selects the button and HUD frame, the slotScores entry and the high
	 * score table used when a game ends.
	 */
	public int selectedSlot = 0;

	/**
	 * Best score per slot, persisted in save_game and drawn into the HUD images by layoutHudPanel.
	 */
	private int[] slotScores = new int [4];

	/**
	 * Created lazily by lookupProperty; holds loaded strings keyed by name, plus empty strings
	 * cached for keys that were looked up and not found.
	 */
	private Hashtable properties = null;
	private Animation buttonsSprite;
	/**
	 * hudImages are four off-screen images, one per slot, each painted with that slot's button,
	 * title and best score; hudBarSprite shows them as frames indexed by slot.
	 */
	private Animation hudBarSprite;
	private Image[] hudImages;
	private Animation menuItemSprite;
	private Animation menuTitleSprite;
	/**
	 * Tiles cut from arrows.png: index 0 is placed as the up arrow, 2 as the down arrow, 1 on the
	 * left and 3 on the right of the instruction pages.
	 */
	public Animation[] arrowSprites;

	/**
	 * Layer that receives key presses and releases for the current mode; instruction pages replace
	 * it on every page change.
	 */
	public SpriteGroup currentScreen;
	private SpriteGroup highscoreMenu;
	private SpriteGroup aboutScreen;
	private SpriteGroup aboutBackground;
	/**
	 * Holds whichever dialog is open, either the rate-me prompt from tick or the confirmation
	 * built by showConfirmDialog.
	 */
	private SpriteGroup rateMeDialog;
	private SpriteGroup landscapeWarning;

	/**
	 * Screen state that handleKeyPressed switches on: 101/102 splashes, 103 main menu, 104
	 * instructions, 107 new game, 109 continued game, 108 about, 110 slot picker, 111 options, 112
	 * quit confirmation, 113 high scores, 114 name entry, 115 landscape warning, 116 language, 117
	 * more-games confirmation, 119 advert, 120 upsell, 121 rate-me.
	 */
	private int mode;
	/**
	 * Mode saved when the landscape warning opens, restored by sizeChanged.
	 */
	private int modeBeforeWarning;

	/**
	 * Adds the about entry to the options menu and one more slot to the prepared option count.
	 */
	public static boolean aboutEnabled = false;

	/**
	 * Volume in steps of 10 between 0 and 100; the menu shows volume / 10, so 70 reads as 7.
	 */
	public static int volume = 100;

	/**
	 * Filled highlight box in the language list, moved under the selected entry by selectLanguage.
	 */
	private Sprite outlineCell;
	private Vector menuItems;
	/**
	 * Suffix such as _EN appended to localised property keys and image names; null until a
	 * language is chosen or read from the Default-Language property.
	 */
	private String languageSuffix;
	private int selectedItem;

	/**
	 * Id of the chosen language entry, 12041 to 12046; persisted in save_game and restored by
	 * loadState.
	 */
	public short languageId = 12041;

	/**
	 * bannerRect is the text bounds of the first language entry and bannerBox its whole box; every
	 * later entry and the selection cell reuse them, so all boxes share one size.
	 */
	private int[] bannerRect = null;
	private int[] bannerBox = null;

	private Sprite skipButton;
	/**
	 * Counter shown on the upsell skip button; while it is positive the button shows the number
	 * instead of the skip label.
	 */
	private int demoCountdown;

	/**
	 * Full-screen rectangle returned by getBounds.
	 */
	private int[] screenBounds = new int[] {0, 0, width, height};

	/**
	 * Cached options.png; null if loading failed.
	 */
	private static Image optionsImage;

	/**
	 * Baseline of the text HUD title, used in layout mode 0 to centre the title against the score
	 * digits.
	 */
	private int titleBaseline;

	/**
	 * Dialog colours used by createTextBox and the language list; tick and showConfirmDialog
	 * assign the same values again before building a dialog.
	 */
	private static int[] CELL_COLOR = { 0x93,  0x3D,  0xFF };
	private static int[] OUTLINE_COLOR = {   6,    0,   80 };
	private static int[] HIGHLIGHT_COLOR = { 0x9C,  0x3F,  0xB0 };
	private static int[] SHADOW_COLOR = {0, 0, 0};

	public Font2 fontLoader;
	/**
	 * Shared text style for dialogs and messages, created by createTextStyle once the font is
	 * loaded.
	 */
	private Container textStyle;

	/**
	 * Page colours that showAbout and showInstructions install before building a page.
	 */
	private static int[] defaultPageBackground = {6, 0, 80};
	private static int[] defaultPageTextColor = {147, 61, 255};

	/**
	 * Converts an integer to fixed point, scales it by scaledGrid and converts back; the
	 * conversion is skipped while the scale is one.
	 */
	public static final int scaleToTarget(int targetSize) {
		if (scaledGrid == GameCanvas.FIXED_ONE) {
			return targetSize;
		}

		return GameCanvas.fromFixed(scaleValue(GameCanvas.toFixed(targetSize)));
	}

	/**
	 * Takes a value that is already fixed point and multiplies it by scaledGrid.
	 */
	public static final int scaleValue(int baseValue) {
		if (scaledGrid == GameCanvas.FIXED_ONE) {
			return baseValue;
		}

		return GameCanvas.fixedMul(baseValue, scaledGrid);
	}

	public static void playSound(int soundId, int priority) {
		soundPlayer.playSound(soundId, priority);
	}

	public static Image loadImage(String s1) throws IOException {
		return GameCanvas.createImage(s1);
	}

	/**
	 * Fixes the grid at 18 and derives every layout size from it; applyHudSize, applyGameWidth and
	 * applyGameHeight can be overridden to change the resulting sizes.
	 */
	public void configureGrid()
	{
		gridSize = 18;
		menuPaddingX = menuBottomMargin = gridSize / 4;
		dialogMargin = gridSize + gridSize / 2;
		dialogPadding = gridSize;
		scaledGrid = GameCanvas.fixedDiv(baseGrid = GameCanvas.toFixed(gridSize), GameCanvas.toFixed(gridSize));

		// Default button size from the grid: 18 << 3 = 144 wide and 18 * 11 = 198 high;
		// createButtonSprites later replaces both from the image.
		buttonSheetWidth = (gridSize << 3);
		buttonSheetHeight = (gridSize * 11);

		// The HUD size is set first because applyGameHeight subtracts it.
		applyHudSize();

		applyGameWidth();
		applyGameHeight();

		// Clamp to the canvas: on a 240x300 screen with a HUD of 18, a game height of 302 becomes
		// 300 - 18 = 282.
		if (gameWidth > width) gameWidth = width;
		if (gameHeight + hudSize > height) gameHeight = height - hudSize;

		System.out.println("***********************************************");
		System.out.println("Movie Width is:" + width);
		System.out.println("Movie Height is:"+ height);
		System.out.println("Game Width is:" + gameWidth);
		System.out.println("Game Height is:"+ gameHeight);
		System.out.println("HUD Size is:" + hudSize);
		System.out.println("Grid Size Is " + gridSize);
		System.out.println("***********************************************");

		// Box, arrow tile and inset sizes per grid; grid 24 has no row here and takes the default
		// values.
		switch (gridSize) {
			case 8:
				boxWidth = 60;
				boxPadding = 2;
				arrowWidth = 8;
				arrowHeight = 8;
				textInset = 2;
				break;
			case 12:
				boxWidth = 80;
				boxPadding = 3;
				arrowWidth = 10;
				arrowHeight = 10;
				textInset = 4;
				break;
			case 18:
				boxWidth = 120;
				boxPadding = 4;
				arrowWidth = 12;
				arrowHeight = 12;
				textInset = 6;
				break;
			case 36:
				boxWidth = 240;
				boxPadding = 8;
				arrowWidth = 24;
				arrowHeight = 24;
				textInset = 12;
				break;
			case 48:
				boxWidth = 360;
				boxPadding = 8;
				arrowWidth = 32;
				arrowHeight = 32;
				textInset = 16;
				break;
			case 72:
				boxWidth = 480;
				boxPadding = 16;
				arrowWidth = 48;
				arrowHeight = 48;
				textInset = 24;
				break;
			default:
				boxWidth = 180;
				boxPadding = 4;
				arrowWidth = 16;
				arrowHeight = 16;
				textInset = 8;
				break;
		}
	}

	/**
	 * Writes playCount, nextRateMeCount and ratePromptCount as three ints to PlaycountStamp;
	 * initializeGame reads them in the same order, so the order must stay fixed. Failures are only
	 * printed.
	 */
	private static void savePlaycount() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(playCount);
			dos.writeInt(nextRateMeCount);
			dos.writeInt(ratePromptCount);
			dos.close();
			writeRecord("PlaycountStamp", bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("");
		System.out.println("Playcount: " + playCount);
		System.out.println("Next Rate Me: " + nextRateMeCount);
		System.out.println("Prompts: " + ratePromptCount);
		System.out.println("");
	}

	/**
	 * Adds the time since startTime to playTime and stores it as one long in PlaytimeStamp; it
	 * returns at once when no trial is set.
	 */
	private static void savePlaytime() {
		if (trialEnd <= 0) {
			return;
		}
		try {
			playTime = playTime + (System.currentTimeMillis() - startTime);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeLong(playTime);
			dos.close();
			writeRecord("PlaytimeStamp", bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Milliseconds of trial play left; zero or less means the trial is used up.
	 */
	private static long remainingTrialTime() {
		return trialEnd - playTime;
	}

	/**
	 * Grid sizes are set up first because the font choice and menuY below depend on gridSize.
	 */
	public GameMenuCanvas(MIDlet dlet, int aboutX, int aboutY)
	{
		super(dlet, -1, -1);
		configureGrid();

		// Grids 8 and 12 get small fonts, 18 medium, and 24 or any other size large.
		switch (gridSize) {
			case 8:
				regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				break;
			case 12:
				regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				break;
			case 18:
				regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				break;
			case 24:
				regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				break;
			default:
				regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				break;
		}

		menuY = height - gridSize;

		// Sets the shared default text colour that TextWidget uses.
		TextWidget.textColor = new int[] {147, 61, 255};
	}

	/**
	 * Unlisted grid sizes leave gameWidth unchanged, so it stays -1 unless set elsewhere.
	 */
	protected void applyGameWidth() {
		switch (gridSize) {
			case 8:
				gameWidth = 128;
				break;
			case 12:
				gameWidth = 176;
				break;
			case 18:
				gameWidth = 240;
				break;
			case 24:
				gameWidth = 360;
				break;
			case 36:
				gameWidth = 480;
				break;
			case 48:
				gameWidth = 720;
				break;
			case 72:
				gameWidth = 960;
				break;
			default:
				break;
		}
	}

	/**
	 * The stored height excludes the HUD: grid 18 gives 320 - 18 = 302.
	 */
	protected void applyGameHeight() {
		switch (gridSize) {
			case 8:
				gameHeight = 160;
				break;
			case 12:
				gameHeight = 220;
				break;
			case 18:
				gameHeight = 320;
				break;
			case 24:
				gameHeight = 416;
				break;
			case 36:
				gameHeight = 640;
				break;
			case 48:
				gameHeight = 832;
				break;
			case 72:
				gameHeight = 1280;
				break;
			default:
				break;
		}

		gameHeight = gameHeight - hudSize;
	}

	/**
	 * Grid 8 gives a 7-pixel HUD; grid 24 and any unlisted size give 24.
	 */
	public void applyHudSize() {
		switch (gridSize) {
			case 8:
				hudSize = 7;
				break;
			case 12:
				hudSize = 12;
				break;
			case 18:
				hudSize = 18;
				break;
			case 36:
				hudSize = 36;
				break;
			case 48:
				hudSize = 48;
				break;
			case 72:
				hudSize = 72;
				break;
			case 24:
			default:
				hudSize = 24;
				break;
		}
	}

	/** Called once the main menu has been created. */
	protected void onMainMenuCreated()
	{
	}

	/**
	 * Clears the canvas background and stops sounds before asking the subclass for a fresh game
	 * screen; enterMode then tags it and adds it as a layer.
	 */
	private void startGameScreen()
	{
		setBackground((int[]) null);

		soundPlayer.stopAll();
		focusedItem = 0;

		currentScreen = createStartScreen();
	}

	/** Ends the running game and returns to the menu or the high score entry. */
	private final void finishTransition()
	{
		// A game that ended while running has no pendingScreen yet, so the current screen is
		// treated as the one to close.
		if (pendingScreen == null) {
			pendingScreen = currentScreen;
		}

		// Banks the played time before the score is read.
		savePlaytime();

		int highscore = ((AbstractWidget) pendingScreen).getScore();

		// Runs while currentScreen still holds a game that ended in play, so updateHighScore
		// checks the table with the screen's own score; a suspended game goes through the plain
		// comparison instead.
		updateHighScore(highscore);

		((AbstractWidget) pendingScreen).onHide();

		// The options layer, the game's sprites and its layer are removed before the menu is
		// rebuilt.
		if (optionsLayer != null) {
			optionsLayer.remove();
		}

		pendingScreen.remove();
		removeLayer(pendingScreen);

		pendingScreen = null;
		currentScreen = null;
		gameEndPending = false;

		// A score that qualifies for the table skips the menu and goes straight to name entry in
		// mode 114.
		if (highScoreScreen.checkScore(selectedSlot, highscore, false))
		{
			playClick();
			// go straight to high score entry
			startNameEntry(highscore);

			return;
		}

		// Rebuilds the main menu; enterMode turns this into the upsell screen (mode 120) when the
		// trial is used up, and the check below then stops.
		enterMode((byte) 103);

		// the trial may have ended
		if (mode == 120)
		{
			return;
		}

		// Normally the options menu opens over the picker; after the slot option was chosen from a
		// suspended game the picker takes keys instead.
		if (!resumeAfterLoad) {
			mode = 111;
			showOptions();
		} else {
			mode = 110;
		}

		resumeAfterLoad = false;
	}

	/**
	 * Switches to name entry for the current slot; handleKeyPressed forwards keys to the high
	 * score screen while mode is 114.
	 */
	private void startNameEntry(int highscore) {
		mode = 114;
		highScoreScreen.startEntry(selectedSlot, highscore);
	}

	/**
	 * Called by a game that has ended; the next tick closes it and returns to the menu.
	 */
	public final void showMenu()
	{
		gameEndPending = true;
	}

	/**
	 * Finds the entry whose id matches, stores its suffix and id and moves the highlight cell
	 * under it; id 12046 switches text to layout mode 0 with forced wrapping, any other id
	 * restores mode 1. An unmatched id changes nothing.
	 */
	private final void selectLanguage(short id) {
		Enumeration enumeration = menuItems.elements();
		int index = 0;
		while (enumeration.hasMoreElements()) {
			Sprite item = (Sprite) enumeration.nextElement();
			if (item.timers[2] == id) {
				languageSuffix = item.userData.toString();
				languageId = id;
				outlineCell.position[0] = item.position[0];
				outlineCell.position[1] = item.position[1];
				selectedItem = index;
				if (languageId == 12046) {
					TextWidget.layoutMode = 0;
					WrappedText.forceWrap = true;
					return;
				}
				TextWidget.layoutMode = 1;
				WrappedText.forceWrap = false;
				return;
			}
			index++;
		}
	}

	/**
	 * Looks up the entry at the index and selects it by its id, which keeps selection, suffix and
	 * highlight in step.
	 */
	private final void selectIndex(int index) {
		Sprite item = (Sprite) menuItems.elementAt(index);
		selectLanguage(item.timers[2]);
	}

	/** Loads the language specific version of an image, falling back to the plain name. */
	private Image loadLocalizedImage(String name) throws IOException {
		// For a suffix other than _EN, inserts the lower-cased suffix before the extension, so
		// splash_1.png with _FR becomes splash_1_fr.png; any exception, including a missing file
		// or a null suffix, falls through to the plain name.
		try {
			String suffix;
			if (!(suffix = languageSuffix.toLowerCase()).equals("_en")) {
				Vector parts = GameCanvas.split(name, '.');
				return GameCanvas.createImage(parts.elementAt(0) + suffix + "." + parts.elementAt(1));
			}
		} catch (Exception e) {
		}
		return GameCanvas.createImage(name);
	}

	/**
	 * Rebuilds the upsell skip button each time it is called; while demoCountdown is positive the
	 * label is the number and a timer with code 125 makes onTimer count down and call this again.
	 */
	private final void createSkipButton() {
		if (skipButton != null) {
			skipButton.listener = null;
			skipButton.remove();
		}
		Sprite button;
		if (demoCountdown > 0) {
			button = createTextBox(currentScreen, " - " + demoCountdown + " - ", (short) 0, 0);
			button.setTimer(18, (byte) 125);
		} else {
			button = createTextBox(currentScreen,
					showKeyHints ? "# " + lookupPrefixed("G_SKIP", "cancel") : lookupPrefixed("G_SKIP", "cancel"),
					(short) 0, 0);
		}
		// Anchored bottom-left with id 25072, the id onTimer matches for the countdown.
		button.alignBottom(height - 1);
		button.alignLeft(0);
		button.timers[2] = (short) 25072;
		button.listener = this;
		skipButton = button;
	}

	/**
	 * Builds a full-screen group with a background colour and the splash image; index 1 places the
	 * image a third of the way into the free space below it, any other index centres it. A
	 * lifetime of 60 ends the screen, and onDeactivated then moves on.
	 */
	private void showSplash(int index) {
		currentScreen = new SpriteGroup(0, 0, width, height);
		Image image = null;
		int[] colors;
		int align;
		switch (index) {
			case 1:
				colors = new int[] {0, 0, 0};
				try {
					image = loadLocalizedImage(splash1Name);
				} catch (Exception e) {
				}
				align = 2;
				break;
			default:
				colors = new int[] {0, 136, 0};
				try {
					image = loadLocalizedImage(splash2Name);
				} catch (Exception e) {
				}
				align = 0;
				break;
		}
		if (colors[0] == -1) {
			currentScreen.setBackground((int[]) null);
		} else {
			currentScreen.setBackground(colors);
		}
		if (image != null) {
			Sprite splash = new Sprite(new Animation(new ImageFrame(image)));
			splash.position[0] = width / 2;
			if (align == 2) {
				splash.alignTop((height - splash.getBounds()[3]) / 3);
			} else if (align == 32) {
				splash.alignBottom(height);
			} else if (align == 16) {
				splash.alignTop(0);
			} else {
				splash.position[1] = height / 2;
			}
			currentScreen.addSprite(splash);
			if (colors[0] == -1) {
				clipRect[0] = splash.getBounds()[0];
				clipRect[1] = splash.getBounds()[1];
				clipRect[2] = splash.getBounds()[2];
				clipRect[3] = splash.getBounds()[3];
				super.clipUpdated = false;
			}
		}
		currentScreen.setLifetime((short) 60);
	}

	/**
	 * Builds the slot picker screen; the button, digit, title and HUD sprites are built once and
	 * reused until releaseScreens clears buttonsSprite. With a suspended game the options menu
	 * opens instead of a new picker.
	 */
	private void showMainMenu() {
		currentScreen = new SpriteGroup();
		// The options menu is prepared once for 7 options, plus one each for about and more-games.
		if (!OptionsMenu.isPrepared()) {
			Image image = loadOptionsImage();
			Animation optionsSprite = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
			OptionsMenu menu = new OptionsMenu(this, optionsSprite, getFont());
			int count = 7;
			if (aboutEnabled) {
				count++;
			}
			if (gmgEnabled) {
				count++;
			}
			menu.prepare(count);
		}
		if (buttonsSprite == null) {
			Drawable[] frames = createButtonSprites();
			buttonsSprite = new Animation(false);
			try {
				buttonsSprite.setFrames(frames);
			} catch (Exception e) {
				System.out.println("ERROR: check size of buttons.png");
				e.printStackTrace();
			}
			// Starts on the current slot's frame and pauses so the frame does not animate on its
			// own.
			buttonsSprite.setFrame(selectedSlot);
			buttonsSprite.refreshExtent();
			buttonsSprite.pause();
			if (hasMenu) {
				int fontHeight = fontLoader.fontHeight;
				Image image = null;
				int panelWidth;
				// The image HUD cuts the title and a ten-frame digit strip from menu_items.png;
				// the panel is title width plus one digit width per score digit plus 7 pixels.
				if (useImageMenu) {
					try {
						image = GameCanvas.createImage("menu_items.png");
					} catch (Exception e) {
					}
					menuItemSprite = new Animation(image, gridSize * 3, 0, gridSize / 2, gridSize, 10);
					menuTitleSprite = new Animation(image, 1, 0, gridSize * 3 - 1, gridSize, 1);
					panelWidth = menuTitleSprite.getExtent()[2] + menuItemSprite.getExtent()[2] * scoreDigits + 7;
				} else {
					// The text HUD builds one label per digit and a title with a colon added only
					// when the G_TOP text is not empty; the panel is capped at the button width.
					menuItemSprite = new Animation(false);
					Container style = new Container(fontHeight, 0, 48, Integer.MAX_VALUE);
					for (int i = 0; i < 10; i++) {
						MessageLabel digit = new MessageLabel(fontLoader, style, String.valueOf(i), null);
						menuItemSprite.addFrame(digit);
					}
					String title;
					if ((title = lookupPrefixed("G_TOP", "")).length() > 0) {
						title = title + ":";
					}
					TextWidget label = new TextWidget(fontLoader, style, title, null);
					titleBaseline = label.getBaselinePosition();
					menuTitleSprite = new Animation(label);
					if ((panelWidth = label.getBounds()[2] + menuItemSprite.getExtent()[2] * scoreDigits + gridSize) > buttonSheetWidth) {
						panelWidth = buttonSheetWidth;
					}
				}
				hudBarSprite = new Animation(false);
				// The HUD images survive rebuilds; only missing slots get a new blank image.
				if (hudImages == null) {
					hudImages = new Image[4];
				}
				for (int i = 0; i < 4; i++) {
					if (hudImages[i] == null) {
						hudImages[i] = GameCanvas.createImage(panelWidth, menuTitleSprite.getExtent()[3], 0);
					}
					hudBarSprite.addFrame(new ImageFrame(0, 0, hudImages[i], null, null));
				}
				hudBarSprite.refreshExtent();
				hudBarSprite.pause();
				layoutHudPanel();
			}
		}
		if (pendingScreen == null) {
			// Converts the slot to a picker cell: row = slot / 4 and column = slot - 4 * row, so
			// slot 2 gives row 0 and column 2.
			int row = selectedSlot / 4;
			int column = selectedSlot - (row << 2);
			arrowPicker = new ArrowPicker(12046, this, 4, 1, column, row, width / 2, pickerY);
			arrowPicker.refresh(512);
			arrowPicker.listener = this;
			arrowPicker.timers[2] = (short) 12046;
			getLayers().invalidate();
			mode = 110;
			// First visit only: centres the picker in the space left above three option-image
			// heights, but never closer to the top than half a button plus one grid.
			if (pickerY == -1 && (pickerY = (height - loadOptionsImage().getHeight() * 3 + gridSize - buttonsSprite.getExtent()[3]) / 3 + buttonsSprite.getExtent()[3] / 2)
					< buttonsSprite.getExtent()[3] / 2 + gridSize) {
				pickerY = buttonsSprite.getExtent()[3] / 2 + gridSize;
			}
			arrowPicker.setOriginY(pickerY);
		} else {
			showOptions();
		}
		// Subclasses are notified only when a fresh picker was built, not when the menu was
		// reopened over a suspended game.
		if (pendingScreen == null) {
			onMainMenuCreated();
		}
	}

	public final void refreshLayers() {
		getLayers().invalidate();
	}

	public final int[] getBounds() {
		return screenBounds;
	}

	/**
	 * Picker callback that builds a cell's sprite: list 12046 selects slot y + x and returns its
	 * button with the HUD panel aligned beneath, list 12048 builds an instruction page, and
	 * unknown ids return null.
	 */
	public final Sprite createItem(int listId, int x, int y) {
		switch (listId) {
			case 12046: {
				selectedSlot = y + x;
				SpriteGroup group = new SpriteGroup();
				buttonsSprite.setFrame(selectedSlot);
				Sprite button = new Sprite(buttonsSprite);
				group.addSprite(button);
				if (hasMenu) {
					hudBarSprite.setFrame(selectedSlot);
					Sprite hud = new Sprite(hudBarSprite);
					if (useImageMenu) {
						// The HUD bottom sits hudOffsetY above the button's bottom; the image HUD
						// is also shifted by hudOffsetX from the button's left edge, the text HUD
						// starts at x 0.
						hud.alignBottom(button.getBottom() - hudOffsetY);
						hud.alignLeft(button.getBounds()[0] + hudOffsetX);
					} else {
						hud.alignBottom(button.getBottom() - hudOffsetY);
						hud.position[0] = 0;
					}
					group.addSprite(hud);
				}
				return group;
			}
			case 12047: {
				optionIndex = x;
				((Animation) null).setFrame(optionIndex);
				return new Sprite((Animation) null);
			}
			case 12048: {
				pageIndex = x;
				return buildInstructionPage(pageIndex);
			}
			default:
				return null;
		}
	}

	/**
	 * Marks a chosen cell with an action id, routes it to this canvas and starts a blink plus a
	 * timer; for a slot the timer later reaches onTimer as id 14 with code 15, which opens the
	 * options menu.
	 */
	public final boolean chooseItem(int listId, Sprite item) {
		switch (listId) {
			case 12046:
				item.timers[2] = (short) 14;
				item.listener = this;
				item.setBlinkPeriod(1);
				item.setTimer(23, (byte) 15);
				return true;
			case 12047:
				item.timers[2] = (short) 16;
				item.listener = this;
				item.setBlinkPeriod(1);
				item.setTimer(24, (byte) 18);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Page lists refresh the scroll arrows whenever the visible item changes.
	 */
	public final void onItemChanged(int listId) {
		switch (listId) {
			case 12048:
				updateScroll();
				break;
			default:
				break;
		}
	}

	/**
	 * Central screen switch: builds the screen for the mode into currentScreen, then records the
	 * mode, tags the screen with it as its id and adds it as a layer. Instructions, about and high
	 * scores return early because they manage their own layers and mode.
	 */
	public final void enterMode(byte newMode) {
		System.currentTimeMillis();
		switch (newMode) {
			case 101:
				showSplash(1);
				break;
			case 102:
				showSplash(2);
				break;
			case 103:
				// Entering the main menu with the trial used up shows the upsell screen instead.
				if (trialEnd > 0 && remainingTrialTime() <= 0) {
					enterMode((byte) 120);
					return;
				}
				showMainMenu();
				break;
			case 104:
				showInstructions();
				return;
			case 107:
				// The play clock restarts before the trial check so savePlaytime counts only from
				// here.
				startTime = System.currentTimeMillis();
				if (trialEnd > 0 && remainingTrialTime() <= 0) {
					enterMode((byte) 120);
					return;
				}
				startGameScreen();
				break;
			case 108:
				showAbout();
				return;
			case 109:
				startTime = System.currentTimeMillis();
				startGameScreen();
				break;
			case 113:
				showHighscoreTable();
				return;
			case 116: {
				// language selection
				try {
					// Reads save_game first so a stored language id is preselected; failures are
					// ignored.
					loadState();
				} catch (Exception e) {
				}
				currentScreen = new SpriteGroup(0, 0, width, height);
				currentScreen.setBackground(getOutlineColor());
				// The loop skips cn, so entries are built for the other five codes.
				Vector languages = GameCanvas.split("en,fr,it,de,es,cn", ',');
				menuItems = new Vector();
				SpriteGroup list = new SpriteGroup();
				Enumeration enumeration = languages.elements();
				int y = 0;
				while (enumeration.hasMoreElements()) {
					String code;
					if (!(code = enumeration.nextElement().toString()).equals("cn")) {
						// Labels are looked up unlocalised, and unlocalised loads of
						// properties.txt keep only keys marked _ML, so the language names must be
						// stored that way.
						languageSuffix = "_XX";
						String label = lookupProperty("M_ENGLISH", false);
						int id = 12041;
						String suffix = "_EN";
						if (code.equals("en")) {
							label = lookupProperty("M_ENGLISH", false);
							suffix = "_EN";
							id = 12041;
						} else if (code.equals("fr")) {
							label = lookupProperty("M_FRENCH", false);
							suffix = "_FR";
							id = 12042;
						} else if (code.equals("it")) {
							label = lookupProperty("M_ITALIAN", false);
							suffix = "_IT";
							id = 12043;
						} else if (code.equals("de")) {
							label = lookupProperty("M_GERMAN", false);
							suffix = "_DE";
							id = 12044;
						} else if (code.equals("es")) {
							label = lookupProperty("M_SPANISH", false);
							suffix = "_ES";
							id = 12045;
						} else if (code.equals("cn")) {
							TextWidget.layoutMode = 0;
							label = lookupProperty("M_CHINESE", false);
							suffix = "_CN";
							id = 12046;
						}
						// Each entry carries its suffix in userData and its language id, which
						// selectLanguage matches.
						SpriteGroup item = new SpriteGroup();
						item.userData = suffix;
						item.setId((short) id);
						item.listener = this;
						Font2 loader = getFont();
						if (textStyle == null) {
							createTextStyle();
						}
						TextWidget text = new TextWidget(loader, textStyle, label, null);
						Sprite textSprite = new Sprite(new Animation(text));
						if (TextWidget.layoutMode == 0) {
							int[] box = {text.getBounds()[0], text.getBounds()[1], text.getBounds()[2], text.getBaselinePosition()};
							textSprite.alignTop(bannerRect[1] + (bannerRect[3] - box[3]) / 2);
							TextWidget.verticalOffset = 0 - (text.getBounds()[0] - textSprite.getTop());
							System.out.println("System Text V Offset is " + TextWidget.verticalOffset);
						}
						item.addSprite(textSprite);
						// The first entry's text bounds fix the box size of every entry.
						if (bannerRect == null) {
							bannerRect = text.getBounds();
						}
						int[] rect = bannerRect;
						// Three frames are inserted at positions 0, 1 and 2, beneath the text: a
						// filled body, a highlight outline and a shadow outline one pixel larger
						// all round.
						EmptyFrame fill = new EmptyFrame(0 - boxWidth / 2, rect[1] - boxPadding, boxWidth, rect[3] + (boxPadding << 1));
						fill.setFilled(true);
						fill.setColor(OUTLINE_COLOR);
						item.addSprite(new Sprite(new Animation(fill)), 0);
						EmptyFrame highlight = new EmptyFrame(0 - boxWidth / 2, rect[1] - boxPadding, boxWidth, rect[3] + (boxPadding << 1));
						highlight.setFilled(false);
						highlight.setColor(HIGHLIGHT_COLOR);
						item.addSprite(new Sprite(new Animation(highlight)), 1);
						EmptyFrame shadow = new EmptyFrame(0 - boxWidth / 2 - 1, rect[1] - boxPadding - 1, boxWidth + 2, rect[3] + (boxPadding << 1) + 2);
						shadow.setFilled(false);
						shadow.setColor(SHADOW_COLOR);
						item.addSprite(new Sprite(new Animation(shadow)), 2);
						if (bannerBox == null) {
							bannerBox = new int[4];
							System.arraycopy(item.getBounds(), 0, bannerBox, 0, 4);
						}
						TextWidget.layoutMode = 1;
						item.alignTop(y);
						list.addSprite(item);
						menuItems.addElement(item);
						// Entries are stacked downward, each box height plus boxPadding apart; y
						// ends just below the last one and places the down arrow.
						y += item.getBounds()[3] + boxPadding;
					}
				}
				list.position[0] = width / 2;
				// Centres the list horizontally and vertically on the screen.
				list.alignTop((height - list.getBounds()[3]) / 2);
				currentScreen.addSprite(list);
				int[] bounds = bannerBox;
				// Selection cell, boxPadding larger than an entry box on every side, inserted
				// first so it is drawn behind the entries.
				EmptyFrame outline = new EmptyFrame(bounds[0] - boxPadding, bounds[1] - boxPadding, bounds[2] + (boxPadding << 1), bounds[3] + (boxPadding << 1));
				outline.setFilled(true);
				outline.setColor(CELL_COLOR);
				outlineCell = new Sprite(new Animation(outline));
				list.addSprite(outlineCell, 0);
				selectedItem = 0;
				// If the stored id matches no entry, selectedItem stays 0 and the selectIndex call
				// below falls back to the first entry.
				selectLanguage(languageId);
				Sprite up = new Sprite(arrowSprites[0]);
				// Up arrow two paddings above the list, down arrow one padding below the last
				// entry, both blinking.
				up.alignBottom(0 - (boxPadding << 1));
				up.setBlinkPeriod(BLINK_PERIOD);
				list.addSprite(up);
				Sprite down = new Sprite(arrowSprites[2]);
				down.alignTop(y + boxPadding);
				down.setBlinkPeriod(BLINK_PERIOD);
				list.addSprite(down);
				selectIndex(selectedItem);
				break;
			}
			// Advert screen with a lifetime of 96; onDeactivated then opens the main menu.
			case 119: {
				// advert screen
				currentScreen = new SpriteGroup(0, 0, width, height);
				currentScreen.setBackground(new int[] {6, 0, 80});
				MessageLabel text = new MessageLabel(fontLoader, textStyle, getProperty("G_ADSELL"), null);
				Sprite message = new Sprite(new Animation(text));
				message.position[0] = width / 2;
				message.position[1] = height / 2;
				currentScreen.addSprite(message);
				currentScreen.listener = this;
				currentScreen.setId((short) 119);
				currentScreen.setLifetime((short) 96);
				break;
			}
			case 120: {
				// trial over or upsell screen
				boolean canSkip = true;
				// Upsell screen: with time left it shows whole minutes rounded up, e.g. 90000 ms
				// gives 90000 / 60000 + 1 = 2 minutes; with none left it shows zero and withholds
				// the skip button.
				demoCountdown = 5;
				currentScreen = new SpriteGroup(0, 0, width, height);
				currentScreen.setBackground(new int[] {6, 0, 80});
				StringBuffer buffer = new StringBuffer();
				buffer.append(getProperty("G_UPSELL"));
				if (trialEnd > 0) {
					if (remainingTrialTime() > 0) {
						buffer.append(" \n \n ");
						buffer.append((remainingTrialTime() / 60000L + 1L) + " minutes remaining");
					} else {
						buffer.append(" \n \n ");
						buffer.append("0 minutes remaining");
						canSkip = false;
					}
				}
				MessageLabel text = new MessageLabel(fontLoader, textStyle, buffer.toString(), null);
				Sprite message = new Sprite(new Animation(text));
				message.position[0] = width / 2;
				message.position[1] = height / 2;
				currentScreen.addSprite(message);
				currentScreen.listener = this;
				currentScreen.setId((short) 120);
				String buyUrl;
				// With a buy-now URL the screen stays until the player acts; without one it gets a
				// lifetime of 96 and returns to the menu on its own.
				if ((buyUrl = getProperty("AD_BUYNOW_URL_ML")) != null && buyUrl.length() != 0) {
					Sprite buy = createTextBox(currentScreen,
							showKeyHints ? "# " + lookupPrefixed("G_BUY_NOW", "buy now") : lookupPrefixed("G_BUY_NOW", "buy now"),
							(short) 0, 0);
					buy.alignBottom(height - 1);
					buy.alignRight(width - 1);
					buy.setId((short) 25071);
					buy.listener = this;
					if (canSkip) {
						createSkipButton();
					}
					break;
				}
				currentScreen.setLifetime((short) 96);
				break;
			}
			default:
				break;
		}
		// The main menu counts as options mode (111) whenever an options layer still exists.
		this.mode = newMode;
		if (this.mode == 103 && optionsLayer != null) {
			this.mode = 111;
		}
		currentScreen.redrawMode = 10;
		currentScreen.setId((short) newMode);
		// Screens without a listener of their own report to this canvas.
		if (currentScreen.listener == null) {
			currentScreen.listener = this;
		}
		addLayer(currentScreen);
		// A continued game (109) gets onUpdate first and falls back to onShow if that throws; a
		// new game (107) is shown with onShow directly.
		if (newMode == 109) {
			try {
				((AbstractWidget) currentScreen).onUpdate();
			} catch (Exception e) {
				e.printStackTrace();
				((AbstractWidget) currentScreen).onShow();
			} catch (Throwable e) {
				((AbstractWidget) currentScreen).onShow();
				return;
			}
		} else if (newMode == 107) {
			((AbstractWidget) currentScreen).onShow();
		}
	}

	/** Creates a text box centred in the parent with a highlight and shadow outline. */
	public final Sprite createTextBox(SpriteGroup parent, String text, short id, int lifetime) {
		// Uses textInset on every side when no insets are given.
		return createTextBox(parent, text, id, lifetime, null);
	}

	/**
	 * Builds a group with a text widget on OUTLINE_COLOR, a highlight outline of the same bounds
	 * and a shadow one pixel larger all round, centred in the parent and pushed down if its top
	 * would be above half a grid. A positive lifetime lets it expire; the parent becomes its
	 * listener only if the parent is an ActionSink.
	 */
	public final Sprite createTextBox(SpriteGroup parent, String text, short id, int lifetime, int[] insets) {
		parent.getBounds();
		SpriteGroup box = new SpriteGroup();
		TextWidget label = new TextWidget(fontLoader, textStyle, text,
				insets == null ? new int[] {textInset, textInset, textInset, textInset} : insets);
		label.setBackground(OUTLINE_COLOR);
		box.addSprite(new Sprite(new Animation(label)));
		box.position[0] = parent.getBounds()[2] / 2;
		box.position[1] = parent.getBounds()[3] / 2;
		if (box.getBounds()[1] < gridSize / 2) {
			box.alignTop(gridSize / 2);
		}
		int[] bounds = label.getBounds();
		EmptyFrame highlight = new EmptyFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
		highlight.filled = false;
		highlight.setColor(HIGHLIGHT_COLOR);
		box.addSprite(new Sprite(new Animation(highlight)));
		EmptyFrame shadow = new EmptyFrame(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
		shadow.filled = false;
		shadow.setColor(SHADOW_COLOR);
		box.addSprite(new Sprite(new Animation(shadow)));
		if (lifetime > 0) {
			box.setLifetime((short) lifetime);
		}
		box.timers[2] = id;
		if (parent instanceof ActionSink) {
			box.listener = (ActionSink) parent;
		}
		parent.addSprite(box);
		return box;
	}

	public abstract void initLayout();

	/**
	 * Load the arrow and back button images from arrows.png.
	 */
	public void loadButtonImages() {

		// arrows.png is a grid of arrowWidth by arrowHeight tiles: row 0 holds index 1, index 3
		// and the back tile at twice the tile width, row 1 holds index 0 and index 2. If the file
		// fails, blank animations fill all four slots.
		arrowSprites = new Animation[4];
		Image image = null;
		try {
			image = loadImage("arrows.png");
		} catch (Exception ex) {
			// fill in with blank items
			arrowSprites[3] = new Animation();
			arrowSprites[1] = new Animation();
			arrowSprites[0] = new Animation();
			arrowSprites[2] = new Animation();

			return;
		}

		arrowSprites[1] = new Animation(image,	0,			0, 				arrowWidth, arrowHeight, 1);
		arrowSprites[3] = new Animation(image,	arrowWidth,	0,				arrowWidth, arrowHeight, 1);
		arrowSprites[0] = new Animation(image,	0, 			arrowHeight,	arrowWidth, arrowHeight, 1);
		arrowSprites[2] = new Animation(image,	arrowWidth,	arrowHeight,	arrowWidth, arrowHeight, 1);

		backSprite = new Animation(image, arrowWidth<<1,	0,	arrowWidth, arrowHeight, 1);
	}

	/**
	 * Loads options.png once and caches it; a failed load returns null.
	 */
	private static Image loadOptionsImage() {
		if (optionsImage == null) {
			try {
				optionsImage = GameCanvas.createImage("options.png");
			} catch (Exception ex) {
			}
		}
		return optionsImage;
	}

	/**
	 * Create the options menu widget.
	 */
	private final void createOptionsMenu() {
		// Builds a fresh OptionsMenu from options.png, whose two frames are the top and bottom
		// halves; id 12050 makes onTimer hand its selections to handleOption. Errors are only
		// printed, leaving the previous optionsLayer in place.
		try {
			Image image = loadOptionsImage();
			Animation optionsSprite = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 0x7F);
			OptionsMenu layer = new OptionsMenu(this, optionsSprite, getFont());
			layer.timers[2] = (short) 12050;
			layer.setPaddingX(menuPaddingX);
			layer.setBottomMargin(menuBottomMargin);
			layer.setItemPadding(optionPadding);
			layer.setItemOffset(optionOffset);
			layer.setScale(buttonScale);
			layer.setColors(optionColors);
			layer.setHighlightColors(null);

			this.optionsLayer = layer;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cut the four slot buttons out of buttons.png.
	 */
	protected Drawable[] createButtonSprites() {

		// Cuts buttons.png into a 2x2 grid of half-width, half-height frames read row by row,
		// slots 0 and 1 on top and 2 and 3 below; a 288x396 image gives four 144x198 frames at x 0
		// or 144 and y 0 or 198.
		Image image = null;
		int y = 0;
		int spriteCount = 0;
		Drawable[] les = new Drawable[4];
		try {
			image = GameCanvas.createImage("buttons.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		buttonSheetWidth = image.getWidth() / 2;
		buttonSheetHeight = image.getHeight() / 2;

		int x;
		while (y < image.getHeight() && spriteCount < 4) {
			x = 0;
			while (x < image.getWidth() && spriteCount < 4) {
				les[spriteCount] = new ImageFrame(0, 0, image, new int[] {x, y, buttonSheetWidth, buttonSheetHeight}, null);
				x = x + buttonSheetWidth;
				spriteCount++;
			}
			y = y + buttonSheetHeight;
		}

		return les;
	}

	/** Draws the slot button and its top score into each of the HUD images. */
	private void layoutHudPanel() {
		// Paints each slot's HUD image once with its button, title and best score from slotScores;
		// it needs buttonsSprite, menuItemSprite and menuTitleSprite built first and restores the
		// shared button frame afterwards.
		Effect title = new Effect(0, 0, scoreDigits, menuItemSprite);
		title.setSpacing(1);
		Sprite menuTitle = new Sprite(menuTitleSprite);

		title.getBounds();
		menuTitle.getBounds();
		title.alignTop(0);
		menuTitle.alignTop(0);
		// In layout mode 0 the title is centred vertically against the digits using its baseline.
		if (TextWidget.layoutMode == 0) {
			menuTitle.alignTop((title.getBounds()[3] - titleBaseline) / 2);
		}
		menuTitle.alignLeft(0);
		// The score starts right after the title's right edge.
		title.alignLeft(menuTitle.getRight());

		for (int i=0;i<4;i++) {

			title.setValue(slotScores[i]);

			Image hUDImage = hudImages[i];
			Graphics hudBox = hUDImage.getGraphics();

			buttonsSprite.setFrame(i);

			if (useImageMenu) {
				buttonsSprite.draw(hudBox, buttonSheetWidth / 2 - hudOffsetX, 0 - buttonSheetHeight / 2 + (gridSize + hudOffsetY));

				menuTitle.updateAndDraw(0, 0, hudBox);
				title.updateAndDraw(0, 0, hudBox);

			} else {

				int textStart;
				title.setSpacing(fontLoader.fontHeight);

				// Centres title and score together: (imageWidth - (titleWidth + scoreWidth)) / 2 +
				// hudOffsetX, so a 144-pixel image with widths 40 and 70 starts at 17 plus the
				// offset.
				textStart = (hUDImage.getWidth() - (menuTitle.getBounds()[2] + title.getBounds()[2])) / 2 + hudOffsetX;
				hudBox.setColor(blankColor[0], blankColor[1], blankColor[2]);
				hudBox.fillRect(0, 0, hUDImage.getWidth(), hUDImage.getHeight());
				buttonsSprite.draw(hudBox, hUDImage.getWidth() / 2, hUDImage.getHeight() - buttonSheetHeight / 2 + hudOffsetY);
				menuTitle.updateAndDraw(textStart, 0, hudBox);
				title.updateAndDraw(textStart, 0, hudBox);
			}
		}

		// reset the dynamic hud
		buttonsSprite.setFrame(selectedSlot);
	}

	/**
	 * Sound ids are cached by name; the first request extracts the named entry from /audio.dat
	 * with findRecord and loads it. On failure -1 is returned and nothing is cached, so a later
	 * call tries again.
	 */
	public final int loadSoundId(String sound) {
		if (soundIds.containsKey(sound)) {
			return ((Integer) soundIds.get(sound)).intValue();
		}

		int id = -1;
		try {
			id = soundPlayer.loadSound(GameMenuCanvas.findRecord(resourceClass.getResourceAsStream("/audio.dat"), sound), 1);
			soundIds.put(sound, new Integer(id));
		} catch (Exception e) {
			System.out.println("Error Loading Sound '" + sound + "'");
		}

		return id;
	}

	/**
	 * Load the stored counters, sounds, fonts and settings and show the first screen.
	 */
	public void initializeGame()
	{
		if (trialEnd > 0) {
			try {
				// With a trial set, a missing or unreadable PlaytimeStamp is recreated by
				// savePlaytime.
				DataInputStream dis = openRecordStream("PlaytimeStamp");
				playTime = dis.readLong();
				dis.close();
			} catch (Exception ex) {
				// start from scratch
				savePlaytime();
			}

			System.out.println("===");
			System.out.println("PlaytimeStamp is "+ playTime);
			System.out.println("Current Time is "+ System.currentTimeMillis());
			System.out.println("===");
		}

		try {
			// Read in the order savePlaycount writes them; if the record is missing, the counters
			// keep their values and the first prompt is due at play 5.
			DataInputStream dis = openRecordStream("PlaycountStamp");
			playCount = dis.readInt();
			nextRateMeCount = dis.readInt();
			ratePromptCount = dis.readInt();
			dis.close();
		} catch (Exception ex) {
			// start from scratch
			nextRateMeCount = 5;
		}

		// Counts this launch and stores it at once.
		playCount++;
		savePlaycount();

		setTickRate(24);

		GameCanvas.soundEnabled = true;
		soundPlayer.setVolume(volume);

		// Needs the sound player ready; stays -1 if the click sound fails to load.
		clickSoundId = loadSoundId("click");

		loadButtonImages();

		loadFont();

		// The text style needs the font height, so it must follow loadFont.
		createTextStyle();

		highScoreScreen = new HighScoreScreen(this, 4, 10);

		// get previous settings from the device
		loadState();

		if (gmgEnabled) {
			String gmgModeValue;
			// More-games switches off when its mode or URL is missing or the mode reads off in any
			// case.
			if ((gmgModeValue = gmgMode).length() > 1) {
				gmgTargetUrl = gmgUrl;
			} else {
				gmgModeValue = getMIDlet().getAppProperty("GMG-Mode");
				gmgTargetUrl = getMIDlet().getAppProperty("GMG-URL");
			}

			if (gmgModeValue == null || gmgTargetUrl == null || gmgModeValue.toLowerCase().equals("off")) {
				gmgEnabled = false;
			}
		}

		String rateMode;
		if ((rateMode = rateMeMode).length() > 1) {
			rateMeTargetUrl = rateMeUrl;
		} else {
			rateMode = getMIDlet().getAppProperty("RATEME-Mode");
			rateMeTargetUrl = getMIDlet().getAppProperty("RATEME-URL");
		}
		// Rate-me switches off under the same conditions as more-games.
		if (rateMode == null || rateMeTargetUrl == null || rateMode.toLowerCase().equals("off")) {
			System.out.println("Rate Me is OFF - No Properties Found...");
			rateMeEnabled = false;
		}

		if (gmgEnabled) optionIconCount++;

		// Without a Default-Language property the language chooser comes first; otherwise the
		// suffix is built from it, so EN gives _EN, and the first splash opens.
		if (getMIDlet().getAppProperty("Default-Language") == null) {
			// let the user choose the language first
			enterMode((byte) 116);
			// The landscape warning is layered over the first screen when the canvas starts wider
			// than tall.
			if (isLandscapeScreen()) {
				enterLandscapeWarning(getWidth(), getHeight());
			}
			return;
		}

		languageSuffix = "_" + getMIDlet().getAppProperty("Default-Language");
		enterMode((byte) 101);

		if (isLandscapeScreen()) {
			enterLandscapeWarning(getWidth(), getHeight());
		}
	}

	public final void tick()
	{
		// focusedItem counts ticks down to a delayed click sound; resume sets it to 72, and a stop
		// of sounds sets it back to 0 to cancel the click.
		if (focusedItem > 0) {
			focusedItem--;
			if (focusedItem == 0) {
				playClick();
				eventLog += "s:";
			}
		}

		if (gameEndPending) {
			// The prompt needs rate-me enabled, playCount at or past nextRateMeCount, fewer than
			// three prompts and none yet this run; the first is due at play 5 and the next not
			// before playCount + 5.
			if (rateMeEnabled && playCount >= nextRateMeCount && ratePromptCount < 3 && !ratePromptShown) {
				ratePromptShown = true;
				nextRateMeCount = playCount + 5;
				ratePromptCount++;
				savePlaycount();
				String text = getProperty("G_RATEME");
				if (text == null) {
					text = "Enjoying this game? Why not give it a 5 star rating or suggest how we can make it even better?";
				}
				StringBuffer sb = new StringBuffer();
				sb.append(lookupProperty("RATEME-NAME", false));
				sb.append(" \n \n ");
				sb.append(text);
				text = sb.toString();
				// The game is not torn down yet: finishTransition runs only after the player
				// answers the prompt in mode 121.
				mode = 121;

				rateMeDialog = new SpriteGroup(0, 0, width, height);
				gameEndPending = false;
				Sprite t;

				CELL_COLOR = new int[] {  0x93,   0x3D,  0xFF };
				OUTLINE_COLOR = new int[] {   6,    0,   80 };
				HIGHLIGHT_COLOR = new int[] {  0x9C,  0x3F,  0xB0 };

				createTextBox(rateMeDialog, text, (short) 0, 0);

				t = createTextBox(rateMeDialog, showKeyHints ? "# ok" : "ok", (short) 0, 0);
				t.alignBottom(height - 1);
				t.alignRight(width - 1);
				// Ids 25071 and 25072 mark the ok and no buttons; the keys answering them are
				// handled in handleKeyPressed.
				t.timers[2] = (short) 25071;
				t.listener = this;

				t = createTextBox(rateMeDialog, showKeyHints ? ("* " + lookupPrefixed("G_NO", "no")) : lookupPrefixed("G_NO", "no"), (short) 0, 0);
				t.alignBottom(height - 1);
				t.alignLeft(0);
				t.timers[2] = (short) 25072;
				t.listener = this;

				addLayer(rateMeDialog);
				System.out.println("Initialising Rate Me Confirmation " + rateMeDialog);
			} else {
				finishTransition();
			}
		}

		// scroll the instruction and about pages
		if (mode == 104 || mode == 108) {
			Sprite layer = currentScreen;

			// Keys 6 or 56 move the page up one grid per tick until the text bottom reaches height
			// - gridSize; keys 1 or 50 move it down until its top is back at gridSize. Neither
			// moves a page whose textBottomY fits within the height less two grids; with height
			// 320, grid 18 and textBottomY 500 the lowest top is 320 - 18 - 500 = -198.
			if (!isKeyDown(1) && !isKeyDown(50)) {
				if ((isKeyDown(6) || isKeyDown(56)) && textBottomY > height - (gridSize<<1)) {
					if (layer.getBounds()[1] + textBottomY > height - gridSize) {
						layer.alignTop(Math.max(layer.getBounds()[1] - gridSize, height - gridSize - textBottomY));
					}
				}
			} else if (textBottomY > height - (gridSize<<1)) {
				if (layer.getBounds()[1] < gridSize) {
					layer.alignTop(Math.min(layer.getBounds()[1] + gridSize, gridSize));
					return;
				}
			}
			return;
		}
		// With a custom default index set, keys 1 and 6 still down are forwarded to the options
		// menu on every tick.
		if (mode == 111 && defaultMenuIndex > -1) {
			if (isKeyDown(1)) {
				optionsLayer.onKeyPressed(1);
				return;
			}
			if (isKeyDown(6)) {
				optionsLayer.onKeyPressed(6);
			}
		}
	}

	/**
	 * Opens a yes/no dialog in mode 112 for handleKeyPressed to answer; a caller may switch the
	 * mode afterwards, as the more-games option does with 117.
	 */
	private void showConfirmDialog(String text) {
		mode = 112;

		rateMeDialog = new SpriteGroup(0, 0, width, height);

		CELL_COLOR = new int[] {  0x93,   0x3D,  0xFF };
		OUTLINE_COLOR = new int[] {   6,    0,   80 };
		HIGHLIGHT_COLOR = new int[] {  0x9C,  0x3F,  0xB0 };

		Sprite t;

		createTextBox(rateMeDialog, text, (short) 0, 0);

		t = createTextBox(rateMeDialog, showKeyHints ? ("# " + lookupPrefixed("G_YES", "yes")) : lookupPrefixed("G_YES", "yes"), (short) 0, 0);
		t.alignBottom(height - 1);
		t.alignRight(width - 1);
		t.timers[2] = (short) 25071;
		t.listener = this;

		t = createTextBox(rateMeDialog, showKeyHints ? ("* " + lookupPrefixed("G_NO", "no")) : lookupPrefixed("G_NO", "no"), (short) 0, 0);
		t.alignBottom(height - 1);
		t.alignLeft(0);
		t.timers[2] = (short) 25072;
		t.listener = this;

		addLayer(rateMeDialog);
	}

	/**
	 * Asks the platform to open the rating URL; on success sounds stop and the prompt count is set
	 * to Integer.MAX_VALUE and saved, so tick's fewer-than-three test fails from then on. A
	 * failure shows a Connection Error box with a lifetime of 36.
	 */
	private boolean openRateMeUrl() {
		boolean failed = false;

		try {
			getMIDlet().platformRequest(rateMeTargetUrl);
			soundPlayer.stopAll();
			focusedItem = 0;

			ratePromptCount = Integer.MAX_VALUE;
			savePlaycount();
		} catch (ConnectionNotFoundException e) {
			e.getMessage();
			failed = true;
		} catch (Throwable t) {
			t.printStackTrace();
			failed = true;
		}

		if (failed) {
			createTextBox(getLayers(), lookupPrefixed("G_CONNECTION_ERROR", "Connection Error"), (short) 0, 36);
		}

		return !failed;
	}

	private boolean isLandscapeScreen() {
		return isWideScreen(getWidth(), getHeight());
	}

	/**
	 * Counts as landscape only when width exceeds height by more than 12 pixels: 320x240 does,
	 * 250x240 does not.
	 */
	private static boolean isWideScreen(int width, int height) {
		if (width > height + 12) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the clip rectangle and mode, hides the game and options layers by clearing flag 1024,
	 * and layers a warning over them in mode 115, where handleKeyPressed ignores every key.
	 */
	private void enterLandscapeWarning(int width, int height) {
		savedClipRect = clipRect;
		clipRect = new int[] {0, 0, width, height};
		((GameCanvas) instance).clipUpdated = false;
		if (currentScreen != null) {
			currentScreen.setFlag(1024, false);
		}
		if (optionsLayer != null) {
			optionsLayer.setFlag(1024, false);
		}

		modeBeforeWarning = mode;
		mode = 115;

		landscapeWarning = new SpriteGroup(0, 0, width, height);

		landscapeWarning.setBackground(defaultBackground);
		createTextBox(landscapeWarning, lookupPrefixed("G_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);

		addLayer(landscapeWarning);
	}

	public final void exitGame() {
		if (soundPlayer != null) soundPlayer.stopAll();
		focusedItem = 0;

		System.out.println("*********************************************************");
		System.out.println("**\t\t\t\t\t\tMovie Stopped\t\t\t\t\t**");
		System.out.println("*********************************************************");

		// The MIDlet must be a MenuMIDlet, or the cast throws.
		MenuMIDlet midlet = (MenuMIDlet) getMIDlet();
		midlet.notifyDestroyed();
	}

	/**
	 * Shows a warning in landscape orientation and restores the screen when back in portrait.
	 *
	 * @param w new width of the canvas
	 * @param h new height of the canvas
	 */
	public void sizeChanged(int w, int h) {
		// The warning opens once width exceeds height by more than 12 pixels, but closes only when
		// height reaches the width; at 250x240 nothing changes in either direction.
		if (isWideScreen(w, h) && mode != 115) {
			enterLandscapeWarning(w, h);
			return;
		}
		if (h >= w && mode == 115) {
			clipRect = savedClipRect;
			((GameCanvas) instance).clipUpdated = false;
			resetViewport();
			mode = modeBeforeWarning;
			if (currentScreen != null) {
				currentScreen.setFlag(1024, true);
			}

			if (optionsLayer != null) {
				optionsLayer.setFlag(1024, true);
			}
			landscapeWarning.remove();
			landscapeWarning = null;

			// Timed screens (splashes, advert, upsell) are not resumed but replaced by the main
			// menu.
			if (mode == 101 || mode == 102 || mode == 120 || mode == 119) {
				currentScreen.listener = null;
				currentScreen.remove();

				resetClip();

				currentScreen.clear();
				enterMode((byte) 103);

				return;
			}
			if (currentScreen instanceof AbstractWidget) {
				((AbstractWidget) currentScreen).onPause();
				((AbstractWidget) currentScreen).refresh();
			}
		}
	}

	/**
	 * In menu modes with no suspended game it only arms a 72-tick delay before a click sound;
	 * otherwise it resets the viewport, restarting the ticker, and stops sound if the screen
	 * allows pausing.
	 */
	public final void resume()
	{
		eventLog += "r:";

		stopTicker();
		if (mode != 0 && mode != 116 && mode != 107 && mode != 109 && mode != 102 && mode != 101 && mode != 119
				&& mode != 120 && pendingScreen == null) {
			focusedItem = 72;
			return;
		}
		resetViewport();

		if (currentScreen == null || !(currentScreen instanceof AbstractWidget) || ((AbstractWidget) currentScreen).canPause()) {
			soundPlayer.stopAll();
			focusedItem = 0;
		}
	}

	/** release the system resources while another application has the display */
	public final void pause()
	{
		// Stops the ticker and every sound, then suspends the screen if it is not a widget or its
		// canPause allows it.
		eventLog += "p:";
		stopTicker();

		soundPlayer.stopAll();
		focusedItem = 0;

		if (!(currentScreen instanceof AbstractWidget) || ((AbstractWidget) currentScreen).canPause()) {
			setSuspended(true);
		}
	}

	/**
	 * true with a running game (mode 107 or 109, nothing pending) moves the game into
	 * pendingScreen, paused and hidden behind a full-screen clip, and opens the options menu;
	 * false reverses that and needs pendingScreen set, ending in mode 107.
	 */
	public final void setSuspended(boolean state)
	{
		if (state) {
			if (pendingScreen == null && (mode == 107 || mode == 109)) {
				System.gc();
				savedClipRect = clipRect;
				clipRect = new int[] {0, 0, width, height};
				((GameCanvas) instance).clipUpdated = false;

				soundPlayer.stopAll();

				((AbstractWidget) currentScreen).setPaused(true);

				currentScreen.setFlag(1024, false);

				pendingScreen = currentScreen;
				currentScreen = null;

				showOptions();
				return;
			}
			soundPlayer.stopAll();
			focusedItem = 0;
			return;
		}
		if (optionsLayer != null) optionsLayer.remove();
		clipRect = savedClipRect;
		((GameCanvas) instance).clipUpdated = false;

		pendingScreen.setFlag(1024, true);
		currentScreen = pendingScreen;

		resetViewport();
		super.paused = false;
		((AbstractWidget) currentScreen).setPaused(false);
		pendingScreen = null;

		mode = 107;
	}

	/**
	 * Key released handler
	 * @param keyCode
	 */
	public final void handleKeyReleased(int keyCode) {
		// Key releases reach only a running game; menus ignore them.
		switch (mode) {
			case 107:
			case 109:
				currentScreen.onKeyReleased(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Key pressed handler for all menu screens.
	 * @param keyCode
	 */
	public final void handleKeyPressed(int keyCode)
	{
		// Dispatches on mode; action holds the game action for the key, and several branches also
		// compare raw key codes.
		int action = getGameAction(keyCode);

		switch (mode) {
			// Any key ends a splash early through the same onDeactivated path its timeout uses.
			case 101:
				removeLayer(currentScreen);
				resetClip();
				onDeactivated(currentScreen);
				return;
			case 102:
				removeLayer(currentScreen);
				resetClip();
				onDeactivated(currentScreen);
				return;
			case 103:
			case 110:
				arrowPicker.handleKey(keyCode);
				break;
			case 104:
			case 108:
				// Game actions 1, 6, 50 and 56 are left to tick's scrolling; 2 or 52 and 5 or 54
				// turn pages with wrap-around, so going back from page 0 reaches pageCount - 1.
				// Any other key closes the page.
				switch (action) {
					case 1:
					case 6:
					case 50:
					case 56:
						return;
					case 2:
					case 52:
						if (pageIndex == 0) {
							pageIndex = pageCount - 1;
						} else {
							pageIndex--;
						}
						setInstructionPage(pageIndex);
						updateScroll();
						return;
					case 5:
					case 54:
						if (pageIndex == pageCount - 1) {
							pageIndex = 0;
						} else {
							pageIndex++;
						}
						setInstructionPage(pageIndex);
						updateScroll();
						return;
					default:
						// Removes the page, restores the saved background and drops the about
						// group, arrows and backdrop, then returns to the menu or to the suspended
						// game's options.
						if (currentScreen != null) {
							currentScreen.remove();
						}
						setBackground(savedPalette);
						aboutScreen.clear();
						aboutScreen.remove();
						instructionLayer.remove();
						aboutScreen = null;
						pendingLayer = null;
						System.gc();
						aboutBackground.remove();

						if (pendingScreen == null) {
							enterMode((byte) 103);
							showOptions();
							return;
						}
						pendingScreen.show();
						showOptions();
						return;
				}
			case 107:
			case 109:
				// Key code 48, the 0 key, pauses the game and opens the options; other keys go to
				// the game screen.
				if (keyCode != 48 && action != 48) {
					currentScreen.onKeyPressed(keyCode);
					return;
				}
				pause();
				return;
			case 111: {
				OptionsMenu layer = (OptionsMenu) optionsLayer;
				// On the volume entry, id 8, actions 2 and 5 lower or raise the volume by 10 and
				// save it; reaching 0 turns sound off and returns without passing the key on,
				// while raising from off turns sound on and clicks only when no game is suspended.
				if (layer.getSelectedId() == 8) {
					switch (action) {
						case 2:
							if ((volume -= 10) <= 0) {
								volume = 0;
								GameCanvas.soundEnabled = false;
								layer.setOptionText(8, null, lookupPrefixed("G_SOUND_IS_OFF", "sound is off"));

								soundPlayer.stopAll();
								focusedItem = 0;

								savePlayerState();
								return;
							}
							layer.setOptionText(8, null, lookupPrefixed("G_VOLUME", "volume") + ": " + (volume / 10));
							soundPlayer.setVolume(volume);
							savePlayerState();
							break;
						case 5: {
							if ((volume += 10) > 100) {
								volume = 100;
							}

							boolean wasEnabled = GameCanvas.soundEnabled;
							GameCanvas.soundEnabled = true;
							if (!wasEnabled && pendingScreen == null) {
								playClick();
							}

							layer.setOptionText(8, null, lookupPrefixed("G_VOLUME", "volume") + ": " + (volume / 10));

							soundPlayer.setVolume(volume);
							savePlayerState();
							break;
						}
						default:
							break;
					}
				}

				optionsLayer.onKeyPressed(keyCode);
				return;
			}
			case 112:
			case 117:
				// Key 42 or 49, or action 15, answers no and closes the dialog; key 35 or 51, or
				// action 17, answers yes, matching the * and # hints on the buttons. Other keys do
				// nothing.
				if (action != 15 && keyCode != 42 && keyCode != 49) {
					if (action != 17 && keyCode != 35 && keyCode != 51) {
						break;
					}
					// The quit dialog quits at once; the more-games dialog quits only if the URL
					// request succeeded and otherwise just closes.
					if (mode == 112) {
						quit();
						return;
					}
					if (openGmgUrl()) {
						quit();
						mode = 111;
						break;
					}
					cancelDialog();
					return;
				}
				cancelDialog();
				return;
			case 113:
				exitHighscores();
				return;
			case 114:
				highScoreScreen.onKeyPressed(keyCode);
				return;
			case 115:
				return;
			case 116:
				// Actions 1 and 6 move through the languages with wrap-around; action 8 saves the
				// choice, drops the list, loads the strings for the new suffix and starts the
				// splashes.
				if (action == 1) {
					selectedItem--;
					if (selectedItem < 0) {
						selectedItem = menuItems.size() - 1;
					}
					selectIndex(selectedItem);
					return;
				}
				if (action == 6) {
					selectedItem++;
					if (selectedItem == menuItems.size()) {
						selectedItem = 0;
					}
					selectIndex(selectedItem);
					return;
				}
				if (action == 8) {
					savePlayerState();
					currentScreen.remove();
					getLayers().removeSprite(currentScreen);

					menuItems = null;
					outlineCell = null;
					System.gc();
					loadProperties(true);

					enterMode((byte) 101);
					return;
				}
				break;
			case 118:
				if (action != 35 && action != 17) {
					break;
				}
				quit();
				return;
			// Keys act only when a buy-now URL exists: 15 or 42 closes the screen once the
			// countdown has reached zero, and 17 or 35 opens the buy URL through the more-games
			// request.
			case 120: {
				String buyUrl;
				if ((buyUrl = getProperty("AD_BUYNOW_URL_ML")) != null && buyUrl.length() != 0) {
					switch (action) {
						case 15:
						case 42:
							if (demoCountdown <= 0) {
								currentScreen.remove();
								return;
							}
							break;
						case 17:
						case 35:
							gmgTargetUrl = buyUrl;
							openGmgUrl();
							break;
						default:
							break;
					}
					return;
				}
				return;
			}
			// Either answer closes the prompt and then runs the teardown that tick deferred; a yes
			// opens the rating URL first.
			case 121:
				if (action != 15 && keyCode != 42 && keyCode != 49) {
					if (action != 17 && keyCode != 35 && keyCode != 51) {
						break;
					}
					openRateMeUrl();
					dismissRateMe();
					finishTransition();
					return;
				}
				dismissRateMe();
				finishTransition();
				return;
			default:
				break;
		}
	}

	private void cancelDialog() {
		rateMeDialog.remove();
		showOptions();
	}

	private void dismissRateMe() {
		rateMeDialog.remove();
		System.out.println("Cancel Rate Me Confirmation " + rateMeDialog);
	}

	public int getLowestDefaultScore()
	{
		return 250;
	}

	public int getDefaultScoreStep()
	{
		return 250;
	}

	/**
	 * Drops the table and every layer, rebuilds the main menu, then opens the options or hands
	 * keys to the slot picker as resumeAfterLoad decides.
	 */
	private void exitHighscores() {
		highscoreMenu.clear();
		highscoreMenu.remove();

		highscoreMenu = null;

		getLayers().clear();

		enterMode((byte) 103);

		if (!resumeAfterLoad) {
			showOptions();
			return;
		}
		mode = 110;
	}

	/**
	 * Resets the clip to the whole screen and marks it for re-applying.
	 */
	private final void resetClip() {
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = width;
		clipRect[3] = height;
		super.clipUpdated = false;
	}

	/**
	 * Called when a splash or advert screen is finished.
	 */
	public void onDeactivated(Sprite theWidget) {

		// The id is the mode that enterMode stored in timers[2]: splash 1 leads to splash 2,
		// splash 2 and the advert and upsell screens lead to the main menu, and each splash image
		// is released once shown.
		switch (theWidget.timers[2]) {
			case 101:
				resetClip();
				currentScreen.setBackground((int[]) null);
				currentScreen.clear();

				GameCanvas.releaseImage("splash_1.png");

				enterMode((byte) 102);
				return;
			case 102:
				resetClip();
				currentScreen.clear();

				GameCanvas.releaseImage("splash_2.png");

				enterMode((byte) 103);
				return;
			case 119:
				resetClip();
				currentScreen.clear();

				enterMode((byte) 103);
				return;
			case 120:
				resetClip();
				currentScreen.clear();
				enterMode((byte) 103);
				break;
			default:
				break;
		}
	}

	public boolean canMove(Sprite t)
	{
		return true;
	}

	public final boolean canAct(Sprite t)
	{
		return true;
	}

	public boolean onMotionEvent(Sprite sprite, int axis, int event)
	{
		return true;
	}

	/** Shows the scroll arrows only if the page is taller than the screen. */
	private final void updateScroll() {
		// Scroll arrows blink only when the text bottom passes the height less two grids; shorter
		// pages hide them.
		if (textBottomY > height - (gridSize<<1)) {
			instructionLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
			return;
		}
		instructionLayer.hide();
	}

	/**
	 * Called when a widget reports an action.
	 * @param item the widget
	 * @param code the action code
	 */
	public void onTimer(Sprite item, int code) {
		// Routes by the sender's id in timers[2]: 14 is a chosen slot and opens the options menu,
		// 12050 forwards an options selection to handleOption, 12052 leaves the high scores, and
		// 25072 with code 125 advances the skip countdown; 101 and 102 act as a key press on a
		// splash.
		switch (item.timers[2]) {
			case 14:
				switch (code) {
					case 15:
						item.setBlinkPeriod(0);
						showOptions();
						return;
					default:
						return;
				}
			case 16:
				switch (code) {
					case 18: {
						Drawable frame = ((Animation) null).getCurrentFrame();
						int index;
						for (index = 0; index < ((Object[]) null).length && null != frame; index++) {
						}
						item.setBlinkPeriod(0);
						handleOption(index);
						break;
					}
					default:
						break;
				}
				return;
			case 101:
			case 102:
				handleKeyPressed(8);
				return;
			case 12050:
				handleOption(code);
				return;
			case 12052:
				exitHighscores();
				return;
			case 25072:
				if (code == 125) {
					demoCountdown--;
					createSkipButton();
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Perform the menu option with the given index.
	 * @param index
	 */
	private void handleOption(int index) {
		// Mode 18 has no key handling, so keys are ignored until the chosen branch sets a mode.
		// The codes are the ids showOptions passes to addOption: 0 new game, 1 continue, 2
		// instructions, 4 choose game, 5 exit, 7 about, 8 sound, 9 high scores, 10 more games.
		mode = 18;

		switch (index) {
			case 0:
				// A new game first releases the shared menu sprites and layers, then starts in
				// mode 107.
				releaseScreens();
				enterMode((byte) 107);
				return;
			case 1:
				// Continue loads the saved game (mode 109) when none is suspended, otherwise
				// resumes the suspended one.
				if (pendingScreen == null) {
					releaseScreens();
					enterMode((byte) 109);
					return;
				}
				resumeAfterLoad = false;
				setSuspended(false);
				return;
			case 2:
				if (pendingScreen == null) {
					releaseScreens();
				} else {
					optionsLayer.remove();
				}
				enterMode((byte) 104);
				return;
			case 3:
				GameCanvas.soundEnabled = false;
				soundPlayer.stopAll();
				focusedItem = 0;

				((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
				((ActionSink) optionsLayer).onTimer(null, 12051);
				mode = 111;

				savePlayerState();
				return;
			case 4:
				// With a suspended game, its isDone is called, it is restored and then hidden, and
				// resumeAfterLoad sends the later return to the slot picker; with no game the
				// options close and the picker takes keys again.
				if (pendingScreen != null) {
					resumeAfterLoad = true;
					((AbstractWidget) pendingScreen).isDone();
					Sprite t = pendingScreen;
					setSuspended(false);
					t.setFlag(1024, false);
					return;
				}

				optionIndex = 0;
				optionsLayer.remove();
				mode = 110;
				arrowPicker.resumeSelection();
				return;
			case 5:
				// Exit from a suspended game closes that game the same way but returns to the
				// options; with no game it asks whether to quit.
				resumeAfterLoad = false;
				if (pendingScreen != null) {
					((AbstractWidget) pendingScreen).isDone();
					Sprite t = pendingScreen;
					setSuspended(false);
					t.setFlag(1024, false);
					return;
				}

				showConfirmDialog(lookupPrefixed("G_QUIT", "Are you sure you want to quit?"));
				break;
			case 6:
				GameCanvas.soundEnabled = true;
				((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
				((ActionSink) optionsLayer).onTimer(null, 12051);
				mode = 111;
				savePlayerState();
				if (currentScreen instanceof AbstractWidget) {
					((AbstractWidget) currentScreen).startTheme();
					return;
				}
				if (pendingScreen == null) {
					playClick();
					return;
				}
				break;
			case 7:
				if (pendingScreen == null) {
					releaseScreens();
				} else {
					optionsLayer.remove();
				}

				enterMode((byte) 108);
				return;
			case 8:
				// Toggles sound; turning it on raises the volume to at least 10 so the label never
				// reads 0.
				if (GameCanvas.soundEnabled) {
					((OptionsMenu) optionsLayer).setOptionText(8, null, lookupPrefixed("G_SOUND_IS_OFF", "sound is off"));
					GameCanvas.soundEnabled = false;

					soundPlayer.stopAll();
					focusedItem = 0;
				} else {
					if (volume < 10) {
						volume = 10;
					}
					((OptionsMenu) optionsLayer).setOptionText(8, null, lookupPrefixed("G_VOLUME", "volume") + ": " + (volume / 10));

					GameCanvas.soundEnabled = true;
					if (pendingScreen == null) {
						playClick();
					}
				}
				savePlayerState();
				mode = 111;
				return;
			case 9:
				releaseScreens();
				enterMode((byte) 113);
				return;
			case 10:
				// The confirmation is reused for more games; mode 117 makes a yes open the
				// more-games URL.
				showConfirmDialog(lookupPrefixed("G_GMG", "Are you sure you want to quit the application to get more games?"));
				mode = 117;
				return;
			default:
				break;
		}
	}

	public final void showOptions() {
		System.out.println("Adding Options");
		// Nothing is shown once the trial time is used up.
		if (trialEnd > 0 && trialEnd - playTime <= 0) {
			return;
		}

		// Builds the menu afresh on every call, so items always reflect the current state.
		createOptionsMenu();

		Animation[] sprites = getOptionImages();
		OptionsMenu layer = (OptionsMenu) optionsLayer;

		if (arrowPicker != null) {
			arrowPicker.activate();
		}

		if (pendingScreen == null) {
			// New game and high scores are offered only when no game is suspended.
			layer.addOption(lookupPrefixed("G_NEW_GAME", "new game"), sprites[0], 0);
		}

		if (pendingScreen == null) {
			// With no suspended game, continue is offered only if a save record under getPrefix()
			// opens; the stream itself is discarded.
			try {
				// only offer to continue if a saved game exists
				openRecordStream(getPrefix());
				layer.addOption(lookupPrefixed("G_CONTINUE_GAME", "continue game"), sprites[1], 1);
			} catch (Exception ex) {
			}
		} else if (pendingScreen != null) {
			layer.addOption(lookupPrefixed("G_CONTINUE_GAME", "continue game"), sprites[1], 1);
		}

		// Instructions, and about when enabled, are offered from the picker, and over a suspended
		// game only while showInstructionsItem is set.
		if (showInstructionsItem || pendingScreen == null) {
			layer.addOption(lookupPrefixed("G_INSTRUCTIONS", "instructions"), sprites[2], 2);
		}

		if (GameCanvas.soundEnabled) {
			layer.addOption(lookupPrefixed("G_VOLUME", "volume") + ": " + (volume / 10), sprites[3], 8, true, false);
		} else {
			layer.addOption(lookupPrefixed("G_SOUND_IS_OFF", "sound is off"), sprites[3], 8, true, false);
		}

		if (pendingScreen == null) {
			layer.addOption(lookupPrefixed("G_HIGHSCORES", "highscores"), sprites[7], 9);
		}

		if (aboutEnabled && (showInstructionsItem || pendingScreen == null)) {
			layer.addOption(lookupPrefixed("G_ABOUT_GAME", "about game"), sprites[4], 7);
		}

		layer.addOption(lookupPrefixed("G_CANCEL_CHOICE", "choose game"), sprites[6], 4);
		layer.addOption(lookupPrefixed("G_EXIT_GAME", "exit game"), sprites[5], 5);
		if (gmgEnabled) {
			layer.addOption(lookupPrefixed("G_GET_MORE_GAMES", "more games"), sprites[5], 10);
		}

		// Only positive indexes are applied, so a defaultMenuIndex of 0 keeps the menu's own
		// selection.
		if (defaultMenuIndex > 0) {
			layer.setSelected(defaultMenuIndex);
		}

		layer.position[0] = width / 2;
		layer.setAnchor(2, menuY);
		layer.setAlignment(2);

		mode = 111;
		optionsLayer.redrawMode = 1024;
		addLayer(optionsLayer);
	}

	/**
	 * Create the icons of the option menu items.
	 */
	private Animation[] getOptionImages() {
		// Built once and sized by optionIconCount; later calls return the same array.
		if (optionImages == null) {

			optionImages = new Animation[optionIconCount];
			try {
				GameCanvas.createImage("options.png");

				for (int i=0;i<optionIconCount;i++) {
					optionImages[i] = new Animation();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return optionImages;
	}

	/**
	 * Open the get more games URL.
	 *
	 * @return true if the request was sent
	 */
	private boolean openGmgUrl() {
		// Asks the platform to open gmgTargetUrl and stops sound on success; a failure shows a
		// Connection Error box with a lifetime of 36 and returns false.
		boolean failed = false;
		try {
			getMIDlet().platformRequest(gmgTargetUrl);
			soundPlayer.stopAll();
			focusedItem = 0;
		} catch (ConnectionNotFoundException e) {
			e.getMessage();
			failed = true;
		} catch (Throwable t) {
			t.printStackTrace();
			failed = true;
		}

		if (failed) {
			createTextBox(getLayers(), lookupPrefixed("G_CONNECTION_ERROR", "Connection Error"), (short) 0, 36);
		}

		return !failed;
	}

	/**
	 * Find a named entry in a packed resource file.
	 * Each entry holds its name, the offset of its data and the size of its data.
	 */
	public static byte[] findRecord(InputStream in, String targetId) throws IOException {
		// The name is read from the raw stream and compared after decoding with the platform
		// charset; on a match the data offset counts from the end of that entry's header. A miss
		// skips the 8 header bytes, and running out of entries ends with the EOFException from
		// readShort.
		DataInputStream stream = new DataInputStream(in);
		try {
			while (true) {
				short nameLength = stream.readShort();
				byte[] name = new byte[nameLength];
				readFully(in, name, name.length);
				if (targetId.equals(new String(name))) {
					int offset = stream.readInt();
					int size = stream.readInt();
					in.skip(offset);
					byte[] bytes = new byte[size];
					readFully(in, bytes, bytes.length);
					in.close();
					return bytes;
				}
				in.skip(8L);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Loops until length bytes are read and returns the count actually read, which falls short of
	 * length at end of stream or after an exception.
	 */
	private static int readFully(InputStream in, byte[] result, int length) {
		int pos = 0;
		int read = 0;
		try {
			while (pos < length) {
				read = in.read(result, pos, length - pos);
				if (read >= 0) {
					pos += read;
				} else if (read < 0) {
					// we got to the end of the stream
					return pos;
				}
			}
		} catch (Exception ex) {
			return pos;
		}
		return pos;
	}

	/**
	 * Reads /properties.txt as key and value UTF pairs until an empty key; it keeps keys ending in
	 * _ML and, when localised, keys ending in the current suffix, and reads and drops the rest.
	 * _ML keys lose their last three characters, so G_QUIT_ML is stored as G_QUIT.
	 */
	private void loadProperties(boolean requireLocalized) {
		String path = "/properties.txt";
		DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));

		try {
			do {

				String encoding = stream.readUTF();
				if (encoding.length() == 0) {
					break;
				}

				if ((!requireLocalized || !encoding.endsWith(languageSuffix)) && !encoding.endsWith("_ML")) {
					stream.readUTF();
				} else {
					if (encoding.endsWith("ML")) {
						encoding = encoding.substring(0, encoding.length() - 3);
					}
					String translation = stream.readUTF();
					properties.put(encoding, translation);
				}
			} while (true);

			stream.close();

			// Localised loads set propertiesFallback whether they finish or fail, which stops
			// lookupProperty from reloading the file.
			if (requireLocalized) {
				propertiesFallback = true;
			}
		} catch (Exception ex) {
			if (requireLocalized) {
				propertiesFallback = true;
			}
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the default when the property is missing or empty.
	 */
	public final String lookupPrefixed(String key, String defaultTemplate) {

		String value = getProperty(key);

		if (value != null && value.length() > 0) {
			return value;
		}

		return defaultTemplate;
	}

	/**
	 * Return the value of the named property.
	 * @param name
	 * @return
	 */
	public final String getProperty(String name) {
		// Without a language, names are looked up bare; an _ML name drops the marker and is looked
		// up bare; any other name gets the suffix, so G_QUIT with _FR becomes G_QUIT_FR.
		if (languageSuffix == null) {
			return lookupProperty(name, false);
		} else {
			if (name.endsWith("_ML")) {
				// multilingual name - strip the marker
				return lookupProperty(name.substring(0, name.length() - 3), false);
			} else {
				return lookupProperty(name, true);
			}
		}
	}

	/**
	 * The first call creates the table, loads it and retries. A miss on a G_ key retries with the
	 * prefix swapped to M_ and no suffix added, so G_QUIT_FR becomes M_QUIT_FR; other misses
	 * return null after a localised load, or reload once and then cache an empty string.
	 */
	private String lookupProperty(String name, boolean localized) {
		String key = name;

		if (localized) {
			key = key + languageSuffix;
		}

		if (properties == null) {
			properties = new Hashtable();
			loadProperties(localized);
			return lookupProperty(name, localized);
		} else {
			String result = (String) properties.get(key);
			if (result != null) {
				return result;
			} else if (propertiesFallback) {
				if (key.startsWith("G_")) {
					String baseKey = key.substring(2);
					return lookupProperty("M_" + baseKey, false);
				} else {
					return null;
				}
			} else {
				// attempt again to load translated file
				loadProperties(localized);
				// Unlocalised loads never set propertiesFallback, so an unlocalised miss reloads
				// the file once before its empty result is cached.
				result = (String) properties.get(key);
				if (result != null) return result;

				if (key.startsWith("G_")) {
					String baseKey = key.substring(2);
					return lookupProperty("M_" + baseKey, false);
				} else {
					// cache the missing key
					properties.put(key, "");
					return "";
				}
			}
		}
	}

	/**
	 * Ticker that calls back into this canvas at an interval of 1.
	 */
	public final TickerSound createTicker() {
		FrameTicker ticker = new FrameTicker(this);
		ticker.setInterval(1);
		return ticker;
	}

	public final int memoryLimit() {
		return 0x40000;
	}

	public abstract AbstractWidget createStartScreen();

	/**
	 * Return the record store name used for the saved game.
	 */
	public abstract String getPrefix();

	/**
	 * With a widget as currentScreen, the table is checked with the screen's own score and that
	 * result is returned, while slotScores keeps the best per slot and is saved when beaten.
	 * Otherwise it returns true only when the score beats the slot's best, so a score of 500
	 * against a best of 500 returns false.
	 */
	public final boolean updateHighScore(int score)
	{
		if (currentScreen instanceof AbstractWidget) {
			boolean updated = highScoreScreen.checkScore(selectedSlot, ((AbstractWidget) currentScreen).getScore(), true);
			if (slotScores[selectedSlot] < score) {
				slotScores[selectedSlot] = score;
				savePlayerState();
			}
			return updated;
		}
		if (slotScores[selectedSlot] >= score) {
			return false;
		}
		slotScores[selectedSlot] = score;
		savePlayerState();
		return true;
	}

	/**
	 * Reads the first record of save_game in the order savePlayerState writes it: four ints, a
	 * boolean, an int volume and a short language id. On any failure sound is turned on and scores
	 * read before the failure are kept; the store is closed either way.
	 */
	private void loadState() {
		RecordStore store = null;

		slotScores = new int [4];

		try
		{
			store = RecordStore.openRecordStore("save_game", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			int id = records.nextRecordId();

			byte[] data = store.getRecord(id);

			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

			for (int i=0;i < 4;i++) {
				slotScores[i] = input.readInt();
			}
			GameCanvas.soundEnabled = input.readBoolean();
			volume = input.readInt();
			soundPlayer.setVolume(volume);
			languageId = input.readShort();

			store.closeRecordStore();

			input.close();

			store = null;

			System.gc();

		} catch (Exception e) {
			GameCanvas.soundEnabled = true;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {}
		}
	}

	/** Store the slot scores and sound settings. */
	private boolean savePlayerState()
	{
		// Deletes every record in save_game and adds one fresh record, so loadState's first-record
		// read finds this layout; returns false after closing the store on failure.
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("save_game", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(baos);

			for (int i=0;i < 4;i++) output.writeInt(slotScores[i]);
			output.writeBoolean(GameCanvas.soundEnabled);
			output.writeInt(volume);
			output.writeShort(languageId);

			output.close();
			byte[] rec = baos.toByteArray();

			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}

			store.addRecord(rec, 0, rec.length);

			baos.close();
			store.closeRecordStore();

			store = null;

			return true;
		}
		catch (Exception e)
		{
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			return false;
		}
	}

	/**
	 * Builds a single about page: the first asterisk in the <prefix>AboutText string is replaced
	 * by MIDlet-Version, so "Version *" becomes "Version " followed by the version. With one page
	 * no side buttons are added.
	 */
	private void showAbout()
	{
		pageBackground = defaultPageBackground;
		pageTextColor = defaultPageTextColor;
		savedPalette = getLayers().getBackground();

		// Layer order: the plain backdrop, then the page added by setInstructionPage, then
		// aboutScreen with the page-coloured strips over the top and bottom grid rows, the arrows
		// and the back button.
		aboutBackground = new SpriteGroup(0, 0, width, height);
		aboutBackground.setBackground(pageBackground);
		aboutBackground.redrawMode = 10;
		addLayer(aboutBackground);

		aboutScreen = new SpriteGroup(0, 0, width, height);

		mode = 108;

		if (pendingScreen != null) {
			pendingScreen.hide();
		}

		pageTexts = new Vector();
		pageIndex = 0;
		pageCount = 1;
		mode = 108;
		setBackground(pageBackground);
		String prefix = getPrefix();

		String instructions = getProperty(prefix + "AboutText");
		String versionNumber = getMIDlet().getAppProperty("MIDlet-Version");

		// the first '*' in the about text is replaced with the version
		int marker = instructions.indexOf('*');
		String text = instructions.indexOf('*') == -1 ? instructions
				: marker > 0 && marker < instructions.length()
				? instructions.substring(0, marker) + versionNumber + instructions.substring(marker + 1)
				: marker == 0 ? versionNumber + instructions.substring(marker + 1)
				: instructions.substring(0, marker) + versionNumber;

		pageTexts.addElement(text);

		instructionLayer = new SpriteGroup();
		prevArrow = new Sprite(arrowSprites[0]);
		prevArrow.position[0] = width / 2;
		prevArrow.position[1] = gridSize / 2;
		instructionLayer.addSprite(prevArrow);

		nextArrow = new Sprite(arrowSprites[2]);
		nextArrow.position[0] = width / 2;
		nextArrow.position[1] = height - (gridSize / 2);
		instructionLayer.addSprite(nextArrow);

		EmptyFrame strip = new EmptyFrame(0, 0, width, gridSize);
		strip.setColor(pageBackground);
		Animation sprite = new Animation(strip);
		Sprite top = new Sprite(sprite);
		Sprite bottom = new Sprite(0, height - gridSize, sprite);

		instructionLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
		aboutScreen.addSprite(top);
		aboutScreen.addSprite(bottom);

		setInstructionPage(0);

		instructionLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
		aboutScreen.addSprite(instructionLayer);

		updateScroll();

		addLayer(aboutScreen);

		Sprite backButton = createBackButton();
		aboutScreen.addSprite(backButton);
	}

	/**
	 * Makes this canvas the table's listener and starts its timer once the table is ready.
	 */
	public final void onHighscoreReady() {
		highscoreMenu.listener = this;
		highscoreMenu.setTimer(240, (byte) 126);
	}

	/**
	 * Mode 113 makes any key leave the table; id 12052 lets the table's own timer leave it through
	 * onTimer.
	 */
	final void showHighscoreTable() {
		mode = 113;

		setBackground(pageBackground);
		highscoreMenu = highScoreScreen.buildListScreen(selectedSlot);
		highscoreMenu.timers[2] = (short) 12052;
		highscoreMenu.listener = this;
		addLayer(highscoreMenu);
		addLayer(createBackButton());
	}

	/**
	 * Pages come from the properties <prefix>0, <prefix>1 and so on until one is missing or empty;
	 * a page ending in "Version: " gets MIDlet-Version appended. Side buttons are added only when
	 * there is more than one page.
	 */
	private void showInstructions() {
		pageBackground = defaultPageBackground;
		pageTextColor = defaultPageTextColor;
		savedPalette = getLayers().getBackground();

		aboutBackground = new SpriteGroup(0, 0, width, height);
		aboutBackground.setBackground(pageBackground);
		aboutBackground.redrawMode = 10;
		addLayer(aboutBackground);

		aboutScreen = new SpriteGroup(0, 0, width, height);

		if (pendingScreen != null) {
			pendingScreen.hide();
		}

		String instructions;

		pageIndex = 0;
		mode = 104;
		setBackground(pageBackground);

		pageCount = 0;
		pageTexts = new Vector();
		String prefix = getPrefix();
		while ((instructions = getProperty(prefix + pageCount)) != null && instructions.length() > 0) {
			if (instructions.endsWith("Version: ")) {
				instructions = instructions + getMIDlet().getAppProperty("MIDlet-Version");
			}
			pageTexts.addElement(instructions);

			pageCount++;
		}

		instructionLayer = new SpriteGroup();
		prevArrow = new Sprite(arrowSprites[0]);
		prevArrow.position[0] = width / 2;
		prevArrow.position[1] = gridSize / 2;
		instructionLayer.addSprite(prevArrow);

		nextArrow = new Sprite(arrowSprites[2]);
		nextArrow.position[0] = width / 2;
		nextArrow.position[1] = height - (gridSize / 2);
		instructionLayer.addSprite(nextArrow);

		EmptyFrame strip = new EmptyFrame(0, 0, width, gridSize);
		strip.setColor(pageBackground);
		Animation sprite = new Animation(strip);
		Sprite top = new Sprite(sprite);
		Sprite bottom = new Sprite(0, height - gridSize, sprite);

		instructionLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
		aboutScreen.addSprite(top);
		aboutScreen.addSprite(bottom);

		if (pageCount > 1) {
			prevButton = new Sprite(arrowSprites[1]);
			prevButton.position[0] = gridSize;
			prevButton.position[1] = height / 2;
			prevButton.setBlinkPeriod(ArrowPicker.ACTIVE);
			aboutScreen.addSprite(prevButton);

			nextButton = new Sprite(arrowSprites[3]);
			nextButton.position[0] = width - gridSize;
			nextButton.position[1] = height / 2;
			nextButton.setBlinkPeriod(ArrowPicker.ACTIVE);
			aboutScreen.addSprite(nextButton);
		}

		setInstructionPage(0);

		instructionLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
		aboutScreen.addSprite(instructionLayer);

		updateScroll();

		addLayer(aboutScreen);

		Sprite backButton = createBackButton();
		aboutScreen.addSprite(backButton);
	}

	/**
	 * Wraps the back tile in a group that extends half a grid to the left and below and one grid
	 * above and to the right, aligned to the bottom-left corner; a 12-pixel tile on grid 18 gives
	 * a 39 by 39 group. Id 12037 marks it.
	 */
	private Sprite createBackButton() {
		int[] bounds = backSprite.getExtent();

		SpriteGroup group = new SpriteGroup(
			bounds[0] - (gridSize / 2),
			bounds[1] - gridSize,
			bounds[2] + gridSize + (gridSize / 2),
			bounds[3] + gridSize + (gridSize / 2));

		group.addSprite(new Sprite(backSprite));

		group.timers[2] = (short) 12037;
		group.listener = this;
		group.alignLeft(0);
		group.alignBottom(height);
		return group;
	}

	/**
	 * Show the instruction page with the given index.
	 *
	 * @param pageIndex
	 * 			The index of the page to be displayed.
	 */
	private void setInstructionPage(int pageIndex) {
		// Replaces currentScreen with the new page, centred horizontally one grid from the top,
		// which also resets any scroll position.
		if (currentScreen != null) {
			currentScreen.remove();
		}

		currentScreen = (SpriteGroup) buildInstructionPage(pageIndex);
		currentScreen.position[0] = width / 2;
		currentScreen.alignTop(gridSize);
		currentScreen.redrawMode = 10;
		addLayer(currentScreen);
	}

	/**
	 * Build the sprites of one page, one wrapped text block per line.
	 * @param pageIndex
	 * @return the page
	 */
	private Sprite buildInstructionPage(int pageIndex) {
		// Splits the text at newlines and stacks each non-empty segment one grid below the
		// previous one, so blank lines add no space; segments written as <...> go to
		// createTaggedLine. Instruction pages get a bold header such as "instructions (2/3)", the
		// about page (mode 108) gets none, and textBottomY records the final y.
		SpriteGroup layer = new SpriteGroup();

		String line = pageTexts.elementAt(pageIndex).toString();

		Sprite title = null;
		if (mode != 108) {
			WrappedText split = new WrappedText(lookupPrefixed("G_INSTRUCTIONS", "instructions") + " (" + (pageIndex + 1) + "/" + pageCount + ")");
			split.setFont(boldFont);
			split.setColor(pageTextColor);
			title = new Sprite(new Animation(split));
			title.alignTop(0);

			layer.addSprite(title);
		}

		Vector breaks = new Vector();
		int pos = 0;
		int nextPos = 0;

		// A trailing newline leaves no final segment, so "a\nb\n" yields a and b.
		while (pos < line.length()) {
			nextPos = line.indexOf("\n", pos);
			if (nextPos != -1) {
				breaks.addElement(line.substring(pos, nextPos));
				pos = nextPos + 1;
			} else {
				break;
			}
		}
		if (pos < line.length()) {
			breaks.addElement(line.substring(pos, line.length()));
		}

		Enumeration enumeration = breaks.elements();
		int textY;
		if (title != null) {
			textY = title.getBottom() + gridSize;
		} else {
			textY = 0;
		}
		while (enumeration.hasMoreElements()) {
			String segment = enumeration.nextElement().toString();
			if (segment.length() == 0) {
				continue;
			}
			Sprite label;
			if (segment.startsWith("<") && segment.endsWith(">")) {
				label = createTaggedLine(segment);
			} else {
				WrappedText split = new WrappedText(segment);
				split.setFont(regularFont);
				split.setColor(pageTextColor);
				// Body text wraps to the screen width minus twice dialogPadding, e.g. 240 - 36 =
				// 204 pixels.
				split.wrap(width - (dialogPadding<<1));

				label = new Sprite(new Animation(split));
			}

			label.alignTop(textY);

			layer.addSprite(label);
			textY = label.getBottom() + gridSize;
		}
		textBottomY = textY;

		layer.layout();
		layer.layout();

		return layer;
	}

	/** Create the sprite for a line written as &lt;tag&gt;. */
	public Sprite createTaggedLine(String item) {
		// The base version renders the literal text undefined for every tagged line.
		return new Sprite(new Animation(new WrappedText("undefined")));
	}

	/**
	 * Adjust the rendering viewport to the current screen size.
	 */
	private void resetViewport()
	{
		((GameCanvas) instance).viewport = new int[] {0, 0, width, height};

		// After resetting the viewport to the full screen, refreshes the running game, or the
		// suspended one if no widget is current, then restarts the ticker that pause stopped.
		if (currentScreen instanceof AbstractWidget) {
			((AbstractWidget) currentScreen).refresh();
		} else if (pendingScreen != null) {
			((AbstractWidget) pendingScreen).refresh();
		}

		startTicker();
	}

	/**
	 * Drops the shared menu sprites so showMainMenu rebuilds them, lets the subclass reset through
	 * initLayout, and removes the options and picker; currentScreen is removed only when no game
	 * is suspended.
	 */
	private void releaseScreens()
	{
		if (buttonsSprite != null) {
			buttonsSprite.clear();
			buttonsSprite = null;
		}

		if (hudBarSprite != null) {
			hudBarSprite.clear();
			menuItemSprite.clear();
			menuTitleSprite.clear();
		}

		initLayout();

		if (optionsLayer != null) {
			optionsLayer.remove();
		}

		if (arrowPicker != null) {
			arrowPicker.release();
		}

		optionsLayer = null;
		arrowPicker = null;
		if (pendingScreen == null && currentScreen != null) {
			currentScreen.remove();
		}
	}

	/**
	 * Loads the bitmap font from the resource path; failures are printed and leave fontLoader as
	 * it was.
	 */
	public void loadFont() {
		try {
			String path = "/MaxxiBold20px.gfnt";
			if ("/MaxxiBold20px.gfnt".equals("")) {
				switch (gridSize) {
					case 8:
						path = "/04b038px.gfnt";
						break;
					case 12:
						path = "/TeachersPetBold8px.gfnt";
						break;
					case 18:
						path = "/MaxxiBold20px.gfnt";
						break;
					case 36:
						path = "/MaxxiBold40px.gfnt";
						break;
					case 48:
						path = "/TeachersPetBold32px.gfnt";
						break;
					case 72:
						path = "/Gothic821_64px.gfnt";
						break;
					default:
						path = "/TeachersPetBold16px.gfnt";
						break;
				}
			}
			fontLoader = new Font2(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text wraps to four fifths of the screen, since width / 5 << 2 groups as (width / 5) * 4; a
	 * 240-pixel screen gives 192.
	 */
	private void createTextStyle() {
		int fontHeight = fontLoader.fontHeight;
		textStyle = new Container(fontHeight, 3, 26, width / 5 << 2);
	}

	public final int getFontHeight() {
		return fontLoader.fontHeight;
	}

	/**
	 * Loads the font on first use, so callers before initializeGame still get one.
	 */
	public final Font2 getFont() {
		if (fontLoader == null) {
			loadFont();
		}
		return fontLoader;
	}

	public Font2 getMenuFont() {
		return getFont();
	}

	public static int[] getOutlineColor() {
		return OUTLINE_COLOR;
	}

	public Drawable createCustomItem(int x, int y, int w, int h) {
		return null;
	}

	public void playClick() {
		playSound(clickSoundId, 1);
	}

	/** Stops every sound (MeteorGame calls it when the ship explodes). */
	public final void stopSound() {
		soundPlayer.stopAll();
	}

	/**
	 * Deletes the whole record store named by getPrefix(); errors, including a missing store, are
	 * ignored.
	 */
	public final void clearSaveGame() {
		try {
			RecordStore.deleteRecordStore(getPrefix());
		} catch (Exception e) {
		}
	}

	public final void saveGame(byte[] data) throws IOException {
		// Record store errors are rethrown as IOException carrying the original message.
		try { writeRecord(getPrefix(), data); } catch (RecordStoreException e) { throw new IOException(e.toString()); }
	}

	/**
	 * Every write except PlaytimeStamp first banks play time, so saving a game also updates the
	 * trial clock. Each store holds one record: setRecord replaces id 1, and a new store gets it
	 * through addRecord, since RMS numbers the first record 1.
	 */
	public static void writeRecord(String persistenceKey, byte[] data) throws RecordStoreException {
		// store the elapsed play time along with every other record
		if (!persistenceKey.equals("PlaytimeStamp")) {
			savePlaytime();
		}

		RecordStore store = RecordStore.openRecordStore(persistenceKey, true);
		try {
			// use record at index 1
			store.setRecord(1, data, 0, data.length);
		} catch (InvalidRecordIDException ex) {
			// Does not exist.
			store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	public final DataInputStream openSaveStream() throws IOException {
		try { return openRecordStream(getPrefix()); } catch (RecordStoreException e) { throw new IOException(e.toString()); }
	}

	public static DataInputStream openRecordStream(String persistenceKey) throws RecordStoreException {
		// Opens without creating, so a missing store throws and lets showOptions detect a save;
		// the bytes are read before the store is closed, so the stream does not depend on the
		// store.
		RecordStore store = RecordStore.openRecordStore(persistenceKey, false);

		// use record at index 1
		byte[] data = store.getRecord(1);
		store.closeRecordStore();

		return new DataInputStream(new ByteArrayInputStream(data));
	}

}
