import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu shell's jobs, driven with key codes in the real MIDlet (one run for the whole class, tests in name
 * order: the language screen comes first, leaving the application last), then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static GameMenuCanvas menu;

	@BeforeClass
	public static void startMidlet() {
		// Another test class may already have started the MIDlet in this JVM; its canvas is used
		// then.
		menu = (GameMenuCanvas) (GameCanvas.instance != null ? GameCanvas.instance : Emulator.start());
	}

	private static Object field(String name) {
		try {
			Field f = GameMenuCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(menu);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int mode() {
		return ((Integer) field("mode")).intValue();
	}

	private static void waitForMode(final int mode) {
		Emulator.waitUntil("mode " + mode, 5000, new Emulator.Condition() {
			public boolean holds() {
				return mode() == mode;
			}
		});
	}

	private static OptionsMenu options() {
		return (OptionsMenu) field("optionsLayer");
	}

	/** In the options list: highlights the option with that id. */
	private static void select(int id) {
		for (int i = 0; i < 12 && options().getSelectedId() != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, options().getSelectedId());
	}

	private static void choose(int id) {
		select(id);
		Emulator.press(Emulator.FIRE);
	}

	/** Sets the running game's score. */
	private static void setScore(int value) throws Exception {
		// getDeclaredField sees only a class's own fields, so the search walks up to the class
		// that declares score.
		for (Class c = menu.currentScreen.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field score = c.getDeclaredField("score");
				score.setAccessible(true);
				score.setInt(menu.currentScreen, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		fail("no score field");
	}

	/** The option ids the options list offers, top to bottom. */
	private static String optionIds() {
		StringBuffer ids = new StringBuffer();
		int first = options().getSelectedId();
		// The list wraps round, so moving down comes back to the first id and leaves the selection
		// where it was. A list that did not wrap would loop here forever.
		do {
			ids.append(options().getSelectedId()).append(' ');
			Emulator.press(Emulator.DOWN);
		} while (options().getSelectedId() != first);
		return ids.toString().trim();
	}

	private static DataInputStream record(String store) throws Exception {
		return GameMenuCanvas.openRecordStream(store);
	}

	/** Job 1: language screen, splash 1, splash 2 (any key skips), main menu. */
	@Test
	public void a1LanguageSplashesMainMenu() throws Exception {
		waitForMode(116);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// The second language is French.
		assertEquals("_FR", field("languageSuffix"));
		assertEquals("nouvelle partie", menu.lookupPrefixed("G_NEW_GAME", "new game"));
		waitForMode(101);
		// shown again, as at the next start, the language screen opens on the stored language
		Field lock = GameCanvas.class.getDeclaredField("lock");
		lock.setAccessible(true);
		synchronized (lock.get(menu)) {
			// The current screen is removed first, so the language screen can be entered again.
			menu.removeLayer(menu.currentScreen);
			menu.enterMode((byte) 116);
		}
		assertEquals("_FR", field("languageSuffix"));
		Emulator.press(Emulator.FIRE);
		waitForMode(101);
		Emulator.press('1');
		waitForMode(102);
		Emulator.press('1');
		Emulator.waitUntil("the main menu", 5000, new Emulator.Condition() {
			public boolean holds() {
				// Either mode counts as the main menu having been reached.
				return mode() == 110 || mode() == 103;
			}
		});
	}

	/** Job 2: left/right slide the carousel round the four games, each with its HUD strip. */
	@Test
	public void a2CarouselSlidesRoundTheGames() {
		assertEquals(0, menu.selectedSlot);
		// Left moves up one slot. Three rights from slot 1 go 0, 3, 2, so the carousel wraps round
		// four slots.
		Emulator.press(Emulator.LEFT);
		Emulator.frames(30);
		assertEquals(1, menu.selectedSlot);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
			Emulator.frames(30);
		}
		assertEquals(2, menu.selectedSlot);
		Emulator.press(Emulator.LEFT);
		Emulator.frames(30);
		assertEquals(3, menu.selectedSlot);
		Object picker = field("arrowPicker");
		try {
			Field cursor = ArrowPicker.class.getDeclaredField("cursorGroup");
			cursor.setAccessible(true);
			assertEquals(GameCanvas.width / 2, ((Sprite) cursor.get(picker)).position[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < 4; i++, Emulator.frames(1)) {
			// Over four frames the buttons sprite keeps showing the selected slot.
			assertEquals(menu.selectedSlot, ((Animation) field("buttonsSprite")).getFrame());
		}
		// a frame paints the whole screen: nothing of an earlier frame stays where no sprite is
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(GameCanvas.width, GameCanvas.height);
		menu.paint(shot.getGraphics());
		int[] pixel = new int[1];
		// Bottom-left pixel, colour bits only.
		shot.getRGB(pixel, 0, 1, 0, GameCanvas.height - 1, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);
	}

	/** Job 3: FIRE opens the options; "continue" only while the slot has a saved game. */
	@Test
	public void a3FireOpensOptions() throws Exception {
		Emulator.press(Emulator.FIRE);
		waitForMode(111);
		// Without a save there is no entry 1 (continue).
		assertEquals("0 2 8 9 4 5", optionIds());
		menu.saveGame(new byte[] {1});
		// Entry 4 goes back to the carousel; FIRE opens the options again, built with the save.
		choose(4);
		Emulator.press(Emulator.FIRE);
		waitForMode(111);
		assertEquals("0 1 2 8 9 4 5", optionIds());
		// The save is cleared, so later tests start without continue.
		menu.clearSaveGame();
	}

	/** Job 4: instructions turn pages with left/right, scroll with down held, any other key goes back. */
	@Test
	public void a4Instructions() {
		choose(2);
		waitForMode(104);
		assertEquals(0, ((Integer) field("pageIndex")).intValue());
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, ((Integer) field("pageIndex")).intValue());
		int top = menu.currentScreen.getTop();
		Emulator.hold(Emulator.DOWN, 10);
		assertTrue(menu.currentScreen.getTop() < top);
		Emulator.press(Emulator.LEFT);
		assertEquals(0, ((Integer) field("pageIndex")).intValue());
		Emulator.press(Emulator.FIRE);
		waitForMode(111);
	}

	/** Job 5: left/right change the volume, FIRE switches the sound, both stored for the next start. */
	@Test
	public void a5VolumeAndSoundAreStored() throws Exception {
		select(8);
		int volume = GameMenuCanvas.volume;
		Emulator.press(Emulator.LEFT);
		// One step left lowers the volume by 10.
		assertEquals(volume - 10, GameMenuCanvas.volume);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameCanvas.soundEnabled);
		RecordStore store = RecordStore.openRecordStore("save_game", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
		store.closeRecordStore();
		// The sound flag and the volume come after the record's first 16 bytes.
		in.skip(16);
		assertFalse(in.readBoolean());
		assertEquals(volume - 10, in.readInt());
		Emulator.press(Emulator.FIRE);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(8, options().getSelectedId());
	}

	/** Job 6: the high-score table, and a new high score's name entry kept in the record store. */
	@Test
	public void a6HighScores() throws Exception {
		choose(9);
		waitForMode(113);
		Emulator.press(Emulator.FIRE);
		waitForMode(111);
		choose(0);
		waitForMode(107);
		// Ending a game with score 3000 leads to the name entry (mode 114).
		setScore(3000);
		menu.showMenu();
		waitForMode(114);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForMode(113);
		// The record starts with a UTF string, then 10 (score, name) pairs per slot. Slot 3 skips
		// 30 pairs.
		DataInputStream in = record("highscore_agent");
		assertEquals("A", in.readUTF());
		for (int i = 0; i < 10 * menu.selectedSlot; i++) {
			in.readInt();
			in.readUTF();
		}
		assertEquals(3000, in.readInt());
		assertEquals("A", in.readUTF());
		Emulator.press(Emulator.FIRE);
		waitForMode(111);
	}

	/** Job 9: the landscape warning while the screen is wider than high, then back. */
	@Test
	public void a7LandscapeWarning() {
		// Wider than high brings the warning (mode 115); turning back restores mode 111.
		menu.sizeChanged(320, 240);
		assertEquals(115, mode());
		menu.sizeChanged(240, 320);
		assertEquals(111, mode());
	}

	/** Job 8: after the counted launches a finished game brings the rate-me prompt; ok opens the JAD's URL. */
	@Test
	public void a8RateMe() throws Exception {
		Field next = GameMenuCanvas.class.getDeclaredField("nextRateMeCount");
		next.setAccessible(true);
		// 1 makes the next finished game bring the rate-me prompt (mode 121).
		next.setInt(null, 1);
		choose(0);
		waitForMode(107);
		menu.showMenu();
		waitForMode(121);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForMode(111);
		DataInputStream in = record("PlaycountStamp");
		in.readInt();
		in.readInt();
		assertEquals(Integer.MAX_VALUE, in.readInt());
	}

	/** Job 7: exit asks first; "no" returns to the options, "yes" ends the application. */
	@Test
	public void z9ExitWithConfirmation() {
		choose(5);
		waitForMode(112);
		Emulator.press(Emulator.SOFT_LEFT);
		waitForMode(111);
		choose(5);
		waitForMode(112);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitUntil("the MIDlet ends", 5000, new Emulator.Condition() {
			public boolean holds() {
				// A MIDlet with no context has ended.
				return org.microemu.MIDletBridge.getMIDletContext(menu.getMIDlet()) == null;
			}
		});
	}

	/** Texts are looked up with the language suffix; a missing G_ key falls back to its M_ key. */
	@Test
	public void propertiesUseTheLanguageAndFallBack() {
		assertEquals("Français", menu.getProperty("M_FRENCH_ML"));
		assertTrue(menu.getProperty("G_NO").length() > 0);
		assertEquals(menu.getProperty("M_SHIELD"), menu.getProperty("G_SHIELD"));
	}

	/** A packed file yields the named entry's bytes and fails on an unknown name. */
	@Test
	public void packedEntriesAreFoundByName() throws Exception {
		byte[] click = GameMenuCanvas.findRecord(MenuTest.class.getResourceAsStream("/audio.dat"), "click");
		// The entry is a standard MIDI file, which starts with "MThd".
		assertEquals("MThd", new String(click, 0, 4));
		try {
			// An unknown name reads to the end of the stream.
			GameMenuCanvas.findRecord(MenuTest.class.getResourceAsStream("/audio.dat"), "nothing");
			fail();
		} catch (EOFException e) {
		}
	}

	/** A record written to a store is read back; a deleted save is gone. */
	@Test
	public void recordStoresRoundTrip() throws Exception {
		GameMenuCanvas.writeRecord("MenuTest", new byte[] {7, 8});
		// The second write replaces the first, so 9 is read back.
		GameMenuCanvas.writeRecord("MenuTest", new byte[] {9});
		assertEquals(9, record("MenuTest").readByte());
		menu.saveGame(new byte[] {5});
		assertEquals(5, menu.openSaveStream().readByte());
		menu.clearSaveGame();
		try {
			menu.openSaveStream();
			fail();
		} catch (java.io.IOException e) {
		}
	}
}
