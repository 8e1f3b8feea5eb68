/*
 * Runs the score upload and update paths against a local ScoreServer, which the MIDlet reaches
 * because the HTTP proxy properties point at its port. Each test drives a fresh score screen with
 * key presses, waits for the screen's state and then reads the saved table from RMS.
 * toTheEmailField takes one score through name entry (state 0), the table (2) and the e-mail
 * request (4) into name and e-mail entry (1), so the sending tests begin typing in the e-mail
 * field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineScoresTest
{
   private static ScoreServer server;
   private static int port;

   @BeforeClass
   public static void startTheScoreService() throws Exception
   {
      port = freePort();
      server = ScoreServer.start(port);
      // The MIDlet's HTTP requests are sent to this proxy address and port, which the ScoreServer
      // answers.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(port));
   }

   @AfterClass
   public static void stopTheScoreService()
   {
      server.stop();
   }

   private static int freePort() throws Exception
   {
      // Port 0 lets the system choose a free port; closing the socket leaves that number free for
      // the server.
      ServerSocket socket = new ServerSocket(0);
      int free = socket.getLocalPort();
      socket.close();
      return free;
   }

   /** Saves a score under the name Q, asks to send it and arrives at the e-mail field. */
   private static RaceCanvas toTheEmailField(int score)
   {
      try
      {
         RaceCanvas screen = Emulator.freshScoreScreen();
         Emulator.newEntry(screen, score);
         // type presses RIGHT only until Q is selected, then types it with fire.
         Emulator.type("Q", Emulator.RIGHT);
         Emulator.press(Emulator.LEFT_SOFTKEY);
         Emulator.waitFor("the table", () -> Emulator.stateIs(screen, 2));
         // On the table, the right softkey asks to send the score, and a second press opens name
         // and e-mail entry.
         Emulator.press(Emulator.RIGHT_SOFTKEY);
         Emulator.waitFor("the e-mail request", () -> Emulator.stateIs(screen, 4));
         Emulator.press(Emulator.RIGHT_SOFTKEY);
         Emulator.waitFor("name and e-mail entry", () -> Emulator.stateIs(screen, 1));
         return screen;
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   @Test
   public void sendingALocalScoreUploadsItAndMarksTheRowOnline() throws Exception
   {
      RaceCanvas screen = toTheEmailField(700);
      // @ and . lie a few keys left of Q on the wrapping keyboard (@ is 4 steps away, . is 3), so
      // LEFT reaches them sooner than RIGHT.
      Emulator.type("Q", Emulator.RIGHT);
      Emulator.type("@", Emulator.LEFT);
      Emulator.type("Q", Emulator.RIGHT);
      Emulator.type(".", Emulator.LEFT);
      Emulator.type("Q", Emulator.RIGHT);
      Emulator.press(Emulator.LEFT_SOFTKEY);
      Emulator.waitFor("the table again", () -> Emulator.stateIs(screen, 2));

      // Row 0, because the table was empty and this is its only score.
      String[] row = Emulator.savedTable()[0];
      assertEquals("Q", row[2]);
      assertEquals("Q@Q.Q", row[3]);
      assertEquals("true", row[6]);
      // the id the service gave the upload
      assertNotEquals("-1", row[0]);
   }

   @Test
   public void updateBringsInAnotherPlayersScoreWithItsRank() throws Exception
   {
      server.add("RIVAL", "R@X.CZ", "dannydangerracer", 5000);
      RaceCanvas screen = Emulator.freshScoreScreen();
      // the empty rows of a new table count as online: their right softkey updates
      Emulator.press(Emulator.RIGHT_SOFTKEY);
      Emulator.waitFor("the updated table", () -> Emulator.stateIs(screen, 2) && RaceCanvas.namesOf(screen)[0][0].equals("RIVAL"));

      String[] row = Emulator.savedTable()[0];
      // The rival's score, its rank 1 and the online flag all arrive in row 0 of the saved table.
      assertEquals("5000", row[4]);
      assertEquals("1", row[1]);
      assertEquals("true", row[6]);
   }

   @Test
   public void aWrongEmailAndAnUnreachableServiceShowTheirMessages() throws Exception
   {
      RaceCanvas screen = toTheEmailField(300);
      // An e-mail of Q alone is answered with state 7 and its message.
      Emulator.type("Q", Emulator.RIGHT);
      Emulator.press(Emulator.LEFT_SOFTKEY);
      Emulator.waitFor("the wrong e-mail message", () -> Emulator.stateIs(screen, 7));
      assertEquals("WRONG NAME OR E-MAIL", Emulator.messageOf(screen));

      Emulator.press(Emulator.RIGHT_SOFTKEY);
      Emulator.waitFor("the e-mail request", () -> Emulator.stateIs(screen, 4));
      Emulator.press(Emulator.RIGHT_SOFTKEY);
      Emulator.waitFor("name and e-mail entry", () -> Emulator.stateIs(screen, 1));
      // A free port with nothing listening on it makes the connection fail.
      System.setProperty("http.proxyPort", String.valueOf(freePort()));
      try
      {
         Emulator.press(Emulator.LEFT_SOFTKEY);
         Emulator.waitFor("the connection failed message", () -> Emulator.stateIs(screen, 6));
      }
      finally
      {
         // Restored in finally, so later tests reach the server again even if the wait times out.
         System.setProperty("http.proxyPort", String.valueOf(port));
      }
      assertEquals("CONNECTION FAILED", Emulator.messageOf(screen));
   }
}
