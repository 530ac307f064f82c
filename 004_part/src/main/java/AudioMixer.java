/*
 * Manages ten slots of MuLawAudioStream channels played through sun.audio's AudioPlayer. Opening a
 * slot first stops and closes whatever it held. It then wraps an optional AudioDataSource, copies
 * the mixer-wide pause and mute flags onto the new stream and starts it. Pause, mute and reset
 * calls are passed to every occupied slot.
 */
import java.io.IOException;
import java.net.URL;
import java.security.AccessControlException;

import sun.audio.AudioPlayer;

public class AudioMixer {
  boolean muted;
  boolean paused = false;

  MuLawAudioStream[] channels;

  public boolean isPaused() { return this.paused; }

  public void setPaused(boolean paused) {
    this.paused = paused;
    for (int i = 0; i < this.channels.length; i++) {
      if (this.channels[i] == null) continue;
      this.channels[i].setPaused(paused);
    }
  }

  /**
   * Slot indexes run from 0 to 9; any other index throws ArrayIndexOutOfBoundsException, as in the
   * other per-slot methods.
   */
  public MuLawAudioStream getChannel(int i) { return this.channels[i]; }

  void addChannel(int channel, URL url, LoaderListener listener, StatusListener statusListener)
    throws IOException  {
    openChannel(false, channel, url, listener, statusListener);
  }

  void openChannel(boolean looping, int i, URL url, LoaderListener listener, StatusListener statusListener)
    throws IOException {
    removeChannel(i);
    AudioDataSource source = null;
    // A null URL still creates and starts a stream, just without a data source.
    if (url != null) {
      try {
        source = new AudioDataSource(url, AudioDataSource.bufferSize);
        source.listener = statusListener;
        source.open();
      } catch (Exception e) {
        source = null;
        throw new IOException("Error adding audio channel");
      }
    }
    this.channels[i] = new MuLawAudioStream(source);
    this.channels[i].setLooping(looping);
    // The new stream takes the mixer's current pause and mute flags so it matches channels opened
    // earlier.
    this.channels[i].setPaused(this.paused);
    this.channels[i].setMuted(this.muted);
    this.channels[i].listener = listener;
    AudioPlayer.player.start(this.channels[i]);
  }

  public void resetAll() {
    for (int i = 0; i < this.channels.length; i++) if (this.channels[i] != null) this.channels[i].reset();
  }

  public void writeSamples(int i, short[] samples) {
    if ((this.channels[i] == null) || (samples == null)) return;
    this.channels[i].writeShorts(samples);
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
    for (int i = 0; i < this.channels.length; i++) {
      if (this.channels[i] == null) continue;
      this.channels[i].setMuted(muted);
    }
  }

  void removeChannel(int i) {
    if (this.channels[i] != null) {
      AudioPlayer.player.stop(this.channels[i]);
      this.channels[i].close();
      this.channels[i] = null;
    }
  }

  public boolean isMuted() { return this.muted; }

  AudioMixer() throws RuntimeException, AccessControlException
  {
    this.muted = false;
    this.channels = new MuLawAudioStream[10];
    for (int i = 0; i < 10; i++) this.channels[i] = null;
    // Starting and immediately removing an empty stream on slot 0 checks that audio output can be
    // opened; any failure becomes a RuntimeException and the constructor does not complete.
    try {
      this.channels[0] = new MuLawAudioStream(null);
      AudioPlayer.player.start(this.channels[0]);
      removeChannel(0);
    } catch (Exception e) {
      throw new RuntimeException("Error initializing speaker");
    }
  }

  public void resetChannel(int i) {
    if (this.channels[i] != null) this.channels[i].reset();
  }
}
