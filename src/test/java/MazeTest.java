/*
 * Plays MegaMaze in the real MIDlet, started once for the class, while stepping its frames from
 * the test thread. Each frame takes the canvas lock, sets paused so the canvas's own loop stays
 * held, then ticks, updates the layers with a rising frame number and draws them into an
 * off-screen image. Keys go straight to the canvas. Reflection reads and writes the game's private
 * fields, for example to remove enemies, set lives or score, or start the power-up. Tests reach
 * positions by running frames until the player stands on a cell centre, and fail after a bounded
 * number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MegaMaze in the real MIDlet: the test holds the canvas loop and runs its frames itself (tick, update, draw, as
 * GameCanvas.run does), so every run is the same. Cell (c, r) of the maze has its centre at 12 + 12c, 12 + 12r.
 */
public class MazeTest {
	private static GameMenuCanvas menu;
	/**
	 * The canvas's frame lock; every change this thread makes to the game is made under it, so it
	 * falls between two frames.
	 */
	private static Object lock;
	/**
	 * Off-screen 240x320 target, so drawing runs as in play without the display.
	 */
	private static Graphics screen;
	/**
	 * Rising tick number handed to each update, kept across tests.
	 */
	private static int frame;

	@BeforeClass
	public static void startMidlet() throws Exception {
		menu = (GameMenuCanvas) Emulator.start();
		lock = field(GameCanvas.class, "lock").get(menu);
		// Lets the MIDlet get past its start before the test takes the loop over.
		Emulator.frames(20);
		screen = Image.createImage(240, 320).getGraphics();
	}

	private static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static int intOf(MegaMazeGame game, String name) throws Exception {
		return field(MegaMazeGame.class, name).getInt(game);
	}

	private static void frames(int count) {
		for (int i = 0; i < count; i++) {
			synchronized (lock) {
				menu.paused = true;
				menu.tick();
				menu.getLayers().update((byte) ++frame);
				menu.getLayers().drawAt(0, 0, screen);
			}
		}
	}

	/** Presses and releases a key on the canvas, in this thread. */
	private static void key(int code) {
		menu.keyPressed(code);
		menu.keyReleased(code);
	}

	/** Enters the maze slot in the menu mode (107 new game, 109 continue) and waits for the ready banner. */
	private static MegaMazeGame enter(int mode) {
		// Under the lock, the menu is put on slot 2 and switched straight to the mode, without
		// pressing through the carousel.
		synchronized (lock) {
			menu.paused = true;
			menu.selectedSlot = 2;
			menu.enterMode((byte) mode);
		}
		MegaMazeGame game = (MegaMazeGame) menu.currentScreen;
		if (game.state == 23010806) {
			key('#'); // "start new" over the saved game
		}
		for (int i = 0; i < 200 && game.state != 1; i++) {
			frames(1);
		}
		assertEquals(1, game.state);
		return game;
	}

	private static MazeWalker player(MegaMazeGame game) throws Exception {
		return (MazeWalker) field(MegaMazeGame.class, "player").get(game);
	}

	/** Runs frames until the player stands at the centre of cell (c, r). */
	private static void runTo(MegaMazeGame game, int c, int r) throws Exception {
		// For cell (6, 18) the centre is x 84, y 228; the assertions after the loop fail the test
		// if 200 frames are not enough.
		for (int i = 0; i < 200 && !(player(game).position[0] == 12 + 12 * c && player(game).position[1] == 12 + 12 * r); i++) {
			frames(1);
		}
		assertEquals(12 + 12 * c, player(game).position[0]);
		assertEquals(12 + 12 * r, player(game).position[1]);
	}

	/** Runs the four sides of the box between cells (6, 16) and (9, 18), from the start cell (9, 18). */
	private static void runBox(MegaMazeGame game) throws Exception {
		// Each turn is given only once the previous corner is reached: x runs between 84 and 120,
		// y between 204 and 228.
		key(Emulator.LEFT);
		runTo(game, 6, 18);
		key(Emulator.UP);
		runTo(game, 6, 16);
		key(Emulator.RIGHT);
		runTo(game, 9, 16);
		key(Emulator.DOWN);
		runTo(game, 9, 18);
	}

	private static Vector regions(MegaMazeGame game) throws Exception {
		// Each region is a Vector whose element 0 is a junction and element 4 an int[] of fill
		// counters.
		return (Vector) field(MegaMazeGame.class, "junctions").get(game);
	}

