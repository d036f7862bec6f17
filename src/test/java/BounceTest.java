import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/** Bounce (menu slot 3): the jobs of the brick game through the real MIDlet, and the rules they rest on. */
public class BounceTest {
	private static GameMenuCanvas menu;

	/**
	 * Reflection reaches the game's private state. Checked exceptions are rethrown unchecked so
	 * the helpers stay one-liners.
	 */
	private static Object field(Object owner, Class type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Object owner, Class type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** The canvas's frame lock: code run under it sits between two frames of the game loop. */
	private static Object frameLock() {
		return field(GameCanvas.instance, GameCanvas.class, "lock");
	}

	private static int mode() {
		return ((Integer) field(menu, GameMenuCanvas.class, "mode")).intValue();
	}

	private static GameConfig game() {
		return (GameConfig) menu.currentScreen;
	}

	private static Player ball(GameConfig g) {
		return (Player) ((Vector) field(g, GameConfig.class, "bubbles")).elementAt(0);
	}

	private static RainbowSlider paddle(GameConfig g) {
		return (RainbowSlider) g.getPaddles().elementAt(0);
	}

	private static int lives(GameConfig g) {
		return ((Integer) field(g, GameConfig.class, "lives")).intValue();
	}

	private static int level(GameConfig g) {
		return ((Integer) field(g, GameConfig.class, "level")).intValue();
	}

	private static OptionsMenu options() {
		return (OptionsMenu) field(menu, GameMenuCanvas.class, "optionsLayer");
	}

	/** Moves the cursor of the options menu (main or pause) to the option with this id and selects it. */
	private static void choose(final int id) {
		Emulator.waitUntil("the options menu", 5000, new Emulator.Condition() {
			public boolean holds() {
				// Keys pressed before the options layer exists with flag 0x40 would not move its
				// cursor.
				return options() != null && options().hasFlag(0x40);
			}
		});
		OptionsMenu options = options();
		// The search is bounded to 12 presses. If the id is not reached, the assert below fails
		// instead of looping.
		for (int i = 0; i < 12 && options.getSelectedId() != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, options.getSelectedId());
		Emulator.press(Emulator.FIRE);
	}

	/** Goes to Bounce's options menu (starting the MIDlet first). */
	private static void toOptions() {
		if (menu == null) {
			menu = (GameMenuCanvas) Emulator.start();
		}
		// language screen, splashes: fire; a high-score entry: '*' skips it; the game carousel: right to slot 3, then fire
		for (int i = 0; i < 30 && mode() != 111; i++) {
			int m = mode();
			// Each round waits 5 frames so the screen can change before mode is read again.
			Emulator.press(m == 114 ? '*' : (m == 103 || m == 110) && menu.selectedSlot != 3 ? Emulator.RIGHT : Emulator.FIRE);
			Emulator.frames(5);
		}
		assertEquals(3, menu.selectedSlot);
	}

	/** Opens Bounce from the main menu with "new game", up to its "press fire". */
	private static GameConfig newGame() {
		toOptions();
		choose(0);
		Emulator.waitUntil("Bounce starts", 5000, new Emulator.Condition() {
			public boolean holds() {
				return menu.currentScreen instanceof GameConfig && game().state != 23010800 && game().state != 23010804;
			}
		});
		if (game().state == 23010806) {
			// a saved game exists: "start new"
			Emulator.press('#');
		}
		return waitForFire();
	}

	private static GameConfig waitForFire() {
		Emulator.waitUntil("the press fire prompt", 10000, new Emulator.Condition() {
			public boolean holds() {
				return game().state == 2;
			}
		});
		return game();
	}

	/** Presses fire until the ball leaves the paddle. */
	private static Player launch(final GameConfig g) {
		final Player ball = ball(g);
		// Flag 512 is set while the ball sits on the paddle. Up to 4 presses allow for a press
		// landing between frames.
		for (int i = 0; i < 4 && ball.hasFlag(512); i++) {
			Emulator.press(Emulator.FIRE);
		}
		assertFalse("the ball left the paddle", ball.hasFlag(512));
		return ball;
	}

	/** Pauses with '0', picks "choose game" and confirms the quit dialog with '#'. */
	private static void quit() {
		Emulator.press('0');
		choose(4);
		Emulator.waitUntil("the quit dialog", 5000, new Emulator.Condition() {
			public boolean holds() {
				return menu.currentScreen instanceof GameConfig && game().state == 23010805;
			}
		});
		Emulator.press('#');
		Emulator.waitUntil("the menu", 5000, new Emulator.Condition() {
			public boolean holds() {
				return !(menu.currentScreen instanceof GameConfig);
			}
		});
	}

	/** Job 1: fire launches the ball, which rises against gravity, bounces off a brick and off the paddle; the paddle moves. */
	@Test
	public void fireLaunchesTheBallWhichBouncesOffBricksAndPaddle() {
		final GameConfig g = newGame();
		final Player ball = launch(g);
		// Holds the largest y seen, which is the ball's lowest point on screen. It is an array so
		// the inner class can update it.
		final int[] lowest = {0};
		Emulator.waitUntil("the ball rises to the bricks and falls back", 10000, new Emulator.Condition() {
			public boolean holds() {
				// Level 000 starts with 26 bricks, so fewer means a brick was hit. y above 200
				// means the ball is on its way down.
				return g.getBricksLeft() < 26 && ball.position[1] > 200;
			}
		});
		Emulator.waitUntil("the paddle sends the ball up again", 10000, new Emulator.Condition() {
			public boolean holds() {
				lowest[0] = Math.max(lowest[0], ball.position[1]);
				// The ball got below 250 and then climbed 20 px above its lowest point, so the
				// paddle sent it up.
				return lowest[0] > 250 && ball.position[1] < lowest[0] - 20;
			}
		});
		int x = paddle(g).position[0];
		Emulator.hold(Emulator.LEFT, 8);
		assertTrue(paddle(g).position[0] < x - 20);
		quit();
	}

	/** Job 2: bricks take their hits and score, bumpers stay, and a capsule falls and gives its points when caught. */
	@Test
	public void bricksTakeTheirHitsBumpersStayAndCapsulesPay() throws Exception {
		final GameConfig g = newGame();
		// level 000 of the pack: a full block of three staggered rows, 9 + 8 + 9 bricks, odd rows half a pitch right
		assertEquals(26, g.getBricksLeft());
		assertEquals(8, ((Vector) g.getColumns().elementAt(1)).size());
		// The first bricks of rows 0 and 1 stand at x 24 and 36. The 12 px step is half of a 24 px
		// pitch.
		assertEquals(24, ((Sprite) ((Cell) ((Vector) g.getColumns().elementAt(0)).elementAt(0)).userData).position[0]);
		assertEquals(36, ((Sprite) ((Cell) ((Vector) g.getColumns().elementAt(1)).elementAt(0)).userData).position[0]);
		Player ball = ball(g);
		Cell above = null;
		Cell bumper = null;
		for (Enumeration e = ((Vector) g.getColumns().elementAt(2)).elements(); e.hasMoreElements();) {
			Cell cell = (Cell) e.nextElement();
			int x = ((Sprite) cell.userData).position[0];
			// The brick at x 120 in row 2 is hit three times. The first other brick of that row is
			// made a bumper.
			if (x == 120) {
				above = cell;
			} else if (bumper == null) {
				bumper = cell;
			}
		}
		int bricks = g.getBricksLeft();
		Sprite brick = (Sprite) above.userData;
		// Holding the frame lock keeps the game loop from moving the ball or bricks between these
		// hits and their asserts.
		synchronized (frameLock()) {
			// A timers[2] of 8 takes three hits (8, 7, 6, then gone). A value of 18 makes a
			// bumper, which scores 50 * 3 and stays.
			brick.timers[2] = 8;
			((Sprite) bumper.userData).timers[2] = 18;
			ball.counter = 0;
			g.onCellHit(ball, above);
			assertEquals(7, brick.timers[2]);
			g.onCellHit(ball, above);
			assertEquals(6, brick.timers[2]);
			assertEquals(bricks, g.getBricksLeft());
			assertEquals(5 + 10, g.getScore());
			g.onCellHit(ball, bumper);
			assertEquals(15 + 50 * 3, g.getScore());
			assertTrue(((Vector) g.getColumns().elementAt(2)).contains(bumper));
			g.onCellHit(ball, above);
			// the paddle stands 15 px right of the brick: its whole bar catches, not just its centre
			setField(paddle(g), RainbowSlider.class, "pos", new Integer(135));
			// Both fields are set, the int position and its FixedPoint copy, so they agree on x
			// 135, which is 15 px right of the brick at 120.
			setField(paddle(g), RainbowSlider.class, "fixedPos", new Long(FixedPoint.fromInt(135)));
		}
		assertEquals(bricks - 1, g.getBricksLeft());
		assertFalse(((Vector) g.getColumns().elementAt(2)).contains(above));
		final int score = g.getScore();
		// the first level drops a points capsule from each brick; this one falls straight onto the paddle
		Emulator.waitUntil("the capsule is caught", 10000, new Emulator.Condition() {
			public boolean holds() {
				// The wait runs outside the lock, so frames run and the capsule can fall. Catching
				// it adds 25.
				return g.getScore() == score + 25;
			}
		});
		// a fire ball breaks a three-hit brick at once
		Cell next = (Cell) ((Vector) g.getColumns().elementAt(0)).elementAt(0);
		synchronized (frameLock()) {
			((Sprite) next.userData).timers[2] = 8;
			ball.setMode(1);
			g.onCellHit(ball, next);
		}
		assertFalse(((Vector) g.getColumns().elementAt(0)).contains(next));
		quit();
	}

	/** Job 3: losing the last ball costs a life; clearing the bricks loads the next level from the pack. */
	@Test
	public void lostBallCostsALifeAndClearedBricksLoadTheNextLevel() {
		final GameConfig g = newGame();
		// A new game starts with 4 lives.
		assertEquals(4, lives(g));
		launch(g);
		// Holding left for 24 frames moves the paddle away from the launch point so the ball is
		// missed.
		Emulator.hold(Emulator.LEFT, 24);
		Emulator.waitUntil("a life is lost", 15000, new Emulator.Condition() {
			public boolean holds() {
				return lives(g) == 3;
			}
		});
		waitForFire();
		synchronized (frameLock()) {
			for (int row = 0; row < GameConfig.gridRows; row++) {
				Vector cells = (Vector) g.getColumns().elementAt(row);
				// Each cell is hit until it leaves its row. This ends only because no cell of this
				// level stays when hit.
				while (cells.size() > 0) {
					g.onCellHit(ball(g), (Cell) cells.elementAt(0));
				}
			}
		}
		assertEquals(0, g.getBricksLeft());
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("level 2 is loaded", 10000, new Emulator.Condition() {
			public boolean holds() {
				// Level index 1 is the second level of the pack.
				return level(g) == 1 && g.getBricksLeft() > 0;
			}
		});
		quit();
	}

	/** Job 4: losing the last ball with no life left ends the game: high-score check, then back to the menu. */
	@Test
	public void gameOverChecksTheHighScoreAndLeaves() throws Exception {
		final GameConfig g = newGame();
		synchronized (frameLock()) {
			// The score is set high enough to beat the table's lowest entry, and no life is left.
			setField(g, GameConfig.class, "score", new Integer(99990));
			setField(g, GameConfig.class, "lives", new Integer(0));
		}
		launch(g);
		Emulator.hold(Emulator.LEFT, 24);
		Emulator.waitUntil("the game ends", 20000, new Emulator.Condition() {
			public boolean holds() {
				return menu.currentScreen != g;
			}
		});
		// a score above the table's lowest opens the name entry
		Emulator.waitUntil("the high-score entry", 5000, new Emulator.Condition() {
			public boolean holds() {
				return mode() == 114;
			}
		});
		// lost again, paused while "Game over" shows and left: no save for "continue game"
		final GameConfig lost = newGame();
		setField(lost, GameConfig.class, "lives", new Integer(0));
		launch(lost);
		Emulator.hold(Emulator.LEFT, 24);
		Emulator.waitUntil("the last ball is lost", 20000, new Emulator.Condition() {
			public boolean holds() {
				// An empty bubbles vector means the last ball is gone, and the quit happens while
				// "Game over" shows.
				return ((Vector) field(lost, GameConfig.class, "bubbles")).size() == 0;
			}
		});
		quit();
		try {
			menu.openSaveStream();
			fail("a save is left");
		} catch (IOException expected) {
		}
	}

	/** Job 5: pause freezes and resume goes on; quit asks first; "continue game" resumes the saved level and score. */
	@Test
	public void pauseResumeQuitAndContinue() throws Exception {
		final GameConfig g = newGame();
		final Player ball = launch(g);
		Emulator.press('0');
		int y = ball.position[1];
		Emulator.frames(10);
		// While paused, the ball's y stays the same across 10 frames.
		assertEquals(y, ball.position[1]);
		choose(1);
		Emulator.waitUntil("the ball moves again", 5000, new Emulator.Condition() {
			public boolean holds() {
				// position and lastPosition differ only once frames move the ball again.
				return menu.currentScreen == g && ball.position[1] != 0 && ball.position[1] != ball.lastPosition[1];
			}
		});
		// quit, say no: back to the pause menu, and the game goes on
		Emulator.press('0');
		choose(4);
		// '*' answers no in the quit dialog.
		Emulator.press('*');
		choose(1);
		assertSame(g, menu.currentScreen);
		// pausing saves score, level and lives: quit for real, then "continue game" from the menu
		synchronized (frameLock()) {
			g.onCellHit(ball, (Cell) ((Vector) g.getColumns().elementAt(0)).elementAt(0));
			// Level index 3 and 2 lives are values no fresh game has, so the asserts below can
			// tell the save was loaded.
			setField(g, GameConfig.class, "level", new Integer(3));
			setField(g, GameConfig.class, "lives", new Integer(2));
		}
		final int score = g.getScore();
		assertTrue(score > 0);
		quit();
		toOptions();
		// In the main menu, id 1 is "continue game". In the pause menu, the same id resumes.
		choose(1);
		Emulator.waitUntil("the saved game resumes", 5000, new Emulator.Condition() {
			public boolean holds() {
				// A new GameConfig instance shows that the game was loaded from the save, not
				// resumed.
				return menu.currentScreen instanceof GameConfig && menu.currentScreen != g;
			}
		});
		assertEquals(score, game().getScore());
		assertEquals(3, level(game()));
		assertEquals(2, lives(game()));
		assertTrue(game().getBricksLeft() > 0);
		quit();
	}
}
