/*
 * Draws the game's screens and widgets onto a 240 by 320 area: frames, dialogs, menus, item grids,
 * stat bars, hero panels, the battle HUD and settings. Larger screens such as drawEquipPanel,
 * drawSkillMenuFull and drawUnitPanel are built by calling the small primitives lower in the
 * class, such as drawInsetPanel, drawFramedBox, drawItemGridFull, drawRingProgress and
 * drawNumberText. Anchored placement works through setDrawOrigin, which writes its result into the
 * shared drawX and drawY fields, so each caller copies them straight away, before any nested call
 * overwrites them. Animation state lives in static fields and moves forward by one step on each
 * draw call: the paged text, the typewriter scroll and the arrow phase. Many helpers narrow the
 * clip and then call flushDraw, which resets the clip to the full screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ui {
	/**
	 * Read once, when the class is initialised, from GameCore.screen. If GameCore later points at
	 * another Screen, this field still holds the first reference.
	 */
	public static Screen screen = GameCore.screen;

	/**
	 * The central panel is 176 wide. That gives panelX = (240 - 176) / 2 = 32 and panelEnd = 208,
	 * and most screens position their parts relative to panelX.
	 */
	public static final int panelWidth = Math.min(176, 240);
	public static final int panelX = (240 - panelWidth) / 2; // 面板左侧起点
	public static final int panelEnd = panelX + panelWidth; // 面板右侧结束点

	public static int highlightColor = 16439205;

	/**
	 * Height of the bottom bar, which grows with the font but is at least 54. For example, a 16 px
	 * font gives 16*2+12 = 44, so 54 is used; a 24 px font gives 60.
	 */
	public static final int headerHeight = Math.max(Screen.font.getHeight() * 2 + 12, 54); // 底栏高度，根据字体调整
	/**
	 * The rings of drawGradientFrame, drawn from the outside in: entry i is drawn i pixels in from
	 * each edge.
	 */
	private static final int[] borderColors = { 2957568, 16438944, 5379080, 16438944 }; // 4层边框颜色

	/**
	 * currentText, currentLines, linesPerPage and columnWidth are the cached layout of
	 * drawWrappedText. There is a single set, so only one paged text box keeps its state at a
	 * time; drawing two different texts in turn re-wraps and resets paging on each call.
	 */
	public static String currentText; // 当前显示的文本
	public static String[] currentLines; // 按行分割后的文本
	public static int focusIndex;
	public static int tabIndex;
	public static int selectedIndex;
	public static int pageIndex;
	/**
	 * lineOffset, lineTimer and scrollOffset drive paging in drawWrappedText: the first line of
	 * the page, the frames left to pause, and the pixels scrolled toward the next page.
	 */
	private static int lineOffset; // 当前页起始行
	private static int lineTimer; // 翻页前的停留计时
	private static int linesPerPage; // 每页显示行数
	private static int columnWidth; // 列宽
	private static int scrollOffset; // 翻页滚动偏移
	/**
	 * Maps each of the five side tabs to a row of the ui_33 strip, which drawTab treats as seven
	 * rows of equal height.
	 */
	public static final int[] tabIconIndices = { 0, 1, 5, 3, 6 }; // 标签图标索引
	private static final int[] buttonColors = { 4463623, 16041819, 13256204 }; // 按钮背景渐变
	private static final int[] buttonTextColors = { 16777215, 9646855 }; // 按钮文字颜色
	/**
	 * Indexed by the button id passed to drawOptionButton, so valid ids are 0 to 15; a negative id
	 * draws nothing.
	 */
	private static final String[] buttonLabels = { "确认", "取消", "返回", "发送", "点播", "技能", "替换", "卸下", "查看", "购买", "出售",
			"装备", "选择", "出阵", "休息", "挑战" };// 按钮标签
	private static final int[] scrollbarColors = { 8792576, 16056212, 2963510 }; // 滚动条渐变
	private static final int[] cardColors = { 14805950, 5201468, 11255407 }; // 内嵌面板渐变
	/**
	 * The fill of every item slot, handed to fillGradient by drawItemSlot, drawItemSlotFull and
	 * drawItemSlotSmall.
	 */
	private static int[] slotColors = { 1975076, 2633006, 3554622 }; // 槽位颜色
	public static final int[] highlightColors = { 16776960, 7995617 }; // 高亮环颜色
	/**
	 * Output of setDrawOrigin: the top-left corner worked out from an anchor point. The values are
	 * overwritten by the next call, so they must be read at once.
	 */
	public static int drawX = 0; // 绘制原点X
	public static int drawY = 0; // 绘制原点Y

	private static final int[] tabSelectedColors = { 5136455, 13816488, 11578476, 9473103 }; // 选中卡片按钮渐变
	private static final int[] tabColors = { 5136455, 13816488, 11578476, 12499853 };// 未选中卡片按钮渐变
	private static final int[] barColors = { 16774765, 13361546, 12373888, 11255407, 11255407, 11571274, 6320711 }; // 进度条背景渐变
	/**
	 * One row per drawStatBar typeIndex (0, 1 or 2). Each of the four colours paints one pixel row
	 * of the fill, from y+1 down.
	 */
	private static final int[][] barSegmentColors = { { 12332062, 12332062, 10227200, 10227200 }, // 生命值
			{ 1618369, 1618369, 36252, 228232 }, // 精气值
			{ 7680713, 7680713, 5708199, 3677019 } // 愤怒值
	};
	/**
	 * State of drawTypewriter and drawTypewriterColors: the String last scrolled, compared by
	 * reference, the pixel step reached, and the cycle length, which is the text width plus 10.
	 */
	public static String typewriterText = ""; // 滚动文本
	public static int typewriterPos = 0; // 滚动位置
	public static int typewriterLength = 0; // 滚动周期
	/**
	 * Shared by every drawSwitch call and advanced once per call, so several arrow pairs drawn in
	 * one frame move the phase on several times.
	 */
	private static int arrowPhase = 0; // 箭头动画相位
	/**
	 * Indexed by Hero.roleIndex in drawEquipScreen, which draws a frame and then advances it.
	 */
	public static Sprite[] sprites; // 精灵数组
	private static final int[] textColors = { 16510118, 10292736, 16774766 }; // 文本颜色
	public static final int[] pricePalette = { 535608, 2706003 };
	private static int[] selectedTextColors = { 5378825, 16768411, 15638801 }; // 选中项文字颜色
	private static int[] unselectedTextColors = { 16510117, 11827200, 16237927 }; // 未选中项文字颜色
	private static final int[] qualityColors = { 469815, 2706003 };
	private static final int[] sideTabColorsA = { 1771266, 16755200, 5255977 }; // 侧边栏颜色A
	private static final int[] sideTabColorsB = { 1771266, 16709741, 5255977 }; // 侧边栏颜色B
	private static final int[] panelBorderColors = { 5202248, 14736823 }; // 面板边框
	private static final int[] onOffColors = { 15466403, 10777600 }; // 开关文字颜色
	public static final short[] keyCodes = { 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 88, 89, 90, 91 };

	// 绘制当前面板
	public static void drawBackground(Graphics graphics) {
		// Draws whatever GameCore.currentPanel holds, going through drawPanel, so the panel is
		// also updated on each call.
		drawPanel(graphics, GameCore.currentPanel);
	}

	// 面板路由：统一入口函数
	public static void drawPanel(Graphics graphics, Panel panel) {
		drawPanelAnimated(graphics, panel, true);
	}

	// 参数验证：检查面板、排版、内容是否有效，advance = true 时先更新面板
	public static void drawPanelAnimated(Graphics graphics, Panel panel, boolean advance) {
		// A panel without a map or entities is skipped completely: it is neither updated nor
		// painted.
		if (panel == null || panel.map == null || panel.entities == null) {
			return;
		}
		// Update runs before paint, so each call moves the panel one step. drawPanel always passes
		// true, so calling it twice in a frame advances the panel twice.
		if (advance) {
			panel.update(); // 更新显示的元素
		}
		panel.paint(graphics);
	}

	// 标题栏绘制：绘制底部区域上方的标题
	public static void drawTitleBar(Graphics graphics, String title) {
		// The title bar sits directly above the bottom bar. Its bottom edge is 320 - headerHeight
		// - 1, and the title is centred vertically on the middle of the image.
		Image image = GameCore.loadImage("/ui_04.png");// 标题栏装饰框

		// With small line heights the plain image is used and the title is centred at x 66. Taller
		// text uses the wider layout below, with the title at x 88.
		if (Screen.lineHeight < 18) {
			screen.drawImage(image, 0, 0, 320 - Ui.headerHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			graphics.setColor(5313288);
			screen.drawString(graphics, title, 66, 320 - Ui.headerHeight - 1 - image.getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		} else {
			// 行高较大时延长标题栏
			screen.drawImage(image, 0, 0, 320 - Ui.headerHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			// Copies the image from column 60 to its end and places it at x 97, so the bar extends
			// to the right while keeping its right-hand end.
			screen.drawRegion(image, 60, 0, image.getWidth() - 60, image.getHeight(), 0, 97, 320 - Ui.headerHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.setColor(5313288);
			screen.drawString(graphics, title, 88, 320 - Ui.headerHeight - 1 - image.getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);

		}
		// The bottom bar is drawn after the title, so the title image must not reach below 320 -
		// headerHeight.
		drawBottomBar(graphics);
	}

	// 底部栏绘制
	public static void drawBottomBar(Graphics graphics) {
		// The background is tiled 2 px inside the bar on each side. The 4-ring frame then covers
		// the edge, and the four corner images, the same one with different transforms, cover
		// where the frame leaves corners open.
		Image background = GameCore.loadImage("/ui_06.png");
		tileImage(graphics, background, 2, 320 - Ui.headerHeight + 2, 240 - 4, Ui.headerHeight - 4);

		Image corner = GameCore.loadImage("/ui_05.png");
		// drawGradientFrame with size 4 stops each side 4 px short of the corners, which are left
		// for the corner image.
		drawGradientFrame(graphics, 0, 320 - Ui.headerHeight, 240, Ui.headerHeight, borderColors, 4);
		// 角落
		screen.drawImage(corner, 0, 0, 320 - Ui.headerHeight, 0); // 左上角
		screen.drawImage(corner, Screen.getTransform(true, false), 240, 320 - Ui.headerHeight,
				Graphics.TOP | Graphics.RIGHT); // 右上角
		screen.drawImage(corner, Screen.getTransform(false, true), 0, 320, Graphics.BOTTOM | Graphics.LEFT); // 左下角
		screen.drawImage(corner, Screen.getTransform(true, true), 240, 320,
				Graphics.BOTTOM | Graphics.RIGHT); // 右下角
	}

	// 边框：渐变框
	public static void drawGradientFrame(Graphics graphics, int x, int y, int w, int h, int[] colors, int size) {
		// For each colour i, all four sides are drawn i pixels in from the box edge, each
		// shortened by size at both ends. For example, with 4 colours and size 4 in a 240 by 54
		// box, each top line runs from x+4 for 232 pixels.
		for (int i = 0; i < colors.length; i++) {
			drawHLine(graphics, x + size, y + i, w - 2 * size, colors[i]); // 上边
			drawHLine(graphics, x + size, y + h - i - 1, w - 2 * size, colors[i]); // 下边
			drawVLine(graphics, x + i, y + size, h - 2 * size, colors[i]); // 左边
			drawVLine(graphics, x + w - i - 1, y + size, h - 2 * size, colors[i]); // 右边
		}
	}

	// 单色边框，四角各留 t 像素
	public static void drawBorder(Graphics g, int x, int y, int w, int h,
			int color, int t) {
		// Each side is shortened by t at both ends, so the four corners stay empty. For example, t
		// = 2 on a 41 px high box gives sides of 37 pixels starting 2 px down.
		drawHLine(g, x + t, y, w - 2 * t, color);
		drawHLine(g, x + t, y + h - 1, w - 2 * t, color);
		drawVLine(g, x, y + t, h - 2 * t, color);
		drawVLine(g, x + w - 1, y + t, h - 2 * t, color);
	}

	// 平铺
	private static void tileImage(Graphics g, Image img, int x0, int y0, int w,
			int h) {
		// One extra tile in each direction covers any remainder. For example, w = 236 with a 16 px
		// tile gives 15 columns, 240 pixels, and the clip trims the overflow.
		int cols = w / img.getWidth() + 1;
		int rows = h / img.getHeight() + 1;
		Screen.setClip(g, x0, y0, w, h);
		for (int dy = 0; dy < rows; dy++) {
			for (int dx = 0; dx < cols; dx++) {
				g.drawImage(img, x0 + dx * img.getWidth(), y0 + dy * img.getHeight(), 0);
			}
		}
		// Resets the clip to the full screen, whatever clip the caller had set before.
		flushDraw();
	}

	// 恢复全屏裁剪区域
	public static void flushDraw() {
		// Sets the clip on GameCore.graphics, not on a Graphics passed to the caller, to the whole
		// 240 by 320 area. Helpers call it after drawing inside a narrowed clip.
		Screen.setClip(GameCore.graphics, 0, 0, 240, 320);
	}

	// 文本框：按宽度分行绘制，超过一页时自动翻页滚动
	public static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int align,
			int maxLines) {
		// A null or empty text returns before any state changes, so the paging of the previous
		// text is kept. drawEquipSummary uses this by passing null when no item is selected.
		if (text == null || text.length() == 0) {
			return;
		}
		// 文本或布局发生变化时，重新计算文本布局
		if (linesPerPage != maxLines || columnWidth != width
				|| !text.equals(currentText)) {
			// Runs when the text, the width or the line count changes. It wraps the text at '|'
			// and the width, starts again on the first page and sets a 15-frame pause.
			currentText = text;
			currentLines = MathUtil.wrapText(currentText, '|', width);
			linesPerPage = maxLines;
			columnWidth = width;
			lineOffset = 0;
			scrollOffset = 0;
			lineTimer = 15;
		}

		// The visible box height. For example, 2 lines at a line height of 16 give 32 px, which is
		// also the scroll distance to the next page.
		int actualHeight = maxLines * Screen.lineHeight;
		setDrawOrigin(x, y, width, actualHeight, align);

		x = drawX;
		y = drawY;
		// Clips to the full screen width but only the rows of the box, so lines scrolling past the
		// top or bottom are hidden.
		Screen.setClip(graphics, 0, y, 240, actualHeight);
		// 文本绘制
		if (maxLines >= currentLines.length) {
			// 静态显示
			for (int i = 0; i < maxLines && i + lineOffset < currentLines.length; i++) {
				// All lines fit, so no paging happens, and each line is centred in its row by half
				// the difference between line height and font height.
				screen.drawString(graphics, currentLines[i + lineOffset], x,
						y + (Screen.lineHeight - Screen.fontHeight) / 2 + i * Screen.lineHeight, 0);
			}
		} else if (lineTimer > 0) { // 当前页停留
			// The pause phase draws one page with no offset and counts lineTimer down by one per
			// call.
			for (int i = 0; i < maxLines && i + lineOffset < currentLines.length; i++) {
				screen.drawString(graphics, currentLines[i + lineOffset], x, y + i * Screen.lineHeight, 0);
			}
			lineTimer--;
		} else {
			// While scrolling, up to two pages are drawn, this one and the next, shifted up by
			// scrollOffset, so the next page slides into view.
			for (int i = 0; i < maxLines * 2 && i + lineOffset < currentLines.length; i++) {
				screen.drawString(graphics, currentLines[i + lineOffset], x, y - scrollOffset + i * Screen.lineHeight,
						0);
			}

			// 2 px per call, so a 32 px box takes 16 calls to turn a page.
			scrollOffset += 2;
			if (scrollOffset >= actualHeight) {
				lineOffset += maxLines;

				// Wraps back to the first page after the last one. For example, 5 lines at 2 per
				// page give page starts 0, 2 and 4, then 6 >= 5 goes back to 0.
				if (lineOffset >= currentLines.length) {
					lineOffset = 0;
				}

				lineTimer = 15;
				scrollOffset = 0;
			}
		}
		flushDraw();
	}

	public static void drawHLine(Graphics g, int x, int y, int w, int color) {
		g.setColor(color);
		// The end point is x + w - 1, so exactly w pixels are set, both ends included. drawVLine
		// below does the same for height.
		g.drawLine(x, y, x + w - 1, y);
	}

	public static void drawVLine(Graphics g, int x, int y, int h, int color) {
		g.setColor(color);
		g.drawLine(x, y, x, y + h - 1);
	}

	// 竖排的5个标签页
	public static void drawSideTabs(Graphics graphics, int x, int y, int selectedTab, int tabBoxHeight) {
		// The five tabs are stacked 25 px apart, starting 58 px left of and 125 px above the given
		// point.
		int leftX = x - 58;
		int startY = y - 125;
		int tabHeight = 25;

		for (int i = 0; i < 5; i++) {
			drawTab(graphics, leftX, startY + i * tabHeight, i, selectedTab == i);
		}
	}

	public static void drawTab(Graphics g, int x, int y, int index, boolean selected) {
		int offsetXInTab = 24; // 图标在 tab 内的 X 偏移
		int offsetYInTab = 3; // 图标相对 tab 上移量
		int tabBackgroundHeight = 15;
		int tabCapHeight = 22; // 封口的高度
		int baseWidth = 60;

		// A selected tab is moved 15 px left and drawn 15 px wider, so it sticks out of the
		// column.
		int tabX = selected ? x - 15 : x; // 选中时左移15
		int drawWidth = selected ? baseWidth + 15 : baseWidth;

		// 绘制背景（选中时更宽）
		Image tabBg = GameCore.loadImage("/ui_39.png");
		// The background is always drawn from x. For a selected tab, a second half-width copy at x
		// - 15 fills the part that sticks out.
		screen.drawRegion(tabBg, 0, 0, drawWidth, tabBackgroundHeight, 0, x, y, 0);
		if (selected) {
			screen.drawRegion(tabBg, 0, 0, drawWidth / 2, tabBackgroundHeight, 0, x - 15, y, 0);
		}
		// 绘制封口
		Image capImg = GameCore.loadImage("/ui_38.png");
		int capWidth = capImg.getWidth();
		// The cap image holds one 22 px frame per tab index, stacked vertically.
		screen.drawRegion(capImg, 0, index * tabCapHeight, capWidth, tabCapHeight, 0,
				tabX + 1, y - 5, 0);

		// 绘制图标（选中时右移6）
		Image icons = GameCore.loadImage("/ui_33.png");
		int iconWidth = icons.getWidth();
		// The icon strip is split into seven rows, and tabIconIndices chooses which row each tab
		// shows.
		int iconHeight = icons.getHeight() / 7;
		screen.drawRegion(icons, 0, iconHeight * tabIconIndices[index], iconWidth, iconHeight, 0,
				tabX + offsetXInTab + (selected ? 6 : 0), y - offsetYInTab, 0);
	}

	// 对话框
	public static void drawDialog(Graphics g, byte titleImg, byte leftButton, byte rightButton) {
		// The dialog body is a fixed box from y 56 to 264 across the central panel, filled before
		// anything else so the strips and frames lie on top.
		g.setColor(5267261);
		g.fillRect(panelX, 56, panelWidth, 208);
		// The clip keeps the four bottom strips, two mirrored pairs spreading out from the centre,
		// inside the dialog box.
		Screen.setClip(g, panelX, 56, panelWidth, 208);
		// 底部条带
		Image imgStrip = GameCore.loadImage("/ui_25.png");
		screen.drawImage(imgStrip, 0, 240 / 2, 264, Graphics.BOTTOM | Graphics.RIGHT);
		screen.drawImage(imgStrip, Screen.getTransform(true, false), 240 / 2, 264,
				Graphics.BOTTOM | Graphics.LEFT);
		screen.drawImage(imgStrip, Screen.getTransform(true, false), 240 / 2 - imgStrip.getWidth(), 264,
				Graphics.BOTTOM | Graphics.RIGHT);
		screen.drawImage(imgStrip, 0, 240 / 2 + imgStrip.getWidth(), 264,
				Graphics.BOTTOM | Graphics.LEFT);

		// Resets the clip before the frame, so the outline and corners are drawn without it.
		flushDraw();
		// 主框
		g.setColor(4529415);
		g.drawRect(panelX, 56, panelWidth - 1, 207);
		// 标题图
		if (titleImg >= 0) {
			// A non-negative titleImg chooses the row of ui_33 drawn as the header.
			drawDialogHeader(g, titleImg);
		}
		// 内框
		int titleHeight = 20;
		// titleImg -1 draws no header but keeps the 20 px gap. Values below -1 also remove the
		// gap, so the inner frame starts right at the top.
		if (titleImg < -1) {
			titleHeight = 0;
		}
		g.setColor(16566161);
		g.drawRect(panelX + 1, 56 + titleHeight + 1, panelWidth - 3, 208 - titleHeight - 3);
		// 角落修饰
		Image imgCorner = GameCore.loadImage("/ui_07.png");
		// The same corner image is drawn left and right at the top of the inner frame, the right
		// one with a transform and a right anchor.
		screen
				.drawImage(imgCorner, 0, panelX, 56 + titleHeight + 1, 0); // 左上
		screen
				.drawImage(imgCorner, Screen.getTransform(true, false), panelX + panelWidth, 56 + titleHeight + 1,
						Graphics.TOP | Graphics.RIGHT); // 右上

		// 底部按钮
		drawButtonPair(g, leftButton, rightButton);
	}

	// 对话框标题
	public static void drawDialogHeader(Graphics g, byte titleIndex) {
		// ui_33 is read here as rows 15 px high indexed by titleIndex, and the chosen row is
		// centred at (120, 66).
		final int height = 15; // 标题条高度
		// 标题条带
		Image imgTitle = GameCore.loadImage("/ui_01.png");
		screen.drawImage(imgTitle, 0, panelX, 56, 0);
		screen.drawImage(imgTitle, Screen.getTransform(true, false), panelX + panelWidth / 2, 56, 0);
		Image img = GameCore.loadImage("/ui_33.png");
		// Centred horizontally on the screen, not on the panel; both share the same centre because
		// panelX + panelWidth/2 = 120.
		screen.drawRegion(img, 0, titleIndex * height, img.getWidth(), height, 0, 240 / 2,
				66, Graphics.VCENTER | Graphics.HCENTER);

	}

	// 左右两个按钮，同时记录软键区域
	public static void drawDualPanel(Graphics g, byte leftId, byte rightId, int x, int y, int width) {
		// Stores the soft-key positions in Screen: the left one at x, the right one 50 px from the
		// right end, and 30 px above the button baseline.
		Screen.leftSoftKeyX = x;
		Screen.rightSoftKeyX = x + width - 50;
		Screen.softKeyY = y - 30;

		drawOptionButton(g, leftId, x, y,
				Graphics.BOTTOM | Graphics.LEFT);
		drawOptionButton(g, rightId, x +
				width, y,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 绘制单个按钮
	public static void drawOptionButton(Graphics g, byte id, int x, int y, int anchor) {
		// A negative id means no button, so one side of the pair can be left empty.
		if (id < 0) {
			return;
		}

		int height = 14;
		int width = 30;
		// Each button is 30 by 14. The anchor is applied here, so drawDualPanel can give the
		// bottom-right corner for the right-hand button.
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;
		screen.fillGradient(g, x, y, width, height, true, buttonColors);
		// The label is centred at the button middle (x+15, y+7). Button id 4 gets its own
		// two-colour array; all others use buttonTextColors.
		screen.drawTextColors(g, buttonLabels[id], x + 15, y + 7,
				Graphics.VCENTER | Graphics.HCENTER,
				id != 4 ? buttonTextColors : new int[] { 16711680, 16777215 });
	}

	// 绘制对话框按钮
	public static void drawButtonPair(Graphics graphics, byte leftId, byte rightId) {
		// The dialog's buttons sit on its bottom edge (y 264), spanning the central panel.
		drawDualPanel(graphics, leftId, rightId, panelX, 264, panelWidth);
	}

	// 绘制全屏底部按钮
	public static void drawFullButtons(Graphics graphics, byte leftId, byte rightId) {
		// Buttons at the screen corners: bottom-left and bottom-right of the full 240 by 320 area.
		drawDualPanel(graphics, leftId, rightId, 0, 320, 240);
	}

	// 局域变暗
	public static int[] dimBuffer;

	public static void drawDimBox(Graphics g, int x, int y, int w, int h, int color) {
		// The 24 by 24 buffer (576 ints) is refilled only when the colour differs from its first
		// entry, so drawing the same colour repeatedly reuses it.
		if (dimBuffer == null || dimBuffer[0] != color) {
			dimBuffer = new int[576];
			for (int i = 0; i < dimBuffer.length; i++) {
				dimBuffer[i] = color; // 预填充为指定颜色和透明度
			}
		}
		Screen.setClip(g, x, y, w, h);
		// One extra tile each way covers any remainder, and the clip trims it. For example, w = 50
		// gives 3 tiles, 72 px, clipped to 50.
		int tilesX = w / 24 + 1;
		int tilesY = h / 24 + 1;

		// Settings slot 1 chooses between the blended tiles and an opaque fill.
		if (GameUi.settingValues[1] == 1) {// 开启半透明
			for (int ty = 0; ty < tilesY; ty++) {
				for (int tx = 0; tx < tilesX; tx++) {
					screen.drawRgb(dimBuffer, x +
							tx *
									24,
							y + ty * 24, 24, 24, true);
				}
			}
		} else {
			// Without blending, the top byte of the colour is dropped and a plain rectangle is
			// filled.
			g.setColor(color & 0xFFFFFF); // 去掉 alpha
			g.fillRect(x, y, w, h);
		}

		flushDraw();
	}

	// 半透明底色的文本框背景
	public static void drawShadowBox(Graphics g, int x, int y, int width, int height, int anchor) {
		// The colour carries a non-zero top byte, used as alpha when the blended path is on.
		int shadowColor = 0xB0000000;
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;
		// setDrawOrigin already resolved the anchor, so the box is drawn at its top-left corner
		// with no further anchoring.
		drawDimBox(g, x, y, width, height, shadowColor);
		screen.drawFrame(g, x, y, width, height, 2, 16309913);
	}

	// 滚动条
	public static void drawScrollBar(Graphics g, int pageIndex, int totalPages, int x, int y, int height) {
		// The track is drawn even for a single page: a gradient body 3 px in from each end, with
		// the end image at the top (transformed) and at the bottom.
		Image imgEnd = GameCore.loadImage("/UI_30.png");
		int barWidth = 9;
		screen.fillGradient(g, x, y +
				3, barWidth, height - 6, true, scrollbarColors);
		screen.drawImage(imgEnd, Screen.getTransform(false, true), x, y, 0); // 上方
		screen
				.drawImage(imgEnd, Screen.getTransform(false, false), x, y + height - 7, 0); // 下方
		// With one page or none there is nothing to scroll. Returning here also keeps the division
		// by totalPages - 1 below from dividing by zero.
		if (totalPages <= 1) {
			return; // 无需滑块
		}
		// Out-of-range pages are clamped to the first or last position.
		pageIndex = MathUtil.clamp(pageIndex, 0, totalPages - 1);
		Image imgSlider = GameCore.loadImage("/UI_29.png");
		// The slider moves along height - 14 - sliderH + 1 px, multiplied before the integer
		// division. For example, height 89 and a 10 px slider give 66 px; page 0 sits at y+7 and
		// the last page at y+73.
		int sliderH = imgSlider.getHeight();

		// 滑块Y坐标
		int sliderY = y + 7 +
				pageIndex * (height - 14 - sliderH + 1) / (totalPages - 1);
		screen
				.drawImage(imgSlider, Screen.getTransform(false, false), x + 2, sliderY, 0); // 绘制滑块
	}

	// 边框
	public static void drawPanelBorder(Graphics g, int x, int y, int width, int height) {
		// A one-colour outline with open corners, a tiled interior, then two rectangles 1 px and 3
		// px in.
		drawBorder(g, x, y, width, height, 3154688, 1);
		tileImage(g, GameCore.loadImage("/ui_18.png"), x + 2, y + 2, width - 4, height - 4);
		screen.drawBox(g, x + 1, y + 1, width - 2, height - 2, false, 6232589);
		screen.drawBox(g, x + 3, y + 3, width - 6, height - 6, false, 5201468);
	}

	// 内部面板
	public static void drawInsetPanel(Graphics g, int x, int y, int width, int height) {
		// The gradient starts 1 px right of x and stops 1 px short of the bottom, leaving room for
		// the left and bottom lines drawn next.
		screen.fillGradient(g, x + 1, y, width - 1, height - 1, true, cardColors);

		drawVLine(g, x, y + 4, height - 4, 8023601);
		drawHLine(g, x, y + height - 1, width, 8023601);
		Image img = GameCore.loadImage("/ui_08.png");
		screen.drawImage(img, 0, x + 1, y,
				0); // 左上
		screen
				.drawImage(img, Screen.getTransform(true, false), x + width, y,
						Graphics.TOP | Graphics.RIGHT); // 右上

	}

	// 背包界面：分类菜单、金钱和物品格
	public static void drawEquipPanel(Graphics graphics, int rows, int columns,
			int categoryIndex, int scrollRow,
			int selectedIndex, Item[] inventory, int ringPhase, Item selectedItem) {
		// The three category tabs are drawn as locked whenever an item is selected, so the
		// selected tab sits 2 px rather than 4 px to the left.
		drawMenuList(graphics,
				new String[] { "装备", "药品", "其他" }, categoryIndex, selectedIndex > -1, false, true, 20);
		int itemPanelX = panelX + 50;
		int goldX = panelX + 54;

		// The gold row is a card button at y 218 holding the coin icon and a value box, with the
		// amount centred in the box.
		drawCardButton(graphics, goldX, 218, 111, 0, false);
		Image imggold = GameCore.loadImage("/ui_21.png");
		screen.drawImage(imggold, 0, goldX + 22, 226,
				Graphics.VCENTER | Graphics.HCENTER);
		Image imgNum = GameCore.loadImage("/ui_16.png");
		int numX = goldX + 38;
		int numW = imgNum.getWidth();
		int numH = imgNum.getHeight();

		screen
				.drawImage(imgNum, 0, numX, 220, 0);
		drawNumberText(graphics,
				"" + GameCore.inventory.getGold(),
				numX + numW / 2,
				220 + numH / 2 - 1,
				Graphics.VCENTER | Graphics.HCENTER);

		// The grid is drawn last so that its description box and marker lie above the menu and the
		// gold row.
		drawItemGridFull(graphics, itemPanelX + 3,
				97, inventory,
				true, scrollRow,
				selectedIndex,
				true, 2,
				rows, columns, -1, -1, ringPhase, true, (byte) 0);
	}

	// 物品格子网格（可带数量、滚动条和描述框）
	public static void drawItemGridFull(Graphics graphics, int gridX, int gridY, Item[] inventory,
			boolean showCount, int scrollRow,
			int selectedIndex, boolean showScrollbar,
			int scrollbarGap,
			int rows, int columns, int colWidth, int rowHeight, int ringPhase, boolean showDescription,
			byte style) {
		// -1 marks no inventory, so no index counts as holding an item.
		int itemCount = -1;
		if (inventory != null) {
			itemCount = inventory.length;
		}

		// 默认格子尺寸
		if (colWidth == -1) {
			// -1 for column width or row height means the default 20 px cell, 2 px more than the
			// 18 px slot.
			colWidth = 20;
		}
		if (rowHeight == -1) {
			rowHeight = 20;
		}

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				// cellIndex counts visible cells row by row; itemIndex adds the rows scrolled
				// away. For example, 6 columns and scrollRow 1 map cell 0 to item 6.
				int cellIndex = row * columns + col; // 当前格子在可见区域内的索引
				int itemIndex = cellIndex + scrollRow * columns; // 对应的物品索引

				Item inventorySlot;
				// Out-of-range indexes and null entries both give an empty slot.
				if (itemIndex >= 0 && itemIndex < itemCount && inventory != null && inventory[itemIndex] != null) {
					inventorySlot = inventory[itemIndex];
				} else {
					inventorySlot = null;
				}

				// 绘制槽位（选中时带高亮环）
				if (selectedIndex >= 0 && selectedIndex - scrollRow * columns == cellIndex) {
					// The ring is drawn only in the cell that holds selectedIndex after scrolling.
					// For example, selectedIndex 9 with 6 columns and scrollRow 1 gives 9 - 6 = 3,
					// the fourth cell.
					drawItemSlot(graphics, gridX + col * colWidth, gridY + row * rowHeight,
							inventorySlot, ringPhase);
				} else {
					drawItemSlot(graphics, gridX + col * colWidth, gridY + row * rowHeight,
							inventorySlot, -1);
				}

				if ((itemIndex >= inventory.length || inventorySlot != null) && showCount &&
						inventorySlot != null) {
					// The count goes in the bottom-right of the 18 px slot.
					drawNumberText(graphics, "" + inventorySlot.count,
							gridX + col * colWidth + 18,
							gridY + row * rowHeight + 18,
							Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
		// 绘制滚动条
		if (showScrollbar) {
			// The slider's page count is the scroll positions: the rows, a partial last row
			// included, beyond the visible ones, plus one. For example, 30 items in 6 columns with
			// 4 visible rows gives max(4, 5) - 4 + 1 = 2 positions.
			drawScrollBar(graphics, scrollRow, Math.max(rows, (itemCount + columns - 1) / columns) - rows + 1,
					gridX +
							columns * colWidth + scrollbarGap,
					gridY, rows * rowHeight - 2);
		}
		// The description belongs to the selected item and is drawn after the whole grid so
		// nothing covers it.
		if (showDescription && selectedIndex >= 0 && selectedIndex < inventory.length) {
			// The visible row of the selection. For example, index 9 with 6 columns and scrollRow
			// 1 gives 9/6 - 1 = 0.
			int itemRowIndex = selectedIndex / columns - scrollRow;

			// 根据选中物品的位置决定描述框显示在下方还是上方
			if (itemRowIndex < rows / 2 && gridY + 18 * itemRowIndex < 160) {
				// Rows in the upper half (and above y 160) get the box just below the slot,
				// top-anchored at row top + 18. Other rows get it above, bottom-anchored at the
				// row top, so it does not run off the grid.
				drawTextBox(graphics, inventory[selectedIndex].name + "|" +
						inventory[selectedIndex].description,
						gridX - 4, gridY + rowHeight * itemRowIndex + 18, 115, 0, 2);
			} else {
				drawTextBox(graphics, inventory[selectedIndex].name + "|" +
						inventory[selectedIndex].description,
						gridX - 4, gridY + rowHeight * itemRowIndex, 115,
						Graphics.BOTTOM | Graphics.LEFT, 2);
			}

			// The ui_71 marker is right-anchored 5 px into the selected cell, near its bottom.
			graphics.drawImage(GameCore.loadImage("/ui_71.png"), gridX +
							selectedIndex % columns * colWidth + 5,
					gridY + (selectedIndex / columns - scrollRow) * rowHeight + 18 - 5,
					Graphics.TOP | Graphics.RIGHT);
		}
	}

	// 格子
	public static void drawItemSlot(Graphics graphics, int x, int y, Item item, int ringPhase) {
		// Empty and filled slots get the same 1 px frame; only the icon differs.
		int size = 18; // 槽位尺寸
		final int[] bevelColors = { 11386993, 13103644, 1897199, 16716775 };

		if (item != null) {
			screen
					.drawFrame(graphics, x, y, size, size, 1, bevelColors[0]);
		} else {
			screen
					.drawFrame(graphics, x, y, size, size, 1, bevelColors[0]);
		}

		// 槽位内层
		screen
				.fillGradient(graphics, x + 1, y + 1, size - 2, size - 2, true, slotColors);
		// A negative ringPhase makes drawRingProgress return at once, so unselected slots have no
		// ring.
		drawRingProgress(graphics, x, y, size, size, 4, highlightColors, ringPhase);
		if (item != null) {
			drawItemIcon(item, x + 3, y + 3, 0);
		}
	}

	// 绘制物品图标
	public static void drawItemIcon(Item item, int x, int y, int anchor) {
		if (item == null) {
			return;
		}
		int iconSize = 12; // 图标尺寸
		// The icon sheet is 10 icons wide with 12 px cells. For example, icon 23 is row 2, column
		// 3, at source (36, 24).
		setDrawOrigin(x, y, iconSize, iconSize, anchor);
		x = drawX;
		y = drawY;
		Image sprite = GameCore.loadImage("/ui_icon.png"); // 图标精灵图
		int spriteY = item.icon / 10; // 行
		int spriteX = item.icon % 10; // 列
		screen
				.drawRegion(sprite, spriteX * iconSize, spriteY * iconSize, iconSize, iconSize, 0, x,
						y,
						0);
	}

	// 绘制沿边框流动的渐变点环
	private static void drawRingProgress(Graphics graphics, int x0, int y0, int width, int height, int dotSize,
			int[] colors,
			int offset) {
		// Callers pass -1 to draw nothing, which is how the ring is switched off.
		if (offset < 0) {
			return;
		}
		Image image = GameCore.loadImage("/ui_71.png");
		// Width and height become the last pixel offsets. An 18 px slot gives 17 by 17 and a
		// 68-dot perimeter.
		width -= 1;
		height -= 1;
		// The gradient has perimeter / dotSize entries. For an 18 px slot with dotSize 4 that is
		// 17, so the colour pattern repeats four times around the slot.
		int perimeter = 2 * (width + height); // 周长
		int gradientStep = perimeter / dotSize; // 渐变步数
		int[] gradient = GameUi.gradientColors(gradientStep,
				colors[0], colors[1]);

		for (int i = 0; i < perimeter; i++) {
			// The colour index is (dot + offset) taken modulo the perimeter and then modulo the
			// gradient length. Raising offset each frame moves each colour one dot back, so the
			// gradient seems to travel anticlockwise around the frame.
			int colorIndex = (i + offset) % perimeter % gradient.length;

			drawRingDot(graphics, x0, y0, width, height, i, gradient[colorIndex]);
		}

		graphics.drawImage(image, x0 + 5, y0 + height - 5, Graphics.TOP |
				Graphics.RIGHT);
	}

	private static void drawRingDot(Graphics g, int x, int y, int width, int height, int index, int color) {
		// Walks the outline clockwise from the top-left. With width and height 17: index 17 is the
		// top-right corner, 34 the bottom-right, and 51 the bottom-left, since 17+17+17+17-51 =
		// 17.
		if (index < width) { // 顶边
			x = x + index;
		} else if (index < width + height) { // 右边
			x = x + (width);
			y = y + (index - width);
		} else if (index < width + height + width) { // 底边
			x = x + (width + width + height - index);
			y = y + (height);
		} else { // 左边
			y = y + (height + width + width + height - index);
		}

		g.setColor(color);
		g.drawLine(x, y, x, y);
	}

	// 绘制左侧分类菜单（带背景和高亮框）
	private static void drawMenuList(Graphics graphics, String[] itemTexts,
			int selectedIndex,
			boolean locked, boolean columnMode, boolean redType, int offsetValue) {
		// The unselected items are drawn first, 25 px apart. The selected one is drawn after the
		// content box so its border lies on top.
		int startX = panelX + 8;
		int startY = 82; // 菜单项起始Y坐标
		int menuWidth = 43;
		final int itemHeight = 24;
		int menuSpacing = 25;
		for (int i = 0; i < itemTexts.length; i++) {
			int itemY = startY + i * menuSpacing;

			if (i != selectedIndex) {
				// 绘制未选中项
				drawInsetPanel(graphics, startX, itemY, menuWidth, itemHeight);
				graphics.setColor(16510117);
				screen
						.drawText(graphics, itemTexts[i], startX + 21, itemY + 12, Graphics.HCENTER |
								Graphics.VCENTER);
			}
		}

		// 绘制内容框
		int boxWidth = 129;
		int boxHeight = 162;
		int boxX = panelX + menuWidth;
		drawInsetPanel(graphics, boxX, startY, boxWidth, boxHeight);
		drawFramedBox(graphics, boxX + 4, startY + 4, boxWidth - 8, boxHeight -
				8);

		// 绘制选中项（未锁定时多向左突出）
		int selectedY = startY + selectedIndex * menuSpacing;

		// An unlocked selection sticks out 4 px to the left, a locked one 2 px.
		drawPanelBorder(graphics, startX - (!locked ? 4 : 2), selectedY, menuWidth, itemHeight);

		graphics.setColor(5444361);
		screen
				.drawText(graphics, itemTexts[selectedIndex], startX - (!locked ? 4 : 2) + 21, selectedY + 12,
						Graphics.HCENTER | Graphics.VCENTER);
	}

	// 图片数字（0-9 / + - :）
	public static void drawNumberText(Graphics graphics,
			String text, int x, int y, int anchor) {
		// Glyphs are 6 px wide in one strip, and the anchor applies to the whole string. For
		// example, "12/30" is 30 px wide, so HCENTER moves it 15 px left.
		Image img = GameCore.loadImage("/ui_42.png");
		final int charW = 6;
		int height = img.getHeight();
		int width = text.length() * charW;
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;
		int posX = x;
		for (int i = 0; i < text.length(); i++) {
			char chara = text.charAt(i);
			// Digits map to strip cells 0 to 9; '/', '+', '-' and ':' map to 10 to 13.
			int idx = chara - 48;
			if (idx < 0 || idx > 9) {
				if (chara == '/') {
					idx = 10;
				} else if (chara == '+') {
					idx = 11;
				} else if (chara == '-') {
					idx = 12;
				} else if (chara == ':') {
					idx = 13;
				}
			}
			// A space leaves a gap of one glyph width but draws nothing.
			if (chara != 32) {
				screen
						.drawRegion(img, charW * idx, 0, charW, height, 0, posX, y, 0);
			}
			posX += charW;
		}
	}

	/**
	 * The same mapping as drawNumberText, with the 5 px ui_58 strip.
	 */
	public static void drawSmallNumberText(Graphics graphics, String text, int x, int y, int align) {
		Image img = GameCore.loadImage("/ui_58.png");
		final int charW = 5;
		int height = img.getHeight();
		int width = text.length() * charW;

		setDrawOrigin(x, y, width, height, align);
		x = drawX;
		y = drawY;

		int posX = x;
		for (int i = 0; i < text.length(); i++) {
			char chara = text.charAt(i);
			int idx = chara - 48;
			if (idx < 0 || idx > 9) {
				if (chara == '/') {
					idx = 10;
				} else if (chara == '+') {
					idx = 11;
				} else if (chara == '-') {
					idx = 12;
				} else if (chara == ':') {
					idx = 13;
				}
			}
			if (chara != 32) {
				screen
						.drawRegion(img, charW * idx, 0, charW, height, 0, posX, y, 0);
			}
			posX += charW;
		}
	}

	// 竖排小数字
	public static void drawMiniNumber(String numStr, int x, int y) {
		// Draws the characters downward, 7 px apart, as a vertical column. Only digits and '/' are
		// mapped, and no anchor is applied.
		Image miniImg = GameCore.loadImage("/ui_58.png");
		final int w = 5;
		final int h = 7;
		for (int i = 0; i < numStr.length(); i++) {
			char c = numStr.charAt(i);
			int n = c - 48;
			if (n < 0 || n > 9) {
				if (c == '/') {
					n = 10;
				}
			}
			screen.drawRegion(miniImg, w * n, 0, w, h, 0, x, y + i * h, 0);
		}
	}

	// ================================= 绘图定位系统 =================================
	// 根据锚点换算左上角坐标，结果写入 drawX / drawY
	public static void setDrawOrigin(int baseX, int baseY, int contentWidth, int contentHeight,
			int alignMode) {
		// Only the RIGHT and BOTTOM bits move by the full size, and HCENTER and VCENTER by half,
		// rounded down with >> 1. Any other anchor, including 0, leaves the point as the top-left
		// corner.
		if ((alignMode & Graphics.RIGHT) != 0) {
			// 右对齐：左移一个完整宽度
			baseX -= contentWidth;
		} else if ((alignMode & Graphics.HCENTER) != 0) {
			// 水平居中：左移半个宽度
			baseX -= contentWidth >> 1;
		}

		if ((alignMode & Graphics.BOTTOM) != 0) {
			// 底部对齐：上移一个完整高度
			baseY -= contentHeight;
		} else if ((alignMode & Graphics.VCENTER) != 0) {
			// 垂直居中：上移半个高度
			baseY -= contentHeight >> 1;
		}

		// For example, (120, 100) with width 45 and HCENTER|BOTTOM against height 7 gives drawX 98
		// and drawY 93.
		drawX = baseX;
		drawY = baseY;

	}

	// 带边框的绘制
	public static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
		// 边框图像
		Image imgFrame = GameCore.loadImage("/ui_15.png");
		// The tiled interior and inner rectangle start 1 px in. The outline leaves the top corners
		// open for the two pieces of ui_15 drawn last.
		tileImage(g, GameCore.loadImage("/ui_18.png"), x + 1, y + 1, width -
				2, height -
				2);
		screen.drawBox(g, x + 1, y + 1, width - 2, height - 2, false, 12429134);
		drawVLine(g, x, y, height - 1, 7826220); // 左边
		drawVLine(g, x + width - 1, y, height - 1, 7826220); // 右边
		drawHLine(g, x, y + height - 1, width - 1, 7826220); // 底边

		// The top line starts 14 px in and stops 9 px short of the right edge, where the 14 px
		// left piece and 11 px right piece go.
		drawHLine(g, x + 14, y, width - 14 - 9, 7826220); // 上边
		// 角落
		screen.drawRegion(imgFrame, 0, 0, 14, 5, 0, x, y, 0); // 左上角
		screen
				.drawRegion(imgFrame, imgFrame.getWidth() - 11, 0, 11, 5, 0, x +
						width, y, Graphics.TOP | Graphics.RIGHT); // 右上角
	}

	// 按锚点定位的带边框框格
	public static void drawFramedBoxAt(Graphics g, int alignX, int alignY, int width, int height,
			int anchor) {
		// Applies the anchor first, so drawFramedBox gets the top-left corner.
		setDrawOrigin(alignX, alignY, width, height, anchor);
		drawFramedBox(g, drawX, drawY, width, height);
	}

	// 卡片按钮（两端图片 + 中间渐变）
	public static void drawCardButton(Graphics g, int alignX, int alignY, int width, int anchor,
			boolean colored) {
		// The card button is always 18 high. Only the width, the anchor and the colour set vary.
		final int height = 18; // 统一高度

		Image imgEndColored = GameCore.loadImage("/ui_11.png");
		Image imgEnd = GameCore.loadImage("/ui_10.png");

		setDrawOrigin(alignX, alignY, width, height, anchor);
		alignX = drawX;
		alignY = drawY;

		// 中间段
		screen.fillGradient(g, alignX + 2, alignY, width - 4, height, true,
				colored ? tabSelectedColors : tabColors);

		// 左端
		Image left = colored ? imgEndColored : imgEnd;
		// The same end image goes on both sides; the right one is transformed and right-anchored
		// at x + width.
		screen.drawImage(left, 0, alignX, alignY, 0);

		// 右端
		int rightX = alignX + width;
		Image right = colored ? imgEndColored : imgEnd;
		screen
				.drawImage(right, Screen.getTransform(true, false), rightX, alignY, Graphics.TOP | Graphics.RIGHT);
	}

	// 绘制进度条
	public static void drawStatBar(Graphics graphics, byte typeIndex, int value, int maxValue, int alignX, int alignY,
			int barWidth, int anchor) {
		// A fixed 7 px bar. The fill is 2 px narrower than the bar and scaled to value/maxValue
		// with integer division. For example, width 45, value 30, max 120 gives 43*30/120 = 10 px.
		int h = 7;
		setDrawOrigin(alignX, alignY, barWidth, h, anchor);
		alignX = drawX;
		alignY = drawY;
		int contentWidth = barWidth - 2; // 内容区域宽度（减去左右边框）
		int filledWidth;
		// A maximum of zero shows a 1 px sliver instead of dividing by zero.
		if (maxValue == 0) {
			filledWidth = 1;
		} else {
			filledWidth = contentWidth * value / maxValue;
		}

		// 背景渐变条
		for (int i = 0; i < barColors.length; i++) {
			// Seven background rows, one per barColors entry, fill the whole 7 px height.
			drawHLine(graphics, alignX, alignY + i, barWidth, barColors[i]);
		}

		// 左右端装饰
		Image barCap = GameCore.loadImage("/ui_44.png");
		screen
				.drawImage(barCap, 0, alignX, alignY, 0); // 左端
		screen
				.drawImage(barCap, Screen.getTransform(true, false), alignX + barWidth, alignY, Graphics.TOP |
						Graphics.RIGHT); // 右端

		// 进度条内容
		if (filledWidth > 0) {
			// A fill of 0 px draws nothing. Otherwise each colour of the chosen type paints one
			// row, starting 1 px in.
			for (int i = 0; i < barSegmentColors[typeIndex].length; i++) {
				drawHLine(graphics, alignX + 1, alignY + 1 + i, filledWidth, barSegmentColors[typeIndex][i]);
			}
		}
	}

	/**
	 * 绘制角色面板：肖像、状态条和信息框
	 *
	 * @param graphics    绘图上下文
	 * @param allies      角色数据数组
	 * @param selectedIdx 当前选中的角色索引
	 */
	public static void drawUnitPanel(Graphics graphics, Hero[] allies, int selectedIdx) {
		// The portraits, then the bars, then the info boxes. Each part uses fixed positions in the
		// central panel.
		drawUnitPortraits(graphics, allies, selectedIdx);// 绘制肖像
		drawUnitBars(graphics, allies, selectedIdx); // 绘制状态条
		drawUnitInfoBox(graphics, allies, selectedIdx);// 绘制信息框
	}

	// 角色属性面板（战斗中/休息中 + 各项数值）
	public static void drawRestPanel(Graphics graphics, Hero[] characters,
			int selectedIndex) {
		// The box is 96 wide at panelX + 75, with six value boxes 15 px apart starting at y 153.
		final int panelY = 130;
		final int leftX = panelX + 75;

		final int panelWidth = 96;
		final int panelHeight = 118;

		Image imgValueBox = GameCore.loadImage("/ui_16.png");
		final int boxWidth = imgValueBox.getWidth();
		Image imgLabels = GameCore.loadImage("/ui_35.png");

		// 外框
		drawInsetPanel(graphics, leftX, panelY, panelWidth, panelHeight);

		// 顶部横幅
		drawCardButton(graphics, leftX + 4, panelY + 4, panelWidth - 8, 0, false);
		// 状态文字（战斗中/休息中）
		screen
				.drawStyledString(graphics, characters[selectedIndex].inBattle ? "战斗中" :
						"休息中", leftX + 48, panelY + 6,
						Graphics.TOP | Graphics.HCENTER, textColors, true);
		graphics.setColor(16711680);

		// The six stat labels are the top 90 px of ui_35, drawn in one piece beside the value
		// boxes.
		screen.drawRegion(imgLabels, 0, 0, imgLabels.getWidth(), 90, 0, leftX + 4, 153, 0);
		int valueRightX = leftX + panelWidth - 4;
		// All value boxes are right-aligned to 4 px inside the panel, and each number is centred
		// on its box.
		for (int i = 0; i < 6; i++) {
			screen
					.drawImage(imgValueBox, 0, valueRightX, 153 + i * 15, Graphics.RIGHT | Graphics.TOP);
		}

		// Attack is shown as "min/max" in the narrower 5 px digits so it fits in the box.
		drawSmallNumberText(graphics,
				characters[selectedIndex].minAttack + "/" + characters[selectedIndex].maxAttack,
				valueRightX - boxWidth / 2,
				156, Graphics.HCENTER | Graphics.TOP);
		drawNumberText(graphics,
				"" + characters[selectedIndex].defense,
				valueRightX - boxWidth / 2,
				171, Graphics.HCENTER | Graphics.TOP);
		// Critical and dodge are shown divided by 100 with integer division. For example, 1550 is
		// shown as 15.
		drawNumberText(graphics,
				"" + characters[selectedIndex].critical /
						100,
				valueRightX - boxWidth / 2, 186,
				Graphics.HCENTER | Graphics.TOP);
		drawNumberText(graphics,
				"" + characters[selectedIndex].hitRate,
				valueRightX - boxWidth / 2, 201, Graphics.HCENTER | Graphics.TOP);
		drawNumberText(graphics,
				"" + characters[selectedIndex].dodge /
						100,
				valueRightX - boxWidth / 2, 216,
				Graphics.HCENTER | Graphics.TOP);
		drawNumberText(graphics,
				"" + characters[selectedIndex].resistance,
				valueRightX - boxWidth / 2, 231, Graphics.HCENTER | Graphics.TOP);
	}

	// 技能列表：4行卡片 + 滚动条 + 描述框
	public static void drawSkillMenu(Graphics g,
			Hero skillCharacter,
			Item[] skills,
			int scrollOffset,
			int selectedIndex,
			int ringPhase) {
		// 整体面板
		final int panelY = 130;
		final int leftX = panelX + 75;

		final int panelWidth = 96;
		final int panelHeight = 118;
		// 外框
		drawInsetPanel(g, leftX, panelY, panelWidth, panelHeight);
		// 顶部横幅
		drawCardButton(g, leftX + 4, panelY + 4, panelWidth - 8, 0, false);

		final int rowY = 154;
		final int rowHeight = 22;
		final int rowSpacing = 23;
		final int padding = 4;// 卡片内边距
		final int rowWidth = 79;
		final int textX = 21;
		int rowX = leftX + padding;

		// Four rows are visible, starting at scrollOffset. Rows past the end of skills show only
		// their empty frame. The scroll bar below takes the selected index as its page and the
		// skill count as its page total, so the slider follows the selection.
		for (int i = 0; i < 4; i++) {
			drawFramedBox(g, rowX, rowY + rowSpacing * i, rowWidth, rowHeight);
			// The name is clipped to a 60 px area right of the slot.
			if (scrollOffset + i < skills.length) {
				if (scrollOffset + i == selectedIndex) {
					drawItemSlot(g, rowX + 1, rowY + rowSpacing * i + 2, skills[scrollOffset + i], ringPhase);
					Screen.setClip(g, rowX + 18, rowY + rowSpacing * i, 60, rowHeight);
					// Names narrower than 60 px are drawn still; wider ones scroll with the
					// typewriter.
					if (60 > MathUtil.stringWidth(skills[scrollOffset + i].name)) {
						screen
								.drawColorString(g, skills[scrollOffset + i].name, rowX + textX,
										rowY + rowSpacing * i + 11, Graphics.VCENTER | Graphics.LEFT, 9052943);
					} else {
						// 名称过长时滚动显示
						g.setColor(9052943);
						// The typewriter gets the clip area itself and clips again inside it.
						drawTypewriter(g, skills[scrollOffset + i].name, rowX + 18, rowY + rowSpacing * i, 60,
								rowHeight);
					}
					flushDraw();
				} else {
					drawItemSlot(g, rowX + 1, rowY + rowSpacing * i + 2, skills[scrollOffset + i], -1);
					Screen.setClip(g, rowX + 18, rowY + rowSpacing * i, 60, rowHeight);
					screen
							.drawColorString(g, skills[scrollOffset + i].name, rowX + textX, rowY + rowSpacing * i + 11,
									Graphics.VCENTER | Graphics.LEFT, 9052943);
					flushDraw();
				}
			}
		}

		// 滚动条
		drawScrollBar(g, selectedIndex, skills.length,
				rowX + rowWidth +
						1,
				rowY -
						1, 89);
		// 详细文本框
		final int textBoxX = rowX - 2;
		// The text box is right-anchored at rowX - 2, so it opens to the left of the list.
		final int textBoxWidth = 74;
		final int textLines = 3;
		if (skills != null && skills.length > 0) {
			// Selections in the top two visible rows get the box anchored at y 165 from its top;
			// lower ones get it anchored at y 248 from its bottom.
			if (selectedIndex -
					scrollOffset < 2) {
				drawTextBox(g, skills[selectedIndex].name + "|" +
						skills[selectedIndex].description,
						textBoxX, 165, textBoxWidth, Graphics.RIGHT | Graphics.TOP, textLines);
			} else {
				drawTextBox(g, skills[selectedIndex].name + "|" +
						skills[selectedIndex].description,
						textBoxX, 248, textBoxWidth, Graphics.RIGHT | Graphics.BOTTOM, textLines);
			}
		}
	}

	// 在裁剪区域内横向滚动显示文本
	public static void drawTypewriter(Graphics graphics, String text, int x, int y, int width, int height) {
		// Compares references, so a different String with the same characters still restarts the
		// scroll from the start.
		if (typewriterText != text) {
			// 新文本时重置
			typewriterText = text;
			typewriterPos = 0;
			// The extra 10 steps are the pause before scrolling starts. For example, a 70 px name
			// gives a 80-step cycle.
			typewriterLength = MathUtil.stringWidth(text) + 10;
		}
		Screen.setClip(graphics, x, y, width, height);
		// Steps 0 to 9 draw at x. After that the text moves 1 px left per call, reaching x - 69 at
		// step 79 for a 70 px name, then starts again.
		screen
				.drawString(graphics, text, x + (typewriterPos < 10 ? 0 : 10 - typewriterPos), y + height / 2,
						Graphics.VCENTER | Graphics.LEFT);
		// One step per call, so the speed follows the frame rate.
		typewriterPos++;
		typewriterPos %= typewriterLength;
		flushDraw();
	}

	public static void drawTypewriterColors(Graphics graphics, String text, int x, int y, int width, int height,
			int[] colors) {
		// The same scroll cycle as drawTypewriter, sharing its fields, but the text is drawn with
		// a colour array.
		if (typewriterText != text) {
			// 新文本时重置
			typewriterText = text;
			typewriterPos = 0;
			typewriterLength = MathUtil.stringWidth(text) + 10;
		}
		Screen.setClip(graphics, x, y, width, height);
		screen
				.drawGradientString(graphics, text, x + (typewriterPos < 10 ? 0 : 10 - typewriterPos), y + height / 2,
						Graphics.VCENTER | Graphics.LEFT, colors);
		typewriterPos++;
		typewriterPos %= typewriterLength;
		flushDraw();
	}

	// 称号与经验框
	public static void drawUnitInfoBox(Graphics g,
			Hero[] allies,
			int selectedIdx) {
		// Two boxes in the central panel's right column: a title row at y 81 and an experience row
		// at y 107.
		final int panelPadding = 3;// 面板内边距
		int panelX = Ui.panelX + 75;
		final int panelY = 81;
		final int panelWidth = 96;
		final int panelHeight = 26;
		final int expPanelY = 107;
		final int expPanelHeight = 22;

		Image imgLabel = GameCore.loadImage("/ui_36.png");

		Image imgFrame = GameCore.loadImage("/ui_15.png");
		Image imgValueBox = GameCore.loadImage("/ui_16.png");
		int frameWidth = imgFrame.getWidth();

		// 称号面板
		drawInsetPanel(g, panelX, panelY, panelWidth, panelHeight);

		screen
				.drawRegion(imgLabel, 0, 0, imgLabel.getWidth(), 15, 0, panelX + panelPadding,
						94, Graphics.VCENTER | Graphics.LEFT);
		screen
				.drawImage(imgFrame, 0, panelX + panelWidth - panelPadding, 93,
						Graphics.VCENTER | Graphics.RIGHT);
		// The first hero shows a title when either counter is non-zero; the larger one chooses the
		// table. For example, variables[27] = 2 and variables[30] = 0 give titles[0][1]. Equal
		// non-zero values use titles[1].
		if (selectedIdx == 0 && (GameCore.variables[27] != 0 || GameCore.variables[30] != 0)) {
			screen
					.drawText(g, GameCore.variables[27] > GameCore.variables[30]
							? GameCore.titles[0][GameCore.variables[27] - 1]
							: GameCore.titles[1][GameCore.variables[30] - 1],
							panelX + panelWidth - panelPadding - frameWidth / 2,
							93, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			screen
					.drawText(g, GameCore.roleNames[allies[selectedIdx].roleIndex],
							panelX + panelWidth - panelPadding - frameWidth / 2,
							93, Graphics.HCENTER | Graphics.VCENTER);
		}

		// 经验面板
		drawInsetPanel(g, panelX, expPanelY, panelWidth, expPanelHeight);

		screen
				.drawRegion(imgLabel, 0, 15, imgLabel.getWidth(), 15, 0, panelX + panelPadding - 1, 118,
						Graphics.VCENTER | Graphics.LEFT);

		screen
				.drawImage(imgValueBox, 0, panelX + panelWidth - panelPadding - 2, 118,
						Graphics.VCENTER | Graphics.RIGHT);

		// A slice of the value box without its first 6 columns is drawn 3 px further right,
		// stretching the box for the wider text.
		screen
				.drawRegion(imgValueBox, 6, 0, imgValueBox.getWidth() - 6, imgValueBox.getHeight(), 0,
						panelX + panelWidth - panelPadding + 1, 118, Graphics.VCENTER |
								Graphics.RIGHT);

		// Shows the current experience against the entry of levelExp for the hero's level.
		drawSmallNumberText(g, allies[selectedIdx].exp + "/" + GameCore.levelExp[allies[selectedIdx].level],
				panelX +
						panelWidth - panelPadding - frameWidth / 2 -
						4,
				117, Graphics.HCENTER | Graphics.VCENTER);
	}

	// 生命/精气/愤怒条与等级
	public static void drawUnitBars(Graphics g, Hero[] allies, int selectedIdx) {
		// A 67 by 84 box at panelX + 6. The four labels are rows 2 to 5 of ui_36, each 15 px high,
		// placed 19 px apart from y 170.
		final int panelPadding = 3;// 面板内边距
		int panelX = Ui.panelX + 6;
		final int panelY = 164;
		final int width = 67;
		final int height = 84;

		Image labelImg = GameCore.loadImage("/ui_36.png");

		drawInsetPanel(g, panelX, panelY, width, height);

		// 绘制标签
		for (int i = 0; i < 4; i++) {
			// Label rows start at source y 30 (2 * 15), skipping the two rows used by
			// drawUnitInfoBox.
			screen
					.drawRegion(labelImg, 0, (2 + i) * 15, labelImg.getWidth(), 15, 0,
							panelX + panelPadding, 170 + i * 19, 0);
		}

		final int barX = panelX + 19;
		final int barWidth = 45;

		// 生命值
		drawStatBar(g, (byte) 0, allies[selectedIdx].hp, allies[selectedIdx].maxHp, barX, 177,
				barWidth, 0);
		// Each bar is top-anchored at its y, and its number is bottom-anchored at the same y, so
		// the text sits just above the bar.
		drawSmallNumberText(g, allies[selectedIdx].hp + "/" + allies[selectedIdx].maxHp,
				barX + 22,
				177, Graphics.HCENTER | Graphics.BOTTOM);

		// 精气值
		drawStatBar(g, (byte) 1, allies[selectedIdx].mp, allies[selectedIdx].maxMp, barX, 196,
				barWidth, 0);
		drawSmallNumberText(g, allies[selectedIdx].mp + "/" + allies[selectedIdx].maxMp,
				barX + 22,
				196, Graphics.HCENTER | Graphics.BOTTOM);

		// 愤怒值
		drawStatBar(g, (byte) 2, allies[selectedIdx].rage, allies[selectedIdx].maxRage, barX, 215, barWidth, 0);
		// Rage uses the 6 px digits while HP and MP use the 5 px ones.
		drawNumberText(g, allies[selectedIdx].rage + "/" + allies[selectedIdx].maxRage, barX + 22,
				215, Graphics.HCENTER | Graphics.BOTTOM);

		// 等级框
		int levelX = panelX + 32 + 15;

		// The level box is two 15 px slices, from the left and right ends of ui_16, meeting at
		// levelX; the level number is centred there.
		Image levelImg = GameCore.loadImage("/ui_16.png");
		screen
				.drawRegion(levelImg, 0, 0, 15, levelImg.getHeight(), 0,
						levelX, 234, Graphics.VCENTER | Graphics.RIGHT);
		screen
				.drawRegion(levelImg, levelImg.getWidth() - 15, 0, 15, levelImg.getHeight(), 0,
						levelX, 234, Graphics.VCENTER | Graphics.LEFT);
		drawNumberText(g,
				"" + allies[selectedIdx].level,
				levelX, 233, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawUnitPortraits(Graphics g, Hero[] allies, int selectedIdx) {
		// Four portraits, one per roleIndex 0 to 3, bottom-centred at (panelX + 39, 162). The name
		// strip of ui_37 is split into four frames in the same order.
		final int panelX = Ui.panelX + 39;
		final int panelY = 162;

		// 肖像图库
		Image[] portraits = new Image[4];
		portraits[0] = GameCore.loadImage("/ui_66.png");
		portraits[1] = GameCore.loadImage("/ui_67.png");
		portraits[2] = GameCore.loadImage("/ui_68.png");
		portraits[3] = GameCore.loadImage("/ui_69.png");
		// 绘制当前角色肖像
		screen
				.drawImage(portraits[allies[selectedIdx].roleIndex], 0, panelX, panelY,
						Graphics.BOTTOM | Graphics.HCENTER);

		// 绘制名称图
		Image nameImg = GameCore.loadImage("/ui_37.png");
		// Each name frame is a quarter of the image height and is chosen by roleIndex.
		int nameHeight = nameImg.getHeight() / 4; // 每帧高度
		screen
				.drawRegion(nameImg, 0, allies[selectedIdx].roleIndex * nameHeight, nameImg.getWidth(), nameHeight, 0,
						panelX, panelY, Graphics.BOTTOM | Graphics.HCENTER);

		// 切换箭头
		final int switchWidth = 70;
		// The left arrow appears only when an earlier hero exists, and the right one only when a
		// later hero exists.
		drawSwitch(g, 6, panelX, 157, switchWidth, Graphics.BOTTOM | Graphics.HCENTER,
				allies.length > 1 && selectedIdx != 0,
				allies.length > 1 && selectedIdx < allies.length - 1);
	}

	// 左右切换箭头，箭头每半个周期偏移1像素
	public static void drawSwitch(Graphics g, int period, int x, int y, int width, int anchor, boolean showLeft,
			boolean showRight) {
		// The arrows are 11 high and sit at the two ends of the given width.
		final int height = 11;
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;
		Image image = GameCore.loadImage("/ui_080.png");
		if (showLeft) {
			// For the second half of each period the arrows move 1 px inward. With period 6,
			// phases 0 to 2 draw at the edge and phases 3 to 5 draw 1 px in.
			screen.drawImage(image, Screen.getTransform(true, false), x + (arrowPhase < period / 2 ? 0 : 1), y, 0);
		}
		if (showRight) {
			screen.drawImage(image, Screen.getTransform(false, false), x + width - (arrowPhase < period / 2 ? 0 : 1),
					y, Graphics.TOP | Graphics.RIGHT);
		}
		// Each call moves the phase on one step, wrapping at period.
		arrowPhase++;
		arrowPhase %= period;
	}

	// 角色形象与装备槽
	public static void drawEquipScreen(Graphics g,
			Hero[] allies,
			int heroIndex,
			int selectedSlotIndex,
			int columns,
			Item[] itemInventory,
			int selectedInventoryIndex,
			int ringPhase) {
		// Shows the chosen hero's animated sprite over the slot grid of its equipment.
		Hero hero = allies[heroIndex];

		int panelX = Ui.panelX + 5;
		int panelY = 81;
		int panelWidth = 75;
		int panelHeight = 96;
		int delta = 4;

		drawInsetPanel(g, panelX, panelY, panelWidth, panelHeight);
		drawFramedBox(g, panelX + delta, 103, 67, 70);

		// 精灵图
		Screen.setClip(g, panelX + delta, 103, 67, 70);
		// The sprite is drawn at 0,0 and shows only through the clip of the preview box. It
		// advances one frame per call.
		sprites[hero.roleIndex].draw(g, 0, 0);
		sprites[hero.roleIndex].advanceFrame();
		flushDraw();

		drawCardButton(g, panelX + 4,
				84, 67, 0, false);
		drawUnitIcon(g, hero, panelX + 37, 94, Graphics.HCENTER | Graphics.VCENTER);
		// 切换箭头
		drawSwitch(g, 6, panelX + 37,
				91, 65, Graphics.HCENTER | Graphics.VCENTER, allies.length > 1 && heroIndex != 0,
				allies.length > 1 && heroIndex < allies.length - 1);
		int gridX = panelX + 9 - 2;
		int rows = 2;
		// The main grid spaces slots 43 by 23 and shows the first rows*columns entries, with no
		// counts, scroll bar or description.
		drawItemGridFull(g, gridX, 105, itemInventory, false, 0, selectedInventoryIndex, false, 0, rows, columns, 43,
				23, ringPhase, false, (byte) 0);
		// Entries 4 and 5 are drawn as single-cell grids at y 151. selectedInventoryIndex - 4 or -
		// 5 is 0 only when that slot is selected, so only then is the ring drawn.
		if (itemInventory[4] != null) {
			drawItemGridFull(g, gridX, 151, new Item[] { itemInventory[4] }, false, 0,
					selectedInventoryIndex - 4, false, 0, 1, 1, 43, 23, ringPhase, false, (byte) 0);
		}
		if (itemInventory[5] != null) {
			drawItemGridFull(g, gridX + 43, 151, new Item[] { itemInventory[5] }, false, 0,
					selectedInventoryIndex - 5, false, 0, 1, 1, 43, 23, ringPhase, false, (byte) 0);
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (itemInventory[row * columns +
						col] == null) {
				}
			}
		}
	}

	public static void drawUnitIcon(Graphics g, Hero hero, int alignX, int alignY, int anchor) {
		// The frames of ui_37 are read at 20 px steps. Role 3 takes the full 20 px, and the others
		// take 18.
		Image nameImg = GameCore.loadImage("/ui_37.png");
		int iconWidth = 37;
		int iconHeight = hero.roleIndex == 3 ? 20 : 18;
		setDrawOrigin(alignX, alignY, iconWidth, iconHeight, anchor);
		alignX = drawX;
		alignY = drawY;
		screen
				.drawRegion(nameImg, 0, hero.roleIndex * 20, nameImg.getWidth(), iconHeight, 0, alignX, alignY, 0);
	}

	// 装备属性对比：无对比物品时显示数值，否则显示差值
	public static void drawCompareStats(Graphics graphics,
			Hero selectedCharacter,
			Item comparedItem,
			Item equipItem) {
		// Eight stat rows, 14 px apart from y 84: three labels from ui_35 at source y 90 onward,
		// then five from y 15 onward.
		int panelX = Ui.panelX + 82;
		final int panelY = 81; // 外框
		final int panelWidth = 89;
		final int panelHeight = 118;

		drawInsetPanel(graphics, panelX, panelY, panelWidth, panelHeight);

		final int labelX = panelX + 4;
		final int rowTop = 84;
		final int valueX = labelX + 28;
		final int valueWidth = 53;
		final int rowHeight = 14; // 行高

		Image labelImg = GameCore.loadImage("/ui_35.png");

		for (int i = 0; i < 3; i++) {
			graphics
					.drawRegion(labelImg, 0, 90 + i * 15, 25, 14, 0, labelX, rowTop + rowHeight * i, 0);
		}

		for (int i = 0; i < 5; i++) {
			graphics
					.drawRegion(labelImg, 0, 15 + i * 15, 25, 14, 0, labelX, rowTop + rowHeight * (3 + i), 0);
		}

		// 数值底框
		Image barImg = GameCore.loadImage("/ui_16.png");
		// Each value box is built from a 28 px left slice and a 26 px right slice, so the box is
		// 53 px wide.
		for (int i = 0; i < 8; i++) {
			graphics.drawRegion(barImg, 0, 0, 28, barImg.getHeight(), 0, valueX, rowTop + rowHeight * i, 0);
			graphics
					.drawRegion(barImg, barImg.getWidth() - 26, 0, 26, barImg.getHeight(), 0, valueX + valueWidth,
							rowTop + rowHeight * i, Graphics.TOP | Graphics.RIGHT);

		}

		// 绘制状态数值
		if (equipItem == null) {
			// A missing equipped item counts as a new Item, so every row compares against that
			// object's values.
			equipItem = new Item();
		}

		// The order follows the labels: attack min and max, life, defence, critical/100, hit,
		// dodge/100, and the first resist entry, or 0 when resist is null or empty.
		int[] current = { equipItem.attackMin,
				equipItem.attackMax,
				equipItem.life,
				equipItem.defense,
				equipItem.critical / 100,
				equipItem.hit,
				equipItem.dodge /
						100,
				equipItem.resist != null &&
						equipItem.resist.length != 0 ? (int) equipItem.resist[0] :
						0 };

		int[] before = null;

		// With an item to compare, each row shows the difference from that item instead of the
		// plain value.
		if (comparedItem != null) {
			before = new int[] { comparedItem.attackMin,
					comparedItem.attackMax,
					comparedItem.life,
					comparedItem.defense,
					comparedItem.critical / 100,
					comparedItem.hit,
					comparedItem.dodge /
							100,
					comparedItem.resist != null &&
							comparedItem.resist.length != 0 ? (int) comparedItem.resist[0] :
							0 };
		}
		for (int i = 0; i < 8; i++) {
			if (before == null) {
				drawNumberText(graphics, "" + current[i],
						valueX + 26, rowTop + rowHeight * i + 7 - 1,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// The sign is written first and then the absolute difference. For example, 12
				// against 15 shows "-3", and equal values show "+0".
				drawNumberText(graphics, ((current[i] - before[i]) >= 0 ? "+" : "-") + Math.abs(current[i] - before[i]),
						valueX + 26, rowTop + rowHeight * i + 7 - 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	// 选中装备的等级和说明
	public static void drawEquipSummary(Graphics graphics,
			Hero selectedCharacter,
			Item selectedItem) {
		// Level box at y 178 beside the description box at y 200; both are on the left of the
		// central panel.
		final int panelX = Ui.panelX + 5;
		final int panelY = 178; // 外框
		final int panelWidth = 75;
		final int panelHeight = 21;

		drawInsetPanel(graphics, panelX, panelY, panelWidth, panelHeight);
		Image labelImg = GameCore.loadImage("/ui_36.png");
		// The "level" label is 14 px taken from y 76 of ui_36, with the value box built from an 18
		// px and a 17 px slice.
		screen
				.drawRegion(labelImg, 0, 76, 27, 14, 0, panelX + 5, 188, Graphics.LEFT | Graphics.VCENTER);
		Image inputBoxImg = GameCore.loadImage("/ui_16.png");
		screen
				.drawRegion(inputBoxImg, 0, 0, 18, inputBoxImg.getHeight(), 0, panelX + panelWidth - 5 - 35, 188,
						Graphics.VCENTER | Graphics.LEFT);
		screen
				.drawRegion(inputBoxImg, inputBoxImg.getWidth() - 17, 0, 17, inputBoxImg.getHeight(), 0,
						panelX + panelWidth - 5, 188, Graphics.VCENTER | Graphics.RIGHT);
		drawNumberText(graphics, "" + (selectedItem == null ? 0 : (int) selectedItem.level),
				panelX + panelWidth - 5 -
						17,
				187, Graphics.HCENTER | Graphics.VCENTER);

		// ==================== 说明部分 ====================
		final int descPadding = 3;
		final int descX = Ui.panelX + 5;
		final int descY = 200; // 外框
		final int descWidth = 166;
		final int descHeight = 45;

		drawInsetPanel(graphics, descX, descY, descWidth, descHeight);

		drawFramedPanel(graphics, descX +
				descPadding, descY + 2, 160, 41, 0);

		graphics.setColor(16115891);
		// The description gets two lines when lines are shorter than 18 px, otherwise one, so it
		// fits the 41 px framed panel.
		if (Screen.lineHeight < 18) {
			drawWrappedText(graphics, selectedItem == null ? null : selectedItem.name + " " + selectedItem.description,
					descX + 83,
					222, 156, Graphics.VCENTER | Graphics.HCENTER,
					2);
		} else {
			drawWrappedText(graphics, selectedItem == null ? null : selectedItem.name + " " + selectedItem.description,
					descX + 83,
					222, 156, Graphics.VCENTER | Graphics.HCENTER,
					1);
		}
	}

	private static void drawFramedPanel(Graphics g, int x, int y, int width, int height, int anchor) {
		// Fills 1 px inside the box, then adds an outline with 2 px open corners where the four
		// ui_26 corner pieces go.
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;
		g.setColor(3029303);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		drawBorder(g, x, y, width, height, 10527649, 2);
		// 四角修饰
		Image img = GameCore.loadImage("/ui_26.png");
		drawFrameCorners(g, img, x, y, width, height);
	}

	// 在矩形四角绘制（翻转的）角饰
	private static void drawFrameCorners(Graphics graphics, Image img, int x, int y, int width, int height) {
		// One image goes in all four corners, each with its own transform and an anchor on that
		// corner.
		screen
				.drawImage(img, 0, x, y, 0);

		// 右上角 - 水平翻转
		screen
				.drawImage(img, Screen.getTransform(true, false), x + width, y, Graphics.TOP | Graphics.RIGHT);

		// 左下角 - 垂直翻转
		screen
				.drawImage(img, Screen.getTransform(false, true), x, y + height, Graphics.BOTTOM | Graphics.LEFT);

		// 右下角 - 两次翻转
		screen
				.drawImage(img, Screen.getTransform(true, true), x + width, y + height,
						Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 装备类别标题 + 物品格 + 选中物品描述
	public static void drawItemDetail(Graphics graphics, int visibleRows, // 可见行数
			int columns, // 列数
			int scrollOffset, // 滚动偏移
			int cursorIndex, // 光标索引
			int categoryIndex, // 当前分类
			Item[] inventory, // 物品数组
			int ringPhase, // 高亮环相位
			Item selectedItem) {
		// A category title box on top of a 166 by 45 grid box. categoryIndex must be 0 to 3 to
		// pick one of the four names.
		final int panelX = Ui.panelX + 5;
		final int panelY = 178;
		final int titleHeight = 21;
		final int panelWidth = 75;
		// 装备种类
		String[] names = { "武器", "铠甲", "靴子", "饰品" };

		drawInsetPanel(graphics, panelX, panelY, panelWidth, titleHeight);

		screen
				.drawStyledString(graphics, names[categoryIndex], panelX + 37, 189,
						Graphics.VCENTER | Graphics.HCENTER, textColors, true);

		// ==================== 物品格部分 ====================
		final int gridPanelX = Ui.panelX + 5;
		final int gridPanelY = 201; // 外框
		final int gridPanelWidth = 166;
		final int gridPanelHeight = 45;
		final int SLOTW = 19;
		final int SLOTH = 19;

		drawInsetPanel(graphics, gridPanelX, gridPanelY, gridPanelWidth, gridPanelHeight);
		// 19 px cells and a scroll bar gap of -1 keep the grid inside the narrow box.
		drawItemGridFull(graphics, gridPanelX + 4,
				203, inventory, true, scrollOffset,
				cursorIndex, true,
				-1, visibleRows, columns, SLOTW, SLOTH, ringPhase, false,
				(byte) 0);

		if (selectedItem != null) {
			// The description box opens below y 223 for the first grid row, and otherwise ends at
			// y 219 above it. It is always one line.
			if (cursorIndex < columns) { // 光标在第一行时描述框放在下方
				drawTextBox(graphics, selectedItem.name + " " +
						selectedItem
								.description, 240 / 2, 223, gridPanelWidth, Graphics.TOP | Graphics.HCENTER, 1);
			} else {
				drawTextBox(graphics, selectedItem.name + " " +
						selectedItem
								.description, 240 / 2, 219, gridPanelWidth, Graphics.BOTTOM | Graphics.HCENTER, 1);
			}
		}
	}

	// 带半透明底的文本框
	public static void drawTextBox(Graphics g, String text, int x, int y, int boxWidth, int align,
			int maxLines) {
		// Two-line boxes drop to one line when lines are taller than 18 px.
		if (maxLines == 2) {
			if (Screen.lineHeight > 18) {
				maxLines = 1;
			}
		}
		final int textColor = 16777124;
		int padding = 3; // 内边距

		// A 3 px margin on each side. For example, a line height of 16 with 2 lines gives 6 + 32 =
		// 38 px.
		int boxHeight = padding * 2 + maxLines * Screen.lineHeight;

		// The anchor is resolved here, and drawShadowBox then gets anchor 0 so it does not shift
		// the box again.
		setDrawOrigin(x, y, boxWidth, boxHeight, align);
		x = drawX;
		y = drawY;

		// The text area is the box minus the two 3 px margins, and drawWrappedText takes the text
		// colour set just before.
		drawShadowBox(g, x, y, boxWidth, boxHeight, 0);
		g.setColor(textColor);
		drawWrappedText(g, text, x + padding, y + padding, boxWidth -
				6, 0, maxLines);
	}

	// 选项菜单
	public static void drawChoiceMenu(Graphics g, int choiceIndex, String text, String[] choiceOpt, Panel panel) {
		// The popup is sized to the options and centred on screen.
		final int panelPadding = 9; // 内边距
		final int innerX = 6;
		final int innerY = 7;
		final int choiceTop = 11;

		final int choiceWidth = 64;
		final int choiceHeight = 19;

		// For example, 3 options give 64 + 18 = 82 by 57 + 22 = 79, placed at (79, 120).
		final int panelWidth = choiceWidth + 2 * panelPadding;
		final int panelHeight = choiceHeight * choiceOpt.length + 22;
		final int panelX = (240 - panelWidth) / 2;
		final int panelY = (320 - panelHeight) / 2;

		drawInsetPanelFull(g, panelX, panelY, panelWidth, panelHeight, 0);

		drawInsetPanel(g, panelX + innerX, panelY + innerY, panelWidth - innerX * 2, panelHeight - innerY * 2);

		// The chosen option gets the coloured card and gradient text; the others get the plain
		// card and one colour. All labels are centred at x 120.
		for (int i = 0; i < choiceOpt.length; i++) {
			int choiceX = panelX + panelPadding;
			int choiceY = panelY + choiceTop + i * choiceHeight;
			if (i == choiceIndex) {
				drawCardButton(g, choiceX, choiceY, choiceWidth, 0, true);
				screen
						.drawStyledString(g, choiceOpt[i], 240 / 2,
								choiceY + 9, Graphics.VCENTER | Graphics.HCENTER, textColors, true);
			} else {
				drawCardButton(g, choiceX, choiceY, choiceWidth, 0, false);
				g.setColor(9052943);
				screen
						.drawStringEffect(g, choiceOpt[i], 240 / 2,
								choiceY + 9, Graphics.VCENTER | Graphics.HCENTER, true, false, 0);
			}
		}

	}

	// 弹窗外框（渐变边框 + 四角）
	public static void drawInsetPanelFull(Graphics g, int x, int y, int width, int height, int anchor) {
		// The anchor is resolved first. The inner fill is drawn before the 4-ring frame, and the
		// four corner images are drawn last so they cover the frame's open corners.
		setDrawOrigin(x, y, width, height, anchor);
		x = drawX;
		y = drawY;

		Image imgCorner = GameCore.loadImage("/ui_05.png");

		screen
				.drawBox(g, x + 2, y + 2, width - 4, height - 4, true, 9147764);
		drawGradientFrame(g, x, y, width, height, borderColors, 4);
		// 角落
		screen
				.drawImage(imgCorner, 0, x, y, 0); // 左上角
		screen
				.drawImage(imgCorner, Screen.getTransform(true, false), x + width, y,
						Graphics.TOP | Graphics.RIGHT); // 右上角
		screen
				.drawImage(imgCorner, Screen.getTransform(false, true), x, y + height, Graphics.BOTTOM | Graphics.LEFT); // 左下角
		screen
				.drawImage(imgCorner, Screen.getTransform(true, true), x + width, y + height,
						Graphics.BOTTOM | Graphics.RIGHT); // 右下角
	}

	// 数量选择弹窗：标题、数量切换和总价
	public static void drawTradeCount(Graphics graphics, String title, int quantity, int maxQuantity,
			int price, boolean selling) {
		// A fixed 136 by 100 popup at (52, 110), with a title box, a quantity row at y 154 and a
		// price row at y 176.
		int frameW = 136;
		int frameH = 100;
		int frameX = 52;
		int frameY = 110;
		drawInsetPanelFull(graphics, frameX, frameY, frameW, frameH, 0);
		final int ex = 4;
		final int ey = 5;
		drawInsetPanel(graphics, frameX + ex, frameY + ey, frameW - ex * 2, frameH - ey * 2);
		// 标题部分
		int titleW = 118;
		int titleH = 24;
		int titleX = 61;
		int titleY = 120;
		drawFramedBoxAt(graphics, titleX, titleY, titleW, titleH, 0);
		screen
				.drawGradientString(graphics, title, 240 / 2, 132, Graphics.VCENTER | Graphics.HCENTER, textColors);

		int quantityW = 40; // 数量框宽度
		int boxH = 13; // 数量框与价格框高度
		int centerX = 240 / 2;
		int quantityY = 154;
		drawFramedBoxAt(graphics, centerX, quantityY, quantityW, boxH, Graphics.TOP | Graphics.HCENTER);
		// The left arrow is hidden at quantity 1 and the right arrow at the maximum.
		drawSwitch(graphics, 6, centerX, quantityY - 1, 60, Graphics.TOP | Graphics.HCENTER,
				quantity != 1, quantity != maxQuantity);
		drawNumberText(graphics, "" + quantity + "/" + maxQuantity, centerX, 160,
				Graphics.HCENTER | Graphics.VCENTER);

		int priceY = 176; // 价格框
		Image imgGold = GameCore.loadImage("/ui_21.png");
		drawFramedBoxAt(graphics, centerX + 6, priceY, 61, boxH, Graphics.TOP | Graphics.HCENTER);
		drawNumberText(graphics, "" + price, centerX +
				6, 182, Graphics.HCENTER | Graphics.VCENTER);

		screen
				.drawImage(imgGold, 0, centerX - 46, 182, Graphics.LEFT | Graphics.VCENTER);

		// The left button is id 10 when selling and 9 when buying; the right one is id 1.
		drawDualPanel(graphics, selling ? (byte) 10 : (byte) 9, (byte) 1, 54, 208, 132);
	}

	// 属性弹窗：只显示非零的属性
	public static void drawStatsPanel(Graphics g,
			Hero hero,
			String[] itemInfoValue,
			boolean showBefore,
			boolean showButtons) {
		// itemInfoValue is read in the same order as these nine labels, so it needs at least nine
		// entries.
		String[] promptText = { "低攻", "高攻", "生命", "精气", "防御", "暴击", "命中", "闪避", "抗性" };
		int rowCount = 0;
		// Only entries other than "0" take a row, so the popup height follows the count.
		for (int i = 0; i < itemInfoValue.length; i++) {
			if (!itemInfoValue[i].equals("0")) {
				rowCount++;
			}
		}
		final int rowHeight = 13;
		int boxWidth = 100;// 背景宽
		// 38 px for the title and margins, 13 px per row and 10 more for buttons. For example, 4
		// rows without buttons give 90.
		int boxHeight = 38 + rowCount * rowHeight + (showButtons ? 10 : 0);
		int panelX = (240 - boxWidth) / 2;
		// Placed two fifths down the free space. For example, height 90 gives (320 - 90) * 2 / 5 =
		// 92.
		int panelY = (320 - boxHeight) * 2 / 5;
		drawInsetPanelFull(g, panelX, panelY, boxWidth, boxHeight, 0);
		drawInsetPanel(g, panelX + 4, panelY + 5, 92, boxHeight - 10);
		if (showButtons) {
			drawDualPanel(g, (byte) 11, (byte) 1, panelX, panelY + boxHeight, boxWidth);
		}

		int titleTabY = 18;
		drawCardButton(g, 240 / 2, panelY + titleTabY, 80, Graphics.HCENTER | Graphics.VCENTER, false);
		screen
				.drawTextColors(g, hero.name, 240 / 2, panelY + titleTabY,
						Graphics.HCENTER | Graphics.VCENTER, textColors);

		int rowY = panelY + 28;
		// rowY moves down only for drawn rows, so the visible rows stay packed together.
		for (int i = 0; i < promptText.length; i++) {
			if (!itemInfoValue[i].equals("0")) {
				screen
						.drawTextColors(g, promptText[i], panelX + 10, rowY, 0, textColors);
				drawNumberText(g, itemInfoValue[i], panelX + boxWidth - 10,
						rowY + 2,
						Graphics.RIGHT | Graphics.TOP);
				rowY += rowHeight;
			}
		}
	}

	// 收集列表：进度条 + 5行条目 + 滚动条
	public static void drawRewardList(Graphics graphics, int obtainedCount, Item[] entityRewards, int scrollOffset,
			int selectedIdx, int tick) {
		// A 162 square box: a progress header, five list rows 24 px apart from y 117, and a scroll
		// bar.
		final int panelX = Ui.panelX + 6; // X
		final int panelY = 84; // Y
		final int panelWidth = 162;
		final int panelHeight = 162;

		drawInsetPanel(graphics, panelX, panelY, panelWidth, panelHeight);

		// The first reward's type chooses the header text, and type 5 moves the header 7 px right.
		String str =
				entityRewards[0].type == 6 ? "完成度" :
						"获得数量";
		screen
				.drawStyledString(graphics, str, 240 / 2 + 13 + (entityRewards[0].type == 5 ? 7 : 0), 96,
						Graphics.VCENTER | Graphics.RIGHT, textColors, true);

		str = "" + obtainedCount + "/" + entityRewards.length;
		drawNumberText(graphics, str, 240 / 2 + 15 + (entityRewards[0].type == 5 ? 7 : 0), 96,
				Graphics.VCENTER | Graphics.LEFT);

		// The progress bar reuses stat type 0 colours, with obtainedCount out of the list length.
		drawStatBar(graphics, (byte) 0, obtainedCount, entityRewards.length, 240 / 2, 105, 146,
				Graphics.TOP | Graphics.HCENTER);

		// ==================== 条目部分 ====================
		final int listX = Ui.panelX + 11; // X
		final int listY = 117; // Y
		final int rowWidth = 143;
		final int rowHeight = 22;
		final int rowSpacing = 24;

		Image checkImg = GameCore.loadImage("/ui_41.png");
		// Five rows are always framed; rows past the end of the list stay empty.
		for (int i = 0; i < 5; i++) {
			int rowY = listY + i * rowSpacing;
			drawFramedBox(graphics, listX, rowY, rowWidth, rowHeight);
			if (selectedIdx == i + scrollOffset) {
				// The ring phase is tick * 3, so the selected row's ring moves three dots per
				// tick.
				drawRingProgress(graphics, listX, rowY, rowWidth, rowHeight, 4, highlightColors, tick * 3);
			}
			if (i + scrollOffset < entityRewards.length) {
				graphics.setColor(5444361);
				// Rewards not yet discovered show a placeholder instead of their name. Discovered
				// ones that are also collected get the check mark at the right end.
				if (!GameCore.itemDiscovered[entityRewards[i + scrollOffset].id]) {
					screen
							.drawString(graphics, "？？？", listX + 71, rowY + 11, Screen.anchorCenter);
				} else {
					screen
							.drawString(graphics, entityRewards[scrollOffset + i].name, listX + 71, rowY + 11,
									Screen.anchorCenter);
					if (GameCore.itemCollected[entityRewards[i + scrollOffset].id]) {
						screen
								.drawImage(checkImg, 0, listX + rowWidth - 4, rowY + 11, Graphics.VCENTER |
										Graphics.RIGHT);
					}
				}

			}
		}
		// The slider follows the selected entry, with one page per reward.
		drawScrollBar(graphics, selectedIdx, entityRewards.length, listX +
				rowWidth + 2, listY, 118);
	}

	public static void drawItemDetailSmall(Graphics g, Item item) {
		// Draws only the frame and the centred name; the rest of the 162 box stays empty.
		final int panelX = Ui.panelX + 6; // X
		final int panelY = 84; // Y
		final int panelWidth = 162;
		final int panelHeight = 162;
		final int titleHeight = 24;
		final int titleMargin = 5;

		drawInsetPanel(g, panelX, panelY, panelWidth, panelHeight);

		drawFramedBox(g, panelX + titleMargin, panelY + 4, 152,
				titleHeight);

		screen
				.drawColorString(g, item.name, 240 / 2, 100, Graphics.VCENTER | Graphics.HCENTER, 5444361);
	}

	// 竖排按钮菜单
	public static void drawTabbedMenu(Graphics g, int[] tabIndices, String[] tabLabels,
			int currentTabIndex) {
		// The panel is 72 px narrower than the central panel, centred in it, with buttons 3 px
		// inside.
		final int panelPadding = 3; // 内边距
		final int panelX = Ui.panelX + 36;
		final int panelWidth = Ui.panelWidth - 72;
		final int innerX = panelX + panelPadding;
		final int innerWidth = panelWidth - 2 * panelPadding;
		final int tabHeight = 19;
		final int tabCount = tabIndices.length;
		// Each button is 19 px apart. For example, 4 tabs give 4*19 - 3 + 10 = 83 px, placed at 76
		// + (188 - 83)/2 = 128.
		int panelHeight = tabCount * tabHeight - 3 + 10;

		// 在 76~264 区间内垂直居中
		int panelY = 76 + (188 - panelHeight) / 2;
		int tabY = panelY + 4;

		drawInsetPanel(g, panelX, panelY, panelWidth, panelHeight);

		// tabIndices picks which labels appear and in what order; the highlight follows the
		// position i, not the label index.
		for (int i = 0; i < tabCount; i++) {
			boolean selected = i == currentTabIndex;
			drawCardButton(g, innerX, tabY + tabHeight * i, innerWidth, 0, selected);
			screen
					.drawTextColors(g, tabLabels[tabIndices[i]], 240 / 2, tabY + tabHeight * i + 9,
							Graphics.VCENTER | Graphics.HCENTER, selected ? selectedTextColors
									: unselectedTextColors);
		}
	}

	// 条件选项列表：满足条件时只显示标题，否则同时显示数值
	public static void drawChoiceTabs(Graphics graphics,
			String menuTitle,
			int currentSelectIndex,
			boolean[] isConditionSelect,
			Image[] images,
			String[] choiceOpt, String[] choiceStr,
			int frame) {
		// A 160 square box centred in the central panel, on top of a dialog drawn first with
		// header 4 and buttons 0 and 2.
		final int panelWidth = 160;
		final int panelHeight = 160;

		final int panelX = Ui.panelX + (Ui.panelWidth - panelWidth) / 2;
		final int panelY = 82;
		final int itemX = panelX + 10;
		final int itemTop = 112;
		final int itemWidth = 140;
		// Row height follows GameCore.lineSpacing, with 10 px between rows.
		final int itemHeight = GameCore.lineSpacing + 2;
		final int itemSpacing = itemHeight + 10;

		drawDialog(graphics, (byte) 4, (byte) 0, (byte) 2);
		drawInsetPanel(graphics, panelX, panelY, panelWidth, panelHeight);
		drawCardButton(graphics, panelX
				+ 3, panelY + 3, panelWidth - 6, 0, false);
		screen
				.drawTextColors(graphics, menuTitle, 240 / 2, 94, Graphics.VCENTER | Graphics.HCENTER,
						textColors);

		for (int i = 0; i < choiceOpt.length; i++) {
			int itemY = itemTop + i * itemSpacing;
			drawFramedBox(graphics, itemX, itemY, itemWidth, itemHeight);
			// A met condition shows only the title, centred in the row. Otherwise the title is
			// drawn at 11 px and the value from choiceOpt below it at 21 px.
			if (isConditionSelect[i]) {//满足条件
				graphics.setColor(16439205);
				screen
						.drawGradientString(graphics, choiceStr[i], itemX + 70, itemY + itemHeight / 2,
								Screen.anchorCenter, textColors);
			} else {
				screen
						.drawGradientString(graphics, choiceStr[i], itemX + 70, itemY + 11, Screen.anchorCenter,
								textColors); // 标题
				drawNumberText(graphics, choiceOpt[i], itemX + 70, itemY + 21,
						Graphics.HCENTER | Graphics.TOP); // 数值
			}

		}
		// The ring is drawn after all rows so it lies on top of the current row.
		drawRingProgress(graphics, itemX, itemTop + currentSelectIndex * itemSpacing, itemWidth, itemHeight,
				4, highlightColors, frame);
	}

	// 主菜单
	public static void drawMainMenu(Graphics graphics, int focusIndex) {
		// 菜单位置
		final int menuX = 240 / 2;
		// The centre of the menu is (120, 144). The five items hang down from 46 px above it.
		final int menuY = 320 / 2 - 320 / 20;

		Image bgBlack = GameCore.loadImage("/ui_49.png");
		Image bgRed = GameCore.loadImage("/ui_48.png");
		final int blackW = bgBlack.getWidth();
		final int blackH = bgBlack.getHeight();
		final int redW = bgRed.getWidth();
		final int itemGap = 2;

		final int menuStartY = 46;
		// Items are spaced by the height of the dark background plus 2 px.
		final int menuSpacing = blackH + itemGap;

		Image clawNormal = GameCore.loadImage("/ui_52.png");
		Image clawFocused = GameCore.loadImage("/ui_51.png");

		Image imgTopPop = GameCore.loadImage("/ui_45.png");
		screen.drawImage(imgTopPop, 0, menuX, menuY, Graphics.VCENTER | Graphics.HCENTER);

		// 菜单文本
		Image bgTextNormal = GameCore.loadImage("/ui_62.png");
		Image bgTextFocused = GameCore.loadImage("/ui_63.png");

		// Even items shift right by half the background width, so the rows alternate.
		for (int i = 0; i < 5; i++) {
			Image textBg = i == focusIndex ? bgTextFocused : bgTextNormal;

			// 水平位置（左右交替）
			int menuItemX = (i % 2 == 1 ? 0 : blackW / 2) + menuX;
			// The focused item uses the red background, the focused text strip and the focused
			// claw; each strip holds five frames, one per item.
			int menuItemY = menuY - menuStartY + i * menuSpacing;

			int textW = i == focusIndex ? redW : blackW;
			Image bg = i == focusIndex ? bgRed : bgBlack;
			Image claw = i == focusIndex ? clawFocused : clawNormal;

			// 菜单项背景
			screen.drawImage(bg, 0, menuItemX, menuItemY, Graphics.RIGHT | Graphics.VCENTER);
			// 菜单项文字
			screen.drawRegion(textBg, 0, textBg.getHeight() / 5 * i, textBg.getWidth(), textBg.getHeight() / 5, 0,
					menuItemX - textW - (i == focusIndex ? 4 : 0), menuItemY, Graphics.VCENTER | Graphics.LEFT);
			// The claw is centred across the text width to the left of the item's right edge.
			screen.drawRegion(claw, 0, i * claw.getHeight() / 5, claw.getWidth(), claw.getHeight() / 5, 0,
					menuItemX - textW / 2, menuItemY, Graphics.LEFT | Graphics.VCENTER);
		}

		Image imgDumpDefault = GameCore.loadImage("/ui_53.png");
		Image imgDump = GameCore.loadImage("/ui_54.png");
		// focusIndex 5, which matches none of the five items, swaps the centre image.
		screen.drawImage(focusIndex != 5 ? imgDumpDefault : imgDump, 0, menuX + 39, menuY - 4,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	// 技能选择弹窗
	public static void drawSkillMenuFull(Graphics g, Hero character, Item[] skills,
			int scrollOffset,
			int selectedSkillIndex, int ringPhase) {
		final int cardPadding = 3;
		final int cardWidth = 140;
		final int cardHeight = 190;

		// A fixed 140 by 190 card centred at (50, 65), with four rows of skills, a description
		// box, a scroll bar and a cost line.
		final int cardX = (240 - cardWidth) / 2;
		final int cardY = (320 - cardHeight) / 2;

		final int cardInnerPadding = 18;
		final int titleWidth = 75;
		final int rowHeight = 22;
		final int rowSpacing = 23;
		final int rowWidth = 123;
		final int nameWidth = 104; // 名称可见宽度
		final int cardMiniPadding = 2;

		drawInsetPanel(g, cardX, cardY, cardWidth, cardHeight);

		// 标题
		drawCardButton(g, 240 / 2,
				cardY + 4, titleWidth, Graphics.TOP | Graphics.HCENTER, false);
		screen
				.drawStyledString(g, "选择技能", 240 / 2, cardY + 13, Graphics.VCENTER | Graphics.HCENTER, textColors,
						true);
		// 技能列表
		final int y = cardY + 24;
		final int x = cardX + cardPadding;
		for (int i = 0; i < 4; i++) {
			drawFramedBox(g, x, y + rowSpacing * i, rowWidth, rowHeight);
			if (scrollOffset + i < skills.length) {
				if (scrollOffset + i == selectedSkillIndex) {
					drawItemSlot(g, x + 1, y + rowSpacing * i + cardMiniPadding, skills[scrollOffset + i], ringPhase);
				} else {
					drawItemSlot(g, x + 1, y + rowSpacing * i + cardMiniPadding, skills[scrollOffset + i], -1);
				}

				// The name area is clipped to 104 px right of the slot.
				Screen.setClip(g, x + cardInnerPadding, y + rowSpacing * i, nameWidth, rowHeight);
				if (scrollOffset + i == selectedSkillIndex) {
					// Only the selected name scrolls, and only when it is 104 px or wider.
					if (MathUtil.stringWidth(skills[scrollOffset + i].name) < nameWidth) {
						screen
								.drawGradientString(g, skills[scrollOffset + i].name, x + 21, y + rowSpacing * i + 11,
										Graphics.VCENTER | Graphics.LEFT, textColors);
					} else {
						drawTypewriterColors(g, skills[scrollOffset + i].name, x + cardInnerPadding,
								y + rowSpacing * i, nameWidth, rowHeight, textColors);
					}

				} else {
					screen
							.drawColorString(g, skills[scrollOffset + i].name, x + 21, y + rowSpacing * i + 11,
									Graphics.VCENTER | Graphics.LEFT, 9052943);
				}
				flushDraw();
			}
		}

		final int textBoxY = cardY + 116;
		final int textBoxWidth = 134;
		final int textBoxX = (240 - textBoxWidth) / 2;
		final int textBoxHeight = 45;

		drawInsetPanel(g, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
		drawFramedPanel(g, textBoxX + 3, textBoxY + 2, 128, 41, 0);

		g.setColor(16115891);
		// Shows the selected skill's description, with two lines when lines are shorter than 18 px
		// and one otherwise.
		drawWrappedText(g, skills[selectedSkillIndex].description, textBoxX + 67, textBoxY + 22, 124,
				Graphics.VCENTER | Graphics.HCENTER, Screen.lineHeight < 18 ? 2 : 1);

		// The slider follows the selected skill, with one page per skill.
		drawScrollBar(g, selectedSkillIndex, skills.length, x + rowWidth + 1, y - 1, 89);

		// Buttons 12 and 2 along the bottom of the card.
		drawDualPanel(g, (byte) 12, (byte) 2, cardX, cardY + cardHeight, 141);

		// 技能消耗
		String costText = "";
		String costLabel = "";
		// Cost is a percentage of the maximum plus a flat part, shown as a positive number over
		// the current amount. For example, 10% of 200 MP plus 5 gives "25/mp". Other cost types
		// leave both strings empty.
		if (skills[selectedSkillIndex].costType == 0) {
			costLabel = "精气";
			costText = "" + Math.abs(skills[selectedSkillIndex].mpCostPercent
					* character.maxMp / 100
					+ skills[selectedSkillIndex].mpCost)
					+ "/" + character.mp;
		} else if (skills[selectedSkillIndex].costType == 1) {
			costLabel = "怒气";
			costText = "" + Math.abs(skills[selectedSkillIndex].rageCostPercent
					* character.maxRage / 100
					+ skills[selectedSkillIndex].rageCost)
					+ "/" + character.rage;
		}
		screen
				.drawStyledString(g, costLabel, 240 / 2 - 10, textBoxY + textBoxHeight + 8,
						Graphics.RIGHT | Graphics.VCENTER, textColors, true);
		drawNumberText(g, costText, 240 / 2 - 10 +
				1, textBoxY + textBoxHeight + 8,
				Graphics.LEFT | Graphics.VCENTER);
	}

	// 居中的物品格弹窗
	public static void drawGridWindow(Graphics g,
			int scrollRow,
			int selectedIndex,
			Item[] itemArray,
			int rows,
			int columns,
			int ringPhase,
			boolean showCount) {
		// The window is sized from the grid: 20 px per column plus 10, and 20 px per row plus 26,
		// then centred.
		final int gridWidth = columns * 20 + 10;
		final int gridHeight = rows * 20;
		final int mainWidth = gridWidth + 12;
		final int mainHeight = gridHeight + 12 + 14;

		final int mainX = (240 - mainWidth) / 2;
		final int mainY = (320 - mainHeight) / 2;

		drawInsetPanel(g, mainX, mainY, mainWidth, mainHeight);

		drawFramedBox(g, mainX + 4, mainY + 3, mainWidth - 8, mainHeight - 22);
		drawItemGridFull(g, mainX + 6, mainY + 6,
				itemArray,
				showCount, scrollRow,
				selectedIndex, true,
				1,
				rows,
				columns,
				-1, -1,
				ringPhase,
				true, (byte) 0);
		// Button 12 when counts are shown, otherwise 9, with 2 on the right.
		drawDualPanel(g, showCount ? (byte) 12 : (byte) 9, (byte) 2, mainX, mainY + mainHeight, mainWidth + 1);
	}

	// 左下角：队伍侧边栏、当前角色的生命/精气/愤怒及状态
	public static void drawUnitInfoSlots(Graphics g,
			Hero[] characters,
			int selectedIndex) {
		// selectedIndex is matched against roleIndex, not the array position.
		int tabX = 0;
		// The first tab's height is chosen so that each non-selected hero adds 10 px and the
		// selected tab ends at 70. For example, 3 heroes give 50, 60, then 70.
		int tabHeight = 70 - (characters.length - 1) * 10;

		int current = 0;
		// Finds the array position of the hero whose roleIndex matches; it stays 0 when none
		// matches.
		for (int i = 0; i < characters.length; i++) {
			if (characters[i].roleIndex == selectedIndex) {
				current = i;
				break;
			}
		}

		Image imHero = GameCore.loadImage("/ui_65.png");

		// 未选中角色只露出窄条
		for (int i = 0; i < characters.length; i++) {
			// A non-selected hero shows as an 11 px strip with a 5 px slice of its portrait. The
			// next tab starts 5 px further right.
			if (characters[i].roleIndex != selectedIndex) {
				screen
						.fillGradient(g, tabX, 320 - tabHeight, 11, tabHeight, false, sideTabColorsA);
				screen
						.drawRegion(imHero, characters[i].roleIndex * 28, 0, 5, 64, 0, tabX + 3,
								320 - tabHeight + 3, 0);
				tabX += 5;
				tabHeight += 10;
			} else {
				current = i;
			}
		}
		// The selected hero gets a 34 px tab after all the strips, with the full 28 px portrait
		// frame.
		screen
				.fillGradient(g, tabX, 320 - tabHeight, 34, tabHeight, false, sideTabColorsB);
		screen
				.drawRegion(imHero, characters[current].roleIndex * 28, 0, 28, 64, 0, tabX + 3,
						320 - tabHeight + 3, 0);

		// =============================== 生命/精气 ===============================
		final int barX = tabX + 35;
		final int barGap = 6;
		// Vertical HP and MP bars 6 px apart, each with its number stacked in a column from 70 px
		// above the bottom.
		drawBar(g, (byte) 0, characters[current].hp, characters[current].maxHp, barX, 320,
				Graphics.LEFT | Graphics.BOTTOM);
		drawMiniNumber("" + characters[current].hp, barX, 320 - 70);
		drawBar(g, (byte) 1, characters[current].mp, characters[current].maxMp, barX + barGap, 320,
				Graphics.LEFT | Graphics.BOTTOM);
		drawMiniNumber("" + characters[current].mp, barX + barGap, 320 - 70);

		// =============================== 愤怒 ===============================
		Image imgBg = GameCore.loadImage("/ui_55.png");
		Image imgBar = GameCore.loadImage("/ui_56.png");
		// The rage fill is a share of the image height. For example, 30 of 120 on a 40 px image
		// gives 10 px, drawn upward from the bottom of the background.
		int fillH = imgBar.getHeight() * characters[current].rage / characters[current].maxRage;
		screen
				.drawImage(imgBg, 0, 2, 0, 0);
		screen
				.drawRegion(imgBar, 0, imgBg.getHeight() - fillH, imgBar.getWidth(), fillH, 0, 2, imgBg.getHeight(),
						Graphics.LEFT | Graphics.BOTTOM);
		drawSmallNumberText(g, "" + characters[current].rage + "/" +
				characters[current].maxRage, 1, 29,
				0);

		// =============================== 状态 ===============================
		int upperX = tabX + 47;
		int lowerX = tabX + 47;
		int upperY = 320 - 40;
		int lowerY = 320 - 20;
		int gap = 19;

		// Poison, seal and stun use icons 20, 21 and 22 on the lower row. Each takes a 19 px slot
		// and shows its remaining turns.
		if (characters[current].poisonTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 20, characters[current].poisonTurns);
			lowerX += gap;
		}
		if (characters[current].sealTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 21, characters[current].sealTurns);
			lowerX += gap;
		}
		if (characters[current].stunTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 22, characters[current].stunTurns);
			lowerX += gap;
		}
		// Positive effects go on the upper row; the others continue the lower row after the status
		// icons.
		for (int i = 0; i < characters[current].effectCount; i++) {
			if (characters[current].effects[i].positive) {
				drawItemSlotFull(g, upperX, upperY, characters[current].effects[i], characters[current].effects[i].turns);
				upperX += gap;
			} else {
				drawItemSlotFull(g, lowerX, lowerY, characters[current].effects[i], characters[current].effects[i].turns);
				lowerX += gap;
			}
		}
	}

	// 右下角：敌方肖像、生命条及状态（从右向左排列）
	public static void drawUnitInfo(Graphics g, Hero2 hero) {
		// The enemy tab mirrors the hero one on the right edge: one HP bar and status rows that
		// run right to left.
		final int tabWidth = 34;
		final int tabHeight = 70;
		Image imHero = GameCore.loadImage("/ui_65.png");
		screen
				.fillGradient(g, 240 - tabWidth, 320 - tabHeight, tabWidth, tabHeight, false,
						sideTabColorsB);
		screen
				.drawRegion(imHero, 112, 0, 28, 64, 0, 240 - tabWidth + 3, 320 - tabHeight + 3, 0);

		final int barOffsetX = 40;
		// Left-anchored 40 px from the right edge, so the bar sits just left of the tab.
		drawBar(g, (byte) 0, hero.hp, hero.maxHp, 240 - barOffsetX, 320, Graphics.LEFT | Graphics.BOTTOM);

		// Both rows start 63 px from the right and move 19 px left per icon.
		int upperX = 240 - 63;
		int lowerX = 240 - 63;
		int upperY = 320 - 40;
		int lowerY = 320 - 20;
		int gap = 19;

		if (hero.poisonTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 20, hero.poisonTurns);
			lowerX -= gap;
		}
		if (hero.sealTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 21, hero.sealTurns);
			lowerX -= gap;
		}
		if (hero.stunTurns > 0) {
			drawItemSlotSmall(g, lowerX, lowerY, 22, hero.stunTurns);
			lowerX -= gap;
		}
		for (int i = 0; i < hero.effectCount; i++) {
			if (hero.effects[i].positive) {
				drawItemSlotFull(g, upperX, upperY, hero.effects[i], hero.effects[i].turns);
				upperX -= gap;
			} else {
				drawItemSlotFull(g, lowerX, lowerY, hero.effects[i], hero.effects[i].turns);
				lowerX -= gap;
			}
		}
	}

	// 带数字的物品格子
	public static void drawItemSlotFull(Graphics g, int dx, int dy, Item item, int value) {
		// The same slot look as drawItemSlot, but the ring phase is always -1, so no ring is
		// drawn.
		final int SLOT_SIZE = 18;// 槽位尺寸

		final int[] bevelColors = { 11386993,
				13103644,
				1897199,
				16716775 };

		screen
				.drawFrame(g, dx, dy, SLOT_SIZE, SLOT_SIZE, 1, bevelColors[0]);

		screen
				.fillGradient(g, dx + 1, dy + 1, SLOT_SIZE - 2, SLOT_SIZE - 2, true, slotColors);
		drawRingProgress(g, dx, dy, SLOT_SIZE, SLOT_SIZE, 4,
				highlightColors, -1);

		drawItemIcon(item, dx + 3, dy + 3, 0);
		// A negative value hides the number; zero is still shown.
		if (value >= 0) {
			drawNumberText(g, "" + value, dx +
					18,
					dy + 18,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * The same slot as drawItemSlotFull, but the icon comes from a raw index rather than an Item.
	 */
	public static void drawItemSlotSmall(Graphics g, int dx, int dy, int iconID, int value) {
		int SLOT_SIZE = 18; // 槽位尺寸
		int[] bevelColors = {
				11386993,
				13103644,
				1897199,
				16716775
		};
		screen
				.drawFrame(g, dx, dy, SLOT_SIZE, SLOT_SIZE, 1, bevelColors[0]);
		screen
				.fillGradient(g, dx +
						1,
						dy +
								1,
						SLOT_SIZE -
								2,
						SLOT_SIZE -
								2, true, slotColors);
		drawRingProgress(g, dx, dy, SLOT_SIZE, SLOT_SIZE, 4,
				highlightColors, -1);
		drawIconIndex(iconID, dx + 3, dy + 3, 0);
		if (value >= 0) {
			drawNumberText(g, "" + value, dx +
					18, dy +
							18,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public static void drawIconIndex(int idx, int dx, int dy, int align) {

		// A negative index draws nothing.
		if (idx < 0) {
			return;
		}
		int iconSize = 12; // 图标尺寸
		setDrawOrigin(dx, dy, iconSize, iconSize, align);
		dx = drawX;
		dy = drawY;
		Image sprite = GameCore.loadImage("/ui_icon.png"); // 图标精灵图
		// The index is taken modulo 30, so only three rows of ten icons can be reached. For
		// example, 21 is row 2, column 1, and 45 wraps to 15, row 1, column 5.
		int spriteY = idx % 30 / 10; // 行
		int spriteX = idx % 30 % 10; // 列
		screen
				.drawRegion(sprite, spriteX * iconSize, spriteY * iconSize, iconSize, iconSize, 0, dx, dy, 0);
	}

	// 竖直数值条
	public static void drawBar(Graphics g, byte index, int value, int maxValue, int dx, int dy, int align) {

		Image imgBar = GameCore.loadImage("/ui_50.png");

		// The fill range is the image height minus 2, and maxValue must be non-zero because it
		// divides.
		int maxH = imgBar.getHeight() - 2;
		int fillH = 0;

		int barW = 5;
		int barH = 44;

		setDrawOrigin(dx, dy, barW, barH, align);
		dx = drawX;
		dy = drawY;

		// For example, a 44 px image gives a range of 42, so half of the maximum fills 21 px.
		fillH = maxH * value / maxValue;
		screen
				.drawRegion(imgBar, 12, 0, barW, barH, 0, dx, dy, 0);

		// Type 0 takes the fill column at x 1 and any other type the one at x 7. The slice is
		// taken from y 43 - fillH and bottom-anchored 1 px above the frame's bottom, so the bar
		// grows upward.
		screen
				.drawRegion(imgBar, index == 0 ? 1 : 7, 43 - fillH, 3, fillH, 0, dx + 1, dy + barH - 1,
						Graphics.BOTTOM | Graphics.LEFT);

	}

	// 平铺底图 + 双色边框 + 四角
	public static void drawPanelFrameLarge(Graphics g, int panX, int panY, int panW, int panH) {
		// The tiled interior starts 1 px in; a 2-colour frame with open 2 px corners and corner
		// pieces finish it.
		tileImage(g, GameCore.loadImage("/ui_06.png"), panX +
				1, panY + 1, panW - 2,
				panH - 2);
		drawGradientFrame(g, panX, panY, panW, panH, panelBorderColors, 2);
		Image imgDecor = GameCore.loadImage("/ui_64.png");
		drawFrameCorners(g, imgDecor, panX, panY, panW, panH);
	}

	// 商店物品格 + 金钱
	public static void drawEquipGrid(Graphics graphics,
			int scrollRow,
			int selectedIndex,
			Item[] items, int rows,
			int columns, int ringPhase, Item selectedItem) {
		// The shop grid is centred in the central panel at 20 px per column plus 4, over a card
		// button that holds the gold.
		final int gridWidth = columns * 20 + 4;
		final int gridHeight = 124;
		final int gridX = panelX + (panelWidth - gridWidth - 10) / 2;
		final int gridY = 96;

		// The outer box is 8 px wider on the left and 18 px on the right, leaving room for the
		// scroll bar.
		drawInsetPanel(graphics, gridX - 4 - 4, 86, gridWidth + 18 + 8, 157);
		drawFramedBox(graphics, gridX, gridY, gridWidth, gridHeight);

		drawCardButton(graphics, gridX, 221, gridWidth + 10, 0, false);
		Image imggold = GameCore.loadImage("/ui_21.png");
		screen.drawImage(imggold, 0, gridX + 12, 223, 0);
		Image imgNum = GameCore.loadImage("/ui_16.png");
		screen.drawImage(imgNum, 0, gridX + 38, 223, 0);
		drawItemGridFull(graphics, gridX + 3, 99, items, false, scrollRow, selectedIndex, true, 2, rows, columns, -1,
				-1, ringPhase, true, (byte) 1);
		// The gold amount appears only when an item is selected; otherwise "0" is shown.
		drawNumberText(graphics, selectedItem == null ? "0" : "" + GameCore.inventory.getGold(),
				gridX + 38 + imgNum.getWidth() / 2, 223 + imgNum.getHeight() / 2 - 1,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	// 设置菜单：音量、半透明、震动
	public static void drawSettings(Graphics graphics,
			int[] settingValues,
			int cursorIndex,
			int ringPhase) {
		// A 130 wide box centred in the central panel, with three 20 px rows at y 119, 161 and
		// 203.
		final int panelWidth = 130;
		final int panelX = Ui.panelX + (Ui.panelWidth - panelWidth) / 2;
		final int panelY = 84;
		final int panelHeight = 163;
		final int rowX = panelX + 4;
		final int rowWidth = 122;
		final int rowHeight = 20;
		final int offX = 56; // "关"的位置
		final int onX = 88; // "开"的位置

		drawInsetPanel(graphics, panelX, panelY, panelWidth, panelHeight);
		drawCardButton(graphics, rowX, 88, rowWidth, 0, false);
		screen
				.drawStyledString(graphics, "设置", 240 / 2, 97, Graphics.VCENTER | Graphics.HCENTER, textColors, true);

		// 音量
		drawFramedBox(graphics, rowX, 119, rowWidth, rowHeight);
		screen
				.drawStyledString(graphics, "音量", rowX + 3, 129, Graphics.VCENTER | Graphics.LEFT, textColors, true);
		Image volumeImg = GameCore.loadImage("/ui_40.png");
		screen
				.drawRegion(volumeImg, 0, volumeImg.getHeight() / 2, volumeImg.getWidth(), volumeImg.getHeight() / 2,
						0, panelX + 66, 129, Graphics.VCENTER | Graphics.LEFT);
		// The lower half of ui_40 is the empty track. The upper half is cut to 5 px per volume
		// step and drawn over it.
		screen
				.drawRegion(volumeImg, 0, 0, 5 * settingValues[0], volumeImg.getHeight() / 2, 0, panelX + 66, 129,
						Graphics.VCENTER | Graphics.LEFT);
		// Only the row under the cursor gets ring phase; the others pass -1 and show no ring.
		drawRingProgress(graphics, rowX, 119, rowWidth, rowHeight, 4, highlightColors,
				cursorIndex == 0 ? ringPhase : -1);

		// 半透明
		drawFramedBox(graphics, rowX, 161, rowWidth, rowHeight);
		drawRingProgress(graphics, rowX, 161, rowWidth, rowHeight, 4, highlightColors,
				cursorIndex == 1 ? ringPhase : -1);
		screen
				.drawStyledString(graphics, "半透明", rowX + 3, 171, Graphics.VCENTER | Graphics.LEFT, textColors, true);
		screen
				.drawStyledString(graphics, "开", panelX + onX, 171, Graphics.VCENTER | Graphics.LEFT, onOffColors, true);
		screen
				.drawStyledString(graphics, "关", panelX + offX, 171, Graphics.VCENTER | Graphics.LEFT, onOffColors,
						true);
		// The check mark goes 15 px right of the chosen word: "关" at offset 56 for 0, otherwise
		// "开" at offset 88.
		Image checkImg = GameCore.loadImage("/ui_41.png");
		screen
				.drawImage(checkImg, 0, panelX + (settingValues[1] == 0 ? offX : onX) + 15, 171,
						Graphics.VCENTER | Graphics.LEFT);

		// 震动
		drawFramedBox(graphics, rowX, 203, rowWidth, rowHeight);
		drawRingProgress(graphics, rowX, 203, rowWidth, rowHeight, 4, highlightColors,
				cursorIndex == 2 ? ringPhase : -1);
		screen
				.drawStyledString(graphics, "震动", rowX + 3, 213, Graphics.VCENTER | Graphics.LEFT, textColors, true);
		screen
				.drawStyledString(graphics, "开", panelX + onX, 213, Graphics.VCENTER | Graphics.LEFT, onOffColors, true);
		screen
				.drawStyledString(graphics, "关", panelX + offX, 213, Graphics.VCENTER | Graphics.LEFT, onOffColors,
						true);
		screen
				.drawImage(checkImg, 0, panelX + (settingValues[2] == 0 ? offX : onX) + 15, 213,
						Graphics.VCENTER | Graphics.LEFT);
	}
}
