/**
 * Stand-in for the SMS billing library's canvas class (billing is not rebuilt): it only holds the
 * current entry index that FeatureUnlockScreen reads.
 */
public abstract class BaseCanvas extends GameCanvas {
	public int currentIndex;
}
