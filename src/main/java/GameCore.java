/*
 * The MIDlet's startApp starts one worker thread, and that thread preloads five images, then loops
 * until running goes false: in the title state it releases the map panel and runs the title menu,
 * otherwise it polls keys, draws, clears the keys and refreshes the screen. All game state sits in
 * public static fields shared with the other classes. resetGame wipes them and readGame refills
 * them in exactly the order writeGame wrote them. Images are cached by resource name, or by name
 * plus mask color for palette variants. Each save slot and the settings live in a record store of
 * their own that holds a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it owns the screen, the billing screen and the game state, runs the main loop
 * (title, then the map scene with its menus and battles), caches images, keeps the frame pace and
 * saves and loads games and settings.
 */
public class GameCore extends MIDlet implements Runnable {
	/**
	 * PLAY and TITLE are the values of state; the main loop only tests for TITLE.
	 */
	public static final int PLAY = 0;
	public static final int TITLE = 1;
	public static final int FRAME_MILLIS = 80;
	/**
	 * Slots are the record stores "rpg_slot0" to "rpg_slot2".
	 */
	public static final int SLOTS = 3;

	/**
	 * Set once by startApp; a later startApp sees it and returns, so no second game thread starts.
	 */
	public static GameCore instance;
	public static Screen screen;
	public static Graphics graphics;
	public static FeatureUnlockScreen billing;
	/**
	 * resetGame replaces this store, so a reference kept from before a new game or a load points
	 * at the old party and bag.
	 */
	public static ItemStore inventory = new ItemStore();
	public static Panel currentPanel = new Panel();
	public static int state = TITLE;
	public static boolean running;

	/**
	 * Packed 0xRRGGBB colors: white, yellow, green, red, cyan.
	 */
	public static int[] textColors = { 16777215, 16776960, 65280, 16711680, 65535 };
	public static String[] loadingTips = { "提示：按7键可以查看剧情提示", "提示：左软键打开队伍菜单，右软键打开游戏菜单",
			"提示：客栈可以恢复全队的生命和精气", "提示：装备更好的武器可以提高攻击力" };
	public static int tipIndex;
	/**
	 * Filled by the static block below: entry i holds 100 * i, e.g. entry 5 holds 500.
	 */
	public static int[] levelExp = new int[100];
	/**
	 * Raised to 99 by purchase 4; resetGame puts it back to 30, and saves keep it.
	 */
	public static int levelCap = 30;
	public static String[][] titles = { { "剑侠", "剑圣" }, { "道士", "真人" } };
	public static String[] roleNames = { "游侠", "剑客", "术士", "武者" };
	public static int[][][] shopTables = { { { 0 }, { 0, 1, 2, 3 } }, { { 1 }, { 0, 1, 2, 3, 4, 5 } } };
	public static int[][] primarySkills = { { 0 }, { 1 } };
	public static int[][] secondarySkills = { { 3 }, { 4 } };
	public static int[] battleBackgrounds = { 1, 2, 3, 4 };
	public static int battleBackground;
	public static int hintIcon = 23;
	public static String hintText = "";
	public static int lineSpacing = 28;
	public static int silverReward = 3000;

	/**
	 * Run state from here to currentSlot: writeGame saves it and resetGame wipes it, except
	 * mapIndex, discount and currentSlot.
	 */
	public static int[] variables = new int[64];
	public static int[] chestFlags = new int[8];
	public static boolean[] itemDiscovered = new boolean[ItemTable.collectionSize()];
	public static boolean[] itemCollected = new boolean[ItemTable.collectionSize()];
	/**
	 * Keys are Integer and values int[], the only types writeGame and readGame handle.
	 */
	public static Hashtable spriteStates = new Hashtable();
	public static int mapIndex;
	public static int chestsOpened;
	public static boolean canPickLocks;
	public static boolean kiteEnabled;
	public static int expMultiplier = 1;
	public static int discount = 1;
	public static int currentSlot;

	/**
	 * Keys are resource names, or "name#maskColor" for recolored copies.
	 */
	private static Hashtable images = new Hashtable();
	/**
	 * The time the last waitFrame returned, which is where the next frame's 80 ms start.
	 */
	private static long lastFrame;

	static {
		for (int i = 0; i < levelExp.length; i++) {
			levelExp[i] = 100 * i;
		}
	}

