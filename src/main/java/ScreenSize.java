/**
 * Shared static screen width and height, read by the layout and drawing code; both start at -9999.
 */
public final class ScreenSize
{
   static int width = -9999, height = -9999;
}
