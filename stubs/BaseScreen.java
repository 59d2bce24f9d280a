import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing library's screen class. Billing is not rebuilt: no message is ever
 * sent, so every purchase ends unpaid unless a test calls answerPaidForTest(true).
 *
 * GameCanvas method        -> FeatureUnlockScreen override
 * getStoreName             -> getRecordName
 * getUnitPrice(int)        -> getSelection(int)
 * getScreenMode            -> getSaveSlot
 * getLineGap               -> getLayoutWidth
 * getListHeight            -> getListLimit
 * getBackgroundColor       -> getPoints
 * getTextColor             -> getSilver
 * getHighlightColor        -> getTier
 * getActivationFee         -> getDefaultState
 * getButtonLabels          -> getOptions
 * getHeaderText            -> getTitle
 * getFooterText            -> getSubtitle
 * getSubtitleText          -> getSubtitle
 * getAccessCode            -> getTitle
 * getNoticeText            -> getHelpText
 * wrapText                 -> splitText
 * getScreenWidth           -> getCount
 * getScreenHeight          -> getRank
 * getFrameGraphics         -> beginFrame
 * flushFrame               -> sleepToFrame
 * getLineHeight            -> getLevel
 * isSelectPressed          -> isEnabled
 * isRightPressed           -> isReady
 * isBackPressed            -> isActive
 * isKeyPressed(int)        -> isFlagSet(int)
 * isSoftKeysSwapped        -> isPaused
 * setSendingFlag(boolean)  -> setEnabled(boolean)
 * getUpKeyCode             -> getCoins
 * getDownKeyCode           -> getGold
 * getSendStatus            -> getMode
 * refreshState             -> applyCurrentIndex
 * initDefaultItems         -> buildItems
 * getGraphics              -> getGraphics (overridden directly)
 * getScore, getExp, getStage and setItems are declared for the overrides; nothing here calls
 * them.
 */
public abstract class BaseScreen extends BaseCanvas {
	private static boolean paid = false;

	public static void answerPaidForTest(boolean answer) {
		paid = answer;
	}

	public boolean sendItem(int itemIndex) {
		return paid;
	}

	/**
	 * Mode 51 leaves the whole background to this class: a plain panel with the labels as soft
	 * keys.
	 */
	public void drawCustomContent(String[] labels) {
		Graphics g = getGraphics();
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(getBonus());
		g.drawRect(0, contentTop() - 1, getScreenWidth() - 1, contentHeight() + 1);
		if (labels != null && labels.length > 1) {
			drawButtons(labels[0], labels[1]);
		}
	}

	public abstract String getRecordName();
	public abstract String[] getOptions();
	public abstract int getSaveSlot();
	public abstract int getLayoutWidth();
	public abstract int getListLimit();
	public abstract String getTitle();
	public abstract String getSubtitle();
	public abstract String getHelpText();
	public abstract int getSelection(int slot);
	public abstract void buildItems();
	public abstract Graphics beginFrame();
	public abstract void sleepToFrame();
	public abstract int getDefaultState();
	public abstract boolean isEnabled();
	public abstract int getCount();
	public abstract boolean isReady();
	public abstract boolean isActive();
	public abstract boolean isFlagSet(int flag);
	public abstract boolean isPaused();
	public abstract void setEnabled(boolean enabled);
	public abstract int getMode();
	public abstract int getLevel();
	public abstract int getRank();
	public abstract void applyCurrentIndex();
	public abstract int getScore();
	public abstract int getCoins();
	public abstract String[] splitText(String text, char separator, int limit);
	public abstract int getExp();
	public abstract int getGold();
	public abstract void setItems(String[] items);
	public abstract int getPoints();
	public abstract int getSilver();
	public abstract int getStage();
	public abstract int getTier();
	public abstract int getBonus();

	public String getStoreName() { return getRecordName(); }
	public int getUnitPrice(int itemIndex) { return getSelection(itemIndex); }
	public int getScreenMode() { return getSaveSlot(); }
	public int getLineGap() { return getLayoutWidth(); }
	public int getListHeight() { return getListLimit(); }
	public int getBackgroundColor() { return getPoints(); }
	public int getTextColor() { return getSilver(); }
	public int getHighlightColor() { return getTier(); }
	public int getActivationFee() { return getDefaultState(); }
	public String[] getButtonLabels() { return getOptions(); }
	public String getHeaderText() { return getTitle(); }
	public String getFooterText() { return getSubtitle(); }
	public String getSubtitleText() { return getSubtitle(); }
	public String getAccessCode() { return getTitle(); }
	public String getNoticeText() { return getHelpText(); }
	public String[] wrapText(String text, char separator, int width) { return splitText(text, separator, width); }
	public int getScreenWidth() { return getCount(); }
	public int getScreenHeight() { return getRank(); }
	public Graphics getFrameGraphics() { return beginFrame(); }
	public void flushFrame() { sleepToFrame(); }
	public int getLineHeight() { return getLevel(); }
	public boolean isSelectPressed() { return isEnabled(); }
	public boolean isRightPressed() { return isReady(); }
	public boolean isBackPressed() { return isActive(); }
	public boolean isKeyPressed(int key) { return isFlagSet(key); }
	public boolean isSoftKeysSwapped() { return isPaused(); }
	public void setSendingFlag(boolean sendingFlag) { setEnabled(sendingFlag); }
	public int getUpKeyCode() { return getCoins(); }
	public int getDownKeyCode() { return getGold(); }
	public int getSendStatus() { return getMode(); }
	public void refreshState() { applyCurrentIndex(); }
	public void initDefaultItems() { buildItems(); }
}
