import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: plays loaded sound data through MMAPI, while GameCanvas.soundEnabled is on, at the set
 * volume. Where the machine has no audio device, or the data cannot be played, it carries on silently.
 */
public class MediaSoundDriver implements SoundDriver {
	private Vector sounds = new Vector();
	private Vector players = new Vector();
	private int volume = 100;

	/** Keeps the data; the id is its index. The data's header tells its format. */
	public int loadSound(byte[] data, int type) {
		sounds.addElement(data);
		players.addElement(null);
		return sounds.size() - 1;
	}

	/** Plays the sound the given number of times, 0 = until stopped. */
	public void playSound(int id, int loops) {
		if (!GameCanvas.soundEnabled || id < 0 || id >= sounds.size()) {
			return;
		}
		stopSound(id);
		try {
			byte[] data = (byte[]) sounds.elementAt(id);
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(data));
			players.setElementAt(player, id);
			player.realize();
			player.setLoopCount(loops == 0 ? -1 : loops);
			applyVolume(player);
			player.start();
		} catch (Throwable e) {
			// no audio device or unplayable data: stay silent
		}
	}

	public void stopSound(int id) {
		if (id < 0 || id >= players.size()) {
			return;
		}
		Player player = (Player) players.elementAt(id);
		players.setElementAt(null, id);
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
	}

	public void stopAll() {
		for (int i = 0; i < players.size(); i++) {
			stopSound(i);
		}
	}

	/** MMAPI plays without the canvas. */
	public void attach(Canvas canvas) {
	}

	/** 0..100, applied to the sounds playing and to those started later. */
	public void setVolume(int v) {
		volume = v;
		for (int i = 0; i < players.size(); i++) {
			Player player = (Player) players.elementAt(i);
			if (player != null) {
				applyVolume(player);
			}
		}
	}

	private void applyVolume(Player player) {
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		} catch (Throwable e) {
		}
	}

	private static String contentType(byte[] data) {
		if (data.length >= 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
			return "audio/x-wav";
		}
		if (data.length >= 5 && data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R') {
			return "audio/amr";
		}
		return "audio/midi";
	}
}
