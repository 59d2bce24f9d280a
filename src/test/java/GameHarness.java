import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher inside the test JVM and plays keys into
 * it as the emulator's keyboard would.
 */
public class GameHarness {
	/**
	 * Key codes as the emulator's keyboard sends them: -6 and -7 map straight to the soft keys in
	 * Screen.keyBit, the rest go through getGameAction.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * How long a wait for the game's progress may last. A busy machine stretches the game's frames
	 * many times over; a wait that is met returns at once.
	 */
	public static final long LIMIT = 60000;

	private static boolean started;

	/**
	 * Extra launcher arguments (such as --propertiesjad) go before the MIDlet class.
	 */
	public static synchronized void start(String[] options) throws Exception {
		// One emulator per JVM: a later call returns at once and ignores its options.
		if (started) {
			return;
		}
		started = true;
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		// Loading the game with the system class loader lets tests read and set the same GameCore
		// and Screen statics the game uses.
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "GameCore";
		Headless.main(args);
		waitFor("runTitleMenu");
	}

	public static void start() throws Exception {
		start(new String[0]);
	}

	public static Thread gameThread() {
		// Eight spare slots for threads started between the count and the enumeration; enumerate
		// drops any beyond the array.
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		int count = Thread.enumerate(threads);
		for (int i = 0; i < count; i++) {
			StackTraceElement[] stack = threads[i].getStackTrace();
			for (int j = 0; j < stack.length; j++) {
				// The game's thread is the one with GameCore.run on its stack.
				if (stack[j].getClassName().equals("GameCore") && stack[j].getMethodName().equals("run")) {
					return threads[i];
				}
			}
		}
		return null;
	}

	/**
	 * True while the game's thread runs inside the named method (a screen's loop); the name may
	 * be qualified with its class, as GameCore.pause.
	 */
	public static boolean inside(String method) {
		Thread thread = gameThread();
		if (thread == null) {
			return false;
		}
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getMethodName().equals(method)
					|| (stack[i].getClassName() + "." + stack[i].getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	public static boolean waitFor(String method, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (inside(method)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static boolean waitFor(String method) throws InterruptedException {
		return waitFor(method, LIMIT);
	}

	public static boolean waitUntilLeft(String method) throws InterruptedException {
		long end = System.currentTimeMillis() + LIMIT;
		while (System.currentTimeMillis() < end) {
			if (!inside(method)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Taps a key, then waits until a poll of the game has taken the press and the game has acted
	 * on it: three more frames have passed, or the game waits for a key. The key is up before the
	 * poll, so only the frame that takes the press sees it, and each press counts once however
	 * slow the frames are.
	 */
	public static void press(int keyCode) throws Exception {
		GameCore.screen.keyPressed(keyCode);
		GameCore.screen.keyReleased(keyCode);
		long end = System.currentTimeMillis() + LIMIT;
		// pollKeys empties pending, so this loop ends once the game has taken the press; a key
		// mapping to bit 0 never enters pending and passes at once.
		while (read(Screen.class, "pendingKeys", null) != 0 && GameCore.running && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		waitFrames(3, true);
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	private static long read(Class type, String name, Object owner) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Owner null reads a static field.
		return ((Number) field.get(owner)).longValue();
	}

	/**
	 * Waits until the game has run the given number of frames.
	 */
	public static void waitFrames(int frames) throws Exception {
		waitFrames(frames, false);
	}

	/**
	 * A frame is one of the game's loops (GameCore.waitFrame) or of the purchase screen
	 * (beginFrame); with untilKeyWait the wait also ends when the game waits for a key.
	 */
	private static void waitFrames(int frames, boolean untilKeyWait) throws Exception {
		long frame = frameStamp();
		long end = System.currentTimeMillis() + LIMIT;
		while (frames > 0 && !(untilKeyWait && inside("GameCore.pause")) && GameCore.running
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			long stamp = frameStamp();
			if (stamp != frame) {
				frame = stamp;
				frames--;
			}
		}
	}

	private static long frameStamp() throws Exception {
		// The sum changes whenever either loop stamps a frame, so one counter covers both.
		return read(GameCore.class, "lastFrame", null) + read(FeatureUnlockScreen.class, "lastFrameTime", GameCore.billing);
	}

	/**
	 * From the title: new game, through the opening story, until play begins.
	 */
	public static void newGame() throws Exception {
		// FIRE on the first title entry starts a new game.
		press(FIRE);
		if (!waitFor("showStoryText")) {
			throw new AssertionError("no opening story");
		}
		press(FIRE);
		press(FIRE);
		if (!waitUntilLeft("runScript")) {
			throw new AssertionError("opening script still running");
		}
	}

	/**
	 * Puts the leader at x, y as if it had walked there, and lets the map take it.
	 */
	public static Sprite place(int x, int y) throws Exception {
		Sprite player = GameCore.currentPanel.player;
		player.posX = x;
		player.posY = y;
		player.prevX = x;
		player.prevY = y;
		// Three frames give the map time to take the new position.
		waitFrames(3);
		return player;
	}

	/**
	 * Holds a key down for the given number of the game's frames.
	 */
	public static void hold(int keyCode, int frames) throws Exception {
		GameCore.screen.keyPressed(keyCode);
		waitFrames(frames);
		GameCore.screen.keyReleased(keyCode);
		// Two frames for the release to be seen before the next step.
		waitFrames(2);
	}

	/**
	 * Confirms each popup that the end of a battle shows until the battle is over.
	 */
	public static void confirmPopupsUntilBattleEnds() throws Exception {
		long end = System.currentTimeMillis() + LIMIT;
		while (Battle.current != null && System.currentTimeMillis() < end) {
			if (inside("showPopup")) {
				// press waits until the popup has taken the key, so each popup is confirmed once.
				press(FIRE);
			} else {
				Thread.sleep(50);
			}
		}
	}
}
