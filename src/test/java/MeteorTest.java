/*
 * Plays Meteor games in the running MIDlet and checks how they behave. Key presses go in through
 * Emulator, and the tests read or set the game's private fields and methods through reflection.
 * Direct changes to game state run inside inLoop, which holds the canvas lock, so they land
 * between two ticks of the game loop. The MIDlet starts once for the class, and each test begins
 * with newGame: it quits any running game, brings the carousel to slot 1 and chooses option 0. The
 * next test then starts from whatever menu state the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Meteor Z, the asteroids game, played through the real MIDlet; then the rules its jobs rest on. */
public class MeteorTest {

	private static GameMenuCanvas menu;

	@BeforeClass
	public static void startMidlet() {
		// Started once for the whole class; no test relies on a fresh MIDlet, since newGame works
		// from any menu state.
		menu = (GameMenuCanvas) Emulator.start();
	}

	// ---------------------------------------------------------------- jobs

	/** Job 1: the ship turns and thrusts, drifts on, wraps at the edge; fire shoots at most three missiles. */
	@Test
	public void shipThrustsDriftsWrapsAndFiresAtMostThreeMissiles() {
		final MeteorGame game = newGame();
		clearRocks(game);
		final int x0 = game.getShipSprite().position[0];
		// Four ticks of RIGHT must both turn the ship to direction 2 and move it to the right,
		// which the next assertion checks.
		Emulator.hold(Emulator.RIGHT, 4);
		assertEquals(2, ((Integer) field(game, "shipDirection")).intValue());
		final int x1 = game.getShipSprite().position[0];
		assertTrue("thrust", x1 > x0);
		Emulator.frames(3);
		assertTrue("drift", game.getShipSprite().position[0] != x1);
		// The ship keeps moving right, so its x can only fall more than 60 px below the start by
		// wrapping past the right edge.
		Emulator.waitUntil("the ship wraps to the left edge", 8000, new Emulator.Condition() {
			public boolean holds() {
				return game.getShipSprite().position[0] < x0 - 60;
			}
		});
		// The presses go straight to the display with no frame between them, so all five arrive
		// before the next tick.
		for (int i = 0; i < 5; i++) {
			Emulator.display().keyPressed(Emulator.FIRE);
			Emulator.display().keyReleased(Emulator.FIRE);
		}
		Emulator.frames(1);
		// Tag 4 in timers[2] marks a missile; five presses leave only three.
		assertEquals(3, countTagged(game, 4));
	}

	/** Job 2: a missile splits a big rock and scores; a rock drains the shield; a shield drop restores it. */
	@Test
	public void missileSplitsRockRockDrainsShieldDropRestoresIt() {
		final MeteorGame game = newGame();
		clearRocks(game);
		Emulator.press(Emulator.RIGHT);
		// One-element array, so the anonymous Runnable can hand back the rock it creates.
		final Asteroid[] rock = new Asteroid[1];
		inLoop(new Runnable() {
			public void run() {
				Sprite ship = game.getShipSprite();
				// A size-0 (big) rock on the ship's row, 30 px past the ship's right edge, in the
				// direction the ship now faces.
				rock[0] = new Asteroid(game, 0, ship.position[1], 0);
				rock[0].alignLeft(ship.getRight() + 30);
				game.addAsteroid(rock[0]);
			}
		});
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("the missile splits the rock", 3000, new Emulator.Condition() {
			public boolean holds() {
				// The rocks were cleared, so two rocks can only be the two halves of the split.
				return rocks(game).size() == 2;
			}
		});
		assertEquals(1, ((Asteroid) rocks(game).elementAt(0)).getSize());
		// A big rock scores 10, the same value the split test below adds up.
		assertEquals(10, game.getScore());

		inLoop(new Runnable() {
			public void run() {
				Asteroid piece = (Asteroid) rocks(game).elementAt(0);
				Sprite ship = game.getShipSprite();
				// The piece is put over the ship and stopped, so it stays in contact.
				piece.alignLeft(ship.position[0] - 10);
				piece.setVelocity(0L, 0L);
			}
		});
		Emulator.waitUntil("the shield drains", 4000, new Emulator.Condition() {
			public boolean holds() {
				// Waiting for shakeTimer to reach 0 as well makes sure this contact's drain is
				// finished before the shield is checked: 100 falls to 75.
				return shield(game) < 100 && ((Integer) field(game, "shakeTimer")).intValue() == 0;
			}
		});
		assertEquals(75, shield(game));

		inLoop(new Runnable() {
			public void run() {
				// Type 13 is the shield drop. It is appended to shotList, so lastElement is the
				// new drop, which is then set onto the ship and stopped.
				invoke(game, "spawnPickup", (short) 13);
				Sprite drop = (Sprite) shots(game).lastElement();
				long[] ship = game.getShipMotion().getPosition();
				((Motion) drop.userData).setPosition(ship[0], ship[1]);
				((Motion) drop.userData).setVelocity(0L, 0L);
			}
		});
		Emulator.waitUntil("the shield drop restores the shield", 2000, new Emulator.Condition() {
			public boolean holds() {
				return shield(game) == 100;
			}
		});
	}

