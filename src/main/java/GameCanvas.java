/*
 * Draws the main menu and a one-car race on a full-screen canvas, and hands a crashed race's score
 * to the score screen. The static state picks the screen: 4 is the menu and 15 is the race.
 * keyPressed changes the state, and GameThread calls step and then repaint every frame. Each race
 * step moves the car by the held key, moves the road and the three obstacles down by scrollSpeed,
 * adds scrollSpeed to the score and tests for an overlap. An overlap calls crash, which sets state
 * 4 and restartPending, calls showRaceScreen and passes the score to
 * GameMidlet.raceCanvas.onSubmit.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own screen: the main menu (state 4) and the race (state 15), stepped by GameThread.
 */
public final class GameCanvas extends Canvas
{
   /**
    * The characters the font strip holds, from left to right; GLYPH_WIDTHS gives their widths in
    * the same order.
    */
   private static final String GLYPHS         = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?-@_";
   // Widths of the glyphs in the strip, in GLYPHS order; they match the menu font's.
   private static final byte[] GLYPH_WIDTHS   = 
      {
      3, 6, 7, 7, 7, 6, 6, 7, 7, 3, 3, 6, 5, 8, 7, 7, 6, 7, 6, 7, 5, 7, 6, 7, 6, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 3, 3, 5, 3, 10, 5
      };
   /**
    * Key codes treated as the softkeys; the tests' Emulator sends the same values.
    */
   private static final int    LEFT_SOFTKEY   = -6;
   private static final int    RIGHT_SOFTKEY  = -7;
   private static final int    CAR_WIDTH      = 12;
   private static final int    CAR_HEIGHT     = 20;
   private static final int    STEER          = 3;
   /**
    * Spacing of the lane marks; step keeps roadOffset between 0 and MARK_SPACING - 1.
    */
   private static final int    MARK_SPACING   = 40;
   static final int            PANEL_COLOR    = 2986811;
   /**
    * Shared with other classes and the tests: 4 draws the menu and 15 runs the race.
    */
   public static int           state          = 4;
   public static int           margin         = 2;
   public static boolean       soundEnabled   = true;
   /**
    * Set by crash; while it is true, render draws the race scene even though state is 4.
    */
   public static boolean       restartPending = false;
   public static Image         landscapeWarning = null;
   /**
    * Pixels that the road, the obstacles and the score advance in each step.
    */
   public static int           scrollSpeed    = 4;
   // The key held on this canvas, 0 when none; steers the car.
   public static int           lastKey        = 0;
   /**
    * Looked up by index: 2 is the OK caption, 10 is BACK, and 13 to 15 are the menu items START,
    * SCORES and EXIT.
    */
   String[]                    texts          = 
      {
      "NAME:", "E-MAIL:", "OK", "DELETE", "SEND", "ENTER YOUR E-MAIL TO SEND THE SCORE", "CHECKING...", "CONNECTION FAILED", "WRONG NAME OR E-MAIL", "SENDING...", "BACK", "UPDATE", "LOADING...", "START", "SCORES", "EXIT"
      };
   BitmapFont                  fontRenderer;
   boolean                     onlineEnabled  = true;
   boolean                     effectsEnabled = true;
   TextWrapper                 textWrapper    = new TextWrapper();
   int                         score;
   int                         carX;
   /**
    * Top-left corners of the obstacles, matched by index; a y below the screen makes step place
    * the obstacle again above the top.
    */
   int[]                       obstacleX      = new int[3];
   int[]                       obstacleY      = new int[3];
   private boolean             paused;
   private int                 menuIndex;
   private int                 roadOffset;
   private Random              random         = new Random();

   public GameCanvas()
   {
      setFullScreenMode(true);
      // Read after switching to full-screen mode, so the stored size is the size of the full
      // screen.
      ScreenSize.width = getWidth();
      ScreenSize.height = getHeight();
      short[] codes = new short[GLYPHS.length()];
      short[] x = new short[codes.length];
      byte[] widths = new byte[codes.length];
      // The strip holds the glyphs side by side in GLYPHS order.
      for (int i = 0; i < codes.length; i++)
      {
         codes[i] = (short) GLYPHS.charAt(i);
         // Each glyph's x is the sum of the widths before it: the space is at 0, A at 3 and B at 3
         // + 6 = 9.
         x[i] = (short) ((i == 0) ? 0 : x[i - 1] + GLYPH_WIDTHS[i - 1]);
         widths[i] = GLYPH_WIDTHS[i];
      }
      try
      {
         this.fontRenderer = new BitmapFont(Image.createImage("/font.png"), codes, x, widths, 0, false);
      }
      catch (IOException e)
      {
         // If the font image is missing or can't be read, construction fails with an unchecked
         // exception that carries the message.
         throw new RuntimeException(e.getMessage());
      }
      restart();
   }

