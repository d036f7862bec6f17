import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet in MicroEmulator's headless mode, in the test's own JVM, on a 240x320 device,
 * and drives it with the device's key codes.
 */
public final class Emulator {
	/**
	 * MicroEmulator's raw key codes, negative for the arrows, fire and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** One frame of the game loop, with room to spare. */
	public static final int FRAME_MS = 60;

	private Emulator() {
	}

	/** Starts MenuMIDlet with the JAD's properties and waits for its canvas to show. */
	public static GameCanvas start() {
		// --usesystemclassloader loads the MIDlet with the test's own classes, so tests read the
		// same GameCanvas statics the game writes.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", "game.jad", "MenuMIDlet"});
		waitUntil("the canvas shows", 10000, new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && display().getCurrent() == GameCanvas.instance;
			}
		});
		return GameCanvas.instance;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, as the phone's keypad does, a few frames apart. */
	public static void press(int key) {
		display().keyPressed(key);
		// Two frames between press and release let the game loop see the key down before it goes
		// up.
		frames(2);
		display().keyReleased(key);
		frames(2);
	}

	/** Holds a key down for a number of frames. */
	public static void hold(int key, int frameCount) {
		display().keyPressed(key);
		frames(frameCount);
		display().keyReleased(key);
		frames(2);
	}

	public static void frames(int count) {
		try {
			// The multiplication is done in long so that large frame counts cannot overflow an
			// int.
			Thread.sleep((long) count * FRAME_MS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits until the condition holds, or fails the test with the description after the timeout. */
	public static void waitUntil(String what, long timeoutMs, Condition condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			// The deadline is checked only after a failed condition, so a condition that holds at
			// the deadline still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			frames(1);
		}
	}

	/** The key code of a game action on this device. */
	public static int keyOf(int gameAction) {
		return ((Canvas) GameCanvas.instance).getKeyCode(gameAction);
	}
}