	/** Job 2: enemy ships fly and shoot; a bomb drop destroys them, a bonus drop scores 1000. */
	@Test
	public void enemiesShootBombDestroysThemBonusScores() {
		final MeteorGame game = newGame();
		clearRocks(game);
		inLoop(new Runnable() {
			public void run() {
				// Type 11 puts an enemy ship into shotList (tags 10 to 12 count as enemies in the
				// level test).
				for (int i = 0; i < 4; i++) {
					invoke(game, "spawnPickup", (short) 11);
				}
			}
		});
		// The first enemy spawned; its starting position is copied so that movement can be shown
		// later.
		final Sprite enemy = (Sprite) shots(game).firstElement();
		final int[] start = {enemy.position[0], enemy.position[1]};
		Emulator.waitUntil("an enemy shoots", 10000, new Emulator.Condition() {
			public boolean holds() {
				// Tag 16 marks an enemy shot.
				return countTagged(game, 16) > 0;
			}
		});
		assertTrue("enemies move", enemy.position[0] != start[0] || enemy.position[1] != start[1]);

		dropOnShip(game, 14);
		Emulator.waitUntil("the bomb destroys the enemies", 2000, new Emulator.Condition() {
			public boolean holds() {
				// An empty shotList means the enemies, their shots and the bomb drop itself are
				// all gone.
				return shots(game).size() == 0;
			}
		});
		final int score = game.getScore();
		// At least 500 per enemy for the four enemies.
		assertTrue(score >= 4 * 500);
		dropOnShip(game, 15);
		Emulator.waitUntil("the bonus scores", 2000, new Emulator.Condition() {
			public boolean holds() {
				// Exactly 1000 more: with no rocks and no enemies left, nothing else can score.
				return game.getScore() == score + 1000;
			}
		});
	}

	/** Job 3: clearing the rocks starts the next level; the third level is an enemy wave without rocks. */
	@Test
	public void clearingRocksStartsNextLevelAndEveryThirdIsAnEnemyWave() {
		final MeteorGame game = newGame();
		// Each pass breaks every rock and waits for the level number to step up, first to 2 and
		// then to 3.
		for (int level = 2; level <= 3; level++) {
			breakAllRocks(game);
			final int next = level;
			Emulator.waitUntil("level " + level + " starts", 6000, new Emulator.Condition() {
				public boolean holds() {
					return ((Integer) field(game, "level")).intValue() == next;
				}
			});
		}
		// Level 3 is the enemy wave, so no rocks are spawned.
		assertEquals(0, rocks(game).size());
		int enemies = 0;
		for (int i = 0; i < shots(game).size(); i++) {
			// The tag in timers[2] tells the sprite kind; 10 to 12 are enemy types.
			int tag = ((Sprite) shots(game).elementAt(i)).timers[2];
			if (tag >= 10 && tag <= 12) {
				enemies++;
			}
		}
		assertTrue(enemies >= 3);
	}

