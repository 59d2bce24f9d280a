import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn battle: the fighting members choose their commands on GameUi's battle screens, then
 * the enemies act, then poison, burn and the other effects count down. Returns 0 on victory, 1
 * after fleeing and 2 when the party falls.
 */
public class Battle {
	public static final int WON = 0;
	public static final int FLED = 1;
	public static final int LOST = 2;

	public static Battle current;
	public static int mode;
	public static int result;

	// name per enemy kind
	private static final String[] enemyNames = { "山贼", "野狼", "山贼头目" };
	// life, low attack, high attack, defense, critical, hit, dodge, resistance, experience,
	// silver, collection entry
	private static final int[][] enemyData = {
			{ 120, 14, 20, 6, 300, 85, 300, 5, 40, 30, 0 },
			{ 90, 12, 18, 4, 500, 90, 800, 0, 30, 10, 1 },
			{ 400, 24, 34, 12, 800, 90, 500, 20, 200, 150, 2 } };
	// the enemy kinds of each battle id
	private static final int[][] battles = { { 0, 1 }, { 2, 0 } };
	// what the battle shop sells
	private static final int[] shopGoods = { 0, 1, 2, 3 };

	public Hero[] party = new Hero[0];
	public Hero2[] enemies;
	private int[] rewards;
	private int[] entries;
	private boolean[] defending = new boolean[0];
	private Vector numbers = new Vector();

	/**
	 * Each pass of the loop is one round and runs until checkEnd or a flight sets the result.
	 */
	public int run(short id, int battleMode, int flags) {
		current = this;
		mode = battleMode;
		result = -1;
		party = GameCore.inventory.getParty(true);
		defending = new boolean[party.length];
		int[] kinds = battles[id];
		enemies = new Hero2[kinds.length];
		rewards = new int[] { 0, 0 };
		entries = new int[kinds.length];
		for (int i = 0; i < kinds.length; i++) {
			enemies[i] = createEnemy(kinds[i]);
			rewards[0] += enemyData[kinds[i]][8];
			rewards[1] += enemyData[kinds[i]][9];
			entries[i] = enemyData[kinds[i]][10];
			// An enemy's entry is marked discovered as soon as the battle starts; finish marks it
			// collected only on victory.
			GameCore.itemDiscovered[entries[i]] = true;
		}
		GameUi.loadBattleAssets();
		GameUi.resetShake();
		GameUi.waitFrames(4);
		while (result < 0) {
			playRound();
		}
		finish();
		GameUi.releaseBattleAssets();
		current = null;
		Screen.resetKeys();
		return result;
	}

	public static Hero2 createEnemy(int kind) {
		int[] data = enemyData[kind];
		Hero2 enemy = new Hero2();
		enemy.name = enemyNames[kind];
		// Enemy member ids start at 4, after the ids the party uses.
		enemy.memberId = 4 + kind;
		enemy.hp = enemy.maxHp = data[0];
		enemy.minAttack = data[1];
		enemy.maxAttack = data[2];
		enemy.defense = data[3];
		enemy.critical = data[4];
		enemy.hitRate = data[5];
		enemy.dodge = data[6];
		enemy.resistance = data[7];
		return enemy;
	}

	private void playRound() {
		// Order per round: every member, then every enemy, then the countdowns. Any action can end
		// the battle, so each loop stops once the result is set.
		for (int i = 0; i < party.length && result < 0; i++) {
			// Cleared at the start of the member's own turn, so a defend lasts through the enemy
			// phase. Fallen and stunned members lose it too.
			defending[i] = false;
			if (party[i].hp > 0 && party[i].stunTurns <= 0) {
				playerTurn(i);
				checkEnd();
			}
		}
		for (int i = 0; i < enemies.length && result < 0; i++) {
			if (enemies[i].hp > 0 && enemies[i].stunTurns <= 0) {
				// A confused enemy strikes a living enemy, possibly itself. The list is never
				// empty: the acting enemy is alive, and checkEnd has stopped the round once the
				// party has fallen.
				Hero2[] targets = alive(enemies[i].confuseTurns > 0 ? enemies : party);
				// random(n) rolls 0 to n inclusive, so any living target can be picked.
				hit(enemies[i], targets[MathUtil.random(targets.length - 1)], 100);
				GameUi.waitFrames(6);
				checkEnd();
			}
		}
		if (result < 0) {
			countDown(party);
			countDown(enemies);
			checkEnd();
		}
	}

