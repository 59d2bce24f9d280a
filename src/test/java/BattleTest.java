/*
 * Tests run in name order and share the game started once for the class, so each test depends on
 * where the previous one stopped. The first two tests go on in the same battle through
 * Battle.current. The third needs the monster that the second test disabled. The last two build a
 * Battle by hand and call its rules directly, with no game loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A battle started by walking into the monster of map 0, won with attack, a skill and an item,
 * then one lost; and the rules the battle rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Runs once for the whole class, so every test begins with play already under way on map 0.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.newGame();
	}

	/**
	 * Read from the current panel on each call rather than kept, so it always gives entity 11 of
	 * whichever panel is current.
	 */
	private static Sprite monster() {
		return GameCore.currentPanel.entities[11];
	}

	private static void touchMonster() throws Exception {
		Sprite monster = monster();
		// The leader is placed on the monster's own position; the battle counts as started once
		// the game's thread reaches pickTarget.
		GameHarness.place(monster.posX, monster.posY);
		assertTrue(GameHarness.waitFor("pickTarget"));
	}

	@Test
	public void a_touchingTheMonsterStartsTheBattle() throws Exception {
		touchMonster();
		assertEquals(1, Battle.mode);
		assertEquals("山贼", Battle.current.enemies[0].name);
		assertEquals("野狼", Battle.current.enemies[1].name);
		assertEquals(2, Battle.current.party.length);
		assertTrue(GameCore.itemDiscovered[0]);
	}

	@Test
	public void b_attackSkillAndItemWinTheFight() throws Exception {
		Battle battle = Battle.current;
		Hero leader = battle.party[0];
		// Hit rates of 200 and enemy hit points of 1 let each blow land and fell its target. The
		// leader drops to 10 hit points so that the later heal shows as a rise.
		leader.hitRate = 200;
		leader.hp = 10;
		battle.party[1].hitRate = 200;
		battle.enemies[0].hp = 1;
		battle.enemies[1].hp = 1;
		battle.enemies[1].hitRate = 0;
		int mp = leader.mp;
		int gold = GameCore.inventory.gold;
		int exp = leader.exp;
		// The leader's skill: 剑气斩 on the first enemy.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("pickItemFor"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("selectUnits"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("pickTarget"));
		// Per these assertions the skill costs 10 MP and fells the enemy with 1 hit point.
		assertEquals(mp - 10, leader.mp);
		assertEquals(0, battle.enemies[0].hp);
		// The companion's item: 金创药 heals the leader.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("pickItemGrid"));
		GameHarness.press(GameHarness.FIRE);
		// Waiting until the grid is left lets the item's use finish before its count and the
		// leader's hit points are read.
		assertTrue(GameHarness.waitUntilLeft("pickItemGrid"));
		assertEquals(2, GameCore.inventory.countOf(Item.ITEM, 0));
		assertTrue(leader.hp > 10);
		// The next round the leader attacks the last enemy.
		assertTrue(GameHarness.waitFor("pickTarget"));
		// Fire at pickTarget is the plain attack, and fire in selectUnits aims it at the one enemy
		// left.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("selectUnits"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.confirmPopupsUntilBattleEnds();
		assertNull(Battle.current);
		assertEquals(Battle.WON, Battle.result);
		// The win pays 40 gold; the experience check also accepts a leader above level 1.
		assertEquals(gold + 40, GameCore.inventory.gold);
		assertTrue(leader.exp != exp || leader.level > 1);
		assertTrue(GameCore.itemCollected[0] && GameCore.itemCollected[1]);
		// The beaten monster is left disabled, and the next test relies on that.
		assertFalse(monster().enabled);
	}

	@Test
	public void c_theMonsterReturnsAndAFallenPartyLandsOnTheTitle() throws Exception {
		// The monster stands still for 300 of the game's frames, then walks and fights again. The
		// leader waits away from it.
		GameHarness.place(200, 300);
		// Up to 32 waits of 10 frames, 320 in all, cover the 300 frames the monster stays away.
		for (int i = 0; i < 32 && !monster().enabled; i++) {
			GameHarness.waitFrames(10);
		}
		assertTrue(monster().enabled);
		// A full party of four fights a monster that carries only its return flag and battle id.
		GameCore.inventory.addMember(new Hero(2, 2, "test"));
		GameCore.inventory.addMember(new Hero(3, 3, "test"));
		monster().params = new short[] { 1, 0 };
		touchMonster();
		Battle battle = Battle.current;
		assertEquals(4, battle.party.length);
		for (int i = 0; i < battle.enemies.length; i++) {
			// An attack of 5000 with a hit rate of 200 lets each enemy blow fell a member.
			battle.enemies[i].minAttack = battle.enemies[i].maxAttack = 5000;
			battle.enemies[i].hitRate = 200;
		}
		// Every member defends, round after round, until the enemies have felled them all.
		long end = System.currentTimeMillis() + GameHarness.LIMIT;
		// The loop also ends if the game's thread is gone, so a crash shows up as a failed
		// assertion.
		while (!GameHarness.inside("showPopup") && GameHarness.gameThread() != null && System.currentTimeMillis() < end) {
			if (GameHarness.inside("pickTarget")) {
				// Three presses down move the cursor to defend; keys go in only while the thread
				// is in pickTarget, so the enemy turns run untouched.
				GameHarness.press(GameHarness.DOWN, 3);
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.waitFrames(1);
		}
		assertTrue(GameHarness.waitFor("showPopup"));
		// Confirming the defeat popup returns the game to the title menu.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor("runTitleMenu"));
		assertEquals(Battle.LOST, Battle.result);
	}

	@Test
	public void d_damageDodgeCriticalAndDefense() {
		// Two copies of enemy 0; critical 0 keeps the first blow plain.
		Battle battle = new Battle();
		Hero2 attacker = Battle.createEnemy(0);
		Hero2 target = Battle.createEnemy(0);
		attacker.minAttack = attacker.maxAttack = 100;
		attacker.critical = 0;
		attacker.hitRate = 200;
		target.hp = target.maxHp = 1000;
		target.defense = 50;
		target.damageRatio = 10;
		target.damageReduction = 0;
		assertTrue(battle.hit(attacker, target, 100));
		// Attack 100 against defense 50 with damage ratio 10 is expected to cost 95 of the 1000.
		assertEquals(1000 - 95, target.hp);
		attacker.critical = 10000;
		battle.hit(attacker, target, 150);
		// With critical 10000 the blow of 150 is critical and costs 285, which leaves 620.
		assertEquals(905 - 285, target.hp);
		target.defense = 5000;
		battle.damage(target, 100);
		// Even a defense of 5000 still lets damage of 100 take 20.
		assertEquals(620 - 20, target.hp);
		attacker.hitRate = 0;
		// A miss makes hit return false and leaves the 600 hit points as they were.
		assertFalse(battle.hit(attacker, target, 100));
		assertEquals(600, target.hp);
		battle.damage(target, 5000);
		// Damage beyond the remaining hit points stops at 0.
		assertEquals(0, target.hp);
	}

	@Test
	public void e_statusesCountDownAndResistanceShakesThemOff() {
		// Resistance 0 lets every status take hold; countDown runs one round's ticks on the units
		// it is given.
		Battle battle = new Battle();
		Hero2 unit = Battle.createEnemy(2);
		unit.resistance = 0;
		Battle.inflict(unit, 0, 2);
		Battle.inflict(unit, 3, 1);
		Battle.inflict(unit, 2, 1);
		Battle.addEffect(unit, 24, true, 1);
		battle.countDown(new Hero2[] { unit });
		// The expected hit points start from 400: one round takes 40 and then Hero2.burnDamage. It
		// also takes one turn off each count, which ends the one-turn statuses and the one-turn
		// effect.
		assertEquals(400 - 40 - Hero2.burnDamage, unit.hp);
		assertEquals(1, unit.poisonTurns);
		assertEquals(0, unit.burnTurns);
		assertEquals(0, unit.stunTurns);
		assertEquals(0, unit.effectCount);
		battle.countDown(new Hero2[] { unit });
		assertEquals(0, unit.poisonTurns);
		unit.resistance = 100;
		// With resistance 100, the three-turn status given here leaves sealTurns at zero.
		Battle.inflict(unit, 1, 3);
		assertEquals(0, unit.sealTurns);
	}
}
