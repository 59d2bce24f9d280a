import java.util.Vector;

/**
 * A party member: level and experience, rage, six equipment slots and the learned skills. Stats
 * are the role's base values grown by level, plus every equipped piece.
 */
public class Hero extends Hero2 {
	// Per role: life, spirit, low attack, high attack, defense, critical, hit, dodge, resistance
	// at level 1, then the growth per level of the first five.
	private static final int[][] roleStats = {
			{ 320, 80, 18, 26, 10, 500, 90, 500, 5, 40, 10, 4, 5, 2 },
			{ 260, 120, 14, 22, 8, 800, 95, 1000, 5, 30, 15, 3, 4, 2 },
			{ 240, 160, 12, 18, 6, 300, 90, 600, 10, 25, 20, 3, 4, 1 },
			{ 360, 60, 16, 24, 14, 300, 85, 300, 5, 45, 8, 3, 4, 3 } };

	public int level = 1;
	public int exp;
	public int rage;
	public int maxRage = 100;
	public boolean inBattle = true;
	public int roleIndex;
	public String errorMessage = "";
	public Item[] equipment = new Item[6];
	public Vector skills = new Vector();

	/**
	 * recalculate must run before hp and mp are filled, because hp and mp start at 0 and
	 * recalculate only lowers them to the maximums.
	 */
	public Hero(int memberId, int roleIndex, String name) {
		this.memberId = memberId;
		this.roleIndex = roleIndex;
		this.name = name;
		recalculate();
		hp = maxHp;
		mp = maxMp;
	}

	public Item[] getSkills() {
		Item[] list = new Item[skills.size()];
		skills.copyInto(list);
		return list;
	}

	/**
	 * Learning a skill already held does nothing, so no skill appears twice.
	 */
	public void learnSkill(int skillId) {
		for (int i = 0; i < skills.size(); i++) {
			if (((Item) skills.elementAt(i)).id == skillId) {
				return;
			}
		}
		skills.addElement(ItemTable.lookup(2, skillId));
	}

	/**
	 * Swaps the learned skill oldId for newId in the same place; a skill not learned is left
	 * alone.
	 */
	public void replaceSkill(int oldId, int newId) {
		for (int i = 0; i < skills.size(); i++) {
			if (((Item) skills.elementAt(i)).id == oldId) {
				// Keeps the list order, so the skill menu position does not move.
				skills.setElementAt(ItemTable.lookup(2, newId), i);
				return;
			}
		}
	}

	public Item[] getEquipment() {
		// A copy, so callers cannot change the worn slots without equip.
		Item[] slots = new Item[equipment.length];
		System.arraycopy(equipment, 0, slots, 0, equipment.length);
		return slots;
	}

	public Item getEquipped(int slot) {
		return equipment[slot];
	}

	/**
	 * The bag's pieces for that slot.
	 */
	public Item[] getEquipable(int slot) {
		// The slot number is matched against each piece's kind, the field ItemTable fills with the
		// slot.
		return GameCore.inventory.listItems(new int[] { slot });
	}

	/**
	 * Equipment needs the level and the role; a skill needs to be unsealed and its cost paid.
	 * errorMessage tells why not.
	 */
	public boolean canEquip(int category, Item item) {
		if (category == Item.EQUIPMENT) {
			if (item.level > level) {
				errorMessage = "等级不足，需要" + item.level + "级";
				return false;
			}
			// Bit roleIndex of roleMask must be set; mask 5 admits roles 0 and 2 only.
			if ((item.roleMask & 1 << roleIndex) == 0) {
				errorMessage = name + "无法装备" + item.name;
				return false;
			}
		} else if (category == Item.SKILL) {
			if (sealTurns > 0) {
				errorMessage = "技能被封印";
				return false;
			}
			// A costType other than 0 or 1 never fails here.
			if (item.costType == 0 && mp < spiritCost(item)) {
				errorMessage = "精气不足";
				return false;
			}
			if (item.costType == 1 && rage < rageCost(item)) {
				errorMessage = "怒气不足";
				return false;
			}
		}
		return true;
	}