	/** Job 4: when the shield is gone the ship explodes, the score goes to the high scores and the menu returns. */
	@Test
	public void gameOverWhenShieldIsGoneRecordsScoreAndReturnsToMenu() {
		final MeteorGame game = newGame();
		inLoop(new Runnable() {
			public void run() {
				// One rock hit gives the game a score above zero. A shield of 3 is less than one
				// contact's 25, so onShipHit ends the ship.
				game.onAsteroidHit((Asteroid) rocks(game).elementAt(0));
				setField(game, "shieldLevel", new Integer(3));
				game.onShipHit();
			}
		});
		Emulator.waitUntil("the ship explodes", 2000, new Emulator.Condition() {
			public boolean holds() {
				// State 2 is the explosion.
				return game.state == 2;
			}
		});
		final int score = game.getScore();
		Emulator.waitUntil("the menu returns after the messages", 15000, new Emulator.Condition() {
			public boolean holds() {
				// Mode 114 is the high-score name entry, which comes before the menu when the
				// score qualifies.
				return inMenu() || mode() == 114;
			}
		});
		// Slot 1 is Meteor's slot, the one newGame selects.
		assertTrue(((int[]) field(menu, "slotScores"))[1] >= score);
		assertFalse("the saved game is gone", hasSave(game));
		// paused while the ship explodes, then left: no save either
		final MeteorGame lost = newGame();
		inLoop(new Runnable() {
			public void run() {
				setField(lost, "shieldLevel", new Integer(3));
				lost.onShipHit();
			}
		});
		Emulator.waitUntil("the ship explodes", 2000, new Emulator.Condition() {
			public boolean holds() {
				return lost.state == 2;
			}
		});
		quit(lost);
		assertFalse("no save after the pause", hasSave(lost));
	}

	/** Job 5: '0' pauses (and saves), resume plays on; continue loads the save; quit asks first. */
	@Test
	public void pauseResumeContinueAndQuitWithConfirmation() {
		MeteorGame game = newGame();
		inLoop(new Runnable() {
			public void run() {
				// A known score that the save has to carry through to the continued game.
				invoke(menu.currentScreen, "addScore", 1230);
			}
		});
		// Pausing leaves currentScreen null, and the ship must not move over the next five frames.
		Emulator.press('0');
		assertEquals(null, menu.currentScreen);
		final int[] x = {game.getShipSprite().position[0]};
		Emulator.frames(5);
		assertEquals("paused", x[0], game.getShipSprite().position[0]);
		// Option 1 resumes the paused game, which must be the same instance.
		choose(1);
		Emulator.waitUntil("the game resumes", 2000, new Emulator.Condition() {
			public boolean holds() {
				return mode() == 107;
			}
		});
		assertTrue(menu.currentScreen == game);

		// The wave speed is read before quitting, to compare it with the continued game.
		Object speed = field(game, "waveSpeed");
		quit(game);
		// Quitting resets this game's score to 0, so 1230 later can only come from the save.
		assertEquals(0, game.getScore());
		choose(1);
		Emulator.waitUntil("the saved game continues", 3000, new Emulator.Condition() {
			public boolean holds() {
				return menu.currentScreen instanceof MeteorGame && ((MeteorGame) menu.currentScreen).getShipSprite() != null;
			}
		});
		MeteorGame resumed = (MeteorGame) menu.currentScreen;
		assertNotSame(game, resumed);
		assertEquals(1230, resumed.getScore());
		assertEquals("the rocks are as fast as when saved", speed, field(resumed, "waveSpeed"));
	}

	// ---------------------------------------------------------------- rules

