/*
 * Plays one sound at a time through a single Player, built from the paths and type indices given
 * to loadSounds. play reuses and restarts the player when the same index is asked for again, and
 * otherwise closes it and creates a new one. stopPlayer closes the player and resets the current
 * index that play checks.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
   /**
    * Indexed by the per-sound type byte: 0 selects MIDI, 1 WAV.
    */
   private static final String[] MIME_TYPES = 
      {
      "audio/midi", "audio/x-wav"
      };
   private boolean      enabled           = true;
   private boolean      loaded;
   private byte[]       priorities;
   private String[]     resourcePaths;
   private byte[]       typeIndices;
   private int[]        volumes           = new int[1];
   private Player[]     players           = new Player[1];
   /**
    * Index of the sound the player now holds, or -1 when none.
    */
   private int[]        currentTrack      = new int[1];   
	
   public SoundManager(int noOfPlayers)
   {
      for (int i = 1; i-- != 0;)
      {
         volumes[0] = 100;
         currentTrack[0] = -1;
      }
   }

   private Player createPlayer(Player p, String resName, int type)
   {
      try
      {
         p = Manager.createPlayer(getClass().getResourceAsStream(resName), MIME_TYPES[type]);
         p.realize();
         return p;
      }
      catch (Throwable t)
      {
         // Any failure returns null after closing p, which play then reports as false.
         if (p != null)  p.close();
         return null;
      }
   }

   public final boolean loadSounds(String[] resourcePaths, byte[] typeIndices, byte[] priorities)
   {
      if (this.loaded == true)
      {
         // Stops the current sound if its index lies within the old table, before the new arrays
         // take effect.
         for (int i = 0; i < this.priorities.length; ++i)
         {
            if (this.currentTrack[0] == i)
            {
               this.currentTrack[0] = -1;
               stopPlayer(0);
            }
         }
         this.priorities = null;
         this.loaded = false;
      }
      this.priorities = priorities;
      this.resourcePaths = resourcePaths;
      this.typeIndices = typeIndices;
      this.loaded = true;
      return true;
   }

   public final boolean play(int index, int priority)
   {
      // Sound that is off, unloaded or muted counts as success; false comes only from a player
      // that could not be created or started.
      if (!GameCanvas.soundEnabled) return true;
      if (!this.enabled || !this.loaded) return true;
      if (this.volumes[0] == 0) return true;
      if (this.currentTrack[0] != index)
      {
         stopPlayer(0);
         this.players[0] = createPlayer(this.players[0], this.resourcePaths[index], this.typeIndices[index]);
      }
      else
      {
         try
         {
            this.players[0].stop();
            this.players[0].setMediaTime(-1);
         }
         catch (Throwable t)
         {
         }
      }
      if (this.players[0] == null) return false;
      // -1 makes the sound loop until stopped.
      this.players[0].setLoopCount(-1);
      try
      {
         this.players[0].prefetch();
         VolumeControl vc = (VolumeControl) this.players[0].getControl("VolumeControl");
         if (vc != null)  vc.setLevel(this.volumes[0]);
         this.players[0].start();
      }
      catch (Throwable t)
      {
         // A failed start leaves no track recorded, so the next play of the same index rebuilds
         // the player.
         this.currentTrack[0] = -1;
         return false;
      }
      this.currentTrack[0] = index;
      return true;
   }

   public final void stopAll()
   {
      for (int player = 0; player < 1; ++player)  stopPlayer(0);
   }

   private void stopPlayer(int player)
   {
      if (this.players[0] == null) return;
      try
      {
         int state = this.players[0].getState();
         // Only a prefetched or started player is stopped, but the player is closed and released
         // either way.
         if (state == Player.PREFETCHED || state == Player.STARTED)   this.players[0].stop();
      }
      catch (Throwable t)
      {
      }
      this.players[0].close();
      this.players[0] = null;
      this.currentTrack[0] = -1;
   }

   public final void setVolume(int volume)
   {
      this.volumes[0] = 100;
      Player p = this.players[0];
      VolumeControl vc;
      if (p != null)
      {
         if (p.getState() == Player.STARTED && (vc = (VolumeControl) p.getControl("VolumeControl")) != null) vc.setLevel(this.volumes[0]);
      }
   }
}
