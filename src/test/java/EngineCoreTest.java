/*
 * Checks the engine core outside the game. Sprites, groups, scrollers and animations are driven by
 * calling update with a rising tick number. A Recorder listener turns each callback into a string,
 * so the order of events can be compared in one assertion. Wire shapes, trails and the
 * key-handling canvas need a display, so those tests start MicroEmulator's headless device first
 * if none exists. The fixed-point checks compare the FixedPoint and GameCanvas helpers against
 * exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** The rules the engine core rests on: sprite timers, groups, Scroller, Animation, keys and fixed point. */
public class EngineCoreTest {

	/** Records the callbacks a sprite makes. */
	static class Recorder implements ActionSink {
		/**
		 * Events in arrival order; the Vector's toString gives the "[a, b]" form the assertions
		 * compare against.
		 */
		Vector events = new Vector();

		public void onDeactivated(Sprite sprite) {
			events.addElement("end");
		}

		/**
		 * Always allows, so the tests see each sprite's behaviour without anything held back.
		 */
		public boolean canMove(Sprite sprite) {
			return true;
		}

		public boolean canAct(Sprite sprite) {
			return true;
		}

		/**
		 * Logged as "axis:event", so a scroller on axis 15 shows up as "15:0" and so on.
		 */
		public boolean onMotionEvent(Sprite sprite, int axis, int event) {
			events.addElement(axis + ":" + event);
			return true;
		}

		public void onTimer(Sprite sprite, int code) {
			events.addElement("timer " + code);
		}
	}

	/**
	 * The smallest animation that can advance, wrap and finish a loop.
	 */
	private static Animation twoFrames() {
		Animation animation = new Animation(new EmptyFrame());
		animation.addFrame(new EmptyFrame());
		return animation;
	}

	@Test
	public void lifetimeAndDelayedActionReachTheListener() {
		Sprite sprite = new Sprite();
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		// Timer slot 2 holds code 5 and the lifetime is 4 ticks: the first three updates return
		// true, the fourth returns false, and the timer's code reaches the listener before the
		// end.
		sprite.setTimer(2, (byte) 5);
		sprite.setLifetime((short) 4);
		for (int tick = 1; tick <= 3; tick++) {
			assertTrue(sprite.update((byte) tick));
		}
		assertFalse(sprite.update((byte) 4));
		assertEquals("[timer 5, end]", recorder.events.toString());
		assertFalse(sprite.hasFlag(0x40));
	}

	@Test
	public void clampModeKeepsTheSpriteInsideItsLimits() {
		Sprite sprite = new Sprite();
		// With limits 0..10 on both axes, one update pulls x from 15 back to 10 and y from -5 up
		// to 0, so the clamp happens in update, not when the position is written.
		sprite.setLimits(0, 0, 10, 10);
		sprite.clampHorizontal((byte) 9);
		sprite.clampVertical((byte) 9);
		sprite.position[0] = 15;
		sprite.position[1] = -5;
		assertTrue(sprite.update((byte) 1));
		assertEquals(10, sprite.position[0]);
		assertEquals(0, sprite.position[1]);
	}

	@Test
	public void groupKeepsPriorityOrderAndDropsAFinishedChild() {
		SpriteGroup group = new SpriteGroup();
		Sprite high = new Sprite();
		Sprite low = new Sprite();
		// One loop of two frames, so it ends on the second group update and leaves the group.
		Sprite finishing = new Sprite(twoFrames());
		finishing.layer.setMaxLoops(1);
		Recorder recorder = new Recorder();
		finishing.listener = recorder;
		// Added out of order with priorities 5, 1 and 3; the chain from firstSprite through
		// prevSprite runs 5, 3, 1, then null.
		group.addSprite(high, 5);
		group.addSprite(low, 1);
		group.addSprite(finishing, 3);
		assertSame(high, group.firstSprite());
		assertSame(finishing, high.prevSprite);
		assertSame(low, finishing.prevSprite);
		assertNull(low.prevSprite);

		group.update((byte) 1);
		group.update((byte) 2);
		assertEquals("[end]", recorder.events.toString());
		// After reporting its end the finishing sprite is unlinked, and high's prevSprite skips
		// straight to low.
		assertSame(high, group.firstSprite());
		assertSame(low, high.prevSprite);
		assertNull(low.prevSprite);
	}

