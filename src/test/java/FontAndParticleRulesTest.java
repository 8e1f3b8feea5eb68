/*
 * Tests BitmapFont's measuring and drawing, and how Particles move, stop and expire, by calling
 * them directly outside any screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontAndParticleRulesTest
{
   @Test
   public void bitmapFontSortsItsGlyphsAndSkipsEscapedAndUnknownCharacters()
   {
      Emulator.start();
      // B then A, unsorted: the font sorts the codes and keeps each glyph's x and width with it
      BitmapFont font = new BitmapFont(Image.createImage(9, 12), new short[] { 'B', 'A' }, new short[] { 5, 0 }, new byte[] { 4, 5 }, 1, false);
      assertEquals(5, font.stringWidth("A"));
      assertEquals(10, font.stringWidth("AB"));
      // A backslash with the character after it and an unknown character both add no width; each
      // string measures the same as AB.
      assertEquals(10, font.stringWidth("A\\AB"));
      assertEquals(10, font.stringWidth("AzB"));
      // An empty string measures -1.
      assertEquals(-1, font.stringWidth(""));
      Graphics g = Image.createImage(40, 12).getGraphics();
      assertEquals(13, font.drawString(g, 2, 0, "A\\AzB"));
   }

   @Test
   public void particlesStopAtTheirFloorMoveWithTheRoadAndLiveTheirLifetimePlusOneStep()
   {
      // on the menu the game loop leaves the particles alone
      Emulator.start();
      Particles.clear();
      // The red particle's floor is 14; after five updates it is found at y 14, and after one more
      // it is gone.
      Particles.spawn(10, 10, 14, 0, 20, 0, 0, 1, 0xff0000, 5, 1);
      Particles.spawn(20, 10, 99, 0, 0, 0, 0, 1, 0x0000ff, 5, 0);
      for (int i = 0; i < 5; i++)  Particles.update();
      int[] screen = draw();
      assertEquals(0xff0000, screen[14 * 40 + 10] & 0xffffff);
      // The blue particle is found scrollSpeed pixels lower per update: 10 + 5 × 4 = 30 at the
      // default speed.
      assertEquals(0x0000ff, screen[(10 + 5 * GameCanvas.scrollSpeed) * 40 + 20] & 0xffffff);
      Particles.update();
      screen = draw();
      assertEquals(0xffffff, screen[14 * 40 + 10] & 0xffffff);
   }

   private static int[] draw()
   {
      // A new mutable image is white, so pixels no particle covers read 0xffffff.
      Image image = Image.createImage(40, 40);
      Particles.render(image.getGraphics());
      int[] rgb = new int[40 * 40];
      image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
      return rgb;
   }
}