	public int spiritCost(Item skill) {
		// Percent of the maximum plus a flat part, e.g. 10% of 200 plus 5 = 25; abs turns a
		// negative total into a cost.
		return Math.abs(skill.mpCostPercent * maxMp / 100 + skill.mpCost);
	}

	public int rageCost(Item skill) {
		return Math.abs(skill.rageCostPercent * maxRage / 100 + skill.rageCost);
	}

	/**
	 * Puts the piece on (one taken from the bag, the old one back into it), or empties the slot
	 * when item is null.
	 */
	public void equip(int slot, Item item) {
		if (equipment[slot] != null) {
			// The old piece goes back to the bag before the new one is taken out.
			GameCore.inventory.addEquipment(equipment[slot].id, 1);
		}
		equipment[slot] = null;
		if (item != null) {
			GameCore.inventory.remove(item, 1);
			// A fresh copy, so later changes to the bag stack's count do not touch the worn piece.
			equipment[slot] = ItemTable.lookup(1, item.id);
		}
		recalculate();
	}

	/**
	 * Low and high attack, life, spirit, defense, critical, hit, dodge and resistance after
	 * putting the piece on, less before; "0" where nothing changes. Null when it cannot be worn.
	 */
	public String[] getStatChanges(Item item) {
		if (item.category != Item.EQUIPMENT) {
			errorMessage = item.name + "不是装备";
			return null;
		}
		if (!canEquip(Item.EQUIPMENT, item)) {
			return null;
		}
		int[] before = stats();
		Item old = equipment[item.kind];
		// Tries the piece on in its own slot and puts the old one back, so equipment is unchanged
		// afterwards.
		equipment[item.kind] = item;
		recalculate();
		int[] after = stats();
		equipment[item.kind] = old;
		recalculate();
		String[] changes = new String[after.length];
		for (int i = 0; i < after.length; i++) {
			int change = after[i] - before[i];
			// e.g. +6 shows "+6", -3 shows "-3", no change shows "0".
			changes[i] = change > 0 ? "+" + change : "" + change;
		}
		return changes;
	}

	private int[] stats() {
		// Critical and dodge are shown divided by 100.
		return new int[] { minAttack, maxAttack, maxHp, maxMp, defense, critical / 100, hitRate, dodge / 100,
				resistance };
	}

	/**
	 * Rebuilds the stats from the role, the level and the equipment, keeping life and spirit
	 * within their new maximums.
	 */
	public void recalculate() {
		int[] base = roleStats[roleIndex];
		// Level 1 adds no growth; role 0 at level 3 has 320 + 40 * 2 = 400 life before equipment.
		int grown = level - 1;
		maxHp = base[0] + base[9] * grown;
		maxMp = base[1] + base[10] * grown;
		minAttack = base[2] + base[11] * grown;
		maxAttack = base[3] + base[12] * grown;
		defense = base[4] + base[13] * grown;
		critical = base[5];
		hitRate = base[6];
		dodge = base[7];
		resistance = base[8];
		for (int i = 0; i < equipment.length; i++) {
			Item piece = equipment[i];
			if (piece != null) {
				maxHp += piece.life;
				maxMp += piece.spirit;
				minAttack += piece.attackMin;
				maxAttack += piece.attackMax;
				defense += piece.defense;
				critical += piece.critical;
				hitRate += piece.hit;
				dodge += piece.dodge;
				// Only the first resistance entry counts.
				resistance += piece.resist[0];
			}
		}
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	/**
	 * Experience times the bought multiplier; each level reached up to the cap restores life and
	 * spirit. Returns the levels gained.
	 */
	public int addExp(int amount) {
		// e.g. 30 experience with multiplier 2 adds 60.
		exp += amount * GameCore.expMultiplier;
		int gained = 0;
		while (level < GameCore.levelCap && exp >= GameCore.levelExp[level]) {
			// Leftover experience carries into the next level.
			exp -= GameCore.levelExp[level];
			gained++;
			levelUp();
		}
		if (level >= GameCore.levelCap) {
			// At the cap, experience stops one short of the next level's amount.
			exp = Math.min(exp, GameCore.levelExp[level] - 1);
		}
		return gained;
	}

	public void levelUp() {
		level++;
		recalculate();
		hp = maxHp;
		mp = maxMp;
	}
}
