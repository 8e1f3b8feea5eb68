import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text at spaces into lines that fit a width in the given font.
 */
public final class TextWrapper
{
   boolean        wrapEnabled;
   Font           font;
   private Vector lines  = new Vector();
   private int    widest = 0;

   void reset()
   {
      // This uses a new Vector rather than clearing, so a list returned earlier keeps its
      // contents.
      this.lines = new Vector();
      this.widest = 0;
   }

   /**
    * Returns the lines, then the widest line's width and the height of all lines, as numbers.
    */
   Vector wrap(String text, int width)
   {
      String line = null;
      int start = 0;
      while (start < text.length())
      {
         // With wrapping off, the whole text becomes one line.
         int end = this.wrapEnabled ? text.indexOf(' ', start) : -1;
         if (end < 0) end = text.length();
         String word = text.substring(start, end);
         if (line == null) line = word;
         else if (this.font.stringWidth(line + " " + word) > width)
         {
            addLine(line);
            line = word;
         }
         else line = line + " " + word;
         // The +1 skips the space. Two spaces in a row give an empty word.
         start = end + 1;
      }
      if (line != null) addLine(line);
      // Only the text lines are counted: 3 lines at font height 12 give 36.
      int height = this.lines.size() * this.font.getHeight();
      this.lines.addElement(String.valueOf(this.widest));
      this.lines.addElement(String.valueOf(height));
      return this.lines;
   }

   private void addLine(String line)
   {
      this.lines.addElement(line);
      this.widest = Math.max(this.widest, this.font.stringWidth(line));
   }
}
