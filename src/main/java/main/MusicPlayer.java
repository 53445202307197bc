/*
 * Plays one MIDI resource at a time through the MIDP media API. The current Player is kept in a
 * static field, so each call first stops, deallocates and closes the previous one. Every exception
 * is swallowed.
 */
package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static boolean enabled = true;
  private static Player player = null;

  public static final void playMidi(String fileName, boolean loop) {
    if (!enabled)
      return;
    stopMusic();
    InputStream midiStream = fileName.getClass().getResourceAsStream(fileName);
    try {
      player = Manager.createPlayer(midiStream, "audio/midi");
      player.realize();
    } catch (Exception e) {
      try {
        midiStream.close();
      } catch (Exception ex) {
      }
    }
    try {
      // A loop count of -1 repeats until the player is stopped; 1 plays the tune once.
      player.setLoopCount(loop ? -1 : 1);
      player.prefetch();
      player.start();

    } catch (Exception e) {
    }
  }

  public static final void stopMusic() {
    try {
      player.stop();
      player.deallocate();
      player.close();
    } catch (Exception e) {
    }
  }
}
