import java.io.IOException;
import java.net.URL;
import java.security.AccessControlException;

import sun.audio.AudioPlayer;

public class AudioMixer {
  boolean looping;
  boolean paused = false;

  MuLawAudioStream[] channels;

  public boolean isPaused() { return this.paused; }

  public void setPaused(boolean paramBoolean) {
    this.paused = paramBoolean;
    for (int i = 0; i < this.channels.length; i++) {
      if (this.channels[i] == null) continue;
      this.channels[i].setPaused(paramBoolean);
    }
  }

  public MuLawAudioStream getChannel(int i) { return this.channels[i]; }

  void addChannel(int paramInt, URL codebase, LoaderListener listener, StatusListener paramStatusListener)
    throws IOException  {
    openChannel(false, paramInt, codebase, listener, paramStatusListener);
  }

  void openChannel(boolean paramBoolean, int i, URL codebase, LoaderListener listener, StatusListener paramStatusListener)
    throws IOException {
    removeChannel(i);
    AudioDataSource localAudioDataSource = null;
    if (codebase != null) {
      try {
        localAudioDataSource = new AudioDataSource(codebase, AudioDataSource.priority);
        localAudioDataSource.listener = paramStatusListener;
        localAudioDataSource.open();
      } catch (Exception localException) {
        localAudioDataSource = null;
        throw new IOException("Error adding audio channel");
      }
    }
    this.channels[i] = new MuLawAudioStream(localAudioDataSource);
    this.channels[i].setLooping(paramBoolean);
    this.channels[i].setPaused(this.paused);
    this.channels[i].setPadSilence(this.looping);
    this.channels[i].listener = listener;
    AudioPlayer.player.start(this.channels[i]);
  }

  public void resetAll() {
    for (int i = 0; i < this.channels.length; i++) if (this.channels[i] != null) this.channels[i].reset();
  }

  public void writeSamples(int i, short[] paramArrayOfShort) {
    if ((this.channels[i] == null) || (paramArrayOfShort == null)) return;
    this.channels[i].writeShorts(paramArrayOfShort);
  }

  public void setLooping(boolean paramBoolean) {
    this.looping = paramBoolean;
    for (int i = 0; i < this.channels.length; i++) {
      if (this.channels[i] == null) continue;
      this.channels[i].setPadSilence(paramBoolean);
    }
  }

  void removeChannel(int i) {
    if (this.channels[i] != null) {
      AudioPlayer.player.stop(this.channels[i]);
      this.channels[i].close();
      this.channels[i] = null;
    }
  }

  public boolean isLooping() { return this.looping; }

  AudioMixer() throws RuntimeException, AccessControlException
  {
    this.looping = false;
    this.channels = new MuLawAudioStream[10];
    for (int i = 0; i < 10; i++) this.channels[i] = null;
    try {
      this.channels[0] = new MuLawAudioStream(null);
      AudioPlayer.player.start(this.channels[0]);
      removeChannel(0);
    } catch (Exception localException) {
      throw new RuntimeException("Error initializing speaker");
    }
  }

  public void resetChannel(int i) {
    if (this.channels[i] != null) this.channels[i].reset();
  }
}