	@Test
	public void scrollerBouncesWrapsAndStopsWithEvents() {
		Sprite sprite = new Sprite();
		Recorder recorder = new Recorder();
		sprite.listener = recorder;
		Scroller scroller = new Scroller(sprite, 15);
		scroller.setProperty(1, 0);
		scroller.setProperty(0, 10);
		sprite.setAnchorX(scroller);
		scroller.setProperty(3, 4);
		// x steps by 4 between 0 and 10: 4, 8, then 10 at the limit, back to 6, 2, 0 at the limit,
		// then 4 again; the bounce at 10 logs 15:0 and the one at 0 logs 15:1.
		int[] expected = {4, 8, 10, 6, 2, 0, 4};
		for (int i = 0; i < expected.length; i++) {
			sprite.update((byte) (i + 1));
			assertEquals(expected[i], sprite.position[0]);
		}
		assertEquals("[15:0, 15:1]", recorder.events.toString());

		// After these two property changes, two more updates bring x from 4 to 2 and log 15:7,
		// carrying the value given to property 4.
		scroller.setProperty(10220222, 0);
		scroller.setProperty(4, 7);
		sprite.update((byte) 8);
		sprite.update((byte) 9);
		assertEquals(2, sprite.position[0]);
		assertEquals("[15:0, 15:1, 15:7]", recorder.events.toString());

		// Three more updates leave x at 10, property 3 (set to 4 above) now reads 0, and 15:9 is
		// logged.
		scroller.setProperty(4, 9);
		sprite.update((byte) 10);
		sprite.update((byte) 11);
		sprite.update((byte) 12);
		assertEquals(10, sprite.position[0]);
		assertEquals(0, scroller.getProperty(3));
		assertEquals("[15:0, 15:1, 15:7, 15:9]", recorder.events.toString());
	}

	@Test
	public void animationAdvancesLoopsAndHandsBackToItsParent() {
		Animation looping = twoFrames();
		// advance(1) moves to frame 1 and reports true; a second advance(1) leaves it on frame 1;
		// advance(2) reports true and wraps to frame 0.
		assertTrue(looping.advance(1));
		assertEquals(1, looping.getFrame());
		looping.advance(1);
		assertEquals(1, looping.getFrame());
		assertTrue(looping.advance(2));
		assertEquals(0, looping.getFrame());

		Animation once = twoFrames();
		once.setMaxLoops(1);
		once.setParent(looping);
		// Once its single loop ends, the sprite's layer becomes the parent animation and the 0x40
		// flag stays set.
		Sprite sprite = new Sprite(once);
		sprite.update((byte) 1);
		sprite.update((byte) 2);
		assertSame(looping, sprite.layer);
		assertTrue(sprite.hasFlag(0x40));

		Animation original = twoFrames();
		// Clearing a copy leaves the original's second frame in place.
		original.copy().clear();
		assertNotNull(original.getFrameAt(1));
	}

	/**
	 * x of the first segment's next position, turned from fixed point into whole pixels.
	 */
	private static int endX(WireShape shape) {
		return (int) FixedPoint.toInt(shape.getSegments()[0].nextPosition()[0]);
	}

	/** Wire shapes turn back to an angle of 0, spin between their limits, move from their scaled segments, change depth. */
	@Test
	public void wireShapeTransformsAndTrailsFollowTheirSettings() {
		startDevice();
		Graphics g = Image.createImage(60, 60).getGraphics();
		WireShape shape = new WireShape(new int[][] {{0, 0}, {10, 0}});
		assertEquals(0, shape.getBounds()[3]);
		// Turned 90 degrees, the 10-pixel segment ends at x 0 and bounds[3] grows from 0 to 10; at
		// angle 0 its end is back at x 10.
		shape.setAngle(90);
		shape.paint(g, 30, 30);
		assertEquals(0, endX(shape));
		assertEquals(10, shape.getBounds()[3]);
		shape.setAngle(0);
		shape.paint(g, 30, 30);
		assertEquals(10, endX(shape));

		WireShape spinning = new WireShape(new int[][] {{0, 0}, {10, 0}});
		// Three paints turn it 0 to 60, then 90 at the upper limit, then back to 30, where 10·cos
		// 30° ≈ 8.66 rounds to 9.
		spinning.setSpin(0, 90, 60);
		for (int i = 0; i < 3; i++) {
			spinning.paint(g, 30, 30);
		}
		assertEquals("back from 90 to 30 degrees", 9, endX(spinning));

		WireShape moving = new WireShape(new int[][] {{10, 0}, {20, 0}});
		// Scale 2 doubles the start x 10 to 20, and three paints of a one-pixel motion add 3.
		moving.setScale(FixedPoint.fromInt(2L));
		moving.startMotion(FixedPoint.one, 0L);
		for (int i = 0; i < 3; i++) {
			moving.paint(g, 30, 30);
		}
		assertEquals(20 + 3, FixedPoint.toInt(moving.getSegments()[0].getPosition()[0]));

		// Depths and segment counts are lowered after being raised and then painted; the test only
		// needs painting not to throw.
		shape.setDepth(4);
		shape.setDepth(2);
		shape.paint(g, 30, 30);
		shape.setDepth(0);
		shape.paint(g, 30, 30);
		ArcTrail trail = new ArcTrail(5);
		trail.setSegmentCount(4);
		trail.setSegmentCount(2);
		trail.paint(g, 30, 30);
	}

