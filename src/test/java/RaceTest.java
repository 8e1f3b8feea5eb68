/*
 * Drives real races through the emulator. One test steers into an obstacle to end a race and
 * follows the score into the score screen and back into a new race; the other pauses and resumes
 * the MIDlet. Before each test the canvas returns to the menu, and the right softkey leaves any
 * race that is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest
{
   /**
    * The game key held down by the crash steering, 0 when none; on each change the old key is
    * released before the new one is pressed.
    */
   private int held = 0;

   @Before
   public void onTheMenu()
   {
      Emulator.start();
      if (GameCanvas.state == 15) Emulator.press(Emulator.RIGHT_SOFTKEY);
      Emulator.waitFor("the menu", () -> GameCanvas.state == 4);
   }

   @Test
   public void aCrashOpensNameEntryWithTheScoreAndBackRestartsTheRace() throws Exception
   {
      GameCanvas game = GameMidlet.gameCanvas;
      // Fire on the menu's first item starts the race.
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor("the race", () -> GameCanvas.state == 15);
      int startX = game.carX;
      // Pressed without a release, so the key stays held and step keeps steering.
      Emulator.display().keyPressed(Emulator.RIGHT);
      Emulator.waitFor("the car steered right", () -> game.carX > startX);
      Emulator.display().keyReleased(Emulator.RIGHT);

      // Steers under the nearest obstacle still ahead until the race ends.
      Emulator.waitFor("a crash", () -> {
         if (GameCanvas.restartPending) return true;
         int target = -1, targetY = -9999;
         for (int i = 0; i < game.obstacleX.length; i++)
         {
            // Among the obstacles with y below 170, the one with the largest y is the target.
            if (game.obstacleY[i] < 170 && game.obstacleY[i] > targetY)
            {
               target = game.obstacleX[i];
               targetY = game.obstacleY[i];
            }
         }
         // Steers toward the target's x and stops within 3 pixels, the size of one steering step.
         int key = (target < 0 || Math.abs(target - game.carX) < 3) ? 0 : (target < game.carX ? Emulator.LEFT : Emulator.RIGHT);
         if (key != held)
         {
            if (held != 0) Emulator.display().keyReleased(held);
            if (key != 0) Emulator.display().keyPressed(key);
            held = key;
         }
         return false;
      });
      // Read after the crash, when step no longer adds to the score because the state is 4.
      int score = game.score;
      Emulator.waitFor("name entry", () -> GameMidlet.raceCanvas != null && Emulator.current() == GameMidlet.raceCanvas && Emulator.stateIs(GameMidlet.raceCanvas, 0));
      RaceCanvas screen = GameMidlet.raceCanvas;

      // The left softkey on name entry saves the row; its score and local flag are then checked in
      // the saved table.
      Emulator.press(Emulator.LEFT_SOFTKEY);
      Emulator.waitFor("the table", () -> Emulator.stateIs(screen, 2));
      String[] row = Emulator.savedTable()[screen.currentScoreIndex];
      assertEquals(String.valueOf(score), row[4]);
      assertEquals("true", row[5]);

      // The left softkey on the table leads back to the game canvas with a new race running.
      Emulator.press(Emulator.LEFT_SOFTKEY);
      Emulator.waitFor("a new race", () -> Emulator.current() == game && GameCanvas.state == 15);
      assertFalse(GameCanvas.restartPending);
      // The new race started again from score 0.
      assertTrue(game.score < score);
   }

   @Test
   public void pauseStopsTheRaceAndResumeGoesOn()
   {
      GameCanvas game = GameMidlet.gameCanvas;
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor("the race", () -> GameCanvas.state == 15 && game.score > 0);
      // pauseApp is called directly, and the score must not change during the next 300 ms.
      GameMidlet.instance.pauseApp();
      int paused = game.score;
      Emulator.pause(300);
      assertEquals(paused, game.score);
      GameMidlet.instance.startApp();
      Emulator.waitFor("the race going on", () -> game.score > paused);
      // BACK ends the race, so the next test starts on the menu.
      Emulator.press(Emulator.RIGHT_SOFTKEY);
      assertEquals(4, GameCanvas.state);
   }
}
