/**
 * One entry of the item database: a bag item, an equipment piece, a skill, a status effect or a
 * collection entry, told apart by category and type.
 */
public class Item {
	public static final byte ITEM = 0;
	public static final byte SKILL = 1;
	public static final byte EQUIPMENT = 2;

	public int id;
	public String name = "";
	public String description = "";
	public byte category;
	// Collection entries: 5 monsters, 6 treasures.
	public int type;
	// Equipment: its slot 0 to 3. Bag items: 0 medicine, 2 battle only, 3 other.
	public int kind;
	// Medicine that raises the fallen instead of healing the standing.
	public boolean revives;
	public int count;
	public int icon;
	public int price;
	public int sellPrice;
	public boolean forSale = true;
	public byte level;
	/**
	 * One bit per role; 15 sets all four, so anyone can wear it.
	 */
	public int roleMask = 15;

	public int attackMin;
	public int attackMax;
	public int life;
	public int spirit;
	public int defense;
	public int critical;
	public int hit;
	public int dodge;
	/**
	 * One entry; Hero.recalculate reads only resist[0].
	 */
	public short[] resist = new short[1];

	// Skills: 0 spends spirit, 1 rage, anything else nothing.
	public int costType = 2;
	public int mpCost;
	public int mpCostPercent;
	public int rageCost;
	public int rageCostPercent;
	/**
	 * 100 is plain strength; bag items from ItemTable keep their damage here.
	 */
	public int power = 100;
	public int targets = 1;
	public boolean heals;
	/**
	 * -1 for a skill that leaves no status.
	 */
	public int status = -1;

	// Effects on a fighter.
	public boolean positive;
	public int turns;
}
