import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The score screen's one-row on-screen keyboard: the selected key in the middle with its
 * neighbours, in the band just above the softkeys.
 */
public final class Keyboard
{
   /**
    * The row wraps around, so the last key "_" sits next to "Q".
    */
   private static final String[] KEYS     = 
      {
      "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M", " ",
      "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "@", ".", "-", "_"
      };
   /**
    * This must be odd so that the selected key is in the middle: offsets -3 to 3.
    */
   private static final int      SHOWN    = 7;
   private static int            screenWidth;
   private static Font           font;
   private static int            selected;
   private static boolean        armed;
   private static boolean        pressed;

   static void init(int width, Font keyFont)
   {
      screenWidth = width;
      font = keyFont;
      selected = 0;
      armed = false;
      pressed = false;
   }

   static void paint(Graphics g)
   {
      int height = GameCanvas.softkeyBarHeight() + GameCanvas.margin;
      // The keyboard band sits directly above the softkey band, and both are the same height.
      int top = ScreenSize.height - (height << 1);
      // A 176-wide screen gives cells of 25, and the middle cell starts at (176 - 25) >> 1 = 75.
      int cell = screenWidth / SHOWN;
      g.setFont(font);
      for (int i = -(SHOWN >> 1); i <= (SHOWN >> 1); i++)
      {
         int x = ((screenWidth - cell) >> 1) + i * cell;
         int color = (i != 0) ? GameCanvas.PANEL_COLOR : (pressed ? GameMidlet.bgColor : 0xffffff);
         GameCanvas.fillBox(x + 1, top + 1, cell - 2, height - 2, color, g);
         g.setColor((i != 0) ? 0xffffff : GameCanvas.PANEL_COLOR);
         // Adding the length keeps the index non-negative. With "Q" selected, offset -3 shows key
         // 38, ".".
         g.drawString(KEYS[(selected + i + KEYS.length) % KEYS.length], x + (cell >> 1), top + 1, Graphics.HCENTER | Graphics.TOP);
      }
   }

   static String getChar()
   {
      return KEYS[selected];
   }

   /**
    * Moves the selection one key left or right, wrapping; only once after each keyHandled, however
    * often it is called while the key stays down.
    */
   static void update(boolean left, boolean right)
   {
      // A held key moves the selection only once; keyHandled re-arms it.
      if (!armed) return;
      armed = false;
      if (left) selected = (selected + KEYS.length - 1) % KEYS.length;
      else if (right) selected = (selected + 1) % KEYS.length;
   }

   static void keyHandled()
   {
      armed = true;
      // The selected key is drawn pressed until release.
      pressed = true;
   }

   static void release()
   {
      pressed = false;
   }
}
