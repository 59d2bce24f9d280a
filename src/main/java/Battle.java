/**
 * The turn battle started from the map.
 */
public class Battle {
	public static Battle current;
	public static int mode;
	public static int result;

	public int run(short id, int battleMode, int flags) {
		return result;
	}

	public void draw() {
	}
}
