import javax.microedition.lcdui.Canvas;

public interface SoundDriver {
    int write(byte[] in, int i);

    void setNote(int note, int duration);

    void setChannel(int ch);

    void stop();

    void attach(Canvas canvas);

    void setVolume(int v);
}
