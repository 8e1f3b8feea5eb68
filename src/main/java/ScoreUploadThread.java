/**
 * Brings the other players' scores and ranks from the score service into the table.
 */
public final class ScoreUploadThread extends Thread
{
   private RaceCanvas screen;

   public ScoreUploadThread(RaceCanvas screen)
   {
      this.screen = screen;
   }

   public void run()
   {
      // -1 shows CONNECTION FAILED. Any other result saves the table so the fetched rows persist.
      if (RaceCanvas.syncScores(this.screen) == -1) RaceCanvas.setStateOf(this.screen, 6);
      else
      {
         this.screen.saveScores();
         RaceCanvas.setStateOf(this.screen, 2);
      }
      // The screen is redrawn whatever the result.
      this.screen.refresh();
   }
}