	/** A hit splits big → two medium → two small each → gone, scoring 10, 50, 100; pieces leave apart. */
	@Test
	public void rockSplitsLargeMediumSmallAndScores() {
		final MeteorGame game = newGame();
		clearRocks(game);
		inLoop(new Runnable() {
			public void run() {
				// A big rock moving one pixel per tick to the right, hit at once.
				Asteroid big = new Asteroid(game, 120, 60, 0);
				big.setVelocity(FixedPoint.one, 0L);
				game.addAsteroid(big);
				game.onAsteroidHit(big);
				assertEquals(2, rocks(game).size());
				Asteroid a = (Asteroid) rocks(game).elementAt(0);
				Asteroid b = (Asteroid) rocks(game).elementAt(1);
				assertEquals(1, a.getSize());
				// The two halves must have separate Cells.
				assertTrue(a.getCell() != b.getCell());
				game.onAsteroidHit(a);
				assertEquals(3, rocks(game).size());
				// One medium rock is left and its hit adds two small ones (size 2) at the end: 1 +
				// 2 = 3.
				assertEquals(2, ((Asteroid) rocks(game).lastElement()).getSize());
				game.onAsteroidHit((Asteroid) rocks(game).lastElement());
				// A small rock leaves no pieces: 3 - 1 = 2.
				assertEquals(2, rocks(game).size());
				assertEquals(10 + 50 + 100, game.getScore());
			}
		});
		Asteroid a = (Asteroid) rocks(game).elementAt(0);
		Asteroid b = (Asteroid) rocks(game).elementAt(1);
		int[] pa = {a.position[0], a.position[1]};
		int[] pb = {b.position[0], b.position[1]};
		Emulator.frames(3);
		assertTrue("pieces move apart", Math.abs(a.position[0] - b.position[0]) + Math.abs(a.position[1] - b.position[1])
				> Math.abs(pa[0] - pb[0]) + Math.abs(pa[1] - pb[1]));

		// a missile stops at the first rock it hits: not the rock under it, nor that rock's pieces
		clearRocks(game);
		final int score = game.getScore();
		inLoop(new Runnable() {
			public void run() {
				// The missile is found by walking the sprite chain from firstSprite through
				// prevSprite until tag 4.
				invoke(game, "fireMissile");
				Sprite missile = game.firstSprite();
				while (missile.timers[2] != 4) {
					missile = missile.prevSprite;
				}
				Sprite ship = game.getShipSprite();
				// Half a screen width from the ship, wrapped by the modulo, so the two rocks
				// placed there stay away from the ship.
				int x = (ship.position[0] + GameCanvas.width / 2) % GameCanvas.width;
				((Motion) missile.userData).setScreenPosition(x, ship.position[1]);
				((Motion) missile.userData).setVelocity(0L, 0L);
				game.addAsteroid(new Asteroid(game, x, ship.position[1], 0));
				game.addAsteroid(new Asteroid(game, x, ship.position[1], 0));
			}
		});
		Emulator.waitUntil("the missile hits", 2000, new Emulator.Condition() {
			public boolean holds() {
				return game.getScore() != score;
			}
		});
		Emulator.frames(2);
		// Only one 10-point split: two halves plus the untouched second rock make 3.
		assertEquals(score + 10, game.getScore());
		assertEquals(3, rocks(game).size());
	}

	/** A ship flying into a rock touches it at the right time and bounces back; a resting overlap is a hit too. */
	@Test
	public void circleCollisionFindsTheContactAndBounces() {
		Cell rock = new Cell(px(100), px(100), px(20));
		Motion ship = new Motion();
		ship.setPosition(px(50), px(100));
		ship.setVelocity(px(10), 0L);
		// gap 50 - (20 + 10) = 20 px at 10 px per tick: contact after 2 ticks, not within one
		assertEquals(-1L, rock.timeToHit(px(50), px(100), px(10), ship, FixedPoint.one));
		// Within 3 ticks the contact time comes out as about 2 ticks in fixed point, within 1/100
		// px.
		long t = rock.timeToHit(px(50), px(100), px(10), ship, px(3));
		assertTrue(Math.abs(t - px(2)) < px(1) / 100);

		// At x 70 the centres are 30 px apart, which is 20 + 10, so they touch; the bounce must
		// turn the x velocity to below -9 px.
		ship.setPosition(px(70), px(100));
		rock.bounce(ship);
		assertTrue(ship.getVelocity()[0] < -px(9));
		// Once moving away, no contact is reported.
		assertEquals(-1L, rock.timeToHit(px(70), px(100), px(10), ship, FixedPoint.one));

		// A ship at rest at (80, 110) is about 22.4 px from the centre, under 30, so the overlap
		// gives time 0.
		assertEquals(0L, rock.timeToHit(px(80), px(110), px(10), new Motion(), FixedPoint.one));
	}