	protected void startApp() {
		if (instance != null) {
			return;
		}
		instance = this;
		screen = new Screen();
		graphics = screen.getGraphics();
		Display.getDisplay(this).setCurrent(screen);
		billing = new FeatureUnlockScreen();
		billing.initialize();
		running = true;
		// The game runs on its own thread so startApp can return to the platform at once.
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop checks running only between iterations, so the thread ends after the current
		// one.
		running = false;
		MathUtil.stopMusic();
	}

	public void run() {
		try {
			// Defaults come first; loadSettings then overwrites them only when a settings record
			// exists.
			GameUi.initSettings();
			loadSettings();
			tipIndex = MathUtil.random(loadingTips.length - 1);
			String[] first = { "/c_f1.png", "/c_wenzi.png", "/ui_07.png", "/ui_33.png", "/ui_25.png" };
			for (int i = 0; i < first.length; i++) {
				// With five images the bar shows 0, 20, 40, 60 and 80, then 100 after the loop.
				GameUi.showLoadingProgress(i * 100 / first.length);
				loadImage(first[i]);
			}
			GameUi.showLoadingProgress(100);
			while (running) {
				if (state == TITLE) {
					currentPanel.release();
					GameUi.runTitleMenu(graphics);
				} else {
					// Keys pressed since the last frame are visible while the scene draws, then
					// cleared before the next poll.
					Screen.pollKeys();
					Ui.drawBackground(graphics);
					Screen.releaseKeys();
					GameUi.refreshScreen();
				}
			}
		} catch (Throwable e) {
			// Any error ends the game thread after printing; nothing restarts it.
			e.printStackTrace();
		}
	}

	public static void exitGame() {
		running = false;
		MathUtil.stopMusic();
		instance.notifyDestroyed();
	}

