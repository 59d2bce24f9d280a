import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The full-screen canvas: key state shared by every screen loop, font metrics, clip helpers and
 * the drawing helpers that Ui and GameUi call.
 */
public class Screen extends GameCanvas {
	// Key bits: 1 to 128 the directions clockwise from up, 256 the centre key; the soft keys follow.
	public static final int KEY_LEFT_SOFT = 512;
	public static final int KEY_RIGHT_SOFT = 1024;

	/**
	 * One font serves all text; charWidth is measured on a CJK ideograph, so layouts that count
	 * characters assume each takes one full-width cell.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	/**
	 * Two pixels of gap between consecutive lines of text.
	 */
	public static int lineHeight = fontHeight + 2;
	public static int charWidth = font.charWidth('\u4e2d');
	public static int charHeight = fontHeight;
	public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;

	public static boolean confirmBlocked = false;
	public static int leftSoftKeyX;
	public static int rightSoftKeyX;
	/**
	 * At 320, the height resetClip assumes, no tap on a 320-pixel screen reaches the soft keys
	 * until a button pair sets a lower value.
	 */
	public static int softKeyY = 320;

	/**
	 * Presses gathered from the event thread until the next poll; read and written only under the
	 * Screen.class lock, which the static synchronized methods also take.
	 */
	private static int pendingKeys;
	/**
	 * Keys still down; only a release clears a bit.
	 */
	private static int heldKeys;
	/**
	 * This frame's presses, replaced whole by each poll.
	 */
	private static int pressedKeys;

	private Graphics graphics;
	private int[] rgbPixels;
	private Image rgbImage;

	public Screen() {
		// Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * GameCanvas hands out a new Graphics on each call; the game keeps one, so that clip resets
	 * made through GameCore.graphics reach every helper.
	 */
	public Graphics getGraphics() {
		// Created once and given the game font, so every later call returns the same object with
		// the same font and clip.
		if (graphics == null) {
			graphics = super.getGraphics();
			graphics.setFont(font);
		}
		return graphics;
	}

	/**
	 * Number keys give all eight directions and the centre; other codes fall back to game actions,
	 * which give only the four main directions and fire. An unknown code, or any code before the
	 * screen exists, gives 0 and so adds nothing.
	 */
	private static int keyBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM3:
			return 2;
		case KEY_NUM6:
			return 4;
		case KEY_NUM9:
			return 8;
		case KEY_NUM8:
			return 16;
		case KEY_NUM7:
			return 32;
		case KEY_NUM4:
			return 64;
		case KEY_NUM1:
			return 128;
		case KEY_NUM5:
			return 256;
		case -6:
			return KEY_LEFT_SOFT;
		case -7:
			return KEY_RIGHT_SOFT;
		}
		if (GameCore.screen == null) {
			return 0;
		}
		switch (GameCore.screen.getGameAction(keyCode)) {
		case UP:
			return 1;
		case RIGHT:
			return 4;
		case DOWN:
			return 16;
		case LEFT:
			return 64;
		case FIRE:
			return 256;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (Screen.class) {
			pendingKeys |= bit;
			// Setting pending as well as held lets a tap shorter than a frame still count once at
			// the next poll.
			heldKeys |= bit;
		}
	}