	/** The save record holds score, level, shield cap and shield, in that order. */
	@Test
	public void saveRecordRoundTrip() throws Exception {
		final MeteorGame game = newGame();
		inLoop(new Runnable() {
			public void run() {
				invoke(game, "addScore", 4321);
				setField(game, "shieldLevel", new Integer(42));
				setField(game, "shieldCap", new Integer(130));
				invoke(game, "saveState");
			}
		});
		java.io.DataInputStream in = game.app.openSaveStream();
		assertEquals(4321, in.readInt());
		// A new game is at level 1.
		assertEquals(1, in.readInt());
		assertEquals(130, in.readInt());
		assertEquals(42, in.readInt());
		in.close();
	}

	// ---------------------------------------------------------------- helpers

	private static long px(int n) {
		// Converts whole pixels to the FixedPoint long that Motion and Cell use.
		return FixedPoint.fromInt(n);
	}

	/** The menu's options are up and no game is running or paused. */
	private static boolean inMenu() {
		// pendingScreen must be null too, so a paused game does not count as being in the menu.
		return mode() == 111 && !(menu.currentScreen instanceof MeteorGame) && field(menu, "pendingScreen") == null;
	}

	private static int mode() {
		return ((Integer) field(menu, "mode")).intValue();
	}

	/** Starts a new Meteor game from wherever the menu is, the way a player does. */
	private static MeteorGame newGame() {
		if (menu.currentScreen instanceof MeteorGame) {
			quit((MeteorGame) menu.currentScreen);
		}
		// Presses FIRE until the main menu (103 or 110) or the options (111) show, at most 40
		// times; in mode 114 it presses key 42 (KEY_STAR) instead.
		for (int i = 0; i < 40 && mode() != 103 && mode() != 110 && mode() != 111; i++) {
			Emulator.press(mode() == 114 ? 42 : Emulator.FIRE);
			Emulator.frames(10);
		}
		// From another slot's options, option 4 goes back to the carousel.
		if (mode() == 111 && menu.selectedSlot != 1) {
			choose(4);
		}
		// LEFT moves the carousel by one slot, 0 to 1 as the menu test shows.
		while (menu.selectedSlot != 1) {
			Emulator.press(Emulator.LEFT);
			Emulator.frames(10);
		}
		while (mode() != 111) {
			Emulator.press(Emulator.FIRE);
			Emulator.frames(10);
		}
		choose(0);
		Emulator.waitUntil("a new game starts", 5000, new Emulator.Condition() {
			public boolean holds() {
				// While the game waits in state 23010806, key 35 (KEY_POUND) answers it; the game
				// is ready once it reaches state 1 with a ship.
				if (menu.currentScreen instanceof MeteorGame && ((MeteorGame) menu.currentScreen).state == 23010806) {
					Emulator.press(35);
				}
				return menu.currentScreen instanceof MeteorGame && ((MeteorGame) menu.currentScreen).state == 1
						&& ((MeteorGame) menu.currentScreen).getShipSprite() != null;
			}
		});
		return (MeteorGame) menu.currentScreen;
	}

	/** Pause, "exit game", confirm with '#': back in the menu's options. */
	private static void quit(final MeteorGame game) {
		// '0' pauses, and option 5 asks the quit question (state 23010805), which key 35 confirms.
		Emulator.press('0');
		choose(5);
		Emulator.waitUntil("the quit question", 2000, new Emulator.Condition() {
			public boolean holds() {
				return game.state == 23010805;
			}
		});
		Emulator.press(35);
		Emulator.waitUntil("the menu returns", 3000, new Emulator.Condition() {
			public boolean holds() {
				return inMenu();
			}
		});
	}

