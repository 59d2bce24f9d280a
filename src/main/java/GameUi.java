/*
 * Static helpers that run the game's modal screens and draw its text, menus and battle backdrop on
 * the shared Screen. Most interactive methods are their own loop: Screen.pollKeys, key tests,
 * Screen.releaseKeys, a redraw, then refreshScreen, which flushes and waits one frame, so control
 * returns to the caller only when that screen closes. The text routines share markup handling
 * through applyMarkup, which changes currentColor and the widthLeft and heightLeft counters. The
 * team, equip and shop screens read heroes and Ui.sprites, which initHeroes fills. Battle pickers
 * draw through renderFrame, which uses the backdrop prepared by setBatLevel and loadBattleAssets
 * plus the shake, flash and dimming flags.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUi {
   public static int colorDark = 15654848;
   public static int colorRed = 0xff0000;
   /**
    * Colour applied to the next glyph by the text routines. A '#n' marker replaces it with
    * GameCore.textColors[n], and showPopup and showTimedMessage reset it to textColors[0] before
    * drawing, so a colour left by earlier text does not carry over.
    */
   public static int currentColor = 16642747;
   public static int colorWhite = 0xffffff;
   /**
    * Static rather than local so that applyMarkup can shorten the row or column that showStoryText
    * is filling. showStoryText resets both counters at the start of each call.
    */
   public static int widthLeft = 0;
   public static int heightLeft = 0;
   /**
    * Pause after a timed message finishes, in milliseconds. showTimedMessage overwrites it with
    * its delay argument times GameCore.FRAME_MILLIS, so the initial ten seconds only holds until
    * the first call.
    */
   public static int messageDelay = 10 * 1000;
   public static long lastFrameTime = 0;
   /**
    * Read when the class is first initialised, so GameCore.screen must already be set by then. The
    * graphics field below comes from this same Screen at that moment, and the team, equip, shop
    * and battle pickers draw on it.
    */
   public static Screen screen = GameCore.screen;
   private static Graphics graphics = screen.getGraphics();
   /**
    * With the literal sizes this is 176, so centerOffsetX is (240 - 176) / 2 = 32. Popups and
    * scroll lists take their wrap width from minSide.
    */
   public static final int minSide = Math.min(176, 240);
   public static final int centerOffsetX = (240 - minSide) / 2;
   /**
    * Maps a string built from two colours and a step count to the int[] made by gradientColors.
    * Entries are never removed.
    */
   private static Hashtable imageCache = new Hashtable();
   public static Image loadingImage1;
   public static Image loadingImage2;
   public static boolean loadingDone = false;
   public static boolean needsFlush = false;
   public static boolean keyHandled = false;
   public static boolean musicOn = true;
   /**
    * Rows of the title strip image offered on the title screen, in display order. Each value also
    * selects a case in runTitleOption. initSettings fills it and must run before runTitleMenu.
    */
   private static byte[] menuOrder;
   private static Image titleImage = null;
   private static Image[] frameImages;
   /**
    * Actions listed in the in-game menu, in display order. Each id picks a case in
    * handleMenuAction and is also the index of its label in mainMenuLabels.
    */
   public static int[] menuItemIds = null;
   public static String[] mainMenuLabels = new String[] {
         "即时存档", "读取进度", "多倍经验", "购买金钱", "打折卡片", "游戏设置", "退出游戏",
         "大风木鸢", "连升三级", "积分榜单" };
   public static boolean soundOn = true;
   /**
    * Party member references copied by initHeroes and cleared by releaseHeroes. The team, equip
    * and shop screens index it directly.
    */
   public static Hero[] heroes = null;
   public static int menuCount = 0;
   public static int sceneCount = 0;
   /**
    * In-battle members shown in the battle info slots, filled by loadBattleAssets.
    */
   private static Hero[] batBars;
   private static Image batBarImage;
   private static Image batBottomImage;
   private static Image batTopImage;
   private static Image batExtraImage;
   /**
    * Backdrop level 1 to 4, chosen by setBatLevel from an image path. batTarget records the same
    * value and decides whether loadBattleAssets also loads a bottom strip.
    */
   public static int batLevel = 0;
   public static int batTarget = 0;
   private static int batBgColor = 0;
   /**
    * Text for the battle title bar, set by setTitleText. selectUnits sets it to the name of the
    * unit under the cursor.
    */
   private static String titleText;
   public static boolean showTitle = true;
   /**
    * Screen centre x, 120. menuY works out to 29 + 230 / 2 = 144.
    */
   public static int centerX = 240 / 2;
   public static int menuY = 29 + (320 - 25 - 65) / 2;
   /**
    * When set, renderFrame dims the whole scene after drawing it. pickTarget sets it for as long
    * as its menu is open.
    */
   public static boolean darkenScreen = false;
   /**
    * Set through setDarkFlag. While it is set, renderFrame fills the screen with black instead of
    * drawing the backdrop.
    */
   private static boolean blackScreen = false;
   /**
    * Frames of shake left. renderFrame pre-decrements it, so the 4 set by startShake gives three
    * offset frames.
    */
   public static int shakeTimer = 0;
   private static boolean shakeHorizontal = false;
   private static boolean shakeVertical = false;
   /**
    * Flash countdown that startFlash sets to twice the flash count. renderFrame fills the screen
    * with flashColor on every other frame while it runs.
    */
   public static int flashTimer = 0;
   private static int flashColor = 0;
   /**
    * Level of the image held in batBarImage, as tracked by reloadBatImage. reloadBatImage skips
    * the load when this already matches batLevel.
    */
   public static int loadedBatLevel = 0;
   /**
    * Number of particles allocated by initParticles. The min and max fields give the bounds inside
    * which updateParticles keeps drawing a particle before it respawns it.
    */
   private static short spawnCount = 10;
   private static short particleMinX = 0;
   private static short particleMinY = 0;
   private static short particleMaxX = 240;
   private static short particleMaxY = 320;
   /**
    * One row per particle: x, y, sprite type (a row of particleRects), horizontal direction, and a
    * flag word that updateParticles toggles.
    */
   private static short[][] particles;
   /**
    * Each row is a source rectangle in the particle image as x, y, width, height, selected by a
    * particle's type.
    */
   private static final byte[][] particleRects = {{20, 10, 10, 10},
         {30, 20, 10, 10}, {20, 30, 20, 10}, {0, 30, 20, 10}};
   private static Image particleImage;
   /**
    * Rectangle x, y, width, height that bounds the credits effect. effectPoints holds x, y, dx and
    * dy for each point, and effectOriginX/Y locate the 10x10 tile drawn for the plain types.
    */
   private static int[] effectArea = null;
   private static short[][] effectPoints;
   private static int effectCount = 20;
   private static int effectType = 0;
   private static int effectOriginX = 0;
   private static int effectOriginY = 0;
   /**
    * Angle offset that updateEffect advances once per call and keeps within 1 to 359. Type 4 uses
    * it to spread its points.
    */
   private static int effectPhase = 6;
   /**
    * Current settings by index. Index 0 is the volume level (0 to 6, passed to MathUtil.setVolume
    * times 16); indices 1 and 2 are on/off switches. Index 1 also turns on the dimming overlay in
    * runTeamMenu and pickTarget. The min and max arrays give runSettings its clamping range for
    * each index.
    */
   public static int[] settingValues = new int[] { 3, 1, 0 };
   public static int[] settingMins = new int[] { 0, 0, 0 };
   public static int[] settingMaxs = new int[] { 6, 1, 1 };

   /**
    * Returns count colours that start at fromColor and move linearly toward toColor. Step i covers
    * i/count of the distance, so toColor itself is never reached: with count 5, the last entry is
    * four fifths of the way. A count of 0 gives an empty array.
    */
   public static int[] gradientColors(int count, int fromColor, int toColor)
   {
      int[] colors = new int[count];

      for (int i = 0; i < count; ++i)
      {
         colors[i] = blendColor(i, count, fromColor, toColor);
      }

      return colors;
   }

   /**
    * Interpolates each 8-bit channel separately with integer arithmetic. The shift binds after the
    * addition, so each channel is computed in full before it is moved into place. Example: a red
    * channel going from 0 to 200 at step 2 of 5 gives 0 + 200 * 2 / 5 = 80. steps must not be
    * zero.
    */
   public static int blendColor(int step, int steps, int fromColor, int toColor)
   {
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      return (fromRed + ((toColor >> 16 & 255) - fromRed) * step / steps << 16)
            + (fromGreen + ((toColor >> 8 & 255) - fromGreen) * step / steps << 8)
            + (fromBlue + ((toColor & 255) - fromBlue) * step / steps);
   }

   // "|" ends the current column or row, "#n" switches to text color n; returns the characters consumed
   private static int applyMarkup(String text, int direction, int charWidth, int charHeight, int index)
   {
      int consumed = 0;
      char ch = text.charAt(index);

      if (ch == '|')
      {
         if (direction == 0)
         {
            // Setting the remaining width just below charWidth forces the very next glyph in
            // showStoryText onto a new row. The same holds for columns with heightLeft in the
            // vertical direction.
            widthLeft = charWidth - 1;
         }
         else
         {
            heightLeft = charHeight - 1;
         }

         consumed = 1;
      }
      else if (ch == '#')
      {
         // The character after '#' must exist and must be a decimal digit that indexes
         // GameCore.textColors. Otherwise substring, parseInt or the array lookup throws.
         int colorIndex = Integer.parseInt(text.substring(index + 1, index + 2), 10);
         currentColor = GameCore.textColors[colorIndex];
         consumed = 2;
      }

      // Any other character returns 0, which tells the caller to draw it as a glyph.
      return consumed;
   }

   /**
    * Memoises gradientColors in imageCache, so repeated calls with the same arguments return the
    * same array object. Callers must treat that array as read-only, or they would change every
    * later fade that uses it. Example: showStoryText asks for five steps from black to its text
    * colour on every call, but the array is built only once.
    */
   private static int[] cachedGradient(int count, int fromColor, int toColor)
   {
      String key = new StringBuffer().append("").append(fromColor).append(toColor)
            .append(count).toString();

      if (imageCache.containsKey(key))
      {
         return (int[]) imageCache.get(key);
      }

      int[] colors = gradientColors(count, fromColor, toColor);
      imageCache.put(key, colors);
      return colors;
   }

   /**
    * Blocks until back or confirm is seen, polling once per frame. If both appear in the same
    * poll, confirm is tested second and wins. The loop draws nothing itself, so the last flushed
    * picture stays on screen. The time of return is stored in lastFrameTime.
    */
   private static boolean runLoop(boolean unusedFlag)
   {
      boolean confirmed = false;
      boolean done = false;
      Screen.resetKeys();

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isBackPressed())
         {
            done = true;
            confirmed = false;
         }

         if (Screen.isConfirmPressed())
         {
            done = true;
            confirmed = true;
         }

         Screen.releaseKeys();
         GameCore.waitFrame();
      }

      lastFrameTime = System.currentTimeMillis();
      return confirmed;
   }

   /**
    * Waits for confirm (true) or back (false) over the current picture. Used after a stats panel
    * and after the stat-bar animation.
    */
   public static boolean runMainLoop()
   {
      return runLoop(false);
   }

   /**
    * Pushes the back buffer with flushGraphics and then waits one frame. This is what paces every
    * screen loop in the class.
    */
   public static void refreshScreen()
   {
      screen.flushGraphics();
      GameCore.waitFrame();
   }

   /**
    * Draws a drop shadow: the shadow colour is stamped one pixel right, one pixel down and
    * diagonally, and then the text colour is drawn on top at (x, y). Reversing the order would
    * cover the text.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y,
         int shadowColor, int textColor, int anchor)
   {
      g.setColor(shadowColor);
      GameCore.screen.drawString(g, text, x + 1, y + 1, anchor);
      GameCore.screen.drawString(g, text, x + 1, y, anchor);
      GameCore.screen.drawString(g, text, x, y + 1, anchor);
      g.setColor(textColor);
      GameCore.screen.drawString(g, text, x, y, anchor);
   }

   /**
    * Draws an eight-direction outline around the text, then the fill. The outline pass is skipped
    * when both colours match, since it would not show. showStoryText uses this for every step of a
    * fading glyph.
    */
   public static void drawStrokedText(Graphics g, String text, int x, int y,
         int outlineColor, int textColor, int anchor)
   {
      if (outlineColor != textColor)
      {
         g.setColor(outlineColor);
         GameCore.screen.drawString(g, text, x + 1, y, anchor);
         GameCore.screen.drawString(g, text, x - 1, y, anchor);
         GameCore.screen.drawString(g, text, x, y + 1, anchor);
         GameCore.screen.drawString(g, text, x, y - 1, anchor);
         GameCore.screen.drawString(g, text, x - 1, y - 1, anchor);
         GameCore.screen.drawString(g, text, x + 1, y - 1, anchor);
         GameCore.screen.drawString(g, text, x - 1, y + 1, anchor);
         GameCore.screen.drawString(g, text, x + 1, y + 1, anchor);
      }

      g.setColor(textColor);
      GameCore.screen.drawString(g, text, x, y, anchor);
   }

   /**
    * Draws a full-width, 32-pixel banner whose bottom edge is at offsetY. The frame starts at
    * offsetY - 32 and the text is centred 16 pixels above offsetY. For offsetY 32, the banner
    * covers rows 0 to 32 and the text sits at y 16.
    */
   public static void drawCenteredBanner(Graphics g, String text, int offsetY)
   {
      int x = 0;
      int y = 0;
      int height = 32;
      int width = 240;
      Ui.drawPanelFrameLarge(g, x, y - 32 + offsetY, width, height);
      drawOutlinedText(g, text, x + width / 2, y - 32 + offsetY + height / 2,
            16777215, 0, Screen.anchorCenter);
   }

   /**
    * Draws a number or signed value centred on x, using a sprite strip of equal-width cells, large
    * or small depending on small. Cell 1 holds '0', so a digit d uses cell d + 1. '/', '+' and '-'
    * use cells 11 to 13, and cell 14 holds the wider dodge graphic. Example: '5' on the large
    * strip is cell 53 - 48 + 1 = 6, read from source x 6 * 13 = 78.
    */
   public static void drawDigitText(Graphics g, String text, int x, int y,
         boolean small)
   {
      int bigWidth = 13;
      int bigHeight = 19;
      int bigDodgeWidth = 39;
      Image bigDigits = GameCore.loadImage("/ui_60.png");
      Image smallDigits = GameCore.loadImage("/ui_59.png");
      int smallWidth = 12;
      int smallHeight = 16;
      int smallDodgeWidth = 35;
      int digitWidth = small ? smallWidth : bigWidth;
      int digitHeight = small ? smallHeight : bigHeight;
      int dodgeWidth = small ? smallDodgeWidth : bigDodgeWidth;
      Image digits = small ? smallDigits : bigDigits;
      int textWidth;

      // The two-character dodge word is drawn as one wide cell, so it is centred by that cell's
      // width rather than per character.
      if (text.equals("闪避"))
      {
         textWidth = dodgeWidth;
      }
      else
      {
         // The centring width assumes 12 pixels per character even for the large strip, while
         // glyphs advance by digitWidth. Large text therefore sits half a pixel per character right
         // of exact centre.
         textWidth = text.length() * 12;
      }

      int drawX = x - textWidth / 2;

      for (int i = 0; i < text.length(); ++i)
      {
         int frame;

         if (text.charAt(i) == '-')
         {
            frame = 13;
         }
         else if (text.charAt(i) == '+')
         {
            frame = 12;
         }
         else if (text.charAt(i) == '/')
         {
            frame = 11;
         }
         else if (text.charAt(i) == '闪')
         {
            frame = 14;
         }
         else
         {
            frame = text.charAt(i) - 48 + 1;
         }

         // Source x is cell * digitWidth on the strip's single row. Only the dodge cell is read
         // with dodgeWidth instead of digitWidth.
         screen.drawRegion(digits, frame * digitWidth, 0, frame == 14 ? dodgeWidth : digitWidth, digitHeight, 0, drawX, y, 0);

         // the dodge glyph covers the whole word
         if (frame == 14)
         {
            return;
         }

         drawX += digitWidth;
      }
   }

   private static void drawScrollingLines(Graphics g, int scroll, String[] lines,
         int x, int y, int width, int height, int outlineColor, int textColor)
   {
      int rowHeight = Screen.charHeight + 5;
      int step = 1;

      // With no lines, nothing is drawn and the clip is left unchanged.
      if (lines == null)
      {
         return;
      }

      // Java's % keeps the sign of the dividend. A negative starting scroll such as the -20 used
      // by showCredits therefore gives offset -174, and the first line stays below the box until
      // the counter catches up.
      int offset = scroll % ((lines.length * rowHeight + height) / step) * step - height;
      Screen.setClip(g, x, y, width, height);

      for (int i = 0; i < lines.length; ++i)
      {
         // A line is drawn if its centre is within half a row of the box. The clip set above trims
         // the part that sticks out.
         if (i * rowHeight - offset > -rowHeight / 2 && i * rowHeight - offset < height + rowHeight / 2)
         {
            drawStrokedText(g, lines[i], x + width / 2, y - offset + i * rowHeight, outlineColor, textColor, Screen.anchorCenter);
         }
      }

      Screen.resetClip(g);
   }

   /**
    * Draws one full loading screen with the percentage and the current tip, flushes it and sleeps
    * 60 ms. The two images are loaded on the first call and kept in static fields afterwards.
    */
   public static void showLoadingProgress(int percent)
   {
      Graphics g = GameCore.graphics;
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);

      if (loadingImage1 == null)
      {
         loadingImage1 = GameCore.loadImage("/loading1.png");
         loadingImage2 = GameCore.loadImage("/loading2.png");
      }

      g.drawImage(loadingImage1, 240 / 2, 320 / 3 + 2, Screen.anchorCenter);
      g.drawImage(loadingImage2, 240 / 2, 320 * 2 / 3 + 15, Screen.anchorCenter);
      screen.drawOutlinedString(g, new StringBuffer().append(percent).append("%").toString(), 240 / 2,
            320 * 2 / 3 + 15 - 1, Screen.anchorCenter);
      g.setColor(16777215);
      screen.drawString(g, GameCore.loadingTips[GameCore.tipIndex], 120, 280, Screen.anchorCenter);
      screen.flushGraphics();
      GameCore.sleep(60L);
   }

   /**
    * Shows wrapped text in a dialog as a yes/no question: confirm returns true and back returns
    * false. Keys 1 and 16 scroll one row. The number of rows shown is 184 / Screen.lineHeight, for
    * example 9 rows at a 20-pixel line height. The method returns straight from the key tests, so
    * the keys of that last poll are not released here.
    */
   public static boolean showScrollList(Graphics g, String text, boolean unusedFlag)
   {
      boolean centered = true;
      String[] lines = MathUtil.wrapText(text, '|', minSide - 25);
      int visibleRows = 184 / Screen.lineHeight;
      int firstRow = 0;
      boolean done = false;

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1) && firstRow > 0)
         {
            --firstRow;
         }

         // Scrolling down stops once the last line is in the bottom row, so firstRow never exceeds
         // lines.length - visibleRows.
         if (Screen.isKeyPressed(16) && firstRow + visibleRows < lines.length)
         {
            ++firstRow;
         }

         if (Screen.isConfirmPressed())
         {
            return true;
         }

         if (Screen.isBackPressed())
         {
            return false;
         }

         Screen.releaseKeys();
         Ui.drawDialog(g, (byte) -2, (byte) 0, (byte) 1);

         for (int i = 0; i < visibleRows; ++i)
         {
            g.setColor(16041818);

            if (firstRow + i >= lines.length)
            {
               break;
            }

            if (centered)
            {
               screen.drawString(g, lines[firstRow + i], 240 / 2, 65 + i * Screen.lineHeight, 1);
            }
            else
            {
               screen.drawString(g, lines[firstRow + i], 10, 60 + i * Screen.lineHeight, 0);
            }
         }

         refreshScreen();
      }

      return false;
   }

   /**
    * Same yes/no scroll dialog as showScrollList, with a different button layout passed to
    * Ui.drawDialog. Confirm is ignored while Screen.confirmBlocked is set, so in that state only
    * back can leave.
    */
   public static boolean showScrollListWithBack(Graphics g, String text, boolean unusedFlag)
   {
      boolean centered = true;
      String[] lines = MathUtil.wrapText(text, '|', minSide - 25);
      int visibleRows = 184 / Screen.lineHeight;
      int firstRow = 0;
      boolean done = false;

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1) && firstRow > 0)
         {
            --firstRow;
         }

         if (Screen.isKeyPressed(16) && firstRow + visibleRows < lines.length)
         {
            ++firstRow;
         }

         if (Screen.isConfirmPressed())
         {
            if (!Screen.confirmBlocked)
            {
               return true;
            }
         }

         if (Screen.isBackPressed())
         {
            return false;
         }

         Screen.releaseKeys();
         Ui.drawDialog(g, (byte) -2, (byte) 3, (byte) 1);

         for (int i = 0; i < visibleRows; ++i)
         {
            g.setColor(16041818);

            if (firstRow + i >= lines.length)
            {
               break;
            }

            if (centered)
            {
               screen.drawString(g, lines[firstRow + i], 240 / 2, 65 + i * Screen.lineHeight, 1);
            }
            else
            {
               screen.drawString(g, lines[firstRow + i], 10, 60 + i * Screen.lineHeight, 0);
            }
         }

         refreshScreen();
      }

      return false;
   }

   /**
    * Shows a titled panel with up to four wrapped rows; confirm returns true and back returns
    * false. The panel grows with the number of rows and is centred vertically. The lower half of
    * the arrow image is drawn above the text when earlier rows exist, and drawn flipped below it
    * when more rows follow. Screen.endDialog runs after the loop.
    */
   public static boolean showDialog(Graphics g, String title, String text)
   {
      int panelWidth = 160;
      int rowHeight = 20;
      Image arrows = GameCore.loadImage("/ui_08.png");
      String[] lines = MathUtil.wrapText(text, '|', 134);

      // Text that wraps to nothing returns false at once, without drawing or calling endDialog.
      if (lines.length <= 0)
      {
         return false;
      }

      // Example: 6 lines give visibleRows 4, panelHeight 4 * 20 + 60 = 140 and panelY (320 - 140)
      // >> 1 = 90. The shift binds after the subtraction.
      int visibleRows = Math.min(4, lines.length);
      int panelHeight = visibleRows * rowHeight + 60;
      int panelX = 40;
      int panelY = 320 - panelHeight >> 1;
      int firstRow = 0;
      boolean result = false;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         // The else-if chain handles at most one key per frame, so scrolling and closing never
         // happen in the same poll.
         if (Screen.isKeyPressed(1))
         {
            if (firstRow > 0)
            {
               --firstRow;
            }
         }
         else if (Screen.isKeyPressed(16))
         {
            if (firstRow + visibleRows < lines.length)
            {
               ++firstRow;
            }
         }
         else if (Screen.isConfirmPressed())
         {
            result = true;
            running = false;
         }
         else if (Screen.isBackPressed())
         {
            result = false;
            running = false;
         }

         Screen.releaseKeys();
         Ui.drawPanelFrameLarge(g, panelX, panelY, panelWidth, panelHeight);

         if (title != null && title.length() > 0)
         {
            drawOutlinedText(g, title, 120, panelY + 10, 8735232, 15763222, Graphics.TOP | Graphics.HCENTER);
         }

         g.setColor(8735232);

         for (int i = 0; i < visibleRows; i++)
         {
            // Only the first row of the whole text is drawn in the highlight colour, and only
            // while it is on screen and equals the completed-marker string.
            if (firstRow == 0 && i == 0 && lines[0].equals("（已完成）"))
            {
               g.setColor(16711680);
            }
            else
            {
               g.setColor(8735232);
            }

            screen.drawString(g, lines[firstRow + i], 120, panelY + rowHeight * i + 50, Screen.anchorCenter);
         }

         if (firstRow > 0)
         {
            screen.drawRegion(arrows, 0, arrows.getHeight() / 2, arrows.getWidth(), arrows.getHeight() / 2, 0,
                  240 / 2, panelY + 31, Screen.anchorCenter);
         }

         if (firstRow + visibleRows < lines.length)
         {
            screen.drawRegion(arrows, 0, arrows.getHeight() / 2, arrows.getWidth(), arrows.getHeight() / 2,
                  Screen.getTransform(false, true), 240 / 2, panelY + panelHeight - 14, Screen.anchorCenter);
         }

         refreshScreen();
      }

      screen.endDialog();
      return result;
   }

   /**
    * Shows a popup on the main graphics that waits for a key with no time limit.
    */
   public static void showMessage(String text)
   {
      showPopup(GameCore.graphics, text, -1, 0);
   }

   /**
    * Draws a framed, centred text box, waits, then returns. The frame is first drawn at half and
    * three-quarter size as an opening animation. Each wrapped line is then drawn glyph by glyph,
    * so '#n' markup can change currentColor mid-line. A frames value below 1 means wait for any
    * key with no limit. Otherwise the popup waits that many frames, accepting keys only once the
    * count passes 8, so popups of 8 frames or fewer cannot be closed early. Silent, null or empty
    * text only prints a line to System.err.
    */
   public static void showPopup(Graphics g, String text, int frames, int style)
   {
      if (!MathUtil.silent && text != null && text.length() != 0)
      {
         if (frames < 1)
         {
            frames = -1;
         }

         int boxWidth = minSide - 1;
         String[] lines = MathUtil.wrapText(text, '|', boxWidth - 30);
         int boxHeight = 8 + Screen.lineHeight * lines.length;
         // Example: 3 lines at lineHeight 20 give boxHeight 68, boxX (240 - 175) >> 1 = 32 and
         // boxY (320 - 68) * 2 / 5 = 100, so the box sits above the middle of the screen.
         int boxX = 240 - boxWidth >> 1;
         int boxY = (320 - boxHeight) * 2 / 5;

         // grow the box in two steps before showing the text
         for (int step = 2; step < 4; ++step)
         {
            // Integer division happens before the multiplication. With boxWidth 175, the two
            // frames are 43 * 2 = 86 and 43 * 3 = 129 pixels wide.
            Ui.drawPanelFrameLarge(g, (240 - boxWidth / 4 * step) / 2, (320 - boxHeight / 4 * step) * 2 / 5,
                  boxWidth / 4 * step, boxHeight / 4 * step);
            currentColor = GameCore.textColors[0];
            g.setColor(currentColor);
            refreshScreen();
         }

         currentColor = GameCore.textColors[0];
         Ui.drawPanelFrameLarge(g, boxX, boxY, boxWidth, boxHeight);

         for (int line = 0; line < lines.length; ++line)
         {
            int top = boxY;
            // measureText skips '#n' pairs the same way the loop below does, so the starting x
            // centres only the glyphs actually drawn.
            int drawX = (240 - measureText(lines[line])) / 2;

            for (int i = 0; i < lines[line].length(); ++i)
            {
               // Only a return of 2 is treated as markup here. The extra ++i plus the loop's own
               // step skip the colour digit.
               if (applyMarkup(lines[line], 0, 0, 0, i) == 2)
               {
                  ++i;
               }
               else
               {
                  g.setColor(currentColor);
                  char ch = lines[line].charAt(i);
                  int baseY = top + 4 + Screen.lineHeight / 2;
                  // Anchor 4 | 2 is Graphics.LEFT | Graphics.VCENTER, so y marks the middle of the
                  // row: 4 pixels of padding plus half a line below the box top, plus one line per
                  // earlier row.
                  screen.drawChar(g, ch, drawX, baseY + line * Screen.lineHeight, 4 | 2);
                  drawX += Screen.font.charWidth(lines[line].charAt(i));
               }
            }
         }

         screen.flushGraphics();
         int counter = 0;

         // Trace for frames 10: the counter runs from 1 to 10, keys are polled only on the passes
         // where it is 9 and 10, and the loop ends after ten frames. For frames -1, every pass
         // polls and only a key ends the loop.
         while (counter++ < frames || frames < 0)
         {
            if (frames <= 0 || counter > 8)
            {
               Screen.pollKeys();

               if (Screen.isAnyKeyPressed())
               {
                  break;
               }

               Screen.releaseKeys();
            }

            GameCore.waitFrame();
         }

         screen.endMessage();

         // needsFlush is a one-shot request set elsewhere. The first popup to close afterwards
         // calls Screen.resume and clears it.
         if (needsFlush)
         {
            Screen.resume();
            needsFlush = false;
         }

         return;
      }

      System.err.println(new StringBuffer().append("showMessage: ").append(text).toString());
   }

   /**
    * Sums Screen.font widths for the characters a popup would draw, skipping each '#' and the
    * character after it. Example: for #1Ab, only A and b are measured.
    */
   public static int measureText(String text)
   {
      int index = 0;
      int width = 0;

      while (index < text.length())
      {
         if (text.charAt(index) == '#')
         {
            index += 2;
            continue;
         }

         width += Screen.font.charWidth(text.charAt(index));
         ++index;
      }

      return width;
   }

   /**
    * Types text into a two-line box at the bottom of the screen, under a title bar naming the
    * speaker. Each character is revealed over three flushes, with a frame wait between characters;
    * a key press switches to drawing the rest of the current box at once. When a box fills, it
    * stays up for a fixed GameCore.pause, the bottom bar is redrawn and typing restarts at the
    * top. At the end it pauses for delay times GameCore.FRAME_MILLIS and calls Screen.endMessage.
    * Null, empty or silent text returns at once.
    */
   public static void showTimedMessage(Graphics g, String speaker, String text, int delay)
   {
      if (!MathUtil.silent && text != null && text.length() != 0)
      {
         int margin = 8;
         // Example with lineHeight 20 and charHeight 16: boxY = 320 - 27 - 22 = 271, boxHeight is
         // 45, and topPadding is (45 - 6) / 2 - 16 = 3, so the first row starts at y 277.
         int boxY = 320 - 27 - Screen.lineHeight - 2;
         int boxHeight = Screen.lineHeight * 2 + 5;
         int rightEdge = 240 - 2 * margin;
         // Converts the frame count into milliseconds for the final GameCore.pause. The value
         // stays in the static field after the call.
         messageDelay = delay * GameCore.FRAME_MILLIS;
         Ui.drawTitleBar(g, speaker);
         currentColor = GameCore.textColors[0];
         int charWidth = Screen.charWidth;
         int charHeight = Screen.charHeight;
         int topPadding = (boxHeight - 6) / 2 - charHeight;
         int drawX = margin + 3 + 4;
         int drawY = boxY + 3 + topPadding;
         boolean skipping = false;

         for (int i = 0; i < text.length(); ++i)
         {
            Screen.pollKeys();

            if (Screen.isAnyKeyPressed())
            {
               skipping = true;
            }

            Screen.releaseKeys();
            // Markers are consumed here: "#n" changes the colour, and '|' only updates widthLeft,
            // which this method does not read.
            int consumed = applyMarkup(text, 0, charWidth, charHeight, i);

            if (consumed != 0)
            {
               i += consumed - 1;
            }
            else
            {
               // Characters advance by charWidth + 2. A character that would pass a point three
               // pixels inside the right edge starts the next row.
               if (drawX + charWidth > rightEdge - 3)
               {
                  drawX = margin + 3 + 4;
                  drawY += charHeight + 1;
               }

               // The page-full test runs after the row wrap, so the character that overflows the
               // last row becomes the first one drawn in the new box. Clearing skipping makes each
               // new box type out again, even if a key was pressed in the previous one.
               if (drawY + charHeight > boxY + boxHeight - 3)
               {
                  skipping = false;
                  screen.flushGraphics();
                  GameCore.pause(12544L);
                  Ui.drawBottomBar(g);
                  drawX = margin + 3 + 4;
                  drawY = boxY + 3 + topPadding;
               }

               if (!skipping)
               {
                  // reveal the character through a growing clip
                  for (int divisor = 3; divisor > 0; --divisor)
                  {
                     // Divisors 3, 2 and 1 reveal a third, a half and then all of the glyph cell.
                     // Each stage is flushed, so one character costs three flushes plus a frame
                     // wait.
                     Screen.setClip(g, drawX, drawY, (charWidth + 2) / divisor, (charHeight + 2) / divisor);
                     g.setColor(currentColor);
                     screen.drawChar(g, text.charAt(i), drawX, drawY, 0);
                     Screen.resetClip(g);
                     screen.flushGraphics();
                  }

                  GameCore.waitFrame();
               }
               else
               {
                  g.setColor(currentColor);
                  screen.drawChar(g, text.charAt(i), drawX, drawY, 0);
               }

               drawX += charWidth + 2;
            }
         }

         screen.flushGraphics();
         GameCore.pause(messageDelay);
         screen.endMessage();
         return;
      }
   }

   /**
    * Story text with a per-glyph fade-in. direction 0 fills rows left to right. direction 1 fills
    * columns top to bottom, starting at the right edge and moving left. widthLeft and heightLeft
    * hold the width and height still free in the current row or column.
    */
   public static void showStoryText(Panel panel, Graphics g, String text, int mode, int direction,
         int startX, int startY, int areaWidth, int areaHeight, int charWidth, int charHeight)
   {
      // With null text or MathUtil.silent set, nothing is drawn and no key is waited for.
      if (!MathUtil.silent && text != null)
      {
         widthLeft = areaWidth;
         heightLeft = areaHeight;
         int drawX = startX;
         int drawY = startY;

         if (direction == 1)
         {
            // In column mode the first glyph goes in the rightmost column, one charWidth in from
            // the right edge.
            drawX = startX + areaWidth - charWidth;
         }

         int textColor = 1035179;
         int outlineColor = 12115;
         // Both fades run in five steps from black toward the final colours and are cached, so
         // repeated story pages reuse the same arrays. gradientColors stops short of its end
         // colour, so each glyph is drawn once more at full colour after its fade.
         int[] textFade = cachedGradient(5, 0, textColor);
         int[] outlineFade = cachedGradient(5, 0, outlineColor);
         boolean skipping = false;

         for (int i = 0; i < text.length(); ++i)
         {
            int consumed = applyMarkup(text, direction, charWidth, charHeight, i);

            if (consumed != 0)
            {
               i += consumed - 1;
            }
            else
            {
               if (direction == 0)
               {
                  // Example: areaWidth 200 and charWidth 20 fit ten glyphs. After the tenth,
                  // widthLeft is 0, so the eleventh starts a new row and heightLeft drops by one
                  // charHeight. A '|' sets widthLeft to 19, which has the same effect on the next
                  // glyph.
                  if (widthLeft < charWidth)
                  {
                     heightLeft -= charHeight;
                     widthLeft = areaWidth;
                     drawX = startX;
                     drawY += charHeight;
                  }

                  // When no full row is left, the finished page stays until a key is pressed.
                  // Ui.drawPanelAnimated then redraws the panel and writing restarts at startX,
                  // startY.
                  if (heightLeft < charHeight)
                  {
                     skipping = false;
                     screen.flushGraphics();
                     GameCore.waitForKey();
                     Ui.drawPanelAnimated(g, panel, false);
                     heightLeft = areaHeight;
                     widthLeft = areaWidth;
                     drawX = startX;
                     drawY = startY;
                  }
               }
               else
               {
                  // Column mode mirrors row mode: a full column moves drawX one charWidth to the
                  // left and back to startY, and running out of width ends the page.
                  if (heightLeft < charHeight)
                  {
                     widthLeft -= charWidth;
                     heightLeft = areaHeight;
                     drawY = startY;
                     drawX -= charWidth;
                  }

                  if (widthLeft < charWidth)
                  {
                     skipping = false;
                     screen.flushGraphics();
                     GameCore.waitForKey();
                     Ui.drawPanelAnimated(g, panel, false);
                     heightLeft = areaHeight;
                     widthLeft = areaWidth;
                     drawX = startX + areaWidth - charWidth;
                     drawY = startY;
                  }
               }

               if (!skipping)
               {
                  // Each fade step draws the glyph over the previous step and flushes without a
                  // frame wait. Confirm ends this glyph's fade and sets skipping, which draws the
                  // rest of the page without animation.
                  for (int step = 0; step < textFade.length; ++step)
                  {
                     drawStrokedText(g, text.substring(i, i + 1), drawX, drawY, outlineFade[step], textFade[step], 0);
                     Screen.pollKeys();

                     if (Screen.isConfirmPressed())
                     {
                        skipping = true;
                        break;
                     }

                     Screen.releaseKeys();
                     screen.flushGraphics();
                  }

                  drawStrokedText(g, text.substring(i, i + 1), drawX, drawY, outlineColor, textColor, 0);
                  refreshScreen();
               }
               else
               {
                  drawStrokedText(g, text.substring(i, i + 1), drawX, drawY, outlineColor, textColor, 0);
               }

               if (direction == 0)
               {
                  drawX += charWidth;
                  widthLeft -= charWidth;
               }
               else
               {
                  drawY += charHeight;
                  heightLeft -= charHeight;
               }
            }
         }

         // The page ends with the continue label in the same colours as the story text, then waits
         // for a key.
         drawContinueButton(g);
         screen.flushGraphics();
         GameCore.waitForKey();
         return;
      }
   }

   /**
    * Full-screen scrolling text page. Lines wrap at 215 pixels, 291 / Screen.lineHeight of them
    * fit, and only back closes the page. The frame, corners and buttons are redrawn on every pass:
    * the corner image is drawn as-is at the top left and mirrored at the top right. centered
    * chooses between lines centred on x 120 and lines starting at x 10.
    */
   public static void showCreditsPage(Graphics g, String text, boolean centered)
   {
      g.setFont(Screen.font);
      String[] lines = MathUtil.wrapText(text, '|', 215);
      int visibleRows = 291 / Screen.lineHeight;
      int firstRow = 0;
      boolean done = false;

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1) && firstRow > 0)
         {
            --firstRow;
         }

         // Back is tested only on frames where key 16 is not pressed, because it sits in the else
         // branch of that test.
         if (Screen.isKeyPressed(16))
         {
            if (firstRow + visibleRows < lines.length)
            {
               ++firstRow;
            }
         }
         else if (Screen.isBackPressed())
         {
            done = true;
         }

         Screen.releaseKeys();
         g.setColor(5267261);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16041818);
         g.setColor(4529415);
         g.drawRect(0, 0, 240 - 1, 320 - 1);
         g.setColor(16566161);
         g.drawRect(1, 1, 240 - 3, 320 - 3);
         Image corner = GameCore.loadImage("/ui_07.png");
         screen.drawImage(corner, 0, 0, 1, 0);
         screen.drawImage(corner, Screen.getTransform(true, false), 240, 1, Graphics.RIGHT | Graphics.TOP);
         Ui.drawFullButtons(g, (byte) -1, (byte) 2);
         g.setColor(16041818);

         for (int i = 0; i < visibleRows && firstRow + i < lines.length; ++i)
         {
            if (centered)
            {
               screen.drawString(g, lines[firstRow + i], 240 / 2, 10 + i * Screen.lineHeight, 1);
            }
            else
            {
               screen.drawString(g, lines[firstRow + i], 10, 10 + i * Screen.lineHeight, 0);
            }
         }

         refreshScreen();
      }
   }

   /**
    * Builds the title menu rows and the in-game menu actions. With a channel id present, the four
    * listed ids get row 4 and every other id gets row 6, before the final row 7. Without one, the
    * menu has five rows. MathUtil.channelId must parse as a decimal integer, or parseInt throws.
    */
   public static void initSettings()
   {
      if (MathUtil.hasChannel())
      {
         int channel = Integer.parseInt(MathUtil.channelId);

         if (channel == 190 || channel == 130 || channel == 144 || channel == 248)
         {
            menuOrder = new byte[] {0, 1, 2, 3, 4, 7};
         }
         else
         {
            menuOrder = new byte[] {0, 1, 2, 3, 6, 7};
         }
      }
      else
      {
         menuOrder = new byte[] {0, 1, 2, 3, 7};
      }

      menuItemIds = new int[] {0, 1, 2, 8, 3, 5, 6};
   }

   /**
    * Runs the billing flow for itemId through GameCore.billing and applies the purchase only when
    * processItem reports success. The result is returned so callers can react to a refusal.
    */
   public static boolean buyItem(Graphics g, int itemId)
   {
      int flag = 1;
      boolean bought = GameCore.billing.processItem(itemId);

      if (bought)
      {
         GameCore.applyPurchase(itemId);
      }

      return bought;
   }

   /**
    * Runs the title screen until an option ends it. The background and the label strip are loaded
    * once, and menuOrder picks which strip row is shown for the current position. Keys 65 and 20
    * move the selection, wrapping at both ends. Confirm plays a short highlight and runs the
    * option; its result decides whether the loop ends. On exit, the state changes to 0 and the
    * title images are released.
    */
   public static void runTitleMenu(Graphics g)
   {
      MathUtil.playMusic(0, true);
      int frameCount = 1;

      if (frameImages == null)
      {
         frameImages = new Image[frameCount];

         for (int i = 0; i < frameCount; ++i)
         {
            frameImages[i] = GameCore.loadImage("/c_f" + (i + 1) + ".png");
         }

         titleImage = GameCore.loadImage("/c_wenzi.png");
      }

      frameImages[0].getHeight();
      int itemWidth = titleImage.getWidth();
      // The strip is ten rows tall, so each option row is a tenth of its height. The label sits 10
      // pixels above the bottom of the screen.
      int itemHeight = titleImage.getHeight() / 10;
      int itemX = (240 - titleImage.getWidth()) / 2;
      int itemY = 320 - itemHeight - 10;
      int selected = 0;
      int frame = 0;
      boolean done = false;

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isConfirmPressed())
         {
            flashTitleSelection(g, 1, itemWidth, itemHeight, itemX, itemY, selected);
            done = runTitleOption(g, selected);
            // After the option returns, key state is reset and released before the next poll, and
            // continue skips this pass's redraw.
            Screen.resetKeys();
            Screen.releaseKeys();
            continue;
         }

         if (Screen.isKeyPressed(65))
         {
            // Example with five options: moving back from 0 gives 5 - 1 = 4, and moving forward
            // from 4 gives 0.
            selected = (selected > 0 ? selected : menuOrder.length) - 1;
         }
         else if (Screen.isKeyPressed(20))
         {
            selected = selected < menuOrder.length - 1 ? selected + 1 : 0;
         }

         Screen.releaseKeys();
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         drawTitleFrame(g, 1, itemWidth, itemHeight, itemX, itemY, selected, frame);
         refreshScreen();
      }

      GameCore.changeState(0);
      MathUtil.clearImages(frameImages);
      frameImages = null;
      titleImage = null;
      GameCore.freeMemory(2);
   }

   /**
    * Redraws the selection five times with frame values 0, 1, 2, 1, 0, each followed by
    * refreshScreen, so a confirmed option stays on screen for five frames before it runs.
    */
   private static void flashTitleSelection(Graphics g, int mode, int itemWidth, int itemHeight,
         int itemX, int itemY, int selected)
   {
      int[] frames = new int[] {0, 1, 2, 1, 0};

      for (int i = 0; i < frames.length; ++i)
      {
         drawTitleFrame(g, mode, itemWidth, itemHeight, itemX, itemY, selected, frames[i]);
         refreshScreen();
      }
   }

   /**
    * Draws the background centred at (120, 160), then the strip row for menuOrder[selected].
    * Example: if rows are 20 pixels tall and the selected row is 3, the source rectangle starts at
    * y 60.
    */
   private static void drawTitleFrame(Graphics g, int mode, int itemWidth, int itemHeight,
         int itemX, int itemY, int selected, int frame)
   {
      g.drawImage(frameImages[0], 120, 160, Screen.anchorCenter);

      drawFrameOverlay(g, 0);
      screen.drawRegion(titleImage, 0, menuOrder[selected] * itemHeight, itemWidth, itemHeight, 0, itemX, itemY + 5, 0);
   }

   // no overlay is drawn
   private static void drawFrameOverlay(Graphics g, int frame)
   {
   }

   /**
    * Runs the option stored in the selected menu row and returns true when the title screen should
    * close. Row 0 starts a new game, and row 1 closes the menu only if loading succeeds. Rows 2
    * and 3 show text pages. Rows 4 to 6 open a link through MathUtil.openUrl and keep the menu
    * open. Row 7 exits the game.
    */
   private static boolean runTitleOption(Graphics g, int selected)
   {
      boolean done = false;

      switch (menuOrder[selected])
      {
         case 0:
            GameCore.startNewGame();
            done = true;
            break;

         case 1:
            if (GameCore.loadGame())
            {
               done = true;
            }

            break;

         case 2:
            showCreditsPage(g, MathUtil.getText((byte) 0), false);
            break;

         case 3:
            showCreditsPage(g, MathUtil.getText((byte) 1), true);
            break;

         case 4:
            MathUtil.openUrl(MathUtil.getText((byte) 21), true);
            break;

         case 5:
            done = false;
            MathUtil.openUrl(MathUtil.getText((byte) 20), true);

            if (done)
            {
               GameCore.exitGame();
            }

            break;

         case 6:
            MathUtil.openUrl(MathUtil.getText((byte) 21), true);
            break;

         // Row 7 always exits. With a channel id, a yes/no prompt chosen by that id first decides
         // whether the link opens, and exitGame follows either answer.
         case 7:
            if (MathUtil.hasChannel())
            {
               int channel = Integer.parseInt(MathUtil.channelId);

               if (channel == 190)
               {
                  if (showScrollList(g, "是否跳转至UCWEB游戏中心？", false))
                  {
                     MathUtil.openUrl(MathUtil.getText((byte) 21), true);
                  }
               }
               else if (channel != 130 && channel != 144 && channel != 248)
               {
                  if (showScrollList(g, "更多游戏心得，|百万经典大作|尽在studio.example|是否跳转星海工作室官网？", false))
                  {
                     MathUtil.openUrl(MathUtil.getText((byte) 21), true);
                  }
               }
               else if (showScrollList(g, "是否跳转“更多游戏”？", false))
               {
                  MathUtil.openUrl(MathUtil.getText((byte) 21), true);
               }

               done = true;
               GameCore.exitGame();
               break;
            }

            done = true;
            GameCore.exitGame();
            break;

         default:
            break;
      }

      return done;
   }

   /**
    * Loops over the slot picker until it gets a usable slot or a cancel. When loading, an empty
    * slot shows a notice and the picker reopens. When saving, an occupied slot needs a yes to be
    * overwritten, while an empty slot is accepted at once. Returns the slot index, or -1 on back.
    * Drawing goes to the graphics field captured at class initialisation.
    */
   public static int selectSaveSlot(boolean loading, int slot, Image[] icons, boolean[] empty, String[] names, String[] infos)
   {
      int chosen = GameCore.currentSlot;
      boolean running = true;

      while (running)
      {
         chosen = runSlotPicker(loading ? "载入进度" : "存储进度", slot, empty, icons, names, infos);

         if (chosen < 0)
         {
            break;
         }

         if (empty[chosen])
         {
            if (loading)
            {
               showPopup(graphics, "当前记录为空", -1, 0);
               continue;
            }
         }
         else if (!loading && !showScrollList(graphics, "是否覆盖当前记录？", true))
         {
            continue;
         }

         break;
      }

      return chosen;
   }

   /**
    * Moves the cursor with keys 1 and 16, passing the new index and the last valid index to
    * MathUtil.wrapIndex. Returns the slot on confirm or -1 on back. frame grows on every pass and
    * is handed to Ui.drawChoiceTabs.
    */
   public static int runSlotPicker(String title, int slot, boolean[] empty, Image[] icons, String[] names, String[] infos)
   {
      int chosen = -1;
      int frame = 0;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1))
         {
            slot = MathUtil.wrapIndex(slot - 1, empty.length - 1);
         }
         else if (Screen.isKeyPressed(16))
         {
            slot = MathUtil.wrapIndex(slot + 1, empty.length - 1);
         }
         else if (Screen.isConfirmPressed())
         {
            running = false;
            chosen = slot;
         }
         else if (Screen.isBackPressed())
         {
            running = false;
            chosen = -1;
         }

         Screen.releaseKeys();
         ++frame;
         Ui.drawChoiceTabs(graphics, title, slot, empty, icons, names, infos, frame);
         refreshScreen();
      }

      return chosen;
   }

   /**
    * Runs the in-game menu until back is pressed or an action asks to close it. Confirm runs the
    * highlighted id through handleMenuAction, and a true result ends the loop.
    */
   public static void runMenuLoop(Graphics g, Panel panel)
   {
      int selected = 0;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1))
         {
            // Example with seven ids: moving back from 0 gives 6, and moving forward from 6 gives
            // 7 % 7 = 0.
            if (--selected < 0)
            {
               selected = menuItemIds.length - 1;
            }
         }
         else if (Screen.isKeyPressed(16))
         {
            ++selected;
            selected %= menuItemIds.length;
         }
         else if (Screen.isBackPressed())
         {
            running = false;
         }
         else if (Screen.isConfirmPressed())
         {
            running = !handleMenuAction(g, menuItemIds[selected]);
         }

         Screen.releaseKeys();

         if (240 > 176)
         {
            Ui.drawBackground(g);
         }

         Ui.drawDialog(g, (byte) 4, (byte) 0, (byte) 2);
         Ui.drawTabbedMenu(g, menuItemIds, mainMenuLabels, selected);
         refreshScreen();
      }
   }

   /**
    * Performs one in-game menu action and returns true when the menu should close. That happens
    * after a successful load, after a confirmed GameCore.switchScene(0, -1, -1, -1), or when
    * runSettings returns true. Purchases go through buyItem. The multiplier, discount and kite
    * items are refused with a popup when the current state already has them.
    */
   private static boolean handleMenuAction(Graphics g, int action)
   {
      boolean closeMenu = false;

      switch (action)
      {
         case 0:
            GameCore.saveRecord(1);
            break;

         case 1:
            if (GameCore.loadGame())
            {
               GameCore.resumeGame();
               closeMenu = true;
            }

            break;

         case 2:
            // A multiplier above 3 counts as the cap, so the purchase is refused at 4 or more.
            if (GameCore.expMultiplier > 3)
            {
               showPopup(g, "当前经验为4倍|已经达到上限|不能重复购买", -1, 0);
               break;
            }

            buyItem(g, 0);
            break;

         case 3:
            buyItem(g, 1);
            break;

         case 4:
            // A discount above 1 means one is already active. sellOrBuy divides buying prices by
            // this value.
            if (GameCore.discount > 1)
            {
               showPopup(g, "当前折扣5折|不能重复购买", 10, 0);
               break;
            }

            buyItem(g, 9);
            break;

         case 5:
            closeMenu = runSettings(g);
            break;

         case 6:
            if (showScrollList(g, "是否确定退回主菜单?", false))
            {
               GameCore.switchScene(0, -1, -1, -1);
               closeMenu = true;
            }

            break;

         case 7:
            if (GameCore.kiteEnabled)
            {
               showPopup(g, "功能已经开启", 10, 0);
               break;
            }

            buyItem(GameCore.graphics, 7);
            break;

         case 8:
         {
            Hero[] members = GameCore.inventory.getMembers();
            boolean canLevel = false;
            boolean nearCap = false;

            // Example: with levelCap 50, any member at level 47 or higher sets nearCap, because
            // three more levels would reach the cap.
            for (int i = 0; i < members.length; ++i)
            {
               if (members[i].level >= GameCore.levelCap - 3)
               {
                  nearCap = true;
                  break;
               }
            }

            // Near the cap, the player must first agree to and buy the cap raise (item 4). A no or
            // a failed purchase shows a notice and stops before the level-up item is offered.
            if (nearCap)
            {
               if (!showScrollListWithBack(GameCore.graphics, "未获得连升三级功能,连升三级将达到等级上限，是否开启等级上限？", true))
               {
                  showMessage("未开启等级上限将不能获得连升三级功能");
                  break;
               }

               if (!buyItem(GameCore.graphics, 4))
               {
                  showMessage("未开启等级上限将不能获得连升三级功能");
                  break;
               }
            }

            // The level-up item is offered only while some member is below level 99. Otherwise a
            // popup says it is not needed.
            for (int i = 0; i < members.length; ++i)
            {
               if (members[i].level < 99)
               {
                  canLevel = true;
                  break;
               }
            }

            if (canLevel)
            {
               buyItem(GameCore.graphics, 16);
               break;
            }

            showPopup(GameCore.graphics, "角色均升级封顶|不必购买", 15, 0);
            break;
         }

         default:
            break;
      }

      return closeMenu;
   }

   /**
    * Copies the current members into heroes and creates one Sprite per role file, a_role01f to
    * a_role04f, in Ui.sprites. releaseHeroes undoes both, and runEquipMenu reads these sprites.
    */
   public static void initHeroes()
   {
      heroes = new Hero[GameCore.inventory.memberCount];

      for (int i = 0; i < heroes.length; ++i)
      {
         heroes[i] = GameCore.inventory.members[i];
      }

      Ui.sprites = new Sprite[4];

      for (int i = 0; i < Ui.sprites.length; ++i)
      {
         Ui.sprites[i] = new Sprite("a_role0" + (i + 1) + "f", 0, true);
      }
   }

   /**
    * Releases each sprite, drops the hero array, frees memory and resets the screen state. The
    * null check lets it run when no sprites were created.
    */
   public static void releaseHeroes()
   {
      if (Ui.sprites != null)
      {
         for (int i = 0; i < Ui.sprites.length; ++i)
         {
            Ui.sprites[i].release();
         }
      }

      Ui.sprites = null;
      MathUtil.clearHeroes(heroes);
      heroes = null;
      GameCore.freeMemory(2);
      screen.resetState(0);
   }

   /**
    * Shows the five team tabs and opens the hero, equipment, item and two collection screens on
    * confirm. The tabs slide in from 60 pixels right of their place in steps of 15 (offsets 60,
    * 45, 30, 15, 0) with no highlight. When back is pressed, they slide out through offsets 0 to
    * 45. MathUtil.cycle keeps the selection within 0 to 4.
    */
   public static void runTeamMenu()
   {
      initHeroes();
      int selected = 0;
      int slideDistance = 60;
      int slideStep = 15;

      // slide the tabs in from the right
      for (int offset = slideDistance; offset >= 0; offset -= slideStep)
      {
         Ui.drawBackground(graphics);
         Ui.drawSideTabs(graphics, 240 + offset, 320 - 20, -1, 0);
         refreshScreen();
      }

      Ui.drawBackground(graphics);
      Ui.drawSideTabs(graphics, 240, 320 - 20, selected, 0);
      refreshScreen();
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isConfirmPressed())
         {
            // With the overlay setting on, the tab screen is dimmed once before the sub-screen
            // opens.
            if (settingValues[1] == 1)
            {
               Ui.drawDimBox(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
               refreshScreen();
            }

            switch (selected)
            {
               case 0:
                  runHeroMenu();
                  break;

               case 1:
                  runEquipMenu();
                  break;

               case 2:
                  runShopMenu();
                  break;

               case 3:
                  runPartyMenu(true);
                  break;

               case 4:
                  runPartyMenu(false);
                  break;

               default:
                  break;
            }
         }
         else if (Screen.isBackPressed())
         {
            running = false;
         }
         else if (Screen.isKeyPressed(1))
         {
            selected = MathUtil.cycle(selected - 1, 0, 4);
         }
         else if (Screen.isKeyPressed(16))
         {
            selected = MathUtil.cycle(selected + 1, 0, 4);
         }

         Screen.releaseKeys();
         Ui.drawBackground(graphics);
         Ui.drawSideTabs(graphics, 240, 320 - 20, selected, 0);
         refreshScreen();
      }

      for (int offset = 0; offset < slideDistance; offset += slideStep)
      {
         Ui.drawBackground(graphics);
         Ui.drawSideTabs(graphics, 240 + offset, 320 - 20, -1, 0);
         refreshScreen();
      }
   }

   /**
    * Browses party members with keys 64 and 4, without wrapping, and shows either their rest panel
    * or their skill list. Select opens the skill list; there, keys 1 and 16 go to
    * moveSelectionList and back closes the list. Back from the rest panel returns true. Holding
    * key 256 on a member other than the leader (memberId 0) opens the join-or-rest choice.
    */
   private static boolean runHeroMenu()
   {
      int frame = 0;
      int heroIndex = 0;
      Hero hero = heroes[heroIndex];
      Item[] skills = hero.getSkills();
      int[] cursor = {0, 0};
      boolean showSkills = false;
      boolean running = true;

      while (running)
      {
         int previousIndex = heroIndex;
         Screen.pollKeys();

         // While the skill list is open, an up or down press is consumed by moveSelectionList, and
         // the other keys are not checked that frame.
         if (!showSkills || !moveSelectionList(cursor, 4, skills.length))
         {
            if (Screen.isKeyPressed(64))
            {
               if (heroIndex > 0)
               {
                  --heroIndex;
               }
            }
            else if (Screen.isKeyPressed(4))
            {
               if (heroIndex < GameCore.inventory.memberCount - 1)
               {
                  ++heroIndex;
               }
            }
            else if (Screen.isSelectPressed())
            {
               if (!showSkills)
               {
                  showSkills = !showSkills;
                  cursor[1] = 0;
                  cursor[0] = 0;
               }
            }
            else if (Screen.isKeyHeld(256))
            {
               if (!showSkills && heroes[heroIndex].memberId != 0)
               {
                  toggleHeroParty(graphics, heroes[heroIndex]);
               }
            }
            else if (Screen.isBackPressed())
            {
               if (showSkills)
               {
                  showSkills = !showSkills;
                  Screen.releaseKeys();
                  continue;
               }

               return true;
            }
         }

         Screen.releaseKeys();

         // Changing member resets the skill cursor and reloads the skill list, so the cursor
         // cannot point past the new member's skills.
         if (heroIndex != previousIndex)
         {
            hero = heroes[heroIndex];
            cursor[1] = 0;
            cursor[0] = 0;
            skills = hero.getSkills();
         }

         ++frame;
         Ui.drawDialog(graphics, (byte) 0, (byte) 5, (byte) 2);
         Ui.drawUnitPanel(graphics, heroes, heroIndex);

         if (showSkills)
         {
            Ui.drawSkillMenu(graphics, hero, skills, cursor[0], cursor[1], frame);
         }
         else
         {
            Ui.drawRestPanel(graphics, heroes, heroIndex);

            if (!showSkills && heroes[heroIndex].memberId != 0)
            {
               // Icon 14 is shown for a member in battle and 13 for one resting.
               byte icon = heroes[heroIndex].inBattle ? (byte) 14 : (byte) 13;
               Ui.drawOptionButton(graphics, icon, 240 / 2, 264, 1 | 0x20);
            }
         }

         refreshScreen();
      }

      return false;
   }

   /**
    * Applies the join-or-rest choice for hero. Joining is refused with a popup when
    * getParty(false) already holds three members. The name is wrapped in '#1' and '#0' markup, so
    * showPopup draws it in text colour 1 and the rest in colour 0.
    */
   private static void toggleHeroParty(Graphics g, Hero hero)
   {
      // Option 0 joins battle and option 1 rests. The cursor starts on the option that changes
      // the hero's current state. -1 or an unchanged choice does nothing.
      int choice = chooseOption(hero.inBattle ? 1 : 0, null, "出阵|休息", true, null);

      if (choice == -1)
      {
         return;
      }

      boolean wasInBattle = hero.inBattle;
      boolean joinBattle = choice == 0;

      if (wasInBattle == joinBattle)
      {
         return;
      }

      if (!joinBattle)
      {
         hero.inBattle = false;
         showPopup(g, "#1" + hero.name + "#0休息去了", 10, -1);
      }
      else if (GameCore.inventory.getParty(false).length < 3)
      {
         hero.inBattle = true;
         showPopup(g, "#1" + hero.name + "#0加入战斗", 10, -1);
      }
      else
      {
         showPopup(g, "已经有3个队友参加战斗", 10, -1);
      }
   }

   /**
    * Moves a list cursor in which cursor[0] is the first visible row and cursor[1] is the selected
    * index, scrolling so the selection stays in view. Returns true for key 1 or 16 even when the
    * cursor is already at an end, so callers treat the press as handled. Example: with visibleRows
    * 4, count 10 and cursor {0, 3}, down makes the selection 4, and 0 + 4 <= 4 scrolls the top to
    * 1.
    */
   public static boolean moveSelectionList(int[] cursor, int visibleRows, int count)
   {
      if (Screen.isKeyPressed(1))
      {
         if (cursor[1] > 0)
         {
            --cursor[1];

            if (cursor[0] > cursor[1])
            {
               --cursor[0];
            }
         }
      }
      else
      {
         if (!Screen.isKeyPressed(16))
         {
            return false;
         }

         if (cursor[1] < count - 1)
         {
            ++cursor[1];

            if (cursor[0] + visibleRows <= cursor[1])
            {
               ++cursor[0];
            }
         }
      }

      return true;
   }

   /**
    * Shows collection entries of type 6 when treasures is set and type 5 otherwise. Both counts
    * are taken before sorting, and sortItems puts known entries first. Confirm opens the detail
    * view only for an entry that is discovered or collected, and back returns false. The list
    * drawer gets the collected count for treasures and the larger of the two counts otherwise.
    */
   private static boolean runPartyMenu(boolean treasures)
   {
      int frame = 0;
      Item[] entries = getCollectionEntries(treasures ? 6 : 5);
      int[] cursor = {0, 0};
      int collectedCount = countCollected(entries);
      int discoveredCount = countDiscovered(entries);
      sortItems(entries, discoveredCount);
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (!moveSelectionList(cursor, 5, entries.length))
         {
            if (Screen.isConfirmPressed())
            {
               if (GameCore.itemDiscovered[entries[cursor[1]].id] || GameCore.itemCollected[entries[cursor[1]].id])
               {
                  showItemDetail(entries[cursor[1]]);
                  Screen.releaseKeys();
                  continue;
               }
            }
            else if (Screen.isBackPressed())
            {
               return false;
            }
         }

         Screen.releaseKeys();
         ++frame;
         Ui.drawDialog(graphics, treasures ? (byte) 3 : (byte) 6, (byte) 8, (byte) 2);

         if (treasures)
         {
            Ui.drawRewardList(graphics, collectedCount, entries, cursor[0], cursor[1], frame);
         }
         else
         {
            Ui.drawRewardList(graphics, discoveredCount > collectedCount ? discoveredCount : collectedCount, entries, cursor[0], cursor[1], frame);
         }

         refreshScreen();
      }

      return false;
   }

   /**
    * Shows the item's description wrapped at 142 pixels, 123 / Screen.lineHeight rows at a time,
    * scrolled with keys 1 and 16 until back. When the text does not fit, the indent shrinks from 5
    * to 2 and a scroll bar is drawn at the right of the 162-pixel panel.
    */
   private static void showItemDetail(Item item)
   {
      int left = centerOffsetX + 6;
      int width = 162;
      int padding = 5;
      int visibleRows = 123 / Screen.lineHeight;
      String[] lines = MathUtil.wrapText(item.description, '|', 142);
      int textColor = 5444361;
      int firstRow = 0;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1) && firstRow > 0)
         {
            --firstRow;
         }

         if (Screen.isKeyPressed(16) && firstRow + visibleRows < lines.length)
         {
            ++firstRow;
         }

         if (Screen.isBackPressed())
         {
            running = false;
         }

         Screen.releaseKeys();
         Ui.drawDialog(graphics, (byte) 3, (byte) -1, (byte) 2);
         Ui.drawItemDetailSmall(graphics, item);
         graphics.setColor(textColor);

         for (int i = 0; i < visibleRows && firstRow + i < lines.length; ++i)
         {
            int indent = lines.length <= visibleRows ? 5 : 2;
            screen.drawString(graphics, lines[firstRow + i], left + padding + indent, 114 + i * Screen.lineHeight, 0);
         }

         if (lines.length > visibleRows)
         {
            // The bar gets one position per possible firstRow: 10 lines with 6 visible give 10 - 6
            // + 1 = 5 positions, for firstRow 0 to 4.
            Ui.drawScrollBar(graphics, firstRow, lines.length - visibleRows + 1, left + width - 14, 112, visibleRows * Screen.lineHeight);
         }

         refreshScreen();
      }
   }

   // moves known entries to the front, then collected ones ahead of merely discovered ones
   private static void sortItems(Item[] items, int discoveredCount)
   {
      // First bubble sort: a swap happens only when an unknown entry sits directly before a known
      // one, so entries keep their relative order within each group.
      for (int pass = 0; pass < items.length; ++pass)
      {
         for (int i = 0; i < items.length - pass - 1; ++i)
         {
            if (!GameCore.itemDiscovered[items[i].id] && !GameCore.itemCollected[items[i].id]
                  && (GameCore.itemDiscovered[items[i + 1].id] || GameCore.itemCollected[items[i + 1].id]))
            {
               Item swap = items[i + 1];
               items[i + 1] = items[i];
               items[i] = swap;
            }
         }
      }

      // The second bubble sort covers only the first discoveredCount entries and moves collected
      // entries ahead of those that are only discovered. Example: [D, C, D, U] with
      // discoveredCount 2 becomes [C, D, D, U].
      for (int pass = 0; pass < discoveredCount; ++pass)
      {
         for (int i = 0; i < discoveredCount - pass - 1; ++i)
         {
            if (!GameCore.itemCollected[items[i].id] && GameCore.itemCollected[items[i + 1].id])
            {
               Item swap = items[i + 1];
               items[i + 1] = items[i];
               items[i] = swap;
            }
         }
      }
   }

   /**
    * An entry that is both collected and discovered counts here and in countDiscovered.
    */
   public static int countCollected(Item[] items)
   {
      int count = 0;

      for (int i = 0; i < items.length; ++i)
      {
         if (GameCore.itemCollected[items[i].id])
         {
            ++count;
         }
      }

      return count;
   }

   private static int countDiscovered(Item[] items)
   {
      int count = 0;

      for (int i = 0; i < items.length; ++i)
      {
         if (GameCore.itemDiscovered[items[i].id])
         {
            ++count;
         }
      }

      return count;
   }

   /**
    * Edits one member's equipment at a time, in two modes. In slot mode the cursor moves over six
    * slots in two columns: 0 and 1, 2 and 3, then 4 and 5. Moving left from the left column or
    * right from the right column changes member; slot 4 moves right to slot 5 when 5 holds an
    * item. Slots 4 and 5 can be entered only when something is equipped there. Confirm on slots 0
    * to 3 opens a grid of items the member can put in that slot. Back in slot mode returns true.
    */
   private static boolean runEquipMenu()
   {
      int frame = 0;
      int heroIndex = 0;
      int slot = 0;
      Hero hero = heroes[heroIndex];
      int gridRows = 2;
      int gridColumns = 8;
      boolean choosing = false;
      int[] cursor = {0, 0};
      Item[] equipment = hero.getEquipment();
      Item[] candidates = null;

      // Every sprite is set to its last animation frame at a fixed spot beside the panel before
      // drawing starts.
      for (int i = 0; i < Ui.sprites.length; ++i)
      {
         Ui.sprites[i].configure(Ui.sprites[i].animation.frames.length - 1, false, false, true, false, Ui.panelX + 43, 166);
      }

      Item emptyItem = new Item();
      Item equipped = null;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (choosing)
         {
            if (!moveSelectionGrid(cursor, gridRows, gridColumns, candidates.length))
            {
               if (Screen.isConfirmPressed())
               {
                  Item chosen = getItemAt(candidates, cursor);
                  int choice;

                  // The option menus are normalised so that 0 means equip or replace, 1 means
                  // unequip and 2 means cancel. The two-option menus add 1 where their index would
                  // otherwise be misread.
                  if (chosen != null && equipment[slot] != null)
                  {
                     choice = chooseText(null, "替换|卸下|取消");
                  }
                  else if (chosen == null && equipment[slot] != null)
                  {
                     choice = chooseText(null, "卸下|取消");

                     if (choice >= 0)
                     {
                        ++choice;
                     }
                  }
                  else
                  {
                     // Picking an empty grid cell for an empty slot has nothing to do, so the
                     // press is dropped.
                     if (chosen == null || equipment[slot] != null)
                     {
                        Screen.releaseKeys();
                        continue;
                     }

                     choice = chooseText(null, "装备|取消");

                     if (choice == 1)
                     {
                        ++choice;
                     }
                  }

                  // 0 equips the chosen item, 1 unequips the slot
                  if (choice == 0 || choice == 1)
                  {
                     if (choice == 1)
                     {
                        chosen = null;
                     }

                     // Unequipping skips this check. An item the member cannot wear shows
                     // hero.errorMessage and stays in grid mode.
                     if (chosen != null && !hero.canEquip(Item.EQUIPMENT, chosen))
                     {
                        showPopup(graphics, hero.errorMessage, -1, 0);
                        Screen.releaseKeys();
                        continue;
                     }

                     // After the change, the slot array and the candidate list are rebuilt from
                     // the hero so the grid shows the swap, and the screen returns to slot mode.
                     hero.equip(slot, chosen);
                     equipment[slot] = chosen;
                     equipment = hero.getEquipment();
                     GameCore.inventory.listItems(new int[] {slot});
                     candidates = hero.getEquipable(slot);
                     choosing = !choosing;
                  }

                  Screen.releaseKeys();
                  continue;
               }

               if (Screen.isBackPressed())
               {
                  choosing = false;
                  equipped = null;
               }
            }
         }
         else
         {
            if (Screen.isBackPressed())
            {
               return true;
            }

            if (Screen.isConfirmPressed() && slot < 4)
            {
               choosing = !choosing;

               if (choosing)
               {
                  cursor[1] = 0;
                  cursor[0] = 0;
                  candidates = hero.getEquipable(slot);
               }

               equipped = hero.getEquipped(slot);
            }

            if (slot == 0)
            {
               // In slot 0, key 1 does nothing. Key 16 goes to slot 2, key 4 to slot 1, and key 64
               // to the previous member, stopping at the first.
               if (!Screen.isKeyHeld(1))
               {
                  if (Screen.isKeyHeld(16))
                  {
                     slot = 2;
                  }
                  else if (Screen.isKeyHeld(64))
                  {
                     heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                     hero = heroes[heroIndex];
                     equipment = hero.getEquipment();
                  }
                  else if (Screen.isKeyHeld(4))
                  {
                     slot = 1;
                  }
               }
            }
            else if (slot == 1)
            {
               if (!Screen.isKeyHeld(1))
               {
                  if (Screen.isKeyHeld(16))
                  {
                     slot = 3;
                  }
                  else if (Screen.isKeyHeld(64))
                  {
                     slot = 0;
                  }
                  else if (Screen.isKeyHeld(4))
                  {
                     heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                     hero = heroes[heroIndex];
                     equipment = hero.getEquipment();
                  }
               }
            }
            else if (slot == 2)
            {
               if (Screen.isKeyHeld(1))
               {
                  slot = 0;
               }
               else if (Screen.isKeyHeld(16))
               {
                  // Slot 4 can be entered only when it holds an item; slot 5 below slot 3 works
                  // the same way.
                  if (equipment[4] != null)
                  {
                     slot = 4;
                  }
               }
               else if (Screen.isKeyHeld(64))
               {
                  heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                  hero = heroes[heroIndex];
                  equipment = hero.getEquipment();
               }
               else if (Screen.isKeyHeld(4))
               {
                  slot = 3;
               }
            }
            else if (slot == 3)
            {
               if (Screen.isKeyHeld(1))
               {
                  slot = 1;
               }
               else if (Screen.isKeyHeld(16))
               {
                  if (equipment[5] != null)
                  {
                     slot = 5;
                  }
               }
               else if (Screen.isKeyHeld(64))
               {
                  slot = 2;
               }
               else if (Screen.isKeyHeld(4))
               {
                  heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                  hero = heroes[heroIndex];
                  equipment = hero.getEquipment();
               }
            }
            else if (slot == 4)
            {
               if (Screen.isKeyHeld(1))
               {
                  slot = 2;
               }
               else if (!Screen.isKeyHeld(16))
               {
                  if (Screen.isKeyHeld(64))
                  {
                     heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                     hero = heroes[heroIndex];
                     equipment = hero.getEquipment();

                     // If the new member has nothing in this slot, the cursor falls back to slot
                     // 0, so it never rests on an empty extra slot.
                     if (equipment[4] == null)
                     {
                        slot = 0;
                     }
                  }
                  else if (Screen.isKeyHeld(4))
                  {
                     if (equipment[5] != null)
                     {
                        slot = 5;
                     }
                     else
                     {
                        heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                        hero = heroes[heroIndex];
                        equipment = hero.getEquipment();

                        if (equipment[4] == null)
                        {
                           slot = 0;
                        }
                     }
                  }
               }
            }
            else if (slot == 5)
            {
               if (Screen.isKeyHeld(1))
               {
                  slot = 3;
               }
               else if (!Screen.isKeyHeld(16))
               {
                  if (Screen.isKeyHeld(64))
                  {
                     slot = 4;
                  }
                  else if (Screen.isKeyHeld(4))
                  {
                     heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                     hero = heroes[heroIndex];
                     equipment = hero.getEquipment();

                     if (equipment[5] == null)
                     {
                        slot = 0;
                     }
                  }
               }
            }
         }

         Screen.releaseKeys();
         ++frame;
         Ui.drawDialog(graphics, (byte) 1, (byte) -1, (byte) 2);
         // The equip screen gets 0 instead of the frame counter while the grid is open; the grid's
         // own drawing still gets frame.
         Ui.drawEquipScreen(graphics, heroes, heroIndex, 3, 2, equipment, slot, choosing ? 0 : frame);

         if (choosing)
         {
            // When the grid cursor is on a padding cell, the comparison uses an empty Item and a
            // different button pair is shown.
            if (cursor[1] < candidates.length && slot < 4)
            {
               Ui.drawCompareStats(graphics, hero, equipped, candidates[cursor[1]]);
               Ui.drawItemDetail(graphics, gridRows, gridColumns, cursor[0], cursor[1], slot, candidates, frame, candidates[cursor[1]]);
               Ui.drawButtonPair(graphics, (byte) 6, (byte) 2);
            }
            else
            {
               Ui.drawCompareStats(graphics, hero, equipped, emptyItem);
               Ui.drawItemDetail(graphics, gridRows, gridColumns, cursor[0], cursor[1], slot, candidates, frame, null);
               Ui.drawButtonPair(graphics, (byte) 7, (byte) 2);
            }
         }
         else
         {
            Ui.drawCompareStats(graphics, hero, null, equipment[slot]);
            Ui.drawEquipSummary(graphics, hero, equipment[slot]);
            Ui.drawButtonPair(graphics, (byte) 12, (byte) 2);
         }

         refreshScreen();
      }

      return false;
   }

   /**
    * Asks a cancellable question starting on the first option, with options separated by '|'.
    */
   public static int chooseText(String title, String options)
   {
      return chooseOption(0, title, options, true, null);
   }

   /**
    * Splits options on '|' through MathUtil.wrapText with the full screen width, then runs the
    * list.
    */
   public static int chooseOption(int selected, String title, String options, boolean cancelable, Panel panel)
   {
      return chooseFromList(selected, title, MathUtil.wrapText(options, '|', 240), cancelable, panel);
   }

   /**
    * Returns the confirmed index, or -1 when cancelable and back is pressed. Keys 1 and 16 move
    * the cursor, and MathUtil.clamp keeps it between 0 and the last option, so it does not wrap.
    * The menu is drawn on GameCore.graphics, with panel passed to Ui.drawChoiceMenu.
    */
   public static int chooseFromList(int selected, String title, String[] options, boolean cancelable, Panel panel)
   {
      Screen.resetKeys();
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyHeld(1))
         {
            selected = MathUtil.clamp(selected - 1, 0, options.length - 1);
         }
         else if (Screen.isKeyHeld(16))
         {
            selected = MathUtil.clamp(selected + 1, 0, options.length - 1);
         }
         else if (Screen.isConfirmPressed())
         {
            running = false;
         }
         else if (cancelable)
         {
            if (Screen.isBackPressed())
            {
               selected = -1;
               running = false;
            }
         }

         Screen.releaseKeys();
         Ui.drawChoiceMenu(GameCore.graphics, selected, title, options, panel);
         refreshScreen();
      }

      return selected;
   }

   /**
    * Item screen with three tabs and a 6-by-5 grid. In tab mode, keys 1 and 16 cycle the tab and
    * reload its items; confirm or key 4 enters the grid at the first cell; back returns true. In
    * grid mode, back, or key 64 on the first cell, returns to the tabs with cursor[1] set to -1 so
    * nothing is highlighted. Confirm opens handleItemAction for the highlighted item.
    */
   private static boolean runShopMenu()
   {
      int frame = 0;
      int tab = 0;
      int gridRows = 6;
      int gridColumns = 5;
      Item[] items = getShopItemsByTab(tab);
      Item selectedItem = null;
      int[] cursor = {0, -1};
      boolean browsing = false;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         // The labelled block lets a handled key jump straight to the redraw without testing the
         // remaining keys.
         handleInput:
         {
            if (browsing)
            {
               if (cursor[0] == 0 && cursor[1] == 0)
               {
                  if (Screen.isKeyHeld(64))
                  {
                     browsing = !browsing;
                     cursor[1] = -1;
                     selectedItem = null;
                     break handleInput;
                  }
               }

               if (items != null && moveSelectionGrid(cursor, gridRows, gridColumns, items.length - 1))
               {
                  selectedItem = getItemAt(items, cursor);
               }
               else if (Screen.isConfirmPressed())
               {
                  // A true result means the inventory may have changed. The tab is reloaded, and a
                  // cursor now past the end goes back to the first cell.
                  if (handleItemAction(tab, selectedItem))
                  {
                     items = getShopItemsByTab(tab);

                     if (cursor[1] >= items.length)
                     {
                        cursor[0] = 0;
                        cursor[1] = 0;
                     }

                     selectedItem = getItemAt(items, cursor);
                  }
               }
               else if (Screen.isBackPressed())
               {
                  browsing = !browsing;
                  cursor[1] = -1;
                  selectedItem = null;
               }
            }
            else
            {
               if (Screen.isKeyHeld(1))
               {
                  tab = MathUtil.cycle(tab - 1, 0, 2);
                  items = getShopItemsByTab(tab);
               }
               else if (Screen.isKeyHeld(16))
               {
                  tab = MathUtil.cycle(tab + 1, 0, 2);
                  items = getShopItemsByTab(tab);
               }
               else
               {
                  if (!Screen.isConfirmPressed())
                  {
                     if (!Screen.isKeyHeld(4))
                     {
                        if (Screen.isBackPressed())
                        {
                           return true;
                        }

                        break handleInput;
                     }
                  }

                  cursor[0] = 0;
                  cursor[1] = 0;
                  selectedItem = getItemAt(items, cursor);
                  browsing = !browsing;
               }
            }
         }

         Screen.releaseKeys();
         ++frame;
         Ui.drawDialog(graphics, (byte) 5, (byte) 8, (byte) 2);
         Ui.drawEquipPanel(graphics, gridRows, gridColumns, tab, cursor[0], cursor[1], items, frame, selectedItem);
         refreshScreen();
      }

      return false;
   }

   /**
    * Offers an action menu for an item in tab 0 or 1 and returns true when an action was carried
    * out. Tab 0 offers equip, sell and back. Tab 1 offers use, sell and back, except for items of
    * kind 2, which get only sell and back. Tab 2 and a null item return false at once.
    */
   private static boolean handleItemAction(int tab, Item item)
   {
      if (item != null && tab != 2)
      {
         String firstOption = "";

         if (tab == 0)
         {
            firstOption = "装备|";
         }
         else if (item.kind != 2)
         {
            firstOption = "使用|";
         }

         int choice = chooseText(null, new StringBuffer().append(firstOption).append("出售|返回").toString());

         // Back is index 2 in the three-option menus and index 1 in the two-option menu, and these
         // two tests exclude both. The inner test then sends index 1 of the long menus and index 0
         // of the short one to selling.
         if (choice >= 0 && choice != 2 && (tab != 1 || item.kind != 2 || choice != 1))
         {
            if (choice != 1 && (tab != 1 || item.kind != 2 || choice != 0))
            {
               switch (tab)
               {
                  case 0:
                  {
                     // Equipping first asks which member to dress, and cancelling that choice
                     // returns false. A member without valid stat changes shows its error message.
                     // Otherwise the item is equipped only after the player confirms the stats
                     // panel.
                     Hero hero = selectHero();

                     if (hero == null)
                     {
                        return false;
                     }

                     String[] changes = hero.getStatChanges(item);

                     if (null == changes)
                     {
                        showPopup(GameCore.graphics, hero.errorMessage, -1, 0);
                        break;
                     }

                     if (confirmStatChange(graphics, hero, changes, true, true))
                     {
                        hero.equip(item.kind, item);
                     }

                     break;
                  }

                  case 1:
                     GameCore.inventory.useItem(item);
                     break;

                  default:
                     break;
               }
            }
            else
            {
               sellOrBuy(item, true);
            }

            // True is returned even when equipping was declined, so the caller reloads the list
            // either way.
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Skips the panel and returns true when every entry of changes is the string 0. Otherwise it
    * draws the stats panel and waits for confirm (true) or back (false).
    */
   public static boolean confirmStatChange(Graphics g, Hero hero, String[] changes, boolean showBefore, boolean showAfter)
   {
      int changed = 0;

      for (int i = 0; i < changes.length; ++i)
      {
         if (!changes[i].equals("0"))
         {
            ++changed;
         }
      }

      if (changed == 0)
      {
         return true;
      }

      Ui.drawStatsPanel(g, hero, changes, showBefore, showAfter);
      screen.flushGraphics();
      return runMainLoop();
   }

   /**
    * Lets the player pick a member by name from heroes; back returns null.
    */
   public static Hero selectHero()
   {
      String[] names = new String[heroes.length];

      for (int i = 0; i < heroes.length; ++i)
      {
         names[i] = heroes[i].name;
      }

      Hero hero = null;
      int choice = chooseFromList(0, null, names, true, null);

      if (choice >= 0)
      {
         hero = heroes[choice];
      }

      return hero;
   }

   /**
    * Lets the player choose a quantity from 1 to the store's limit with keys 64 and 4. Confirm
    * trades and returns true; back returns false. Buying divides the list price by
    * GameCore.discount with integer division, for example 150 / 2 = 75 each; selling uses
    * sellPrice. A limit of 0 or below shows a popup and trades nothing.
    */
   public static boolean sellOrBuy(Item item, boolean selling)
   {
      ItemStore store = GameCore.inventory;
      byte category = item.category;
      int unitPrice = selling ? item.sellPrice : item.price / GameCore.discount;
      int limit = store.getTradeLimit(item.id, category, selling);

      if (limit <= 0)
      {
         showPopup(GameCore.graphics, "已经达到最大数量", 10, 0);
         return false;
      }

      String title = new StringBuffer().append(selling ? "出售" : "购买").append(item.name).toString();
      int amount = 1;
      boolean traded = false;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(64))
         {
            if (amount > 1)
            {
               --amount;
            }
         }
         else if (Screen.isKeyPressed(4))
         {
            if (amount < limit)
            {
               ++amount;
            }
         }
         else if (Screen.isConfirmPressed())
         {
            store.trade(item, selling, amount);
            traded = true;
            running = false;
         }
         else if (Screen.isBackPressed())
         {
            traded = false;
            running = false;
         }

         Screen.releaseKeys();

         // Drawing is skipped on the pass that ends the loop, so no frame is flushed after the
         // choice.
         if (running)
         {
            Ui.drawTradeCount(graphics, title, amount, limit, unitPrice * amount, selling);
            refreshScreen();
         }
      }

      return traded;
   }

   /**
    * Returns the item list for a tab. Tab 0 lists categories 0 to 3 through listItems; tab 1
    * filters categories 0 and 2, and tab 2 filters category 3. Any other tab gives null.
    */
   private static Item[] getShopItemsByTab(int tab)
   {
      Item[] items = null;

      switch (tab)
      {
         case 0:
            items = GameCore.inventory.listItems(new int[] {0, 1, 2, 3});
            break;

         case 1:
            items = GameCore.inventory.filterItems(new int[] {0, 2}, true, true);
            break;

         case 2:
            items = GameCore.inventory.filterItems(new int[] {3}, true, true);
            break;

         default:
            break;
      }

      return items;
   }

   /**
    * Returns null when the cursor is outside the array. That covers the -1 used when no cell is
    * selected and the padding cells after the last item.
    */
   private static Item getItemAt(Item[] items, int[] cursor)
   {
      Item item = null;

      if (cursor[1] >= 0 && cursor[1] < items.length)
      {
         item = items[cursor[1]];
      }

      return item;
   }

   /**
    * Moves a grid cursor in which cursor[1] is the flat cell index and cursor[0] is the first
    * visible row. The grid always has at least visibleRows full rows, so the cursor can rest on
    * empty padding cells. Left and right step through the flat index across rows; up and down move
    * a whole row. Returns true whenever key 1, 16, 64 or 4 was pressed, even if nothing moved.
    */
   public static boolean moveSelectionGrid(int[] cursor, int visibleRows, int columns, int count)
   {
      // Example: columns 5, visibleRows 3 and count 22 give 22 cells and 4 + 1 = 5 rows. Down from
      // index 12 (row 2) goes to 17 (row 3). Row 3 is past 0 + 3 - 1 while 0 + 3 < 5, so the top
      // row becomes 1.
      int cells = Math.max(count, visibleRows * columns);
      int rows = cells / columns + (cells % columns == 0 ? 0 : 1);

      if (Screen.isKeyPressed(1))
      {
         if (cursor[1] / columns > 0)
         {
            cursor[1] -= columns;

            if (cursor[0] > cursor[1] / columns)
            {
               --cursor[0];
            }
         }
      }
      else if (Screen.isKeyPressed(16))
      {
         if (cursor[1] / columns + 1 < rows)
         {
            cursor[1] += columns;

            if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows)
            {
               ++cursor[0];
            }
         }
      }
      else if (Screen.isKeyPressed(64))
      {
         if (cursor[1] > 0)
         {
            --cursor[1];

            if (cursor[0] > cursor[1] / columns)
            {
               --cursor[0];
            }
         }
      }
      else
      {
         if (!Screen.isKeyPressed(4))
         {
            return false;
         }

         if (cursor[1] + 1 < rows * columns)
         {
            ++cursor[1];

            if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows)
            {
               ++cursor[0];
            }
         }
      }

      return true;
   }

   public static Item[] getCollectionEntries(int type)
   {
      return ItemTable.getCollection(type);
   }

   /**
    * Runs a shop built from the table at GameCore.shopTables[shopId] on a 6-by-5 grid. Confirm
    * buys the highlighted item when it is for sale. The table must give at least one item, because
    * the first one becomes the initial selection. initHeroes runs first, and releaseHeroes runs
    * after back.
    */
   public static void runShop(Graphics g, int shopId, Panel panel)
   {
      initHeroes();
      Item[] items = ItemTable.createShop(GameCore.shopTables[shopId][0][0], GameCore.shopTables[shopId][1]);
      int gridRows = 6;
      int gridColumns = 5;
      Item selectedItem = items[0];
      int[] cursor = {0, 0};
      int frame = 0;
      boolean running = true;

      while (running)
      {
         Screen.pollKeys();

         if (moveSelectionGrid(cursor, gridRows, gridColumns, items.length))
         {
            selectedItem = getItemAt(items, cursor);
         }
         else if (Screen.isConfirmPressed() && selectedItem != null && selectedItem.forSale)
         {
            sellOrBuy(selectedItem, false);
         }
         else if (Screen.isBackPressed())
         {
            running = false;
         }

         Screen.releaseKeys();
         ++frame;
         Ui.drawPanelAnimated(g, panel, false);
         Ui.drawDialog(g, (byte) 2, (byte) 9, (byte) 2);
         Ui.drawEquipGrid(g, cursor[0], cursor[1], items, gridRows, gridColumns, frame, selectedItem);
         refreshScreen();
      }

      releaseHeroes();
   }

   /**
    * Chooses the battle backdrop level from an image path prefix. /b_4, /b_3 and /b_2 give 4, 3
    * and 2, and any other path gives 1. A path starting with /000 leaves both fields unchanged.
    * Example: /b_3x.png sets batLevel and batTarget to 3.
    */
   public static void setBatLevel(String path)
   {
      if (path.startsWith("/000"))
      {
         return;
      }

      if (path.startsWith("/b_4"))
      {
         batLevel = 4;
      }
      else if (path.startsWith("/b_3"))
      {
         batLevel = 3;
      }
      else if (path.startsWith("/b_2"))
      {
         batLevel = 2;
      }
      else
      {
         batLevel = 1;
      }

      batTarget = batLevel;
   }

   /**
    * Collects in-battle members into batBars in member order, loads the backdrop tile for the
    * current level and picks the background colour. The count test runs before the increment, so
    * up to four members can be collected. A level outside 1 to 4 falls back to 1 for both the
    * image and the colour.
    */
   public static void loadBattleAssets()
   {
      ItemStore store = GameCore.inventory;
      int count = 0;

      for (int i = 0; i < store.memberCount; ++i)
      {
         if (GameCore.inventory.members[i].inBattle && count <= 3)
         {
            ++count;
         }
      }

      batBars = new Hero[count];
      int next = 0;

      for (int i = 0; i < store.memberCount; ++i)
      {
         if (GameCore.inventory.members[i].inBattle && next < count)
         {
            batBars[next++] = GameCore.inventory.members[i];
         }
      }

      int level = batLevel;

      if (level < 1 || level > 4)
      {
         level = 1;
      }

      batBarImage = GameCore.loadImage("/b_bat" + level + ".png");

      // Since 240 <= 240 always holds, any batTarget other than 1 returns here. Only level 1 loads
      // the bottom strip that renderFrame tiles along the bottom edge.
      if (batTarget != 1)
      {
         if (240 <= 240 || batTarget != 4)
         {
            batBgColor = (new int[] {0, 5777943, 5600906, 14734686, 14734686})[level];
            return;
         }
      }

      batBottomImage = GameCore.loadImage("/b_b_" + batTarget + ".png");
      batBgColor = (new int[] {0, 5777943, 5600906, 14734686, 14734686})[level];
   }

   /**
    * Drops every battle image and the member list, then asks GameCore to free memory. renderFrame
    * reads batBarImage, so it must not run again until loadBattleAssets has.
    */
   public static void releaseBattleAssets()
   {
      batExtraImage = null;
      batBarImage = null;
      batBottomImage = null;
      batTopImage = null;
      batBars = null;
      GameCore.freeMemory(2);
   }

   public static void setTitleText(String text)
   {
      titleText = text;
   }

   /**
    * Tiles the bar image across the top from x 0 until the 240-pixel width is covered; a 16-pixel
    * tile, for example, is drawn 15 times. Next come two lines through Ui.drawVLine and a corner
    * piece at the right. The title follows when showTitle is set and titleText is not empty. Fonts
    * below 19 pixels get a plain string, and larger ones get Screen.drawColoredString with two
    * colours.
    */
   public static void drawBattleTitleBar(Graphics g)
   {
      int barHeight = 24;
      Image tile = GameCore.loadImage("/ui_46.png");
      int column = 0;

      while (column * tile.getWidth() < 240)
      {
         screen.drawImage(tile, 0, column * tile.getWidth(), 0, 0);
         ++column;
      }

      Ui.drawVLine(g, 0, 0, barHeight, 5313287);
      Ui.drawVLine(g, 1, 1, 22, 16709741);
      Image corner = GameCore.loadImage("/ui_47.png");
      screen.drawImage(corner, 0, 240, 0, Graphics.RIGHT | Graphics.TOP);

      if (showTitle && titleText != null && titleText.length() > 0)
      {
         g.setColor(3344387);

         if (Screen.lineHeight < 19)
         {
            g.setColor(3344387);
            screen.drawString(g, titleText, 240 / 2, 12, Screen.anchorCenter);
         }
         else
         {
            screen.drawColoredString(g, titleText, 240 / 2, 12, Screen.anchorCenter, new int[] {16777215, 3344387});
         }
      }
   }

   /**
    * Lets the player aim at a run of up to maxCount neighbouring units. The cursor wraps through
    * units, and the name of the unit under it becomes the title. Confirm returns the marked units
    * in array order. Back, when cancelable, clears the marks and returns null. An empty input or a
    * maxCount of 0 returns an empty array without showing anything. Key 128 prints the cursor
    * unit's stats to the console.
    */
   public static Hero2[] selectUnits(Hero2[] units, int maxCount, boolean cancelable)
   {
      if (units.length == 0 || maxCount == 0)
      {
         return new Hero2[0];
      }

      Screen.resetKeys();
      int count = Math.min(maxCount, units.length);
      Vector chosen = new Vector();
      int index = 0;

      // When the first unit is the party leader (a Hero with memberId 0) and there are others, the
      // cursor starts on the second unit.
      if (units[index] instanceof Hero && units[index].memberId == 0 && units.length > 1)
      {
         index = 1;
      }

      setTitleText(units[index].name);
      boolean done = false;

      while (!done)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(128))
         {
            printUnitStats(units[index]);
         }

         if (Screen.isKeyPressed(1))
         {
            if (--index < 0)
            {
               index += units.length;
            }

            setTitleText(units[index].name);
         }
         else if (Screen.isKeyPressed(16))
         {
            ++index;
            index %= units.length;
            setTitleText(units[index].name);
         }
         else if (Screen.isConfirmPressed())
         {
            // Marking happens after the key tests, so a confirm collects the marks that were drawn
            // on the previous pass.
            for (int i = 0; i < units.length; ++i)
            {
               if (units[i].selected)
               {
                  chosen.addElement(units[i]);
               }
            }

            done = true;
         }
         else if (cancelable)
         {
            if (Screen.isBackPressed())
            {
               for (int i = 0; i < units.length; ++i)
               {
                  units[i].selected = false;
               }

               Screen.releaseKeys();
               return null;
            }
         }

         Screen.releaseKeys();

         // mark a window of count units starting at the cursor, wrapping around the end
         for (int i = 0; i < units.length; ++i)
         {
            // Example: with 5 units, count 2 and index 4, count - (5 - 4) = 1. Unit 0 stays
            // marked, units 1 to 3 are cleared and unit 4 is marked, giving the wrapped pair 4 and
            // 0.
            if (i >= count - (units.length - index) && (i < index || i >= index + count))
            {
               units[i].selected = false;
            }
            else
            {
               units[i].selected = true;
            }
         }

         renderFrame(GameCore.graphics);

         if (units[index] instanceof Hero)
         {
            Ui.drawUnitInfoSlots(graphics, batBars, units[index].memberId);
         }
         else
         {
            Ui.drawUnitInfo(graphics, units[index]);
         }

         refreshScreen();
      }

      for (int i = 0; i < units.length; ++i)
      {
         units[i].selected = false;
      }

      Hero2[] result = new Hero2[chosen.size()];

      for (int i = 0; i < chosen.size(); ++i)
      {
         result[i] = (Hero2) chosen.elementAt(i);
      }

      return result;
   }

   /**
    * Runs the battle command menu for hero and returns a command from 1 to 6, or -1 on back; a
    * starting command of 0 or less becomes 1. Keys 1 and 16 step through commands 1 to 5. Key 4
    * jumps to command 6 and remembers the previous command, and key 64 from command 6 returns to
    * it. From 6, key 1 goes to 1 and key 16 to 5. These keys are read only while isKeyHeld(85) is
    * true. With the overlay setting on, the scene stays dimmed while the menu is open.
    */
   public static int pickTarget(Hero hero, int command)
   {
      if (command <= 0)
      {
         command = 1;
      }

      Graphics g = GameCore.graphics;
      boolean running = true;
      int previousCommand = 1;

      if (settingValues[1] == 1)
      {
         darkenScreen = true;
      }

      while (running)
      {
         Screen.pollKeys();

         if (Screen.isKeyHeld(128))
         {
            printUnitStats(hero);
         }

         if (Screen.isKeyHeld(85))
         {
            if (Screen.isKeyHeld(1))
            {
               if (command == 6)
               {
                  command = 1;
               }
               else
               {
                  --command;
                  command = MathUtil.clamp(command, 1, 5);
               }
            }
            else if (Screen.isKeyHeld(16))
            {
               if (command == 6)
               {
                  command = 5;
               }
               else
               {
                  ++command;
                  command = MathUtil.clamp(command, 1, 5);
               }
            }
            else if (Screen.isKeyHeld(64))
            {
               if (command == 6)
               {
                  command = previousCommand;
               }
            }
            else if (Screen.isKeyHeld(4) && command != 6)
            {
               previousCommand = command;
               command = 6;
            }
         }
         else if (Screen.isConfirmPressed())
         {
            running = false;
         }
         else if (Screen.isBackPressed())
         {
            command = -1;
            running = false;
         }

         Screen.releaseKeys();
         renderFrame(g);
         Ui.drawUnitInfoSlots(g, batBars, hero.memberId);
         Ui.drawMainMenu(g, command - 1);
         refreshScreen();
      }

      darkenScreen = false;
      return command;
   }

   /**
    * Writes the unit's combat values and any active burn or confuse turns to standard output.
    * selectUnits and pickTarget call it for key 128.
    */
   public static void printUnitStats(Hero2 unit)
   {
      System.out.println("///////////////////////////////////////////////// ");
      System.out.println("名字 " + unit.name);
      System.out.println("最小攻击 " + unit.minAttack);
      System.out.println("最大攻击 " + unit.maxAttack);
      System.out.println("当前生命 " + unit.hp);
      System.out.println("生命上限 " + unit.maxHp);
      System.out.println("防御 " + unit.defense);
      System.out.println("伤减比 " + unit.damageRatio);
      System.out.println("伤减 " + unit.damageReduction);
      System.out.println("换算后伤减比例 " + (unit.defense / unit.damageRatio + unit.damageReduction));
      System.out.println("暴击 " + unit.critical);
      System.out.println("命中 " + unit.hitRate);
      System.out.println("闪避 " + unit.dodge);
      System.out.println("抗性 " + unit.resistance);
      System.out.println("buff列表");

      if (unit.burnTurns > 0)
      {
         System.out.println("灼烧效果，剩余  " + unit.burnTurns + " 回合，每跳伤害 " + Hero2.burnDamage);
      }

      if (unit.confuseTurns > 0)
      {
         System.out.println("混乱效果，剩余  " + unit.confuseTurns);
      }

      if (unit.statusTurns > 0)
      {
      }

      for (int i = 0; i < unit.buffCount; ++i)
      {
      }
   }

   /**
    * Scrolls a list of items, four rows at a time, with keys 1 and 16. Returns the confirmed item
    * once hero.canEquip accepts it for its category. A refused item shows the hero's error for 15
    * frames and the list stays open; back returns null. Example: with the top row at 0, moving to
    * index 4 makes 0 + 3 < 4 true and scrolls the top to 1.
    */
   public static Item pickItemFor(Item[] items, Hero hero)
   {
      int[] cursor = {0, 0};
      Item selectedItem = null;
      boolean selecting = true;
      int frameCount = 0;

      while (selecting)
      {
         Screen.pollKeys();

         if (Screen.isKeyPressed(1))
         {
            if (cursor[1] > 0)
            {
               --cursor[1];

               if (cursor[0] > cursor[1])
               {
                  --cursor[0];
               }
            }
         }
         else if (Screen.isKeyPressed(16))
         {
            if (cursor[1] + 1 < items.length)
            {
               ++cursor[1];

               if (cursor[0] + 3 < cursor[1])
               {
                  ++cursor[0];
               }
            }
         }
         else if (Screen.isConfirmPressed())
         {
            if (cursor[1] < items.length)
            {
               selectedItem = items[cursor[1]];
            }

            if (!hero.canEquip(selectedItem.category, selectedItem))
            {
               showPopup(graphics, hero.errorMessage, 15, 0);
            }
            else
            {
               selecting = false;
            }
         }
         else if (Screen.isBackPressed())
         {
            selectedItem = null;
            selecting = false;
         }

         Screen.releaseKeys();
         renderFrame(graphics);
         Ui.drawSkillMenuFull(graphics, hero, items, cursor[0], cursor[1], frameCount++);
         refreshScreen();
      }

      return selectedItem;
   }

   /**
    * Shows items in a 3-by-5 grid over the battle scene and opens the buy dialog for the
    * highlighted cell on confirm. Padding cells after the last item do nothing, and only back
    * leaves.
    */
   public static void runBattleShop(Hero hero, Item[] items)
   {
      int frameCount = 0;
      int[] cursor = {0, 0};
      int rowCount = 3;
      int colCount = 5;
      boolean selecting = true;

      while (selecting)
      {
         Screen.pollKeys();

         if (!moveSelectionGrid(cursor, rowCount, colCount, items.length))
         {
            if (Screen.isConfirmPressed())
            {
               if (cursor[1] < items.length)
               {
                  sellOrBuy(items[cursor[1]], false);
               }
            }
            else if (Screen.isBackPressed())
            {
               selecting = false;
            }
         }

         Screen.releaseKeys();
         frameCount++;
         renderFrame(graphics);
         Ui.drawGridWindow(graphics, cursor[0], cursor[1], items, rowCount, colCount, frameCount, false);
         refreshScreen();
      }
   }

   /**
    * Delegates to pickItemGrid with a 3-by-5 grid and the battle scene redrawn behind it.
    */
   public static Item pickBattleItem(Item[] items, Hero hero)
   {
      return pickItemGrid(items, 3, 5, true);
   }

   /**
    * Returns the item under the cursor on confirm, or null when the cursor is on a padding cell or
    * back is pressed. With showHeader set, the battle scene is redrawn behind the grid on every
    * pass; otherwise the grid is drawn over what is already there.
    */
   public static Item pickItemGrid(Item[] items, int rowCount, int colCount, boolean showHeader)
   {
      Item selectedItem = null;
      int[] cursor = {0, 0};
      int frameCount = 0;
      boolean selecting = true;

      while (selecting)
      {
         Screen.pollKeys();

         if (!moveSelectionGrid(cursor, rowCount, colCount, items.length))
         {
            if (Screen.isConfirmPressed())
            {
               if (cursor[1] < items.length)
               {
                  selectedItem = items[cursor[1]];
               }

               selecting = false;
            }
            else if (Screen.isBackPressed())
            {
               selectedItem = null;
               selecting = false;
            }
         }

         Screen.releaseKeys();

         if (showHeader)
         {
            renderFrame(graphics);
         }

         Ui.drawGridWindow(graphics, cursor[0], cursor[1], items, rowCount, colCount, frameCount, true);
         refreshScreen();
      }

      return selectedItem;
   }

   /**
    * Keeps the battle scene animating for frameCount frames, drawing and flushing once per frame.
    */
   public static void waitFrames(int frameCount)
   {
      for (int i = 0; i < frameCount; i++)
      {
         renderFrame(GameCore.graphics);
         refreshScreen();
      }
   }

   public static void waitFramesFor(int frameCount, Hero hero)
   {
      for (int i = 0; i < frameCount; i++)
      {
         renderFrame(GameCore.graphics);

         if (Tuning.active)
         {
         }

         refreshScreen();
      }
   }

   /**
    * Draws one battle frame in layers: the background, then Battle.current, then the bottom strip,
    * the dimming overlay and the title bar. The background is black while setDarkFlag is on, a
    * flash fill on alternate frames of a flash, and otherwise the background colour plus the tiled
    * backdrop, shaken by startShake. In battle mode 1, neither the black fill nor the flash fill
    * is used.
    */
   public static void renderFrame(Graphics g)
   {
      // While this branch is taken, the flash test below is not reached, so flashTimer stops
      // counting until the black screen ends.
      if (blackScreen && Battle.mode != 1)
      {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }
      else if (flashTimer-- > 0 && flashTimer % 2 == 0 && Battle.mode != 1)
      {
         if (flashTimer < 3)
         {
            // The backdrop image is reloaded during the last flash frames, while the flash fill
            // hides it, so a new level first appears on the next normal frame.
            reloadBatImage();
         }

         // flashTimer is decremented on every call that reaches the test, including in mode 1.
         // Trace for startFlash(2, c): the timer goes 4 to 3 (normal frame), 3 to 2 (flash), 2 to
         // 1 (normal), 1 to 0 (flash), then keeps falling below zero without effect.
         g.setColor(flashColor);
         g.fillRect(0, 0, 240, 320);
      }
      else
      {
         g.setColor(batBgColor);
         g.fillRect(0, 0, 240, 320);
         int offsetX = 0;
         int offsetY = 0;

         // startShake sets 4, so the pre-decrement gives 3, 2 and 1: offsets of -3, +3 and -3 on
         // the chosen axes. The timer then keeps falling below zero. The shake advances only on
         // frames that draw this branch.
         if (--shakeTimer > 0)
         {
            if (shakeVertical)
            {
               offsetY = (shakeTimer & 1) == 0 ? 3 : -3;
            }

            if (shakeHorizontal)
            {
               offsetX = (shakeTimer & 1) == 0 ? 3 : -3;
            }
         }

         int tileWidth = batBarImage.getWidth();
         // Ceiling division: a 64-pixel tile gives 240 / 64 = 3, plus 1 for the remainder, so four
         // tiles.
         int tileCount = 240 / tileWidth + (240 % tileWidth > 0 ? 1 : 0);

         // every other tile is mirrored
         for (int col = 0; col < tileCount; col++)
         {
            int transform;

            if (col % 2 == 0)
            {
               transform = 0;
            }
            else
            {
               transform = Screen.getTransform(true, false);
            }

            // Tiles are anchored at their bottom-left corner, so they hang from the bottom edge at
            // y = 320.
            screen.drawRegion(batBarImage, 0, 0, batBarImage.getWidth(), batBarImage.getHeight(), transform,
                  offsetX + col * tileWidth, offsetY + 320, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      Battle.current.draw();

      if (batBottomImage != null)
      {
         int tileCount = 240 / batBottomImage.getWidth() + (240 % batBottomImage.getWidth() > 0 ? 1 : 0);

         for (int col = 0; col < tileCount; col++)
         {
            screen.drawImage(batBottomImage, 0, col * batBottomImage.getWidth(), 320, Graphics.LEFT | Graphics.BOTTOM);
         }
      }

      if (darkenScreen)
      {
         Ui.drawDimBox(g, 0, 0, 240, 320, Integer.MIN_VALUE);
      }

      drawBattleTitleBar(g);
   }

   /**
    * Stops the shake and resets the flash colour to 0. A running flashTimer is left as it is.
    */
   public static void resetShake()
   {
      shakeTimer = 0;
      shakeHorizontal = false;
      shakeVertical = false;
      flashColor = 0;
   }

   public static void setDarkFlag(boolean flag)
   {
      blackScreen = flag;
   }

   /**
    * Calls MathUtil.vibrate(500) and shakes the backdrop for three frames along the chosen axes.
    */
   public static void startShake(boolean vertical, boolean horizontal)
   {
      MathUtil.vibrate(500);
      shakeTimer = 4;
      shakeHorizontal = horizontal;
      shakeVertical = vertical;
   }

   /**
    * Flashes color the given number of times: renderFrame fills the screen on every second frame
    * of the 2 * times countdown.
    */
   public static void startFlash(int times, int color)
   {
      flashColor = color;
      flashTimer = times * 2;
   }

   /**
    * Loads the backdrop tile for batLevel only when it differs from the level loaded last.
    * loadedBatLevel is updated either way.
    */
   public static void reloadBatImage()
   {
      if (loadedBatLevel != batLevel)
      {
         batBarImage = GameCore.loadImage("/b_bat" + batLevel + ".png");
      }

      loadedBatLevel = batLevel;
   }

   /**
    * Creates the particle rows and image once; later calls do nothing while particles is set.
    * updateParticles needs this to have run.
    */
   public static void initParticles()
   {
      if (particles == null)
      {
         particleImage = GameCore.loadImage("/u_lizi.png");
         particles = new short[spawnCount][5];

         for (int i = 0; i < particles.length; i++)
         {
            resetParticle(i);
         }
      }
   }

   /**
    * Respawns a particle at a random x and at a y above the top edge, so it falls into view. The
    * flag word in column 4 is kept.
    */
   private static void resetParticle(int index)
   {
      particles[index][0] = (short) MathUtil.randomRange(0, particleMaxX);
      particles[index][1] = (short) MathUtil.randomRange(-particleMaxY, 0);
      particles[index][2] = (short) MathUtil.random(3);
      particles[index][3] = (short) MathUtil.randomRange(-1, 1);
   }

   /**
    * Moves and draws every particle once. A particle may reverse its horizontal direction, with a
    * chance based on 30 - type. It then moves sideways by its direction times a random step, and
    * down by MathUtil.randomRange(2, 2). A particle is drawn from its type's rectangle while it
    * stays within the bounds, and respawned above the top once it leaves them.
    */
   public static void updateParticles(Graphics g)
   {
      for (int i = 0; i < particles.length; i++)
      {
         if (MathUtil.random(30 - particles[i][2]) == 0)
         {
            if ((particles[i][4] & 8) != 0)
            {
               particles[i][4] &= 8;
               particles[i][4] |= 0x10;
            }
            else
            {
               particles[i][4] &= 0x10;
               particles[i][4] |= 8;
            }

            particles[i][3] *= -1;
         }
         else if (MathUtil.random(50) == 0)
         {
            if ((particles[i][4] & 2) != 0)
            {
               particles[i][4] &= 2;
               particles[i][4] |= 4;
            }
            else
            {
               particles[i][4] &= 4;
               particles[i][4] |= 2;
            }
         }

         particles[i][0] += particles[i][3] * MathUtil.randomRange(1, 4);
         particles[i][1] += MathUtil.randomRange(2, 2);

         if (particles[i][0] + 20 >= particleMinX && particles[i][1] + 20 <= particleMaxY)
         {
            byte srcX = particleRects[particles[i][2]][0];
            byte srcY = particleRects[particles[i][2]][1];
            byte srcWidth = particleRects[particles[i][2]][2];
            byte srcHeight = particleRects[particles[i][2]][3];
            screen.drawRegion(particleImage, srcX, srcY, srcWidth, srcHeight, Screen.getTransform(false, false),
                  particles[i][0], particles[i][1], 0);
         }
         else
         {
            resetParticle(i);
         }
      }
   }

   /**
    * Draws the continue label at (10, 300) in the outline and fill colours that showStoryText uses
    * for its glyphs.
    */
   private static void drawContinueButton(Graphics g)
   {
      drawStrokedText(g, "继续", 10, 300, 12115, 1035179, 0);
   }

   /**
    * Shows the picture /u_cg followed by -key, then scrolls the credits under it with a particle
    * effect until confirm or back. key -1 picks effect type 6 and one colour pair and loads
    * /u_cg1.png; any other key picks type 7 and another pair. The 166-pixel picture sits at y (320
    * - 166) / 4 = 38, and the text box below it starts at 204 and is 154 pixels tall.
    */
   public static void showCredits(int key, String credits)
   {
      int[] area = new int[4];
      area[0] = 0;
      area[1] = 0;
      area[2] = 240;
      area[3] = 320;
      initEffect(key == -1 ? 6 : 7, 0, 20, area);
      Graphics g = GameCore.graphics;
      int imageHeight = 166;
      int imageTop = (320 - imageHeight) / 4;
      Image picture = GameCore.loadImage("/u_cg" + -key + ".png");
      String[] lines = MathUtil.wrapText(credits, '|', 180);
      int scroll = -20;
      int outlineColor = key == -1 ? 6957584 : 21491;
      int textColor = key == -1 ? 16688933 : 6216446;

      while (true)
      {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(picture, 120, imageTop, Graphics.TOP | Graphics.HCENTER);
         drawScrollingLines(g, scroll++, lines, 30, imageTop + imageHeight, 180, 320 - imageHeight, outlineColor, textColor);
         updateEffect(g, scroll);

         // Input is accepted only once scroll exceeds 10. Starting at -20 and incremented after
         // each draw, that is the 31st frame.
         if (scroll > 10)
         {
            drawContinueButton(g);
            Screen.pollKeys();

            if (Screen.isConfirmPressed())
            {
               releaseEffect();
               return;
            }

            if (Screen.isBackPressed())
            {
               releaseEffect();
               return;
            }

            Screen.releaseKeys();
         }

         refreshScreen();
      }
   }

   /**
    * Places one point for the current effectType. Types 0, 1, 2, 6 and 7 get a random x across the
    * area and a sideways drift from MathUtil.randomRange(-1, 1). Type 3 starts at the area centre,
    * with a speed from MathUtil.randomRange(1, 4) and a random sign on each axis. Types 4 and 5
    * are positioned by updateEffect and are left untouched here.
    */
   private static void resetEffectPoint(int index)
   {
      switch (effectType)
      {
         case 0:
         case 1:
         case 2:
         case 6:
         case 7:
            effectPoints[index][0] = (short) (effectArea[0] + MathUtil.random(effectArea[2]));
            effectPoints[index][2] = (short) MathUtil.randomRange(-1, 1);

            // types 1 and 2 rise from below, the others fall from above
            if (effectType != 0 && effectType != 6 && effectType != 7)
            {
               effectPoints[index][1] = (short) (effectArea[1] + effectArea[3] + MathUtil.random(effectArea[3]));
               effectPoints[index][3] = (short) MathUtil.randomRange(-1, -2);
               break;
            }

            // Falling points start between one area height above the area and its top edge, so
            // they drift in from outside.
            effectPoints[index][1] = (short) (effectArea[1] - effectArea[3] + MathUtil.random(effectArea[3]));
            effectPoints[index][3] = (short) MathUtil.randomRange(1, 2);
            break;

         case 3:
            effectPoints[index][0] = (short) (effectArea[0] + effectArea[2] / 2);
            effectPoints[index][1] = (short) (effectArea[1] + effectArea[3] / 2);
            effectPoints[index][2] = (short) (MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
            effectPoints[index][3] = (short) (MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
            break;

         default:
            break;
      }
   }

   /**
    * Sets up effectType with count points inside area. tile selects a 10-by-10 source cell in a
    * grid three cells wide; tile 4, for example, gives origin (10, 10). The area array is kept by
    * reference. releaseEffect drops the points, so updateEffect must not run after it.
    */
   private static void initEffect(int type, int tile, int count, int[] area)
   {
      effectType = type;
      effectCount = count;
      effectArea = area;
      effectOriginX = tile % 3 * 10;
      effectOriginY = tile / 3 * 10;
      effectPoints = new short[effectCount][4];

      for (int i = 0; i < effectCount; i++)
      {
         resetEffectPoint(i);
      }
   }

   private static void releaseEffect()
   {
      effectArea = null;
      effectPoints = null;
   }

   /**
    * Advances and draws every point once per call, with tick driving the circular types. Falling
    * and rising points stay undrawn while they are still outside their entry edge, and respawn
    * when they leave through the far edge or a side. Types 6 and 7 draw one of two fixed sprite
    * cells chosen by index parity and skip the shared tile draw at the end. Types 0 to 5 draw the
    * tile at effectOrigin.
    */
   private static void updateEffect(Graphics g, int tick)
   {
      Image image = GameCore.loadImage("/u_lizi.png");

      for (int i = 0; i < effectCount; ++i)
      {
         switch (effectType)
         {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
               effectPoints[i][0] += effectPoints[i][2];

               // Type 2 points below the middle of the area climb 3 pixels a frame; above the
               // middle, they move by their own dy.
               if (2 == effectType && effectPoints[i][1] > effectArea[1] + effectArea[3] / 2)
               {
                  effectPoints[i][1] -= 3;
               }
               else
               {
                  effectPoints[i][1] += effectPoints[i][3];
               }

               // A point that leaves the area sideways is respawned. Above the top, types 1 and 2
               // respawn while the others are skipped undrawn, since they are still falling in.
               // Below the bottom, it is the reverse.
               if (effectPoints[i][0] >= effectArea[0] && effectPoints[i][0] + 10 <= effectArea[0] + effectArea[2])
               {
                  if (effectPoints[i][1] < effectArea[1])
                  {
                     if (effectType != 1 && effectType != 2)
                     {
                        continue;
                     }

                     resetEffectPoint(i);
                     continue;
                  }

                  if (effectPoints[i][1] + 10 > effectArea[1] + effectArea[3])
                  {
                     if (effectType != 0 && effectType != 6 && effectType != 7)
                     {
                        continue;
                     }

                     resetEffectPoint(i);
                     continue;
                  }

                  if (effectType == 6)
                  {
                     if (i % 2 == 0)
                     {
                        screen.drawRegion(image, 29, 0, 10, 12, 0, effectPoints[i][0], effectPoints[i][1], 0);
                        continue;
                     }

                     screen.drawRegion(image, 29, 11, 10, 10, 0, effectPoints[i][0], effectPoints[i][1], 0);
                     continue;
                  }

                  if (effectType == 7)
                  {
                     if (i % 2 == 0)
                     {
                        screen.drawRegion(image, 11, 22, 10, 10, 0, effectPoints[i][0], effectPoints[i][1], 0);
                        continue;
                     }

                     screen.drawRegion(image, 21, 23, 10, 8, 0, effectPoints[i][0], effectPoints[i][1], 0);
                     continue;
                  }

                  break;
               }

               resetEffectPoint(i);
               continue;

            case 3:
               effectPoints[i][0] += effectPoints[i][2];
               effectPoints[i][1] += effectPoints[i][3];

               if (effectPoints[i][0] >= effectArea[0] && effectPoints[i][1] >= effectArea[1]
                     && effectPoints[i][0] + 10 <= effectArea[0] + effectArea[2]
                     && effectPoints[i][1] + 10 <= effectArea[1] + effectArea[3])
               {
                  break;
               }

               resetEffectPoint(i);
               continue;

            case 4:
            {
               // All points share the current tick and are spread by i * effectPhase /
               // effectCount, so the spacing changes as effectPhase advances.
               int circleX = MathUtil.sin(tick + i * effectPhase / effectCount) / 6;
               int circleY = MathUtil.cos(tick + i * effectPhase / effectCount) / 6;
               effectPoints[i][0] = (short) (circleX + 120 - 6);
               effectPoints[i][1] = (short) (circleY + 160 - 6);
               break;
            }

            case 5:
            {
               int step = i * 3;
               int centerLeft = 114;
               int centerTop = 154;
               // The radius shrinks by 3 per index from 88, which makes a spiral. A second copy is
               // drawn at (228 - x, 308 - y), the point reflected through (114, 154), and the
               // shared draw then adds the original.
               effectPoints[i][0] = (short) ((MathUtil.sin(tick + step) * (88 - step) >> 8) + centerLeft);
               effectPoints[i][1] = (short) ((MathUtil.cos(tick + step) * (88 - step) >> 8) + centerTop);
               screen.drawRegion(image, effectOriginX, effectOriginY, 10, 10, 0, 228 - effectPoints[i][0], 308 - effectPoints[i][1], 0);
               break;
            }

            default:
               break;
         }

         screen.drawRegion(image, effectOriginX, effectOriginY, 10, 10, 0, effectPoints[i][0], effectPoints[i][1], 0);
      }

      // effectPhase runs from 1 to 359 and skips 0 when it wraps.
      effectPhase++;
      effectPhase %= 360;

      if (effectPhase == 0)
      {
         effectPhase = 1;
      }
   }

   /**
    * Shows wrapped lines on black for 60 frames. The first 20 frames brighten through a cached
    * black-to-color gradient, the next 20 hold full strength and the last 20 dim back to black.
    * With keepVisible set, the last 40 frames all hold full strength. Full strength is fade[19],
    * which gradientColors puts at 19/20 of color. Lines are 24 pixels apart, and the block is
    * centred vertically.
    */
   public static void showFadeText(Graphics g, String text, int color, boolean centered, boolean keepVisible)
   {
      int lineHeight = 24;
      String[] lines = MathUtil.wrapText(text, '|', 240);
      int baseY = (320 - lines.length * lineHeight) / 2;
      int fadeLength = 20;
      int[] fade = cachedGradient(fadeLength, 0, color);

      // 20 frames fade in, 20 frames hold, 20 frames fade out unless kept visible
      for (int frame = 0; frame < 60; frame++)
      {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         int frameColor;

         if (frame < fadeLength)
         {
            frameColor = fade[frame];
         }
         else if (!keepVisible && frame >= 40)
         {
            // 59 - frame runs from 19 at frame 40 down to 0 at frame 59.
            frameColor = fade[59 - frame];
         }
         else
         {
            frameColor = fade[19];
         }

         g.setColor(frameColor);

         for (int i = 0; i < lines.length; i++)
         {
            if (centered)
            {
               screen.drawString(g, lines[i], 240 / 2, baseY + lineHeight * i, Screen.anchorCenter);
            }
            else
            {
               // Left-aligned lines start at x 70 and are centred vertically on their row.
               screen.drawString(g, lines[i], (240 - 100) / 2, baseY + lineHeight * i, Graphics.LEFT | Graphics.VCENTER);
            }
         }

         refreshScreen();
      }
   }

   /**
    * Animates each member's HP and MP bars from the start values to the current values over 11
    * frames (steps 0 to 10), then waits for confirm or back. Confirm during the animation returns
    * at once, without the final wait. startHp and startMp need an entry for every member. Each
    * member takes a 30-pixel row, and the panel sits two fifths of the way down.
    */
   public static void drawStatBars(Hero[] members, int[] startHp, int[] startMp)
   {
      int count = members.length;
      int padding = 10;
      int barWidth = 64;
      int barSpacing = 14;
      int rowHeight = 30;
      int panelWidth = 140;
      int panelHeight = count * rowHeight + padding;
      int panelX = (240 - panelWidth) / 2;
      int panelY = (320 - panelHeight) * 2 / 5;
      int barX = panelX + 60;
      int frame = 1;
      int steps = 10;
      Screen.resetKeys();

      for (int step = 0; step <= steps; step++)
      {
         Screen.pollKeys();

         if (Screen.isConfirmPressed())
         {
            Screen.releaseKeys();
            return;
         }

         Screen.releaseKeys();
         Ui.drawInsetPanelFull(graphics, panelX, panelY, panelWidth, panelHeight, 0);

         for (int i = 0; i < members.length; i++)
         {
            int rowY = panelY + rowHeight * i + padding + 4;
            Ui.drawUnitIcon(graphics, members[i], panelX + padding, rowY, 0);
            // Example: start 100, current 40. Step 3 gives 100 + 3 * (40 - 100) / 10 = 82, and
            // step 10 gives exactly 40.
            int hp = startHp[i] + step * (members[i].hp - startHp[i]) / steps;
            Ui.drawStatBar(graphics, (byte) 0, hp, members[i].maxHp, barX, rowY, barWidth, 0);
            String hpText = new StringBuffer().append(hp).append("/").append(members[i].maxHp).toString();
            Ui.drawNumberText(graphics, hpText, barX + 32, rowY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            rowY += barSpacing;
            int mp = startMp[i] + step * (members[i].mp - startMp[i]) / steps;
            Ui.drawStatBar(graphics, (byte) 1, mp, members[i].maxMp, barX, rowY, barWidth, 0);
            String mpText = new StringBuffer().append(mp).append("/").append(members[i].maxMp).toString();
            Ui.drawNumberText(graphics, mpText, barX + 32, rowY - 1, Graphics.BOTTOM | Graphics.HCENTER);
         }

         frame++;
         refreshScreen();
      }

      runMainLoop();
   }

   /**
    * Edits a copy of settingValues for three settings. Keys 1 and 16 choose a setting, and keys 64
    * and 4 lower or raise it within its min and max. Volume changes are applied at once so the
    * player can hear them. Confirm copies the values back, saves record 2 and shows a notice. Back
    * restores the saved volume and discards the copy. The method always returns false, so
    * handleMenuAction keeps the menu open.
    */
   private static boolean runSettings(Graphics g)
   {
      // Until the volume has been changed at least once, the stored volume level is set to 0.
      if (!MathUtil.volumeChanged)
      {
         settingValues[0] = 0;
      }

      int[] tempValues = new int[settingValues.length];

      for (int i = 0; i < tempValues.length; i++)
      {
         tempValues[i] = settingValues[i];
      }

      boolean settingsActive = true;
      int frameCount = 0;
      int selectedIndex = 0;

      while (settingsActive)
      {
         Screen.pollKeys();

         // Each key is tested in a separate if rather than an else-if chain, so several keys
         // reported in one poll all act on the same pass.
         if (Screen.isKeyHeld(1))
         {
            selectedIndex--;
            selectedIndex = MathUtil.clamp(selectedIndex, 0, 2);
         }

         if (Screen.isKeyHeld(16))
         {
            selectedIndex++;
            selectedIndex = MathUtil.clamp(selectedIndex, 0, 2);
         }

         if (Screen.isKeyHeld(64))
         {
            MathUtil.volumeChanged = true;
            tempValues[selectedIndex]--;
            tempValues[selectedIndex] = MathUtil.clamp(tempValues[selectedIndex], settingMins[selectedIndex], settingMaxs[selectedIndex]);

            if (selectedIndex == 0)
            {
               MathUtil.restartSound();
               // After a sound restart, volume levels 0 to 6 are sent to MathUtil.setVolume as 0
               // to 96.
               MathUtil.setVolume(tempValues[0] * 16);
            }
         }

         if (Screen.isKeyHeld(4))
         {
            MathUtil.volumeChanged = true;
            tempValues[selectedIndex]++;
            tempValues[selectedIndex] = MathUtil.clamp(tempValues[selectedIndex], settingMins[selectedIndex], settingMaxs[selectedIndex]);

            if (selectedIndex == 0)
            {
               MathUtil.restartSound();
               MathUtil.setVolume(tempValues[0] * 16);
            }
         }

         if (Screen.isConfirmPressed())
         {
            for (int i = 0; i < tempValues.length; i++)
            {
               settingValues[i] = tempValues[i];
            }

            GameCore.saveRecord(2);
            showPopup(g, "设置已保存", 15, 0);

            if (240 == 176 && settingValues[1] == 1)
            {
               showMessage("本机型开启半透有可能造成游戏崩溃，建议关闭半透明效果");
            }

            settingsActive = false;
         }

         if (Screen.isBackPressed())
         {
            MathUtil.setVolume(settingValues[0] * 16);
            showPopup(g, "设置未保存", 15, 0);
            settingsActive = false;
         }

         Screen.releaseKeys();
         Ui.drawDialog(g, (byte) 4, (byte) 0, (byte) 1);
         Ui.drawSettings(g, tempValues, selectedIndex, frameCount);
         refreshScreen();
         frameCount++;
      }

      return false;
   }
}
