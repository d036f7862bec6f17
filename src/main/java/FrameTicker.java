/**
 * A frame callback that calls its canvas's tick() once every given number of frames.
 */
public class FrameTicker implements TickerSound {
	private GameCanvas owner;
	private int interval = 1;
	private int frames = 0;

	public FrameTicker(GameCanvas owner) {
		this.owner = owner;
	}

	/** Number of frames between two ticks of the canvas (1 = every frame). */
	public void setInterval(int frames) {
		this.interval = frames;
	}

	public void tick() {
		if (++frames >= interval) {
			frames = 0;
			owner.tick();
		}
	}
}