	public static Image loadImage(String name) {
		// A failed load is logged and returns null without being cached, so the next call tries
		// again.
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				image = Image.createImage(name);
				images.put(name, image);
			} catch (IOException e) {
				System.err.println("loadImage " + name + ": " + e);
			}
		}
		return image;
	}

	/**
	 * The PNG with its palette (PLTE chunk) swapped for maskData; maskColor tells the variants of
	 * one image apart in the cache.
	 */
	public static Image loadImage(String name, int maskColor, byte[] maskData) {
		// Distinct maskColor values give distinct cache entries even for the same file.
		String key = name + "#" + maskColor;
		Image image = (Image) images.get(key);
		if (image != null) {
			return image;
		}
		try {
			byte[] png = readResource(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			// The 8-byte PNG signature is copied unchanged; chunks start after it.
			int at = 8;
			out.write(png, 0, at);
			while (at < png.length) {
				// Big-endian data length; a whole chunk is that plus 12 bytes (length, type, CRC),
				// which is how at steps forward.
				int length = (png[at] & 255) << 24 | (png[at + 1] & 255) << 16 | (png[at + 2] & 255) << 8 | png[at + 3] & 255;
				String type = new String(png, at + 4, 4);
				if (type.equals("PLTE")) {
					// The new chunk body is the four type bytes followed by maskData; the length
					// field counts only maskData and the CRC covers type plus data, as PNG
					// requires.
					byte[] chunk = new byte[4 + maskData.length];
					System.arraycopy(png, at + 4, chunk, 0, 4);
					System.arraycopy(maskData, 0, chunk, 4, maskData.length);
					data.writeInt(maskData.length);
					data.write(chunk);
					data.writeInt(crc(chunk));
				} else {
					// Every other chunk, its CRC included, is copied byte for byte.
					out.write(png, at, length + 12);
				}
				at += length + 12;
			}
			data.flush();
			byte[] swapped = out.toByteArray();
			image = Image.createImage(swapped, 0, swapped.length);
			images.put(key, image);
		} catch (IOException e) {
			System.err.println("loadImage " + name + ": " + e);
		}
		return image;
	}

	private static byte[] readResource(String name) throws IOException {
		// A missing resource becomes an IOException so loadImage's catch handles it like a read
		// failure.
		InputStream in = GameCore.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	private static int crc(byte[] bytes) {
		// Standard CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones and
		// inverted at the end, as PNG chunk CRCs use.
		int crc = -1;
		for (int i = 0; i < bytes.length; i++) {
			crc ^= bytes[i] & 255;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return ~crc;
	}

	public static void releaseImage(String name) {
		// Only drops the cache entry; a null name is ignored.
		if (name != null) {
			images.remove(name);
		}
	}

	/**
	 * Level 2 and up also empties the image cache.
	 */
	public static void freeMemory(int level) {
		if (level >= 2) {
			images.clear();
		}
		// Level 1 and below only ask for garbage collection.
		System.gc();
	}

	/**
	 * Sleeps out the rest of the 80 ms frame.
	 */
	public static void waitFrame() {
		// Last frame at 1000 ms, now 1030: sleeps 50. A frame that already ran over 80 ms gets no
		// sleep.
		long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			sleep(wait);
		}
		// Taken after the sleep, so each frame is measured from when the previous wait ended.
		lastFrame = System.currentTimeMillis();
	}

	public static void sleep(long millis) {
		try {
			// An interrupt just ends the sleep early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits up to millis, or until a key is pressed; the key is used up.
	 */
	public static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Keys are checked every 20 ms; the releaseKeys call is what uses the pressed key up.
		while (System.currentTimeMillis() < end) {
			Screen.pollKeys();
			boolean pressed = Screen.isAnyKeyPressed();
			Screen.releaseKeys();
			if (pressed) {
				return;
			}
			sleep(20);
		}
	}

	public static void waitForKey() {
		// Half of Long.MAX_VALUE so that adding the current time in pause cannot overflow.
		pause(Long.MAX_VALUE / 2);
	}

	public static void changeState(int newState) {
		state = newState;
	}

	/**
	 * Target 0 returns to the title; any other target loads map mapId with the leader at x, y (-1
	 * keeps the map's start) and shows the map's name.
	 */
	public static void switchScene(int target, int mapId, int x, int y) {
		if (target == 0) {
			changeState(TITLE);
			return;
		}
		try {
			mapIndex = mapId;
			// A map that fails to load sends the game back to the title instead of into a
			// half-loaded scene.
			currentPanel.load(mapId, x, y);
		} catch (Exception e) {
			e.printStackTrace();
			changeState(TITLE);
			return;
		}
		changeState(PLAY);
		// Fifteen redraws of the map with its name banner over it.
		for (int i = 0; i < 15; i++) {
			currentPanel.paint(graphics);
			GameUi.drawCenteredBanner(graphics, currentPanel.mapName, 32);
			GameUi.refreshScreen();
		}
		// Keys pressed while the banner showed are dropped so they do not act on the map.
		Screen.resetKeys();
	}

	/**
	 * A fresh party of the leader and one companion on the first map, then its opening story.
	 */
	public static void startNewGame() {
		// Must run first: it replaces inventory, and the new members go into the fresh store.
		resetGame();
		Hero leader = new Hero(0, 0, "任侠");
		leader.learnSkill(0);
		leader.learnSkill(2);
		Hero companion = new Hero(1, 1, "柳青");
		companion.learnSkill(1);
		companion.learnSkill(3);
		inventory.addMember(leader);
		inventory.addMember(companion);
		inventory.addMoney(200);
		inventory.addItem(0, 3);
		switchScene(1, 0, -1, -1);
		// The opening script runs only if the first map loaded.
		if (state == PLAY) {
			currentPanel.runScript(0);
		}
	}

	private static void resetGame() {
		inventory = new ItemStore();
		variables = new int[64];
		chestFlags = new int[8];
		itemDiscovered = new boolean[ItemTable.collectionSize()];
		itemCollected = new boolean[ItemTable.collectionSize()];
		spriteStates = new Hashtable();
		chestsOpened = 0;
		kiteEnabled = false;
		expMultiplier = 1;
		levelCap = 30;
		Sprite.globalPhase = 0;
	}

	/**
	 * The event sprite's script: script id of the current map.
	 */
	public static void runEvent(int id) {
		currentPanel.runScript(id);
	}

	/**
	 * What each bought function gives: 0 one more experience multiple, 1 silver, 4 the level cap
	 * opened, 7 the kite and the career switch, 16 three levels for everyone; 0, 4 and 16 also
	 * give 1000 silver.
	 */
	public static void applyPurchase(int id) {
		switch (id) {
		case 0:
			expMultiplier++;
			break;
		case 1:
			inventory.addMoney(silverReward);
			// Silver (1) and the kite (7) return here, skipping the 1000 silver bonus, as do
			// unknown ids.
			return;
		case 4:
			levelCap = 99;
			break;
		case 7:
			kiteEnabled = true;
			return;
		case 16:
			for (int i = 0; i < inventory.memberCount; i++) {
				// Stops at the cap: a member at level 29 with cap 30 gains a single level.
				for (int level = 0; level < 3 && inventory.members[i].level < levelCap; level++) {
					inventory.members[i].levelUp();
				}
			}
			break;
		default:
			return;
		}
		inventory.addMoney(1000);
	}

	/**
	 * Record 1 saves the game into a slot the player picks; record 2 saves the settings.
	 */
	public static void saveRecord(int record) {
		try {
			if (record == 2) {
				// Settings layout: each setting as an int, then the volume flag, in the order
				// loadSettings reads them.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int i = 0; i < GameUi.settingValues.length; i++) {
					out.writeInt(GameUi.settingValues[i]);
				}
				out.writeBoolean(MathUtil.volumeChanged);
				writeRecord("rpg_settings", bytes.toByteArray());
				return;
			}
			int slot = pickSlot(false);
			// A negative slot from the picker means nothing is saved.
			if (slot < 0) {
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeGame(new DataOutputStream(bytes));
			writeRecord("rpg_slot" + slot, bytes.toByteArray());
			// Remembered so the slot picker starts on it next time.
			currentSlot = slot;
			GameUi.showPopup(graphics, "存档成功", 15, 0);
		} catch (Exception e) {
			e.printStackTrace();
			GameUi.showPopup(graphics, "存档失败", 15, 0);
		}
	}

	/**
	 * Picks a saved slot and restores that game on its map; false when nothing was loaded.
	 */
	public static boolean loadGame() {
		int slot = pickSlot(true);
		if (slot < 0) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("rpg_slot" + slot)));
			currentSlot = slot;
			int[] position = readGame(in);
			// readGame has already rebuilt the state; true only when the map loaded and state is
			// PLAY.
			switchScene(1, position[0], position[1], position[2]);
			return state == PLAY;
		} catch (Exception e) {
			e.printStackTrace();
			GameUi.showPopup(graphics, "读取失败", 15, 0);
			return false;
		}
	}

	public static void resumeGame() {
		changeState(PLAY);
		currentPanel.refresh();
		Screen.resetKeys();
	}

	private static int pickSlot(boolean loading) {
		boolean[] empty = new boolean[SLOTS];
		String[] dates = new String[SLOTS];
		String[] infos = new String[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			try {
				// Only the two header strings are read; a missing or short record marks the slot
				// empty.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("rpg_slot" + i)));
				infos[i] = in.readUTF();
				dates[i] = in.readUTF();
			} catch (Exception e) {
				empty[i] = true;
				infos[i] = "空记录";
				dates[i] = "";
			}
		}
		return GameUi.selectSaveSlot(loading, currentSlot, new Image[SLOTS], empty, dates, infos);
	}

	/**
	 * Layout: the slot's info and date, the map and the leader's place, silver, the members, the bag,
	 * the variables, chest and collection flags, the kept sprite states, the chest count and the purchases.
	 */
	public static void writeGame(DataOutputStream out) throws IOException {
		// Requires at least one member; members[0] is treated as the leader.
		Hero leader = inventory.members[0];
		out.writeUTF(currentPanel.mapName + " " + leader.name + " Lv" + leader.level);
		Calendar now = Calendar.getInstance();
		// Fields are not zero-padded, e.g. 9:05 is written as 9:5.
		out.writeUTF(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " "
				+ now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
		out.writeInt(mapIndex);
		out.writeInt(currentPanel.player.posX);
		out.writeInt(currentPanel.player.posY);
		out.writeInt(inventory.gold);
		out.writeInt(inventory.memberCount);
		for (int i = 0; i < inventory.memberCount; i++) {
			Hero hero = inventory.members[i];
			out.writeInt(hero.memberId);
			out.writeInt(hero.roleIndex);
			out.writeUTF(hero.name);
			out.writeInt(hero.level);
			out.writeInt(hero.exp);
			out.writeInt(hero.hp);
			out.writeInt(hero.mp);
			out.writeInt(hero.rage);
			out.writeBoolean(hero.inBattle);
			for (int slot = 0; slot < hero.equipment.length; slot++) {
				// An empty equipment slot is written as -1.
				out.writeInt(hero.equipment[slot] == null ? -1 : hero.equipment[slot].id);
			}
			Item[] skills = hero.getSkills();
			out.writeInt(skills.length);
			for (int s = 0; s < skills.length; s++) {
				out.writeInt(skills[s].id);
			}
		}
		out.writeInt(inventory.bag.size());
		for (int i = 0; i < inventory.bag.size(); i++) {
			Item item = (Item) inventory.bag.elementAt(i);
			out.writeByte(item.category);
			out.writeInt(item.id);
			out.writeInt(item.count);
		}
		writeInts(out, variables);
		writeInts(out, chestFlags);
		// Discovered and collected flags are interleaved, one pair per collection entry.
		for (int i = 0; i < itemDiscovered.length; i++) {
			out.writeBoolean(itemDiscovered[i]);
			out.writeBoolean(itemCollected[i]);
		}
		out.writeInt(spriteStates.size());
		// Hashtable order is arbitrary; readGame puts entries back by key, so order does not
		// matter.
		for (Enumeration keys = spriteStates.keys(); keys.hasMoreElements();) {
			Integer key = (Integer) keys.nextElement();
			out.writeInt(key.intValue());
			writeInts(out, (int[]) spriteStates.get(key));
		}
		out.writeInt(chestsOpened);
		out.writeInt(expMultiplier);
		out.writeInt(levelCap);
		out.writeBoolean(kiteEnabled);
		out.writeInt(discount);
	}

	/**
	 * Reads what writeGame wrote and returns the map, x and y to resume at.
	 */
	public static int[] readGame(DataInputStream in) throws IOException {
		// The slot info and date are only for the picker.
		in.readUTF();
		in.readUTF();
		int[] position = { in.readInt(), in.readInt(), in.readInt() };
		// The position is read before the reset, and everything after goes into the fresh state.
		resetGame();
		inventory.gold = in.readInt();
		int members = in.readInt();
		for (int i = 0; i < members; i++) {
			int memberId = in.readInt();
			int roleIndex = in.readInt();
			Hero hero = new Hero(memberId, roleIndex, in.readUTF());
			hero.level = in.readInt();
			hero.exp = in.readInt();
			int hp = in.readInt();
			int mp = in.readInt();
			hero.rage = in.readInt();
			hero.inBattle = in.readBoolean();
			for (int slot = 0; slot < hero.equipment.length; slot++) {
				int id = in.readInt();
				// Equipment ids are looked up in table category 1.
				hero.equipment[slot] = id < 0 ? null : ItemTable.lookup(1, id);
			}
			for (int s = in.readInt(); s > 0; s--) {
				hero.learnSkill(in.readInt());
			}
			hero.recalculate();
			// Saved life and spirit are set after recalculate, so they end as saved.
			hero.hp = hp;
			hero.mp = mp;
			inventory.addMember(hero);
		}
		for (int i = in.readInt(); i > 0; i--) {
			byte category = in.readByte();
			int id = in.readInt();
			int count = in.readInt();
			// Category Item.ITEM goes to the item list; any other category is added as equipment.
			if (category == Item.ITEM) {
				inventory.addItem(id, count);
			} else {
				inventory.addEquipment(id, count);
			}
		}
		variables = readInts(in);
		chestFlags = readInts(in);
		// Uses the current collection size, which must match the count of pairs written.
		for (int i = 0; i < itemDiscovered.length; i++) {
			itemDiscovered[i] = in.readBoolean();
			itemCollected[i] = in.readBoolean();
		}
		for (int i = in.readInt(); i > 0; i--) {
			Integer key = new Integer(in.readInt());
			spriteStates.put(key, readInts(in));
		}
		chestsOpened = in.readInt();
		expMultiplier = in.readInt();
		levelCap = in.readInt();
		kiteEnabled = in.readBoolean();
		discount = in.readInt();
		return position;
	}

	/**
	 * Length-prefixed so readInts can size its array.
	 */
	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	static void loadSettings() {
		try {
			// A missing store or short record throws, leaving the default settings as they were.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("rpg_settings")));
			for (int i = 0; i < GameUi.settingValues.length; i++) {
				GameUi.settingValues[i] = in.readInt();
			}
			MathUtil.volumeChanged = in.readBoolean();
		} catch (Exception e) {
			// No settings saved yet: the defaults stay.
		}
	}

	private static void writeRecord(String store, byte[] bytes) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		try {
			// Each store holds one record: the first write adds it, which gives it id 1 in a new
			// store, and later writes overwrite record 1.
			if (records.getNumRecords() == 0) {
				records.addRecord(bytes, 0, bytes.length);
			} else {
				records.setRecord(1, bytes, 0, bytes.length);
			}
		} finally {
			records.closeRecordStore();
		}
	}

	private static byte[] readRecord(String store) throws Exception {
		// The store is not created here, so a missing one throws; pickSlot counts that as an empty
		// slot.
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return records.getRecord(1);
		} finally {
			records.closeRecordStore();
		}
	}
}
