import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher inside the test JVM and plays keys into
 * it as the emulator's keyboard would.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	/**
	 * Extra launcher arguments (such as --propertiesjad) go before the MIDlet class.
	 */
	public static synchronized void start(String[] options) throws Exception {
		if (started) {
			return;
		}
		started = true;
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "GameCore";
		Headless.main(args);
		waitFor("runTitleMenu", 20000);
	}

	public static void start() throws Exception {
		start(new String[0]);
	}

	public static Thread gameThread() {
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		int count = Thread.enumerate(threads);
		for (int i = 0; i < count; i++) {
			StackTraceElement[] stack = threads[i].getStackTrace();
			for (int j = 0; j < stack.length; j++) {
				if (stack[j].getClassName().equals("GameCore") && stack[j].getMethodName().equals("run")) {
					return threads[i];
				}
			}
		}
		return null;
	}

	/**
	 * True while the game's thread runs inside the named method (a screen's loop).
	 */
	public static boolean inside(String method) {
		Thread thread = gameThread();
		if (thread == null) {
			return false;
		}
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getMethodName().equals(method)) {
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

	public static boolean waitUntilLeft(String method, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!inside(method)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static void press(int keyCode) throws InterruptedException {
		GameCore.screen.keyPressed(keyCode);
		Thread.sleep(60);
		GameCore.screen.keyReleased(keyCode);
		Thread.sleep(250);
	}

	public static void press(int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/**
	 * From the title: new game, through the opening story, until play begins.
	 */
	public static void newGame() throws Exception {
		press(FIRE);
		if (!waitFor("showStoryText", 10000)) {
			throw new AssertionError("no opening story");
		}
		Thread.sleep(300);
		press(FIRE);
		press(FIRE);
		if (!waitUntilLeft("runScript", 10000)) {
			throw new AssertionError("opening script still running");
		}
	}

	/**
	 * Puts the leader at x, y as if it had walked there.
	 */
	public static Sprite place(int x, int y) throws InterruptedException {
		Sprite player = GameCore.currentPanel.player;
		player.posX = x;
		player.posY = y;
		player.prevX = x;
		player.prevY = y;
		Thread.sleep(250);
		return player;
	}

	public static void hold(int keyCode, long millis) throws InterruptedException {
		GameCore.screen.keyPressed(keyCode);
		Thread.sleep(millis);
		GameCore.screen.keyReleased(keyCode);
		Thread.sleep(200);
	}
}
