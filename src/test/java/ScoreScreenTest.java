import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreScreenTest
{
   @Test
   public void aNameTypedByKeysAndTapsIsSavedWithTheScoreAndLoadedByANewScoreScreen() throws Exception
   {
      RaceCanvas screen = Emulator.freshScoreScreen();
      Emulator.newEntry(screen, 500);
      // The keyboard stays on E, so tapping the band types a second E: "WEE".
      Emulator.type("W", Emulator.RIGHT);
      Emulator.type("E", Emulator.RIGHT);
      Emulator.tap(88, 193);                        // the keyboard band's middle types the key
      Emulator.waitFor("EE typed", () -> RaceCanvas.nameBufferOf(screen).toString().equals("WEE"));
      Emulator.tap(170, 210);                       // the right softkey deletes
      Emulator.waitFor("one E deleted", () -> RaceCanvas.nameBufferOf(screen).toString().equals("WE"));
      Emulator.press(Emulator.LEFT_SOFTKEY);
      Emulator.waitFor("the table", () -> Emulator.stateIs(screen, 2));

      String[][] table = Emulator.savedTable();
      assertEquals("WE", table[0][2]);
      assertEquals("500", table[0][4]);
      // The only score gets rank 1.
      assertEquals("1", table[0][1]);
      // The last name is stored alone after the rows.
      assertEquals("WE", table[9][0]);

      // This pair builds a new screen, which loads HS0.
      GameMidlet.instance.showMainScreen();
      GameMidlet.instance.showRaceScreen();
      RaceCanvas again = GameMidlet.raceCanvas;
      assertNotSame(screen, again);
      // A new screen that failed to load would save an empty table here.
      again.saveScores();
      assertEquals("WE", Emulator.savedTable()[0][2]);
      assertEquals("500", Emulator.savedTable()[0][4]);
   }

   @Test
   public void tableRulesInsertOrderRanksLimitAndNameLength() throws Exception
   {
      RaceCanvas screen = Emulator.freshScoreScreen();

      // An empty name goes back to the table.
      Emulator.newEntry(screen, 300);
      Emulator.press(Emulator.RIGHT_SOFTKEY);
      Emulator.waitFor("the table", () -> Emulator.stateIs(screen, 2));

      // Names keep at most 8 characters: the ninth overwrites the last.
      Emulator.newEntry(screen, 900);
      for (int i = 0; i < 8; i++)  Emulator.type("Q", Emulator.RIGHT);
      Emulator.type("W", Emulator.RIGHT);
      // Eight Q's with the last one replaced by W: still 8 characters.
      Emulator.waitFor("the last character overwritten", () -> RaceCanvas.nameBufferOf(screen).toString().equals("QQQQQQQW"));

      // With 900 and 300 already in, these fill all nine rows from 900 down to 100, whatever order
      // they are sent in.
      int[] scores = { 100, 700, 500, 800, 200, 600, 400 };
      for (int i = 0; i < scores.length; i++)  screen.onSubmit(scores[i]);
      screen.saveScores();
      String[][] table = Emulator.savedTable();
      for (int i = 0; i < 9; i++)
      {
         assertEquals(String.valueOf(900 - 100 * i), table[i][4]);
         // The top five are ranked by place; local rows below them wait for their online rank.
         assertEquals(i < 5 ? String.valueOf(i + 1) : "-1", table[i][1]);
      }
      // A full table takes only a score above its lowest, 100; a tie is refused, and so is 0.
      assertFalse(screen.canAddScore(100));
      assertTrue(screen.canAddScore(101));
      assertFalse(screen.canAddScore(0));
   }
}