	protected void keyRepeated(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (Screen.class) {
			// A repeat adds a press but leaves held alone, so a key kept down yields a press each
			// time the platform repeats it.
			pendingKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (Screen.class) {
			// Pending is left as it is, so a press released before the poll is not lost.
			heldKeys &= ~bit;
		}
	}

	/**
	 * A tap inside the soft-key areas that the last drawn button pair recorded acts as that soft
	 * key.
	 */
	protected void pointerPressed(int x, int y) {
		if (y < softKeyY) {
			return;
		}
		// The left area is 50 pixels wide from leftSoftKeyX; everything from rightSoftKeyX
		// rightwards is the right key. A tap anywhere else adds 0.
		int bit = x >= leftSoftKeyX && x < leftSoftKeyX + 50 ? KEY_LEFT_SOFT : x >= rightSoftKeyX ? KEY_RIGHT_SOFT : 0;
		synchronized (Screen.class) {
			pendingKeys |= bit;
		}
	}

	/**
	 * The keys pressed since the last poll become this frame's presses.
	 */
	public static synchronized void pollKeys() {
		// Presses arriving after this swap wait in pending for the next poll; none are dropped.
		pressedKeys = pendingKeys;
		pendingKeys = 0;
	}

	public static void releaseKeys() {
		// Only this frame's presses go; pending and held stay, so keys pressed during the frame
		// reach the next poll.
		pressedKeys = 0;
	}

	public static synchronized void resetKeys() {
		// Drops queued presses too, so a key that closed one screen cannot also act on the next.
		pendingKeys = 0;
		heldKeys = 0;
		pressedKeys = 0;
	}

	public static boolean isKeyPressed(int bits) {
		return (pressedKeys & bits) != 0;
	}

	public static boolean isKeyHeld(int bits) {
		// This frame's presses count too, so a tap already released before the poll still reads as
		// held for that frame.
		return ((pressedKeys | heldKeys) & bits) != 0;
	}

	public static boolean isConfirmPressed() {
		// The centre key (bit 256) or the left soft key confirms.
		return isKeyPressed(256 | KEY_LEFT_SOFT);
	}

	public static boolean isSelectPressed() {
		return isKeyPressed(KEY_LEFT_SOFT);
	}

	public static boolean isBackPressed() {
		return isKeyPressed(KEY_RIGHT_SOFT);
	}

	public static boolean isAnyKeyPressed() {
		return pressedKeys != 0;
	}

	public static int getTransform(boolean flipX, boolean flipY) {
		if (flipX && flipY) {
			return Sprite.TRANS_ROT180;
		} else if (flipX) {
			return Sprite.TRANS_MIRROR;
		} else if (flipY) {
			// A mirror followed by a half turn amounts to a vertical flip.
			return Sprite.TRANS_MIRROR_ROT180;
		}
		return Sprite.TRANS_NONE;
	}

	/**
	 * Rectangles given as left, top, right, bottom.
	 */
	public static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
			int bottom2) {
		// Edges are exclusive: rectangles that only touch do not intersect, e.g. 0,0,10,10 and
		// 10,0,20,10 gives false.
		return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static void resetClip(Graphics g) {
		// Always the fixed 240 by 320 area, whatever the canvas size.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * A frame of the purchase screen: keys are read at its start and consumed at its end.
	 */
	public static void beginPaint() {
		// Polling before drawing lets the whole frame see the same presses.
		pollKeys();
		resetClip(GameCore.graphics);
	}

	public static void endPaint() {
		releaseKeys();
	}

	public static void resume() {
		resetKeys();
		MathUtil.restartSound();
	}

	public void endDialog() {
		resetKeys();
	}

	public void endMessage() {
		resetKeys();
	}

	public void resetState(int color) {
		resetClip(GameCore.graphics);
		GameCore.graphics.setColor(color);
		resetKeys();
	}

	/**
	 * Text anchors may use VCENTER, which Graphics.drawString refuses; it becomes TOP moved up by
	 * half the font height.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			// With a font 16 pixels high, y 100 centred becomes TOP at y 92.
			y -= fontHeight / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		// Complete whichever axis the anchor leaves out, so an anchor naming one axis, or none,
		// still names both.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.drawString(text, x, y, anchor);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, text, x, y, anchor);
	}

	public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		drawString(g, String.valueOf(ch), x, y, anchor);
	}

	public void drawColorString(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		drawString(g, text, x, y, anchor);
	}

	/**
	 * The last colour fills the text; the one before it outlines it, and a third colour, when
	 * given first, is a shadow one pixel down and right.
	 */
	public void drawTextColors(Graphics g, String text, int x, int y, int anchor, int[] colors) {
		// Needs at least one colour: one draws the fill only, two add the outline, three add the
		// shadow.
		int last = colors.length - 1;
		if (colors.length > 2) {
			drawColorString(g, text, x + 1, y + 1, anchor, colors[0]);
		}
		if (last > 0) {
			g.setColor(colors[last - 1]);
			// The outline is the text stamped one pixel left, right, up and down beneath the fill.
			drawString(g, text, x - 1, y, anchor);
			drawString(g, text, x + 1, y, anchor);
			drawString(g, text, x, y - 1, anchor);
			drawString(g, text, x, y + 1, anchor);
		}
		drawColorString(g, text, x, y, anchor, colors[last]);
	}

	public void drawColoredString(Graphics g, String text, int x, int y, int anchor, int[] colors) {
		drawTextColors(g, text, x, y, anchor, colors);
	}

	public void drawGradientString(Graphics g, String text, int x, int y, int anchor, int[] colors) {
		drawTextColors(g, text, x, y, anchor, colors);
	}

	public void drawStyledString(Graphics g, String text, int x, int y, int anchor, int[] colors, boolean outlined) {
		if (outlined) {
			drawTextColors(g, text, x, y, anchor, colors);
		} else {
			drawColorString(g, text, x, y, anchor, colors[colors.length - 1]);
		}
	}

	public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor) {
		// Black outline, white fill.
		drawTextColors(g, text, x, y, anchor, new int[] { 0, 0xffffff });
	}

	/**
	 * Draws the text outlined when outlined is set, in white when highlighted, else in color.
	 */
	public void drawStringEffect(Graphics g, String text, int x, int y, int anchor, boolean highlighted,
			boolean outlined, int color) {
		int textColor = highlighted ? 0xffffff : color;
		if (outlined) {
			drawTextColors(g, text, x, y, anchor, new int[] { 0, textColor });
		} else {
			drawColorString(g, text, x, y, anchor, textColor);
		}
	}

	public void drawImage(Image image, int transform, int x, int y, int anchor) {
		// Drawn through drawRegion so the transform applies to the whole image.
		GameCore.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/**
	 * An empty region (an empty bar, volume 0) draws nothing.
	 */
	public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
			int anchor) {
		if (width <= 0 || height <= 0) {
			return;
		}
		GameCore.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/**
	 * Fills bands stepping through the colours, top to bottom when vertical, else left to right.
	 */
	public void fillGradient(Graphics g, int x, int y, int width, int height, boolean vertical, int[] colors) {
		int length = vertical ? height : width;
		if (length <= 0) {
			return;
		}
		// A single colour is doubled so there is exactly one band.
		int[] steps = colors.length > 1 ? colors : new int[] { colors[0], colors[0] };
		for (int i = 0; i < length; i++) {
			// With length 10 and three colours: rows 0 to 4 fall in band 0 and rows 5 to 9 in band
			// 1, each starting at base 0 or 5 with a span of 5. Segment never exceeds steps.length
			// - 2, so segment + 1 stays in range.
			int segment = i * (steps.length - 1) / length;
			int base = segment * length / (steps.length - 1);
			int span = (segment + 1) * length / (steps.length - 1) - base;
			// When the length is shorter than the band count the span can be 0; clamping to 1
			// keeps the blend from dividing by zero.
			g.setColor(GameUi.blendColor(i - base, Math.max(span, 1), steps[segment], steps[segment + 1]));
			if (vertical) {
				g.drawLine(x, y + i, x + width - 1, y + i);
			} else {
				g.drawLine(x + i, y, x + i, y + height - 1);
			}
		}
	}

	public void drawFrame(Graphics g, int x, int y, int width, int height, int thickness, int color) {
		g.setColor(color);
		for (int i = 0; i < thickness; i++) {
			// Each ring sits one pixel inside the last; drawRect covers width + 1 pixels, hence
			// the - 1.
			g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
		}
	}

	public void drawBox(Graphics g, int x, int y, int width, int height, boolean filled, int color) {
		g.setColor(color);
		if (filled) {
			g.fillRect(x, y, width, height);
		} else {
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	/**
	 * Drawn as an image made from the pixels, so the clip applies and alpha blends; the image is
	 * kept while the same pixel array comes again.
	 */
	public void drawRgb(int[] rgb, int x, int y, int width, int height, boolean alpha) {
		// The cache is keyed on the array object and the size only: new contents written into the
		// same array do not rebuild the image. On the first call rgbPixels is null, so a non-null
		// array rebuilds before rgbImage is ever read.
		if (rgb != rgbPixels || rgbImage.getWidth() != width || rgbImage.getHeight() != height) {
			rgbImage = Image.createRGBImage(rgb, width, height, alpha);
			rgbPixels = rgb;
		}
		GameCore.graphics.drawImage(rgbImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
