/*
 * Timer task that wakes one thread waiting on the GameCanvas monitor each time it fires.
 */
import java.util.TimerTask;

public final class NotifyTask
extends TimerTask {
    private GameCanvas owner;

    public NotifyTask(GameCanvas gameCanvas) {
        this.owner = gameCanvas;
    }

    public final void run() {
        synchronized (this.owner) {
            this.owner.notify();
        }
    }
}
