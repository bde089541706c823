/*
 * Plays one sound at a time through the MIDP media API. A Player is built over
 * ResourceManager.openStream with a MIME type chosen by resource type, realized at volume 75, then
 * prefetched and started. currentPlayer marks the sound in progress: play returns at once while it
 * is set, and the shared listener or stop clears it. setEnabled only gates new playback.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   private static SoundPlayer instance = new SoundPlayer();
   private static boolean enabled = true;
   private static volatile Player currentPlayer;

   public static void setEnabled(boolean value) {
      enabled = value;
   }

   private SoundPlayer() {
      instance = this;
   }

   private static int lowWord(int value) {
      return value & 0xffff;
   }

   /**
    * Arithmetic shift; e.g. 0x00020007 gives type 2 and, through lowWord, index 7.
    */
   private static int highWord(int value) {
      return value >> 16;
   }

   /**
    * Types 2, 9 and 10 match the .mid, .mp3 and .wav extensions in ResourceManager; any other type
    * gets an empty MIME string.
    */
   private static String mimeTypeFor(int type) {
      switch(type) {
      case 2:
         return "audio/midi";
      case 9:
         return "audio/mpeg";
      case 10:
         return "audio/x-wav";
      default:
         return "";
      }
   }

   private static Player createPlayer(int type, int index) {
      Player player;
      InputStream stream = null;
      try {
         stream = ResourceManager.openStream(type, index);
         player = Manager.createPlayer(stream, mimeTypeFor(type));
         player.addPlayerListener(instance);
      } catch (Exception e) {
         // On failure the stream is closed and null is returned.
         player = null;
         try {
            stream.close();
         } catch (Exception e2) {
         }
      }

      try {
         player.realize();
         VolumeControl control;
         // Volume is set only when the player offers a VolumeControl; 75 is on its 0 to 100 scale.
         if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
            control.setLevel(75);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return player;
   }

   public static void play(int id) {
      playInternal(id, 0);
   }

   // The id holds the resource type in its high word and the index in its low word.
   private static void playInternal(int id, int loopCount) {
      if (!enabled) {
         return;
      } else if (id == -1) {
         return;
      } else if (currentPlayer != null) {
         return;
      } else {
         Player player = createPlayer(highWord(id), lowWord(id));

         try {
            if (player != null) {
               // play passes 0, so the player keeps its default loop count.
               if (loopCount != 0) {
                  player.setLoopCount(loopCount);
               }

               player.prefetch();
               // currentPlayer is set before start so that a stop event from the listener can
               // clear it.
               currentPlayer = player;
               player.start();
            }
         } catch (Exception e) {
            currentPlayer = null;
            player.close();
         }

      }
   }

   public final void playerUpdate(Player player, String event, Object data) {
      // Any stop, end or error event frees the single slot and releases the player.
      if (event == "stopped" || event == "stoppedAtTime" || event == "endOfMedia" || event == "error") {
         if (currentPlayer != null) {
            currentPlayer = null;
         }

         try {
            player.deallocate();
         } catch (Exception e) {
         }

         try {
            player.close();
         } catch (Exception e) {
         }
      }

   }

   public static void stop() {
      Player player = currentPlayer;
      if (player != null) {
         try {
            player.stop();
            player.close();
         } catch (Exception e) {
         }

         currentPlayer = null;
      }
   }
}
