/*
 * Declares what each screen built on SpriteGroup must provide. That covers showing, a per-frame
 * update that may throw IOException, hiding, pause handling, refresh, theme start, score, and a
 * completion check.
 */
import java.io.IOException;

public abstract class AbstractWidget extends SpriteGroup {
    private static int screenHeight = 240;

    public AbstractWidget() {
    }

    /**
     * Sizes the group n by n2 at origin 0,0.
     */
    public AbstractWidget(int n, int n2) {
        super(0, 0, n, n2);
    }

    public abstract void onShow();

    public abstract void onUpdate() throws IOException;

    public abstract void onHide();

    public abstract void setPaused(boolean paused);

    public abstract boolean canPause();

    public abstract int getScore();

    public abstract void onPause();

    public abstract void refresh();

    public abstract void startTheme();

    public abstract boolean isDone();
}
