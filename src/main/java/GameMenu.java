import javax.microedition.midlet.MIDlet;

/**
 * The menu canvas of the four games. Slot 0 is Invasion, 1 Meteorz, 2 MegaMaze, 3 Bounce (the order of the
 * buttons in buttons.png and of GradientBackground's palettes). The prefix names both the slot's saved-game
 * record store and the keys of its instruction pages (PREFIX0, PREFIX1, ...).
 */
public class GameMenu extends GameMenuCanvas {
	private static final String[] prefixes = {"INVASION", "METEORZ", "MEGAMAZE", "BOUNCE"};

	public GameMenu(MIDlet midlet) {
		super(midlet, 0, 0);
	}

	public AbstractWidget createStartScreen() {
		switch (selectedSlot) {
			case 0:
				return new InvasionScreen(this);
			case 1:
				return new MeteorGame(this);
			case 2:
				return new MegaMazeGame(this);
			default:
				return new GameConfig(this);
		}
	}

	public String getPrefix() {
		return prefixes[selectedSlot];
	}

	/** All four games play in the layout configureGrid sets. */
	public void initLayout() {
	}

	public Drawable createCustomItem(int x, int y, int w, int h) {
		return new GradientBackground(x, y, w, h);
	}
}
