import javax.microedition.lcdui.Graphics;

/**
 * The game side of the purchase screen: the real screen size, font height, key states and key
 * bits, colours, text wrapping and graphics that FeatureUnlockScreen hands to the billing screen.
 */
public class GameEngine {
	/**
	 * Labels handed over through setItems; empty until then, so readers never see null unless null
	 * is passed in.
	 */
	public static String[] items = new String[0];

	/**
	 * The shared game graphics, so the billing screen draws over the game's own canvas.
	 */
	public static Graphics getGraphics() {
		return GameCore.graphics;
	}

	public static int getCount() {
		return GameCore.screen.getWidth();
	}

	public static int getRank() {
		return GameCore.screen.getHeight();
	}

	public static int getLevel() {
		return Screen.fontHeight;
	}

	public static int getCoins() {
		return 1;
	}

	public static int getGold() {
		return 16;
	}

	public static int getScore() {
		return 64;
	}

	public static int getExp() {
		return 4;
	}

	public static int getStage() {
		return 256;
	}

	public static int getPoints() {
		return 5267261;
	}

	public static int getSilver() {
		return 16041818;
	}

	public static int getTier() {
		return 16776960;
	}

	public static int getBonus() {
		return 4529415;
	}

	/**
	 * No sending flag is switched around a message, so the screen never waits for one.
	 */
	public static int getMode() {
		// Always 0, whatever the screen asks.
		return 0;
	}

	/**
	 * The purchase screen leaves its loops as soon as it sees a key, so a key it sees is used up
	 * here and does not reach the game afterwards.
	 */
	private static boolean use(int keyBits) {
		boolean pressed = Screen.isKeyPressed(keyBits);
		if (pressed) {
			Screen.releaseKeys();
		}
		return pressed;
	}

	public static boolean isEnabled() {
		return use(Screen.KEY_LEFT_SOFT);
	}

	public static boolean isReady() {
		// Same consume-on-sight rule as the soft keys, for key bits 4.
		return use(4);
	}

	public static boolean isActive() {
		return use(Screen.KEY_RIGHT_SOFT);
	}

	public static boolean isPaused() {
		return false;
	}

	public static boolean isFlagSet(int keyBits) {
		return use(keyBits);
	}

	public static void setEnabled(boolean enabled) {
		// Whatever the argument, this only clears the key states.
		Screen.resetKeys();
	}

	public static void setItems(String[] labels) {
		items = labels;
	}

	/**
	 * Wraps with the game font and its "#n" colour markers.
	 */
	public static String[] splitText(String text, char separator, int width) {
		return MathUtil.wrapText(text, separator, width);
	}
}
