import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map scene: the loaded TileMap, its sprites with the leader and the party trailing it, the
 * camera, the events the sprites fire and the scripts they start.
 */
public class Panel {
	// The script a talking sprite offers this frame; fire runs it.
	public static int pendingScript = -1;

	public TileMap map;
	public Sprite[] entities;
	public int entityCount;
	public Sprite player;
	public Sprite[] actors = new Sprite[4];
	public Sprite effectSprite;
	public String[] scripts;
	public String mapName = "";
	public int mapIndex = -1;
	public int cameraX;
	public int cameraY;
	public int viewWidth = 240;
	public int viewHeight = 320;
	public int worldWidth;
	public int worldHeight;
	public int triggerKind;
	public int triggerParam;
	public int triggerAnim;
	public int otherKind;
	public int otherParam;
	public int otherAnim;

	private Animation[] animations;
	private boolean[] eventFired;
	private Vector queuedScripts = new Vector();
	private boolean updating;

	/**
	 * Loads map index; a start of -1 keeps the leader where the map puts it.
	 */
	public void load(int index, int startX, int startY) throws Exception {
		// Frees the previous map first, since fields are overwritten below.
		release();
		GameUi.showLoadingProgress(10);
		TileMap loaded = new TileMap();
		map = loaded;
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/map" + index + ".map"));
		try {
			loaded.load(data, this);
		} finally {
			data.close();
		}
		GameUi.showLoadingProgress(50);
		// mapIndex must be set before the sprite loop, because stateKey uses it to find saved
		// states.
		mapIndex = index;
		mapName = loaded.name;
		scripts = loaded.scripts;
		worldWidth = loaded.width();
		worldHeight = loaded.height();
		// A fresh array each load, so every event binding may fire again on the next visit.
		eventFired = new boolean[loaded.events.length];
		GameCore.hintText = loaded.hint;
		animations = new Animation[loaded.animationNames.length];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new Animation(loaded.animationNames[i], i, true);
		}
		ItemStore party = GameCore.inventory;
		// Room for the map's sprites plus every member but the leader, who comes from the loaded
		// map.
		entities = new Sprite[loaded.sprites.length + party.memberCount - 1];
		entityCount = 0;
		Sprite.chestCounter = 0;
		Sprite.globalPhase = 0;
		for (int i = 0; i < loaded.sprites.length; i++) {
			Sprite sprite = loaded.sprites[i];
			sprite.param = (short) i;
			sprite.animation = animations[sprite.kind];
			sprite.onSpawn();
			// Saved visibility, activity and animation override what the map file gives.
			int[] saved = (int[]) GameCore.spriteStates.get(new Integer(stateKey(sprite)));
			if (saved != null) {
				sprite.occupied = saved[0] == 1;
				sprite.enabled = saved[1] == 1;
				sprite.animIndex = saved[2];
			}
			sprite.setAnimation(sprite.animIndex, true);
			entities[entityCount++] = sprite;
		}
		// release emptied actors, so actors[0] must be set by the map load before this line.
		player = actors[0];
		player.animation = new Animation("a_role0" + (party.members[0].roleIndex + 1) + "f", 0, true);
		// A negative startX keeps the map's own position; startY is read only with it.
		if (startX >= 0) {
			player.posX = startX;
			player.posY = startY;
		}
		player.setAnimation(player.animIndex, true);
		// Each follower trails the one before it, the first trailing the leader.
		for (int i = 1; i < party.memberCount && i < actors.length; i++) {
			Sprite follower = player.duplicate();
			follower.animation = new Animation("a_role0" + (party.members[i].roleIndex + 1) + "f", i, true);
			follower.flags = 0;
			follower.setLeader(actors[i - 1]);
			follower.setAnimation(player.animIndex, true);
			actors[i] = follower;
			entities[entityCount++] = follower;
		}
		moveCamera();
		GameUi.showLoadingProgress(100);
		MathUtil.playMusic(loaded.music, true);
	}

	public void release() {
		if (map != null) {
			map.release();
		}
		for (int i = 0; animations != null && i < animations.length; i++) {
			animations[i].release();
		}
		map = null;
		entities = null;
		entityCount = 0;
		animations = null;
		actors = new Sprite[4];
		player = null;
		effectSprite = null;
		queuedScripts.removeAllElements();
		pendingScript = -1;
	}

	private int stateKey(Sprite sprite) {
		// Unique while a map has fewer than 1000 sprites: map 3, sprite 12 gives 3012.
		return mapIndex * 1000 + sprite.param;
	}

	/**
	 * Keeps the sprite's visibility, activity and animation for the next visit of this map.
	 */
	public void saveSpriteState(Sprite sprite) {
		GameCore.spriteStates.put(new Integer(stateKey(sprite)),
				new int[] { sprite.occupied ? 1 : 0, sprite.enabled ? 1 : 0, sprite.animIndex });
	}

	/**
	 * One frame of play. A screen opened from here draws the map behind it through this method
	 * again; then only the animations move.
	 */
	public void update() {
		// A reentrant call from a screen opened below only moves frames, so no game logic runs
		// twice in one frame.
		if (updating) {
			map.frameCount++;
			advanceFrames();
			return;
		}
		updating = true;
		try {
			GameUi.keyHandled = false;
			// Cleared each frame; sprites set it again in update when they offer a script.
			pendingScript = -1;
			map.update();
			TileMap current = map;
			for (int i = 0; i < entityCount; i++) {
				// Effects apply only to visible sprites that do not follow anyone.
				if (entities[i].occupied && entities[i].leader == null) {
					entities[i].applyEffects();
					// An effect can change the map or leave play; the rest of this frame then
					// belongs to the old scene and stops.
					if (map != current || GameCore.state != GameCore.PLAY) {
						return;
					}
				}
			}
			for (int i = 0; i < entityCount; i++) {
				// Followers update even when disabled so the party keeps trailing.
				if (entities[i].enabled || entities[i].leader != null) {
					entities[i].update();
				}
			}
			advanceFrames();
			moveCamera();
			// Menus open only when no sprite used the key this frame.
			if (!GameUi.keyHandled) {
				if (pendingScript >= 0 && Screen.isKeyPressed(256)) {
					Screen.resetKeys();
					runScript(pendingScript);
				} else if (Screen.isSelectPressed()) {
					GameUi.runTeamMenu();
				} else if (Screen.isBackPressed()) {
					GameUi.runMenuLoop(GameCore.graphics, this);
				}
			}
			// Queued scripts run in firing order, and stop once a script changes the map or leaves
			// play.
			while (queuedScripts.size() > 0 && map == current && GameCore.state == GameCore.PLAY) {
				int script = ((Integer) queuedScripts.elementAt(0)).intValue();
				queuedScripts.removeElementAt(0);
				runScript(script);
			}
		} finally {
			// Cleared in finally, so an early return or an exception does not leave the map
			// frozen.
			updating = false;
		}
	}

	private void advanceFrames() {
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].occupied) {
				entities[i].advanceFrame();
			}
		}
	}

	private void moveCamera() {
		// Keeps the leader centred but the view inside the world; e.g. x 500 in a 1000-wide world
		// gives 380; a world narrower than the view gives 0.
		cameraX = Math.max(0, Math.min(player.posX - viewWidth / 2, worldWidth - viewWidth));
		cameraY = Math.max(0, Math.min(player.posY - viewHeight / 2, worldHeight - viewHeight));
	}

	/**
	 * Layers in order, then the visible sprites from back to front by their y.
	 */
	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		map.draw(g, cameraX, cameraY);
		Sprite[] order = new Sprite[entityCount];
		int count = 0;
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].occupied) {
				int at = count++;
				// Insertion sort on y; equal y keeps entity order, so later entities draw on top.
				while (at > 0 && order[at - 1].posY > entities[i].posY) {
					order[at] = order[at - 1];
					at--;
				}
				order[at] = entities[i];
			}
		}
		for (int i = 0; i < count; i++) {
			order[i].draw(g, cameraX, cameraY);
		}
	}

	/**
	 * Queues the script bound to this event and the triggering sprite; each binding fires once a
	 * visit.
	 */
	public void fireEvent(int event) {
		for (int i = 0; map != null && i < map.events.length; i++) {
			short[] binding = map.events[i];
			// A binding is event, triggering sprite param, script index.
			if (binding[0] == event && binding[1] == triggerParam && !eventFired[i]) {
				eventFired[i] = true;
				queuedScripts.addElement(new Integer(binding[2]));
			}
		}
	}

	/**
	 * Snaps the party back onto the leader and the camera onto it, with the map's music.
	 */
	public void refresh() {
		for (int i = 1; i < actors.length && actors[i] != null; i++) {
			actors[i].setLeader(actors[i - 1]);
		}
		moveCamera();
		MathUtil.playMusic(map.music, true);
	}

	public void clearInteraction() {
		pendingScript = -1;
		if (effectSprite != null) {
			effectSprite.occupied = false;
		}
		Screen.resetKeys();
	}

	/**
	 * The kite flies only once bought; playing it first offers the purchase.
	 */
	public boolean canSwitchMode() {
		if (!GameCore.kiteEnabled) {
			GameUi.showPopup(GameCore.graphics, "开启大风木鸢可以在空中飞行", 15, 0);
			GameUi.buyItem(GameCore.graphics, 7);
		}
		return GameCore.kiteEnabled;
	}

	/**
	 * Closes the view with bars of colour from the top and the bottom over the given frames.
	 */
	public void transition(Graphics g, int frames, int color) {
		for (int i = 1; i <= frames; i++) {
			// e.g. 5 frames give bars of 32, 64 up to 160, meeting in the middle on the last
			// frame.
			int height = 160 * i / frames;
			g.setColor(color);
			g.fillRect(0, 0, 240, height);
			g.fillRect(0, 320 - height, 240, height);
			GameUi.refreshScreen();
		}
	}

	/**
	 * The hint dialog; a sound of 0 or more plays first and an icon of 0 or more sits on the
	 * banner above it.
	 */
	public void showMessageBox(int sound, int icon, String title, String text) {
		if (sound >= 0) {
			MathUtil.playMusic(sound, false);
		}
		if (icon >= 0) {
			Ui.drawIconIndex(icon, 10, 10, 0);
		}
		GameUi.showDialog(GameCore.graphics, title, text);
	}

	/**
	 * Runs script index: commands split by ';', fields by ','. A collection entry found before
	 * ends the script at its "found", so what follows is given once a game.
	 */
	public void runScript(int index) {
		String[] commands = split(scripts[index], ';');
		Graphics g = GameCore.graphics;
		for (int i = 0; i < commands.length; i++) {
			String[] field = split(commands[i], ',');
			String command = field[0];
			// Redrawn before every command so each dialog shows over the current map.
			paint(g);
			if (command.equals("talk")) {
				GameUi.showTimedMessage(g, field[1], field[2], 10);
			} else if (command.equals("story")) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				GameUi.showStoryText(this, g, field[1], 0, 0, 20, 40, 200, 240, Screen.charWidth, Screen.lineHeight);
			} else if (command.equals("fade")) {
				GameUi.showFadeText(g, field[1], 0xffffff, true, false);
			} else if (command.equals("ask")) {
				if (GameUi.chooseOption(0, null, field[1], false, this) != 0) {
					// Any choice but the first skips the next field[2] commands.
					i += Integer.parseInt(field[2]);
				}
			} else if (command.equals("shop")) {
				GameUi.runShop(g, Integer.parseInt(field[1]), this);
			} else if (command.equals("rest")) {
				rest();
			} else if (command.equals("item")) {
				int id = Integer.parseInt(field[1]);
				GameCore.inventory.addItem(id, Integer.parseInt(field[2]));
				GameUi.showPopup(g, "获得 " + ItemTable.itemNames[id][0], 15, 1);
			} else if (command.equals("var")) {
				GameCore.variables[Integer.parseInt(field[1])] = Integer.parseInt(field[2]);
			} else if (command.equals("found")) {
				int entry = Integer.parseInt(field[1]);
				if (GameCore.itemCollected[entry]) {
					// Stops the whole script, not just this command.
					break;
				}
				GameCore.itemDiscovered[entry] = true;
				GameCore.itemCollected[entry] = true;
			} else if (command.equals("battle")) {
				transition(g, 5, 0);
				if (new Battle().run(Short.parseShort(field[1]), 1, 0) == Battle.LOST) {
					// A lost battle restarts at scene 0 and returns before keys are reset.
					GameCore.switchScene(0, -1, -1, -1);
					return;
				}
				// After a battle the party and camera are put back and the map music resumes.
				refresh();
			} else if (command.equals("end")) {
				GameUi.showCredits(-1, field[1]);
				GameCore.switchScene(0, -1, -1, -1);
				return;
			}
		}
		Screen.resetKeys();
	}

	/**
	 * The inn: the whole party back to full life and spirit, the bars filling up to it.
	 */
	private void rest() {
		Hero[] members = GameCore.inventory.getMembers();
		int[] startHp = new int[members.length];
		int[] startMp = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			startHp[i] = members[i].hp;
			startMp[i] = members[i].mp;
			members[i].hp = members[i].maxHp;
			members[i].mp = members[i].maxMp;
		}
		// The stat bars show the fill from the old values to the full ones.
		GameUi.drawStatBars(members, startHp, startMp);
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// Empty parts are kept, a trailing separator included: "a;" gives "a" and "".
			if (i == text.length() || text.charAt(i) == separator) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
