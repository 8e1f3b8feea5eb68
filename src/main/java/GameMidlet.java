/*
 * MIDlet entry point that keeps the shared game objects in statics and switches the display
 * between the game canvas and a race entry screen. It also acts as that screen's Renderer, drawing
 * its panel, rows, fields and softkey captions through GameCanvas helpers. startApp builds the
 * canvas and game thread on the first start and only refreshes the canvas on resume.
 * showRaceScreen builds the race screen lazily, and showMainScreen drops it so the next visit
 * rebuilds it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Renderer
{
   private static int  leftSoftkeyCode         = -6;
   private static int  rightSoftkeyCode        = -7;
   /**
    * Parallel to soundTypes and soundPriorities by index; each soundTypes entry picks a MIME type
    * in SoundManager, 0 for MIDI and 1 for WAV.
    */
   private static final String[] soundPaths    = 
      {
      "/menu.mid", "/game.mid", "/bonus1.wav", "/day_over1.wav", "/enemy1.wav", "/shot.wav"
      };
   public static int   bgColor                 = 0xf3f5c0;         
   private static final byte[] soundTypes      = 
      {
      0, 0, 1, 1, 1, 1
      };
   private static final byte[] soundPriorities = { 0, 1, 2, 3, 4, 5 };
   public static GameMidlet    instance        = null;
   static GameCanvas           gameCanvas      = null;
   public static SoundManager  soundManager    = null;
   public static RaceCanvas    raceCanvas      = null;
   private static Font         font;
	
   public GameMidlet()
   {
      // Every other class reaches the MIDlet through GameMidlet.instance.
      instance = this;
      soundManager = new SoundManager(1);
      soundManager.loadSounds(soundPaths, soundTypes, soundPriorities);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      soundManager.setVolume(0);
   }

   public void startApp()
   {
      // A null canvas marks the first start, so the canvas and game thread are created once; later
      // calls are resumes after pauseApp.
      if (gameCanvas == null)
      {
         gameCanvas = new GameCanvas();
         new GameThread().start();
      }
      else
      {
         gameCanvas.repaint();
         gameCanvas.showNotify();
      }
      // MicroEmulator hides a displayable that is set current again, after showing it; skipping
      // that keeps the resumed canvas running.
      if (Display.getDisplay(instance).getCurrent() != gameCanvas)
      {
         Display.getDisplay(instance).setCurrent(gameCanvas);
      }
   }

   public void pauseApp()
   {
      gameCanvas.hideNotify();
   }

   public void destroyApp(boolean unconditional)
   {
      if (GameCanvas.soundEnabled)
      {
         // Clearing the flag first makes SoundManager.play return at once, so nothing restarts a
         // sound after stopAll.
         GameCanvas.soundEnabled = false;
         soundManager.stopAll();
      }
   }

   static void exitApp()
   {
      // Sound is stopped before the MIDlet reports itself destroyed.
      GameMidlet.instance.destroyApp(true);
      GameMidlet.instance.notifyDestroyed();
   }

   public final void showRaceScreen()
   {
      // Built once and reused until showMainScreen clears it.
      if (raceCanvas == null)
      {
         int x, y, width, height;
         int fieldIndent, top;
         x = 10;
         y = 10;
         height = ScreenSize.height - GameCanvas.margin - GameCanvas.softkeyBarHeight();
         // Centres ten rows, each the font height plus twice the padding, in the space left above
         // the softkeys; with padding 1, font height 12 and 200 free pixels, top = (200 - 140) / 2 =
         // 30.
         top = (ScreenSize.height - (getPadding() * 2 + font.getHeight()) * 10 - GameCanvas.softkeyBarHeight() - GameCanvas.margin) >> 1;
         width = ScreenSize.width - 20;
         
         fieldIndent = 28;
         
         // 128 pixel wide screens use the whole display
         if (ScreenSize.width == 128)
         {
            x = 5;
            y = 0;
            height = ScreenSize.height - (gameCanvas.fontRenderer.getLineHeight() << 1);
            top = 0;
            width = ScreenSize.width;
            
            fieldIndent = 0;
         }
         // Softkey codes are passed as positive numbers, and the area is inset by x on each side;
         // on a 176 pixel wide screen the width becomes 176 - 20 - 20 = 136.
         raceCanvas = new RaceCanvas("dannydangerracer", this, font, Math.abs(leftSoftkeyCode), Math.abs(rightSoftkeyCode), y + x, top + x, width - (x << 1), height - (x << 1), ScreenSize.width, ScreenSize.height);
         raceCanvas.setNameFieldX(fieldIndent + 9);
         raceCanvas.setNameLabelY(raceCanvas.nameLabelY);
         raceCanvas.setValueFieldX(fieldIndent + 9);
         // The e-mail label starts below the name field, a 6 pixel gap, one menu font line and 2 more pixels.
         raceCanvas.setValueLabelY(raceCanvas.nameFieldY + 6 + font.getHeight() + 2);
      }
      gameCanvas.repaint();
      Display.getDisplay(instance).setCurrent(raceCanvas);
      raceCanvas.refresh();
   }

   public final void showMainScreen()
   {
      if (GameCanvas.restartPending)
      {
         gameCanvas.restart();
         GameCanvas.state = 15;
         GameCanvas.restartPending = false;
      }
      else
      {
         GameCanvas.state = 4;
      }
      Display.getDisplay(instance).setCurrent(gameCanvas);
      // Dropping the race screen and collecting lets its memory go; showRaceScreen builds a fresh
      // one next time.
      raceCanvas = null;
      System.gc();
   }

   public final void drawInputField(Graphics g, int x, int y, int width, int height)
   {
      g.setColor(0xffffff);
      g.drawRect(x, y, width, height);
      g.setColor(0xffffff);
   }

   public final void drawRightSoftkey(Graphics g, String text)
   {
      gameCanvas.drawCaption(text, 1, g);
   }

   public final int getPadding()
   {
      // Screens up to 176 pixels wide use padding 1, wider ones use 3.
      return (ScreenSize.width <= 176)?1:3;
   }

   public static void drawPanel(Graphics g)
   {
     // The panel starts two margins in from the left and top and spans the width minus four
     // margins, so it is centred horizontally; its height also leaves room for two softkey bar
     // heights. With margin 2 on a 176 wide screen, x = 4 and width = 168.
     GameCanvas.fillBox((GameCanvas.margin << 1), (GameCanvas.margin << 1), ScreenSize.width - (GameCanvas.margin << 2), ScreenSize.height - (GameCanvas.softkeyBarHeight() << 1) - (GameCanvas.margin << 2) - (GameCanvas.margin << 1), GameCanvas.PANEL_COLOR, g);
   }

   public final void drawBackground(Graphics g)
   {
      // The clip is reset to the full screen first, since the caller's clip may cover only part of
      // it.
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      gameCanvas.render(g);
   }

   public final void drawLeftSoftkey(Graphics g, String text)
   {
      gameCanvas.drawCaption(text, 0, g);
   }
   
   public final void drawRow(Graphics g, int y, int width, int height, boolean hilight)
   {
      g.setColor(0xffffff);
      // The row is filled one pixel in from the sides and two from top and bottom. A highlight
      // adds two outlines offset by one pixel, one wider and shorter, one narrower and taller.
      GameCanvas.fillBox(1, y + 2, (width - 2), (height - 4), GameCanvas.PANEL_COLOR, g);
      if (hilight)
      {
         g.setColor(0xffffff);
         g.drawRect(1, y + 2, (width - 2), (height - 4));
         g.drawRect(2, y + 1, (width - 4), (height - 2));
      }
      g.setColor(0xffffff);
   }

}
