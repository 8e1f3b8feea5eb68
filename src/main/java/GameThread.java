/**
 * The game loop: steps the race, repaints the game canvas and sleeps one frame, for the MIDlet's
 * life.
 */
public final class GameThread extends Thread
{
   private static final int FRAME_MILLIS = 50;

   public void run()
   {
      while (true)
      {
         GameMidlet.gameCanvas.step();
         GameMidlet.gameCanvas.repaint();
         try
         {
            // About 20 steps a second; each step adds scrollSpeed to the score.
            Thread.sleep(FRAME_MILLIS);
         }
         catch (InterruptedException e)
         {
            // An interrupt ends the loop for good.
            return;
         }
      }
   }
}
