/**
 * Base of the per-axis behaviours a sprite updates each tick (Scroller): the sprite and axis (15 = x,
 * 16 = y) it moves, the range bounds, a mode, properties by key and events to the sprite's listener.
 */
public abstract class Attributes {
	protected Sprite target;
	protected int axis;
	protected int counter;
	protected int lowerBound;
	protected int upperBound;
	protected int mode;

	public Attributes(Sprite target, int axis) {
		this.target = target;
		this.axis = axis;
	}

	/**
	 * Rebinds to another sprite and axis and restarts counter at 0; the bounds and mode set before
	 * are kept.
	 */
	public void attach(Sprite target, int axis) {
		this.target = target;
		this.axis = axis;
		this.counter = 0;
	}

	/** Moves the sprite for this tick. */
	public abstract void update();

	/** Keys: 0 upper bound, 1 lower bound (pixels), 4 mode, 5 axis. */
	public int getProperty(int key) {
		switch (key) {
			case 0:
				return this.upperBound;
			case 1:
				return this.lowerBound;
			case 4:
				return this.mode;
			case 5:
				return this.axis;
			default:
				return 0;
		}
	}

	/**
	 * Unknown keys are ignored; the result is always true.
	 */
	public boolean setProperty(int key, int value) {
		switch (key) {
			case 0:
				this.upperBound = value;
				break;
			case 1:
				this.lowerBound = value;
				break;
			case 4:
				this.mode = value;
				break;
			case 5:
				this.axis = value;
				break;
			default:
				break;
		}
		return true;
	}

	/** True while attached to a sprite. */
	public boolean isValid() {
		return this.target != null;
	}

	/** Detaches from the sprite. */
	public void invalidate() {
		this.target = null;
	}

	/** Passes the event to the sprite's listener; false when the listener stops it. */
	protected boolean fireEvent(int event) {
		// Only call while attached, since target must not be null. With no listener every event
		// goes on.
		if (this.target.listener != null) {
			return this.target.listener.onMotionEvent(this.target, this.axis, event);
		}
		return true;
	}
}
