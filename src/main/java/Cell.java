/**
 * A static circle collider (fixed point, 1.0 = 1L << 24): finds when a moving circle touches it and bounces the
 * mover's velocity off it.
 */
public class Cell {

	private long x;

	private long y;

	private long radius;

	/** The object this circle belongs to (Bounce: the brick Sprite). */
	public Object userData;

	/**
	 * One array is reused by every getBounds call, so a caller that keeps the box must copy it.
	 */
	private long[] bounds = new long[4];

	/** The box {x - r, y - r, 2r, 2r} around this circle. */
	public long[] getBounds() {
		bounds[0] = x - radius;
		bounds[1] = y - radius;
		bounds[2] = radius << 1;
		bounds[3] = radius << 1;
		return bounds;
	}

	public Cell(final long x, final long y, final long radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	public void setPosition(final long x, final long y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Earliest time t in [0, dt] (fixed, in ticks) at which a circle of radius r at (px, py), moving by
	 * motion's velocity per tick, touches this circle; 0 if they already overlap and it is not moving away,
	 * -1 if there is no contact within dt or it is moving away.
	 */
	public long timeToHit(final long px, final long py, final long r, final Motion motion, final long dt) {
		long[] v = motion.getVelocity();
		long dx = px - x;
		long dy = py - y;
		long reach = radius + r;
		long dot = FixedPoint.multiply(dx, v[0]) + FixedPoint.multiply(dy, v[1]);
		// c <= 0 means the centres are within reach: the circles already touch or overlap.
		long c = FixedPoint.multiply(dx, dx) + FixedPoint.multiply(dy, dy) - FixedPoint.multiply(reach, reach);
		if (c <= 0L) {
			return dot < 0L || (v[0] == 0L && v[1] == 0L) ? 0L : -1L;
		}
		long a = FixedPoint.multiply(v[0], v[0]) + FixedPoint.multiply(v[1], v[1]);
		// Moving away (dot >= 0) or not moving at all never makes a new contact.
		if (dot >= 0L || a == 0L) {
			return -1L;
		}
		// Solves a t^2 + 2 dot t + c = 0, and the smaller root is the first touch. Example: dx =
		// 3, v = (-1, 0), reach 1 gives dot -3, c 8, a 1, disc 1, t = 2.
		long disc = FixedPoint.multiply(dot, dot) - FixedPoint.multiply(a, c);
		if (disc < 0L) {
			return -1L;
		}
		long t = FixedPoint.divide(-dot - FixedPoint.sqrt(disc), a);
		return t <= dt ? (t < 0L ? 0L : t) : -1L;
	}

	/** Reflects motion's velocity about the normal from this circle's centre to motion's position. */
	public void bounce(final Motion motion) {
		long[] p = motion.getPosition();
		long[] v = motion.getVelocity();
		long nx = p[0] - x;
		long ny = p[1] - y;
		long length = FixedPoint.sqrt(FixedPoint.multiply(nx, nx) + FixedPoint.multiply(ny, ny));
		// A mover exactly at the centre has no normal, so its velocity is left as it is.
		if (length == 0L) {
			return;
		}
		nx = FixedPoint.divide(nx, length);
		ny = FixedPoint.divide(ny, length);
		long dot2 = 2L * (FixedPoint.multiply(v[0], nx) + FixedPoint.multiply(v[1], ny));
		motion.setVelocity(v[0] - FixedPoint.multiply(dot2, nx), v[1] - FixedPoint.multiply(dot2, ny));
	}
}