	/** Selects the option with the id in the options menu on screen. */
	private static void choose(int id) {
		Emulator.waitUntil("the options menu", 3000, new Emulator.Condition() {
			public boolean holds() {
				return field(menu, "optionsLayer") instanceof OptionsMenu && mode() == 111;
			}
		});
		OptionsMenu options = (OptionsMenu) field(menu, "optionsLayer");
		// At most 12 DOWN presses; the assertion fails if the id never comes up.
		for (int i = 0; i < 12 && options.getSelectedId() != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, options.getSelectedId());
		Emulator.press(Emulator.FIRE);
	}

	private static Vector rocks(MeteorGame game) {
		return (Vector) field(game, "asteroidList");
	}

	private static Vector shots(MeteorGame game) {
		return (Vector) field(game, "shotList");
	}

	private static int shield(MeteorGame game) {
		return ((Integer) field(game, "shieldLevel")).intValue();
	}

	private static boolean hasSave(MeteorGame game) {
		try {
			// Reading any int counts as a save; any failure means there is none.
			game.app.openSaveStream().readInt();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Takes the rocks off the field, so that nothing else hits the ship. */
	private static void clearRocks(final MeteorGame game) {
		inLoop(new Runnable() {
			public void run() {
				// The loop ends only because remove takes the rock out of asteroidList.
				while (rocks(game).size() > 0) {
					((Sprite) rocks(game).elementAt(0)).remove();
				}
			}
		});
	}

	/** Hits every rock until none is left (enemies that came meanwhile are taken away first). */
	private static void breakAllRocks(final MeteorGame game) {
		inLoop(new Runnable() {
			public void run() {
				// Shots are also taken out of shotList by hand after remove.
				while (shots(game).size() > 0) {
					Sprite shot = (Sprite) shots(game).elementAt(0);
					shot.remove();
					shots(game).removeElement(shot);
				}
				// Hitting the first rock adds its pieces to the list, and they are hit in turn
				// until none remain.
				while (rocks(game).size() > 0) {
					game.onAsteroidHit((Asteroid) rocks(game).elementAt(0));
				}
			}
		});
	}

	/** Puts a drop of the type (13 shield, 14 bomb, 15 bonus) onto the ship. */
	private static void dropOnShip(final MeteorGame game, final int type) {
		inLoop(new Runnable() {
			public void run() {
				invoke(game, "spawnPickup", (short) type);
				Sprite drop = (Sprite) shots(game).lastElement();
				long[] ship = game.getShipMotion().getPosition();
				((Motion) drop.userData).setPosition(ship[0], ship[1]);
				((Motion) drop.userData).setVelocity(0L, 0L);
			}
		});
	}

	private static int countTagged(MeteorGame game, int tag) {
		int count = 0;
		for (Sprite s = game.firstSprite(); s != null; s = s.prevSprite) {
			// Only sprites with flag 0x40 set are counted.
			if (s.timers[2] == tag && s.hasFlag(0x40)) {
				count++;
			}
		}
		return count;
	}

	/** Runs the code between two ticks of the game loop. */
	private static void inLoop(Runnable code) {
		// The same lock GameCanvas holds, so the code runs between ticks.
		synchronized (field(GameCanvas.instance, "lock")) {
			code.run();
		}
	}

	private static Field find(Object o, String name) throws NoSuchFieldException {
		// Searches superclasses too, since fields such as score can be declared higher up.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object field(Object o, String name) {
		try {
			return find(o, name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Object o, String name, Object value) {
		try {
			find(o, name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object invoke(Object o, String name, Object... args) {
		try {
			// Only the class's own declared methods are searched, and the first with that name and
			// argument count wins; primitive arguments go in boxed.
			for (Method m : o.getClass().getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new RuntimeException(name);
	}
}
