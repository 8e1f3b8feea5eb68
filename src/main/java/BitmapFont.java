/*
 * Measures and draws text with a proportional bitmap font whose glyphs sit side by side in one
 * strip image. The constructor sorts the glyph codes ascending and reorders the x offsets and
 * widths to match, so the three arrays stay parallel and findGlyph can binary search them.
 * stringWidth and drawString walk a string the same way: a backslash drops the next character,
 * characters with no glyph are skipped, and the pen advances by glyph width plus spacing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
   private short[]     charCodes;
   private short[]     charX;
   private byte[]      charWidths;
   private Image       image;
   private int         lineHeight;
   private int         spacing;
   private int         maxDigitWidth;
   private int         maxOtherWidth;

   // Sorts x in place and returns the original positions of the sorted entries
   private static short[] sortIndices(short[] x, boolean descendingOrder)
   {
      short[] index = new short[x.length];
      // Selection sort: each pass moves the smallest remaining code to position j and swaps the
      // same two entries of index, so index[j] ends as the original position of the j-th smallest
      // code.
      for (int i = index.length; i-- != 0;) index[i] = (short) i;
      for (int j = 0; j < x.length - 1; j++)
      {
         int min = j;
         for (int i = j + 1; i < x.length; i++)
         {
            if (x[i] < x[min]) min = i;
         }
         short t = x[min];
         x[min] = x[j];
         x[j] = t;

         short u = index[min];
         index[min] = index[j];
         index[j] = u;
      }
      return index;
   }

   public BitmapFont(Image image, short[] charCodes, short[] charX, byte[] charWidths, int spacing, boolean permSorted)
   {
      this.image = image;
      this.lineHeight = image.getHeight();
      this.spacing = spacing;

      // The caller's arrays are kept and rearranged in place, not copied.
      this.charCodes = charCodes;
      this.charX = charX;
      this.charWidths = charWidths;

      this.maxOtherWidth = 0;
      this.maxDigitWidth = 0;

      short[] index = sortIndices(charCodes, true);
      short[] charX2 = new short[index.length];
      byte[] charWidths2 = new byte[index.length];
      // These snapshots are needed because the loop below overwrites the originals while still
      // reading old positions through index.
      System.arraycopy(charX, 0, charX2, 0, index.length);
      System.arraycopy(charWidths, 0, charWidths2, 0, index.length);
      for (int i = index.length; i-- != 0;)
      {
         this.charX[i] = charX2[index[i]];
         this.charWidths[i] = charWidths2[index[i]];
      }

      for (int i = this.charCodes.length; i-- != 0;)
      {
         byte cw = this.charWidths[i];
         short code = this.charCodes[i];
         if (code >= '0' && code <= '9')
         {
            if (cw > this.maxDigitWidth) this.maxDigitWidth = cw;
         }
         else
         {
            if (cw > this.maxOtherWidth) this.maxOtherWidth = cw;
         }
      }
   }

   /**
    * Binary search over the sorted codes; a miss returns minus the insertion point minus one, so
    * it is always negative. For codes {32, 48, 65} and 49: s=1 finds 48 so a=2, s=2 finds 65 so
    * b=1, giving -3.
    */
   private static final int findGlyph(short[] arr, short code)
   {
      int a = 0;
      int b = arr.length - 1;
      while (a <= b)
      {
         int s = (a + b) >>> 1;
         short c = arr[s];
         if (c < code) a = s + 1;
         else if (c > code) b = s - 1;
         else return s;
      }
      return -(a) - 1;
   }

   /**
    * Adds width plus spacing for each known glyph and drops the trailing spacing: widths 5 and 6
    * with spacing 1 give 6 + 7 - 1 = 12. A string with no known glyphs gives -spacing.
    */
   public final int stringWidth(String text)
   {
      int width = 0;
      int p = 0;
      int len = text.length();
      while (len-- > 0)
      {
         int ich = (text.charAt(p++) & 0xffff);
         // a backslash skips the character after it
         if (ich == '\\')
         {
            ++p;
            --len;
            continue;
         }
         short ch = (short) ich;
         int i = findGlyph(this.charCodes, ch);
         if (i < 0) continue;
         width += this.charWidths[i] + this.spacing;
      }
      return width - this.spacing;
   }

   /**
    * Returns the pen position after the last glyph, trailing spacing included.
    */
   public final int drawString(Graphics g, int x, int y, String text)
   {
      int penX = x;
      int p = 0;
      int oldClipY = g.getClipY();
      int oldClipHeight = g.getClipHeight();
      int oldClipX = g.getClipX();
      int oldClipWidth = g.getClipWidth();

      int len = text.length();
      while (len-- > 0)
      {
         int ich = (text.charAt(p++) & 0xffff);
         // a backslash skips the character after it
         if (ich == '\\')
         {
            ++p;
            --len;
            continue;
         }
         short ch = (short) ich;
         int i = findGlyph(this.charCodes, ch);
         if (i < 0) continue;
         byte cw = this.charWidths[i];

         if (ch != ' ')
         {
            // Clips to the glyph's cell and shifts the strip left by charX so only this glyph
            // shows at penX. clipRect intersects with the current clip, so the clip is restored
            // after each glyph, or later cells would come out empty.
            g.clipRect(penX, y, cw, this.lineHeight);
            g.drawImage(this.image, penX - this.charX[i], y, Graphics.LEFT | Graphics.TOP);
         }
         penX += cw + this.spacing;
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      return penX;
   }

   public final int getLineHeight()
   {
      return this.lineHeight;
   }
}
