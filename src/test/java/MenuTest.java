/*
 * Drives the running game through simulated key presses, from the play screen into the game menu,
 * and checks the static game state each screen leaves behind. The tests run in name order on one
 * game that is started once, so state carries over between them: the slot saved in a is
 * overwritten in b, and the multiplier bought in f is read back in h. Most steps sit between menu
 * and closeMenu, and payThroughBilling plays any purchase screen until it ends. Purchases succeed
 * only inside f, where BaseScreen is told to answer paid, and its finally block turns that off
 * again. Save records and purchase counts are also checked by writing them to byte streams and
 * reading them back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu (save, load, settings, back to the title, purchases), the title's load, the
 * bought kite and career switch, and the record layouts they rest on. The menu rows are 即时存档,
 * 读取进度, 多倍经验, 连升三级, 购买金钱, 游戏设置, 退出游戏.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Starts the game and begins a new game once for the whole class; each test continues from the
	 * state the previous one left.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.newGame();
	}

	/**
	 * Opens the menu with the right soft key, waits for its loop, then moves down row times and
	 * confirms. This assumes the cursor starts on the first row, so menu(6) picks the seventh.
	 */
	private static void menu(int row) throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor("runMenuLoop"));
		GameHarness.press(GameHarness.DOWN, row);
		GameHarness.press(GameHarness.FIRE);
	}

	/**
	 * Some actions leave the menu open and others close it, so the right soft key is pressed only
	 * while the menu loop still runs. Either way the helper fails unless the menu has been left.
	 */
	private static void closeMenu() throws Exception {
		if (GameHarness.inside("runMenuLoop")) {
			GameHarness.press(GameHarness.SOFT_RIGHT);
		}
		assertTrue(GameHarness.waitUntilLeft("runMenuLoop"));
	}

	/**
	 * Plays the purchase screen to its end: the fee text scrolled through and confirmed, each
	 * message confirmed, until the purchase is over.
	 */
	private static void payThroughBilling() throws Exception {
		assertTrue(GameHarness.waitFor("processItem"));
		// The deadline of GameHarness.LIMIT stops a purchase screen that never ends from hanging
		// the test; the assertion after the loop then fails instead.
		long end = System.currentTimeMillis() + GameHarness.LIMIT;
		while (GameHarness.inside("processItem") && System.currentTimeMillis() < end) {
			if (GameHarness.inside("runListLoop")) {
				// On the scrolling fee text, three steps down and then the left soft key confirm
				// it.
				GameHarness.press(GameHarness.DOWN, 3);
				GameHarness.press(GameHarness.SOFT_LEFT);
			} else if (GameHarness.inside("runMessageLoop") && !GameHarness.inside("showSendingNotice")) {
				GameHarness.press(GameHarness.SOFT_LEFT);
			} else {
				Thread.sleep(100);
			}
		}
		assertFalse(GameHarness.inside("processItem"));
	}

	@Test
	public void a_saveLoadAndEmptySlot() throws Exception {
		// Saves at a known spot with known gold so the loaded values can be told apart from those
		// set afterwards.
		GameHarness.place(200, 240);
		GameCore.inventory.gold = 555;
		menu(0);
		assertTrue(GameHarness.waitFor("runSlotPicker"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		// Saving leaves the menu open.
		closeMenu();
		// Saving to slot 1 leaves exactly one record in store rpg_slot0; opening with false fails
		// if the store was never created.
		RecordStore store = RecordStore.openRecordStore("rpg_slot0", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// Gold and position change after the save, so the values asserted at the end can only come
		// from the loaded record.
		GameCore.inventory.gold = 1;
		GameHarness.place(300, 400);
		menu(1);
		assertTrue(GameHarness.waitFor("runSlotPicker"));
		// Slot 2 is empty: told so and asked again.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		// Asked again, the cursor is back on slot 1.
		assertTrue(GameHarness.waitFor("runSlotPicker"));
		GameHarness.press(GameHarness.FIRE);
		// Loading closes the menu.
		assertTrue(GameHarness.waitUntilLeft("runMenuLoop"));
		assertEquals(555, GameCore.inventory.gold);
		assertEquals(200, GameCore.currentPanel.player.posX);
		assertEquals(240, GameCore.currentPanel.player.posY);
	}

	@Test
	public void b_overwriteAsksThenTheTitleLoadsTheSlot() throws Exception {
		GameCore.inventory.gold = 777;
		menu(0);
		assertTrue(GameHarness.waitFor("runSlotPicker"));
		// Slot 1 already holds a save, so saving there again shows a scroll list asking to
		// overwrite before the confirmation popup.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showScrollList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		closeMenu();
		// Gold is set to 2 so that only the load from the title can bring back 777.
		GameCore.inventory.gold = 2;
		menu(6);
		assertTrue(GameHarness.waitFor("showScrollList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runTitleMenu"));
		// The second title entry loads; confirming slot 1 leaves the title menu and puts the game
		// back in PLAY.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runSlotPicker"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runTitleMenu"));
		assertEquals(GameCore.PLAY, GameCore.state);
		assertEquals(777, GameCore.inventory.gold);
	}

	@Test
	public void c_settingsSaveOrDiscardAndComeBackAtStart() throws Exception {
		// Settings start from 3,1,0. Right changes the first, two steps down and right change the
		// third from 0 to 1, and fire asks whether to save.
		GameUi.settingValues = new int[] { 3, 1, 0 };
		menu(5);
		assertTrue(GameHarness.waitFor("runSettings"));
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runSettings"));
		closeMenu();
		assertEquals(1, GameUi.settingValues[2]);
		int volume = GameUi.settingValues[0];
		menu(5);
		assertTrue(GameHarness.waitFor("runSettings"));
		// Left changes the first setting again, but leaving with the right soft key discards it,
		// so the volume read before is unchanged.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("runSettings"));
		closeMenu();
		assertEquals(volume, GameUi.settingValues[0]);
		// The array is zeroed before loadSettings, so the values asserted afterwards must have
		// been read back from what was saved.
		GameUi.settingValues = new int[] { 0, 0, 0 };
		GameCore.loadSettings();
		assertEquals(volume, GameUi.settingValues[0]);
		assertEquals(1, GameUi.settingValues[1]);
		assertEquals(1, GameUi.settingValues[2]);
	}

	@Test
	public void d_purchasesAreRefusedUnpaid() throws Exception {
		// Rows 2, 4 and 3 each go through billing. Unpaid, none may change the multiplier, the
		// gold, the leader's level or the first purchase count.
		int gold = GameCore.inventory.gold;
		menu(2);
		payThroughBilling();
		closeMenu();
		menu(4);
		payThroughBilling();
		closeMenu();
		menu(3);
		payThroughBilling();
		closeMenu();
		assertEquals(1, GameCore.expMultiplier);
		assertEquals(gold, GameCore.inventory.gold);
		assertEquals(1, GameCore.inventory.members[0].level);
		assertEquals(0, GameCore.billing.purchaseCounts[0]);
		// Within three levels of the cap the cap must be bought first.
		GameCore.levelCap = 4;
		// The leader is level 1 and the cap is 4, so the cap is offered first in a list. After
		// unpaid billing a popup follows and the cap stays 4.
		menu(3);
		assertTrue(GameHarness.waitFor("showScrollListWithBack"));
		GameHarness.press(GameHarness.FIRE);
		payThroughBilling();
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		closeMenu();
		assertEquals(4, GameCore.levelCap);
		GameCore.levelCap = 30;
		// Above three multiples no more are offered.
		GameCore.expMultiplier = 4;
		// With the multiplier at 4 the menu answers with a popup and never reaches billing.
		menu(2);
		assertTrue(GameHarness.waitFor("showPopup"));
		assertFalse(GameHarness.inside("processItem"));
		GameHarness.press(GameHarness.FIRE);
		closeMenu();
		GameCore.expMultiplier = 1;
	}

	@Test
	public void e_unpaidKiteAndCareerSwitchRefuse() throws Exception {
		// The 9 key at 100,500 asks for the kite; unpaid, globalPhase is still 0 a few frames
		// later.
		Sprite player = GameHarness.place(100, 500);
		GameHarness.press(Screen.KEY_NUM9);
		payThroughBilling();
		GameHarness.waitFrames(4);
		assertEquals(0, Sprite.globalPhase);
		// variables[27] set to 1 lets the 3 key reach the career switch, which asks by popup
		// before billing. Refused, the leader's first skill stays id 0.
		GameCore.variables[27] = 1;
		GameHarness.press(Screen.KEY_NUM3);
		assertTrue(GameHarness.waitFor("showPopup"));
		GameHarness.press(GameHarness.FIRE);
		payThroughBilling();
		assertEquals(0, GameCore.inventory.members[0].getSkills()[0].id);
		assertEquals(1, player.moveMode);
	}

	@Test
	public void f_paidPurchasesGiveTheirEffects() throws Exception {
		// From here until the finally block every billing answers paid.
		BaseScreen.answerPaidForTest(true);
		try {
			int gold = GameCore.inventory.gold;
			menu(2);
			payThroughBilling();
			closeMenu();
			// One purchase on row 2 doubles the multiplier, adds 1000 gold and counts once in
			// purchaseCounts[0].
			assertEquals(2, GameCore.expMultiplier);
			assertEquals(gold + 1000, GameCore.inventory.gold);
			assertEquals(1, GameCore.billing.purchaseCounts[0]);
			// The kite: up on 9, down again on the landing field.
			GameHarness.place(100, 500);
			GameHarness.press(Screen.KEY_NUM9);
			payThroughBilling();
			GameHarness.waitFrames(4);
			// Paid, the kite is enabled and globalPhase goes to 2; pressing 9 again at the same
			// spot sets it back to 0.
			assertTrue(GameCore.kiteEnabled);
			assertEquals(2, Sprite.globalPhase);
			GameHarness.press(Screen.KEY_NUM9);
			assertEquals(0, Sprite.globalPhase);
			// The career switch swaps the skills of the two careers.
			GameHarness.press(Screen.KEY_NUM3);
			// Two popups are confirmed. Afterwards the leader's first skill is id 3, variables[27]
			// is cleared and variables[30] is set.
			assertTrue(GameHarness.waitFor("showPopup"));
			GameHarness.press(GameHarness.FIRE);
			assertTrue(GameHarness.waitFor("showPopup"));
			GameHarness.press(GameHarness.FIRE);
			assertTrue(GameHarness.waitUntilLeft("showPopup"));
			assertEquals(3, GameCore.inventory.members[0].getSkills()[0].id);
			assertEquals(0, GameCore.variables[27]);
			assertEquals(1, GameCore.variables[30]);
		} finally {
			// Resetting in finally keeps a failed assertion from leaving later tests with paid
			// answers.
			BaseScreen.answerPaidForTest(false);
		}
		// applyPurchase works without billing: after entries 1 and 4 the cap is 99, and entry 16
		// raises the companion exactly three levels.
		GameCore.applyPurchase(1);
		GameCore.applyPurchase(4);
		assertEquals(99, GameCore.levelCap);
		int level = GameCore.inventory.members[1].level;
		GameCore.applyPurchase(16);
		assertEquals(level + 3, GameCore.inventory.members[1].level);
	}

	@Test
	public void g_purchaseCountsStopAtTheLimitAndReadBack() throws Exception {
		// GameCore.billing is the shared purchase screen, so counts set here remain for the rest
		// of the game.
		FeatureUnlockScreen screen = GameCore.billing;
		screen.purchaseCounts[0] = 3;
		// With the first entry already at 3, tryPurchase(0) returns 2 and the count stays 3.
		assertEquals(2, screen.tryPurchase(0));
		// Counts and amountPaid are cleared before reading, so the asserts show both come from the
		// bytes; the read array has 20 entries although the cleared one had none.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		screen.amountPaid = 4;
		screen.writeState(new DataOutputStream(bytes));
		screen.purchaseCounts = new int[0];
		screen.amountPaid = 0;
		screen.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(3, screen.purchaseCounts[0]);
		assertEquals(20, screen.purchaseCounts.length);
		assertEquals(4, screen.amountPaid);
	}

	@Test
	public void h_savedGameReadsBackAsWritten() throws Exception {
		// Sets distinctive equipment, party, variable, chest, collection and kite values so each
		// one can be checked after a round trip through writeGame and readGame.
		GameCore.inventory.members[0].equip(0, null);
		GameCore.inventory.addEquipment(1, 1);
		GameCore.inventory.members[1].equip(1, ItemTable.lookup(1, 1));
		GameCore.inventory.members[1].inBattle = false;
		GameCore.variables[40] = 9;
		GameCore.chestFlags[0] = 3;
		GameCore.itemCollected[4] = true;
		GameCore.kiteEnabled = true;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameCore.writeGame(new DataOutputStream(bytes));
		// The companion and the gold are kept from before the read. readGame builds a new Hero, so
		// assertNotSame holds and the fields are compared one by one.
		Hero companion = GameCore.inventory.members[1];
		int gold = GameCore.inventory.gold;
		int[] place = GameCore.readGame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Hero read = GameCore.inventory.members[1];
		assertNotSame(companion, read);
		// Index 1 of the place readGame returns holds the player's x position.
		assertEquals(GameCore.currentPanel.player.posX, place[1]);
		assertEquals(gold, GameCore.inventory.gold);
		assertEquals(companion.level, read.level);
		assertEquals(companion.hp, read.hp);
		assertEquals(1, read.getEquipped(1).id);
		assertFalse(read.inBattle);
		assertEquals(companion.getSkills().length, read.getSkills().length);
		assertEquals(9, GameCore.variables[40]);
		assertEquals(3, GameCore.chestFlags[0]);
		assertTrue(GameCore.itemCollected[4]);
		assertTrue(GameCore.kiteEnabled);
		// The multiplier of 2 was bought in test f and is read back with the rest of the save.
		assertEquals(2, GameCore.expMultiplier);
	}
}
