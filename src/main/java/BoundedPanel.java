/*
 * Wraps an ArcadeScreen as a Drawable. Painting delegates to the screen's background painter, and
 * the bounds cover the game width by the HUD height from the origin.
 */
import javax.microedition.lcdui.Graphics;

public final class BoundedPanel implements Drawable {
    private int[] bounds;
    private final ArcadeScreen panel;

    public BoundedPanel(ArcadeScreen arcadeScreen) {
        this.panel = arcadeScreen;
        this.bounds = new int[]{0, 0, GameMenuCanvas.gameWidth, ArcadeScreen.hudSize};
    }

    public final boolean paint(Graphics graphics, int n, int n2) {
        this.panel.paintBackground(graphics, n, n2);
        return true;
    }

    public final int[] getBounds() {
        return this.bounds;
    }
}
