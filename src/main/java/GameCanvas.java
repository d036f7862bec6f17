import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's own full-screen canvas (not the lcdui.game class): the frame loop that ticks and draws the
 * root layer group, the key state, the image cache, the sound player and the static helpers every screen uses
 * (int fixed point 16.16, random numbers, rectangles, colours, text).
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/** Canvas size in pixels. */
	public static int width;
	public static int height;

	/** The one live canvas. */
	public static GameCanvas instance;

	public static SoundDriver soundPlayer;

	/** Sound on/off: the player ignores play requests while it is false. */
	public static boolean soundEnabled = true;

	/** Class whose getResourceAsStream reads the jar's files. */
	public static Class resourceClass = GameCanvas.class;

	/** Trace of the life cycle events, appended to by the menu. */
	public static String eventLog = "";

	/** Background colour of full-screen pages and game screens. */
	public static int[] defaultBackground = {6, 0, 80};

	/** Key colour painted where an off-screen text image stays transparent. */
	public static int[] maskColor = {255, 0, 255};

	public static int[] defaultTextColor = {255, 255, 255};

	/** Head and tail colour a new WireShape starts with. */
	public static int[] defaultTailColor = {255, 255, 255};
	public static int[] defaultHeadColor = {255, 255, 255};

	/** 1.0 in the int fixed point of toFixed (16 fraction bits). */
	public static final int FIXED_ONE = 1 << 16;

	/** Base and step of the main-menu carousel's slide (ArrowPicker: gridSize / (speedBase + speedStep) px a tick). */
	public static final int speedBase = FIXED_ONE;
	public static final int speedStep = FIXED_ONE;

	/** "No limit" values for fixed-point positions and speeds. */
	public static final int maxValue = Integer.MAX_VALUE;
	public static final int minValue = Integer.MIN_VALUE;

	/** While not 0, animations do not advance. */
	public static int tickLock = 0;

	/**
	 * Loaded images by name; an entry stays until releaseImage removes it.
	 */
	private static Hashtable images = new Hashtable();

	private static Random randomizer = new Random();

	/** Painting clip {x, y, w, h}. */
	public int[] clipRect;

	/** Set to false to clear the whole screen and re-apply clipRect on the next paint. */
	public boolean clipUpdated = false;

	/** Drawing offset of the root group {x, y, w, h}. */
	public int[] viewport;

	/** True while the canvas is hidden: the loop does not tick. */
	public boolean paused = false;

	private MIDlet midlet;

	private SpriteGroup layers;

	private final Object lock = new Object();

	private Thread loop;

	boolean running = false;

	private Timer ticker;

	/**
	 * Milliseconds per frame: 1000 / 24 = 41 at the default rate.
	 */
	private int frameTime = 1000 / 24;

	private int frame = 0;

	private Vector heldKeys = new Vector();

	/**
	 * @param midlet the application
	 * @param w the canvas width, or -1 for the screen's
	 * @param h the canvas height, or -1 for the screen's
	 */
	protected GameCanvas(MIDlet midlet, int w, int h) {
		this.midlet = midlet;
		// Set before reading getWidth/getHeight so they report the full-screen size. Any negative
		// w or h takes the screen's.
		setFullScreenMode(true);
		width = w < 0 ? getWidth() : w;
		height = h < 0 ? getHeight() : h;
		// width, height and instance are static, so a second canvas replaces them for every user.
		instance = this;
		layers = new SpriteGroup(0, 0, width, height);
		clipRect = new int[] {0, 0, width, height};
		viewport = new int[] {0, 0, width, height};
		soundPlayer = new MediaSoundDriver();
		soundPlayer.attach(this);
	}

	/** Called once on the loop thread before the first frame. */
	public abstract void initializeGame();

	/** Called by the frame ticker, before the layers are updated. */
	public abstract void tick();

	/** The callback the loop makes once per frame; it calls tick(). */
	public abstract TickerSound createTicker();

	/** The canvas is hidden. */
	public abstract void pause();

	/** The canvas is shown again. */
	public abstract void resume();

	public abstract void handleKeyPressed(int keyCode);

	public abstract void handleKeyReleased(int keyCode);

	/** Leave the application. */
	public abstract void exitGame();

	public final MIDlet getMIDlet() {
		return midlet;
	}

	public final SpriteGroup getLayers() {
		return layers;
	}

	public final void addLayer(Sprite layer) {
		layers.addSprite(layer);
	}

	public final void removeLayer(Sprite layer) {
		layers.removeSprite(layer);
	}

	/** Colour the screen is cleared with each frame, null for none. */
	public final void setBackground(int[] rgb) {
		layers.setBackground(rgb);
	}

	public final void setTickRate(int fps) {
		// fps must be 1..1000. 0 divides by zero, and above 1000 frameTime is 0, which Timer
		// rejects as a period.
		frameTime = 1000 / fps;
		// A running ticker is restarted so the new period takes effect.
		if (ticker != null) {
			stopTicker();
			startTicker();
		}
	}

	/** Wakes the loop at the tick rate from a timer. */
	public final void startTicker() {
		if (ticker == null) {
			ticker = new Timer();
			ticker.scheduleAtFixedRate(new NotifyTask(this), frameTime, frameTime);
		}
	}

	public final void stopTicker() {
		if (ticker != null) {
			ticker.cancel();
			ticker = null;
		}
	}

	public final void quit() {
		running = false;
		stopTicker();
		exitGame();
	}

	public void run() {
		TickerSound frameTicker;
		// Under the lock so key and paint callbacks never see a half-built game.
		synchronized (lock) {
			initializeGame();
			frameTicker = createTicker();
		}
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				synchronized (lock) {
					frameTicker.tick();
					frame++;
					// Only the low 8 bits of the frame count reach the layers; they wrap every 256
					// frames.
					layers.update((byte) frame);
				}
				repaint();
				serviceRepaints();
			}
			// the ticker's NotifyTask wakes the loop; without it the loop keeps the pace itself
			long rest = ticker != null ? frameTime << 1 : frameTime - (System.currentTimeMillis() - start);
			synchronized (this) {
				try {
					// wait(0) would wait with no limit until notified, so the wait is at least 1
					// ms.
					wait(rest > 0 ? rest : 1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void showNotify() {
		paused = false;
		// The first show starts the ticker and the loop thread; later shows only resume the game.
		if (loop == null) {
			running = true;
			startTicker();
			loop = new Thread(this);
			loop.start();
			return;
		}
		synchronized (lock) {
			resume();
		}
	}

	protected void hideNotify() {
		// Set before taking the lock, so the loop stops ticking once the frame in progress ends.
		paused = true;
		synchronized (lock) {
			pause();
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			// The first paint, and any paint after clipUpdated is cleared, blacks the whole screen
			// before clipping.
			if (!clipUpdated) {
				clipUpdated = true;
				g.setClip(0, 0, width, height);
				g.setColor(0);
				g.fillRect(0, 0, width, height);
			}
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			// every layer is drawn again each frame: clear what moved or blinked off (the menu has no background)
			g.setColor(0);
			g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			layers.drawAt(viewport[0], viewport[1], g);
		}
	}

	/** The soft keys become 15 (left) and 17 (right). */
	private static int normalizeKey(int keyCode) {
		switch (keyCode) {
			case -6:
				return 15;
			case -7:
				return 17;
			default:
				return keyCode;
		}
	}

	protected void keyPressed(int keyCode) {
		keyCode = normalizeKey(keyCode);
		// Vector holds objects; contains and removeElement compare the Integers by value.
		Integer key = new Integer(keyCode);
		synchronized (lock) {
			// A repeated press of a held key is recorded once.
			if (!heldKeys.contains(key)) {
				heldKeys.addElement(key);
			}
			handleKeyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		keyCode = normalizeKey(keyCode);
		synchronized (lock) {
			heldKeys.removeElement(new Integer(keyCode));
			handleKeyReleased(keyCode);
		}
	}

	/** The game action of the key, or the key code itself where the device has none. */
	public int getGameAction(int keyCode) {
		int action = 0;
		try {
			// Canvas throws IllegalArgumentException for a code that is no key; that counts as no
			// action.
			action = super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		// With no action the key code itself comes back, so isKeyDown matches either.
		return action != 0 ? action : keyCode;
	}

	/** True while a key is held whose code or game action is the given value. */
	public final boolean isKeyDown(int codeOrAction) {
		for (int i = heldKeys.size() - 1; i >= 0; i--) {
			int keyCode = ((Integer) heldKeys.elementAt(i)).intValue();
			if (keyCode == codeOrAction || getGameAction(keyCode) == codeOrAction) {
				return true;
			}
		}
		return false;
	}

	/** Forgets the held keys. */
	public final void clearHeldKeys() {
		heldKeys.removeAllElements();
	}

	/** Loads "/name" from the jar, once; throws when it is missing. */
	public static Image createImage(String name) throws IOException {
		Image image = (Image) images.get(name);
		if (image == null) {
			// Throws IOException when the file is missing. The cache key is the name without the
			// leading slash.
			image = Image.createImage("/" + name);
			images.put(name, image);
		}
		return image;
	}

	public static void releaseImage(String name) {
		images.remove(name);
	}

	/** A mutable image filled with the colour 0xRRGGBB. */
	public static Image createImage(int w, int h, int rgb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	/** An immutable copy of the image in which the pixels of the key colour are transparent. */
	public static Image makeTransparent(Image image, int[] key) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// {r, g, b} is packed as 0xRRGGBB, e.g. {255, 0, 255} -> 0xFF00FF.
		int keyRgb = (key[0] << 16) | (key[1] << 8) | key[2];
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is ignored when matching. Matches become fully transparent and all other
			// pixels fully opaque.
			if ((pixels[i] & 0xFFFFFF) == keyRgb) {
				pixels[i] = 0;
			} else {
				pixels[i] |= 0xFF000000;
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	public static int toFixed(int i) {
		return i << 16;
	}

	/** Rounds down. */
	public static int fromFixed(int f) {
		// The arithmetic shift rounds toward minus infinity: -0.5 (-32768) gives -1.
		return f >> 16;
	}

	public static int fixedMul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift, e.g. 3.0 * 0.5 =
		// 196608 * 32768 >> 16 = 98304 (1.5).
		return (int) (((long) a * b) >> 16);
	}

	public static int fixedDiv(int a, int b) {
		// b = 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	/** Parses a decimal such as "0.5" into int fixed point. */
	public static int parseValue(String s) {
		// FixedPoint keeps 24 fraction bits; >> 8 leaves the 16 used here.
		return (int) (FixedPoint.parse(s) >> 8);
	}

	/** value * percent / 100 (InvaderGrid's level speed-up: percent = 5 or 50 per level). */
	public static int scaleBy(int value, int percent) {
		// In long so value * percent cannot overflow. scaleBy(200, 5) = 10, rounded toward zero.
		return (int) ((long) value * percent / 100);
	}

	public static String fixedToString(int f) {
		// << 8 widens the 16 fraction bits back to FixedPoint's 24.
		return FixedPoint.toString((long) f << 8);
	}

	/** Uniform in 0..n-1; 0 when n is not positive. */
	public static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		return randomizer.nextInt(n);
	}

	/** Uniform in 0..n-1; 0 when n is not positive. */
	public static long randomLong(long n) {
		if (n <= 0) {
			return 0;
		}
		// >>> 1 clears the sign bit so the remainder is never negative.
		return (randomizer.nextLong() >>> 1) % n;
	}

	/** True with the given percent probability. */
	public static boolean chance(int percent) {
		return random(100) < percent;
	}

	public static int[] rect(int x, int y, int w, int h) {
		return new int[] {x, y, w, h};
	}

	/** Whether two {x, y, w, h} rectangles overlap. */
	public static boolean intersects(int[] a, int[] b) {
		// Edges that only touch do not overlap, and a zero-size rectangle overlaps nothing.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** Whether the point lies in the {x, y, w, h} rectangle, edges included. */
	public static boolean containsPoint(int x, int y, int[] r) {
		return x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
	}

	/** A new colour rgb - step, each part kept in 0..255. */
	public static int[] stepColor(int[] rgb, int[] step) {
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			result[i] = Math.min(255, Math.max(0, rgb[i] - step[i]));
		}
		return result;
	}

	/** A new colour rgb + step, each part kept in 0..255. */
	public static int[] addVectors(int[] rgb, int[] step) {
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			result[i] = Math.min(255, Math.max(0, rgb[i] + step[i]));
		}
		return result;
	}

	/** The value in decimal, zero-padded to the given number of digits. */
	public static String padNumber(int value, int digits) {
		StringBuffer text = new StringBuffer(String.valueOf(value));
		// Longer numbers are kept whole, never cut to the digit count.
		while (text.length() < digits) {
			text.insert(0, '0');
		}
		return text.toString();
	}

	/** The parts of the text between the separators. */
	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: "a,,b" gives "a", "", "b", and "" gives one empty part.
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}
}
