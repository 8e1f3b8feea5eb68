/*
 * Checks that Emulator.start leaves the game canvas current, with GameCanvas.state at 4 and a 176
 * by 220 screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
   @Test
   public void startShowsTheMainMenuOnTheFullScreen()
   {
      Emulator.start();
      assertSame(GameMidlet.gameCanvas, Emulator.current());
      assertEquals(4, GameCanvas.state);
      assertEquals(176, ScreenSize.width);
      assertEquals(220, ScreenSize.height);
   }
}