	/**
	 * Commands 1 attack, 2 skill, 3 item, 4 defend, 5 flee, 6 buy; going back from a choice asks
	 * for the command again.
	 */
	private void playerTurn(int index) {
		Hero hero = party[index];
		int command = 1;
		while (true) {
			// The last command is passed back, so after a cancelled choice the same command is
			// offered again.
			command = GameUi.pickTarget(hero, command);
			if (command == 1) {
				Hero2[] target = GameUi.selectUnits(alive(enemies), 1, true);
				if (target != null && target.length > 0) {
					hero.rage = Math.min(hero.maxRage, hero.rage + 10);
					hit(hero, target[0], 100);
					return;
				}
			} else if (command == 2) {
				Item skill = hero.getSkills().length == 0 ? null : GameUi.pickItemFor(hero.getSkills(), hero);
				if (skill != null && useSkill(hero, skill)) {
					return;
				}
			} else if (command == 3) {
				Item item = GameUi.pickBattleItem(GameCore.inventory.filterItems(new int[] { 0, 2 }, true, true), hero);
				if (item != null && useItem(item)) {
					return;
				}
			} else if (command == 4) {
				defending[index] = true;
				hero.rage = Math.min(hero.maxRage, hero.rage + 10);
				addEffect(hero, 24, true, 1);
				return;
			} else if (command == 5) {
				if (MathUtil.random(99) < 50) {
					GameUi.showPopup(GameCore.graphics, "逃跑成功", 10, 0);
					result = FLED;
				} else {
					GameUi.showPopup(GameCore.graphics, "逃跑失败", 10, 0);
				}
				return;
			} else if (command == 6) {
				// Buying does not use up the turn; the loop asks for a command again.
				GameUi.runBattleShop(hero, ItemTable.createShop(0, shopGoods));
			}
		}
	}

	/**
	 * Pays the skill's spirit or rage and applies it: healing to the party, else damage and its
	 * status to up to its number of chosen enemies.
	 */
	public boolean useSkill(Hero hero, Item skill) {
		Hero2[] targets;
		if (skill.heals) {
			targets = alive(party);
		} else {
			targets = GameUi.selectUnits(alive(enemies), skill.targets, true);
			if (targets == null || targets.length == 0) {
				return false;
			}
		}
		// Paid only after the targets are chosen, so backing out of the choice costs nothing.
		if (skill.costType == 0) {
			hero.mp -= hero.spiritCost(skill);
		} else if (skill.costType == 1) {
			hero.rage -= hero.rageCost(skill);
		}
		for (int i = 0; i < targets.length; i++) {
			if (skill.heals) {
				// Healing scales with the healer's top attack: maxAttack 40 at power 150 gives 60,
				// up to each target's maxHp.
				int amount = hero.maxAttack * skill.power / 100;
				targets[i].hp = Math.min(targets[i].maxHp, targets[i].hp + amount);
				show(targets[i], "+" + amount);
			} else if (hit(hero, targets[i], skill.power) && skill.status >= 0) {
				inflict(targets[i], skill.status, skill.turns);
			}
		}
		GameUi.waitFrames(8);
		return true;
	}

	/**
	 * Medicine on the party, or a battle item thrown at a chosen enemy.
	 */
	private boolean useItem(Item item) {
		if (item.kind == 2) {
			Hero2[] target = GameUi.selectUnits(alive(enemies), 1, true);
			if (target == null || target.length == 0) {
				return false;
			}
			// A thrown item skips the hit roll, but defense still cuts its damage.
			damage(target[0], item.power);
		} else {
			boolean used = false;
			for (int i = 0; i < party.length; i++) {
				// The item is tried on every member and is used up once if it helped any of them.
				used |= ItemStore.apply(item, party[i]);
			}
			if (!used) {
				GameUi.showPopup(GameCore.graphics, "现在不需要使用" + item.name, 10, 0);
				return false;
			}
		}
		GameCore.inventory.remove(item, 1);
		GameUi.waitFrames(6);
		return true;
	}

