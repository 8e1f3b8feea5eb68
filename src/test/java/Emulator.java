import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless host, once per test JVM, and hands
 * keys and taps to the current screen the way the emulator's device does.
 */
final class Emulator
{
   /**
    * These are the key codes the emulated device sends; the game uses the same softkeys.
    */
   static final int LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

   private static boolean started;

   static synchronized void start()
   {
      // Later calls reuse the MIDlet started by the first one.
      if (started) return;
      started = true;
      Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
      waitFor("the game canvas shown", () -> GameMidlet.gameCanvas != null && current() == GameMidlet.gameCanvas);
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
   }

   static Displayable current()
   {
      return Display.getDisplay(GameMidlet.instance).getCurrent();
   }

   static void press(int keyCode)
   {
      display().keyPressed(keyCode);
      display().keyReleased(keyCode);
      // Every key is released at once. The pause lets the screens and their threads react.
      pause(150);
   }

   static void tap(int x, int y)
   {
      display().pointerPressed(x, y);
      display().pointerReleased(x, y);
      pause(150);
   }

   /** A score screen as GameMidlet builds it, over an empty high-score table. */
   static RaceCanvas freshScoreScreen() throws Exception
   {
      start();
      // Leaving the score screen first makes showRaceScreen build a new one, which reads the
      // emptied store.
      if (GameMidlet.raceCanvas != null) GameMidlet.instance.showMainScreen();
      try
      {
         // The store may not exist yet; that exception is ignored.
         RecordStore.deleteRecordStore("HS0");
      }
      catch (Exception e)
      {
      }
      GameMidlet.instance.showRaceScreen();
      waitFor("the score screen shown", () -> current() == GameMidlet.raceCanvas);
      // lets the previous screen be hidden and its thread, which also moves the keyboard, end
      pause(200);
      return GameMidlet.raceCanvas;
   }

   /** The message lines the score screen shows in states 3 to 8. */
   static Object messageOf(RaceCanvas screen) throws Exception
   {
      Field items = RaceCanvas.class.getDeclaredField("menuItems");
      items.setAccessible(true);
      // The first entry of the private menuItems list is the message being shown.
      return ((java.util.Vector) items.get(screen)).elementAt(0);
   }

   /** A race's score handed to the score screen, on name entry with any earlier name deleted. */
   static void newEntry(RaceCanvas screen, int score)
   {
      screen.onSubmit(score);
      waitFor("name entry", () -> stateIs(screen, 0));
      // Deletes one character at a time and waits for each deletion before pressing again.
      while (RaceCanvas.nameBufferOf(screen).length() > 0)
      {
         int length = RaceCanvas.nameBufferOf(screen).length();
         press(RIGHT_SOFTKEY);
         waitFor("a character deleted", () -> RaceCanvas.nameBufferOf(screen).length() < length);
      }
   }

   static boolean stateIs(RaceCanvas screen, int state)
   {
      try
      {
         Field field = RaceCanvas.class.getDeclaredField("state");
         field.setAccessible(true);
         return field.getInt(screen) == state;
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   /** Moves the on-screen keyboard (LEFT or RIGHT) to the key, then types it with fire. */
   static void type(String key, int direction)
   {
      // Steps one key at a time and waits for each move. Choosing the shorter direction only saves
      // time.
      while (!Keyboard.getChar().equals(key))
      {
         String before = Keyboard.getChar();
         press(direction);
         waitFor("the keyboard to move", () -> !Keyboard.getChar().equals(before));
      }
      press(FIRE);
   }

   /**
    * The saved table in RMS store HS0, a row each as id, rank, name, e-mail, score, local, online;
    * the last row holds the last name alone.
    */
   static String[][] savedTable() throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("HS0", false);
      // The table is the first record of HS0.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
      store.closeRecordStore();
      String[][] rows = new String[10][];
      // Fields are read in the order they are saved; any change to that order breaks this reader.
      for (int i = 0; i < 9; i++)
      {
         rows[i] = new String[] { "" + in.readInt(), "" + in.readInt(), in.readUTF(), in.readUTF(), "" + in.readInt(), "" + in.readBoolean(), "" + in.readBoolean() };
      }
      rows[9] = new String[] { in.readUTF() };
      return rows;
   }

   static void pause(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
   }

   static void waitFor(String what, BooleanSupplier condition)
   {
      // Each wait gives up after 20 seconds.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
         pause(20);
      }
   }
}
