/*
 * A screen that supplies fixed settings to BaseScreen: a record name, save slot 51, two option
 * labels, a list limit of 100 and empty title and subtitle. buildItems fills a table of entries
 * through setItem. Frame pacing is split across two calls: beginFrame stamps the start time and
 * opens painting, and sleepToFrame closes painting, flushes the screen and sleeps out the rest of
 * a 70 ms frame, so each frame needs beginFrame called before sleepToFrame. Most remaining methods
 * forward to static GameEngine calls.
 */
import javax.microedition.lcdui.Graphics;

public class FeatureUnlockScreen extends BaseScreen {

    /**
     * Starts at 1 and is passed to every setItem call in buildItems. Because an int is passed by
     * value, changing it later affects only items built afterwards. getSelection returns it no
     * matter which slot is asked for.
     */
    public int selectedIndex = 1;
    /**
     * Written by beginFrame and read by sleepToFrame. While it is still 0, the elapsed time is far
     * above 70, so sleepToFrame does not pause.
     */
    private long lastFrameTime = 0L;

    @Override
    public String getRecordName() {
        return "Save51bmv_SMS_RS";
    }

    @Override
    public String[] getOptions() {
        return new String[]{"\u70b9\u64ad", "\u53d6\u6d88"};
    }

    @Override
    public int getSaveSlot() {
        return 51;
    }

    @Override
    public int getLayoutWidth() {
        return MathUtil.layoutWidth;
    }