	/**
	 * One blow at power percent: it misses ("闪避") when a roll of 0 to 99 reaches the hit rate
	 * less the target's dodge percent, and doubles on a critical roll.
	 */
	public boolean hit(Hero2 attacker, Hero2 target, int power) {
		// Dodge is in hundredths of a percent: hit rate 85 against dodge 300 leaves 82, so rolls 0
		// to 81 hit.
		if (MathUtil.random(99) >= attacker.hitRate - target.dodge / 100) {
			show(target, "闪避");
			return false;
		}
		int amount = MathUtil.randomRange(attacker.minAttack, attacker.maxAttack) * power / 100;
		// Critical is out of 10000: 300 doubles about 3 blows in 100.
		if (MathUtil.random(9999) < attacker.critical) {
			amount *= 2;
			GameUi.startFlash(2, 0xffffff);
		}
		damage(target, amount);
		return true;
	}

	/**
	 * Cut by the target's defense percent (at most 80), halved while it defends, at least 1.
	 */
	public void damage(Hero2 target, int amount) {
		// For example, a reduction of 20 turns 50 damage into 40. A defending member then takes
		// half of that, still at least 1.
		int reduction = Math.min(80, target.defense / target.damageRatio + target.damageReduction);
		amount = Math.max(1, amount * (100 - reduction) / 100);
		for (int i = 0; i < party.length; i++) {
			if (party[i] == target) {
				if (defending[i]) {
					amount = Math.max(1, amount / 2);
				}
				// A party member gains 5 rage for each hit taken, up to maxRage.
				party[i].rage = Math.min(party[i].maxRage, party[i].rage + 5);
				GameUi.startShake(true, false);
			}
		}
		target.hp = Math.max(0, target.hp - amount);
		show(target, "-" + amount);
	}

	/**
	 * Status 0 poison, 1 seal, 2 stun, 3 burn, 4 confusion; the target's resistance percent may
	 * shake it off.
	 */
	public static void inflict(Hero2 target, int status, int turns) {
		if (MathUtil.random(99) < target.resistance) {
			return;
		}
		// A new status replaces the turns left rather than adding to them; an unknown status does
		// nothing after the resistance roll.
		if (status == 0) {
			target.poisonTurns = turns;
		} else if (status == 1) {
			target.sealTurns = turns;
		} else if (status == 2) {
			target.stunTurns = turns;
		} else if (status == 3) {
			target.burnTurns = turns;
		} else if (status == 4) {
			target.confuseTurns = turns;
		}
	}

	public static void addEffect(Hero2 unit, int icon, boolean positive, int turns) {
		// When the effect list is full the new effect is dropped without notice.
		if (unit.effectCount < unit.effects.length) {
			Item effect = new Item();
			effect.icon = icon;
			effect.positive = positive;
			effect.turns = turns;
			unit.effects[unit.effectCount++] = effect;
			unit.buffCount = unit.effectCount;
		}
	}

	/**
	 * End of a round: poison takes a tenth of the life, burn burnDamage, then every status and
	 * effect loses a turn and expired effects go.
	 */
	public void countDown(Hero2[] units) {
		for (int i = 0; i < units.length; i++) {
			Hero2 unit = units[i];
			if (unit.hp <= 0) {
				continue;
			}
			if (unit.poisonTurns > 0) {
				// Poison takes a tenth of maxHp with a minimum of 1: 120 loses 12, 5 loses 1.
				damageOverTime(unit, Math.max(1, unit.maxHp / 10));
			}
			if (unit.burnTurns > 0) {
				damageOverTime(unit, Hero2.burnDamage);
			}
			unit.poisonTurns = Math.max(0, unit.poisonTurns - 1);
			unit.burnTurns = Math.max(0, unit.burnTurns - 1);
			unit.sealTurns = Math.max(0, unit.sealTurns - 1);
			unit.stunTurns = Math.max(0, unit.stunTurns - 1);
			unit.confuseTurns = Math.max(0, unit.confuseTurns - 1);
			int kept = 0;
			// Expired effects are dropped by compacting the array in place. An effect added with 1
			// turn, like defending's, ends this same round.
			for (int e = 0; e < unit.effectCount; e++) {
				if (--unit.effects[e].turns > 0) {
					unit.effects[kept++] = unit.effects[e];
				}
			}
			unit.effectCount = kept;
			unit.buffCount = kept;
		}
	}

	private void damageOverTime(Hero2 unit, int amount) {
		unit.hp = Math.max(0, unit.hp - amount);
		show(unit, "-" + amount);
	}

	private void checkEnd() {
		if (result >= 0) {
			return;
		}
		// Enemies are checked first, so the battle counts as won when both sides fall at once.
		if (alive(enemies).length == 0) {
			result = WON;
		} else if (alive(party).length == 0) {
			result = LOST;
		}
	}