	/** A canvas that records the keys it is handed. */
	static class KeyCanvas extends GameCanvas {
		/**
		 * Each key handed on, as "down n" or "up n".
		 */
		Vector keys = new Vector();

		KeyCanvas() {
			super(null, 240, 320);
		}

		public void initializeGame() {
		}

		public void tick() {
		}

		public TickerSound createTicker() {
			return null;
		}

		public void pause() {
		}

		public void resume() {
		}

		public void handleKeyPressed(int keyCode) {
			keys.addElement("down " + keyCode);
		}

		public void handleKeyReleased(int keyCode) {
			keys.addElement("up " + keyCode);
		}

		public void exitGame() {
		}
	}

	/** MicroEmulator's device, without the MIDlet. */
	private static void startDevice() {
		if (DeviceFactory.getDevice() == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320"});
		}
	}

	@Test
	public void softKeysAreNormalisedAndHeldKeysAreKnown() {
		startDevice();
		GameCanvas running = GameCanvas.instance;
		// Constructing a canvas can change the static instance and soundPlayer, so both are saved
		// and put back, keeping the running game's values for other tests.
		SoundDriver player = GameCanvas.soundPlayer;
		KeyCanvas canvas = new KeyCanvas();
		GameCanvas.instance = running;
		GameCanvas.soundPlayer = player;
		// Soft keys -6 and -7 reach the handlers as 15 and 17, isKeyDown tracks each one
		// separately, and getGameAction maps 17 to itself.
		canvas.keyPressed(-6);
		assertTrue(canvas.isKeyDown(15));
		canvas.keyPressed(-7);
		canvas.keyReleased(-6);
		assertFalse(canvas.isKeyDown(15));
		assertTrue(canvas.isKeyDown(17));
		assertEquals(17, canvas.getGameAction(17));
		assertEquals("[down 15, down 17, up 15]", canvas.keys.toString());
	}

	@Test
	public void fixedPointMaths() {
		// 3·0.5 = 1.5 and 3/0.5 = 6; toInt rounds halves away from zero, 2.5 to 3 and -2.5 to -3;
		// sqrt 4 is 2 and sin(pi/2) is 1.
		long half = FixedPoint.parse("0.5");
		assertEquals(FixedPoint.one / 2, half);
		assertEquals(FixedPoint.parse("1.5"), FixedPoint.multiply(FixedPoint.fromInt(3), half));
		assertEquals(FixedPoint.fromInt(6), FixedPoint.divide(FixedPoint.fromInt(3), half));
		assertEquals(3, FixedPoint.toInt(FixedPoint.parse("2.5")));
		assertEquals(-3, FixedPoint.toInt(FixedPoint.parse("-2.5")));
		assertEquals(2, FixedPoint.toInt(FixedPoint.sqrt(FixedPoint.fromInt(4))));
		assertEquals(1, FixedPoint.toInt(FixedPoint.sin(FixedPoint.pi / 2)));

		// GameCanvas keeps its own fixed-point helpers: 3·2 = 6, 1/2 is half of FIXED_ONE, -2.5
		// rounds to -3, and 0.0005 still parses above zero.
		assertEquals(GameCanvas.toFixed(6), GameCanvas.fixedMul(GameCanvas.toFixed(3), GameCanvas.toFixed(2)));
		assertEquals(GameCanvas.FIXED_ONE / 2, GameCanvas.fixedDiv(GameCanvas.toFixed(1), GameCanvas.toFixed(2)));
		assertEquals(-3, GameCanvas.fromFixed(GameCanvas.parseValue("-2.5")));
		assertTrue(GameCanvas.parseValue("0.0005") > 0);
	}
}