	private static MazeWalker firstEnemy(MegaMazeGame game) throws Exception {
		for (int i = 0; i < 1000; i++) {
			Vector enemies = (Vector) field(MegaMazeGame.class, "enemies").get(game);
			for (int j = 0; j < enemies.size(); j++) {
				// Timer slot 2 at 18 is the mark these tests take for an enemy that has come out;
				// polled for up to 1000 frames.
				if (((MazeWalker) enemies.elementAt(j)).timers[2] == 18) {
					return (MazeWalker) enemies.elementAt(j);
				}
			}
			frames(1);
		}
		throw new AssertionError("no enemy came out");
	}

	/** Puts the enemy on the player's row, running the way the player runs. */
	private static void touch(MegaMazeGame game, MazeWalker enemy) throws Exception {
		synchronized (lock) {
			// Same spot and same direction as the player, so the next frame brings them together.
			enemy.setPosition(player(game).position[0], player(game).position[1]);
			enemy.direction = player(game).direction;
		}
		frames(1);
	}

	@Test
	public void levelPackGivesTheJunctionGraphAndTheBoxes() throws Exception {
		MegaMazeGame game = enter(107);
		int junctions = 0;
		for (int c = 0; c < 19; c++) {
			for (int r = 0; r < 19; r++) {
				Junction junction = game.mazeCells[c][r];
				if (junction != null) {
					junctions++;
					assertEquals(12 + 12 * c, junction.x);
					assertEquals(12 + 12 * r, junction.y);
				}
			}
		}
		// 56 junctions on the 19 by 19 grid, each at its cell centre, and 30 regions; the start
		// cell (9, 18) and cell (3, 8) differ only in 0x20 against 0x40.
		assertEquals(56, junctions);
		assertEquals(30, regions(game).size());
		assertEquals(0x2 | 0x4 | 0x8 | 0x20 | 0x1, game.mazeCells[9][18].flags);
		assertEquals(0x2 | 0x4 | 0x8 | 0x40 | 0x1, game.mazeCells[3][8].flags);
	}

	@Test
	public void newGamePlayerRunsTheCorridorsAndStopsAtWalls() throws Exception {
		MegaMazeGame game = enter(107);
		MazeWalker player = player(game);
		// x 120 is the centre of column 9.
		assertEquals(120, player.position[0]);
		key(Emulator.LEFT);
		runTo(game, 0, 18);
		// Ten more frames leave x at 12, and going down keeps y at 228: both edges stop the
		// player, while going up moves at once.
		frames(10);
		assertEquals(12, player.position[0]);
		key(Emulator.DOWN);
		frames(10);
		assertEquals(228, player.position[1]);
		key(Emulator.UP);
		frames(3);
		assertEquals(12, player.position[0]);
		assertTrue(player.position[1] < 228);
	}

	@Test
	public void runningFourSidesFillsABoxAndFillingAllEndsTheLevelHarder() throws Exception {
		MegaMazeGame game = enter(107);
		// No enemies, so nothing breaks off the box run.
		field(MegaMazeGame.class, "maxEnemies").setInt(game, 0);
		runBox(game);
		frames(1);
		// Filling one box scores 10.
		assertEquals(10, intOf(game, "score"));
		Vector box = null;
		for (int i = 0; i < regions(game).size(); i++) {
			Vector region = (Vector) regions(game).elementAt(i);
			int[] fill = (int[]) region.elementAt(4);
			if (fill[4] > 0) {
				box = region;
			}
			// all but that box are taken as filled; running it once more fills it again and ends the level
			fill[0] = fill[1] = fill[2] = fill[3] = fill[4] = 1;
		}
		assertEquals(game.mazeCells[6][16], box.elementAt(0));
		// After the rerun fills the last box, the loop waits up to 600 frames for the ready
		// banner; level goes from 0 to 1, fill counters restart at 0, and enemyStep rises above
		// its old value.
		int chase = intOf(game, "enemyStep");
		runBox(game);
		for (int i = 0; i < 600 && game.state != 1; i++) {
			frames(1);
		}
		assertEquals(1, game.state);
		assertEquals(1, intOf(game, "level"));
		assertEquals(0, ((int[]) ((Vector) regions(game).elementAt(0)).elementAt(4))[4]);
		assertTrue(intOf(game, "enemyStep") > chase);
	}

