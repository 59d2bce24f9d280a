import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Number and text helpers, sound, vibration, links and the game's fixed texts.
 */
public class MathUtil {
	public static boolean silent = false;
	public static boolean volumeChanged = false;
	public static String channelId = null;
	public static int layoutWidth = 10;
	public static String helpText = "如有疑问请联系客服";

	private static Random random = new Random();
	private static Player player;
	private static int playerId = -1;

	/**
	 * Entries not set below stay null; getText turns them into "".
	 */
	private static final String[] texts = new String[22];
	static {
		texts[0] = "【游戏帮助】|方向键：行走，菜单选择|5键：确认、对话、调查|左软键：队伍菜单|右软键：游戏菜单|7键：剧情提示|9键：大风木鸢|3键：职业切换|靠近怪物将进入战斗，战斗中用方向键选择指令。";
		texts[1] = "【关于游戏】|角色扮演游戏|版本 1.0.0|星海工作室";
		texts[20] = "http://studio.example/";
		texts[21] = "http://studio.example/games/";
	}

	public static String getText(byte id) {
		return texts[id] == null ? "" : texts[id];
	}

	public static boolean hasChannel() {
		// Read again on every call, so channelId reflects the last check.
		channelId = GameCore.instance == null ? null : GameCore.instance.getAppProperty("Channel-Id");
		return channelId != null && channelId.length() > 0;
	}

	/**
	 * Hands the address to the platform; when the platform says the MIDlet must close first and
	 * exitIfAsked is set, the game exits.
	 */
	public static void openUrl(String url, boolean exitIfAsked) {
		try {
			// platformRequest returns true when the MIDlet has to close before the request is
			// served.
			if (GameCore.instance.platformRequest(url) && exitIfAsked) {
				GameCore.exitGame();
			}
		} catch (Exception e) {
			// Failures only go to the error log; the game carries on.
			System.err.println("openUrl: " + e);
		}
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Steps past either end come in at the other end.
	 */
	public static int cycle(int value, int min, int max) {
		// Not modular: one step past the end jumps to the other end, e.g. cycle(-2, 0, 5) is 5.
		return value < min ? max : value > max ? min : value;
	}

	public static int wrapIndex(int value, int max) {
		return cycle(value, 0, max);
	}

	/**
	 * 0 to n, both included.
	 */
	public static int random(int n) {
		// The unsigned shift drops the sign bit so the remainder is never negative; random(2)
		// gives 0, 1 or 2.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % (n + 1);
	}

	/**
	 * Between a and b, both included, in either order.
	 */
	public static int randomRange(int a, int b) {
		// randomRange(5, 2) is 2 plus 0 to 3, so 2 to 5.
		return a < b ? a + random(b - a) : b + random(a - b);
	}

	public static int sin(int degrees) {
		// Scaled by 256: sin(90) is 256, cos(90) is 0.
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	public static int cos(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 256);
	}

	public static int stringWidth(String text) {
		return Screen.font.stringWidth(text);
	}

	/**
	 * Splits at the separator and wherever the next character would pass width pixels. "#n"
	 * colour markers stay in the text and take no width.
	 */
	public static String[] wrapText(String text, char separator, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Two separators in a row give an empty line; a separator at the end gives no empty
			// last line.
			if (ch == separator) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			// A '#' and the character after it go in together; a '#' at the very end is drawn as a
			// normal character.
			if (ch == '#' && i + 1 < text.length()) {
				line.append(ch).append(text.charAt(++i));
				continue;
			}
			int charWidth = Screen.font.charWidth(ch);
			// A line breaks only when it already holds something, so a single character wider than
			// width still gets its own line.
			if (lineWidth + charWidth > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(ch);
			lineWidth += charWidth;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Plays /music{id}.mid, looping when asked; a repeated request to loop it leaves it playing.
	 */
	public static void playMusic(int id, boolean loop) {
		// Asking for the same looping music keeps it going; any other request restarts it.
		if (id == playerId && player != null && loop) {
			return;
		}
		stopMusic();
		try {
			InputStream in = MathUtil.class.getResourceAsStream("/music" + id + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			// -1 loops without end.
			player.setLoopCount(loop ? -1 : 1);
			playerId = id;
			// Setting 5 gives volume 80.
			setVolume(GameUi.settingValues[0] * 16);
			player.start();
		} catch (Exception e) {
			System.err.println("playMusic " + id + ": " + e);
			// After a failure no music is held, so the next request for this id loads it again.
			player = null;
			playerId = -1;
		}
	}

	public static void stopMusic() {
		if (player != null) {
			// close frees the player's resources; playerId is reset even when nothing was playing.
			player.close();
			player = null;
		}
		playerId = -1;
	}

	public static void restartSound() {
		try {
			// Starts again only a player that is not already running.
			if (player != null && player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Exception e) {
			System.err.println("restartSound: " + e);
		}
	}

	public static void setVolume(int level) {
		if (player != null) {
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(level);
			}
		}
	}

	/**
	 * Only when vibration is switched on in the settings.
	 */
	public static void vibrate(int millis) {
		if (GameUi.settingValues[2] == 1 && GameCore.instance != null) {
			Display.getDisplay(GameCore.instance).vibrate(millis);
		}
	}

	public static void clearImages(Image[] images) {
		for (int i = 0; images != null && i < images.length; i++) {
			images[i] = null;
		}
	}

	public static void clearHeroes(Hero[] heroes) {
		for (int i = 0; heroes != null && i < heroes.length; i++) {
			heroes[i] = null;
		}
	}
}
