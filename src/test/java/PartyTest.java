/*
 * Plays the team menu and its tabs through key presses on one game started once, checking the
 * hero, equipment, bag and collection screens and the shop on the map. Tests run in name order and
 * share state: equipment added in b is used again in c, and the shop in e refills the 金创药 sold in
 * c. openTab places the player, opens the team menu and picks a tab; closeMenus backs out until
 * that menu is gone. The last three tests call Hero, ItemStore and ItemTable directly to check
 * level, stat, equip and trade rules without screens.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The team menu's five tabs and the shop, played through keys, and the party rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
	/**
	 * Starts the game and a new game once; every test continues from the previous one's state.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.newGame();
	}

	/**
	 * Puts the player at 200,220 before the left soft key opens the team menu. tab counts rows
	 * down from the first, and screen names the method that must start running.
	 */
	private static void openTab(int tab, String screen) throws Exception {
		GameHarness.place(200, 220);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor("runTeamMenu"));
		GameHarness.press(GameHarness.DOWN, tab);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor(screen));
	}

	/**
	 * Each right soft key backs out one level, and six frames pass before the menu is checked
	 * again so the screen has time to change.
	 */
	private static void closeMenus() throws Exception {
		while (GameHarness.inside("runTeamMenu")) {
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitFrames(6);
		}
	}

	@Test
	public void a_heroStatusSkillsAndCompanionToggle() throws Exception {
		openTab(0, "runHeroMenu");
		// Pressing the left and then the right soft key must leave the hero screen still open.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.inside("runHeroMenu"));
		Hero companion = GameCore.inventory.members[1];
		// Right moves to the companion; each fire and choice toggles inBattle, first off and then
		// on again.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("showPopup"));
		assertFalse(companion.inBattle);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("showPopup"));
		assertTrue(companion.inBattle);
		closeMenus();
	}

	@Test
	public void b_equipmentIsPutOnRefusedAndTakenOff() throws Exception {
		Hero leader = GameCore.inventory.members[0];
		// Equipment ids 0 and 4 go into the bag so the slot's list has candidates.
		GameCore.inventory.addEquipment(0, 1);
		GameCore.inventory.addEquipment(4, 1);
		openTab(1, "runEquipMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		// Equipping moves the piece from the bag to the slot, so the bag count of id 0 drops to 0.
		assertEquals(0, leader.getEquipped(0).id);
		assertEquals(0, GameCore.inventory.countOf(Item.EQUIPMENT, 0));
		// 铁剑 needs level 5: refused with the hero's message.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		// The popup shows the hero's errorMessage, and the slot keeps id 0.
		assertEquals("等级不足，需要5级", leader.errorMessage);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, leader.getEquipped(0).id);
		// The blank cell past the candidates empties the slot.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertNull(leader.getEquipped(0));
		// Emptying the slot puts the piece back in the bag.
		assertEquals(1, GameCore.inventory.countOf(Item.EQUIPMENT, 0));
		closeMenus();
	}

	@Test
	public void c_bagEquipsUsesAndSells() throws Exception {
		Hero leader = GameCore.inventory.members[0];
		// Two of item 2, the 还魂丹, are added for the revive steps below.
		GameCore.inventory.addItem(2, 2);
		openTab(2, "runShopMenu");
		// Equipment tab: 青铜剑, back in the bag after 铁剑, on the leader after the stat changes
		// are confirmed.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("selectHero"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("confirmStatChange"));
		GameHarness.press(GameHarness.FIRE);
		// After the stat changes are confirmed, the leader wears id 0 again.
		assertEquals(0, leader.getEquipped(0).id);
		// Medicine tab: use one 金创药, then sell two.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.DOWN);
		// At hp 1 one 金创药 heals 150, giving 151.
		leader.hp = 1;
		GameHarness.press(GameHarness.FIRE);
		useSelected();
		assertEquals(151, leader.hp);
		assertEquals(2, GameCore.inventory.countOf(Item.ITEM, 0));
		int gold = GameCore.inventory.gold;
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("sellOrBuy"));
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		// Selling two earns 40, so each sells for 20, and none are left.
		assertEquals(gold + 40, GameCore.inventory.gold);
		assertEquals(0, GameCore.inventory.countOf(Item.ITEM, 0));
		// 还魂丹, next in the medicine tab: refused while nobody is down, then raises the fallen.
		Hero companion = GameCore.inventory.members[1];
		// The first use, with nobody down, is refused and the count stays 2. With the companion's
		// hp at 0, one is used and hp returns to 200 or maxHp, whichever is lower.
		useSelected();
		assertEquals(2, GameCore.inventory.countOf(Item.ITEM, 2));
		companion.hp = 0;
		useSelected();
		assertEquals(Math.min(companion.maxHp, 200), companion.hp);
		assertEquals(1, GameCore.inventory.countOf(Item.ITEM, 2));
		closeMenus();
	}

	/**
	 * Confirms the selected entry, picks the first hero in the list, then waits for the result
	 * popup to appear and close; the caller's assertions read the outcome.
	 */
	private static void useSelected() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("chooseFromList"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showPopup"));
		assertTrue(GameHarness.waitUntilLeft("showPopup"));
	}

	@Test
	public void d_collectionsShowOnlyKnownEntries() throws Exception {
		// The tablet's script makes 古玉佩 known and collected.
		GameHarness.place(280, 300);
		// Two fire presses at 280,300 start the tablet's script; the test waits until the script
		// has finished.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntilLeft("runScript"));
		openTab(3, "runPartyMenu");
		// The first entry is known and opens its detail; the second, reached by DOWN, does not.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("showItemDetail"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("showItemDetail"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameHarness.inside("showItemDetail"));
		// Backing out and moving down opens another collection, whose first entry shows no detail
		// either.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runPartyMenu"));
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameHarness.inside("showItemDetail"));
		closeMenus();
		// Known monsters, the defeated ones first: 野狼 was only seen.
		boolean[] seen = { true, true, true }, beaten = { true, false, true };
		// Entries 0 to 2 are marked seen, and only 0 and 2 are marked defeated.
		System.arraycopy(seen, 0, GameCore.itemDiscovered, 0, 3);
		System.arraycopy(beaten, 0, GameCore.itemCollected, 0, 3);
		Item[] monsters = ItemTable.getCollection(5);
		// sortItems is private, so reflection calls it with the collection and the count 3;
		// defeated entries come first, giving the order 0,2,1.
		Method sort = GameUi.class.getDeclaredMethod("sortItems", new Class[] { Item[].class, int.class });
		sort.setAccessible(true);
		sort.invoke(null, new Object[] { monsters, new Integer(3) });
		assertEquals("0,2,1", monsters[0].id + "," + monsters[1].id + "," + monsters[2].id);
	}

	@Test
	public void e_shopSellsUntilTheSilverRunsOut() throws Exception {
		// With 100 silver, RIGHT raises the amount and fire buys two, leaving 20, so each costs
		// 40.
		GameCore.inventory.gold = 100;
		GameHarness.place(280, 200);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runShop"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("sellOrBuy"));
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(20, GameCore.inventory.gold);
		assertEquals(2, GameCore.inventory.countOf(Item.ITEM, 0));
		GameHarness.press(GameHarness.FIRE);
		// 20 silver buys no more: refused before an amount is asked.
		assertTrue(GameHarness.waitFor("showPopup"));
		assertTrue(GameHarness.waitUntilLeft("sellOrBuy"));
		assertEquals(2, GameCore.inventory.countOf(Item.ITEM, 0));
		// The right soft key leaves the shop.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitUntilLeft("runShop"));
	}

	@Test
	public void f_levelsRiseToTheCapWithStats() {
		Hero hero = new Hero(2, 2, "test");
		int life = hero.maxHp;
		// Adding 250 experience gains one level and leaves 150, so reaching level 2 used 100.
		assertEquals(1, hero.addExp(250));
		assertEquals(2, hero.level);
		assertEquals(150, hero.exp);
		assertTrue(hero.maxHp > life);
		// With the cap at 3, 1000 more experience gives only one level, and experience stops one
		// short of levelExp[3].
		GameCore.levelCap = 3;
		assertEquals(1, hero.addExp(1000));
		assertEquals(3, hero.level);
		assertEquals(GameCore.levelExp[3] - 1, hero.exp);
		GameCore.levelCap = 30;
	}

	@Test
	public void g_statChangesAndEquipRefusals() {
		Hero leader = new Hero(0, 0, "test");
		Hero companion = new Hero(1, 1, "test");
		// Equipment 0 against the leader's current gear gives nine signed differences. 铁剑 (id 4)
		// gives null below level 5.
		String[] changes = leader.getStatChanges(ItemTable.lookup(1, 0));
		assertEquals("+6,+10,0,0,0,+1,+2,0,0", join(changes));
		Item ironSword = ItemTable.lookup(1, 4);
		assertNull(leader.getStatChanges(ironSword));
		leader.level = 5;
		companion.level = 5;
		// At level 5 the leader may wear 铁剑 but the companion may not; the entry of kind 0 has no
		// stat changes.
		assertTrue(leader.canEquip(Item.EQUIPMENT, ironSword));
		assertFalse(companion.canEquip(Item.EQUIPMENT, ironSword));
		assertNull(leader.getStatChanges(ItemTable.lookup(0, 0)));
	}

	@Test
	public void h_tradeLimitsAndSkillCosts() {
		// 130 silver buys three of item 0. After holding 98, only one more fits, while all 98 can
		// be sold.
		ItemStore store = new ItemStore();
		store.gold = 130;
		assertEquals(3, store.getTradeLimit(0, Item.ITEM, false));
		store.addItem(0, 98);
		assertEquals(1, store.getTradeLimit(0, Item.ITEM, false));
		assertEquals(98, store.getTradeLimit(0, Item.ITEM, true));
		// With discount 2 and 99 held, no more of item 0 fits, while item 1 allows four.
		GameCore.discount = 2;
		store.addItem(0, 1);
		assertEquals(0, store.getTradeLimit(0, Item.ITEM, false));
		assertEquals(4, store.getTradeLimit(1, Item.ITEM, false));
		GameCore.discount = 1;
		Hero hero = new Hero(1, 1, "test");
		Item sweep = ItemTable.lookup(2, 1);
		// With no rage, the skill is refused with 怒气不足. Rage 30 is enough, and one seal turn
		// refuses it again.
		assertFalse(hero.canEquip(Item.SKILL, sweep));
		assertEquals("怒气不足", hero.errorMessage);
		hero.rage = 30;
		assertTrue(hero.canEquip(Item.SKILL, sweep));
		hero.sealTurns = 1;
		assertFalse(hero.canEquip(Item.SKILL, sweep));
		// replaceSkill(0, 3) swaps the first learned skill for id 3 and keeps the second.
		hero.learnSkill(0);
		hero.learnSkill(2);
		hero.replaceSkill(0, 3);
		assertEquals(3, hero.getSkills()[0].id);
		assertEquals(2, hero.getSkills()[1].id);
	}

	/**
	 * Joins the values with commas so a whole result compares as one string.
	 */
	private static String join(String[] values) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			text.append(i > 0 ? "," : "").append(values[i]);
		}
		return text.toString();
	}
}