    @Override
    public int getListLimit() {
        return 100;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getHelpText() {
        return MathUtil.helpText;
    }

    @Override
    public int getSelection(int slot) {
        return selectedIndex;
    }

    @Override
    public void buildItems() {
        // Item keys are 0, 1, 2, 4, 7, 8 and 11 to 16, with gaps at 3, 5, 6, 9 and 10. Only key 0
        // passes three-element text arrays, to go with its 3 in the fifth argument. The other keys
        // pass one-element arrays with 0 or 1 there, and the sixth argument is 2 throughout.
        setItem(0, 10, new String[]{"\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d,\u8d60\u9001\u767d\u94f61000\u4e24", "\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d,\u8d60\u9001\u767d\u94f61000\u4e24", "\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d,\u8d60\u9001\u767d\u94f61000\u4e24"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f", "\u529f\u80fd\u5f00\u542f\u6210\u529f", "\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 3, 2, this.selectedIndex, "\u5f53\u524d\u7ecf\u9a8c\u4e3a\u56db\u500d|\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70");
        // The text embeds GameCore.silverReward as it stands when buildItems runs, so a later
        // change to that value shows only after buildItems is called again.
        setItem(1, 11, new String[]{new StringBuffer().append("\u83b7\u9001\u767d\u94f6").append(GameCore.silverReward).append("\u4e24\uff0c").toString()}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "");
        setItem(2, 12, new String[]{"\u590d\u6d3b\u5168\u90e8\u961f\u53cb\uff0c\u8d60\u9001\u767d\u94f61000\u4e24\uff0c"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "");
        setItem(4, 14, new String[]{"\u89d2\u8272\u7b49\u7ea7\u8fbe\u5230\u4e0a\u9650\uff0c\u6253\u5f00\u89d2\u8272\u7684\u7ea7\u522b\u9650\u5236\uff0c\u8d60\u9001\u767d\u94f61000\u4e24\uff0c"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 1, 2, this.selectedIndex, "\u7b49\u7ea7\u9650\u5236\u65e0\u6cd5\u5347\u7ea7");
        setItem(7, 17, new String[]{"\u6c38\u4e45\u4e60\u5f97\u5927\u98ce\u6728\u9e22\uff0c\u9644\u9001\u804c\u4e1a\u5207\u6362\u529f\u80fd\uff0c"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 1, 2, this.selectedIndex, "\u811a\u8e0f\u5b9e\u5730\u4e5f\u5f88\u597d");
        setItem(8, 18, new String[]{"\u6c38\u4e45\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\uff0c\u8d60\u9001\u767d\u94f63000\u4e24\uff0c"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 1, 2, this.selectedIndex, "");
        setItem(11, 28, new String[]{"\u5f00\u542f\u540e\u7eed\u6240\u6709\u5267\u60c5,\u4e0e\u795e\u4e50\u4e00\u8d77\u8ffd\u6c42\u68a6\u60f3\uff1f\u9644\u90011000\u94f6"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 1, 2, this.selectedIndex, "");
        // Key 12 reuses 12 as its second argument, the same value key 2 passes.
        setItem(12, 12, new String[]{"\u662f\u5426\u5b66\u4e60\u804c\u4e1a\u5207\u6362\uff0c\u9644\u90011000\u94f6"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 1, 2, this.selectedIndex, "\u811a\u8e0f\u5b9e\u5730\u4e5f\u5f88\u597d");
        setItem(13, 31, new String[]{"\u662f\u5426\u4f7f\u7528\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d\u79d2\u6740\u6240\u6709\u654c\u4eba\uff0c\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002\u9644\u8d601000\u94f6\u3002"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "\u5f53\u524d\u64cd\u4f5c\u4e0d\u53ef\u7528");
        setItem(14, 32, new String[]{"\u6c38\u4e45\u5f00\u542f\u4e8c\u8f6c\u804c\u4e1a\u3002\u9644\u8d601000\u94f6\u3002"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "\u5f53\u524d\u64cd\u4f5c\u4e0d\u53ef\u7528");
        setItem(15, 33, new String[]{"\u6c38\u4e45\u5f00\u542f\u4e09\u8f6c\u804c\u4e1a\u3002\u9644\u8d601000\u94f6\u3002"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "\u5f53\u524d\u64cd\u4f5c\u4e0d\u53ef\u7528");
        setItem(16, 34, new String[]{"\u89d2\u8272\u8fde\u5347\u4e09\u7ea7\uff0c\u9644\u8d601000\u94f6\u3002"}, new String[]{"\u529f\u80fd\u5f00\u542f\u6210\u529f"}, 0, 2, this.selectedIndex, "\u89d2\u8272\u5747\u5347\u7ea7\u5c01\u9876|\u4e0d\u5fc5\u8d2d\u4e70");
    }

    @Override
    public Graphics beginFrame() {
        // The time is stamped before painting starts, so painting counts toward the 70 ms frame.
        this.lastFrameTime = System.currentTimeMillis();
        Screen.beginPaint();
        return getGraphics();
    }

    @Override
    public void sleepToFrame() {
        // Painting is closed before the flush so that the finished frame is what gets pushed to
        // the display.
        Screen.endPaint();
        GameCore.screen.flushGraphics();
        long now = System.currentTimeMillis();
        // keep each frame at least 70 ms long
        if (now - this.lastFrameTime < 70L) {
            // If beginFrame ran at 1000 and now is 1030, this pauses 40 ms and the frame ends near
            // 1070. A frame that already took 70 ms or more gets no pause.
            pause(this.lastFrameTime + 70L - now);
        }
    }

    @Override
    public int getDefaultState() {
        return 0;
    }

    /**
     * From here on, each method except applyCurrentIndex calls the GameEngine method of the same
     * name with the same arguments and returns its result unchanged.
     */
    @Override
    public boolean isEnabled() {
        return GameEngine.isEnabled();
    }

    @Override
    public int getCount() {
        return GameEngine.getCount();
    }

    @Override
    public boolean isReady() {
        return GameEngine.isReady();
    }

    @Override
    public boolean isActive() {
        return GameEngine.isActive();
    }

    @Override
    public boolean isFlagSet(int flag) {
        return GameEngine.isFlagSet(flag);
    }

    @Override
    public boolean isPaused() {
        return GameEngine.isPaused();
    }

    @Override
    public void setEnabled(boolean enabled) {
        GameEngine.setEnabled(enabled);
    }

    @Override
    public int getMode() {
        return GameEngine.getMode();
    }

    @Override
    public int getLevel() {
        return GameEngine.getLevel();
    }

    @Override
    public int getRank() {
        return GameEngine.getRank();
    }

    @Override
    public void applyCurrentIndex() {
        // uses the inherited field, not this class's selectedIndex
        GameEngine.isFlagSet(((BaseCanvas) this).currentIndex);
    }

    @Override
    public int getScore() {
        return GameEngine.getScore();
    }

    @Override
    public int getCoins() {
        return GameEngine.getCoins();
    }

    @Override
    public String[] splitText(String text, char separator, int limit) {
        return GameEngine.splitText(text, separator, limit);
    }

    @Override
    public int getExp() {
        return GameEngine.getExp();
    }

    @Override
    public int getGold() {
        return GameEngine.getGold();
    }

    @Override
    public Graphics getGraphics() {
        return GameEngine.getGraphics();
    }

    @Override
    public void setItems(String[] items) {
        GameEngine.setItems(items);
    }

    @Override
    public int getPoints() {
        return GameEngine.getPoints();
    }

    @Override
    public int getSilver() {
        return GameEngine.getSilver();
    }

    @Override
    public int getStage() {
        return GameEngine.getStage();
    }

    @Override
    public int getTier() {
        return GameEngine.getTier();
    }

    @Override
    public int getBonus() {
        return GameEngine.getBonus();
    }
}
