/*
 * The tests run in name order and share one game, and each goes on from where the previous test
 * left it. Most of them place the leader with GameHarness.place, drive it with presses or held
 * keys, and then check positions, inventory, flags and variables. The chest and layer tests also
 * build a Panel or a MapLayer directly. The last test ends the game on the title screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game on the first map and what the map offers, played through keys. Places are pixel
 * positions on map 0 (16-pixel tiles).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/**
	 * Runs once for the whole class, so all tests share a game that is already in play on map 0.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.newGame();
	}

	@Test
	public void a_newGameStartsOnTheFirstMap() {
		assertEquals(GameCore.PLAY, GameCore.state);
		assertEquals("云水村", GameCore.currentPanel.mapName);
		assertEquals(2, GameCore.inventory.memberCount);
		// The companion's actor follows the player sprite as its leader.
		assertSame(GameCore.currentPanel.player, GameCore.currentPanel.actors[1].leader);
		// Passes while the game's thread is alive, since its stack holds GameCore.run.
		assertTrue(GameHarness.inside("run"));
	}

	@Test
	public void b_wallsBlockAndCornersSlide() throws Exception {
		// The house block fills columns 10 to 14 from row 8: x 160, y 128.
		Sprite player = GameHarness.place(140, 150);
		GameHarness.hold(GameHarness.RIGHT, 8);
		assertTrue(player.posX <= 152);
		assertEquals(150, player.posY);
		// Only the bottom of the leader meets the block's top corner, so it slides up past it.
		player = GameHarness.place(140, 130);
		GameHarness.hold(GameHarness.RIGHT, 11);
		assertTrue(player.posY < 130);
		assertTrue(player.posX > 160);
	}

	@Test
	public void c_terrainSwitchesLayersAndCameraAndPartyFollow() throws Exception {
		// Row 26 is a river of cells that block layer 0 only; the bridge cells on rows 25 and 27
		// switch to layer 2, the cells around them back to layer 0.
		Sprite player = GameHarness.place(312, 400);
		GameHarness.hold(GameHarness.DOWN, 8);
		assertEquals(0, player.facing);
		assertTrue(player.posY <= 26 * 16 - 3);
		int cameraY = GameCore.currentPanel.cameraY;
		// y 412 lies in row 25, a bridge cell, so placing the leader there already switches it to
		// layer 2.
		player = GameHarness.place(344, 412);
		assertEquals(2, player.facing);
		GameHarness.hold(GameHarness.DOWN, 10);
		// Ten frames down carry it past 460, below the bridge's last row 27, and back to layer 0.
		// The camera moves down and the follower trails above.
		assertTrue(player.posY > 28 * 16 + 12);
		assertEquals(0, player.facing);
		assertTrue(GameCore.currentPanel.cameraY > cameraY);
		Sprite follower = GameCore.currentPanel.actors[1];
		assertTrue(follower.posY < player.posY);
		GameHarness.hold(GameHarness.UP, 15);
		// Walking back up across the bridge ends above y 400 (row 25) on layer 0.
		assertTrue(player.posY < 25 * 16);
		assertEquals(0, player.facing);
	}

	@Test
	public void d_pickupsGiveSilverItemAndEquipment() throws Exception {
		// The pickups stand 32 pixels apart at y 280: silver at x 120, an item at 152 and
		// equipment at 184.
		int gold = GameCore.inventory.gold;
		pickUp(120);
		assertEquals(gold + 100, GameCore.inventory.gold);
		// Once taken, the silver's entity 7 no longer occupies its place.
		assertFalse(GameCore.currentPanel.entities[7].occupied);
		pickUp(152);
		assertEquals(1, GameCore.inventory.countOf(Item.ITEM, 1));
		pickUp(184);
		assertEquals(1, GameCore.inventory.countOf(Item.EQUIPMENT, 0));
		// A pickup gives once.
		GameHarness.press(GameHarness.FIRE);
		// A one-second wait is enough to see that no popup comes while the leader still stands at
		// x 184.
		assertFalse(GameHarness.waitFor("showPopup", 1000));
		assertEquals(1, GameCore.inventory.countOf(Item.EQUIPMENT, 0));
	}

	private void pickUp(int x) throws Exception {
		// Each pickup is taken by standing at its spot and pressing fire, then waiting for its
		// popup to open and close.
		GameHarness.place(x, 280);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		assertTrue(GameHarness.waitUntilLeft("showPopup"));
	}

	@Test
	public void e_chestStaysOpenAndLockedChestRefuses() throws Exception {
		// The chest at x 104 is locked, so fire there leaves bit 2 of the first chest flags clear.
		// The chest at x 72 opens and sets bit 1.
		GameHarness.place(104, 120);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitUntilLeft("showPopup");
		assertEquals(0, GameCore.chestFlags[0] & 2);
		GameHarness.place(72, 120);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitUntilLeft("showPopup");
		assertEquals(1, GameCore.chestFlags[0] & 1);
		// Coming back loads the map anew.
		Panel again = new Panel();
		// A fresh Panel reading map 0 shows the opened chest, entity 5, with frame 1 and the
		// locked one, entity 6, with frame 0, so both states outlast the reload.
		again.load(0, -1, -1);
		assertEquals(1, again.entities[5].animIndex);
		assertEquals(0, again.entities[6].animIndex);
		// A chest without the lock field stays shut and the map goes on.
		Sprite shortChest = GameCore.currentPanel.entities[6];
		// Five params leave out the lock field. The press must neither stop the game's thread nor
		// open the chest.
		shortChest.params = new short[5];
		GameHarness.place(104, 120);
		GameHarness.press(GameHarness.FIRE);
		assertNotNull(GameHarness.gameThread());
		assertEquals(0, shortChest.animIndex);
	}

	@Test
	public void f_talkEventAndHint() throws Exception {
		// Talking at x 200, y 120 takes two presses and sets variable 1.
		GameHarness.place(200, 120);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runScript"));
		assertEquals(1, GameCore.variables[1]);
		// The event at x 280, y 300 discovers item 3, gives one of item 4 and sets variable 27.
		GameHarness.place(280, 300);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runScript"));
		assertTrue(GameCore.itemDiscovered[3]);
		assertEquals(1, GameCore.inventory.countOf(Item.ITEM, 4));
		assertEquals(1, GameCore.variables[27]);
		// A second read shows the words again but gives nothing more.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runScript"));
		assertEquals(1, GameCore.inventory.countOf(Item.ITEM, 4));
		GameHarness.place(200, 200);
		// Key 7, which is bit 32 in Screen.keyBit, opens the hint dialog, and the right soft key
		// closes it.
		GameHarness.press(Screen.KEY_NUM7);
		assertTrue(GameHarness.waitFor("showDialog"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("showDialog"));
	}

	@Test
	public void g_innRestsTheParty() throws Exception {
		Hero leader = GameCore.inventory.members[0];
		// At 1 hit point the rest is visible: the inn must bring the leader back to its maximum.
		leader.hp = 1;
		GameHarness.place(360, 200);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// The first entry of the list is taken; drawStatBars then shows, and a last fire lets the
		// script end.
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("drawStatBars"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runScript"));
		assertEquals(leader.maxHp, leader.hp);
	}

	@Test
	public void h_layersMoveAndMaskedLayerTakesItsPalette() throws Exception {
		// Layer 2 of map 0 moves by itself, so five frames change its startX.
		MapLayer cloud = GameCore.currentPanel.map.layers[2];
		int x = cloud.startX;
		GameHarness.waitFrames(5);
		assertTrue(cloud.startX != x);
		int[] pixel = new int[1];
		cloud.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Its first pixel is 0xfff0c8, while the same file loaded plainly starts with 0xe6e6e6, so
		// the mask's palette has recoloured it.
		assertEquals(0xfff0c8, pixel[0] & 0xffffff);
		Image plain = GameCore.loadImage("/b_1_cloud.png");
		plain.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xe6e6e6, pixel[0] & 0xffffff);
		// A stream that hands over one byte a read still gives the whole mask and what follows.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The record holds a count byte, the image name, a flag set true, a short 1, then a length
		// of 3 with three mask bytes. Six shorts follow: the first is read back as startX and the
		// last as params[1].
		out.writeByte(1);
		out.writeUTF(cloud.imageName);
		out.writeBoolean(true);
		out.writeShort(1);
		out.writeShort(3);
		out.write(new byte[] { 7, 8, 9 });
		short[] fields = { 40, 0, 0, 0, 3, 200 };
		for (int i = 0; i < fields.length; i++) {
			out.writeShort(fields[i]);
		}
		InputStream trickle = new ByteArrayInputStream(bytes.toByteArray()) {
			public synchronized int read(byte[] buffer, int offset, int length) {
				// Each read hands over at most one byte, so load must keep reading until each
				// field is whole.
				return super.read(buffer, offset, Math.min(length, 1));
			}
		};
		MapLayer layer = new MapLayer(GameCore.currentPanel.map);
		layer.load(new DataInputStream(trickle));
		assertEquals(9, layer.maskData[2]);
		assertEquals(40, layer.startX);
		assertEquals(200, layer.params[1]);
		// Copies of a repeated layer stand one spacing apart: 200 percent leaves a gap of one size.
		layer.startX = 0;
		// A 10-pixel filled square repeats every 20 pixels at 200 percent spacing. Pixels 15
		// across and 15 down therefore fall in gaps and keep the view's white.
		layer.image = Image.createImage(10, 10);
		layer.image.getGraphics().fillRect(0, 0, 10, 10);
		Image view = Image.createImage(240, 320);
		layer.draw(view.getGraphics(), 0, 0);
		view.getRGB(pixel, 0, 1, 15, 5, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
		view.getRGB(pixel, 0, 1, 5, 15, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void i_elderEndsTheGameWithBattleOneAndTheCredits() throws Exception {
		// At the elder, x 400, y 580: two presses to talk, the first entry of the list, a fading
		// text, then the battle.
		GameHarness.place(400, 580);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showFadeText"));
		assertTrue(GameHarness.waitFor("pickTarget"));
		Battle battle = Battle.current;
		assertEquals("山贼头目", battle.enemies[0].name);
		// With 1 hit point and hit rate 0, each enemy falls to one blow and never lands one.
		for (int i = 0; i < battle.enemies.length; i++) {
			battle.enemies[i].hp = 1;
			battle.enemies[i].hitRate = 0;
		}
		for (int i = 0; i < battle.party.length; i++) {
			battle.party[i].hitRate = 200;
			// For each member: fire at pickTarget chooses attack, and fire in selectUnits aims it
			// at the first enemy.
			GameHarness.press(GameHarness.FIRE);
			assertTrue(GameHarness.waitFor("selectUnits"));
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.confirmPopupsUntilBattleEnds();
		assertEquals(Battle.WON, Battle.result);
		// The won battle leads to the credits, and fire there returns to the title menu, so this
		// test must run last.
		assertTrue(GameHarness.waitFor("showCredits"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runTitleMenu"));
	}
}
