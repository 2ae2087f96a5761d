package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：播放 /mid/ 下的 MIDI 文件。关闭音乐、文件缺失或没有声音设备时保持安静。
 */
public final class MusicPlayer {

	// 内置曲目，play(int) 的编号
	private static final String[] TRACKS = { "/mid/title.mid" };

	private static boolean enabled;
	private static String source;
	private static int loops = -1;
	private static Player player;

	public static void setEnabled(boolean on) {
		// Turning off stops the player but keeps it and the source, so turning on and calling
		// start continues.
		if (!on) {
			stop();
		}
		enabled = on;
	}

	public static void play(int track) {
		setSource(TRACKS[track]);
		start();
	}

	/**
	 * Starts or continues the current source, with the loop count set before.
	 */
	public static void start() {
		if (!enabled || source == null) {
			return;
		}
		try {
			if (player == null) {
				InputStream in = MusicPlayer.class.getResourceAsStream(source);
				// A missing file stays silent. The player stays null, so the next start tries
				// again.
				if (in == null) {
					return;
				}
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				// The loop count is applied only when a player is created, so setLoopCount takes
				// effect from the next source.
				player.setLoopCount(loops);
			}
			player.start();
		} catch (Throwable e) {
			// Any failure closes the half-made player so the next start builds a new one from the
			// same path.
			setSource(source);
		}
	}

	public static void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Releases the current player; the new path (null for none) is opened by start.
	 */
	public static void setSource(String path) {
		if (player != null) {
			player.close();
			player = null;
		}
		source = path;
	}

	public static String getSource() {
		return source;
	}

	/**
	 * -1 loops for ever; 0, which MMAPI refuses, is ignored.
	 */
	public static void setLoopCount(int n) {
		if (n != 0) {
			loops = n;
		}
	}
}