	/**
	 * Victory pays experience and silver and collects the enemies' entries; a defeat is told.
	 * Statuses and effects end with the battle.
	 */
	private void finish() {
		GameUi.waitFrames(6);
		if (result == WON) {
			// The cast holds because alive returns a Hero[] when given the party.
			Hero[] standing = (Hero[]) alive(party);
			GameUi.showPopup(GameCore.graphics, "战斗胜利|获得经验" + rewards[0] + "|获得" + rewards[1] + "两银子", -1, 0);
			GameCore.inventory.addMoney(rewards[1]);
			// Only members still standing share the experience, each getting the full amount.
			for (int i = 0; i < standing.length; i++) {
				if (standing[i].addExp(rewards[0]) > 0) {
					GameUi.showPopup(GameCore.graphics, "#1" + standing[i].name + "#0升到了" + standing[i].level + "级", -1, 0);
				}
			}
			for (int i = 0; i < entries.length; i++) {
				GameCore.itemCollected[entries[i]] = true;
			}
		} else if (result == LOST) {
			GameUi.showPopup(GameCore.graphics, "全军覆没", -1, 0);
		}
		for (int i = 0; i < party.length; i++) {
			party[i].poisonTurns = party[i].sealTurns = party[i].stunTurns = party[i].burnTurns = party[i].confuseTurns = 0;
			party[i].effectCount = 0;
		}
	}

	public static Hero2[] alive(Hero2[] units) {
		Vector standing = new Vector();
		for (int i = 0; i < units.length; i++) {
			if (units[i].hp > 0) {
				standing.addElement(units[i]);
			}
		}
		// The copy keeps the runtime type of the input, so a party list can be cast back to
		// Hero[].
		Hero2[] list = units instanceof Hero[] ? new Hero[standing.size()] : new Hero2[standing.size()];
		standing.copyInto(list);
		return list;
	}

	private void show(Hero2 unit, String text) {
		// Each number lives 12 frames. In draw it starts 16 pixels above the unit's line and rises
		// 2 pixels a frame.
		numbers.addElement(new Object[] { unit, text, new int[] { 12 } });
	}

	/**
	 * The enemies above, the party below, a mark over the chosen units and the numbers rising
	 * from the units they hit.
	 */
	public void draw() {
		Graphics g = GameCore.graphics;
		drawUnits(g, enemies, GameCore.loadImage("/monster.png"), 90);
		for (int i = 0; i < party.length; i++) {
			Image image = GameCore.loadImage("/a_role0" + (party[i].roleIndex + 1) + ".png");
			drawUnit(g, party[i], image, x(party, i), 190);
		}
		// Walked backwards so that removing an expired number does not skip the next one.
		for (int i = numbers.size() - 1; i >= 0; i--) {
			Object[] number = (Object[]) numbers.elementAt(i);
			Hero2 unit = (Hero2) number[0];
			int[] timer = (int[]) number[2];
			int y = (isEnemy(unit) ? 90 : 190) - 40 + timer[0] * 2;
			GameUi.drawDigitText(g, (String) number[1], x(isEnemy(unit) ? enemies : party, indexOf(unit)), y, true);
			if (--timer[0] <= 0) {
				numbers.removeElementAt(i);
			}
		}
	}

	private void drawUnits(Graphics g, Hero2[] units, Image image, int y) {
		for (int i = 0; i < units.length; i++) {
			drawUnit(g, units[i], image, x(units, i), y);
		}
	}

	private void drawUnit(Graphics g, Hero2 unit, Image image, int x, int y) {
		if (unit.hp > 0) {
			g.drawRegion(image, 0, 0, 16, 24, 0, x - 8, y - 24, Graphics.TOP | Graphics.LEFT);
		}
		if (unit.selected) {
			g.setColor(0xffff00);
			g.fillTriangle(x - 5, y - 34, x + 5, y - 34, x, y - 28);
		}
	}

	private boolean isEnemy(Hero2 unit) {
		return !(unit instanceof Hero);
	}

	private int indexOf(Hero2 unit) {
		Hero2[] units = isEnemy(unit) ? enemies : party;
		for (int i = 0; i < units.length; i++) {
			if (units[i] == unit) {
				return i;
			}
		}
		// A unit that is not found is drawn at the first slot.
		return 0;
	}

	private int x(Hero2[] units, int index) {
		// Spreads the units evenly over 240 pixels: two units stand at 80 and 160.
		return 240 * (index + 1) / (units.length + 1);
	}
}