   public static void fillBox(int x, int y, int width, int height, int color, Graphics g)
   {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   public static int softkeyBarHeight()
   {
      // The line height plus a margin above and below; with margin 2 this is the line height + 4.
      return GameMidlet.gameCanvas.fontRenderer.getLineHeight() + (margin << 1);
   }

   /**
    * Score 0, the car in the middle and no obstacles on the road; they come in from above.
    */
   public final void restart()
   {
      this.score = 0;
      // Centres the car; on a 176-pixel-wide screen this gives (176 - 12) >> 1 = 82.
      this.carX = (ScreenSize.width - CAR_WIDTH) >> 1;
      // A y just below the screen makes the first step move each obstacle to a random place above
      // the top.
      for (int i = obstacleY.length; i-- != 0;)  obstacleY[i] = ScreenSize.height + 1;
      Particles.clear();
   }

   private int carY()
   {
      return ScreenSize.height - softkeyBarHeight() - (margin << 1) - CAR_HEIGHT - 4;
   }

   /**
    * One step of the race; nothing moves while paused or outside the race.
    */
   final void step()
   {
      if (this.paused || state != 15) return;
      int carY = carY();
      // getGameAction is called only for a held key, because lastKey 0 means that no key is held.
      int action = (lastKey == 0) ? 0 : getGameAction(lastKey);
      if (action == LEFT) this.carX -= STEER;
      else if (action == RIGHT) this.carX += STEER;
      // Keeps the car fully on screen, with x between 0 and width - CAR_WIDTH.
      this.carX = Math.max(0, Math.min(ScreenSize.width - CAR_WIDTH, this.carX));
      // With speed 4 the offset goes 0, 4, … 36 and then back to 0, so the marks seem to move
      // down.
      this.roadOffset = (this.roadOffset + scrollSpeed) % MARK_SPACING;
      this.score += scrollSpeed;
      // dust behind the car
      Particles.spawn(this.carX + this.random.nextInt(CAR_WIDTH), carY + CAR_HEIGHT, ScreenSize.height + 20, this.random.nextInt(11) - 5, 10, 0, 0, 2, 0xc8b478, 12, 0);
      for (int i = 0; i < obstacleX.length; i++)
      {
         obstacleY[i] += scrollSpeed;
         if (obstacleY[i] > ScreenSize.height)
         {
            // The new x keeps the obstacle fully on screen. The new y lies between -CAR_HEIGHT and
            // a screen height above that, so the obstacles come in at different times.
            obstacleX[i] = this.random.nextInt(ScreenSize.width - CAR_WIDTH + 1);
            obstacleY[i] = -CAR_HEIGHT - this.random.nextInt(ScreenSize.height);
         }
         // The two 12 by 20 boxes overlap on both axes; the tests are strict, so boxes that only
         // touch at an edge don't count.
         if (obstacleX[i] < this.carX + CAR_WIDTH && this.carX < obstacleX[i] + CAR_WIDTH && obstacleY[i] < carY + CAR_HEIGHT && carY < obstacleY[i] + CAR_HEIGHT)
         {
            crash(carY);
            // Ends this step; the remaining obstacles and Particles.update are skipped.
            return;
         }
      }
      Particles.update();
   }

   private void crash(int carY)
   {
      // A burst of 30 particles from the car's centre.
      for (int i = 0; i < 30; i++)
      {
         Particles.spawn(this.carX + (CAR_WIDTH >> 1), carY + (CAR_HEIGHT >> 1), carY + CAR_HEIGHT + 8, this.random.nextInt(61) - 30, -this.random.nextInt(40), 0, 5, 3, 0xff8020, 20, 1);
      }
      GameMidlet.soundManager.play(4, 4);
      // The race stops here; showMainScreen starts the next one.
      state = 4;
      restartPending = true;
      GameMidlet.instance.showRaceScreen();
      // The final score goes to the score screen, which the tests then see in name entry.
      GameMidlet.raceCanvas.onSubmit(this.score);
   }

   /**
    * Draws the scene of the state: the road, the cars, the dust and the score in a race, and
    * still after its crash, else the plain background; the score screen draws it behind its own.
    */
   public final void render(Graphics g)
   {
      fillBox(0, 0, ScreenSize.width, ScreenSize.height, GameMidlet.bgColor, g);
      // Outside a race, with no crash pending, only the background is drawn.
      if (state != 15 && !restartPending) return;
      g.setColor(0x808080);
      // Starts one spacing above the top, so a new mark enters as roadOffset grows.
      for (int y = this.roadOffset - MARK_SPACING; y < ScreenSize.height; y += MARK_SPACING)
      {
         // Two lane lines, at a third and at two thirds of the width; each mark is half a spacing
         // long.
         g.fillRect(ScreenSize.width / 3, y, 2, MARK_SPACING >> 1);
         g.fillRect(ScreenSize.width * 2 / 3, y, 2, MARK_SPACING >> 1);
      }
      for (int i = 0; i < obstacleX.length; i++)  fillBox(obstacleX[i], obstacleY[i], CAR_WIDTH, CAR_HEIGHT, 0x2040c0, g);
      fillBox(this.carX, carY(), CAR_WIDTH, CAR_HEIGHT, 0xd02020, g);
      Particles.render(g);
      String text = String.valueOf(this.score);
      fillBox(margin, margin, this.fontRenderer.stringWidth(text) + (margin << 1), this.fontRenderer.getLineHeight() + (margin << 1), PANEL_COLOR, g);
      this.fontRenderer.drawString(g, margin << 1, margin << 1, text);
   }

   protected final void paint(Graphics g)
   {
      render(g);
      // In a race only the BACK caption is added, at the bottom right.
      if (state == 15)
      {
         drawCaption(this.texts[10], 1, g);
         return;
      }
      GameMidlet.drawPanel(g);
      int rowHeight = this.fontRenderer.getLineHeight() + 6;
      // Centres the three rows in the height above the softkey bar.
      int y = (ScreenSize.height - softkeyBarHeight() - rowHeight * 3) >> 1;
      for (int i = 0; i < 3; i++)
      {
         if (i == this.menuIndex)
         {
            // The shift, together with the width reduced by four margins, insets the highlight by
            // two margins on each side.
            g.translate(margin << 1, 0);
            GameMidlet.instance.drawRow(g, y, ScreenSize.width - (margin << 2), rowHeight, true);
            g.translate(-(margin << 1), 0);
         }
         String item = this.texts[13 + i];
         this.fontRenderer.drawString(g, (ScreenSize.width - this.fontRenderer.stringWidth(item)) >> 1, y + 3, item);
         y += rowHeight;
      }
      // The OK caption at the bottom left confirms the highlighted item.
      drawCaption(this.texts[2], 0, g);
   }

   /**
    * Draws a softkey caption on its own box at the bottom left (pos 0) or bottom right (pos 1).
    */
   public final void drawCaption(String text, int pos, Graphics g)
   {
      int width = this.fontRenderer.stringWidth(text) + (margin << 1);
      int x = (pos == 0) ? margin : ScreenSize.width - margin - width;
      // The caption sits one margin above the bottom edge and is one softkey bar high.
      int y = ScreenSize.height - margin - softkeyBarHeight();
      fillBox(x, y, width, softkeyBarHeight(), PANEL_COLOR, g);
      this.fontRenderer.drawString(g, x + margin, y + margin, text);
   }

   protected final void keyPressed(int keyCode)
   {
      // Recorded before any state check, so a key held in a race steers in step.
      lastKey = keyCode;
      if (state == 15)
      {
         if (keyCode == RIGHT_SOFTKEY)
         {
            state = 4;
            GameMidlet.soundManager.play(0, 0);
         }
      }
      else if (keyCode == RIGHT_SOFTKEY) return;
      else if (keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE)
      {
         // Menu index 0 starts a race, 1 opens the scores and 2 exits.
         if (this.menuIndex == 0)
         {
            restart();
            state = 15;
            GameMidlet.soundManager.play(1, 1);
         }
         else if (this.menuIndex == 1) GameMidlet.instance.showRaceScreen();
         else GameMidlet.exitApp();
      }
      else if (getGameAction(keyCode) == UP) this.menuIndex = (this.menuIndex + 2) % 3;
      else if (getGameAction(keyCode) == DOWN) this.menuIndex = (this.menuIndex + 1) % 3;
      repaint();
   }

   protected final void keyReleased(int keyCode)
   {
      // Any release clears the held key, even if another key is still down.
      lastKey = 0;
   }

   /**
    * Hidden (paused, or another screen shown): the race stops stepping and the sound stops.
    */
   protected final void hideNotify()
   {
      this.paused = true;
      GameMidlet.soundManager.stopAll();
   }

   /**
    * Shown again: the race steps on and the music of the state plays.
    */
   protected final void showNotify()
   {
      this.paused = false;
      // Sound 1 in a race and 0 otherwise, the same ones keyPressed plays when entering and
      // leaving a race.
      GameMidlet.soundManager.play((state == 15) ? 1 : 0, (state == 15) ? 1 : 0);
   }
}
