import java.util.Vector;

/**
 * The party and what it carries: members, silver and the bag, where equal items stack.
 */
public class ItemStore {
	public static final int MAX_STACK = 99;

	/**
	 * Four places; addMember fills them in order.
	 */
	public Hero[] members = new Hero[4];
	public int memberCount;
	public int gold;
	public Vector bag = new Vector();

	public void addMember(Hero hero) {
		members[memberCount++] = hero;
	}

	public Hero[] getMembers() {
		Hero[] list = new Hero[memberCount];
		System.arraycopy(members, 0, list, 0, memberCount);
		return list;
	}

	/**
	 * The members who fight, with or without the leader.
	 */
	public Hero[] getParty(boolean withLeader) {
		Vector party = new Vector();
		for (int i = 0; i < memberCount; i++) {
			// Only members marked inBattle; memberId 0 is the leader.
			if (members[i].inBattle && (withLeader || members[i].memberId != 0)) {
				party.addElement(members[i]);
			}
		}
		Hero[] list = new Hero[party.size()];
		party.copyInto(list);
		return list;
	}

	public int getGold() {
		return gold;
	}

	public void addMoney(int amount) {
		// Silver never goes below 0; a larger charge just empties it.
		gold = Math.max(0, gold + amount);
	}

	public void addItem(int id, int amount) {
		add(Item.ITEM, id, amount);
	}

	public void addEquipment(int id, int amount) {
		add(Item.EQUIPMENT, id, amount);
	}

	private void add(byte category, int id, int amount) {
		Item item = find(category, id);
		if (item == null) {
			// Stacks are found by category and id, so equal items share one entry.
			item = ItemTable.lookup(category == Item.ITEM ? 0 : 1, id);
			item.count = 0;
			bag.addElement(item);
		}
		// A stack holds at most 99; anything past that is lost.
		item.count = Math.min(MAX_STACK, item.count + amount);
	}

	public Item find(byte category, int id) {
		for (int i = 0; i < bag.size(); i++) {
			Item item = (Item) bag.elementAt(i);
			if (item.category == category && item.id == id) {
				return item;
			}
		}
		return null;
	}

	public int countOf(byte category, int id) {
		Item item = find(category, id);
		return item == null ? 0 : item.count;
	}

	public void remove(Item item, int amount) {
		Item stack = find(item.category, item.id);
		if (stack != null) {
			stack.count -= amount;
			if (stack.count <= 0) {
				// An emptied stack leaves the bag; removing what is not carried does nothing.
				bag.removeElement(stack);
			}
		}
	}

	/**
	 * Selling: as many as are carried. Buying: as many as the silver pays for at the discounted
	 * price, and as fit on the stack.
	 */
	public int getTradeLimit(int id, byte category, boolean selling) {
		int carried = countOf(category, id);
		if (selling) {
			return carried;
		}
		// Integer division: price 120 with discount 2 is 60; with 500 silver that buys 8, but with
		// 95 carried only 4 fit.
		int price = ItemTable.lookup(category == Item.ITEM ? 0 : 1, id).price / GameCore.discount;
		int affordable = price > 0 ? gold / price : MAX_STACK;
		return Math.min(affordable, MAX_STACK - carried);
	}

	public void trade(Item item, boolean selling, int amount) {
		if (selling) {
			remove(item, amount);
			addMoney(item.sellPrice * amount);
		} else {
			// The unary minus binds first, so the charge per item is the same truncated price
			// getTradeLimit uses.
			addMoney(-item.price / GameCore.discount * amount);
			add(item.category, item.id, amount);
		}
	}

	/**
	 * Medicine heals every standing member, or raises the fallen when it revives; one is used when
	 * it helps someone.
	 */
	public boolean useItem(Item item) {
		boolean used = false;
		for (int i = 0; i < memberCount; i++) {
			// Every member is tried even after a success, but only one item is used in all.
			used |= apply(item, members[i]);
		}
		if (used) {
			remove(item, 1);
			GameUi.showPopup(GameCore.graphics, "使用了" + item.name, 10, 0);
		} else {
			GameUi.showPopup(GameCore.graphics, "现在不需要使用" + item.name, 10, 0);
		}
		return used;
	}

	public static boolean apply(Item item, Hero2 target) {
		boolean fallen = target.hp <= 0;
		// Only medicine (kind 0); reviving medicine only for the fallen, the rest only for the
		// standing who lack life or spirit it restores.
		if (item.kind == 0 && fallen == item.revives
				&& (fallen || target.hp < target.maxHp && item.life > 0 || target.mp < target.maxMp && item.spirit > 0)) {
			target.hp = Math.min(target.maxHp, target.hp + item.life);
			target.mp = Math.min(target.maxMp, target.mp + item.spirit);
			return true;
		}
		return false;
	}

	public Item[] listItems(int[] kinds) {
		return filterItems(kinds, false, true);
	}

	/**
	 * Bag items (or, when items is false, equipment) of the given kinds; stocked leaves out empty
	 * stacks.
	 */
	public Item[] filterItems(int[] kinds, boolean items, boolean stocked) {
		Vector found = new Vector();
		for (int i = 0; i < bag.size(); i++) {
			Item item = (Item) bag.elementAt(i);
			// items picks bag items or everything else; stocked skips stacks with count 0 or less.
			if ((item.category == Item.ITEM) != items || stocked && item.count <= 0) {
				continue;
			}
			for (int k = 0; k < kinds.length; k++) {
				if (item.kind == kinds[k]) {
					found.addElement(item);
					break;
				}
			}
		}
		Item[] list = new Item[found.size()];
		found.copyInto(list);
		return list;
	}
}
