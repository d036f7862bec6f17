/**
 * A walker of the MegaMaze board (the player, the enemies and the pickups): it runs straight along the corridors at a
 * fixed-point speed, and at each junction it reaches it asks the game where to go next.
 */
public final class MazeWalker extends Sprite {

	/** Direction of travel: 2 left, 4 up, 8 right, 16 down (the bits of Junction.flags). */
	public int direction;

	/** Distance run per update, in FixedPoint pixels. */
	public long speed;

	/** Speed kept while the walker runs home as eyes. */
	public long savedSpeed;

	/** Percent chance of steering toward the player at a junction. */
	public int chaseChance;

	/** The last junction reached; null until the walker reaches one. */
	public Junction currentJunction;

	private MegaMazeGame game;

	// position in FixedPoint; the sprite position is its whole part
	private long fx;

	private long fy;

	public MazeWalker(Junction start, Animation animation, MegaMazeGame game) {
		this(start.x, start.y, animation, game);
		// Set after this(...) because setPosition clears it.
		currentJunction = start;
	}

	public MazeWalker(int x, int y, Animation animation, MegaMazeGame game) {
		super(x, y, animation);
		this.game = game;
		setPosition(x, y);
	}

	/** Puts the walker at a pixel position, off the junction track. */
	public final void setPosition(int x, int y) {
		position[0] = x;
		position[1] = y;
		fx = FixedPoint.fromInt(x);
		fy = FixedPoint.fromInt(y);
		currentJunction = null;
	}

	public final void restoreSpeed() {
		speed = savedSpeed;
	}

	/** Sets the speed and the direction; the next update() moves. */
	public final void move(long speed, int direction) {
		this.speed = speed;
		this.direction = direction;
	}

	/** At a junction: whether it opens toward dir; between junctions: only straight on or back. */
	public final boolean canMove(int dir) {
		Junction junction = junctionHere();
		if (junction != null) {
			return (junction.flags & dir) != 0;
		}
		return dir == direction || dir == reverse(direction);
	}

	/** Runs speed pixels along the corridors; at each junction reached the game picks the way on. */
	public final void update() {
		// If position was changed from outside since the last update, the move restarts from it
		// and the fraction is dropped.
		if ((int) (fx / FixedPoint.one) != position[0] || (int) (fy / FixedPoint.one) != position[1]) {
			fx = FixedPoint.fromInt(position[0]);
			fy = FixedPoint.fromInt(position[1]);
		}
		// speed is read once, so a speed change made at a junction takes effect on the next
		// update.
		long distance = speed;
		// One update can pass several junctions when speed exceeds their spacing; the game hears
		// of each one.
		while (distance > 0L) {
			int dx = direction == 2 ? -1 : direction == 8 ? 1 : 0;
			int dy = direction == 4 ? -1 : direction == 16 ? 1 : 0;
			Junction here = junctionHere();
			// No direction, or a junction here that is closed in the direction of travel, ends the
			// move. The rest of the distance is lost.
			if (dx == 0 && dy == 0 || here != null && !isOpen(here)) {
				break;
			}
			Junction next = junctionAhead(dx, dy);
			long gap = Long.MAX_VALUE;
			if (next != null) {
				// Only the distance along the axis of travel counts.
				gap = Math.abs(dx != 0 ? FixedPoint.fromInt(next.x) - fx : FixedPoint.fromInt(next.y) - fy);
			}
			if (gap > distance) {
				fx += dx * distance;
				fy += dy * distance;
				break;
			}
			distance -= gap;
			fx = FixedPoint.fromInt(next.x);
			fy = FixedPoint.fromInt(next.y);
			position[0] = next.x;
			position[1] = next.y;
			// The game may change the direction here; the loop goes on in the new one with the
			// distance left.
			game.onJunction(this, next);
			currentJunction = next;
		}
		// Integer division rounds toward zero.
		position[0] = (int) (fx / FixedPoint.one);
		position[1] = (int) (fy / FixedPoint.one);
	}

	// the returning eyes (type 28) go down into the hole below a gate junction
	private boolean isOpen(Junction junction) {
		return (junction.flags & direction) != 0 || direction == 16 && (junction.flags & 0x40) != 0 && timers[2] == 28;
	}

	private static int reverse(int dir) {
		switch (dir) {
			case 2 :
				return 8;
			case 8 :
				return 2;
			case 4 :
				return 16;
			case 16 :
				return 4;
		}
		return 0;
	}

	/** The junction the walker stands exactly on, or null. */
	private Junction junctionHere() {
		Junction[][] cells = game.mazeCells;
		int[] cell = game.cellAt((int) (fx / FixedPoint.one), (int) (fy / FixedPoint.one));
		int col = cell[0];
		int row = cell[1];
		if (col < 0 || row < 0 || col >= cells.length || row >= cells[col].length) {
			return null;
		}
		Junction junction = cells[col][row];
		if (junction != null && FixedPoint.fromInt(junction.x) == fx && FixedPoint.fromInt(junction.y) == fy) {
			return junction;
		}
		return null;
	}

	/** The nearest junction strictly ahead on the walker's row or column, or null. */
	private Junction junctionAhead(int dx, int dy) {
		Junction[][] cells = game.mazeCells;
		int[] cell = game.cellAt((int) (fx / FixedPoint.one), (int) (fy / FixedPoint.one));
		int col = cell[0];
		int row = cell[1];
		while (col >= 0 && row >= 0 && col < cells.length && row < cells[col].length) {
			Junction junction = cells[col][row];
			// Only junctions strictly ahead count, so the one the walker stands on is passed over
			// and it can leave it.
			if (junction != null && (dx * (FixedPoint.fromInt(junction.x) - fx) > 0L
					|| dy * (FixedPoint.fromInt(junction.y) - fy) > 0L)) {
				return junction;
			}
			col += dx;
			row += dy;
		}
		return null;
	}
}
