/**
 * A fighter: a party member or an enemy. Damage taken is cut by defense / damageRatio +
 * damageReduction percent.
 */
public class Hero2 {
	/**
	 * Shared by every fighter.
	 */
	public static int burnDamage = 20;

	public String name = "";
	public int memberId;
	public boolean selected;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int minAttack;
	public int maxAttack;
	public int defense;
	/**
	 * With 10, a defense of 30 cuts 3 percent before damageReduction.
	 */
	public int damageRatio = 10;
	public int damageReduction;
	public int critical;
	public int hitRate;
	public int dodge;
	public int resistance;

	public int poisonTurns;
	public int sealTurns;
	public int stunTurns;
	public int burnTurns;
	public int confuseTurns;
	public int statusTurns;
	public int buffCount;
	/**
	 * Up to four effects; effectCount tells how many slots are in use.
	 */
	public Item[] effects = new Item[4];
	public int effectCount;
}
