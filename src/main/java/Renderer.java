import javax.microedition.lcdui.Graphics;

/**
 * What the score screen needs from its host to draw its chrome and to leave; GameMidlet is the
 * one implementation.
 */
public interface Renderer
{
   void drawBackground(Graphics g);

   void drawInputField(Graphics g, int x, int y, int width, int height);

   void drawLeftSoftkey(Graphics g, String text);

   void drawRightSoftkey(Graphics g, String text);

   /**
    * hilight is used for the selected menu row.
    */
   void drawRow(Graphics g, int y, int width, int height, boolean hilight);

   int getPadding();

   /**
    * Leaves the score screen.
    */
   void showMainScreen();
}
