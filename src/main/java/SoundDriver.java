/*
 * Sound backend contract: load clip bytes to get ids, then play, stop, set volume and attach to a
 * canvas.
 */
import javax.microedition.lcdui.Canvas;

public interface SoundDriver {
    int loadSound(byte[] data, int type);

    void playSound(int id, int loops);

    void stopSound(int id);

    void stopAll();

    void attach(Canvas canvas);

    void setVolume(int v);
}
