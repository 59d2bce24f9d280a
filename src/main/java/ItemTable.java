/**
 * The item database: bag items, equipment and skills (tables 0, 1 and 2), the two collections and
 * the shops' goods.
 */
public class ItemTable {
	public static final String[][] itemNames = {
			{ "金创药", "恢复全队生命150点" },
			{ "回神丹", "恢复全队精气80点" },
			{ "还魂丹", "救活倒下的同伴，恢复生命200点" },
			{ "飞镖", "战斗中投出，造成120点伤害" },
			{ "古玉佩", "刻着云纹的古玉，可以卖个好价钱" } };
	// icon, price, kind, life, spirit, damage, revives
	private static final int[][] itemData = {
			{ 0, 40, 0, 150, 0, 0, 0 },
			{ 1, 60, 0, 0, 80, 0, 0 },
			{ 2, 200, 0, 200, 0, 0, 1 },
			{ 3, 30, 2, 0, 0, 120, 0 },
			{ 4, 0, 3, 0, 0, 0, 0 } };

	/**
	 * One row per equipment id, matching equipmentData by position.
	 */
	public static final String[][] equipmentNames = {
			{ "青铜剑", "寻常的青铜剑" },
			{ "布衣", "粗布缝制的衣服" },
			{ "草鞋", "轻便的草鞋" },
			{ "护身符", "可以抵御邪气的符" },
			{ "铁剑", "精铁打造的长剑" },
			{ "藤甲", "坚韧的藤条编成的甲" } };
	// icon, price, slot, level, low attack, high attack, life, spirit, defense, critical, hit,
	// dodge, resistance, role mask
	private static final int[][] equipmentData = {
			{ 10, 120, 0, 1, 6, 10, 0, 0, 0, 100, 2, 0, 0, 15 },
			{ 11, 100, 1, 1, 0, 0, 40, 0, 6, 0, 0, 0, 0, 15 },
			{ 12, 80, 2, 1, 0, 0, 0, 0, 2, 0, 0, 300, 0, 15 },
			{ 13, 150, 3, 1, 0, 0, 0, 20, 0, 200, 0, 0, 10, 15 },
			{ 14, 400, 0, 5, 14, 22, 0, 0, 0, 200, 4, 0, 0, 5 },
			{ 15, 300, 1, 3, 0, 0, 80, 0, 12, 0, 0, 0, 5, 15 } };

	public static final String[][] skillNames = {
			{ "剑气斩", "以剑气伤敌，威力一倍半" },
			{ "横扫千军", "攻击全部敌人" },
			{ "回春术", "恢复全队生命" },
			{ "毒雾", "使敌人中毒三回合" },
			{ "烈焰掌", "使敌人灼烧三回合" },
			{ "定身咒", "使敌人眩晕两回合" } };
	// icon, cost type, spirit, spirit percent, rage, rage percent, power, targets, heals, status
	// (0 poison, 1 seal, 2 stun, 3 burn, 4 confusion), turns
	private static final int[][] skillData = {
			{ 5, 0, 10, 0, 0, 0, 150, 1, 0, -1, 0 },
			{ 6, 1, 0, 0, 30, 0, 100, 3, 0, -1, 0 },
			{ 7, 0, 20, 0, 0, 0, 120, 4, 1, -1, 0 },
			{ 8, 0, 15, 0, 0, 0, 60, 1, 0, 0, 3 },
			{ 9, 1, 0, 0, 20, 0, 80, 1, 0, 3, 3 },
			{ 6, 0, 25, 0, 0, 0, 50, 1, 0, 2, 2 } };

	// type, name, description
	private static final String[][] collection = {
			{ "5", "山贼", "盘踞在山道上的强盗" },
			{ "5", "野狼", "成群出没的野狼" },
			{ "5", "山贼头目", "山贼的首领，力大无穷" },
			{ "6", "古玉佩", "据说是前朝遗物" },
			{ "6", "神秘地图", "标着一处宝藏的地图" } };

	public static int collectionSize() {
		return collection.length;
	}

	/**
	 * A fresh entry of table 0 (bag items), 1 (equipment) or 2 (skills).
	 */
	public static Item lookup(int table, int id) {
		// Always a new object, so callers may change count or other fields without affecting later
		// lookups.
		Item item = new Item();
		item.id = id;
		if (table == 0) {
			// An id outside the table throws ArrayIndexOutOfBoundsException.
			int[] data = itemData[id];
			item.category = Item.ITEM;
			item.name = itemNames[id][0];
			item.description = itemNames[id][1];
			item.icon = data[0];
			item.price = data[1];
			item.kind = data[2];
			item.life = data[3];
			item.spirit = data[4];
			item.power = data[5];
			item.revives = data[6] == 1;
		} else if (table == 1) {
			int[] data = equipmentData[id];
			item.category = Item.EQUIPMENT;
			item.name = equipmentNames[id][0];
			item.description = equipmentNames[id][1];
			item.icon = data[0];
			item.price = data[1];
			item.kind = data[2];
			item.level = (byte) data[3];
			item.attackMin = data[4];
			item.attackMax = data[5];
			item.life = data[6];
			item.spirit = data[7];
			item.defense = data[8];
			item.critical = data[9];
			item.hit = data[10];
			item.dodge = data[11];
			item.resist = new short[] { (short) data[12] };
			item.roleMask = data[13];
		} else {
			int[] data = skillData[id];
			item.category = Item.SKILL;
			item.name = skillNames[id][0];
			item.description = skillNames[id][1];
			item.icon = data[0];
			item.costType = data[1];
			item.mpCost = data[2];
			item.mpCostPercent = data[3];
			item.rageCost = data[4];
			item.rageCostPercent = data[5];
			item.power = data[6];
			item.targets = data[7];
			item.heals = data[8] == 1;
			item.status = data[9];
			item.turns = data[10];
		}
		// Half the price, rounded down: 40 sells for 20, a price of 0 for 0.
		item.sellPrice = item.price / 2;
		// Free entries and all skills are kept out of trade.
		item.forSale = item.price > 0 && table != 2;
		return item;
	}

	/**
	 * Every entry of collection type 5 or 6; its id indexes GameCore.itemDiscovered and
	 * itemCollected.
	 */
	public static Item[] getCollection(int type) {
		// First counts matches to size the array, then fills it in collection order.
		int count = 0;
		for (int i = 0; i < collection.length; i++) {
			if (Integer.parseInt(collection[i][0]) == type) {
				count++;
			}
		}
		Item[] entries = new Item[count];
		count = 0;
		for (int i = 0; i < collection.length; i++) {
			if (Integer.parseInt(collection[i][0]) == type) {
				Item entry = new Item();
				// The id is the row in the whole collection, not the place within this type.
				entry.id = i;
				entry.type = type;
				entry.name = collection[i][1];
				entry.description = collection[i][2];
				entries[count++] = entry;
			}
		}
		return entries;
	}

	/**
	 * The goods of one shop: entries of table 0 or 1.
	 */
	public static Item[] createShop(int table, int[] ids) {
		// An empty id list gives an empty shop.
		Item[] goods = new Item[ids.length];
		for (int i = 0; i < ids.length; i++) {
			goods[i] = lookup(table, ids[i]);
		}
		return goods;
	}
}
