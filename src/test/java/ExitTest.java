/*
 * Choosing EXIT, the third menu item reached with two DOWN presses, must end the MIDlet and leave
 * soundEnabled false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
   @Test
   public void exitFromTheMenuStopsTheSoundAndEndsTheMidlet()
   {
      Emulator.start();
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
      assertFalse(GameCanvas.soundEnabled);
   }
}
