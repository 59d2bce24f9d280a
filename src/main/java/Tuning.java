/**
 * Switches for tuning the battle pace.
 */
public class Tuning {
	/**
	 * Starts false, so the switches stay off until something sets this.
	 */
	public static boolean active = false;
}