	@Test
	public void enemiesChaseAndKillUnlessPoweredUpAndBulletsPierceThem() throws Exception {
		MegaMazeGame game = enter(107);
		key(Emulator.LEFT);
		MazeWalker enemy = firstEnemy(game);
		// scatterEnemies is private, so it is called by reflection under the lock; touching an
		// enemy after it scores 100.
		Method powerUp = MegaMazeGame.class.getDeclaredMethod("scatterEnemies");
		powerUp.setAccessible(true);
		synchronized (lock) {
			powerUp.invoke(game);
		}
		touch(game, enemy);
		assertEquals(100, intOf(game, "score"));
		assertEquals(28, enemy.timers[2]); // eyes running home

		enemy = firstEnemy(game);
		enemy.setFlag(512, false); // one out after the power-up kills, and the power-up ends with that life
		touch(game, enemy);
		for (int i = 0; i < 400 && game.state != 1; i++) {
			frames(1);
		}
		// After the death and the ready banner, chasing is false again.
		assertEquals(false, field(MegaMazeGame.class, "chasing").getBoolean(game));
		key(Emulator.LEFT);

		enemy = firstEnemy(game);
		key(Emulator.RIGHT);
		frames(1);
		synchronized (lock) {
			// The player runs right and the enemy is set 60 px ahead with direction 8; ten frames
			// after fire, the score is 200 and 4 bullets are left.
			enemy.setPosition(player(game).position[0] + 60, player(game).position[1]);
			enemy.direction = 8;
		}
		key(Emulator.FIRE);
		frames(10);
		assertEquals(200, intOf(game, "score"));
		assertEquals(4, intOf(game, "bullets"));

		enemy = firstEnemy(game);
		// With chaseChance at 100, the test waits up to 2000 frames for exactly one life to go.
		enemy.chaseChance = 100;
		int lives = intOf(game, "lives");
		for (int i = 0; i < 2000 && intOf(game, "lives") == lives; i++) {
			frames(1);
		}
		assertEquals(lives - 1, intOf(game, "lives"));
	}

	@Test
	public void gameOverChecksTheHighScoreAndGoesBackToTheMenu() throws Exception {
		MegaMazeGame game = enter(107);
		// With no lives left, one touch ends the game, and 987654 lands in slotScores at index 2,
		// the maze's slot.
		field(MegaMazeGame.class, "lives").setInt(game, 0);
		field(MegaMazeGame.class, "score").setInt(game, 987654);
		key(Emulator.LEFT);
		touch(game, firstEnemy(game));
		for (int i = 0; i < 1000 && menu.currentScreen == game; i++) {
			frames(1);
		}
		assertNotSame(game, menu.currentScreen);
		assertEquals(987654, ((int[]) field(GameMenuCanvas.class, "slotScores").get(menu))[2]);
		// killed again, paused during the death and left: no save for "continue game"
		game = enter(107);
		field(MegaMazeGame.class, "lives").setInt(game, 0);
		key(Emulator.LEFT);
		touch(game, firstEnemy(game));
		// State 5 right after the touch; '0' pauses, the canvas is resumed and isDone runs once
		// under the lock before '#' confirms leaving.
		assertEquals(5, game.state);
		key('0');
		menu.setSuspended(false);
		frames(1);
		synchronized (lock) {
			game.isDone();
		}
		key('#');
		frames(5);
		assertNotSame(game, menu.currentScreen);
		try {
			// openSaveStream must throw IOException, showing no save is left.
			menu.openSaveStream();
			fail("a save is left");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pauseSavesQuitAsksAndContinueRestoresTheGame() throws Exception {
		MegaMazeGame game = enter(107);
		field(MegaMazeGame.class, "maxEnemies").setInt(game, 0);
		runBox(game);
		key('0'); // pause: the game saves and the options show
		// Pausing leaves the game as pendingScreen and saves score 10, level 0 and lives 3, read
		// back as ints in that order.
		assertSame(game, field(GameMenuCanvas.class, "pendingScreen").get(menu));
		DataInputStream save = menu.openSaveStream();
		assertEquals(10, save.readInt());
		assertEquals(0, save.readInt());
		assertEquals(3, save.readInt());
		menu.setSuspended(false);
		frames(1);
		synchronized (lock) {
			game.isDone();
		}
		// One isDone under the lock brings up the quit dialog, state 23010805; '*' returns to
		// state 4 and '#' leaves.
		assertEquals(23010805, game.state);
		key('*'); // no
		assertEquals(4, game.state);
		synchronized (lock) {
			game.isDone();
		}
		key('#'); // yes
		frames(5);
		assertNotSame(game, menu.currentScreen);

		// Mode 109 restores the values saved at the pause.
		game = enter(109);
		assertEquals(10, intOf(game, "score"));
		assertEquals(0, intOf(game, "level"));
		assertEquals(3, intOf(game, "lives"));
	}
}
