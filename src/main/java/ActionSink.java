/**
 * The callbacks a sprite makes to its listener.
 */
public interface ActionSink {
	/** The sprite was deactivated: disposed, its lifetime or animation ended, it left its limits or was vetoed. */
	void onDeactivated(Sprite sprite);

	/** Each tick after the sprite moved; false deactivates it. */
	boolean canMove(Sprite sprite);

	/** Each tick after all sprites of the group moved (collisions); false deactivates it. */
	boolean canAct(Sprite sprite);

	/** An event of a motion controller on axis 15 (x) or 16 (y); false stops the controller for this tick. */
	boolean onMotionEvent(Sprite sprite, int axis, int event);

	/** The delay given to Sprite.setTimer ran out; code is the action's code. */
	void onTimer(Sprite sprite, int code);
}
