/**
 * Checks the typed name and e-mail with the score service, then uploads the current row's score.
 */
public final class EntryValidationThread extends Thread
{
   private RaceCanvas screen;

   public EntryValidationThread(RaceCanvas screen)
   {
      this.screen = screen;
   }

   public void run()
   {
      RaceCanvas s = this.screen;
      // The name and e-mail are read into strings once, and these same strings are both checked
      // and stored in the row.
      String name = RaceCanvas.nameBufferOf(s).toString();
      String value = RaceCanvas.valueBufferOf(s).toString();
      // State 3 lasts while the check runs; every outcome below sets another state.
      RaceCanvas.setStateOf(s, 3);
      int valid = RaceCanvas.validateEntry(s, name, value);
      // -1 gives state 6 and 1 gives state 7, where the tests see CONNECTION FAILED and WRONG NAME
      // OR E-MAIL; any other result is treated as accepted.
      if (valid == -1) RaceCanvas.setStateOf(s, 6);
      else if (valid == 1) RaceCanvas.setStateOf(s, 7);
      else
      {
         // On acceptance, the row at the current page and index takes the name and e-mail before
         // the upload of that row.
         RaceCanvas.namesOf(s)[s.currentPage][s.currentScoreIndex] = name;
         RaceCanvas.valuesOf(s)[s.currentPage][s.currentScoreIndex] = value;
         RaceCanvas.setStateOf(s, 5);
         // Only result 0 marks the row online and saves.
         if (RaceCanvas.uploadScoreOf(s, s.currentScoreIndex) == 0)
         {
            RaceCanvas.onlineFlagsOf(s)[s.currentPage][s.currentScoreIndex] = true;
            s.saveScores();
            RaceCanvas.setStateOf(s, 2);
         }
         else RaceCanvas.setStateOf(s, 6);
      }
      // Called on every path, after the final state is set.
      s.refresh();
   }
}
