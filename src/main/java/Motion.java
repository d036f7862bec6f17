/**
 * A fixed-point (FixedPoint, 1.0 = 1L << 24) 2-D point and vector: the position and per-tick velocity of a moving
 * body, or the start and delta (end = start + delta) of a line segment.
 */
public class Motion {

	/** One tick, the time unit of the velocity: FixedPoint 1.0. */
	public static final long STEP = FixedPoint.one;

	private long[] position = new long[2];

	private long[] velocity = new long[2];

	/**
	 * Reused by every getPixelPosition call, so a caller that keeps it must copy it.
	 */
	private int[] pixels = new int[2];

	public Motion() {
	}

	/** At the origin with the pixel velocity (vx, vy) (Player's new Motion(0, 0)). */
	public Motion(final int vx, final int vy) {
		setDirection(vx, vy);
	}

	/** From the pixel point (x1, y1) towards the pixel point (x2, y2). */
	public Motion(final int x1, final int y1, final int x2, final int y2) {
		this(FixedPoint.fromInt(x1), FixedPoint.fromInt(y1), FixedPoint.fromInt(x2), FixedPoint.fromInt(y2));
	}

	/** From the fixed-point point (x1, y1) towards the fixed-point point (x2, y2). */
	public Motion(final long x1, final long y1, final long x2, final long y2) {
		setPosition(x1, y1);
		setVelocity(x2 - x1, y2 - y1);
	}

	/** Degrees to radians (both fixed), the angle unit of FixedPoint.sin. */
	public static long toRadians(final long degrees) {
		// Example: 90 degrees gives pi / 2.
		return FixedPoint.multiply(degrees, FixedPoint.divide(FixedPoint.pi, FixedPoint.fromInt(180L)));
	}

	public void setPosition(final long x, final long y) {
		position[0] = x;
		position[1] = y;
	}

	/** The live position array {x, y}. */
	public long[] getPosition() {
		return position;
	}

	public void setVelocity(final long vx, final long vy) {
		velocity[0] = vx;
		velocity[1] = vy;
	}

	/** The live velocity array {vx, vy}. */
	public long[] getVelocity() {
		return velocity;
	}

	/** Length of the velocity. */
	public long getSpeed() {
		return FixedPoint.sqrt(FixedPoint.multiply(velocity[0], velocity[0]) + FixedPoint.multiply(velocity[1], velocity[1]));
	}

	/** Scales the velocity to the length speed, keeping its direction (a zero velocity stays zero). */
	public void setSpeed(final long speed) {
		long length = getSpeed();
		// A zero velocity has no direction, so it stays zero.
		if (length == 0L) {
			return;
		}
		// Divided by the length first to keep the product small, e.g. (3, 4) at speed 10 becomes
		// (6, 8).
		velocity[0] = FixedPoint.multiply(FixedPoint.divide(velocity[0], length), speed);
		velocity[1] = FixedPoint.multiply(FixedPoint.divide(velocity[1], length), speed);
	}

	/** Velocity = the pixel vector (dx, dy), not normalised. */
	public void setDirection(final int dx, final int dy) {
		setVelocity(FixedPoint.fromInt(dx), FixedPoint.fromInt(dy));
	}

	/** Velocity of length speed in a random direction. */
	public void randomizeDirection(final long speed) {
		// Whole degrees only, so there are 360 possible directions.
		long angle = toRadians(FixedPoint.fromInt(GameCanvas.random(360)));
		// cos gives x and sin gives y, so 0 degrees points right.
		setVelocity(FixedPoint.multiply(FixedPoint.cos(angle), speed), FixedPoint.multiply(FixedPoint.sin(angle), speed));
	}

	public void flip(final boolean negX, final boolean negY) {
		if (negX) {
			velocity[0] = -velocity[0];
		}
		if (negY) {
			velocity[1] = -velocity[1];
		}
	}

	/** Rotates position and velocity about the origin by the angle in degrees (fixed, clockwise on screen). */
	public void rotate(final long degrees) {
		long angle = toRadians(degrees);
		rotate(FixedPoint.sin(angle), FixedPoint.cos(angle));
	}

	/** Rotates position and velocity about the origin by the angle of the given sine and cosine. */
	public void rotate(final long sin, final long cos) {
		// x is kept because position[0] is overwritten before the new y needs the old value.
		long x = position[0];
		// With y downward on screen a positive angle turns clockwise: 90 degrees takes (1, 0) to
		// (0, 1).
		position[0] = FixedPoint.multiply(x, cos) - FixedPoint.multiply(position[1], sin);
		position[1] = FixedPoint.multiply(x, sin) + FixedPoint.multiply(position[1], cos);
		x = velocity[0];
		velocity[0] = FixedPoint.multiply(x, cos) - FixedPoint.multiply(velocity[1], sin);
		velocity[1] = FixedPoint.multiply(x, sin) + FixedPoint.multiply(velocity[1], cos);
	}

	public void setScreenPosition(final int x, final int y) {
		setPosition(FixedPoint.fromInt(x), FixedPoint.fromInt(y));
	}

	/** The position rounded to pixels {x, y}. */
	public int[] getPixelPosition() {
		pixels[0] = (int) FixedPoint.toInt(position[0]);
		pixels[1] = (int) FixedPoint.toInt(position[1]);
		return pixels;
	}

	/** A new array {x + vx, y + vy}: the position after one tick, or the segment's end. */
	public long[] nextPosition() {
		// A fresh array each call, unlike getPosition.
		return new long[] {position[0] + velocity[0], position[1] + velocity[1]};
	}

	/** The "not set" value of WireShape's scale fields. */
	public static final long NO_VALUE = Long.MIN_VALUE;

	/** The segment's end (position + velocity) rounded to pixels, a new array {x, y}. */
	public int[] getEndInt() {
		return new int[] {(int) FixedPoint.toInt(position[0] + velocity[0]), (int) FixedPoint.toInt(position[1] + velocity[1])};
	}

	/** Copies the other's position and velocity. */
	public void copyFrom(final Motion other) {
		setPosition(other.position[0], other.position[1]);
		setVelocity(other.velocity[0], other.velocity[1]);
	}

	/** Scales position and velocity by factor (fixed): the segment scaled about the origin. */
	public void applyScale(final long factor) {
		setPosition(FixedPoint.multiply(position[0], factor), FixedPoint.multiply(position[1], factor));
		setVelocity(FixedPoint.multiply(velocity[0], factor), FixedPoint.multiply(velocity[1], factor));
	}

	/** The segment's box {minX, minY, width, height} (fixed). */
	public long[] getBoundsLong() {
		// Example: position (5, 5) and velocity (-3, 2) give the box {2, 5, 3, 2}.
		return new long[] {Math.min(position[0], position[0] + velocity[0]), Math.min(position[1], position[1] + velocity[1]), Math.abs(velocity[0]), Math.abs(velocity[1])};
	}
}
