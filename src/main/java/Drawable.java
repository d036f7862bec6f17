/*
 * Contract for things that paint themselves at a given point and report their bounds.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
    boolean paint(Graphics gfx, int x, int y);

    int[] getBounds();
}
