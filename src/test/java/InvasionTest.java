import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Invasion, played through the real MIDlet from the options of its carousel slot (slot 0). */
public class InvasionTest {
	/**
	 * State values as the game uses them; the tests compare them with game().state.
	 */
	static final int PLAYING = 1, SHIP_LOST = 2, SHIP_ARRIVING = 3, WAVE_SLIDING = 4, MESSAGE = 23010800, QUIT_DIALOG = 23010805, NEW_GAME_DIALOG = 23010806;

	static GameMenuCanvas menu;

	@BeforeClass
	public static void startTheMidlet() {
		// One MIDlet serves every test of the class, so each test must leave it back on the
		// options (mode 111).
		menu = (GameMenuCanvas) Emulator.start();
		Emulator.frames(20);
		Emulator.press(Emulator.FIRE); // language
		Emulator.press(Emulator.FIRE); // splashes
		Emulator.press(Emulator.FIRE);
		Emulator.frames(10);
		Emulator.press(Emulator.FIRE); // the carousel's first slot: Invasion
		// Mode 111 shows the options of the selected slot.
		waitForMode(111);
	}

	/** Every test starts from the options of the Invasion slot, without a game. */
	@Before
	public void backToTheOptions() {
		// quit() waits for the quit dialog, so it only works while a game exists.
		if (game() != null) {
			quit();
		}
	}

