/**
 * A callback the frame loop makes once per frame (GameMenuCanvas.createTicker returns one).
 */
public interface TickerSound {
	/** Called once per frame. */
	void tick();
}
