import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: creates the menu canvas of the four games and shows it (showing starts its frame loop),
 * and passes the pause and the end of the application on to the canvas and the sound player.
 */
public class MenuMIDlet extends MIDlet {
	private GameMenuCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameMenu(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.pause();
			canvas.running = false;
		}
		if (GameCanvas.soundPlayer != null) {
			GameCanvas.soundPlayer.stopAll();
		}
	}
}