	static Object get(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, Class c, String name, int value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int mode() {
		return ((Integer) get(menu, GameMenuCanvas.class, "mode")).intValue();
	}

	static InvasionScreen game() {
		// While the options are up, the game waits in pendingScreen rather than currentScreen, so
		// a paused game is still found.
		Object screen = menu.currentScreen != null ? menu.currentScreen : get(menu, GameMenuCanvas.class, "pendingScreen");
		return screen instanceof InvasionScreen ? (InvasionScreen) screen : null;
	}

	static int lives() {
		return ((Integer) get(game(), InvasionScreen.class, "lives")).intValue();
	}

	static Sprite ship() {
		return (Sprite) get(game(), InvasionScreen.class, "ship");
	}

	static InvaderGrid grid() {
		return (InvaderGrid) get(game(), InvasionScreen.class, "grid");
	}

	/** The number an item of the HUD shows. */
	static String hud(String key) {
		// HUD items are keyed by the text a key looks up in the current language, not by the key
		// itself.
		Object label = ((java.util.Hashtable) get(game(), ArcadeScreen.class, "items")).get(menu.getProperty(key));
		return ((String[]) get(get(label, NumericLabel.class, "text"), MessageLabel.class, "lines"))[0];
	}

	static int speed() {
		return ((Integer) get(grid(), InvaderGrid.class, "speed")).intValue();
	}

	static int count(int id) {
		int n = 0;
		// Sprites are chained through prevSprite. timers[2] tells the kind: 1 for the player's
		// bullets (as in shotAt) and 2 for the bullets the wave fires.
		for (Sprite s = game().firstSprite(); s != null; s = s.prevSprite) {
			if (s.timers[2] == id && s.hasFlag(0x40)) {
				n++;
			}
		}
		return n;
	}

	/** Runs an action on the game between two frames of its loop. */
	static void locked(Runnable action) {
		// The loop holds this lock for each frame, so the action sees and leaves a state no frame
		// has half updated.
		synchronized (get(menu, GameCanvas.class, "lock")) {
			action.run();
		}
	}

	static void waitForMode(final int mode) {
		Emulator.waitUntil("menu mode " + mode, 15000, () -> mode() == mode);
	}

	/** Waits for a game state; the game's messages are skipped with a key, as a player may. */
	static void waitForState(final int state) {
		// skipMessage() is false while there is no game, so game().state is never read on null.
		Emulator.waitUntil("game state " + state, 20000, () -> skipMessage() && game().state == state);
	}

	static boolean skipMessage() {
		// The key is sent only in modes 107 and 109, the modes a game runs in.
		if (game() != null && game().state == MESSAGE && (mode() == 107 || mode() == 109)) {
			Emulator.display().keyPressed('1');
			Emulator.display().keyReleased('1');
		}
		return game() != null;
	}

	/** Chooses an entry of the options (0 new game, 1 continue, 4 choose game). */
	static void choose(int id) {
		OptionsMenu options = (OptionsMenu) get(menu, GameMenuCanvas.class, "optionsLayer");
		// At most 12 steps down. The assertion fails the test if the id was not reached.
		for (int i = 0; i < 12 && options.getSelectedId() != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, options.getSelectedId());
		Emulator.press(Emulator.FIRE);
	}

	static void newGame() {
		choose(0);
		Emulator.frames(5);
		// If the slot has a save, a new game asks first; '#' starts it anyway.
		if (game().state == NEW_GAME_DIALOG) {
			Emulator.press('#');
		}
		waitForState(PLAYING);
		calm();
	}

	/** Keeps the invaders from firing, so that no stray bullet takes the ship during a test. */
	static void calm() {
		set(grid(), InvaderGrid.class, "fireChance", Integer.MAX_VALUE);
	}

	/** Pause, "choose game", yes. */
	static void quit() {
		// '0' pauses to the options; entry 4 asks to quit, and '#' says yes.
		Emulator.press('0');
		waitForMode(111);
		choose(4);
		waitForState(QUIT_DIALOG);
		Emulator.press('#');
		Emulator.waitUntil("the game has ended", 5000, () -> game() == null);
		// If the end of the game leaves a different screen, FIRE goes on to the options.
		if (mode() != 111) {
			Emulator.press(Emulator.FIRE);
			waitForMode(111);
		}
	}

	/** An enemy bullet dropped just above the ship. */
	static void shootTheShip() {
		Emulator.waitUntil("no player bullet in flight", 5000, () -> count(1) == 0);
		// The bullet starts one tile above the ship, so it hits on the next frames. The lock keeps
		// a frame from running halfway through adding it.
		locked(() -> game().fireEnemyBullet(ship().position[0], ship().position[1] - ArcadeScreen.tileSize, 0));
		waitForState(SHIP_LOST);
	}

	@Test
	public void newGameSlidesTheWaveInAndTheShipMovesAndFiresOneShotAtATime() {
		choose(0);
		Emulator.frames(5);
		if (game().state == NEW_GAME_DIALOG) {
			Emulator.press('#');
		}
		// Nothing skips the message here, so this also checks that it ends by itself.
		Emulator.waitUntil("the level's message ends by itself", 20000, () -> game().state == SHIP_ARRIVING); // the wave slides in while the ship arrives
		// The wave comes to rest at 2.5 tiles down; with 16-pixel tiles that is y = 40. While the
		// ship arrives it is still above that.
		assertTrue(grid().position[1] < ArcadeScreen.tileSize * 5 / 2);
		waitForState(PLAYING);
		calm();
		assertEquals(ArcadeScreen.tileSize * 5 / 2, grid().position[1]);

		int x = ship().position[0];
		Emulator.hold(Emulator.LEFT, 8);
		assertTrue(ship().position[0] < x);
		x = ship().position[0];
		Emulator.hold(Emulator.RIGHT, 8);
		assertTrue(ship().position[0] > x);

		// Both presses land within one frame, yet only one bullet may fly.
		for (int i = 0; i < 2; i++) {
			Emulator.display().keyPressed(Emulator.FIRE);
			Emulator.display().keyReleased(Emulator.FIRE);
		}
		Emulator.frames(2);
		assertEquals(1, count(1));
	}

	/** A player bullet at the centre of an invader cell of the current grid (col, row). */
	static Sprite shotAt(int col, int row) {
		// Cell centre: the grid origin plus col tiles plus half a tile.
		Sprite shot = new Sprite(grid().position[0] + col * ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2,
				grid().position[1] + row * ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2, new Animation(new EmptyFrame(-1, -3, 2, 6)));
		shot.timers[2] = 1;
		return shot;
	}

	@Test
	public void invadersScoreByRowSpeedUpDropAndFireAndBunkersWearAway() {
		newGame();
		locked(() -> {
			int speed = Math.abs(speed());
			// A row-4 invader scores 10 and a row-0 one scores 50, so the total is 60. A kill
			// speeds the wave up.
			assertTrue(grid().overlaps(shotAt(0, 4)));
			assertEquals(10, game().getScore());
			assertTrue(Math.abs(speed()) > speed);
			assertTrue(grid().overlaps(shotAt(0, 0)));
			assertEquals(60, game().getScore());

			TileBoard bunker = ((TileBoard[]) get(game(), InvasionScreen.class, "bunkers"))[0];
			Sprite fromBelow = new Sprite(bunker.getBounds()[0] + 1, bunker.getBottom() - 2, new Animation(new EmptyFrame(-1, -3, 2, 6)));
			fromBelow.timers[2] = 1;
			// The same shot hits twice, so one hit does not wear the bunker through at that point.
			assertTrue(bunker.overlaps(fromBelow));
			assertTrue(bunker.overlaps(fromBelow));
		});
		int y = grid().position[1];
		Emulator.waitUntil("the wave drops", 10000, () -> grid().position[1] > y);
		set(grid(), InvaderGrid.class, "fireChance", 1);
		Emulator.waitUntil("the wave fires", 5000, () -> count(2) > 0);
	}

	@Test
	public void aLostShipCostsALifeAnExtraLifeComesEvery5000AndAClearedWaveStartsAFasterLevel() {
		newGame();
		assertEquals(2, lives());
		assertEquals(":2", hud("G_LIVES"));
		shootTheShip();
		assertEquals(1, lives());
		assertEquals(":1", hud("G_LIVES"));
		waitForState(PLAYING);
		locked(() -> {
			// 4990 stays below 5000; the next 10 reach 5000 and give the extra life.
			game().addScore(4990);
			assertEquals(1, lives());
			game().addScore(10);
			assertEquals(2, lives());
			assertEquals(":0005000", hud("G_SCORE"));
		});

		int speed = Math.abs(speed());
		locked(() -> {
			set(grid(), InvaderGrid.class, "liveCount", 1);
			assertTrue(grid().overlaps(shotAt(0, 4)));
			// The level counts from 0 and goes up on the same frame as the kill.
			assertEquals(1, game().level);
		});
		waitForState(WAVE_SLIDING);
		Emulator.waitUntil("the next wave is full", 5000,
				() -> ((Integer) get(grid(), InvaderGrid.class, "liveCount")).intValue() == 55);
		assertTrue(Math.abs(speed()) > speed);
		waitForState(PLAYING);
	}

	@Test
	public void gameOverHandsTheScoreToTheHighScoreEntry() {
		newGame();
		locked(() -> {
			game().addScore(3000);
			set(game(), InvasionScreen.class, "lives", 0);
		});
		shootTheShip();
		// true only once the game is gone and the high-score entry (mode 114) is up.
		Emulator.waitUntil("the high score entry", 20000, () -> !skipMessage() && mode() == 114);
		assertNull(game());
		Emulator.press('*');
		waitForMode(111);
	}

	@Test
	public void zeroPausesAndContinueResumesAndQuitAsksFirst() {
		newGame();
		Emulator.press('0');
		waitForMode(111);
		int x = grid().position[0];
		// Paused, the wave must not move over 20 frames.
		Emulator.frames(20);
		assertEquals(x, grid().position[0]);
		choose(1);
		waitForMode(107);
		Emulator.frames(20);
		assertTrue(grid().position[0] != x);

		Emulator.press('0');
		waitForMode(111);
		choose(4);
		waitForState(QUIT_DIALOG);
		// '*' answers no and keeps the game.
		Emulator.press('*');
		waitForMode(111);
		assertNotNull(game());
		quit();
		assertNull(game());
	}

	@Test
	public void continueRestoresScoreLevelAndLivesAndNewGameOverASaveAsksFirst() {
		newGame();
		locked(() -> {
			game().addScore(700);
			game().level = 3;
		});
		shootTheShip(); // saves score, level and the lives left
		quit();

		choose(1);
		waitForState(PLAYING);
		calm();
		assertEquals(700, game().getScore());
		assertEquals(3, game().level);
		assertEquals(1, lives());
		quit();

		choose(0);
		Emulator.frames(5);
		// The save left by the lost ship makes a new game ask first.
		assertEquals(NEW_GAME_DIALOG, game().state);
		Emulator.press('#');
		waitForState(PLAYING);
		assertEquals(0, game().getScore());
		assertEquals(0, game().level);
		assertEquals(2, lives());
	}
}
